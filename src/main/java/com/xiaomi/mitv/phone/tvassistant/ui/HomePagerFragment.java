/*
 * A two-tab home pager: tab 0 shows a video home page and tab 1 a discover list. Both pages are
 * created once, on the first initPages call, and start loading their data right away. Banner
 * auto-play on the video page follows the fragment lifecycle, starting in onResume and pausing in
 * onPause.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.phone.tvassistant.thirdparty.ThirdVideoListView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.TabbedPageFragment;

public class HomePagerFragment extends TabbedPageFragment {
    private VideoHomePage videoPage;
    private ThirdVideoListView discoverPage;

    @Override
    public void onResume() {
        super.onResume();

        // The null check covers onResume running before initPages has created the page.
        if (videoPage != null) {
            videoPage.startBannerAutoPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPage != null) {
            videoPage.pauseBannerAutoPlay();
        }
    }

    @Override
    protected void initPages() {
        if (videoPage == null) {
            videoPage = new VideoHomePage(getActivity());
            videoPage.loadHomeData();
        }
        if (discoverPage == null) {
            discoverPage = new ThirdVideoListView(getActivity());
            discoverPage.loadCategories();
        }
    }

    @Override
    protected int getPageCount() {
        return 2;
    }

    @Override
    protected View getPageView(int i) {
        // Any index other than 0 or 1 returns null.
        ViewGroup group = null;
        if (i == 0) {
            group = videoPage;
        } else if (i == 1) {
            group = discoverPage;
        }
        return group;
    }

    @Override
    protected CharSequence getPageTitle(int i) {
        return i == 0 ? "视频" : (i == 1 ? "发现" : "");
    }
}
