/*
 * Builds a scanning indicator in code: a centred icon, a text label over it, and three dot images
 * of decreasing size. Both constructors call initViews, which adds the children and then calls
 * layoutDots to move each dot onto a circle of radius orbitRadius around the icon's centre.
 * startScanAnimation is called separately, to spin the icon and fade the dots in turn.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class ScanningDevicesWidget extends RelativeLayout {
    private ImageView[] dotViews=new ImageView[3];
    private ImageView centerIcon;

    public ScanningDevicesWidget(Context context) {
        super(context);
        initViews();
    }

    public ScanningDevicesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Vertical positions (y, in the icon drawable's pixel space) of the three dots, one entry per
     * dotViews slot in the same order; layoutDots derives each dot's x from its y.
     */
    private int[] dotPositions=new int[]{207,543,570};  //起始虚拟坐标

    /**
     * Radius of the circle the dots sit on, measured from the point (halfW, halfW) of the icon
     * drawable.
     */
    private int orbitRadius = 290;

    private void initViews(){
        centerIcon=new ImageView(getContext());
        LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(centerIcon,lp);

        TextView tv=new TextView(getContext());
        int textSize = getResources().getDimensionPixelSize(R.dimen.margin_36);
        tv.setText("扫描中...");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setTextColor(getResources().getColor(R.color.white));
        LayoutParams tvLp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred like the icon, so the label is drawn over it; it is added after the icon, which
        // puts it on top.
        tvLp.addRule(CENTER_IN_PARENT);
        addView(tv, tvLp);

        dotViews[0]=new ImageView(getContext());
        dotViews[0].setImageResource(R.drawable.device_scanning_dot_big);
        LayoutParams lp1=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The dots get no layout rules, so they sit at the layout's top-left corner and their
        // margins act as offsets from that corner.
        addView(dotViews[0], lp1);

        dotViews[1]=new ImageView(getContext());
        dotViews[1].setImageResource(R.drawable.device_scanning_dot_middle);
        LayoutParams lp2=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(dotViews[1], lp2);

        dotViews[2]=new ImageView(getContext());
        dotViews[2].setImageResource(R.drawable.device_scanning_dot_small);
        LayoutParams lp3=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(dotViews[2], lp3);

        layoutDots();

    }

    /**
     * 根据小圆点所在的轨道及其起始虚拟坐标，算出它们的真实布局位置
     */
    private void layoutDots() {
        // Without a drawable there is no intrinsic size to place the dots against, so their
        // margins are left unset.
        if (centerIcon.getDrawable() == null) {
            return;
        }
        int circleW=centerIcon.getDrawable().getIntrinsicWidth();
        int circleH=centerIcon.getDrawable().getIntrinsicHeight();
        int cx=circleW/2;
        int cy=circleH/2;

        int halfW = circleW/2;
        // Solves the circle equation for x: with dy = halfW - y, x = halfW ∓ sqrt(r² - dy²), and
        // the minus sign puts dots 0 and 1 on the left arc. For a 600 px wide drawable, halfW is
        // 300 and dy is 93; 84100 - 8649 = 75451, whose root ≈ 274.7 truncates to 274, so x = 26.
        // Math.abs keeps the root defined (no NaN) when |dy| exceeds the radius.
        int diff = halfW - (int)Math.sqrt(Math.abs(orbitRadius*orbitRadius-(halfW-dotPositions[0])*(halfW-dotPositions[0])));
        int x=diff;
        int y=dotPositions[0];
        LayoutParams lp = (LayoutParams)dotViews[0].getLayoutParams();
        // Subtracting half the dot's intrinsic size centres the dot image on (x, y), so its corner
        // is not placed there.
        lp.leftMargin = x - dotViews[0].getDrawable().getIntrinsicWidth() / 2;
        lp.topMargin = y - dotViews[0].getDrawable().getIntrinsicHeight() / 2;

        diff=halfW - (int)Math.sqrt(Math.abs(orbitRadius*orbitRadius-(halfW-dotPositions[1])*(halfW-dotPositions[1])));
        x=diff;
        y=dotPositions[1];
        lp = (LayoutParams)dotViews[1].getLayoutParams();
        lp.leftMargin = x - dotViews[1].getDrawable().getIntrinsicWidth() / 2;
        lp.topMargin = y - dotViews[1].getDrawable().getIntrinsicHeight() / 2;

        // The plus sign puts this dot on the right half of the circle.
        diff=halfW + (int)Math.sqrt(Math.abs(orbitRadius*orbitRadius-(halfW-dotPositions[2])*(halfW-dotPositions[2])));
        x=diff;
        y=dotPositions[2];
        lp = (LayoutParams)dotViews[2].getLayoutParams();
        lp.leftMargin = x - dotViews[2].getDrawable().getIntrinsicWidth() / 2;
        lp.topMargin = y - dotViews[2].getDrawable().getIntrinsicHeight() / 2;
    }

    public void startScanAnimation(){
        // Each call loads fresh Animation instances, and the rotation's duration is forced to 3000
        // ms whatever the resource sets.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        anim.setDuration(3000);
        centerIcon.startAnimation(anim);

        for (int i=0;i<dotViews.length;i++){
            final ImageView v = dotViews[i];
            anim = AnimationUtils.loadAnimation(getContext(),R.anim.scaning_device_dot_alpha);
            // Offsets of 0, 200 and 400 ms make the big, middle and small dots fade one after
            // another.
            anim.setStartOffset(200*i);
            v.startAnimation(anim);
        }
    }
}
