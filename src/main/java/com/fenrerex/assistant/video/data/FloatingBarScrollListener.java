package com.fenrerex.assistant.video.data;

import android.widget.AbsListView;

import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;

/**
 * Shows the screen's floating bottom bar (the TV connection bar) while the list scrolls up,
 * and hides it while it scrolls down.
 */
public class FloatingBarScrollListener implements AbsListView.OnScrollListener {
    private final CheckConnectingMilinkActivity activity;
    private int lastFirstVisible = 0;
    private int lastTop = 0;

    public FloatingBarScrollListener(CheckConnectingMilinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getChildCount() == 0) {
            return;
        }
        int top = view.getChildAt(0).getTop();
        if (firstVisibleItem < lastFirstVisible || (firstVisibleItem == lastFirstVisible && top > lastTop)) {
            activity.showBottomFloatingBar();
        } else if (firstVisibleItem > lastFirstVisible || top < lastTop) {
            activity.hideBottomFloatingBar();
        }
        lastFirstVisible = firstVisibleItem;
        lastTop = top;
    }
}
