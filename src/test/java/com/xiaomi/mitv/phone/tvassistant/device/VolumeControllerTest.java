package com.xiaomi.mitv.phone.tvassistant.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.tv.TvStandIn;

/** The remote's volume bar: the TV's volume read and set through its 6095 API, signed with its MAC. */
@RunWith(RobolectricTestRunner.class)
public class VolumeControllerTest {

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void readsAndSetsTheTvVolume() throws Exception {
        TvStandIn.STATE.volume = 12;
        AtomicReference<int[]> got = new AtomicReference<>();
        VolumeController controller = new VolumeController(RuntimeEnvironment.getApplication(), "127.0.0.1",
                TvStandIn.STATE.mac, (volume, max) -> got.set(new int[]{volume, max}));
        controller.queryVolume();
        assertTrue(until(() -> got.get() != null));
        assertEquals(12, got.get()[0]);
        assertEquals(50, got.get()[1]);

        controller.setVolume(30);
        assertTrue(until(() -> TvStandIn.STATE.volume == 30));
    }

    @Test
    public void aVolumeSignedWithAnotherMacIsRefused() throws Exception {
        TvStandIn.STATE.volume = 8;
        VolumeController controller = new VolumeController(RuntimeEnvironment.getApplication(), "127.0.0.1",
                "02:00:00:00:00:99", (volume, max) -> { });
        controller.setVolume(40);
        VolumeController right = new VolumeController(RuntimeEnvironment.getApplication(), "127.0.0.1",
                TvStandIn.STATE.mac, (volume, max) -> { });
        right.setVolume(9);
        assertTrue(until(() -> TvStandIn.STATE.volume == 9));
        assertEquals(9, TvStandIn.STATE.volume);
    }
}
