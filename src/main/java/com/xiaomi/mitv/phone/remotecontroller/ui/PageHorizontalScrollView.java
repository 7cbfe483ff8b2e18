package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PageHorizontalScrollView extends HorizontalScrollView {

    public PageHorizontalScrollView(Context context) {
        super(context);
    }

    public PageHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        if (onScrollPositionChangedListener != null) {
            onScrollPositionChangedListener.onScrollPositionChanged(x, y ,oldx, oldy);
        }
        super.onScrollChanged(x, y, oldx, oldy);
    }

    public interface OnScrollPositionChangedListener {
        public void onScrollPositionChanged(int x, int y ,int oldx, int oldy);
    }

    private OnScrollPositionChangedListener onScrollPositionChangedListener;

    public void setOnScrollPositionChangedListener(OnScrollPositionChangedListener listener) {
        onScrollPositionChangedListener = listener;
    }
    
    
}
