package com.xiaomi.mitv.phone.remotecontroller.input;

import android.view.View;
import android.widget.TextView;

/**
 * The content of the text-input popup: a text field mirrored to the TV's text field.
 */
public interface InputView {

    interface TextListener {
        void onTextChanged(String text);
    }

    interface ConfirmListener {
        void onConfirm();
    }

    View getView();

    void show();

    void hide();

    void hide(boolean animate);

    String getInputText();

    void setInputText(String text);

    void setSelection(int index);

    void setTextListener(TextListener listener);

    void setConfirmListener(ConfirmListener listener);

    void setEditorActionListener(TextView.OnEditorActionListener listener);
}
