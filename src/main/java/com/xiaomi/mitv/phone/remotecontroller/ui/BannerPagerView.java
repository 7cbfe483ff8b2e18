/*
 * Banner carousel: a ViewPagerEx fed by a PageViewsAdapter, with a row of dot indicators near the
 * bottom and a cover image drawn over both. A Handler bound to the looper of the thread that built
 * the view moves one page every autoMoveDuration milliseconds and wraps from the last page to the
 * first. The timer is armed on attach, when pages or auto move are set, and on touch release. It
 * is disarmed on detach and on touch down. currentPosition remembers which dot is lit, so
 * onPageSelected can darken it and light the new one. Setting the page views rebuilds the dots and
 * selects the requested page.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlerio.phone.remotecontroller.widget.ViewPagerEx;
import com.xiaomi.mitv.assistantcommon.R;
import android.support.v4.view.ViewPager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BannerPagerView extends FrameLayout implements ViewPager.OnPageChangeListener {

    // auto move interval, default 3s
    private long autoMoveDuration = 3 * 1000;

    private Context context;
    private ViewPagerEx viewPager;
    private com.evlerio.phone.remotecontroller.widget.PageViewsAdapter pagerAdapter;

    private int indicatorInterval;
    private FrameLayout.LayoutParams indicatorParams;
    private LinearLayout indicatorContainer;
    private Drawable dotDarkDrawable;
    private Drawable dotLightDrawable;

    /**
     * Index of the lit dot, kept in step with the pager by onPageSelected.
     */
    private int currentPosition;

    /**
     * When false, an arriving message does nothing and is not renewed, which ends the auto-move
     * chain.
     */
    private boolean autoMovable = true;

    // 确保此变量在touch down之后改变值，在auto move之前检查此变量，如果为false，auto move停止
    private AtomicBoolean touchFree = new AtomicBoolean(true);
    private boolean paused = false;
    private ImageView coverView;

    /**
     * Only message 1 is handled. Each run clears queued messages, moves one page and queues the
     * next run, so at most one move stays pending. While a finger is down or auto move is off, the
     * message is dropped and the chain stops until something schedules it again.
     */
    private final Handler autoMoveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (touchFree.get() && autoMovable) {
                        removeCallbacksAndMessages(null);
                        moveToNextPage();
                        this.sendEmptyMessageDelayed(1, autoMoveDuration);
                    }

                    break;

                default:
                    break;
            }
        }
    };

    public BannerPagerView(Context context) {
        super(context);
        initViews();
    }

    public BannerPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BannerPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("BannerPagerView", "attach");
        // Restarts the timer each time the banner is attached to a window.
        scheduleAutoMove();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("BannerPagerView", "detach");
        // Dropping queued moves stops the handler from moving a detached pager.
        autoMoveHandler.removeMessages(1);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        context = getContext();

        viewPager = new ViewPagerEx(context);
        viewPager.setBackgroundResource(R.drawable.transparent);
        viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        viewPager.setVerticalScrollBarEnabled(false);
        viewPager.setHorizontalScrollBarEnabled(false);
        viewPager.setOnPageChangeListener(this);
        addView(viewPager);

        pagerAdapter = new com.evlerio.phone.remotecontroller.widget.PageViewsAdapter(context);
        viewPager.setAdapter(pagerAdapter);
        // A new pager is on page 0, which matches the dot that createIndicators lights.
        currentPosition = getCurrentPage();

        indicatorContainer = new LinearLayout(context);
        indicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        indicatorParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Dots are centered at the bottom and lifted by the bottom margin.
        indicatorParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicatorParams.bottomMargin = getResources().getDimensionPixelSize(
                R.dimen.margin_25);
        indicatorContainer.setLayoutParams(indicatorParams);
        addView(indicatorContainer);
        indicatorInterval = getResources().getDimensionPixelSize(R.dimen.margin_9);

        dotDarkDrawable = getResources().getDrawable(R.drawable.banner_dot_dark);
        dotLightDrawable = getResources().getDrawable(R.drawable.banner_dot_light);

        coverView = new ImageView(getContext());
        coverView.setBackgroundResource(R.drawable.banner_cover);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Added last, so the FrameLayout draws the cover above the pager and the dots. setCircular
        // only shows or hides it.
        addView(coverView, params);
    }

    public void setCircular(boolean circular) {
        if (circular) {
            coverView.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.GONE);
        }
    }

    public void setIndicatorGravity(int gravity) {
        indicatorParams.gravity = gravity;
        // Setting the same params object again makes the container apply the changed gravity.
        indicatorContainer.setLayoutParams(indicatorParams);
    }

    public void setIndicatorLayoutParams(FrameLayout.LayoutParams layoutParams) {
        indicatorParams = layoutParams;
        indicatorContainer.setLayoutParams(indicatorParams);
    }

    /**
     * 设置indicator间距
     *
     * @param spacing indicator间距, 单位px
     */
    public void setIndicatorInterval(int spacing) {
        indicatorInterval = spacing;
        // Rebuilds all dots so the new spacing applies at once.
        refreshIndicators();
    }

    /**
     * 构建底部指示器
     *
     * @param pageNum 页面数
     */
    private void createIndicators(int pageNum) {
        indicatorContainer.removeAllViews();
        // With zero or one page the container stays empty and shows no dots. Each dot except the
        // last gets right padding; for 3 pages, dots 0 and 1 are padded and dot 2 is not. The dot
        // at the pager's current item is lit.
        if (pageNum > 1) {
            for (int i = 0; i < pageNum; i++) {
                ImageView indicatorImage = new ImageView(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (i < pageNum - 1) {
                    indicatorImage.setPadding(0, 0, indicatorInterval, 0);
                }
                indicatorImage.setLayoutParams(params);
                if (i == getCurrentPage()) {
                    indicatorImage.setImageDrawable(dotLightDrawable);
                } else {
                    indicatorImage.setImageDrawable(dotDarkDrawable);
                }

                indicatorContainer.addView(indicatorImage, i);
            }
        }
    }

    /**
     * 刷新底部指示器
     */
    private void refreshIndicators() {
        int currentNum = getPageCount();
        createIndicators(currentNum);
    }

    /**
     * 发送自动滚动间隔详细，如果之前存在则取消之前的，再增加新的消息
     */
    private void scheduleAutoMove() {
        // Removing first keeps a single pending move even when this is called repeatedly.
        autoMoveHandler.removeMessages(1);
        autoMoveHandler.sendEmptyMessageDelayed(1, autoMoveDuration);
    }

    private void moveToNextPage() {
        int currentIndex = getCurrentPage();
        int top = getPageCount() - 1;
        // An empty adapter gives top = 0 - 1 = -1, which equals INVALID_POSITION, so nothing
        // moves.
        if (top == AdapterView.INVALID_POSITION) {
            return;
        }

        // From the last page the pager jumps to page 0 without animation; for 3 pages, page 2 goes
        // to 0. Any other page n goes to n + 1 with the pager's default scroll.
        if (currentIndex == top) {
            smoothScrollToPage(0, false);
        } else {
            setCurrentPage(++currentIndex);
        }
    }

    public void setAutoMovable(boolean autoMovable) {
        this.autoMovable = autoMovable;
        // The timer is armed either way. When auto move is off, the next message is dropped when
        // it arrives.
        scheduleAutoMove();
    }

    /**
     * 设置banner间隔时间
     *
     * @param autoMoveDuration 时间间隔，单位：毫秒
     */
    public void setAutoMoveDuration(long autoMoveDuration) {
        // Takes effect from the next scheduling; a move already queued keeps its old delay.
        this.autoMoveDuration = autoMoveDuration;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Touch down stops auto move at once, so the banner does not slide under the finger.
            case MotionEvent.ACTION_DOWN:
                Log.d("BannerPagerView", "action down");
                touchFree.set(false);
                autoMoveHandler.removeMessages(1);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.d("BannerPagerView", "action cancel");
                } else {
                    Log.d("BannerPagerView", "action up");
                }
                // On release the full interval starts again, so the next auto move comes one
                // interval after the finger lifts.
                touchFree.set(true);
                autoMoveHandler.removeMessages(1);
                autoMoveHandler.sendEmptyMessageDelayed(1, autoMoveDuration);
                break;

            default:
                break;
        }

        // Returns the default decision from super, so this override only watches the gesture to
        // control the timer.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 刷新指示器，并选中指定的页面
     * 
     * @param page 哪个页面
     */
    private void selectPage(int page) {
        // Stops the timer, rebuilds the dots for the new page count, moves to the page and
        // restarts the full interval. The dots are rebuilt before the move, so onPageSelected then
        // shifts the light to the requested page.
        autoMoveHandler.removeMessages(1);
        refreshIndicators();
        setCurrentPage(page);
        scheduleAutoMove();
    }

    /**
     * 设置页面view集合，默认从第一个页面开始展示
     * 
     * @param pagers 页面view集合
     */
    public void setPageViews(List<View> pagers) {
        setPageViewsAt(pagers, 0);
    }

    /**
     * 设置页面view集合，并选中指定的页面
     * 
     * @param pagers 页面view集合
     * @param page 哪个页面
     */
    public void setPageViewsAt(List<View> pagers, int page) {
        pagerAdapter.setViews(pagers);
        selectPage(page);
    }

    /**
     * 设置页面view集合，默认从第一个页面开始展示
     * 
     * @param pagers 页面view数组
     */
    public void setPageViews(View[] pagers) {
        // Arrays.asList wraps the array as a fixed-size list.
        setPageViewsAt(Arrays.asList(pagers), 0);
    }

    /**
     * 取得页面数
     * 
     * @return 页面数
     */
    public int getPageCount() {
        return pagerAdapter.getCount();
    }

    /**
     * 取得当前页面
     * 
     * @return 当前页面
     */
    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * 设置当前展示的页面，使用setCurrentItem
     * 
     * @param page 页面
     */
    public void setCurrentPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /**
     * 设置当前展示的页面，使用setCurrentItem(page, smooth)
     * 
     * @param page 页面
     * @param smooth 是否切换平滑效果
     */
    private void smoothScrollToPage(int page, boolean smooth) {
        viewPager.setCurrentItem(page, smooth);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a real page change updates the dots: the old one is darkened and the new one lit.
        // getChildAt returns null when no dots exist, as with a single page, so the null checks
        // skip those cases.
        if (currentPosition != position) {
            ImageView view = (ImageView)indicatorContainer.getChildAt(currentPosition);
            if (view != null) {
                view.setImageDrawable(dotDarkDrawable);
            }
            
            view = (ImageView)indicatorContainer.getChildAt(position);
            if (view != null) {
                view.setImageDrawable(dotLightDrawable);
            }
            
            currentPosition = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        
    }

    public void setIndicatorVisible(boolean visible) {
        if (visible) {
            indicatorContainer.setVisibility(View.VISIBLE);
        } else {
            indicatorContainer.setVisibility(View.GONE);
        }
    }
}
