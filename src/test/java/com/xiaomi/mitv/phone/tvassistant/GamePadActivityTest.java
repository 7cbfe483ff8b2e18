package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.xiaomi.mitv.phone.remotecontroller.RockerSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.tv.TvStandIn;

/** The game pad: the joystick's positions go to the TV's input service over UDT. */
@RunWith(RobolectricTestRunner.class)
public class GamePadActivityTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        env.setUp();
        TvStandIn.STATE.inputLog.clear();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    @Test
    public void joystickPositionsReachTheTv() throws Exception {
        // the TV is connected first (the remote's pad menu opens the game pad on a connected TV)
        GamePadActivity first = Robolectric.buildActivity(GamePadActivity.class).setup().get();
        RcTestEnv.connect(first);
        GamePadActivity pad = Robolectric.buildActivity(GamePadActivity.class).setup().get();
        assertTrue(RcTestEnv.until(pad::isConnected));
        RockerSurfaceView rocker = (RockerSurfaceView) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        boolean moved = false;
        // the link to the TV's input service comes up a moment after the connection: push until it has one
        for (int i = 0; i < 60 && !moved; i++) {
            rocker.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 300 + (i % 2 == 0 ? 500 : -500), 300, 0));
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(150);
            moved = RcTestEnv.logged(TvStandIn.STATE.inputLog, "joystick ");
        }
        assertTrue(TvStandIn.STATE.inputLog.toString(), moved);
    }
}
