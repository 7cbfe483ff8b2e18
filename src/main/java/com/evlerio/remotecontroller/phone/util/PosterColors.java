/*
 * Picks one of six color resource ids at random for poster backgrounds.
 */
package com.evlerio.remotecontroller.phone.util;

import com.xiaomi.mitv.assistantcommon.R;

import java.util.Random;

public class PosterColors {
    private static final int[] POSTER_COLORS = new int[] {
            R.color.poster_bg1, R.color.poster_bg2, R.color.poster_bg3,
            R.color.poster_bg4, R.color.poster_bg5, R.color.poster_bg6 };

    /**
     * Pick a random color for poster backgrounds.
     */
    public static int pickRandomColor() {
        Random random = new Random();
        int index = random.nextInt(POSTER_COLORS.length);
        // Returns a resource id, not a color value, so callers must resolve it; a new Random is
        // created on each call.
        return POSTER_COLORS[index];
    }
}
