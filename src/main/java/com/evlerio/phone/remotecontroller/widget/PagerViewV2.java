/*
 * Places a PagerTitleV2 strip above a ViewPagerEx in a RelativeLayout and keeps tab and page in
 * step both ways. When a tab is clicked, the title calls onTabChanged. setCurPage then sets
 * currentPage, moves the pager and notifies. The title's own guard stops the echo because the
 * index is unchanged. A swipe reaches onPageSelected, which updates the title first; the title's
 * call back does the same work, so PageChangedListener is told once. Tabs here are caller-built
 * views, and getPagerTitle exposes the strip for direct styling.
 */
package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.xiaomi.mitv.assistantcommon.R;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class PagerViewV2 extends RelativeLayout implements PagerBaseTitle.PagerTitleListener, ViewPager.OnPageChangeListener {
    private Context context;
    private PagerTitleV2 title;
    private ViewPagerEx viewPager;
    private PageViewsAdapter adapter;
    /**
     * The page the pager is showing. It changes before the pager moves in selectPage, and after a
     * swipe in onPageSelected.
     */
    private int currentPage = 0;

    private PageChangedListener onPageChangedListener;
    private ComposedPageChangeListener composedPageChangeListener;

    /**
     * Passes each pager callback to every entry of listeners, in list order. listeners has no
     * setter in this class and is iterated directly, so it has to be filled before the pager
     * reports anything.
     */
    public static class ComposedPageChangeListener implements ViewPager.OnPageChangeListener {

        List<ViewPager.OnPageChangeListener> listeners;

        @Override
        public void onPageScrollStateChanged(int state) {
            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageSelected(position);
            }
        }
    }

    public static interface PageChangedListener {
        public void onPageChanged(int curPage);
    }

    public PagerViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        context = getContext();
        title = new PagerTitleV2(context);
        // The id is what the pager's BELOW rule names, so both values have to stay equal.
        title.setId(100);
        LayoutParams titleParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleParam);
        title.setOnPagerTitleListener(this);
        addView(title);

        viewPager = new ViewPagerEx(context);
		viewPager.setBackgroundResource(R.drawable.transparent);
        LayoutParams viewPagerParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Keeps the pager under the title and lets it fill the rest of the height.
        viewPagerParam.addRule(RelativeLayout.BELOW, 100);
        viewPager.setLayoutParams(viewPagerParam);
		viewPager.setVerticalScrollBarEnabled(false);
		viewPager.setHorizontalScrollBarEnabled(false);
        // This view is the pager's single page-change listener; further listeners go through the
        // composed listener.
        viewPager.setOnPageChangeListener(this);
        addView(viewPager);

        adapter = new PageViewsAdapter(context);
        viewPager.setAdapter(adapter);
    }


    public void setViewPageBackgroundResource(int resId) {
        viewPager.setBackgroundResource(resId);
    }

    public void setTitleBackgroundResource(int backgroundRes) {
        title.setBackgroundResource(backgroundRes);
    }

    public void setTabBackgroundResource(int backgroundRes) {
        title.setTabBackgroundResource(backgroundRes);
    }

    public void setTabBottom(int tabBottom) {
        title.setTabBottom(tabBottom);
    }

    public void setTabs(ArrayList<View> tabs) {
        title.setTabs(tabs);
    }

    public void setTabInterval(int interval) {
        title.setTabInterval(interval);
    }

    public void setIndicatorInvisible(boolean indicatorInvisible) {
        title.setIndicatorInvisible(indicatorInvisible);
    }

    public void setIndicatorScrollEnable(boolean indicatorScrollEnabled) {
        title.setIndicatorScrollEnabled(indicatorScrollEnabled);
    }

    public void setIndicatorBackgroundResource(int backgroundResId) {
        title.setIndicatorBackgroundResource(backgroundResId);
    }

    public void setTabOnTouchListener(PagerBaseTitle.TabTouchListener iTabTouchListener) {
        title.setTabOnTouchListener(iTabTouchListener);
    }

    public void setIndicatorMoveListener(PagerBaseTitle.IndicatorMoveListener iIndicatorMoveListener){
        title.setIndicatorMoveListener(iIndicatorMoveListener);
    }


    public int getPageCount() {
        return adapter.getCount();
    }

    /**
     * Returns null while currentPage is outside the adapter's page range, for example with no
     * pages set.
     */
    public View getCurView() {
        int pageCount = getPageCount();
        if (currentPage < 0 || currentPage >= pageCount)
            return null;

        return (View) adapter.getViews().get(currentPage);
    }

    public int getCurPage() {
        return currentPage;
    }

    public void setCurPage(int page) {
        selectPage(page, true);
    }

    /**
     * currentPage is assigned before title.setCurrentTab, so when the title calls back through
     * onTabChanged, the inner selectPage finds nothing changed and only notifies.
     * PageChangedListener is told even when the page was already current.
     */
    public void selectPage(int page, boolean animation) {
        if (currentPage != page) {
            currentPage = page;
            title.setCurrentTab(currentPage);
            viewPager.setCurrentItem(currentPage, animation);
        }

        if (onPageChangedListener != null)
            onPageChangedListener.onPageChanged(page);
    }

    public void setPageViews(ArrayList<View> pageViews) {
        adapter.setViews(pageViews);
    }

    public void setPageViews(View[] pageViews) {
        adapter.setViews(pageViews);
    }

    public ViewPagerEx getPager() {
        return viewPager;
    }

    public PagerTitleV2 getPagerTitle() {
        return title;
    }

    @Override
    public void onTabChanged(PagerBaseTitle pagerTitle, int tabIdx) {
        setCurPage(tabIdx);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        title.onPageScrollStateChanged(state);

        if (composedPageChangeListener != null)
            composedPageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        title.onPageScrolled(position, positionOffsetPixels);

        if (composedPageChangeListener != null)
            composedPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        title.setCurrentTab(position);

        if (currentPage != position) {
            currentPage = position;
            if (onPageChangedListener != null)
                onPageChangedListener.onPageChanged(position);
        }

        if (composedPageChangeListener != null)
            composedPageChangeListener.onPageSelected(position);
    }

    public PageChangedListener getOnPageChangedListener() {
        return onPageChangedListener;
    }

    public void setOnPageChangedListener(PageChangedListener onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    public void setComposedPageChangeListener(ComposedPageChangeListener composedPageChangeListener) {
        this.composedPageChangeListener = composedPageChangeListener;
    }
}
