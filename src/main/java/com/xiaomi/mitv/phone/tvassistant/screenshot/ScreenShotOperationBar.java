/*
 * Shows a bottom-bar popup with a title text and share and delete icons, inflated from the
 * operation-bar layout. Callers set the title and the two icon listeners, then call showAt. The
 * popup wraps its content height and takes neither focus nor outside touches.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.util.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class ScreenShotOperationBar extends PopupWindow {
    //最顶层的view
    private View contentView;
    private List<DownloadUtils.ShareItem> channelItems = new ArrayList<DownloadUtils.ShareItem>();
    private Context context;

    public ScreenShotOperationBar(Context context) {
        super (LayoutInflater.from(context).inflate(R.layout.screen_shot_operationbar, null));
        this.context = context;
        contentView = getContentView();
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.pop_device_list_style);
        // Without focus and with outside touches off, taps outside the bar reach the window
        // beneath instead of dismissing the popup.
        setFocusable(false);
        setOutsideTouchable(false);
        // A transparent background draws nothing beyond the bar's own layout.
        this.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setTitle(String title)
    {
        // Unlike the listener setters, this lookup has no try block, so a failure here is not
        // caught.
        TextView chooseTitleTextView = (TextView)contentView.findViewById(R.id.ss_operation_bar_chest_choose_share_textview);
        chooseTitleTextView.setText(title);
    }

    /*****
     setListener
     *****/
    public void setShareListener(View.OnClickListener onClickListener)
    {
        // A failed lookup or cast is only logged, and the share icon is left without a listener.
        try {
            ImageView shareBtnClickListener = (ImageView) contentView.findViewById(R.id.ss_operation_bar_share_imageview);
            shareBtnClickListener.setOnClickListener(onClickListener);
        }
        catch (Exception ex) {
            Log.i("ScreenShotOprationBottomBar", "setShareBtnClickListener exception:" + ex);
        }
    }

    public void setDeleteListener(View.OnClickListener onClickListener) {
        // Failures are handled the same way as in the share setter.
        try {
            ImageView deleteBtn = (ImageView) contentView.findViewById(R.id.ss_operation_bar_delete_imageview);
            deleteBtn.setOnClickListener(onClickListener);
        }
        catch (Exception ex) {
            Log.i("ScreenShotOprationBottomBar", "setShareBtnClickListener exception:" + ex);
        }
    }

    public void showAt(View parent)
    {
        // The popup is anchored to the bottom of the parent's window with no offset.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
