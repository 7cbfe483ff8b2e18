/*
 * Rotates a view in 3D over 800 ms and reports each frame's progress to an optional listener. The
 * direction code picks the sweep and axis, the Camera made in initialize builds each frame's
 * matrix, and the matrix is then shifted to pivot on centerX, centerY.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.ui.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    public interface ProgressListener2 {
        public void onProgress(float progress);
    }
    
    private final float centerX;
    private final float centerY;
    private Camera camera;
    private final int direction;
    private FlipAnimation.ProgressListener2 listener;

    public FlipAnimation(final float centerX, final float centerY, final int direction) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.direction = direction;
        setDuration(800);
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    public void setListener(FlipAnimation.ProgressListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        if (listener != null) {
            listener.onProgress(interpolatedTime);
        }
        float fromDegree, toDegree;
        // Codes 0 to 3 sweep 0 to 180 degrees; any other code up to 6, negatives included, sweeps
        // 360 down to 180; codes above 6 do not rotate.
        if (direction < 4 && direction >= 0) {
            fromDegree = 0;
            toDegree = 180;
        } else if (direction <= 6) {
            fromDegree = 360;
            toDegree = 180;
        } else {
            // 无旋转
            fromDegree = 0;
            toDegree = 0;
        }
        final float degree = fromDegree + (toDegree - fromDegree) * interpolatedTime;
        final boolean overHalf = interpolatedTime > 0.5f;
        // 过半后把旋转角度调整到合理的角度范围
        float rotation = overHalf ? degree - 180 : degree;
        // Depth is 0 at both ends and peaks at 155 when t = 0.5, pushing the view away mid-turn.
        float depthZ = (0.5f - Math.abs(interpolatedTime - 0.5f)) * MIN_Z;

        final Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0, 0, depthZ);
        if (direction == 4 || direction == 1) { // 上下翻转
            // 绕X轴旋转
            camera.rotateX(rotation);
        } else if (direction == 5 || direction == 2) { // 右左翻转
            camera.rotateY(rotation);
        } else if (direction == 6 || direction == 3) { // 顺时针或逆时针旋转
            camera.rotateZ(rotation);
        }
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot from the origin to the centre point by shifting there before the
        // rotation and back after it.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    // 最大Z值
    private static final float MIN_Z = 310f;
}
