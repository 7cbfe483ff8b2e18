package com.xiaomi.mitv.socialtv.common.image;

import android.util.Log;

/**
 * <p>Utility to parse name of icon files</p>
 */
public final class IconUtil {
    private final static String tag = "MiTalkIconUtil";

    private final static String suffix = "_orig";
    /**
     * Kept equal to the length of suffix; toThumbUrl uses it as the least index the last dot may
     * have, since it cuts the marker out of the five characters before that dot.
     */
    private final static int suffixLength = 5;

    /**
     * Find out how many times <tt>pattern</tt> present in <tt>string</tt>
     *
     * @param string string to be searched
     * @param pattern pattern to be found
     *
     * @return -1 if a parameter is null, otherwise return occurred times.
     */
    public static int countPattern(String string, String pattern) {
        Log.d(tag, "string: " + string + ", pattern string: " + pattern);
        if (null == string || null == pattern) {
            Log.w(tag, "invalid parameters");
            return -1;
        }
        int count = 0, index = 0;
        // An empty pattern matches at every index from 0 to the string's length, so the count is
        // length + 1.
        while (-1 != (index = string.indexOf(pattern, index))) {
            count++;
            // Stepping one past the match start lets matches overlap, though "_orig" cannot
            // overlap itself, so here this counts plain occurrences.
            index += 1;
        }
        Log.d(tag, String.format("%s count is: ", suffix) + count);
        return count;
    }

    /**
     * Parse and resolve the original file name
     *
     * <ul>
     *     <li> if 0 times of original icon urls are contained in <tt>url</tt>, try append {@value IconUtil#suffix}
     *     <li> if 1 time of original icon urls is contained in <tt>url</tt>, return it
     *     <li> otherwise remove {@value IconUtil#suffix} from last matching as thumb name
     * </ul>
     *
     * @param url url to resolve the original url
     *
     * @return resolved original url
     */
    public static String resolveOriginal(String url) {
        String original = null;
        // A null url gives -1 and the result is null.
        int count = countPattern(url, suffix);
        if (-1 == count) {
            original = null;
        } else if (0 == count) {
            // No marker: one is inserted before the extension, e.g. "a.png" -> "a_orig.png".
            original = toOriginalUrl(url);
        } else if (1 == count) {
            original = url;
        } else {
            // Several markers: the one right before the last dot is stripped until at most one is
            // left, e.g. "a_orig_orig.png" -> "a_orig.png". If that dot has no marker before it,
            // toThumbUrl gives null, the count becomes -1, the loop ends and null is returned.
            original = url;
            do {
                original = toThumbUrl(original);
            } while (countPattern(original, suffix) > 1);
        }
        return original;
    }

    /**
     *
     * Convert to name of the original icon from name of the thumbnail
     *
     * @param thumb name of the thumbnail
     * @return name of the original icon
     */
    public static String toOriginalUrl(String thumb) {
        String original = null;

        if (null == thumb) {
            Log.w(tag, "thumb url is null");
        } else {

            StringBuilder originalBuilder = new StringBuilder(thumb);
            int lastDot = originalBuilder.lastIndexOf(".");
            Log.d(tag, "thumb: " + thumb + ", length: " + thumb.length() + ", lastDot: " + lastDot);
            if (lastDot < 0 || lastDot >= originalBuilder.length()) {
                Log.w(tag, "thumb url is invalid");
            } else {
                // The marker goes before the last dot only, so "a.b.png" -> "a.b_orig.png"; a name
                // with no dot gives null.
                originalBuilder.insert(lastDot, suffix);
                Log.d(tag, "original: " + originalBuilder.toString());
                original = originalBuilder.toString();
            }
        }

        return original;
    }

    /**
     *
     * Convert to name of the thumbnail icon from name of the original
     *
     * @param original name of the original icon
     * @return name of the thumbnail
     */
    public static String toThumbUrl(String original) {
        String thumb = null;

        if (null == original) {
            Log.w(tag, "original url is null");
        } else {
            StringBuilder thumbBuilder = new StringBuilder(original);
            int lastDot = thumbBuilder.lastIndexOf(".");
            Log.d(tag, "original: " + original + ", length: " + original.length() + ", lastDot: " + lastDot);
            // The dot must leave room for the five marker characters before it; "_orig.png" has
            // its dot at 5 and becomes ".png".
            if (lastDot < suffixLength || lastDot >= thumbBuilder.length()) {
                Log.w(tag, "original url is invalid");
            } else {
                // Only a marker directly before the last dot is removed; "a_orig/b.png" gives
                // null.
                if (!suffix.equals(thumbBuilder.substring(lastDot - 5, lastDot))) {
                    Log.w(tag, String.format("original url has no %s", suffix));
                } else {
                    thumbBuilder.delete(lastDot - 5, lastDot);
                    Log.d(tag, "thumb: " + thumbBuilder.toString());
                    thumb = thumbBuilder.toString();
                }
            }
        }

        return thumb;
    }

}
