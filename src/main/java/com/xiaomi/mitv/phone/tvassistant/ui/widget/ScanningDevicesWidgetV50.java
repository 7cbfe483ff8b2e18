/*
 * Draws three ring views and a percentage label, and runs a timed scan: a Handler counts the label
 * from 0 up to 100 while an AnimatorSet loop pulses the rings. startScan resets the count, calls
 * the listener's onScanStart and starts the loop. Each pass ends by resetting the inner ring and
 * building a fresh set while stopped is false. When the count passes 100, the handler calls
 * stopScan, which ends the animation and clears pending count messages, and onScanFinish follows a
 * second later. The count runs on the looper of the thread that built this view.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.remotecontroller.ui.CircleView;
import com.xiaomi.mitv.phone.tvassistant.R;

public class ScanningDevicesWidgetV50 extends RelativeLayout {
    private CircleView outerRing;
    private CircleView centerRing;
    private CircleView innerRing;

    private TextView percentText;
    private Context context;

    /**
     * onScanStart runs synchronously inside startScan; onScanFinish runs about one second after
     * the count passes 100.
     */
    public interface ScanListener {
        public void onScanStart();
        public void onScanFinish();
    }
    private ScanListener scanListener;

    public void setOnScaningListener(ScanListener scanListener) {
        // null is accepted, because both callbacks are null-checked before use.
        this.scanListener = scanListener;
    }

    public ScanningDevicesWidgetV50(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    private void init() {
        createCircles();
    }

    private void createCircles() {
        int centerRingSize = getResources().getDimensionPixelSize(R.dimen.margin_504);
        int innerRingSize = getResources().getDimensionPixelSize(R.dimen.margin_200);
        // The small views are offset to the middle of a centerRingSize square at this layout's
        // top-left. If the dimens resolve to 504 and 200 px, centerX is 252 and innerX = 252 - 100
        // = 152. They line up with the centred ring when this layout itself is that square.
        int centerX = centerRingSize / 2;
        int centerY = centerRingSize / 2;
        int innerX = centerX - (innerRingSize / 2);
        int innerY = centerY - (innerRingSize / 2);

        //new outer ring
        outerRing = new CircleView(context);
        outerRing.setColorResId(R.color.scaning_widget_v42_circle_color);
        outerRing.setAlpha(0.3f);
        outerRing.setStrokeWidth(4);
        // This reads the same dimension as innerRingSize, so the outer ring has the inner ring's
        // size and lies under it.
        int innerRealSize = getResources().getDimensionPixelSize(R.dimen.margin_200);
        outerRing.setRealWidth(innerRealSize);
        LayoutParams lp = new LayoutParams(innerRealSize, innerRealSize);
        lp.leftMargin = innerX;
        lp.topMargin = innerY;
        addView(outerRing, lp);

        //new center ring
        centerRing = new CircleView(context);
        centerRing.setColorResId(R.color.scaning_widget_v42_circle_color);
        centerRing.setAlpha(0.2f);
        centerRing.setStrokeWidth(6);
        int centerRealSize = centerRingSize;
        centerRing.setRealWidth(centerRealSize);
        lp = new LayoutParams(centerRealSize, centerRealSize);
        // Only this ring is centred by a rule; the others are placed with margins.
        lp.addRule(CENTER_IN_PARENT);
        addView(centerRing, lp);

        //new inner ring
        innerRing = new CircleView(context);
        innerRing.setColorResId(R.color.scaning_widget_v42_circle_color);
        innerRing.setAlpha(0.5f);
        innerRing.setStrokeWidth(3);
        innerRing.setRealWidth(innerRingSize);
        lp = new LayoutParams(innerRingSize, innerRingSize);
        lp.leftMargin = innerX;
        lp.topMargin = innerY;
        addView(innerRing, lp);

        //new TextView
        percentText = new TextView(context);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.margin_42));
        percentText.setTextColor(getResources().getColor(R.color.white));
        // Shown until the first progress message replaces it.
        percentText.setText("23%");
        percentText.setGravity(Gravity.CENTER);
        lp = new LayoutParams(innerRingSize, innerRingSize);
        lp.leftMargin = innerX;
        lp.topMargin = innerY;
        addView(percentText, lp);
    }

    // counts the percentage up every 50 ms; past 100 the scan stops and the listener is told a second later
    private Handler progressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 10000 are handled, and arg1 carries the percentage to show.
            if (10000 == msg.what) {
                int progress = msg.arg1;
                // At 50 ms per step, 0 through 100 takes 101 messages, so this branch is reached
                // about 5050 ms after startScan, and onScanFinish comes about a second later.
                if (progress>100) {
                    stopScan();
                    // The finish callback is posted as a Runnable rather than sent as what 10000,
                    // so a later stopScan does not remove it.
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scanListener != null) {
                                scanListener.onScanFinish();
                            }
                        }
                    }, 1000);

                } else {
                    percentText.setText(progress + "%");
                    Message message = Message.obtain();
                    message.what = 10000;
                    // Each step schedules the next, and the chain runs until progress exceeds 100
                    // or stopScan removes the pending message.
                    message.arg1 = progress+1;
                    progressHandler.sendMessageDelayed(message, 50);
                }
            }
        }
    };


    public void startScan() {
        // While a ring cycle is running, a second call does nothing, and the count and the
        // listener are left untouched.
        if (rootAnimatorSet != null && rootAnimatorSet.isRunning()) {
            return;
        }
        stopped = false;
        // Clears any pending step so the count restarts from 0 rather than two chains
        // interleaving.
        progressHandler.removeMessages(10000);
        Message message = Message.obtain();
        message.what = 10000;
        message.arg1 = 0;
        // sendMessage only queues the first step, so the label shows 0% after this method returns.
        progressHandler.sendMessage(message);
        if (scanListener != null) {
            scanListener.onScanStart();
        }
        getRootAnimator().start();
    }
    private boolean stopped = true;
    public void stopScan() {
        // stopped is set before end() because end() fires the end listener, which restarts the
        // loop unless stopped is true.
        stopped = true;
        progressHandler.removeMessages(10000);
        if (rootAnimatorSet != null && rootAnimatorSet.isRunning()) {
            // end() jumps the running animators to their final values rather than freezing them
            // midway.
            rootAnimatorSet.end();
        }
    }

    private AnimatorSet rootAnimatorSet;

    private AnimatorSet getRootAnimator() {
        rootAnimatorSet = new AnimatorSet();
        // The float casts make this a floating-point division; it gives the scale that grows the
        // inner ring to the centre ring's width: 504 / 200 = 2.52 with the sizes above.
        float maxScale = (float)centerRing.getRealWidth() / (float)innerRing.getRealWidth();
        AnimatorSet set1 = new AnimatorSet();
        {
            AnimatorSet innerRingSet = new AnimatorSet();
            {
                ObjectAnimator scaleInnerX = ObjectAnimator.ofFloat(innerRing, "scaleX", maxScale);
                ObjectAnimator scaleInnerY = ObjectAnimator.ofFloat(innerRing, "scaleY", maxScale);
                scaleInnerX.setDuration(1680);
                scaleInnerY.setDuration(1680);
                innerRingSet.playTogether(scaleInnerX, scaleInnerY);
                // Zeroing alpha matters because the single-value alpha animators below start from
                // the current value, so the fade-in runs from 0 to 0.5.
                innerRing.setAlpha(0.f);
            }

            AnimatorSet innerRingAlphaSet = new AnimatorSet();
            {
                ObjectAnimator alpha_0_5 = ObjectAnimator.ofFloat(innerRing, "alpha", 0.5f);
                ObjectAnimator alpha_0_0 = ObjectAnimator.ofFloat(innerRing, "alpha", 0.f);
                // 840 + 840 ms matches the 1680 ms scale, so the ring has faded out when it
                // reaches full size.
                alpha_0_5.setDuration(840);
                alpha_0_0.setDuration(840);
                innerRingAlphaSet.playSequentially(alpha_0_5, alpha_0_0);
            }

            AnimatorSet outterRingAlphaSet = new AnimatorSet();
            {
                ObjectAnimator alpha_0_6 = ObjectAnimator.ofFloat(outerRing, "alpha", 0.6f);
                ObjectAnimator alpha_0_3 = ObjectAnimator.ofFloat(outerRing, "alpha", 0.3f);
                // No durations are set, so each step uses the ValueAnimator default of 300 ms;
                // set1 lasts 1680 ms overall.
                outterRingAlphaSet.playSequentially(alpha_0_6, alpha_0_3);
            }

            set1.playTogether(innerRingSet, innerRingAlphaSet, outterRingAlphaSet);
        }
        AnimatorSet set2 = new AnimatorSet();
        {
            AnimatorSet centerRingSet = new AnimatorSet();
            {
                ObjectAnimator alpha_0_5 = ObjectAnimator.ofFloat(centerRing, "alpha", 0.5f);
                ObjectAnimator alpha_0_2 = ObjectAnimator.ofFloat(centerRing, "alpha", 0.2f);
                // These steps also use default durations, so set2 adds about 600 ms after set1 and
                // one full pass takes about 2280 ms.
                centerRingSet.playSequentially(alpha_0_5, alpha_0_2);
            }

            set2.playSequentially(centerRingSet);
        }

        rootAnimatorSet.playSequentially(set1, set2);
        rootAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Resets the inner ring to unscaled and hidden, so the next pass grows it from
                // size 1 again.
                innerRing.setScaleX(1.f);
                innerRing.setScaleY(1.f);
                innerRing.setAlpha(0.f);
                if (!stopped) {
                    getRootAnimator().start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        return rootAnimatorSet;
    }
}
