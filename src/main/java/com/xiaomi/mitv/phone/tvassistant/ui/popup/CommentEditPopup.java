/*
 * Bottom-anchored comment input bar that manages its own focus and soft-keyboard state. The
 * constructor wires tap, send and editor-action listeners, and registers a global layout listener
 * on the activity's decor view. That listener infers keyboard visibility by comparing the visible
 * frame bottom with the decor view bottom, and keeps imeShown in step. Opening goes through
 * showCommentInput, which makes the popup focusable before it asks for the keyboard. Closing only
 * hides the keyboard; the layout listener then drops focus when it sees the frame grow.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;

public class CommentEditPopup extends PopupWindow {
    private Activity activity;
    private View contentView;
    /**
     * Last keyboard state seen by the layout listener; openInput and closeInput read it so they
     * don't repeat a request.
     */
    private boolean imeShown = false;
    private EditText commentEdit;
    /**
     * Reused on every layout pass instead of allocating a Rect per callback.
     */
    private Rect displayFrame;
    private View.OnClickListener clickListener;
    private ImeListener imeListener;
    private TextView maxInputText;

    public EditText getCommentEdit() {
        return commentEdit;
    }

    public enum ImeState{
        IME_SHOWN,
        IME_HIDE,
    }

    public interface ImeListener{
        void onImeStateChanged(ImeState state);
    }

    public CommentEditPopup(Activity activity){
        this.activity = activity;

        contentView = LayoutInflater.from(this.activity).inflate(R.layout.popup_comment_edit, null);
        this.setContentView(contentView);
        commentEdit = (EditText)contentView.findViewById(R.id.edit);
        // The cursor stays hidden until showCommentInput turns it on.
        commentEdit.setCursorVisible(false);

        // Tapping the field is what makes the popup focusable and brings up the keyboard.
        commentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CommentEditPopup", "input onclick");
                showCommentInput();
            }
        });

        setHeight((int)activity.getResources().getDimension(R.dimen.margin_126));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Resize mode together with INPUT_METHOD_NEEDED lets this popup take keyboard input and be
        // laid out with the soft keyboard showing.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        displayFrame = new Rect();

        this.activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentView.getWindowVisibleDisplayFrame(displayFrame);
                        boolean shouldShowIme;
                        // With the keyboard up the visible frame is shorter than the decor view,
                        // e.g. a frame bottom of 1200 against a decor bottom of 1920, so
                        // shouldShowIme becomes true.
                        if (displayFrame.bottom < CommentEditPopup.this.activity.getWindow().getDecorView().getBottom()){
                            shouldShowIme = true;
                            Log.d("CommentEditPopup", "ime show");
                        }else {
                            shouldShowIme = false;
                            Log.d("CommentEditPopup", "ime hide");
                            // Only a shown-to-hidden change drops focus, so a keyboard dismissed
                            // by the back key also hides the cursor and makes the popup
                            // non-focusable again.
                            if (imeShown) {
                                hideCommentInput();
                            }
                        }
                        // The listener is told only about a change, not about every layout pass.
                        if (imeShown != shouldShowIme){
                            if (imeListener != null){
                                imeListener.onImeStateChanged(shouldShowIme? ImeState.IME_SHOWN: ImeState.IME_HIDE);
                            }
                        }
                        imeShown = shouldShowIme;
                    }
                });

        final View sendButton = contentView.findViewById(R.id.btn_send_comment);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null){
                    clickListener.onClick(sendButton);
                }
            }
        });
        // The keyboard's done action sends exactly like the button, passing sendButton as the
        // clicked view; other actions return false so default handling continues.
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && clickListener != null){
                    clickListener.onClick(sendButton);
                    return true;
                }
                return false;
            }
        });

        maxInputText = (TextView) contentView.findViewById(R.id.max_input);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // remaining characters out of 140
                maxInputText.setText(140 - s.length() + "");
            }
        });
    }

    /**
     * Any exception from the input method service is ignored, leaving the keyboard as it was.
     */
    private void showKeyboard() {
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(commentEdit, 1);
        } catch (Exception e) {
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(),0);
        } catch (Exception e) {
        }
    }

    private void showCommentInput(){
        commentEdit.setCursorVisible(true);
        // update() pushes the new focusable flag to the already-showing window; without it the
        // popup could not take keyboard focus.
        setFocusable(true);
        update();
        // The keyboard request runs 100 ms later, so it comes after that update.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 100);
    }

    private void hideCommentInput(){
        commentEdit.setCursorVisible(false);
        setFocusable(false);
        update();
    }

    /**
     * Does nothing while the keyboard is already up.
     */
    public void openInput(){
        if (!imeShown){
            showCommentInput();
        }
    }

    /**
     * Only hides the keyboard; the layout listener then sees the taller frame and calls
     * hideCommentInput.
     */
    public void closeInput(){
        if (imeShown){
            hideKeyboard();
        }
    }

    public void setCommentText(String s){
        commentEdit.setText(s);
        // Puts the cursor after the last character, or at 0 for null.
        int selectionIndex = s != null? s.length(): 0;
        commentEdit.setSelection(selectionIndex);
    }

    public void setImeListener(ImeListener imeListener) {
        this.imeListener = imeListener;
    }

    public void setSendListener(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    public String getCommentText(){
        return commentEdit.getText().toString();
    }

    /**
     * Field initializers run before the constructor body, so this handler exists before any click
     * can post to it; it is bound to the looper of the constructing thread.
     */
    private Handler uiHandler = new Handler();

    public void show(View parentView) {
        // Anchored at the bottom-left of the parent's window with no offset.
        showAtLocation(parentView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
    }
}
