/*
 * Keeps three static tallies (gallery, local photo, local video) that callers bump one at a time
 * and later either discard with reset or send to AssistantStatistics with flush. Both pick
 * counters by bit mask: 1 for gallery, 2 for local photo, 4 for local video.
 */
package com.fenrerex.assistant.gallery.counter;

import android.content.Context;

import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;

public class PendingCounters {
    static int gallery;
    static int localPhoto;
    static int localVideo;

    public static void reset(int mask) {
        if ((mask & 1) != 0) {
            gallery = 0;
        }
        if ((mask & 2) != 0) {
            localPhoto = 0;
        }
        if ((mask & 4) != 0) {
            localVideo = 0;
        }
    }

    /**
     * Reports each selected nonzero tally under the given scenario, then zeroes it. Zero tallies
     * send nothing, so with mask 7 and only localPhoto at 3, a single report of 3 goes out.
     */
    public static void flush(Context context, int mask, String scenario) {
        AssistantStatistics stats = AssistantStatistics.getInstance(context);
        if ((mask & 1) != 0 && gallery != 0) {
            stats.reportGallery(gallery, scenario);
            gallery = 0;
        }
        if ((mask & 2) != 0 && localPhoto != 0) {
            stats.reportLocalPhoto(localPhoto, scenario);
            localPhoto = 0;
        }
        if ((mask & 4) != 0 && localVideo != 0) {
            stats.reportLocalVideo(localVideo, scenario);
            localVideo = 0;
        }
    }

    public static void countGallery() {
        gallery++;
    }

    public static void countLocalPhoto() {
        localPhoto++;
    }

    public static void countLocalVideo() {
        localVideo++;
    }
}
