package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.Context;
import android.view.View;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.wxshare.ShareBarPopup;

/** The WeChat share bar of the screenshot list, with one more button: post to the screenshot show. */
public class ScreenShotShareBar extends ShareBarPopup {

    public ScreenShotShareBar(Context context) {
        super(context);
    }

    public void setScreenshotShowClickListener(View.OnClickListener listener) {
        getContentView().findViewById(R.id.ss_share_bar_screenshot_show_layout).setVisibility(View.VISIBLE);
        getContentView().findViewById(R.id.ss_share_bar_screenshot_show_imageview).setOnClickListener(listener);
    }
}
