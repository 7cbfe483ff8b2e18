/*
 * Switches between pages by sliding two stacked full-size layers sideways. One layer shows the
 * current page, and the other receives the incoming page. switchToPage places the incoming page
 * off-screen, animates both layers over 200 ms, and then, when the animation ends, swaps which
 * layer counts as current. currentIndex is shared by switchToPage, the animation end callback and
 * the page getters.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PageSwitchWidget extends RelativeLayout {
    private Context context;
    /**
     * pages[currentIndex] is the layer on show; pages[(currentIndex + 1) % 2] is the layer that
     * gets the next incoming page.
     */
    private ViewGroup[] pages = new ViewGroup[2];
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private int currentIndex;
    /**
     * Read once at construction and used as the off-screen offset for both slide directions.
     */
    private int screenWidth;
    private AnimatorSet animatorSet;

    public PageSwitchWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayouts();
    }

    private void initLayouts() {
        bottomLayout = new RelativeLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(bottomLayout, params);

        topLayout = new RelativeLayout(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // topLayout is added last, so it draws above bottomLayout and starts as the current layer
        // (index 0).
        addView(topLayout, params);

        pages[0] = topLayout;
        pages[1] = bottomLayout;
        currentIndex = 0;

        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        Log.e("PageSwitchWidget","mScreentWidth: "+screenWidth);
    }

    /**
     * Always fills topLayout. That layer is the current one only until an odd number of switches
     * has finished, after which this call fills the hidden layer instead.
     */
    public void setInitialPage(View page) {
        if (topLayout.getChildCount() != 0) {
            topLayout.removeAllViews();
        }
        topLayout.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void switchToPage(View page, final boolean next, final Animator.AnimatorListener listener) {
        Log.e("PageSwitchWidget","switchToPage:"+page + " forward: "+next);

        // end() runs the previous onAnimationEnd, which advances currentIndex, so the indexes
        // below use the state after the earlier switch.
        if(animatorSet!=null && animatorSet.isRunning()){
            Log.e("PageSwitchWidget","mAnimatorRoot is running, end it!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
             animatorSet.end();
        }

        float bottomTarget;

        // With a null page, the hidden layer keeps its old content, so a caller can slide back to
        // the page it just left.
        if(page!=null){
            pages[(currentIndex + 1) % 2].removeAllViews();
            pages[(currentIndex + 1) % 2].addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        if(next){
            bottomTarget = -screenWidth;
        }
        else{
            bottomTarget = screenWidth;
        }

        // Example with screenWidth 1080 and next true: the incoming layer is placed at x=1080 and
        // slides to 0, while the current layer slides from 0 to -1080. With next false, the signs
        // flip.
        float bottomCurrent = next ? screenWidth : -screenWidth;
        pages[(currentIndex + 1) % 2].setX(bottomCurrent);
        pages[(currentIndex + 1) % 2].setVisibility(VISIBLE);
        getBottomPage().setVisibility(VISIBLE);

        animatorSet = new AnimatorSet();

        Log.e("PageSwitchWidget","top current " + pages[currentIndex].getX() + " target : " + bottomTarget);
        Log.e("PageSwitchWidget","bottom current: " + pages[(currentIndex + 1) % 2].getX() +" target:0");

        // Only end values are given, so each animation starts from the layer's current x.
        ObjectAnimator topPageAnim = ObjectAnimator.ofFloat(pages[currentIndex], "x", bottomTarget);
        ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(pages[(currentIndex + 1) % 2], "x", 0);
        topPageAnim.setDuration(200);
        bottomAnim.setDuration(200);

        animatorSet.playTogether(topPageAnim, bottomAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if(listener!=null)listener.onAnimationStart(animator);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The switch takes effect only here. The incoming layer becomes current and is
                // brought to the front, so it draws above the outgoing layer.
                currentIndex = (currentIndex + 1) % 2;
                pages[currentIndex].bringToFront();
                if(listener!=null)listener.onAnimationEnd(animator);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if(listener!=null)listener.onAnimationCancel(animator);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                if(listener!=null)listener.onAnimationRepeat(animator);
            }
        });
        animatorSet.start();
    }
    public View getTopPage(){
        return getPageView(true);
    }

    private View getPageView(boolean isTopPage){
        int index = isTopPage?currentIndex:(currentIndex+1)%2;
        // Returns the first child of the chosen layer, or null when that layer is empty.
        return pages[index].getChildCount() > 0?pages[index].getChildAt(0):null;
    }

    public View getBottomPage(){

        return getPageView(false);
    }
}
