/*
 * Extends GridView so that, while expanded (the default), its height grows to fit every row rather
 * than the height offered by its parent; setExpanded(false) brings back normal measuring.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class FreezeGridView extends GridView {

    private boolean expanded = true;

    public FreezeGridView(Context context) {
        super(context);
    }

    public FreezeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreezeGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does not request a layout, so the change takes effect on the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, since its top two
            // bits carry the mode. AT_MOST with this size lets GridView size its height to all its
            // content.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
        }
        return super.onTouchEvent(ev);
    }
}
