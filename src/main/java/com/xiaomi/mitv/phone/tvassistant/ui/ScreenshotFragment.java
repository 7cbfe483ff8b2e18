/*
 * Hosts a single-tab page whose only view is a ScreenShotHomeView2, created in initPages and
 * reused afterwards; onResume refreshes its screenshots and onPause pauses its banner.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.view.View;

import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotHomeView2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.TabbedPageFragment;

public class ScreenshotFragment extends TabbedPageFragment {

    /**
     * Null until initPages runs, so both lifecycle callbacks skip it until then.
     */
    private ScreenShotHomeView2 screenshotView = null;

    @Override
    public void onResume() {
        super.onResume();
        if (screenshotView != null) {
            screenshotView.refreshScreenShots();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (screenshotView != null) {
            screenshotView.pauseBanner();
        }
    }

    @Override
    protected void initPages() {
        // The null check keeps one view across repeated initPages calls, so its state is not
        // rebuilt.
        if (screenshotView == null) {
            screenshotView = new ScreenShotHomeView2(getActivity());
        }
    }

    @Override
    protected int getPageCount() {
        return 1;
    }

    @Override
    protected View getPageView(int position) {
        switch (position) {
            case 0:
                return screenshotView;
            default:
                return null;
        }
    }

    @Override
    protected CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "截屏秀";
            default:
                return "";
        }
    }
}
