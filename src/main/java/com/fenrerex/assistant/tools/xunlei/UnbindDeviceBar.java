/*
 * Full-screen popup asking the user to confirm unbinding a device, built the same way as the
 * download detail bar. Tapping around the inner layout dismisses it, while the cancel and confirm
 * buttons run listeners supplied by the caller. Callers set the device name and both listeners,
 * then call showAtBottom; exceptions in these setters are only logged.
 */
package com.fenrerex.assistant.tools.xunlei;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;

public class UnbindDeviceBar extends PopupWindow {
    private Context context;
    /**
     * Already holds the inflated view when the constructor body runs, because field initializers
     * execute after the super call that installs it.
     */
    private View contentView = getContentView();

    public UnbindDeviceBar(Context context) {
        super(LayoutInflater.from(context).inflate(
                R.layout.xunlei_unbind_device_bar, null));
        this.context = context;
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setAnimationStyle(R.style.pop_device_list_style);
        this.setFocusable(true);
        this.setTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(0x0));
        contentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        View detailbarLayout = contentView
                .findViewById(R.id.unbind_device_bar_content_layout);
        detailbarLayout.setFocusable(true);
        detailbarLayout.setFocusableInTouchMode(true);
        // swallow clicks so that tapping the content does not dismiss the bar
        detailbarLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
    }

    /**
     * Text is the label followed by the device name wrapped in double quotes. A name of TV shows
     * as the label then "TV", and a null name shows as "null" in quotes.
     */
    public void updateDeviceNameTextView(String deviceName) {
        try {
            String describeStr = context.getResources().getString(
                    R.string.xunlei_download_list_unbind_device);
            TextView deviceNameTextView = (TextView) contentView
                    .findViewById(R.id.xunlei_unbind_device_bar_device_name_textview);
            deviceNameTextView.setText(describeStr + "\"" + deviceName + "\"");
        } catch (Exception e) {
            Log.i("ScreenShotShareBar",
                    "setUnbindDeviceCancelBtnClickListener exception:" + e);
        }
    }

    /**
     * Neither button dismisses the popup by itself; the listener must call dismiss() if the popup
     * should close.
     */
    public void setCancelBtnClickListener(View.OnClickListener listener) {
        try {
            TextView cancelBtn = (TextView) contentView
                    .findViewById(R.id.xunlei_unbind_device_bar_cancel_textview);
            cancelBtn.setOnClickListener(listener);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar",
                    "setUnbindDeviceCancelBtnClickListener exception:" + e);
        }
    }

    public void setConfirmBtnClickListener(View.OnClickListener listener) {
        try {
            TextView confirmBtn = (TextView) contentView
                    .findViewById(R.id.xunlei_unbind_device_bar_confirm_textview);
            confirmBtn.setOnClickListener(listener);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar",
                    "setUnbindDeviceConfirmBtnClickListener exception:" + e);
        }
    }

    public void showAtBottom(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
