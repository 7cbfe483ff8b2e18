/*
 * Shows an inflated scanning layout with an SSID label and four dot images that pulse in a
 * repeating cycle. The dots start shrunk to 0.4 and invisible. startScanning builds an AnimatorSet
 * that plays two pairs of dot pulses, and its end listener resets the dots and then builds and
 * starts a fresh set while stopped is false. Detaching from the window sets stopped and cancels
 * the current set, which ends the loop.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class ScanningDevicesWidgetV4 extends RelativeLayout {

    private TextView ssidView;

    private ImageView[] dotViews = new ImageView[4];

    /**
     * Loop guard shared by startScanning, the end listener and onDetachedFromWindow; it stays true
     * until scanning starts.
     */
    private boolean stopped = true;

    public ScanningDevicesWidgetV4(Context context, AttributeSet att) {
        super(context, att);
        inflateLayout();
    }

    private void inflateLayout() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_scanning_v4, null);
        // The inflated content gets a fixed 999×999 px box centred in this layout, whatever this
        // view's own size.
        LayoutParams lp = new LayoutParams(999, 999);
        lp.addRule(CENTER_IN_PARENT);
        addView(v, lp);
        bindViews();
    }

    public void setSSID(String text){
        // Relies on bindViews having run, which the constructor does; findViewById returns null
        // when the layout lacks the id, and this call would then throw.
        this.ssidView.setText(text);
    }

    private void bindViews() {
        ssidView = (TextView)findViewById(R.id.widget_scanning_v4_ssid_textview);

        dotViews[0] = (ImageView)findViewById(R.id.widget_scanning_v4_0_imageview);
        dotViews[1] = (ImageView)findViewById(R.id.widget_scanning_v4_1_imageview);
        dotViews[2] = (ImageView)findViewById(R.id.widget_scanning_v4_2_imageview);
        dotViews[3] = (ImageView)findViewById(R.id.widget_scanning_v4_3_imageview);

        for (int i=0;i<dotViews.length;i++){
            ImageView v = dotViews[i];
            // Each dot scales around the point (444, 444) in its own coordinates, and starts at
            // 0.4 scale and fully transparent, the state each pulse grows and fades from.
            v.setPivotX(444);
            v.setPivotY(444);
            v.setScaleX(0.4f);
            v.setScaleY(0.4f);
            v.setAlpha(0.0f);
        }
    }

    private AnimatorSet rootAnimator;

    private AnimatorSet getRootAnimator(){
        // Replaces rootAnimator on every call, so the field always holds the current cycle.
        // Timing: dot 0 starts at 0 ms, dot 1 at 560, dot 2 at 920 and dot 3 at 920 + 560 = 1480;
        // the last one finishes at 1480 + 1600 = 3080 ms, which ends the cycle.
        this.rootAnimator = new AnimatorSet();
        AnimatorSet pair0 = createPairAnimator(0);
        AnimatorSet pair1 = createPairAnimator(2);
        pair1.setStartDelay(920);
        this.rootAnimator.playTogether(pair0, pair1);
        this.rootAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Returns every dot to its hidden starting state before the next cycle; this also
                // runs after a cancel, because Animator.cancel reports onAnimationEnd after
                // onAnimationCancel.
                for (int i=0;i<dotViews.length;i++){
                    ImageView v = dotViews[i];
                    v.setPivotX(444);
                    v.setPivotY(444);
                    v.setScaleX(0.4f);
                    v.setScaleY(0.4f);
                    v.setAlpha(0.0f);
                }
                // Builds a new set rather than restarting this one, and checks stopped here so
                // that detaching ends the loop.
                if (!stopped)
                    getRootAnimator().start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        return rootAnimator;
    }

    private AnimatorSet createPairAnimator(int index){
        // Pairs dotViews[index] with dotViews[index + 1] and delays the second by 560 ms, so index
        // must be at most 2.
        AnimatorSet set0 = createDotAnimator(dotViews[index]);
        AnimatorSet set1 = createDotAnimator(dotViews[index+1]);
        set1.setStartDelay(560);

        AnimatorSet pairSet = new AnimatorSet();
        pairSet.playTogether(set0, set1);
        return pairSet;
    }

    public void startScanning(){
        // A call made while a cycle is running returns early, so it does not start a second loop.
        if (null != rootAnimator && rootAnimator.isRunning())
            return;
        stopped = false;
        getRootAnimator().start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // stopped is set before the cancel because cancel triggers the end listener, which would
        // otherwise start a new cycle.
        stopped = true;
        if (null != rootAnimator)
            rootAnimator.cancel();
        super.onDetachedFromWindow();
    }

    private AnimatorSet createDotAnimator(final View target){
        AnimatorSet animatorSet = new AnimatorSet();

        // Single-value ObjectAnimators start from the property's value when they begin, so the
        // start listener below resets scale to 0.4 to make each grow run from there.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target,"scaleX",1.12f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target,"scaleY",1.12f);

        AnimatorSet alphaAnimator = new AnimatorSet();
        ObjectAnimator alpha0 = ObjectAnimator.ofFloat(target,"alpha",1.0f);
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(target,"alpha",0.0f);
        // Alpha rises to 1 over 800 ms, then falls to 0 over 800 ms, spanning the 1600 ms scale.
        alphaAnimator.playSequentially(alpha0, alpha1);

        scaleX.setDuration(1600);
        scaleY.setDuration(1600);
        alpha0.setDuration(800);
        alpha1.setDuration(800);
        animatorSet.playTogether(scaleX, scaleY, alphaAnimator);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                target.setScaleX(0.4f);
                target.setScaleY(0.4f);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        return animatorSet;
    }
}
