/*
 * Lets the single child of a RelativeLayout be dragged along one axis, chosen by swipeDirection,
 * between its resting origin and offset stops. A down inside the content starts tracking. Moves
 * past the touch slop drag the child directly. On up or cancel, adjustToPosition uses velocity and
 * trigger distances to pick a stop. moveTo either jumps there or runs SettleTask, which plays
 * SettleAnimation; each frame calls back into moveHorizontally or moveVertically, and
 * SettleListener ends the settle. Listeners hear when a swipe starts, each position change, the
 * final stop, and ups that never became a drag.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class SwipeLayout extends RelativeLayout {

    /**
     * Lets android:enabled from layout XML set the enabled state in the constructor, defaulting to
     * true.
     */
    private static final int[] ENABLED_ATTRS = new int[] { android.R.attr.enabled };

    /**
     * The single child, found lazily by ensureContent together with its origin.
     */
    private View content;

    private boolean canSwipe;

    /**
     * Resting position captured the first time ensureContent finds the child, so it reflects the
     * layout at that moment; every clamp and stop is measured from it.
     */
    private int originTop, originLeft;

    /**
     * How far the child may travel to each side of the origin; zero allows no travel on that side.
     */
    private int leftOffset = 0, rightOffset= 0, topOffset= 0, bottomOffset= 0;

    // 0 swipes horizontally, 1 vertically
    int swipeDirection = -1;

    /**
     * Created on demand for each gesture and recycled on up or cancel; adjustToPosition reads the
     * release velocity from it.
     */
    private VelocityTracker velocityTracker;

    /**
     * Finger travel needed before a drag begins.
     */
    private int touchSlop;

    /**
     * Distances that decide where the child settles on a release slower than 1000 pixels per
     * second; setSwipeOffsets makes the horizontal ones 35% of the offsets.
     */
    private int swipeLeftTrigger;
    private int swipeRightTrigger;
    private int swipeUpTrigger;
    private int swipeDownTrigger;

    /**
     * Copy of the down event, since the framework reuses the original; moves are measured against
     * it, and up or cancel recycles it.
     */
    private MotionEvent downEvent;

    private final Animation settleAnimation = new SettleAnimation(this);
    private final Animation.AnimationListener settleListener = new SettleListener(this);

    /**
     * Written by animateSettle and read by SettleAnimation on every frame.
     */
    int animStart;
    int animEnd;
    private int animDuration;
    private final DecelerateInterpolator interpolator;

    /**
     * Holds the endpoints for the next settle; animateTo runs it directly, and attach and detach
     * drop any queued copy.
     */
    private final SettleTask settleTask = new SettleTask();

    public SwipeListener swipeListener;
    /**
     * Latches once a drag passes touchSlop and stays set until up or cancel clears it.
     */
    private boolean swiping = false;
    /**
     * Makes onSwipeStart fire once per swipe and lets onSwipeEnd fire only after it.
     */
    private boolean swipeStarted = false;
    public SwipeChangeListener swipeChangeListener;

    /**
     * Child position at touch down; drags add the finger travel to it.
     */
    private int downLeft;
    private int downTop;

    /**
     * True while a settle animation runs, which blocks new drags; SettleListener or the next down
     * clears it.
     */
    boolean settling;

    private TouchDownChecker touchDownChecker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Slop is floored at 25 pixels; a scaled slop of 16 becomes 25.
        if (touchSlop < 25){
            touchSlop = 25;
        }
        swipeLeftTrigger = touchSlop;
        swipeDownTrigger = touchSlop;

        swipeRightTrigger = touchSlop;
        swipeRightTrigger = touchSlop;

        // Settle animations last the platform's medium animation time.
        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        setWillNotDraw(false);
        interpolator = new DecelerateInterpolator(2f);

        final TypedArray array = context.obtainStyledAttributes(attrs, ENABLED_ATTRS);
        setEnabled(array.getBoolean(0, true));
        array.recycle();
    }

    public void setSwipeDirection(int direction){
        this.swipeDirection = direction;
    }

    public void setSwipeOffsets(int leftOffset,int rightOffste){
        this.leftOffset = leftOffset;
        this.rightOffset = rightOffste;

        // With leftOffset 200 the left trigger becomes 70; the int cast truncates fractions.
        this.swipeLeftTrigger = (int)(leftOffset * 0.35f);
        this.swipeRightTrigger = (int)(rightOffste * 0.35f);
    }

    public int getNormalLeft(){
        // Falls back to this layout's own left when there is no child.
        return ensureContent() ? originLeft: getLeft();
    }

    public int getNormalTop(){
        return ensureContent() ? originTop: getTop();
    }

    public void setToPosition(int position){
        // Jumps without animation; a position above zero, zero or below zero selects the stop as
        // moveTo reads it.
        moveTo(position,false);
    }

    public void swipeTo(int position){
        // Same stops as setToPosition, but animated through SettleTask.
        moveTo(position,true);
    }

    public boolean isInNormalPosition(){
        // With no child, or a direction other than 0 or 1, the layout counts as resting.
        boolean result = true;
        if(ensureContent()){
            if(swipeDirection == 0){
                result = content.getLeft() == originLeft;
            }else if(swipeDirection == 1){
                result = content.getTop() == originTop;
            }
        }
        return result;
    }

    public void setCanSwipe(boolean canSwipe){
        this.canSwipe = canSwipe;
    }

    public boolean isCanSwipe(){
        return this.canSwipe;
    }

    public void setOnSwipeListener(SwipeListener swipeListener){
        this.swipeListener = swipeListener;
    }

    public void setOnSwipeChangeListener(SwipeChangeListener swipeChangeListener){
        this.swipeChangeListener = swipeChangeListener;
    }

    public void setOnCheckTouchDownListener(TouchDownChecker touchDownChecker){
        this.touchDownChecker = touchDownChecker;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drops any settle task still queued on this view's handler.
        removeCallbacks(settleTask);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(settleTask);
    }

    private void animateSettle(int from, int to, Animation.AnimationListener listener) {
        // Stores the endpoints where SettleAnimation reads them. It then restarts the one shared
        // animation on the child with a 2x deceleration; reset lets the same instance replay.
        animStart = from;
        animEnd = to;
        settleAnimation.reset();
        settleAnimation.setDuration(animDuration);
        settleAnimation.setAnimationListener(listener);
        settleAnimation.setInterpolator(interpolator);
        content.startAnimation(settleAnimation);
    }

    private boolean ensureContent() {
        // Finds the child and its origin on first use. More than one child throws outside edit
        // mode, no child returns false, and later calls return true at once.
        if (content == null) {
            if (getChildCount() > 0) {
                if (getChildCount() > 1 && !isInEditMode()) {
                    throw new IllegalStateException(
                            "SwipeRefreshLayout can host only one direct child");
                }

                if(getChildCount() == 1){
                    content = getChildAt(0);
                }

                originTop = content.getTop();
                originLeft = content.getLeft();
                return true;
            } else {
                return false;
            }
        }else {
            return true;
        }
    }

    private boolean isTouchInContent(MotionEvent ev){

        boolean inContent = false;
        // A down qualifies only if the child exists, the view is enabled, no settle runs and the
        // child cannot scroll either way on the swipe axis. The touch must then fall within the
        // child's span on that axis, and an optional TouchDownChecker has the final say.
        if(ensureContent() && isEnabled() && !settling && !canChildScroll()){
            if(swipeDirection == 0){
                int x = (int)ev.getX();
                inContent = x >= content.getLeft() && x <= content.getRight();
            }else if(swipeDirection == 1){
                int y = (int)ev.getY();
                inContent = y >= content.getTop() && y <= content.getBottom();
            }
        }
        if(inContent){
            if(touchDownChecker != null){
                inContent = touchDownChecker.onCheckTouchDown(ev.getX(),ev.getY());
            }
        }
        return inContent;
    }

    private boolean canScrollVertically() {
        return content != null &&
                (ViewCompat.canScrollVertically(content, -1) || ViewCompat.canScrollVertically(content, 1));
    }

    private boolean canScrollHorizontally(){
        return content !=null && (ViewCompat.canScrollHorizontally(content,-1) || ViewCompat.canScrollHorizontally(content,1));
    }

    private boolean canChildScroll(){
        boolean canScroll =  false;
        if(swipeDirection == 0){
            canScroll = canScrollHorizontally();
        }else if(swipeDirection == 1){
            canScroll = canScrollVertically();
        }
        return canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean intercept = false;

        // Only the down is offered to onTouchEvent here; if it claims the touch, this layout
        // intercepts and gets the rest of the gesture through onTouchEvent. Otherwise
        // RelativeLayout's default decides.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            if(settling){
                // Clearing the flag first lets a touch during a settle pass isTouchInContent and
                // start a new drag.
                settling = false;
            }
            intercept = onTouchEvent(ev);
        }
        return !intercept ? super.onInterceptTouchEvent(ev) : intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event feeds the velocity tracker. Down keeps a copy of the event and claims the
        // touch only inside the content while canSwipe is set. Move goes to updateSwipe. Up
        // reports an invalid swipe when no drag began, and otherwise settles the child; cancel
        // only settles a drag in progress. Both recycle the down copy, which clears swiping, and
        // the tracker.
        boolean handled = false;
        initVelocityTracker();
        velocityTracker.addMovement(ev);
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downEvent = MotionEvent.obtain(ev);
                if(isTouchInContent(ev) && canSwipe){
                    handled = true;
                }
                if(handled){
                    // downLeft and downTop are only refreshed when the touch is claimed.
                    downLeft = content.getLeft();
                    downTop = content.getTop();

                }

                Log.d("SwipeLayout","on touch down event,handle("+handled+")");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(ev.getAction() == MotionEvent.ACTION_UP){
                    Log.d("SwipeLayout","on touch up");
                    if(canSwipe){
                        if(!swiping){
                            handled = true;
                            notifySwipeInvalid();
                        }else {
                            handled = true;
                            adjustToPosition();
                        }
                    }
                }else{
                    Log.d("SwipeLayout","on touch cancel");
                    if(canSwipe){
                        handled = true;
                        if(swiping){
                            adjustToPosition();
                        }
                    }
                }

                if(downEvent!=null){
                    swiping = false;
                    downEvent.recycle();
                    downEvent = null;
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE:
                if(canSwipe){
                    handled = updateSwipe(downEvent,ev);
                }
                break;
        }
        return handled;
    }

    private boolean updateSwipe(MotionEvent downEvent,MotionEvent ev){
        // Measures finger travel from the down copy on the swipe axis; past touchSlop the swipe
        // latches for the rest of the gesture. Each move then places the child at its down
        // position plus the travel. Returns false with no down copy, during a settle, or when the
        // child already sits at the stop in the direction of travel.
        boolean handled = false;
        if(downEvent !=null){
            if(!settling && ev !=null){

                if(swipeDirection == 0){
                    float dx = ev.getX() - downEvent.getX();
                    if(!swiping){
                        if(Math.abs(dx) > touchSlop){
                            swiping = true;
                        }
                    }
                    if(swiping){
                        int currentLeft = content.getLeft();
                        // Already at the right stop and still moving right, or at the left stop
                        // and moving left, leaves the event unhandled.
                        if((currentLeft == originLeft + rightOffset && dx >=0)||
                                (currentLeft == originLeft - leftOffset && dx <=0)){

                        }else {
                            moveHorizontally((int)(downLeft + dx));
                            handled = true;
                        }
                    }
                }else if(swipeDirection == 1){
                    float dy = ev.getY() - downEvent.getY();
                    if(!swiping){
                        if(Math.abs(dy) > touchSlop){
                            swiping = true;
                        }
                    }

                    if(swiping){
                        int currentTop = content.getTop();
                        if((currentTop == originTop + bottomOffset && dy >=0) ||
                                (currentTop == originTop - topOffset && dy <=0)){

                        }else {
                            moveVertically((int)(downTop + dy));
                            handled = true;
                        }
                    }
                }else {
                    Log.d("SwipeLayout","update offset invalid direction");
                }
            }
        }

        return handled;
    }

    final void moveVertically(int targetTop) {
        // Clamps the target between originTop - topOffset and originTop + bottomOffset, shifts the
        // child by the difference and announces the change; a zero shift does nothing. With
        // originTop 0, bottomOffset 100 and a target of 150 the child ends at 100.
        if(content !=null){
            if(targetTop>originTop + bottomOffset){
                targetTop = originTop + bottomOffset;
            }else if(targetTop < originTop - topOffset){
                targetTop = originTop - topOffset;
            }

            final int offset = targetTop - content.getTop();
            if (offset != 0) {
                notifySwipeStart();
                content.offsetTopAndBottom(offset);
                if(swipeChangeListener !=null){
                    swipeChangeListener.onSwipeChanged(content.getTop(),swipeDirection);
                }
            }
        }
    }

    final void moveHorizontally(int targetLeft) {
        // SettleAnimation also calls this each frame, so the first frame that moves the child
        // fires onSwipeStart if no drag did. With originLeft 0, leftOffset 200 and a target of
        // -250 the clamp gives -200, and from a left of -50 the shift is -150.
        if(content !=null){
            if(targetLeft>originLeft + rightOffset){
                targetLeft = originLeft + rightOffset;
            }else if(targetLeft < originLeft - leftOffset){
                targetLeft = originLeft - leftOffset;
            }

            final int offset = targetLeft - content.getLeft();
            if (offset != 0) {
                notifySwipeStart();
                content.offsetLeftAndRight(offset);
                if(swipeChangeListener !=null){
                    swipeChangeListener.onSwipeChanged(content.getLeft(),swipeDirection);
                }
            }
        }
    }

    private void adjustToPosition(){
        // Release velocity in pixels per second picks the stop. A rightward fling of 1000 or more
        // returns to the origin from the left side, otherwise goes to the right stop. A leftward
        // fling of 1000 or more goes to the left stop from the origin or left of it, otherwise
        // returns to the origin.
        velocityTracker.computeCurrentVelocity(1000);

        if(swipeDirection == 0){
            float xVelocity = velocityTracker.getXVelocity();
            final int currentLeft = content.getLeft();
            if(xVelocity >= 0){
                if(xVelocity >= 1000.0F){
                    if(currentLeft < originLeft){
                        Log.d("SwipeLayout","velocity valid,currentleft:"+currentLeft+",originleft:"+originLeft+",move to normal");
                        moveTo(0,true);
                    }else if(currentLeft >= originLeft){
                        Log.d("SwipeLayout","velocity valid,currentleft:"+currentLeft+",originleft:"+originLeft+",move to right");
                        moveTo(1,true);
                    }
                }else {
                    // Slow rightward release, including zero velocity: with offsets 200 and
                    // triggers 70 the child goes left below -130 from the origin, to the origin
                    // below 70, else right.
                    if(currentLeft < originLeft + swipeLeftTrigger - leftOffset){
                        Log.d("SwipeLayout","velocity invalid,currentleft:"+currentLeft+
                                ",originleft:"+originLeft+",swipelefttrigger:"+swipeLeftTrigger+",move to left");
                        moveTo(-1,true);
                    }else if(currentLeft < originLeft + swipeRightTrigger){
                        Log.d("SwipeLayout","velocity invalid,currentleft:"+currentLeft+",originleft:"+
                                originLeft+",swipelefttrigger:"+swipeLeftTrigger+",move to normal");
                        moveTo(0,true);
                    }else {
                        Log.d("SwipeLayout","velocity invalid,currentleft:"+currentLeft+",originleft:"+
                                originLeft+",swipelefttrigger:"+swipeLeftTrigger+
                                ",swiperighttrigger:"+swipeRightTrigger+",move to right");
                        moveTo(1,true);
                    }
                }
            }else if(xVelocity <= -1000.0F){
                if(currentLeft <= originLeft){
                    moveTo(-1,true);
                }else if(currentLeft > originLeft){
                    moveTo(0,true);
                }
            }else {
                // Slow leftward release: with offsets 200 and triggers 70 the child goes right
                // above 130 from the origin, to the origin above -70, else left.
                if(currentLeft > originLeft - swipeRightTrigger + rightOffset){
                    moveTo(1,true);
                }else if(currentLeft > originLeft - swipeLeftTrigger){
                    moveTo(0,true);
                }else {
                    moveTo(-1,true);
                }
            }
        }else if(swipeDirection == 1){
            // The vertical axis follows the same branches, using the up and down triggers and
            // offsets.
            float yVelocity = velocityTracker.getYVelocity();
            final int currentTop = content.getTop();
            if(yVelocity >= 0){
                if(yVelocity >= 1000.0F){

                    if(currentTop < originTop){
                        moveTo(0,true);
                    }else if(currentTop >= originTop){
                        moveTo(1,true);
                    }
                }else {
                    if(currentTop < originTop + swipeUpTrigger - topOffset){
                        moveTo(-1,true);
                    }else if(currentTop < originTop + swipeDownTrigger){
                        moveTo(0,true);
                    }else {
                        moveTo(1,true);
                    }
                }
            }else if(yVelocity <= -1000.0F){
                if(currentTop <= originTop){
                    moveTo(-1,true);
                }else if(currentTop > originTop){
                    moveTo(0,true);
                }
            }else {
                if(currentTop > originTop - swipeDownTrigger + bottomOffset){
                    moveTo(1,true);
                }else if(currentTop > originTop - swipeUpTrigger){
                    moveTo(0,true);
                }else {
                    moveTo(-1,true);
                }
            }
        }else {
            Log.d("SwipeLayout","adjust to position failed for invalid direction");
        }

    }

    private void moveTo(int position,boolean withAnim){
        // Horizontally, a position above zero selects originLeft + rightOffset, zero selects
        // originLeft and below zero selects originLeft - leftOffset. If the child is already there
        // only the end is reported. Otherwise it jumps and reports the end, or animates and leaves
        // the end to SettleListener.
        if(swipeDirection == 0) {
            int targetLeft = 0;
            if(position>0){
                targetLeft = originLeft + rightOffset;
            }else if(position == 0){
                targetLeft = originLeft;
            }else {
                targetLeft = originLeft - leftOffset;
            }

            if(content.getLeft() == targetLeft){
                notifySwipeEnd();
            }else {
                if(!withAnim){
                    moveHorizontally(targetLeft);
                    notifySwipeEnd();
                }else {
                    animateTo(content.getLeft(),targetLeft);
                }
            }

        }else if(swipeDirection == 1){
            int targetTop = 0;
            if(position>0){
                targetTop = originTop - topOffset;
            }else if(position == 0){
                targetTop = originTop;
            }else {
                targetTop = originTop + bottomOffset;
            }

            if(content.getTop() == targetTop){
                notifySwipeEnd();
            }else {
                if(!withAnim){
                    moveVertically(targetTop);
                    notifySwipeEnd();
                }else {
                    animateTo(content.getTop(),targetTop);
                }
            }


        }else {
            Log.d("SwipeLayout","move to position failed for invalid direction");
        }
    }

    private void animateTo(int fromPosition,int toPosition){
        // Runs the task directly on the calling thread, so the animation starts at once.
        settleTask.startPosition = fromPosition;
        settleTask.endPosition = toPosition;
        settleTask.run();
    }

    private void initVelocityTracker(){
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

    private void notifySwipeStart(){
        // Fires once per swipe; swipeStarted is only set when a listener exists and stays set
        // until an end or invalid report.
        if(swipeListener != null){
            if(!swipeStarted){
                swipeStarted = true;
                swipeListener.onSwipeStart();
                Log.d("SwipeLayout","on swipe start ");
            }
        }
    }

    private void notifySwipeInvalid(){
        Log.d("SwipeLayout","on swipe invalid ");
        // swipeStarted is cleared even without a listener.
        swipeStarted = false;
        if(swipeListener != null){
            swipeListener.onSwipeInvalid();
        }
    }

    // reports 0 for normal, -1 for leftmost/topmost, 1 for rightmost/bottommost, 2 otherwise
    final void notifySwipeEnd(){
        Log.d("SwipeLayout","on swipe end,start called("+swipeStarted+")");
        // Nothing is reported unless a listener exists and a start was reported, so a settle that
        // never moved the child ends silently.
        int endPosition = 0;
        if(swipeListener !=null && swipeStarted){
            swipeStarted = false;

            if(swipeDirection == 0){
                int currentLeft = content.getLeft();
                if(currentLeft == originLeft){
                    Log.d("SwipeLayout","==========>end in normal");
                }else if(currentLeft == originLeft - leftOffset){
                    Log.d("SwipeLayout","==========>end in leftmost");
                    endPosition = -1;
                }else if(currentLeft == originLeft + rightOffset){
                    Log.d("SwipeLayout","==========>end in rightmost");
                    endPosition = 1;
                }else {
                    endPosition = 2;
                    Log.i("SwipeLayout","EDN in wrong position,left:"+currentLeft+",originleft:"+originLeft+",leftoffset:"+leftOffset+",rightoffset:"+rightOffset);
                }

            }else if(swipeDirection == 1){
                int currentTop = content.getTop();
                if(currentTop == originTop){
                    Log.d("SwipeLayout","==========>end in normal");
                }else if(currentTop == originTop - topOffset){
                    Log.d("SwipeLayout","==========>end in topmost");
                    endPosition = -1;
                }else if(currentTop == originTop + bottomOffset){
                    Log.d("SwipeLayout","==========>end in bottommost");
                    endPosition = 1;
                }else {
                    endPosition = 2;
                    Log.i("SwipeLayout","EDN in wrong position,top:"+currentTop+",origintop:"+originTop+",topoffset:"+topOffset+",bottomoffset:"+bottomOffset);
                }
            }else {
                endPosition = 2;
                Log.d("SwipeLayout","notify swipe end failed for invalid direction");
            }
            swipeListener.onSwipeEnd(endPosition);
        }


    }

    /**
     * onSwipeStart fires on the first actual shift of the child, onSwipeEnd with the stop code
     * once movement ends, and onSwipeInvalid on an up without a drag while swiping is enabled.
     */
    public interface SwipeListener{

        void onSwipeStart();

        void onSwipeEnd(int position);

        void onSwipeInvalid();

    }

    /**
     * Receives the child's new left or top after every shift, with 0 or 1 for the axis.
     */
    public interface SwipeChangeListener{
        void onSwipeChanged(int offset,int direction);
    }

    /**
     * Asked with the touch coordinates on a down that already fell inside the content; false
     * refuses the swipe.
     */
    public interface TouchDownChecker{
        boolean onCheckTouchDown(float x,float y);
    }

    /**
     * Inner class, so subclasses such as SettleListener need an enclosing SwipeLayout instance to
     * construct it.
     */
    class NoOpAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Marks the layout as settling before the animation starts; without a child it does nothing.
     */
    private class SettleTask implements Runnable{

        int startPosition;
        int endPosition;

        @Override
        public void run() {
            if(content !=null){
                settling = true;
                animateSettle(startPosition,endPosition,settleListener);
            }
        }
    }
}
