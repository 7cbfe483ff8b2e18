/*
 * A single-tab pager fragment whose only page is the tool box's scroll view, created on the first
 * initPages call and reused afterwards. Any other index gets a null view and an empty title.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.view.View;

import com.fenrerex.assistant.tools.ToolBox;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.StrictScrollView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.TabbedPageFragment;

public class PageAdapterOne extends TabbedPageFragment {
    private StrictScrollView scrollView;

    @Override
    protected void initPages() {
        if (scrollView == null) {
            ToolBox toolBox = new ToolBox(getActivity());
            scrollView = (StrictScrollView)toolBox.getView();
        }
    }

    @Override
    protected int getPageCount() {
        return 1;
    }

    @Override
    protected View getPageView(int i) {
        if (i == 0) {
            return scrollView;
        }
        return null;
    }

    @Override
    protected CharSequence getPageTitle(int i) {
        if (i == 0) {
            return "宝箱";
        }
        return "";
    }
}
