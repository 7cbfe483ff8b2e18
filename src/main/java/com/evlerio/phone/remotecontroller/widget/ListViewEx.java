package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.evlerio.phone.remotecontroller.callback.ScreenCallback;

/**
 * A ListView that asks for more items when it is scrolled to its end ("load more"): the load
 * more view shows as its footer while a load phase runs, until the owner reports the phase
 * finished. The owner may also keep touches for a child through a TouchInterceptor.
 */
public class ListViewEx extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        boolean onLoadMore(ListView listView);
    }

    public interface OnCanLoadMoreListener {
        void onCanLoadMore(boolean load);
    }

    private OnLoadMoreListener loadMoreListener;
    private OnCanLoadMoreListener canLoadMoreListener;
    private OnScrollListener outerScrollListener;
    private TouchInterceptor touchInterceptor;
    private ScreenCallback swipeListener;
    private View loadMoreView;
    private FrameLayout loadMoreFooter;
    private boolean canLoadMore = false;
    private View noMoreView;
    private boolean loadMorePhaseFinished = true;

    public ListViewEx(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setOnCanLoadMoreListener(OnCanLoadMoreListener listener) {
        canLoadMoreListener = listener;
    }

    public void setOnTouchInterceptor(TouchInterceptor interceptor) {
        touchInterceptor = interceptor;
    }

    /** The view comes with FrameLayout parameters (its gravity): it is shown in a frame that is the footer. */
    public void setLoadMoreView(View view) {
        if (loadMoreFooter != null) {
            removeFooterView(loadMoreFooter);
            loadMoreFooter.removeAllViews();
            loadMoreFooter = null;
        }
        loadMoreView = view;
        if (loadMoreView != null) {
            loadMoreFooter = new FrameLayout(getContext());
            loadMoreFooter.addView(loadMoreView);
            addFooterView(loadMoreFooter, null, false);
            loadMoreView.setVisibility(loadMorePhaseFinished ? View.GONE : View.VISIBLE);
        }
    }

    /** A hint above the first item for pulling the list down (its owner shows and hides it). */
    public void setPullHintView(View view, int gravity) {
        addHeaderView(view, null, false);
    }

    /** Shown below the last item once nothing more can be loaded. */
    public void setNoMoreView(View view, int gravity) {
        noMoreView = view;
        addFooterView(view, null, false);
        view.setVisibility(canLoadMore ? View.GONE : View.VISIBLE);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
        if (noMoreView != null) {
            noMoreView.setVisibility(canLoadMore ? View.GONE : View.VISIBLE);
        }
        if (!canLoadMore && loadMoreView != null) {
            loadMoreView.setVisibility(View.GONE);
        }
        if (canLoadMoreListener != null) {
            canLoadMoreListener.onCanLoadMore(canLoadMore);
        }
    }

    /** Whether the list itself may be pulled down past its top; it has no pull of its own (a RefreshableView around it does). */
    public void setCanPullDown(boolean canPullDown) {
    }

    public boolean canLoadMore() {
        return canLoadMore;
    }

    public boolean isLoadMorePhaseFinished() {
        return loadMorePhaseFinished;
    }

    public void setLoadMorePhaseFinished(boolean finished) {
        loadMorePhaseFinished = finished;
        if (loadMoreView != null) {
            loadMoreView.setVisibility(finished ? View.GONE : View.VISIBLE);
        }
    }

    /** Told when a finger scroll of the list starts and stops (the floating bar follows it). */
    public void setOnSwipeScrollListener(ScreenCallback listener) {
        swipeListener = listener;
    }

    /** Space above the first item, scrolled with the content. */
    public void setViewContentTopPadding(int padding) {
        setClipToPadding(false);
        setPadding(getPaddingLeft(), padding, getPaddingRight(), getPaddingBottom());
    }

    /** Space below the last item, scrolled with the content. */
    public void setViewContentBottomPadding(int padding) {
        setClipToPadding(false);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), padding);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        outerScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (swipeListener != null) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                swipeListener.onStarted();
            } else if (scrollState == SCROLL_STATE_IDLE) {
                swipeListener.onStopped();
            }
        }
        if (outerScrollListener != null) {
            outerScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (outerScrollListener != null) {
            outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        if (canLoadMore && loadMorePhaseFinished && loadMoreListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            setLoadMorePhaseFinished(false);
            if (!loadMoreListener.onLoadMore(this)) {
                setLoadMorePhaseFinished(true);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchInterceptor != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchInterceptor.onTouchStart(ev);
            }
            if (touchInterceptor.shouldIntercept(ev.getAction(), ev)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
