/*
 * Hosts a full-size ListViewEx with a load-more slot, a hidden hint text, an optional centered
 * loading view and an optional result view, all stacked in one RelativeLayout. Every constructor
 * builds the list through initViews, which ends by calling the setupView hook. The load-more slot
 * shows either the spinner from getLoadMoreView or a text from setLoadMoreText, and a finger drag
 * swaps the text back for the spinner. This class takes the list's single scroll listener, so
 * callers get scroll events through setExtensionalScrollListener.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.airkan.common.Logger;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.LoadingView;

public class AppBaseView extends RelativeLayout {
    private ListViewEx listView;
    private TextView hintText;
    /**
     * Non-null only while a text fills the load-more slot; the scroll listener sets it back to
     * null when it restores the spinner.
     */
    private TextView loadMoreText;
    /**
     * Holds the most recently added header or footer view; the next addHeader or addFooter removes
     * it before storing the new view.
     */
    private View headFootView;
    private View loadMoreView;
    private View resultView;
    private LoadingBaseView loadingView;

    private boolean scrollFlag = false;
    /**
     * Receives every scroll callback after this class has done its own handling.
     */
    private AbsListView.OnScrollListener extensionalScrollListener;

    public AppBaseView(Context context) {
        super(context);
        initViews();
    }

    public AppBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AppBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * 初始化view完成后调用， 可用于在子类中做修改
     * 
     * @param listView 初始化后的listView
     */
    public void setupView(ListViewEx listView) {
    }

    /**
     * 初始化常用view
     */
    private void initViews() {
        listView = new ListViewEx(getContext());
        listView.setDividerHeight(0);
        listView.setId(101);
        listView.setDivider(null);
        listView.setSelector(R.drawable.transparent);
        listView.setCacheColorHint(getResources().getColor(
                R.color.transparent));
        listView.setVerticalScrollBarEnabled(false);
        // The slot starts with the lazily created spinner.
        listView.setLoadMoreView(getLoadMoreView());
        listView.setLoadMorePhaseFinished(true);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A new finger drag replaces a status or failure text with the spinner again.
                // Clearing loadMoreText makes the next setLoadMoreText build a fresh TextView
                // rather than edit the detached one.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (loadMoreText != null) {
                        listView.setLoadMoreView(getLoadMoreView());
                        loadMoreText = null;
                        Logger.debug("AppBaseView", "set loadmore");
                    }
                }

                if (extensionalScrollListener != null) {
                    extensionalScrollListener.onScrollStateChanged(view,
                            scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (extensionalScrollListener != null) {
                    extensionalScrollListener.onScroll(view, firstVisibleItem,
                            visibleItemCount, totalItemCount);
                }
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(listView, params);

        // 提示文字，默认不可见
        hintText = new TextView(getContext());
        hintText.setTextAppearance(getContext(),
                R.style.app_detail_info_content_textstyle);
        hintText.setVisibility(View.INVISIBLE);
        // getDimension returns pixels as a float, and the cast truncates it.
        int padding_top = (int) getResources().getDimension(
                R.dimen.app_detail_info_padding_top);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.topMargin = padding_top;
        params.addRule(CENTER_HORIZONTAL);
        addView(hintText, params);

        // setupView is called from the constructor, so an override runs before the subclass's own
        // field initializers have run.
        setupView(listView);
    }

    public ListViewEx getListView() {
        return listView;
    }

    public void setExtensionalScrollListener(
            AbsListView.OnScrollListener scrollListener) {
        this.extensionalScrollListener = scrollListener;
    }

    public void setLoadMoreText(String str) {
        // The first call creates the TextView and puts it in the load-more slot. Later calls only
        // change its text, until a touch scroll resets the slot.
        if (loadMoreText == null) {
            loadMoreText = createLoadMoreText(str);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            loadMoreText.setLayoutParams(params);
            listView.setLoadMoreView(loadMoreText);
        } else {
            loadMoreText.setText(str);
        }
    }

    /**
     * The failure string stays in the load-more slot until the user starts dragging the list.
     */
    public void showLoadMoreFailed() {
        setLoadMoreText(getResources()
                .getString(R.string.search_more_failed));
    }

    /**
     * add a top loading view
     * 
     * @param loadingView 增加的loading view布局
     * @param params loading view的layout参数
     */
    public void addLoadingView(LoadingBaseView loadingView, LayoutParams params) {
        // A null view is ignored and leaves any current loading view in place. Params passed in
        // take precedence. Otherwise the view keeps params it already has, and only a view without
        // params is centered at wrap-content size.
        if (loadingView != null) {
            if (this.loadingView != null) {
                removeView(this.loadingView);
            }

            this.loadingView = loadingView;
            if (params != null) {
                this.loadingView.setLayoutParams(params);
            } else if (loadingView.getLayoutParams() == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.addRule(CENTER_IN_PARENT);
                this.loadingView.setLayoutParams(params);
            }

            // Added last, so it is drawn above the list.
            addView(this.loadingView);
        }
    }

    // 可在子类中重写设置自己需要的loading view
    public void setLoadingView(LoadingBaseView loadingView) {
        addLoadingView(loadingView, null);
    }
    
    public void hideHintText(){
    	hintText.setVisibility(View.INVISIBLE);
    }

    public void setResultView(View resultView) {
        // A null view is ignored. The view starts invisible until showResultView is called, and a
        // view with no params of its own is centered at wrap-content size.
        if (resultView != null) {
            this.resultView = resultView;
            if (resultView.getLayoutParams() == null) {
                LayoutParams params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(CENTER_IN_PARENT);
                addView(resultView, params);
            } else {
                addView(resultView);
            }

            this.resultView.setVisibility(View.INVISIBLE);
        }
    }

    public void showResultView() {
        if (resultView != null) {
            resultView.setVisibility(View.VISIBLE);
        }
    }

    public void hideResultView() {
        if (resultView != null) {
            resultView.setVisibility(View.INVISIBLE);
        }
    }

    public void setCanLoadMore(boolean canLoadMore) {
        listView.setCanLoadMore(canLoadMore);
    }

    public boolean isLoadMoreFinished() {
        return listView.isLoadMorePhaseFinished();
    }

    public void setOnLoadMoreListener(ListViewEx.OnLoadMoreListener loadMoreListener) {
        listView.setOnLoadMoreListener(loadMoreListener);
    }

    public TextView createLoadMoreText(String content) {
        TextView tv = new TextView(getContext());
        tv.setTextAppearance(getContext(), R.style.app_list_small_textstyle);
        tv.setText(content);
        int padding = (int) getResources().getDimension(R.dimen.margin_70);
        tv.setPadding(0, padding, 0, padding);
        return tv;
    }

    public void setHeadView(View view) {
        addHeader(view, null, false);
    }

    public void addHeader(View view, Object data, boolean selectable) {
        // The previously stored view is removed from the header set first. Passing null only
        // removes it and stores nothing new.
        if (headFootView != null) {
            listView.removeHeaderView(headFootView);
        }

        if (view != null) {
            this.headFootView = view;
            listView.addHeaderView(headFootView, data, selectable);
        }
    }

    public void setFootView(View view) {
        addFooter(view, null, false);
    }

    public void addFooter(View view, Object data, boolean selectable) {
        // The previously stored view is removed from the footer set first. Passing null only
        // removes it and stores nothing new.
        if (headFootView != null) {
            listView.removeFooterView(headFootView);
        }

        if (view != null) {
            this.headFootView = view;
            listView.addFooterView(headFootView, data, selectable);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public View getLoadMoreView() {
        // Built once and reused, so the same spinner returns to the slot after each touch scroll.
        if (loadMoreView == null) {
            LoadingView loadingView = new LoadingView(getContext());
            loadingView.setBackText(R.string.loading_hint);
            loadingView.setInverse(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            loadingView.setLayoutParams(params);
            loadMoreView = loadingView;
        }

        return loadMoreView;
    }

    public void setLoadingMoreView(View view) {
        // Replaces the cached spinner, so later touch-scroll resets restore this view. Null clears
        // the cache, and a later getLoadMoreView then builds a new spinner.
        loadMoreView = view;
        if (loadMoreView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            loadMoreView.setLayoutParams(params);
            listView.setLoadMoreView(loadMoreView);
        }
    }
}
