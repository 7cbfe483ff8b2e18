package com.evlerio.phone.remotecontroller.widget;

import android.view.MotionEvent;

/**
 * Lets the owner of a ListViewEx keep touches for a child (a banner, say): when
 * shouldIntercept answers true, the list leaves that touch to the child under it.
 */
public interface TouchInterceptor {
    void onTouchStart(MotionEvent ev);

    boolean shouldIntercept(int action, MotionEvent ev);
}
