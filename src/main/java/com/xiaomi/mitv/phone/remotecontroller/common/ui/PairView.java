package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.xiaomi.mitv.phone.remotecontroller.common.ui.flip.FlipAnimation;

/**
 * A frame holding two views, a front and a back, one shown at a time; flip() turns it over.
 */
public abstract class PairView extends FrameLayout {
    private boolean backShown;

    public PairView(Context context) {
        super(context);
        init();
    }

    public PairView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addView(getBackView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(getFrontView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showSide(false);
    }

    protected abstract View getFrontView();

    protected abstract View getBackView();

    public boolean isBackShown() {
        return backShown;
    }

    /** Shows the back (true) or the front (false) without animation. */
    public void showSide(boolean back) {
        backShown = back;
        getBackView().setVisibility(back ? VISIBLE : INVISIBLE);
        getFrontView().setVisibility(back ? INVISIBLE : VISIBLE);
    }

    /** Turns the view over, swapping the sides half way. */
    public void flip() {
        FlipAnimation animation = new FlipAnimation(getWidth() / 2f, getHeight() / 2f, backShown ? 5 : 2);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                showSide(!backShown);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        startAnimation(animation);
    }
}
