/*
 * Draws concentric CircleView rings, evenly spaced in width between a minimum and a maximum, and
 * animates them as a ripple. The constructor builds all rings at once. playRipple first grows
 * every ring from nothing to its own size and alpha, then expands all but the outermost ring to
 * the outer ring's width, reporting the two phases to separate listeners.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.widget.RelativeLayout;

import com.evlerio.airkan.common.Logger;

public class RipplePad extends RelativeLayout {
    private CircleView[] rings;
    private float[] alphas;
    private int[] strokeWidths;
    private int ringCount;
    private int maxWidth;
    private int minWidth;
    private int colorResId;
    private boolean animating = false;

    /**
     * strokeWidths and alphas need at least ringCount entries, ordered from the innermost ring
     * outward; color is a color resource id given to every ring.
     */
    public RipplePad(Context context, int maxWidth, int minWidth, int ringCount, int[] strokeWidths, float[] alphas, int color) {
        super(context);
        this.ringCount = ringCount;
        this.maxWidth = maxWidth;
        this.minWidth = minWidth;
        this.colorResId = color;
        rings = new CircleView[ringCount];
        this.strokeWidths = strokeWidths;
        this.alphas = alphas;

        buildRings();
    }

    private void buildRings() {
        int width;
        for (int i = 0; i < rings.length; ++i) {
            CircleView ring = new CircleView(getContext());
            ring.setStrokeWidth(strokeWidths[i]);
            ring.setAlpha(alphas[i]);
            ring.setColorResId(colorResId);
            rings[i] = ring;
            // Integer division sets the step, and the innermost ring is already one step wider
            // than minWidth; e.g. max 100, min 20 and four rings give step 20 and widths 40, 60,
            // 80, 100, while max 100, min 0 and three rings give step 33 and widths 33, 66, 99.
            width = (maxWidth - minWidth)/rings.length * (i+1) + minWidth;
            Logger.info("ThumbPad ", "1:" + (maxWidth - minWidth)/rings.length + "width: " + width);
            ring.setRealWidth(width);
            LayoutParams params = new LayoutParams(width, width);
            params.addRule(CENTER_IN_PARENT);
            addView(ring, params);
        }
    }

    /**
     * Either listener may be null; the start listener follows the grow phase and the end listener
     * the expand phase. Every ring is reset to zero scale and alpha first, so each call replays
     * the ripple from nothing.
     */
    public void playRipple(Animator.AnimatorListener startListener, Animator.AnimatorListener endListener) {
        for (int i = 0; i < rings.length; ++i) {
            rings[i].setScaleX(0.0f);
            rings[i].setScaleY(0.0f);
            rings[i].setAlpha(0.0f);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet firstSet = new AnimatorSet();
        for (int i = 0; i < rings.length; ++i) {
            ObjectAnimator scaleXAnimatior = ObjectAnimator.ofFloat(rings[i], "scaleX", 1.0f);
            ObjectAnimator scaleYAnimatior = ObjectAnimator.ofFloat(rings[i], "scaleY", 1.0f);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rings[i], "alpha", alphas[i]);
            firstSet.play(scaleXAnimatior).with(scaleYAnimatior).with(alphaAnimator);
        }
        if (startListener != null) {
            firstSet.addListener(startListener);
        }

        AnimatorSet secondSet = new AnimatorSet();
        float maxSize = rings[rings.length - 1].getRealWidth();
        Logger.error("CommonRipplePad", "maxSize : " + maxSize);
        for (int i = 0; i < rings.length - 1; ++i) {
            // Each inner ring scales by the outer width over its own; e.g. a 40-pixel ring inside
            // a 100-pixel outer ring scales by 2.5.
            float ratio = maxSize / rings[i].getRealWidth();
            ObjectAnimator scaleXAnimatior = ObjectAnimator.ofFloat(rings[i], "scaleX", ratio);
            ObjectAnimator scaleYAnimatior = ObjectAnimator.ofFloat(rings[i], "scaleY", ratio);
            secondSet.playTogether(scaleXAnimatior, scaleYAnimatior);
        }

        if (endListener != null) {
            secondSet.addListener(endListener);
        }

        animatorSet.playSequentially(firstSet, secondSet);
        animatorSet.start();
    }
}
