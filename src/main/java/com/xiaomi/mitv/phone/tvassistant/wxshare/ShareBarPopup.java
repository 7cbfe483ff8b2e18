/*
 * Presents a share bar as a focusable popup sized to fill the screen over a transparent
 * background. A tap anywhere on the inflated root view dismisses it, while taps on the inner
 * content layout are swallowed, so only the area around the bar closes it. Callers attach actions
 * to the friend, friend-circle and cancel views through the three setters and show the popup with
 * showAtBottom. The setters log and swallow any lookup or cast failure instead of throwing.
 */
package com.xiaomi.mitv.phone.tvassistant.wxshare;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;

public class ShareBarPopup extends PopupWindow {

    /**
     * Field initializers run after the super constructor returns, so getContentView already yields
     * the view inflated there, and the constructor and setters can search it.
     */
    private View contentView = getContentView();
    private Context context;

    public ShareBarPopup(Context context) {
        super(LayoutInflater.from(context).inflate(
                R.layout.wx_sharebar, null));

        this.context = context;

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.pop_device_list_style);//用XML方法定义PopWindow动画
        setFocusable(true);
        setTouchable(true);
        // Colour value 0 is fully transparent, so whatever is behind the full-size window stays
        // visible around the bar.
        setBackgroundDrawable(new ColorDrawable(0));
        
        //用户点击非PopView区域消失
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareBarPopup.this.dismiss();
            }
        });
        
        View layout = contentView
                .findViewById(R.id.ss_share_bar_content_layout);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        
        //点击PopView不消失
        layout.setOnClickListener(new View.OnClickListener() {
            // Installing even an empty listener makes the layout clickable, so it consumes taps
            // that would otherwise fall through to contentView's listener and dismiss the popup.
            @Override
            public void onClick(View v) {
                
            }
        });
    }

    /**
     * If the view is absent, findViewById yields null and the call throws; the exception is only
     * logged, so the listener is silently not attached. The two setters below follow the same
     * pattern.
     */
    public void setShareFriendClickListener(View.OnClickListener listener) {
        try {
            ((ImageView) contentView.findViewById(R.id.ss_share_bar_share_friend_imageview))
                    .setOnClickListener(listener);
            
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "setShareFiendBtnClickListener exception:" + e);
        }
    }

    public void setShareFriendCircleClickListener(View.OnClickListener listener) {
        try {
            ((ImageView) contentView.findViewById(R.id.ss_share_bar_share_friend_circle_imageview))
                    .setOnClickListener(listener);
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "setShareFriendCircleBtnClickListener exception:" + e);
        }
    }
    
    public void setShareCancelClickListener(View.OnClickListener listener) {
        try {
            ((TextView) contentView.findViewById(R.id.ss_share_bar_share_cancel_textview))
                    .setOnClickListener(listener);
            
        } catch (Exception e) {
            Log.i("ScreenShotShareBar", "setShareFriendCancelBtnClickListener exception:" + e);
        }
    }
    /**
     * v only supplies the window to attach to. With gravity BOTTOM and zero offsets the popup
     * anchors to that window's bottom edge, and being MATCH_PARENT tall it covers the whole
     * window.
     */
    public void showAtBottom(View v) {
        showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }
}
