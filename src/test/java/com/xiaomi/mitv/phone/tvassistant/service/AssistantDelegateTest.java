package com.xiaomi.mitv.phone.tvassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.evlerio.phone.remotecontroller.airkan.AirkanService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The shared session of the app's screens: AirkanService is bound for the first holder and let go with the last. */
@RunWith(RobolectricTestRunner.class)
public class AssistantDelegateTest {

    @Test
    public void sessionHoldsAirkanServiceWhileScreensNeedIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AirkanService service = Robolectric.buildService(AirkanService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, AirkanService.class));
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class), binder);
        AssistantDelegate delegate = freshSession(app);
        int unbound = shadow.getUnboundServiceConnections().size();

        delegate.acquire();
        delegate.acquire();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(delegate.getUdtManager());
        assertNotNull(delegate.getPlayingState());
        assertEquals("listens to the service's video events", 1, videoListeners(service).size());

        delegate.release();
        assertEquals("still held by one screen", unbound, shadow.getUnboundServiceConnections().size());
        delegate.release();
        assertEquals("let go with the last screen", unbound + 1, shadow.getUnboundServiceConnections().size());
        assertEquals(0, videoListeners(service).size());
    }

    /** A screen that leaves before the service has answered the bind lets the service go all the same. */
    @Test
    public void sessionLetGoBeforeTheServiceAnsweredLetsItGo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        ServiceController<AirkanService> service = Robolectric.buildService(AirkanService.class).create();
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class),
                service.get().onBind(new Intent(app, AirkanService.class)));
        AssistantDelegate delegate = freshSession(app);
        int unbound = shadow.getUnboundServiceConnections().size();

        delegate.acquire();
        delegate.release(); // the service's answer still waits in the main looper
        assertEquals(unbound + 1, shadow.getUnboundServiceConnections().size());
        service.destroy();
    }

    private static AssistantDelegate freshSession(Application app) throws Exception {
        Field instance = AssistantDelegate.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh session, whatever earlier tests left in the singleton
        return AssistantDelegate.getInstance(app);
    }

    private static List<?> videoListeners(AirkanService service) throws Exception {
        Field field = AirkanService.class.getDeclaredField("rcEventListeners");
        field.setAccessible(true);
        return (List<?>) field.get(service);
    }
}
