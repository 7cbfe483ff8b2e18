/*
 * Touch surface that turns gestures into D-pad key codes delivered to a KeyListener. Every touch
 * event goes through a GestureDetector into the inner GestureListener. A single tap sends the
 * center key. A drag that moves more than 150 px from the last anchor point sends a direction key
 * and resets the anchor, so one long drag yields repeated keys. initLayout builds the thumb pad,
 * the function thumb, the orientation image and two tip lines, each shaped by protected hooks that
 * a subclass can override.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.remotecontroller.ui.AbstractPad;
import com.xiaomi.mitv.phone.remotecontroller.ui.GesturePad;
import com.xiaomi.mitv.phone.remotecontroller.ui.GesturePadThumbPad;
import com.xiaomi.mitv.phone.remotecontroller.ui.GestureRipplePad;
import com.xiaomi.mitv.phone.tvassistant.R;

public class TrackPad extends AbstractPad {
    private Vibrator vibrator;
    private int slideLongPressInterval = 800;

    private RelativeLayout tipsGroup;
    private TextView firstTipsView;
    private TextView secondTipsView;
    private ImageView functionThumbView;
    private ImageView orientationView;

    private GesturePadThumbPad thumbPad;
    private TextView tempTextView;
    private int touchState = 0;
    private KeyListener keyListener;
    private GestureListener gestureListener = new GestureListener();
    private GestureDetector gestureDetector;
    /**
     * Anchor point for drags, set on touch down and again after each direction key; onScroll
     * measures distance from it.
     */
    private float lastX;
    private float lastY;
    private boolean dragging;
    private GesturePad.OnGestureEventListener gestureEventListener;

    private GesturePad.OnFunctionPadListener gesturePadListener;

    /**
     * Must be set before any touch arrives, because the tap and scroll handlers call it without a
     * null check.
     */
    public void setOnKeyListener(KeyListener l) {
        keyListener = l;
    }

    public void setOnGestureEventListener(GesturePad.OnGestureEventListener listener){
        gestureEventListener = listener;
    }

    public void setGesturePadListener(GesturePad.OnFunctionPadListener listener){
        gesturePadListener = listener;
    }

    public void setTempTextView(TextView view) {
        this.tempTextView = view;
    }

    public void setSlideLongPressInterval(int interval) {
        this.slideLongPressInterval = interval;
    }

    public TrackPad(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        setShowViews(R.layout.circlepad_newpad);
        // The detector reports to the inner GestureListener, which updates the anchor fields of
        // this pad.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    protected GesturePadThumbPad getThumbPad() {
        return new GestureRipplePad(getContext());
    }

    protected boolean isTipsVisible() {
        return true;
    }

    protected int getTipsTextAppearance(){
        return R.style.gesture_pad_tips_textstyle;
    }
    protected int getFunctionThumbImageRes(){
        return R.drawable.circle_alpha;
    }
    /**
     * Square params with side dimen pixels, centered in the parent.
     */
    protected RelativeLayout.LayoutParams createCenteredParams(int dimen) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimen, dimen);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    protected int getOrientationResId(){
        return R.drawable.circle_alpha;
    }

    @Override
    protected void initLayout() {

        // The thumb pad starts fully transparent.
        thumbPad = getThumbPad();
        thumbPad.setAlpha(0.0f);
        int circleWhiteViewSize = (int)getResources().getDimension(R.dimen.gesturepad_thumb_size);
        RelativeLayout.LayoutParams thumbPadLps = createCenteredParams((int)getResources().getDimension(R.dimen.gesturepad_thumbpad_size));
        addView(thumbPad, thumbPadLps);

        functionThumbView = new ImageView(getContext());
        functionThumbView.setImageResource(getFunctionThumbImageRes());
        // Hidden at first; with no placement rules it sits at the top-left of the pad.
        functionThumbView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams thumbViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(functionThumbView, thumbViewParams);

        orientationView = new ImageView(getContext());
        orientationView.setImageResource(getOrientationResId());
        orientationView.setAlpha(0f);
        RelativeLayout.LayoutParams orientationViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        orientationViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(orientationView, orientationViewLayoutParams);

        tipsGroup = new RelativeLayout(getContext());
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the tips span the pad's
        // width and are centered vertically.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(tipsGroup, lp);

        // Visibility is fixed once, from the hook, at layout time; INVISIBLE still keeps the
        // group's space.
        tipsGroup.setVisibility(isTipsVisible()?VISIBLE:INVISIBLE);

        firstTipsView = new TextView(getContext());
        firstTipsView.setText(R.string.gesture_pad_orietaion_tips);
        firstTipsView.setTextAppearance(getContext(), getTipsTextAppearance());
        // This id lets the second tip line be placed BELOW the first; it must stay unique among
        // the children of tipsGroup.
        final int id = 10000;
        firstTipsView.setId(id);
        RelativeLayout.LayoutParams firstTipsParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        firstTipsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        int margin_side = (int)(getResources().getDimension(R.dimen.gesture_tip_margin_side));
        int margin_updown = (int)(getResources().getDimension(R.dimen.gesture_tip_margin_updown));
        firstTipsParams.setMargins(margin_side,margin_updown,margin_side,margin_updown);
        tipsGroup.addView(firstTipsView,firstTipsParams);

        secondTipsView = new TextView(getContext());
        secondTipsView.setText(R.string.gesture_pad_vol_tips);
        secondTipsView.setTextAppearance(getContext(),getTipsTextAppearance());
        RelativeLayout.LayoutParams secondTipsParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        secondTipsParams.addRule(RelativeLayout.BELOW, id);
        secondTipsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Both lines use the same margins, so the vertical gap between them is the first line's
        // bottom margin plus the second line's top margin, twice margin_updown.
        secondTipsParams.setMargins(margin_side,margin_updown,margin_side,margin_updown);
        tipsGroup.addView(secondTipsView,secondTipsParams);


    }

    public RelativeLayout getTipsGroup(){
        return tipsGroup;
    }

    /**
     * Replaces the centered params set in initLayout, so the caller's params decide where the tips
     * go.
     */
    public void setTipsGroupParams(RelativeLayout.LayoutParams lp){
        tipsGroup.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector. Because onDown returns true, the rest of the gesture
        // keeps arriving.
        return gestureDetector.onTouchEvent(event);
    }

    // Turns taps and 150px drags into D-pad key events
    private class GestureListener implements GestureDetector.OnGestureListener{
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            float x = motionEvent.getX(0);
            float y = motionEvent.getY(0);

            // A new touch sets the anchor, so drags are measured from where the finger went down.
            lastX = x;
            lastY = y;
            dragging = true;

            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("GesturePad","onShowPress x:"+motionEvent.getX()+" y:"+motionEvent.getY());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // Sends the center key on every single tap.
            keyListener.onKey(KeyEvent.KEYCODE_DPAD_CENTER);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            // Uses the current pointer position against the anchor and ignores the per-call scroll
            // distances v and v1.
            float x = motionEvent1.getX(0);
            float y = motionEvent1.getY(0);
            float diffX = x - lastX;
            float diffY = y - lastY;

            // Example: anchor (100,100), finger at (300,120) gives diffX=200, so RIGHT is sent and
            // the anchor moves to (300,120). At (320,300) the next event gives diffX=20 and
            // diffY=180, so DOWN is sent.
            if(Math.abs(diffX) > 150){
                int keyResId = (diffX > 0) ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
                keyListener.onKey(keyResId);

                lastX = x;
                lastY = y;

                dragging = false;
            }

            // diffY was computed before the horizontal reset, so one diagonal move past 150 px on
            // both axes sends two keys in the same call.
            if(Math.abs(diffY) > 150){
                int keyResId = (diffY > 0) ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
                keyListener.onKey(keyResId);

                lastY = y;
                lastX = x;

                dragging = false;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("GesturePad","onLongPress x:"+motionEvent.getX()+" y:"+motionEvent.getY());
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            // Flings are consumed but send nothing; only the distance check in onScroll produces
            // direction keys.
            return true;
        }
    }

    public TextView getFirstTipsTextView(){
        return firstTipsView;
    }

    public TextView getSencondTipsTextView(){
        return secondTipsView;
    }

    /**
     * Receives KeyEvent key codes: center for a tap, and the four D-pad directions for drags.
     */
    public interface KeyListener {
        public void onKey(int keyCode);
    }

}
