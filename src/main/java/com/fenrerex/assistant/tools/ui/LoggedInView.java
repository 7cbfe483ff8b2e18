package com.fenrerex.assistant.tools.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;

/** 电视已登录帐号的页面：头像、帐号、昵称和退出按钮。 */
public class LoggedInView extends LinearLayout {
    public LoggedInView(Context context) {
        super(context);
        inflate(context, R.layout.page_remotelogin_loggedin, this);
    }

    public void setLogoutBtnAction(OnClickListener listener) {
        findViewById(R.id.remote_login_logout).setOnClickListener(listener);
    }

    public void setAccount(String account) {
        ((TextView) findViewById(R.id.remote_login_account)).setText(account);
    }

    public void setNickName(String nickName) {
        ((TextView) findViewById(R.id.remote_login_nickname)).setText(nickName);
    }

    public ImageView getAvatarView() {
        return (ImageView) findViewById(R.id.remote_login_avatar);
    }
}
