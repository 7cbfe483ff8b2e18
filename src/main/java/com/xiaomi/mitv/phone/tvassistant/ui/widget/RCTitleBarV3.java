package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.xiaomi.mitv.phone.remotecontroller.ui.RCTitleBarV2;

/**
 * The title bar of the app's screens: RCTitleBarV2, whose right icon callers also reach directly.
 */
public class RCTitleBarV3 extends RCTitleBarV2 {

    public RCTitleBarV3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RCTitleBarV3(Context context) {
        super(context);
    }

    public ImageView getRightImageView() {
        return (ImageView) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_right_imageview);
    }
}
