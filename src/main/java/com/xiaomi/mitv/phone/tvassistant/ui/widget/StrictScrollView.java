/*
 * Extends ScrollView with an edge pull and vertical swipe reporting. Every dispatched touch first
 * goes to handleSwipeTouch, which tells an optional ScreenCallback about swipes of more than 30
 * pixels or fast flings. Once a content view is known, a drag that starts at the top or bottom
 * edge shifts the content by half the finger travel. Lifting the finger snaps it back to the
 * rectangle recorded in onLayout. Two optional listeners can block the pull offset and the
 * ScrollView's own interception.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import com.evlerio.phone.remotecontroller.callback.ScreenCallback;

public class StrictScrollView extends ScrollView {

    /**
     * Pixel distance for a swipe callback; it also becomes miniTriggerDistance once a content view
     * is known.
     */
    private static final int TRIGGER_DISTANCE_MIN = 30;

    private View contentView;
    /**
     * Y at touch down or at the last swipe callback. Each report rebases it, so a long drag
     * reports once per 30 pixels travelled.
     */
    private float lastY;
    /**
     * Reference Y for the pull distance; moves keep resetting it until an edge is reached.
     */
    private float downY;
    private InterceptorScrollListener interceptorScrollListener;
    private InterceptorTouchListener interceptorTouchListener;

    /**
     * Resting bounds of the content view from the last layout; pull offsets and the snap-back are
     * relative to it.
     */
    private Rect contentRect = new Rect();

    /**
     * Edge state sampled on down and on moves; while both are false no pull happens.
     */
    private boolean atTop = false, atBottom = false;
    /**
     * Set once the content has been shifted, so ACTION_UP knows to snap it back.
     */
    private boolean pulled = false;
    private ScreenCallback swipeListener;
    /**
     * Pull threshold in pixels. onFinishInflate and setContentView reset it to
     * TRIGGER_DISTANCE_MIN, so setMiniTriggerDistance only takes effect when called after them.
     */
    private int miniTriggerDistance = -1;
    private VelocityTracker velocityTracker;

    public StrictScrollView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    public StrictScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictScrollView(Context context) {
        super(context);
    }

    public void setOnSwipeScrollListener(ScreenCallback swipeListener){
        this.swipeListener = swipeListener;
    }

    public void setMiniTriggerDistance(int miniTriggerDistance){
        this.miniTriggerDistance = miniTriggerDistance;
    }

    public void setOnInterceptorScrollListener(InterceptorScrollListener listener){
        this.interceptorScrollListener = listener;
    }

    public void setOnInterceptorTouchListener(InterceptorTouchListener listener){
        this.interceptorTouchListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first inflated child becomes the content view that gets pulled.
        if (getChildCount() > 0) {
            this.contentView = getChildAt(0);
            this.miniTriggerDistance = TRIGGER_DISTANCE_MIN;
        }
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        this.miniTriggerDistance = TRIGGER_DISTANCE_MIN;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Picks up a child that was added after inflation.
        if (contentView == null && getChildCount() > 0) {
            contentView = getChildAt(0);
            this.miniTriggerDistance = TRIGGER_DISTANCE_MIN;
        }
        // Resting bounds are refreshed on every layout, and ACTION_UP restores the content to
        // them.
        if (contentView != null) {
            contentRect.set(contentView.getLeft(), contentView.getTop(),
                    contentView.getRight(), contentView.getBottom());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swipe reporting runs for every event, even without a content view. The event always ends
        // in ScrollView's own dispatch, so normal scrolling keeps working and its result is
        // returned.
        handleSwipeTouch(event);
        boolean superResult = false;
        if(contentView == null){
           superResult = super.dispatchTouchEvent(event);
        }else {
            int action = event.getAction();
            boolean interceptResult = false;
            // The listener sees every event, but its answer only matters on moves, where true
            // blocks the pull offset.
            if(interceptorScrollListener != null){
                interceptResult = interceptorScrollListener.onTouchIntercept(action,event.getX(),event.getY());
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Edge state at touch down decides whether the first moves may pull.
                    atTop = isAtTop();
                    atBottom = isAtBottom();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (pulled) {
                        // Animates the drawing by deltas from the pulled top to contentRect.top
                        // over 300 ms, while the layout call right after restores the real bounds
                        // at once.
                        TranslateAnimation animation = new TranslateAnimation(0,
                                0, contentView.getTop(), contentRect.top);
                        animation.setDuration(300);
                        contentView.startAnimation(animation);

                        contentView.layout(contentRect.left, contentRect.top,
                                contentRect.right, contentRect.bottom);
                        atTop = false;
                        atBottom = false;
                        pulled = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Away from both edges the reference point follows the finger, so pull
                    // distance counts only from where an edge was reached.
                    if (!atTop && !atBottom) {
                        downY = event.getY();
                        atTop = isAtTop();
                        atBottom = isAtBottom();
                    } else {
                        int deltaY = (int) (event.getY() - downY);
                        // A downward pull needs the top edge and travel beyond the threshold; an
                        // upward pull needs the bottom edge and travel beyond its negative.
                        boolean reset = (atTop && deltaY > miniTriggerDistance) ||
                                (atBottom && deltaY < -1* miniTriggerDistance);
                        if(reset && !interceptResult){
                            // Content moves half as far as the finger: a 100 pixel drag shifts it
                            // 50 pixels from its resting bounds.
                            int offset = (int) (deltaY * 0.5f);
                            contentView.layout(contentRect.left,
                                    contentRect.top + offset,
                                    contentRect.right, contentRect.bottom + offset);

                            pulled = true;
                        }

                    }

                    break;
            }
            superResult = super.dispatchTouchEvent(event);
        }
        return superResult;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true answer from the touch listener keeps this view from intercepting, leaving the
        // gesture to its children; superIntercept is always passed as false.
        if(interceptorTouchListener !=null && interceptorTouchListener.onInterceptTouch(ev.getAction(),ev.getX(),ev.getY(),false)){
            return false;
        }else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    private boolean isAtTop(){
        // Counts as top when unscrolled, or when the content height is below the visible bottom in
        // content coordinates, as with content shorter than the view.
        if(getScrollY() == 0 || contentView.getHeight() < getHeight() + getScrollY()){
            return true;
        }else {
            return false;
        }
    }

    private boolean isAtBottom(){
        // With content 1000 high, view 500 high and scrollY 500, the visible bottom reaches 1000
        // and this returns true.
        if(contentView.getHeight() <= getHeight() + getScrollY()){
            return true;
        }else {
            return false;
        }
    }

    private void initVelocityTracker(){
        // One tracker serves a whole gesture; handleSwipeTouch recycles it on up or cancel.
        if(velocityTracker == null){
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker(){
        if(velocityTracker !=null){
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * On a move of more than 30 pixels from lastY, it calls onStopped for downward travel and
     * onStarted for upward travel, then rebases lastY. On up or cancel the remaining distance is
     * checked the same way. If that distance is short, a fling faster than 1000 pixels per second
     * in either direction decides instead. The return value is always false.
     */
    private boolean handleSwipeTouch(MotionEvent event){
        boolean superResult = false;
        if(swipeListener == null){
            return superResult;
        }else {
            initVelocityTracker();
            velocityTracker.addMovement(event);

            final int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float y = event.getY();
                    final float deltaY = y - lastY;
                    if(deltaY > TRIGGER_DISTANCE_MIN){
                        lastY = y;
                        swipeListener.onStopped();
                    }else if(deltaY < -TRIGGER_DISTANCE_MIN){
                        lastY = y;
                        swipeListener.onStarted();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                        final float y2 = event.getY();
                        final float deltaY2 = y2 - lastY;
                        if(deltaY2 > TRIGGER_DISTANCE_MIN){
                            swipeListener.onStopped();
                        }else if(deltaY2 < -TRIGGER_DISTANCE_MIN){
                            swipeListener.onStarted();
                        }else {
                            // Units of 1000 give velocity in pixels per second.
                            velocityTracker.computeCurrentVelocity(1000);
                            final float velocity = velocityTracker.getYVelocity();
                            if(velocity > 1000.0F){
                                swipeListener.onStopped();
                            }else if(velocity < -1000.0F){
                                swipeListener.onStarted();
                            }
                        }
                    recycleVelocityTracker();
                    break;
            }
        }
        return superResult;
    }

    public interface InterceptorScrollListener{
        boolean onTouchIntercept(int action, float x, float y);
    }

    public interface InterceptorTouchListener{
        boolean onInterceptTouch(int action, float x, float y,boolean superIntercept);
    }

}
