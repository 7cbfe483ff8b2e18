package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.xiaomi.mitv.phone.tvassistant.R;

/**
 * The "listening" popup shown while the voice key of the remote is held.
 */
public class VoiceListenPopup extends PopupWindow {

    public VoiceListenPopup(Activity activity, View anchor) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_voice_listen, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    public void show(View parent) {
        if (!isShowing()) {
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }
}
