/*
 * Stand-in for the stats SDK's event tracker (com.xiaomi.stats.tracker), which no registry
 * serves: an event is only logged.
 */
package com.xiaomi.stats.tracker;

import android.util.Log;

public class StatsTracker {

    public static void trackEvent(String category, String event) {
        Log.i("StatsTracker", category + "/" + event);
    }
}
