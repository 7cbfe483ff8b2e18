/*
 * Drives a code-entry dialog body built from XML, with four EditText boxes filled in order and a
 * cancel and an OK TextView that act as buttons. Each box that becomes non-empty hands focus to
 * the next one. Focus changes drive both the styling and the result. When the OK view gains focus,
 * the four texts are joined into aCode and the listener is called with which 1. Cancel gaining
 * focus, or releasing the back key, calls the listener with which 0. So setDialogClickListener
 * must be called before any of these can happen, and getACode returns the last joined value, or
 * null before the first OK.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class AcodeInputWidget extends FrameLayout implements View.OnFocusChangeListener {
    private TextView guideText1, guideText2;
    private EditText firstInput;
    /**
     * Read at run time by the anonymous watchers created before these fields are assigned. The
     * watchers only fire on text changes, which happen after onFinishInflate has assigned all four
     * boxes.
     */
    EditText secondInput;
    EditText thirdInput;
    EditText fourthInput;
    private TextView cancelButton, okButton;
    private InputMethodManager inputMethodManager;
    /**
     * Resolved once from resources. A focused button uses focusTextColor and an unfocused one uses
     * normalTextColor.
     */
    private int normalTextColor, focusTextColor;
    /**
     * Set only when OK gains focus and stays null until then. For example, boxes holding 1, 2, 3
     * and 4 give "1234".
     */
    private String aCode;
    private DialogInterface.OnClickListener resultListener;
    private final String logTag = AcodeInputWidget.class.getCanonicalName();

    public AcodeInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children exist only after inflation, so all lookups and listener wiring happen here rather
     * than in the constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        normalTextColor = getContext().getResources().getColor(R.color.button_text_color);
        focusTextColor = getContext().getResources().getColor(R.color.focus_button_text_color);
        guideText1 = (TextView) findViewById(R.id.input_guide1);
        guideText1.setOnFocusChangeListener(this);
        guideText2 = (TextView) findViewById(R.id.input_guide2);
        firstInput = (EditText) findViewById(R.id.input_1);
        firstInput.setFocusableInTouchMode(true);
        firstInput.setFocusable(true);
        firstInput.setOnFocusChangeListener(this);
        firstInput.setClickable(true);
        // An empty result leaves focus where it is. That is why clearInputs can empty every box
        // without focus jumping forward.
        firstInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    secondInput.requestFocus();
                }
            }
        });
        secondInput = (EditText) findViewById(R.id.input_2);
        secondInput.setFocusableInTouchMode(true);
        secondInput.setFocusable(true);
        secondInput.setOnFocusChangeListener(this);
        secondInput.setClickable(true);
        secondInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    thirdInput.requestFocus();
                }
            }
        });
        thirdInput = (EditText) findViewById(R.id.input_3);
        thirdInput.setFocusableInTouchMode(true);
        thirdInput.setFocusable(true);
        thirdInput.setOnFocusChangeListener(this);
        thirdInput.setClickable(true);
        thirdInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    fourthInput.requestFocus();
                }
            }
        });
        // The fourth box has no watcher, so focus stays on it once it is filled until the user
        // moves it.
        fourthInput = (EditText) findViewById(R.id.input_4);
        fourthInput.setFocusableInTouchMode(true);
        fourthInput.setFocusable(true);
        fourthInput.setOnFocusChangeListener(this);
        fourthInput.setClickable(true);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        cancelButton.setFocusableInTouchMode(true);
        cancelButton.setFocusable(true);
        cancelButton.setOnFocusChangeListener(this);
        cancelButton.setClickable(true);
        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setFocusableInTouchMode(true);
        okButton.setFocusable(true);
        okButton.setOnFocusChangeListener(this);
        okButton.setClickable(true);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs 200 ms after inflation on the UI thread: it focuses the first box and forces the
        // soft keyboard open for it.
        firstInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                firstInput.requestFocus();
                inputMethodManager.showSoftInput(firstInput, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * Boxes toggle between input_box and input_box_focus and return early. Buttons toggle between
     * button_1 and button_2 with the matching text color. A button that gains focus also reports
     * the result, so moving focus onto OK, by touch or by key navigation, completes entry.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v == firstInput || v == secondInput || v == thirdInput || v == fourthInput) {
                v.setBackgroundResource(R.drawable.input_box_focus);
                return;
            }

            if (v == cancelButton || v == okButton) {
                v.setBackgroundResource(R.drawable.button_2);
                ((TextView) v).setTextColor(focusTextColor);
                if (v == okButton) {
                    // Joins the boxes in order with no separator or length check, and an empty box
                    // adds nothing. For example, 1, empty, 3, 4 yields "134".
                    aCode = firstInput.getText().toString() + secondInput.getText().toString() +
                            thirdInput.getText().toString() + fourthInput.getText().toString();
                    Log.d(logTag, "mACode: " + aCode);
                    // which 1 means confirm and 0 means cancel. Every call in this class passes a
                    // null dialog.
                    resultListener.onClick(null, 1);
                } else if (v == cancelButton) {
                    resultListener.onClick(null, 0);
                }
            }
        } else {
            if (v == firstInput || v == secondInput || v == thirdInput || v == fourthInput) {
                v.setBackgroundResource(R.drawable.input_box);
                return;
            }

            if (v == cancelButton || v == okButton) {
                v.setBackgroundResource(R.drawable.button_1);
                ((TextView) v).setTextColor(normalTextColor);
            }
        }
    }

    public String getACode() {
        return aCode;
    }

    /**
     * Empties all four boxes, refocuses the first and shows the error guide text with the second
     * guide line blanked. aCode keeps its previous value until OK gains focus again.
     */
    public void clearInputs() {
        firstInput.setText("");
        secondInput.setText("");
        thirdInput.setText("");
        fourthInput.setText("");
        firstInput.requestFocus();
        String guideStr = getContext().getResources().getString(R.string.error_input_dialogue_guide);
        guideText1.setText(guideStr);
        guideText2.setText("");
    }

    public void setDialogClickListener(DialogInterface.OnClickListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Consumes every back key event. The down event does nothing and only the up event reports
     * cancel, so one press reports once.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                resultListener.onClick(null, 0);
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * No-op TextWatcher, so the anonymous subclasses above only need to override afterTextChanged.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
