package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list that refreshes when it is pulled down from its top: a downward drag longer than a
 * threshold, started while the first item shows, calls the listener once; the owner calls
 * onRefreshComplete() when it is done.
 */
public class RefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;
    private final int touchSlop;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            pulling = !canScrollVertically(-1);
            break;
        case MotionEvent.ACTION_UP:
            if (pulling && ev.getY() - downY > getHeight() / 5 + touchSlop
                    && !refreshing && listener != null) {
                refreshing = true;
                listener.onRefresh();
            }
            pulling = false;
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }
}
