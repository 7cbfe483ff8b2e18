package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A tab of MainActivityV3: its pages in a PagerViewV3 with a title tab per page. Subclasses make
 * their page views in initPages() and hand them out by position.
 */
public abstract class TabbedPageFragment extends Fragment {
    private PagerViewV3 pagerView;

    protected abstract void initPages();

    protected abstract int getPageCount();

    protected abstract View getPageView(int position);

    protected abstract CharSequence getPageTitle(int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pagerView == null) {
            initPages();
            pagerView = new PagerViewV3(getActivity(), null);
            int count = getPageCount();
            View[] pages = new View[count];
            ArrayList<TabViewsV5> tabs = new ArrayList<TabViewsV5>();
            for (int i = 0; i < count; i++) {
                pages[i] = getPageView(i);
                TabViewsV5 tab = new TabViewsV5(getActivity());
                tab.setTabTextViewContent(String.valueOf(getPageTitle(i)));
                tab.setSelected(i == 0);
                tabs.add(tab);
            }
            pagerView.setTabs(tabs);
            pagerView.setPageViews(pages);
        } else if (pagerView.getParent() != null) {
            ((ViewGroup) pagerView.getParent()).removeView(pagerView);
        }
        return pagerView;
    }
}
