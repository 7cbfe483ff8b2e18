/*
 * Draws a text badge on a pill-shaped GradientDrawable background. init installs the drawable,
 * setDobberStyle sets its fill and stroke, onMeasure rounds its corners to half the view height,
 * and onDraw adds side padding for longer text. All of these change the same drawable instance in
 * place.
 */
package com.fenrerex.assistant.tools.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;

public class HitDobberView extends TextView {

    private GradientDrawable dobberBackground;

    private float cornerRadius = 0;

    private int borderWidth = 0;

    private int fillColor;

    private int borderColor;
    private Context context;

    public HitDobberView(Context context) {
        super(context);
        init(context);
    }

    public HitDobberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HitDobberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
	public void init(Context context) {
        // Set before setDobberStyle(0) below, because style 0 reads its border color through this
        // context.
        this.context = context;
        dobberBackground = new GradientDrawable();
        setDobberStyle(0);
        setGravity(Gravity.CENTER);
        // View.setBackground exists from API 16, so older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > 15) {
            setBackground(dobberBackground);
        } else {
            setBackgroundDrawable(dobberBackground);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer division: a height of 41 px gives a radius of 20, which makes the short ends
        // fully round.
        cornerRadius = getHeight() / 2;
        dobberBackground.setCornerRadius(cornerRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One or two characters get no padding, so the badge stays compact. Three or more get half
        // the height on each side, so a height of 40 adds 20 px left and right.
        if (getText() != null && getText().length() > 2) {
            setPadding(getHeight() / 2, 0, getHeight() / 2, 0);
        } else {
            setPadding(0, 0, 0, 0);
        }
        super.onDraw(canvas);
    }

    // 0: bordered white, 2: transparent, anything else: error color
    public void setDobberStyle(int style) {
        switch (style) {
        case 0:
        	borderColor = context.getResources().getColor(R.color.dobber_border_color);
            borderWidth = 1;
            fillColor = Color.WHITE;
            break;
        case 2:
            fillColor = getResources().getColor(R.color.transparent);
            borderWidth = 0;
            break;
        default:
            fillColor = getResources().getColor(R.color.input_error_textcolor);
            borderWidth = 0;
            break;
        }

        // Styles 2 and default leave borderColor at its old value, but with a width of 0 no stroke
        // is drawn.
        dobberBackground.setStroke(borderWidth, borderColor);
        dobberBackground.setColor(fillColor);
        invalidate();
    }
}
