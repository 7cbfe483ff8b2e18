package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of screens (the app detail's screenshots) scrolled sideways, one screen at a time.
 */
public class ScreenView extends HorizontalScrollView {
    private final LinearLayout screens;
    private int currentScreen;

    public ScreenView(Context context) {
        this(context, null);
    }

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        screens = new LinearLayout(context);
        screens.setOrientation(LinearLayout.HORIZONTAL);
        super.addView(screens, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void addView(View child) {
        screens.addView(child);
    }

    public void removeAllScreens() {
        screens.removeAllViews();
        currentScreen = 0;
    }

    public int getScreenCount() {
        return screens.getChildCount();
    }

    public void setCurrentScreen(int screen) {
        if (screen >= 0 && (screen < screens.getChildCount() || screen == 0)) {
            currentScreen = screen;
            View child = screens.getChildAt(screen);
            scrollTo(child != null ? child.getLeft() : 0, 0);
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void setOverScrollRatio(float ratio) {
    }

    public void setOvershootTension(float tension) {
    }

    public void setScreenAlignment(int alignment) {
    }

    public void setSeekBarPosition(FrameLayout.LayoutParams params) {
    }

    public void setIndicatorInterval(int interval) {
    }
}
