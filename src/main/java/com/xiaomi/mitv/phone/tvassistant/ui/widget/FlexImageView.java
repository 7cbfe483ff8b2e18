/*
 * Displays a bitmap that the user can pan with one finger and pinch-zoom with two, keeping the
 * image edges against the view edges wherever the image is larger than the view. The inner
 * listener serves both as the view's touch listener and as the GestureDetector's callback. It
 * switches the view to MATRIX scaling on the first touch, changes the image matrix on each move,
 * and on release snaps the image back into bounds, or back to FIT_CENTER when it has shrunk below
 * the view. setImageBitmap must be called with a bitmap first, since the recorded width and height
 * drive every bounds check and touches are swallowed without effect while either is 0.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class FlexImageView extends ImageView {
    private GestureDetector gestureDetector;

    private float imageWidth = 0;
    private float imageHeight = 0;
    private Bitmap image;

    public FlexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GestureTouchListener listener = new GestureTouchListener();
        setOnTouchListener(listener);
        gestureDetector = new GestureDetector(getContext(), listener);

        setBackgroundColor(Color.DKGRAY);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        image = bitmap;
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    public Bitmap getImageBitmap() {
        return image;
    }

    public class GestureTouchListener extends
            GestureDetector.SimpleOnGestureListener implements
            OnTouchListener {

        /**
         * 0 before any touch, 1 while one finger drags, 2 once a second finger is down. It is not
         * reset when a finger lifts, so after a pinch the remaining finger stays in mode 2 and
         * zoomImage drops its moves until the next ACTION_DOWN.
         */
        private int touchMode = 0;
        /**
         * Scratch matrix reloaded from getImageMatrix before each change, so it carries nothing of
         * its own between events.
         */
        private Matrix matrix = new Matrix();
        private PointF lastPoint = new PointF();
        private float lastDistance;
        /**
         * Upper limit for the matrix's x scale, compared as an absolute factor on bitmap pixels.
         */
        float maxScale = 6;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event so the detector keeps following the gesture.
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            if (imageWidth == 0 || imageHeight == 0) {
                return consumed;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = 1;
                    lastPoint.set(event.getX(), event.getY());
                    // setImageMatrix only affects drawing in MATRIX mode, so this switch has to
                    // happen before any drag or zoom.
                    if (getScaleType() != ImageView.ScaleType.MATRIX) {
                        setScaleType(ImageView.ScaleType.MATRIX);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = 2;
                    lastDistance = spacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 2) {
                        zoomImage(event);
                    } else if (touchMode == 1) {
                        dragImage(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    centerImage();
                    break;
            }
            // The method's return value comes from the detector, not from the switch above.
            consumed = gestureDetector.onTouchEvent(event);
            return consumed;
        }

        public void dragImage(MotionEvent event) {
            float deltaX = event.getX() - lastPoint.x;
            float deltaY = event.getY() - lastPoint.y;
            // Moves of 10 pixels or less are skipped and lastPoint is kept, so small steps add up
            // until they pass the threshold instead of being lost.
            if (Math.sqrt(deltaX*deltaX+deltaY*deltaY) > 10) {
                lastPoint.set(event.getX(), event.getY());
                matrix.set(getImageMatrix());
                float[] values = new float[9];
                matrix.getValues(values);
                deltaX = horizontalBound(values, deltaX);
                deltaY = verticalBound(values, deltaY);
                matrix.postTranslate(deltaX, deltaY);
                setImageMatrix(matrix);
            }
        }

        private void zoomImage(MotionEvent event) {
            if (event.getPointerCount() < 2) {
                return;
            }
            float currentDistance = spacing(event);
            if (currentDistance > 10) {
                // The ratio is against the previous sample, not the gesture start: fingers going
                // from 100 to 120 pixels apart give 1.2. With x scale 4 and ratio 2, 8 exceeds
                // maxScale, so scale becomes 6 / 4 = 1.5. There is no lower limit here; shrinking
                // is handled on release.
                float scale = currentDistance / lastDistance;
                lastDistance = currentDistance;
                matrix.set(getImageMatrix());
                float[] values = new float[9];
                matrix.getValues(values);
                if (values[Matrix.MSCALE_X]*scale > maxScale) {
                    scale = maxScale / values[Matrix.MSCALE_X];
                }
                // Zooms about the view's centre, not the point between the fingers.
                matrix.postScale(scale, scale, getWidth()/2, getHeight()/2);
                setImageMatrix(matrix);
            }
        }

        /**
         * Needs two pointers; it is only called on ACTION_POINTER_DOWN or after zoomImage's
         * pointer count check.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Keeps the left edge at or left of 0 and the right edge at or right of the view width; an
         * image narrower than the view cannot move sideways. Example: bitmap width 1000 at scale 1
         * in a 400-wide view allows transX from -600 to 0, so at transX -550 a delta of -100 would
         * reach -650 and is cut to -50.
         */
        private float horizontalBound(float[] values, float deltaX) {
            float vWidth = getWidth();
            if (imageWidth*values[Matrix.MSCALE_X] < vWidth) {
                deltaX = 0;
            } else if (values[Matrix.MTRANS_X]+deltaX > 0) {
                deltaX = -values[Matrix.MTRANS_X];
            } else if (values[Matrix.MTRANS_X]+deltaX < -(imageWidth*values[Matrix.MSCALE_X]-vWidth)) {
                deltaX = -(imageWidth*values[Matrix.MSCALE_X]-vWidth) - values[Matrix.MTRANS_X];
            }
            return deltaX;
        }

        /**
         * Same clamping as horizontalBound, on the y axis.
         */
        private float verticalBound(float[] values, float deltaY) {
            float vHeight= getHeight();
            if (imageHeight * values[Matrix.MSCALE_Y] < vHeight) {
                deltaY = 0;
            } else if (values[Matrix.MTRANS_Y] + deltaY > 0) {
                deltaY = -values[Matrix.MTRANS_Y];
            } else if (values[Matrix.MTRANS_Y] + deltaY < -(imageHeight*values[Matrix.MSCALE_Y]-vHeight)) {
                deltaY = -(imageHeight*values[Matrix.MSCALE_Y]-vHeight) - values[Matrix.MTRANS_Y];
            }
            return deltaY;
        }

        /**
         * Reads only the x scale, as zoomImage always scales both axes by the same factor.
         */
        private float getCurrentScale() {
            float[] values = new float[9];
            getImageMatrix().getValues(values);
            return values[Matrix.MSCALE_X];
        }

        private void centerImage() {
            float vWidth = getWidth();
            float vHeight = getHeight();
            float currentScale = getCurrentScale();

            // Falls back to FIT_CENTER when the image is smaller than the view along the view's
            // shorter side, e.g. a portrait view 400 wide with a 1000-pixel-wide bitmap at scale
            // 0.3, which is 300 wide.
            if (vWidth < vHeight && imageWidth * currentScale < vWidth
                    || vWidth >= vHeight && imageHeight * currentScale < vHeight) {
                setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            float deltaX = 0, deltaY = 0;
            matrix.set(getImageMatrix());
            float[] values = new float[9];
            matrix.getValues(values);
            float transX = values[Matrix.MTRANS_X];
            float transY = values[Matrix.MTRANS_Y];
            // An image at least as wide as the view is pulled in to close any gap at either edge;
            // a narrower one is centred, e.g. a scaled width of 300 in a 400-wide view gives
            // transX 50.
            if (imageWidth * currentScale >= vWidth) {
                if (transX > 0) {
                    deltaX = -transX;
                } else if(imageWidth * currentScale + transX - vWidth < 0) {
                    deltaX = vWidth - (transX + imageWidth * currentScale);
                }
            } else { // center
                float trans = (vWidth - imageWidth * currentScale) / 2;
                if (transX != trans) {
                    deltaX = trans - transX;
                }
            }
            // Same rule for the height.
            if (imageHeight * currentScale >= vHeight) {
                if (transY > 0) {
                    deltaY = -transY;
                } else if (imageHeight * currentScale + transY - vHeight < 0) {
                    deltaY = vHeight - (imageHeight * currentScale + transY);
                }
            } else {
                float trans = (vHeight - imageHeight * currentScale) / 2;
                if (transY != trans) {
                    deltaY = trans - transY;
                }
            }
            // Skips setImageMatrix when nothing has to move.
            if (deltaX != 0 || deltaY != 0) {
                matrix.postTranslate(deltaX, deltaY);
                setImageMatrix(matrix);
            }
        }
    }
}
