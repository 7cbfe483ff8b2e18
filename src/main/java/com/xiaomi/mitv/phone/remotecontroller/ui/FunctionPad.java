/*
 * Shows a square pad of four function buttons that opens with a ripple and highlights one button
 * at a time. Construction inflates the button layout, then stacks an invisible highlight circle
 * and a RipplePad above it, both centred. show() resets the pad and runs the ripple; as the
 * ripple's second phase starts, the buttons scale and fade in, and when it ends the highlight
 * circle appears and the ripple hides. highlightButton fades the other buttons out and rotates the
 * pressed circle image toward the chosen one, remembering the index so repeats are skipped.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mitv.assistantcommon.R;

public class FunctionPad extends RelativeLayout {
    private View functionButtons;
    /**
     * Slots 0 to 3 hold the volume-up, menu, volume-down and back buttons, and both
     * highlightButton and setOrientationImageViewResIds index them in that order.
     */
    private ImageView[] buttons = new ImageView[4];
    private ImageView highlight;
    /**
     * -1 means no button is highlighted; show() resets it to that.
     */
    private int pressedIndex = -1;
    private RipplePad ripple;

    /**
     * Side length in pixels of the square pad, used for the inflated layout and for every measure
     * pass.
     */
    private int size;

    public FunctionPad(Context context, int size) {
        super(context);
        this.size = size;
        initViews();
    }

    private void initViews() {
        functionButtons = LayoutInflater.from(getContext()).inflate(R.layout.pad_function_buttons, null);
        LayoutParams params = new LayoutParams(size, size);
        addView(functionButtons, params);
        // These lookups find the buttons because the inflated layout has just been added as a
        // child of this pad.
        buttons[0] = (ImageView) findViewById(R.id.function_pad_volup_button);
        buttons[1] = (ImageView) findViewById(R.id.function_pad_menu_button);
        buttons[2] = (ImageView) findViewById(R.id.function_pad_voldown_button);
        buttons[3] = (ImageView) findViewById(R.id.function_pad_back_button);

        highlight = new ImageView(getContext());
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params1.addRule(CENTER_IN_PARENT);
        highlight.setImageResource(getCircleImageResId());
        highlight.setVisibility(View.INVISIBLE);

        addView(highlight, params1);
        // The circle image's intrinsic width becomes the ripple's outer size and layout size, so
        // the outer ring matches the highlight circle.
        int circleWidth = highlight.getDrawable().getIntrinsicWidth();

        int width = (int) getResources().getDimension(R.dimen.gesturepad_funcitonpad_thumb_size);
        // Five rings grow from the thumb size out to the circle width, with stroke widths 2 to 6
        // and alphas 0.4 to 0.9 from the inside out.
        ripple = new RipplePad(getContext(), circleWidth, width, 5, new int[]{2, 3, 4, 5, 6}, new float[]{0.4f, 0.5f, 0.6f, 0.7f, 0.9f, 1.0f}, R.color.white_40_percent);
        params = new LayoutParams(circleWidth, circleWidth);
        params.addRule(CENTER_IN_PARENT);
        addView(ripple, params);
    }

    protected int getCircleImageResId() {
        return R.drawable.circle_normal;
    }

    /**
     * Takes -1 to clear the highlight or 0 to 3 to select a button; any other index fades all four
     * buttons out and leaves the circle image as it was.
     */
    public void highlightButton(int index) {
        if (!canHighlight()) {
            return;
        }
        // Repeating the current index returns before a new animation is started.
        if (pressedIndex == index)
            return;

        pressedIndex = index;
        AnimatorSet animatorSet = new AnimatorSet();
        for (int i = 0; i < 4; ++i) {
            if (index == -1) {
                // Clearing restores the normal circle image and brings every button back to full
                // opacity.
                highlight.setImageResource(R.drawable.circle_normal);
                animatorSet.play(
                        ObjectAnimator.ofFloat(buttons[i], "alpha", 1.0f));
            } else {
                if (i == index) {
                    animatorSet.play(ObjectAnimator.ofFloat(buttons[i], "alpha", 0.3f));
                    highlight.setImageResource(R.drawable.circle_pressed);
                    // The pressed circle image is rotated to a distinct angle per button: 0
                    // degrees for volume up, 90 for menu, 180 for volume down and 270 for back.
                    if (i == 0) {
                        highlight.setRotation(0.0f);
                    } else if (i == 2) {
                        highlight.setRotation(180.0f);
                    } else if (i == 3) {
                        highlight.setRotation(270.0f);
                    } else if (i == 1) {
                        highlight.setRotation(90.0f);
                    }
                } else {
                    animatorSet.play(ObjectAnimator.ofFloat(buttons[i], "alpha", 0.0f));
                }
            }
        }
        animatorSet.start();
    }

    protected boolean canHighlight() {
        return true;
    }

    public void show() {
        pressedIndex = -1;
        // Buttons start hidden at 40 percent scale and 20 percent alpha; the update listener makes
        // them visible only after the scaleX animation passes 80 percent, so they appear near full
        // size.
        functionButtons.setVisibility(View.INVISIBLE);
        functionButtons.setScaleX(0.4f);
        functionButtons.setScaleY(0.4f);
        functionButtons.setAlpha(0.2f);

        setVisibility(View.VISIBLE);
        final AnimatorSet showAnimators = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(functionButtons, "scaleX", 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(functionButtons, "scaleY", 1.0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(functionButtons, "alpha", 1.0f);
        scaleX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.getAnimatedFraction() > 0.8f) {
                    functionButtons.setVisibility(View.VISIBLE);
                }
            }
        });
        showAnimators.playTogether(scaleX, scaleY, alpha);
        // No start listener is passed; RipplePad attaches the end listener to its expand phase, so
        // that listener's onAnimationStart begins the button animation when expansion begins, and
        // its onAnimationEnd swaps the ripple for the highlight circle.
        ripple.playRipple(null, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                showAnimators.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e("FunctionPad2", "onAnimationEnd ");
                highlight.setVisibility(View.VISIBLE);
                ripple.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the specs from the parent and measures with size for both dimensions.
        super.onMeasure(size, size);
    }

    /**
     * Needs exactly four resource ids in button order; -1 clears that button's image, while null
     * or any other length changes nothing.
     */
    protected void setOrientationImageViewResIds(int[] orientationImageViewResIds) {
        if (orientationImageViewResIds != null && orientationImageViewResIds.length == 4) {
            for (int i = 0; i < orientationImageViewResIds.length; ++i) {
                if (orientationImageViewResIds[i] != -1) {
                    buttons[i].setImageResource(orientationImageViewResIds[i]);
                } else {
                    buttons[i].setImageDrawable(null);
                }
            }
        }
    }

}
