/*
 * Draws a row of caller-supplied tab views with a bar-shaped indicator under the selected one, and
 * keeps that bar centred on the tab that matches a pager's page. The tabs sit in an RCHorizonView
 * and the indicator is a sibling view pinned to the bottom. Every move shifts the indicator
 * sideways with offsetLeftAndRight until its centre meets a tab's centre. Selecting a tab either
 * jumps the indicator or animates it through a Scroller that computeScroll steps frame by frame.
 * During a swipe, onPageScrolled drags it in proportion, and onPageScrollStateChanged snaps it
 * home when the swipe settles.
 */
package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.xiaomi.mitv.assistantcommon.R;

import java.util.ArrayList;

public class PagerTitleV2 extends PagerBaseTitle implements View.OnClickListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    public final static String CLASS_NAME = PagerTitleV2.class.getName();
	public IndicatorMoveListener indicatorMoveListener;
	/**
	 * 标签点击监听器
	 */
	public TabClickListener tabClickListener;

    public TabTouchListener tabTouchListener;

	private Context context;
    private PagerTitleListener pagerTitleListener;
    private RCHorizonView tabContainer;
    /**
     * This list belongs to the view: setTabs clears it and refills it from the caller's list, so
     * later changes to the caller's list do not reach it.
     */
    private ArrayList<View> tabs = new ArrayList<View>();
    private int tabInterval;
    private int currentTab = 0;
    /**
     * Its centre is always taken as getLeft() plus half of indicatorWidth, and it is compared with
     * tab centres everywhere. The width is read once in init, so a different layout width set
     * elsewhere would throw those comparisons off.
     */
    private View indicator = null;
    private int indicatorWidth;
    private int indicatorHeight;

    /**
     * True while a Scroller animation started by setCurrentTab or onPageScrollStateChanged is
     * moving the indicator; onGlobalLayout checks it to abort that animation before snapping.
     */
    private boolean isScrolling;
    /**
     * The scroller x already applied to the indicator; computeScroll moves the indicator by the
     * difference from this, so moves are relative rather than absolute.
     */
    private float lastScrollX = 0;
    private Scroller scroller;

    /**
     * When false, tab changes snap the indicator at once and onPageScrolled does not follow the
     * drag.
     */
    private boolean indicatorScrollEnabled = true;

    private boolean indicatorInvisible = false;

    private int tabBottom = 0;

	public PagerTitleV2(Context context) {
		super(context);
		init();
	}

    public PagerTitleV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerTitleV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The cast holds because init gave the container FrameLayout params.
     */
    public void setTabLayoutSize(int w, int h) {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabContainer.getLayoutParams();
        lp.height = h;
        lp.width = w;
        tabContainer.setLayoutParams(lp);
    }

    /**
     * RCHorizonView subtracts this bottom padding when placing tabs, which lifts them above the
     * indicator bar.
     */
    public void setTabBottom(int tabBottom) {
        this.tabBottom = tabBottom;
        tabContainer.setPadding(0, 0, 0, this.tabBottom);
    }

    public void setIndicatorScrollEnabled(boolean indicatorScrollEnabled) {
        this.indicatorScrollEnabled = indicatorScrollEnabled;
    }

    public void setIndicatorInvisible(boolean indicatorInvisible) {
        // Kept so that rebuildTabs applies the same choice again whenever tabs are replaced.
        this.indicatorInvisible = indicatorInvisible;
        if (this.indicatorInvisible) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    public void setIndicatorBackgroundResource(int backgroundResId) {
        indicator.setBackgroundResource(backgroundResId);
    }

    public void setTabBackgroundResource(int tabBackground) {
        tabContainer.setBackgroundResource(tabBackground);
    }

	/**
	 * 设置当前标签变化监听器.
	 */
	public void setIndicatorMoveListener(IndicatorMoveListener listener) {
		indicatorMoveListener = listener;
	}

	/**
	 * The indicator is added after the container so it draws on top of the tabs. The global layout
	 * listener realigns it after every layout pass.
	 */
	private void init() {
        context = getContext();

        Resources res = context.getResources();
        scroller = new Scroller(context);

        tabContainer = new RCHorizonView(context);
        FrameLayout.LayoutParams tabContainerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tabContainer.setLayoutParams(tabContainerParam);
        addView(tabContainer);

        indicatorWidth = res.getDimensionPixelSize(R.dimen.width_size_336px);
        indicatorHeight = res.getDimensionPixelSize(R.dimen.height_size_10px);
        indicator = new View(context);
        indicator.setBackgroundColor(getResources().getColor(R.color.viewpage_selector_color));
        FrameLayout.LayoutParams orderFlagParam = new FrameLayout.LayoutParams(indicatorWidth, indicatorHeight);
        orderFlagParam.gravity = Gravity.BOTTOM;
        indicator.setLayoutParams(orderFlagParam);
        addView(indicator);

        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    /**
     * The pixel offset from the previous onPageScrolled call during a drag, or -1 when no baseline
     * exists yet; it is reset whenever the scroll state leaves dragging.
     */
    private int lastOffset = -1;

    public void onPageScrollStateChanged(int state) {
        switch (state) {
            // State 1 is ViewPager's dragging state, which is handled entirely in onPageScrolled.
            // Every other state clears the baseline and sends the indicator to the current tab's
            // centre.
            case 1:
                break;

            default:
                lastOffset = -1;

                // Skipped while an animation is already running, so it is not restarted
                // mid-flight, and skipped when currentTab is out of range.
                if (scroller.computeScrollOffset() || (currentTab < 0 || currentTab >= tabs.size())) {
                    return;
                }

                View curTab = tabs.get(currentTab);
                int curX = indicator.getLeft() + indicatorWidth / 2;
                int toX = curTab.getLeft() + curTab.getWidth() / 2;
                if (toX != curX) {
                    if (indicatorScrollEnabled) {
                        isScrolling = true;
                        lastScrollX = curX;
                        // Only x is animated, from the current centre across the distance to the
                        // target; computeScroll applies each step.
                        scroller.startScroll(curX, 0, toX - curX, 0);
                    } else {
                        // In instant mode the arrival is reported here, because no animation end
                        // exists to report it from.
                        if (indicatorMoveListener != null) {
                            indicatorMoveListener.onIndicatorArrive(currentTab);
                        }

                        indicator.offsetLeftAndRight(toX - curX);
                    }

                    invalidate();
                }

                break;
        }
    }

    /**
     * A zero offset means the page is settled, so the indicator snaps straight to that tab.
     * Otherwise the first call only records a baseline, and each later call moves the indicator by
     * the change in offset, scaled from this view's width to the gap between neighbouring tab
     * centres.
     */
    public void onPageScrolled(int position, int positionOffsetPixels) {
        if (scroller.computeScrollOffset() || (position < 0 || position >= tabs.size())) {
            return;
        }

        if (positionOffsetPixels == 0) {
            View curTab = tabs.get(position);
            int toX = curTab.getLeft() + curTab.getWidth() / 2;
            int curX = indicator.getLeft() + indicatorWidth / 2;
            if (toX != curX) {
                indicator.offsetLeftAndRight(toX - curX);
            }
        } else if (indicatorScrollEnabled) {
            if (lastOffset == -1)
                lastOffset = positionOffsetPixels;
            else {
                int curX = indicator.getLeft() + indicatorWidth / 2;
                int toX = curX;
                int dx = 0;
                if (positionOffsetPixels - lastOffset > 0) {
                    // On the last tab there is no next tab, so dx stays 0 and the indicator does
                    // not move.
                    if (position < tabs.size() - 1) {
                        View curTab = tabs.get(position);
                        int fromX = curTab.getLeft() + curTab.getWidth() / 2;
                        curTab = tabs.get(position + 1);
                        toX = curTab.getLeft() + curTab.getWidth() / 2;

                        // For example, with tab centres at 100 and 300, a view width of 1000 and
                        // an offset grown by 50, dx = 200 * 50 / 1000 = 10 pixels to the right.
                        dx = (int) ((toX - fromX) * ((float) (positionOffsetPixels - lastOffset) / (float) getWidth()));
                    }
                } else if (positionOffsetPixels - lastOffset < 0) {
                    if (position < tabs.size() - 1) {
                        View curTab = tabs.get(position);
                        int fromX = curTab.getLeft() + curTab.getWidth() / 2;
                        curTab = tabs.get(position + 1);
                        toX = curTab.getLeft() + curTab.getWidth() / 2;

                        // dx comes out negative here. The target is then reset to the current
                        // tab's centre, so the clamp below stops the indicator there rather than
                        // at the next tab.
                        dx = (int) ((fromX - toX) * ((float) (lastOffset - positionOffsetPixels) / (float) getWidth()));
                        // moving back, the indicator stops at the current tab
                        toX = fromX;
                    }
                }

                // The clamp keeps one step from passing toX. The baseline moves only when a step
                // happened, so changes that truncate to 0 pixels build up until they reach a whole
                // pixel.
                if (dx != 0) {
                    if (dx > 0)
                        dx = Math.min(toX - curX, dx);
                    else
                        dx = Math.max(toX - curX, dx);

                    indicator.offsetLeftAndRight(dx);

                    lastOffset = positionOffsetPixels;
                }
            }
        }
    }

    /**
     * Returns early for the same index or an out-of-range index, so no listener hears about it.
     * Leave is reported for the old tab before currentTab changes. Arrival comes later from
     * computeScroll, or at once in instant mode. onTabChanged fires even if the indicator was
     * already in place.
     */
    public void setCurrentTab(int index) {
        if (currentTab == index || index < 0 || index >= tabs.size())
            return;

		if (indicatorMoveListener != null) {
			indicatorMoveListener.onIndicatorLeave(currentTab);
		}

        currentTab = index;
        View curTab = tabs.get(index);
        int toX = curTab.getLeft() + curTab.getWidth() / 2;
        int curX = indicator.getLeft() + indicatorWidth / 2;
        if (toX != curX) {
            if (indicatorScrollEnabled) {
                isScrolling = true;
                lastScrollX = curX;
                scroller.startScroll(curX, 0, toX - curX, 0);
            } else {
                if (indicatorMoveListener != null) {
                    indicatorMoveListener.onIndicatorArrive(currentTab);
                }

                indicator.offsetLeftAndRight(toX - curX);
            }

            invalidate();
        }

        if (pagerTitleListener != null) {
            pagerTitleListener.onTabChanged(this, currentTab);
        }
    }

    /**
     * The framework calls this while drawing after invalidate. While the Scroller runs, it moves
     * the indicator by the whole pixels gained and asks for another frame. Otherwise it clears
     * isScrolling, reports arrival and snaps onto the tab centre to undo rounding from the int
     * casts. That branch runs on any call made while no animation is active.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Finishing at the end point makes the next call take the settle branch.
            if (scroller.getCurrX() == scroller.getFinalX() && scroller.getCurrY() == scroller.getFinalY()) {
                scroller.forceFinished(true);
            }

            float dx = scroller.getCurrX() - lastScrollX;
            // Sub-pixel steps are held back by leaving lastScrollX unchanged, so they add up
            // instead of being lost to the int cast.
            if (Math.abs(dx) >= 1.0f) {
                lastScrollX = scroller.getCurrX();
                indicator.offsetLeftAndRight((int) dx);
            }

            invalidate();
        } else {
            isScrolling = false;

			if(indicatorMoveListener != null) {
				indicatorMoveListener.onIndicatorArrive(currentTab);
			}

            if (currentTab >= 0 && currentTab < tabs.size()) {
                View curTab = tabs.get(currentTab);
                int toX = curTab.getLeft() + curTab.getWidth() / 2;
                if(toX != indicator.getLeft() + indicatorWidth / 2) {
                    indicator.offsetLeftAndRight(toX - indicatorWidth / 2 - indicator.getLeft());
                }
            }

            // Re-bases on the real centre so the next animation starts from where the indicator
            // actually is.
            lastScrollX = indicator.getLeft() + indicatorWidth / 2;
        }
    }

    /**
     * The argument is a dimension resource id, not pixels. The rebuild also resets currentTab to
     * 0.
     */
    public void setTabInterval(int resId) {
        tabInterval = context.getResources().getDimensionPixelSize(resId);
        rebuildTabs();
    }

    /**
     * A null list is ignored. An empty list empties this.tabs and takes the rebuildTabs branch
     * that only hides the indicator.
     */
    public void setTabs(ArrayList<View> tabs) {
        if (tabs != null) {
            this.tabs.clear();
            this.tabs.addAll(tabs);
            rebuildTabs();
        }
    }

    public View getTab(int index) {
        if (index < 0 || index >= tabs.size())
            return null;

        return tabs.get(index);
    }

    /**
     * Adds each non-null tab to the container in list order and makes this view its click and
     * touch listener. Null entries keep their slot in tabs, so indices still line up with pages.
     * currentTab drops to 0 without any listener call, and onGlobalLayout moves the indicator
     * after the next layout.
     */
    private void rebuildTabs() {
        if (this.tabs.size() > 0) {
            tabContainer.removeAllViews();
            currentTab = 0;
            if (indicatorInvisible) {
                indicator.setVisibility(View.GONE);
            } else {
            indicator.setVisibility(View.VISIBLE);
            }

            // All tabs share one params object, because RCHorizonView places its children itself
            // in onLayout.
            FrameLayout.LayoutParams tabParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            tabContainer.setInterval(tabInterval);

            for (int i = 0; i < this.tabs.size(); i++) {
                View tab = this.tabs.get(i);
                if (tab != null) {
                    tab.setClickable(true);
                    tab.setOnClickListener(this);
                    tab.setOnTouchListener(this);
                    tab.setLayoutParams(tabParam);
                    tabContainer.addView(tab);
                }
            }
        } else {
            indicator.setVisibility(View.GONE);
        }
    }

    public PagerTitleListener getOnPagerTitleListener() {
        return pagerTitleListener;
    }

    public void setOnPagerTitleListener(PagerTitleListener onPagerTitleListener) {
        this.pagerTitleListener = onPagerTitleListener;
    }

    /**
     * Views that are not in tabs are ignored. tabClickListener runs after setCurrentTab, so it
     * sees the new selection after the pager listener has been told.
     */
    @Override
    public void onClick(View v) {
        int tabIdx = tabs.indexOf(v);
        if (tabIdx >= 0) {
            setCurrentTab(tabIdx);
			if(tabClickListener != null) {
				tabClickListener.onTabClick(tabIdx);
			}
        }
    }

    @Override
    public void onGlobalLayout() {
        if (this.tabs.size() > 0) {
            int curX = indicator.getLeft() + indicatorWidth / 2;
            View curTab = tabs.get(currentTab);
            int toX = curTab.getLeft() + curTab.getWidth() / 2;
            if (curX != toX) {
                if (isScrolling)
                    scroller.abortAnimation();

                indicator.offsetLeftAndRight(toX - curX);
            }
        }
    }

	public void setTabOnTouchListener(TabTouchListener iTabTouchListener) {
        this.tabTouchListener = iTabTouchListener;
    }

    @Override
    public boolean onTouch(View v,MotionEvent event) {
        int tabIdx = tabs.indexOf(v);
        View view = v;
        if (tabTouchListener != null && tabIdx >= 0) {
            try {
                tabTouchListener.onTabTouch(tabs.indexOf(view),event.getAction());
            } catch (Exception e) {
                e.printStackTrace();
    }
        }
        return false;
    }

}
