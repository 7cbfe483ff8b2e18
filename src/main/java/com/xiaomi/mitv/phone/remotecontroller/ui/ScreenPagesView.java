/*
 * Shows a horizontally scrolling row of page views with a row of dot indicators along the bottom,
 * where the current page's dot is lit. The scroll view holds one horizontal LinearLayout of pages,
 * and the indicator row sits over it in the same frame. Setting pages replaces every child of that
 * row and rebuilds one dot per page. As the scroll offset changes, onScrollPositionChanged finds
 * the page that now covers the centre of the visible area and moves the lit dot from the old page
 * to it. currentPage is the state that scroll tracking and indicator building both read.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.mitv.assistantcommon.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreenPagesView extends FrameLayout
        implements PageHorizontalScrollView.OnScrollPositionChangedListener {

    private PageHorizontalScrollView scrollView;
    private LinearLayout pageContainer;
    private LinearLayout indicatorContainer;
    private FrameLayout.LayoutParams indicatorParams;
    /**
     * Per-position dot drawables; a position with no entry falls back to the shared dark or light
     * drawable.
     */
    private List<Drawable> darkDots = new ArrayList<>();
    private List<Drawable> lightDots = new ArrayList<>();
    private Drawable dotDarkDrawable;
    private Drawable dotLightDrawable;

    /**
     * Index of the page whose dot is lit; it starts at 0 and changes only when scrolling reaches
     * another page.
     */
    private int currentPage = 0;
    private int indicatorInterval;

    public ScreenPagesView(Context context) {
        super(context);

        initViews();
    }

    public ScreenPagesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public ScreenPagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    private void initViews() {
        scrollView = new PageHorizontalScrollView(getContext());
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        scrollView.setLayoutParams(scrollParams);
        super.addView(scrollView);

        pageContainer = new LinearLayout(getContext());
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        pageContainer.setLayoutParams(containerParams);
        pageContainer.setOrientation(LinearLayout.HORIZONTAL);
        pageContainer.setGravity(Gravity.CENTER_VERTICAL);

        // Pages are children of pageContainer, not of this view, so page indices and page counts
        // all come from that container.
        scrollView.addView(pageContainer);

        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOnScrollPositionChangedListener(this);

        indicatorContainer = new LinearLayout(getContext());
        indicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams indicatorLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        indicatorLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicatorLayoutParams.bottomMargin = getResources()
                .getDimensionPixelSize(R.dimen.margin_25);
        indicatorContainer.setLayoutParams(indicatorLayoutParams);
        indicatorParams = indicatorLayoutParams;
        super.addView(indicatorContainer);
        // Right padding placed after each dot except the last.
        indicatorInterval = getResources().getDimensionPixelSize(R.dimen.margin_9);

        dotDarkDrawable = getResources().getDrawable(R.drawable.banner_dot_dark);
        dotLightDrawable = getResources().getDrawable(R.drawable.banner_dot_light);
    }

    @Override
    public void onScrollPositionChanged(int newL, int newT, int oldL, int oldT) {
        // Vertical-only scroll changes leave the current page unchanged.
        if (newL == oldL) {
            return;
        }

        int pageCount = getPageCount();
        int viewWidth = getWidth();
        // Both edges are shifted back by half the view width, so newL falls inside a page's range
        // exactly when the centre of the visible area lies within that page; e.g. with 1080-pixel
        // pages starting at 0 and a 1080-pixel view, page 1 covers offsets 540 to 1619.
        int currPageL = getLeftEdge(currentPage, viewWidth / 2);
        int currPageR = getRightEdge(currentPage, viewWidth / 2);

        if (newL >= currPageL && newL < currPageR) {
            return;
        }

        // Only pages in the scroll direction are searched, starting next to the current page and
        // stopping at the first match; if none matches, currentPage and the dots stay unchanged.
        if (newL > oldL) {
            for (int i = currentPage + 1; i < pageCount; i++) {
                int l = getLeftEdge(i, viewWidth / 2);
                int r = getRightEdge(i, viewWidth / 2);

                if (newL >= l && newL < r) {
                    Log.d("ScreenPagesView", "selected i: " + i);

                    updateIndicator(currentPage, i);
                    currentPage = i;
                    break;
                }
            }
        } else {
            for (int i = currentPage - 1; i >= 0; i--) {
                int l = getLeftEdge(i, viewWidth / 2);
                int r = getRightEdge(i, viewWidth / 2);

                if (newL >= l && newL < r) {
                    Log.d("ScreenPagesView", "selected i: " + i);

                    updateIndicator(currentPage, i);
                    currentPage = i;
                    break;
                }
            }
        }
    }

    /**
     * Returns the page's left edge minus the padding, or Integer.MIN_VALUE when the index has no
     * page, so the lower-bound test always passes.
     */
    private int getLeftEdge(int page, int horizontalPadding) {
        int defaultVal = Integer.MIN_VALUE;
        View pageView = getPageView(page);

        if (pageView == null) {
            return defaultVal;
        } else {
            int val = pageView.getLeft() - horizontalPadding;

            if (val < defaultVal) {
                return defaultVal;
            } else if (val > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else {
                return val;
            }
        }
    }

    /**
     * Returns the page's right edge minus the padding, or Integer.MAX_VALUE when the index has no
     * page, so the upper-bound test always passes.
     */
    private int getRightEdge(int i, int horizontalPadding) {
        int defaultVal = Integer.MAX_VALUE;
        View pageView = getPageView(i);

        if (pageView == null) {
            return defaultVal;
        } else {
            int val = pageView.getRight() - horizontalPadding;

            if (val < Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            } else if (val > defaultVal) {
                return defaultVal;
            } else {
                return val;
            }
        }
    }

    /**
     * The old dot goes dark and the new one light; an index with no indicator child is skipped.
     */
    private void updateIndicator(int oldIndex, int newIndex) {
        ImageView img = (ImageView) indicatorContainer.getChildAt(oldIndex);
        if (img != null) {
            img.setImageDrawable(getDarkDot(oldIndex));
        }

        img = (ImageView) indicatorContainer.getChildAt(newIndex);
        if (img != null) {
            img.setImageDrawable(getLightDot(newIndex));
        }
    }

    /**
     * Set gravity of the indicators.
     *
     * @param gravity The gravity applied to the indicator container.
     */
    public void setIndicatorGravity(int gravity) {
        // Changes the params object currently in use, which setIndicatorLayoutParams may have
        // replaced, then applies it again so the change takes effect.
        indicatorParams.gravity = gravity;
        indicatorContainer.setLayoutParams(indicatorParams);
    }

    /**
     * Replace the original layout params of the indicator container.
     *
     * @param params The LayoutParams object.
     */
    public void setIndicatorLayoutParams(FrameLayout.LayoutParams params) {
        indicatorParams = params;
        indicatorContainer.setLayoutParams(indicatorParams);
    }

    /**
     * Set the horizontal interval between the adjoining indicator views.
     *
     * @param interval interval of pixels.
     */
    public void setIndicatorInterval(int interval) {
        indicatorInterval = interval;
        // Rebuilds every dot so the new spacing applies.
        refreshIndicators();
    }

    /**
     * Positions outside the list fall back to the shared light dot drawable.
     */
    private Drawable getLightDot(int position) {
        if (position < 0 || position >= lightDots.size()) {
            return dotLightDrawable;
        } else {
            return lightDots.get(position);
        }
    }

    private Drawable getDarkDot(int position) {
        if (position < 0 || position >= darkDots.size()) {
            return dotDarkDrawable;
        } else {
            return darkDots.get(position);
        }
    }

    public void setItemGravity(int gravity) {
        pageContainer.setGravity(gravity);
    }

    private void refreshIndicators() {
        buildIndicators(getPageCount());
    }

    /**
     * Each dot but the last gets indicatorInterval of right padding, so three pages and an
     * interval of 9 give two 9-pixel gaps; which dot is lit follows currentPage at the time of the
     * build.
     */
    private void buildIndicators(int pageCount) {
        indicatorContainer.removeAllViews();

        for (int i = 0; i < pageCount; i++) {
            ImageView img = new ImageView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            if (i < pageCount - 1) {
                img.setPadding(0, 0, indicatorInterval, 0);
            }
            img.setLayoutParams(params);
            if (i == getCurrentPage()) {
                img.setImageDrawable(getLightDot(i));
            } else {
                img.setImageDrawable(getDarkDot(i));
            }

            indicatorContainer.addView(img, i);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public View getCurrentPageView() {
        return getPageView(getCurrentPage());
    }

    /**
     * Negative or too-large indices return null instead of reaching the container.
     */
    public View getPageView(int page) {
        if (page >= 0 && page < getPageCount()) {
            return pageContainer.getChildAt(page);
        } else {
            return null;
        }
    }

    public int getPageCount() {
        return pageContainer.getChildCount();
    }

    public void setPageViews(List<View> pages) {
        loadPages(pages, 0);
    }

    /**
     * A null list clears every page and leaves no dots; indicators are rebuilt only after the
     * pages are added because their count comes from the container.
     */
    private void loadPages(List<View> pages, int initialPage) {
        pageContainer.removeAllViews();
        if (pages != null) {
            for (View view : pages) {
                pageContainer.addView(view);
            }
        }
        refreshIndicators();
        setCurrentPage(initialPage);
    }

    public void setPageViews(View[] pages) {
        loadPages(pages, 0);
    }

    private void loadPages(View[] pages, int initialPage) {
        // Arrays.asList throws NullPointerException on a null array, so unlike the list form this
        // overload does not accept null.
        loadPages(Arrays.asList(pages), initialPage);
    }

    private void setCurrentPage(int currentPage) {
        // do nothing
    }
}
