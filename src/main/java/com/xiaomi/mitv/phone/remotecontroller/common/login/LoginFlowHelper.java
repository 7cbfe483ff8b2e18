package com.xiaomi.mitv.phone.remotecontroller.common.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** 登录流程：登录页出现后，为获得焦点的输入框打开软键盘。 */
public class LoginFlowHelper {
    public static void startLogin(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
