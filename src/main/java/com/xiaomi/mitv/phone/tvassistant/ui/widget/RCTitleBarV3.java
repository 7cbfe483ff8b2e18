package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.remotecontroller.ui.RCTitleBarV2;

/**
 * The title bar of the app's screens: RCTitleBarV2, whose right icon callers also reach directly.
 */
public class RCTitleBarV3 extends RCTitleBarV2 {
    private TextView rightText;

    public RCTitleBarV3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RCTitleBarV3(Context context) {
        super(context);
    }

    /** Text drawn over the right button (its image is the button's background). */
    public void setRightViewText(String text) {
        if (rightText == null) {
            rightText = new TextView(getContext());
            rightText.setTextColor(0xffffffff);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = getResources().getDimensionPixelSize(com.xiaomi.mitv.phone.tvassistant.R.dimen.margin_35);
            addView(rightText, params);
        }
        rightText.setText(text);
    }

    public void setRight2ImageViewResId(int resId) {
        ((ImageView) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_right2_imageview)).setImageResource(resId);
    }

    public void setRight2ImageViewOnClickListener(View.OnClickListener listener) {
        findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_right2_imageview).setOnClickListener(listener);
    }

    public ImageView getRightImageView() {
        return (ImageView) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_right_imageview);
    }
}
