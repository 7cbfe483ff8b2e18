package com.evlerio.airkan.sendout;

import java.util.Locale;

/**
 * Sorts the files PhotoManager sends to the TV by their extension: format 1 still photos (scaled
 * to the TV's screen when larger), format 2 the photos among them sent as they are, format 3 videos
 * (only a first frame is sent), format 4 another photo format decoded and scaled like JPEG.
 */
public class PhotoFormatUtil {

    private static boolean hasExtension(String path, String... extensions) {
        String lower = path.toLowerCase(Locale.US);
        for (String ext : extensions) {
            if (lower.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFormat1(String path) {
        return hasExtension(path, "jpg", "jpeg", "png", "bmp", "gif");
    }

    public static boolean isFormat2(String path) {
        return hasExtension(path, "gif");
    }

    public static boolean isFormat3(String path) {
        return hasExtension(path, "mp4", "3gp", "mkv", "avi", "mov", "ts", "m4v");
    }

    public static boolean isFormat4(String path) {
        return hasExtension(path, "webp");
    }
}
