package com.fenrerex.assistant.tools.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.fenrerex.assistant.tools.R;
import com.fenrerex.assistant.tools.widget.RichEditText;

/** 用 mitoken 登录电视的页面。 */
public class MiTokenLoginView extends LinearLayout {
    public MiTokenLoginView(Context context) {
        super(context);
        inflate(context, R.layout.page_remotelogin_mitoken, this);
    }

    public String getMitoken() {
        return ((RichEditText) findViewById(R.id.remote_login_mitoken_edit)).getText().toString();
    }

    public void setLoginBtnAction(OnClickListener listener) {
        findViewById(R.id.remote_login_mitoken_signin).setOnClickListener(listener);
    }

    public void setError(String error) {
        RichEditText input = (RichEditText) findViewById(R.id.remote_login_mitoken_edit);
        input.setErrorText(error);
        input.showError();
    }
}
