package com.xiaomi.mitv.phone.remotecontroller.input;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The text field of the input popup with a confirm button.
 */
public class RcInputManager implements InputView {
    protected final Context context;
    protected final LinearLayout root;
    protected final EditText editText;
    protected final Button confirmButton;
    private TextListener textListener;
    private ConfirmListener confirmListener;

    public RcInputManager(Context context) {
        this.context = context;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        root.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        confirmButton = new Button(context);
        confirmButton.setText(android.R.string.ok);
        root.addView(confirmButton);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textListener != null) {
                    textListener.onTextChanged(s.toString());
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void show() {
        root.setVisibility(View.VISIBLE);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    @Override
    public void hide() {
        hide(true);
    }

    @Override
    public void hide(boolean animate) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public String getInputText() {
        return editText.getText().toString();
    }

    @Override
    public void setInputText(String text) {
        editText.setText(text);
    }

    @Override
    public void setSelection(int index) {
        editText.setSelection(Math.min(index, editText.length()));
    }

    @Override
    public void setTextListener(TextListener listener) {
        textListener = listener;
    }

    @Override
    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    @Override
    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }
}
