/*
 * Draws one anti-aliased circle, filled or outlined, in a color resource, sized from a width the
 * caller sets rather than from the measured view size. Callers set the real width, color resource
 * and style first; each onDraw reads them again, so later setter calls show on the next redraw.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

public class CircleView extends ImageView {
    private final Paint paint;
    private int realWidth;
    private int colorResId;
    private boolean solid = false;
    private int strokeWidth = 1;
    public CircleView(Context context) {
        super(context);
        paint = new Paint();
    }

    public int getRealWidth(){
        return realWidth;
    }

    public void setRealWidth(int realWidth){
        this.realWidth = realWidth;
    }

    public void setStrokeWidth(int w) {
        strokeWidth = w;
    }

    public void setSolid(boolean solid) {
        this.solid = solid;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle is centred on half the real width, with its edge three pixels inside it; e.g.
        // realWidth 40 gives center 20 and radius 17.
        int radius = realWidth / 2 - 3;
        int center = realWidth / 2;

        paint.setColor(getContext().getResources().getColor(colorResId));

        if (solid) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setAntiAlias(true);
        canvas.drawCircle(center, center, radius, paint);
    }

    public void setColorResId(int color) {
        colorResId = color;
    }
}
