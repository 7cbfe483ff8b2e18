package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evlerio.phone.remotecontroller.callback.ScreenCallback;

/**
 * A ListView that tells a ScreenCallback when the user starts and stops scrolling it
 * (onStarted / onStopped) and when its size changes.
 */
public class ScrollListView extends ListView implements AbsListView.OnScrollListener {

    private ScreenCallback swipeListener;
    private OnScrollListener outerScrollListener;

    public ScrollListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setOnSwipeScrollListener(ScreenCallback listener) {
        swipeListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        outerScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (outerScrollListener != null) {
            outerScrollListener.onScrollStateChanged(view, scrollState);
        }
        if (swipeListener != null) {
            if (scrollState == SCROLL_STATE_IDLE) {
                swipeListener.onStopped();
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                swipeListener.onStarted();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (outerScrollListener != null) {
            outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (swipeListener != null) {
            swipeListener.onScreenSizeChanged(w, h);
        }
    }
}
