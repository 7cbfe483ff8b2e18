/*
 * Moves a SwipeLayout's content toward a settle target. Each frame interpolates between the
 * layout's animStart and animEnd, then moves the content along the layout's swipeDirection.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class SettleAnimation extends Animation {
    final SwipeLayout swipeLayout;


    SettleAnimation(SwipeLayout swipeLayout) {
        this.swipeLayout = swipeLayout;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // With animStart 0, animEnd 200 and interpolatedTime 0.5 the target is 100. The int cast
        // truncates toward zero.
        int targetPosition = swipeLayout.animStart + (int) ((float) (swipeLayout.animEnd - swipeLayout.animStart) * interpolatedTime);
        if(swipeLayout.swipeDirection == 0){
            swipeLayout.moveHorizontally(targetPosition);
        }else if(swipeLayout.swipeDirection == 1){
            swipeLayout.moveVertically(targetPosition);
        }else {
            Log.d("SwipeLayout","applyTransformation  invalid direction");
        }
    }
}
