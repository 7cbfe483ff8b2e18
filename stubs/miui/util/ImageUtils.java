/*
 * Stand-in for MIUI's miui.util.ImageUtils (a platform library no registry serves): fastBlur
 * draws the input over the output, scaled, without the blur.
 */
package miui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ImageUtils {

    public static void fastBlur(Context context, Bitmap input, Bitmap output, int radius) {
        new Canvas(output).drawBitmap(input, null, new Rect(0, 0, output.getWidth(), output.getHeight()), null);
    }
}
