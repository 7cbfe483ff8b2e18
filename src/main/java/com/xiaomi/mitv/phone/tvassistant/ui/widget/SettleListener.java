/*
 * Finishes a settle animation by clearing the layout's settling flag, which lets touches drag
 * again, then reports the final position through notifySwipeEnd.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.view.animation.Animation;

class SettleListener extends SwipeLayout.NoOpAnimationListener {
    final SwipeLayout swipeLayout;

    SettleListener(SwipeLayout swipeLayout) {
        swipeLayout.super();
        this.swipeLayout = swipeLayout;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        swipeLayout.settling = false;
        swipeLayout.notifySwipeEnd();
    }
}
