/*
 * Shows a full-screen confirmation popup for deleting screenshots, inflated from the delete-bar
 * layout and anchored to the bottom of a parent view. The caller wires the cancel and confirm text
 * views through the two listener setters and then calls showAt. A tap anywhere outside the inner
 * content area dismisses the popup.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.util.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class ScreenShotDeleteBar extends PopupWindow {
    //最顶层的view
    private View contentView;
    private List<DownloadUtils.ShareItem> channelItems = new ArrayList<DownloadUtils.ShareItem>();
    private Context context;

    public ScreenShotDeleteBar(Context context) {
        super (LayoutInflater.from(context).inflate(R.layout.screen_shot_delbar, null));
        this.context = context;
        // getContentView returns the view just inflated in the super call, so every later
        // findViewById lookup searches that layout.
        contentView = getContentView();
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.pop_device_list_style);
        setFocusable(true);
        // A transparent ColorDrawable gives the popup a background without drawing anything over
        // the full-screen area.
        this.setBackgroundDrawable(new ColorDrawable(0));

        // The root fills the whole screen, so this listener turns taps on the surrounding area
        // into a dismissal.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        View contentLayout = contentView.findViewById(R.id.ss_del_bar_content_layout);
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);
        // An empty listener makes the inner layout consume its own taps, so they never reach the
        // root's dismiss handler.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // do nothing
            }
        });
    }

    /*****
     setListener
     *****/
    public void setCancelListener(View.OnClickListener onClickListener)
    {
        // If the view lookup or the cast fails, the exception is only logged and the cancel button
        // gets no listener.
        try {
            TextView cancelBtm = (TextView)contentView.findViewById(R.id.ss_del_bar_cancel_textview);
            cancelBtm.setOnClickListener(onClickListener);
        }
        catch (Exception ex) {
            Log.i("ScreenShotShareBar", "setDelCancelBtnClickListener exception:" + ex);
        }
    }

    public void setConfirmListener(View.OnClickListener onClickListener)
    {
        // Failures are handled the same way as in the cancel setter: logged only, with no listener
        // set.
        try {
            TextView confirmBtn = (TextView)contentView.findViewById(R.id.ss_del_bar_confirm_textview);
            confirmBtn.setOnClickListener(onClickListener);
        }
        catch (Exception ex) {
            Log.i("ScreenShotShareBar", "setShareFriendCircleBtnClickListener exception:" + ex);
        }
    }

    public void showAt(View parent)
    {
        // Zero offsets place the popup flush against the bottom edge of the parent's window.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
