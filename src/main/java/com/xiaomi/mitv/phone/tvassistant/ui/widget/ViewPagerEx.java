package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The banner pager of the home pages: one image page per banner, indicator dots drawn over its
 * bottom, optional automatic paging; a tap on a page reports its index.
 */
public class ViewPagerEx extends ViewPager {

    public static class BannerIndicatorStyle {
        final int drawableRes;
        final int gap;
        final int bottomMargin;

        public BannerIndicatorStyle(int drawableRes, int gap, int bottomMargin) {
            this.drawableRes = drawableRes;
            this.gap = gap;
            this.bottomMargin = bottomMargin;
        }
    }

    public interface BannerPageListener {
        void onBannerClick(int index);

        void onBannerPageChanged(int index);

        void loadBannerImage(int index, ImageView imageView);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int count;
    private BannerIndicatorStyle style;
    private Drawable indicator;
    private int interval;
    private boolean autoPlay;
    private boolean detached;

    private final Runnable next = new Runnable() {
        public void run() {
            if (autoPlay && count > 1) {
                setCurrentItem((getCurrentItem() + 1) % count, true);
                handler.postDelayed(this, interval);
            }
        }
    };

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBanners(final int count, BannerIndicatorStyle style, final BannerPageListener listener) {
        this.count = count;
        this.style = style;
        indicator = style == null ? null : getResources().getDrawable(style.drawableRes);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        listener.onBannerClick(position);
                    }
                });
                listener.loadBannerImage(position, image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                listener.onBannerPageChanged(position);
                invalidate();
            }
        });
    }

    /** Pages on by itself every interval ms after delay ms while play is set. */
    public void setAutoPlay(boolean play, int delay, int interval) {
        autoPlay = play;
        this.interval = interval;
        handler.removeCallbacks(next);
        if (play && interval > 0) {
            handler.postDelayed(next, delay + interval);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached) {
            detached = false;
            handler.removeCallbacks(next);
            if (autoPlay && interval > 0) {
                handler.postDelayed(next, interval);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (indicator == null || count < 2) {
            return;
        }
        int w = indicator.getIntrinsicWidth() > 0 ? indicator.getIntrinsicWidth() : style.gap;
        int h = indicator.getIntrinsicHeight() > 0 ? indicator.getIntrinsicHeight() : style.gap;
        int total = count * w + (count - 1) * style.gap;
        int left = getScrollX() + (getWidth() - total) / 2;
        int top = getHeight() - style.bottomMargin - h;
        for (int i = 0; i < count; i++) {
            indicator.setState(i == getCurrentItem() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            indicator.setBounds(left, top, left + w, top + h);
            indicator.draw(canvas);
            left += w + style.gap;
        }
    }
}
