package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/* 负责处理点击时的ui展示
 * onTouchEvent并没有包含在内，交由子类处理
 * demo: GestureRipplePad
 */
public abstract class GesturePadThumbPad extends RelativeLayout {

    public GesturePadThumbPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GesturePadThumbPad(Context context) {
        super(context);
    }

    public abstract void activate();
}
