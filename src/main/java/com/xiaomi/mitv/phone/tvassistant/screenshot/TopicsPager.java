package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ViewPagerEx;

import java.util.List;

/** The topic banners of the screenshot feed; a tap lists the screenshots of that topic. */
public class TopicsPager extends ViewPagerEx {

    public static class IndicatorStyle extends BannerIndicatorStyle {
        public IndicatorStyle(int drawableRes, int gap, int bottomMargin) {
            super(drawableRes, gap, bottomMargin);
        }
    }

    public TopicsPager(Context context) {
        super(context);
    }

    public TopicsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopics(final List<ScreenShotBanner> topics, IndicatorStyle style) {
        setBanners(topics.size(), style, new BannerPageListener() {
            public void onBannerClick(int index) {
                Intent intent = new Intent();
                intent.setClassName(getContext(), "com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotShowActivity");
                intent.putExtra("topic", topics.get(index).topic);
                getContext().startActivity(intent);
            }

            public void onBannerPageChanged(int index) {
            }

            public void loadBannerImage(int index, ImageView imageView) {
                ImageLoader.getInstance().displayImage(topics.get(index).imageUrl, imageView);
            }
        });
    }

    public void setAutoScroll(boolean play, int delay, int interval) {
        setAutoPlay(play, delay, interval);
    }
}
