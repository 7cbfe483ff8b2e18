package com.fenrerex.assistant.tools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** 带错误状态的输入框：showError 显示错误文字，setNormal 清除。 */
public class RichEditText extends EditText {
    private CharSequence errorText;
    private boolean errorState;

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setErrorText(CharSequence text) {
        errorText = text;
    }

    public void showError() {
        errorState = true;
        setError(errorText);
    }

    public void setNormal() {
        errorState = false;
        setError(null);
    }

    public boolean isErrorState() {
        return errorState;
    }
}
