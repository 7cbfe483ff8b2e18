/*
 * Draws an on/off switch from four bitmaps and handles its own touches. Track width comes from the
 * on-background bitmap and thumb width from the off-thumb bitmap. On means the thumb rests at the
 * right end (trackWidth - thumbWidth); off means it rests at x 0. The touch listener tells a tap,
 * which toggles, from a drag, which moves thumbX and settles on release, and onDraw uses thumbX
 * only while dragging. Touch changes are reported through OnSwitchChangeListener, while setOpen
 * changes state silently.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.mitv.assistantcommon.R;

public class SwitchView extends View {

    private Bitmap bgOnBitmap;
    private Bitmap bgOffBitmap;
    private Bitmap thumbOnBitmap;
    private Bitmap thumbOffBitmap;

    private float trackWidth;
    private float thumbWidth;
    private Paint paint;
    private boolean pressed = false;
    private boolean open = true;
    /**
     * Left edge of the thumb in pixels during a drag, kept within 0..trackWidth - thumbWidth.
     */
    private float thumbX = 0;
    /**
     * Position derived from the finger; copied into thumbX only while a pressed drag is in
     * progress.
     */
    private float dragX = 0;
    private boolean dragging = false;
    private float downX = 0;
    private boolean enabled = true;

    private OnSwitchChangeListener listener;

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchView(Context context) {
        super(context);
        init();
    }

    private void init() {
        loadBitmaps(R.drawable.setting_switch_bg_on, R.drawable.setting_switch_bg_off,
                R.drawable.setting_switch_on, R.drawable.setting_switch_off);
        // Widths are read only here, so later calls to loadBitmaps keep these sizes.
        trackWidth = bgOnBitmap.getWidth();
        thumbWidth = thumbOffBitmap.getWidth();
        paint = new Paint();
        thumbX = trackWidth - thumbWidth;
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                // Hit range of the thumb for the current state: the right end of the track when
                // open, reset to 0..thumbWidth below when off.
                float thumbMinX = trackWidth - thumbWidth;
                float thumbMaxX = trackWidth;
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (open) {
                        thumbX = trackWidth - thumbWidth;
                        dragX = thumbX;
                    } else {
                        thumbMinX = 0;
                        thumbMaxX = thumbWidth;
                        thumbX = 0;
                        dragX = 0;
                    }
                    dragging = false;
                    downX = ev.getX();
                    // A touch on the thumb may start a drag; a touch elsewhere toggles at once
                    if (downX >= thumbMinX && downX <= thumbMaxX) {
                        pressed = true;
                    } else {
                        open = !open;
                        if (listener != null)
                            listener.onSwitchChanged(open);
                        invalidate();
                        // After an immediate toggle, false leaves the gesture unconsumed by this
                        // listener.
                        return false;
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (pressed && dragging) {
                        dragging = false;
                        pressed = false;
                        boolean newstatus = open;
                        // A released drag flips the state once the thumb is more than 10 px from
                        // its resting edge. With a 100 px track and 40 px thumb, off turns on when
                        // thumbX > 10, and on turns off when thumbX + 40 < 90, i.e. thumbX < 50.
                        if (!open && thumbX > 10) {
                            newstatus = true;
                        } else if (open && (thumbX + thumbWidth < (trackWidth - 10))) {
                            newstatus = false;
                        }

                        if (listener != null && newstatus != open)
                            listener.onSwitchChanged(newstatus);

                        open = newstatus;
                        invalidate();

                    } else {
                        // A release with no drag toggles like a tap.
                        open = !open;
                        if (listener != null)
                            listener.onSwitchChanged(open);
                        invalidate();
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && enabled) {
                    if (dragging) {
                        // Keeps the finger at the thumb's centre, clamped so the thumb stays
                        // inside the track.
                        dragX = ev.getX() - thumbWidth / 2;
                        if (dragX < 0) {
                            dragX = 0;
                        }
                        if (dragX > trackWidth - thumbWidth) {
                            dragX = trackWidth - thumbWidth;
                        }

                    } else {
                        // A drag starts only after the finger moves 10 px from the down point;
                        // that move itself doesn't shift the thumb, since dragX still equals
                        // thumbX.
                        float dist = Math.abs(ev.getX() - downX);
                        if (dist >= 10) {
                            dragging = true;
                        }
                    }

                    if (dragging && pressed && thumbX != dragX) {
                        thumbX = dragX;
                        invalidate();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Updates the state and redraws without calling the listener.
     */
    public void setOpen(boolean open) {
        if (open != this.open) {
            this.open = open;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // open doesn't change mid-drag, so the bitmaps keep the state the drag began in while the
        // thumb follows thumbX.
        if (dragging) {
            if (open) {
                canvas.drawBitmap(bgOnBitmap, 0, 0, paint);
                canvas.drawBitmap(thumbOnBitmap, thumbX, 0, paint);
            } else {
                canvas.drawBitmap(bgOffBitmap, 0, 0, paint);
                canvas.drawBitmap(thumbOffBitmap, thumbX, 0, paint);
            }
        } else {
            if (open) {
                canvas.drawBitmap(bgOnBitmap, 0, 0, paint);
                canvas.drawBitmap(thumbOnBitmap, trackWidth - thumbWidth, 0, paint);
            } else {
                canvas.drawBitmap(bgOffBitmap, 0, 0, paint);
                canvas.drawBitmap(thumbOffBitmap, 0, 0, paint);
            }
        }
        super.onDraw(canvas);
    }

    public void setSetStatusChangeListener(OnSwitchChangeListener listener) {
        this.listener = listener;
    }

    public void loadBitmaps(int bgOn, int bgOff, int thumbOn, int thumbOff) {
        bgOnBitmap = BitmapFactory.decodeResource(getResources(), bgOn);
        // Equal ids share one decoded bitmap instead of decoding it twice.
        if (bgOff == bgOn) {
            bgOffBitmap = bgOnBitmap;
        } else {
            bgOffBitmap = BitmapFactory.decodeResource(getResources(), bgOff);
        }
        thumbOnBitmap = BitmapFactory.decodeResource(getResources(), thumbOn);
        thumbOffBitmap = BitmapFactory.decodeResource(getResources(), thumbOff);
    }

    public interface OnSwitchChangeListener {
        public void onSwitchChanged(boolean newValue);
    }

}
