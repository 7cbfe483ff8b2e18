package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Base of the tab titles above a pager (PagerTitle, PagerTitleV2) and their listeners. */
public abstract class PagerBaseTitle extends FrameLayout {

    public interface IndicatorMoveListener {
        void onIndicatorArrive(int tab);

        void onIndicatorLeave(int tab);
    }

    public interface TabClickListener {
        void onTabClick(int tab);
    }

    public interface TabTouchListener {
        void onTabTouch(int tab, int action);
    }

    public interface PagerTitleListener {
        void onTabChanged(PagerBaseTitle pagerTitle, int tabIdx);
    }

    public PagerBaseTitle(Context context) {
        super(context);
    }

    public PagerBaseTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerBaseTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
