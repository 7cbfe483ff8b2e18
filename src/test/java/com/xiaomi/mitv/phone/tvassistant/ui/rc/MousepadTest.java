package com.xiaomi.mitv.phone.tvassistant.ui.rc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.GesturePadV3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.tv.TvStandIn;

/** The remote's pad in mouse mode: moves and clicks go to the TV's input service over UDT. */
@RunWith(RobolectricTestRunner.class)
public class MousepadTest {

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        TvStandIn.STATE.inputLog.clear();
        // the Application makes the statistics instance at start
        AssistantStatistics.getInstance(RuntimeEnvironment.getApplication());
    }

    private static MotionEvent event(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static boolean logged(String prefix) {
        for (String line : TvStandIn.STATE.inputLog) if (line.startsWith(prefix)) return true;
        return false;
    }

    @Test
    public void mouseModeSendsMovesAndClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GesturePadV3 pad = new GesturePadV3(activity, null);
        pad.init(activity, "127.0.0.1");
        pad.setMouseMode(true);
        try {
            // the first moves may come before the UDT link is up: move until the TV has one
            float x = 100;
            long down = SystemClock.uptimeMillis();
            pad.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, 100));
            for (int i = 0; i < 50 && !logged("mouse move 10,"); i++) {
                x += 10;
                pad.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, 105));
                Thread.sleep(100);
            }
            pad.onTouchEvent(event(down, MotionEvent.ACTION_UP, x, 105));
            assertTrue(TvStandIn.STATE.inputLog.toString(), logged("mouse move 10,"));

            long tap = SystemClock.uptimeMillis();
            pad.onTouchEvent(event(tap, MotionEvent.ACTION_DOWN, 50, 50));
            pad.onTouchEvent(event(tap, MotionEvent.ACTION_UP, 50, 50));
            for (int i = 0; i < 50 && !logged("mouse click"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertTrue(TvStandIn.STATE.inputLog.toString(), logged("mouse click"));
        } finally {
            pad.release();
        }
    }
}
