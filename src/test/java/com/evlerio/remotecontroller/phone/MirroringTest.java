package com.evlerio.remotecontroller.phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.os.Looper;

import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.tv.TvStandIn;

/** Mirroring the TV: its screen comes back as frames, the phone's sensors go to it in batches. */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {

    static final String ACTION = "com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RCClientService> rc;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        Intent intent = new Intent(ACTION);
        rc = Robolectric.buildService(RCClientService.class, intent).create();
        ClientThreads.awaitLooper(rc.get());
        ComponentName name = new ComponentName(app, RCClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(name), name, rc.get().onBind(intent));
    }

    @After
    public void tearDown() {
        rc.destroy();
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static boolean tvGot(String prefix) {
        return TvStandIn.STATE.rcLog.stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    public void theTvScreenComesBackAsFramesAndSensorBatchesReachTheTv() throws Exception {
        // connected as ProjectActivity is: DeviceManager + RemoteControlManager
        DeviceManager devices = new DeviceManager(app);
        devices.bindServiceByAction(ACTION);
        RemoteControlManager controller = new RemoteControlManager("rc-test", app.getPackageName(), devices);
        controller.setVideoListener(new RemoteControlManager.VideoEventListener() {
            public void onAuthSuccess() { events.add("connected"); }
            public void onAuthFailure() { events.add("disconnected"); }
            public void onError(String msg) { events.add("error " + msg); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        controller.authenticateWithCode("127.0.0.1", 6091);
        assertTrue(until(() -> events.contains("connected")));

        final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        ReverseProjectionManager projection = new ReverseProjectionManager(frames::add);
        projection.setController(controller);
        projection.start();
        assertTrue(until(projection::isServerReady));
        projection.startProjection();
        assertTrue(until(() -> !frames.isEmpty()));
        assertNotNull(frames.get(0));
        assertTrue(tvGot("projection start to port "));
        projection.stopProjection();
        assertTrue(until(() -> tvGot("projection stop")));
        projection.stop();

        SensorMappingManager sensors = new SensorMappingManager(app);
        sensors.startSending();
        Thread.sleep(300);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            sensors.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0.1f * i, 9.8f, 0f}).setTimestamp(1000L * i).build());
        }
        assertTrue(until(() -> TvStandIn.STATE.rcLog.contains("sensor batch proto 0x1000000: 4 events, types 1,1,1,1")));
        sensors.stopSending();
    }
}
