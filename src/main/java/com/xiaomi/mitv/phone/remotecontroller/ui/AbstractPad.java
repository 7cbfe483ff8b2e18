/*
 * Base for pad views that inflate a layout into themselves on demand and then let the subclass
 * bind to the views it contains.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class AbstractPad extends RelativeLayout {
    
    public AbstractPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * 初始化UI
     * 
     * @param layoutId 需要加载的控件布局id
     */
    public void setShowViews(int layoutId)
    {
        // The layout is inflated without a parent, so its root's own layout attributes are dropped
        // and the wrap-content params below are used instead.
        View child = LayoutInflater.from(getContext()).inflate(layoutId, null);
        addView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // initLayout runs only after the child is attached, so subclasses can find the inflated
        // views.
        initLayout();
    }
    
    /**
     * 设置并初始化需要展示在UI上的子View
     */
    protected abstract void initLayout();
}
