/*
 * Full-screen, focusable popup holding the loading layout, shown centered over an anchor's window
 * by show().
 */
package com.xiaomi.mitv.phone.tvassistant.ui.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.xiaomi.mitv.assistantcommon.R;

/**
 * PopupWindow，用于显示全屏loading动画。
 */
public class FullLoadingPopup extends PopupWindow{

    public FullLoadingPopup(Context context){
        super(LayoutInflater.from(context).inflate(R.layout.popup_full_loading, null));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.pop_device_list_style);
        // A ColorDrawable with no colour is transparent, so only the loading layout shows.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * The anchor only supplies the window; at MATCH_PARENT size the popup covers that window.
     */
    public void show(View anchorView){
        this.showAtLocation(anchorView, Gravity.CENTER,0,0);
    }

}
