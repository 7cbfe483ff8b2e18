package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.phone.remotecontroller.widget.PageViewsAdapter;
import com.evlerio.phone.remotecontroller.widget.PagerBaseTitle;
import com.evlerio.phone.remotecontroller.widget.PagerTitleV2;
import com.evlerio.phone.remotecontroller.widget.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页的分页视图：标签栏和页面叠放在一个 FrameLayout 里（页面的上边距由宿主设置，标签栏可置于最上层），
 * 其余与 PagerViewV2 相同：点标签翻页，翻页时标签跟随。
 */
public class PagerViewV3 extends FrameLayout implements PagerBaseTitle.PagerTitleListener, ViewPager.OnPageChangeListener {

    public interface PageChangedListener {
        void onPageChanged(int curPage);
    }

    private PagerTitleV2 title;
    private ViewPagerEx viewPager;
    private PageViewsAdapter adapter;
    private int currentPage = 0;
    private PageChangedListener onPageChangedListener;

    public PagerViewV3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerViewV3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context context = getContext();
        viewPager = new ViewPagerEx(context);
        viewPager.setVerticalScrollBarEnabled(false);
        viewPager.setHorizontalScrollBarEnabled(false);
        viewPager.setOnPageChangeListener(this);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adapter = new PageViewsAdapter(context);
        viewPager.setAdapter(adapter);

        title = new PagerTitleV2(context);
        title.setOnPagerTitleListener(this);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ViewPagerEx getPager() {
        return viewPager;
    }

    public PagerTitleV2 getPagerTitle() {
        return title;
    }

    public void setTabInterval(int dimenRes) {
        title.setTabInterval(dimenRes);
    }

    public void setIndicatorInvisible(boolean invisible) {
        title.setIndicatorInvisible(invisible);
    }

    public void setTabs(List<? extends View> tabs) {
        title.setTabs(new ArrayList<View>(tabs));
    }

    public void setTabLayoutSize(int w, int h) {
        title.setTabLayoutSize(w, h);
    }

    public void setTabBackgroundResource(int resId) {
        title.setTabBackgroundResource(resId);
    }

    public void setTabBottom(int bottom) {
        title.setTabBottom(bottom);
    }

    public void setViewPageBackgroundResource(int resId) {
        viewPager.setBackgroundResource(resId);
    }

    public void setPageViews(View[] pageViews) {
        adapter.setViews(pageViews);
    }

    public void setOnPageChangedListener(PageChangedListener listener) {
        onPageChangedListener = listener;
    }

    public int getCurPage() {
        return currentPage;
    }

    public void setCurPage(int page) {
        scrollToPage(page, true);
    }

    public void scrollToPage(int page, boolean animation) {
        if (currentPage != page) {
            currentPage = page;
            title.setCurrentTab(page);
            viewPager.setCurrentItem(page, animation);
        }
        if (onPageChangedListener != null) {
            onPageChangedListener.onPageChanged(page);
        }
    }

    @Override
    public void onTabChanged(PagerBaseTitle pagerTitle, int tabIdx) {
        setCurPage(tabIdx);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        title.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        title.onPageScrolled(position, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        title.setCurrentTab(position);
        if (currentPage != position) {
            currentPage = position;
            if (onPageChangedListener != null) {
                onPageChangedListener.onPageChanged(position);
            }
        }
    }
}
