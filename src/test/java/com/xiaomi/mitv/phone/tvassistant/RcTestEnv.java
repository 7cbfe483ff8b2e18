package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.mdnssd.listener.ListenItem;
import com.evlerio.mdnssd.listener.ListenService;
import com.evlerio.mdnssd.listener.ServiceCache;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.evlerio.remotecontroller.phone.binder.BinderManager;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.tv.TvStandIn;

/**
 * For the tests of the remote's screens: the TV stand-in, and the services the app binds
 * (discovery, the RC client, Airkan) made bindable, on a Wi-Fi whose address is 127.0.0.1.
 */
public class RcTestEnv {
    static final String RC_ACTION = "com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant";
    static final String MDNS_ACTION = "evlerio.mdnssd.listener.aidl.IListenService.tvassistant";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ListenService> mdns;
    private ServiceController<RCClientService> rc;
    private ServiceController<AirkanService> airkan;
    private AirkanClient client;

    /**
     * What a new process of the app starts with, as each test has a new Application but the JVM keeps
     * the app's statics: no TVs or listened types left in discovery, no cloud query of the bound TVs under way, the session (AssistantDelegate) unbound.
     */
    public static void newProcess() {
        ListenService.registry = new ServiceCache();
        ListenItem.ListenList.clearListeners();
        ListenItem.RemoteListenList.clearListeners();
        BinderManager.cloudQuerying.set(false);
        // no APK upload under way (an upload's task holds its manager 15 s after it), no config loaded
        for (Class<?> single : new Class<?>[] {ApkPostManager.class, ApkPostManagerV1.class, ApkPostManagerProxy.class, AppSettings.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        // the phone plays the app's sounds (Robolectric's media player knows no media until told)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AssistantDelegate delegate = AssistantDelegate.getExistingInstance();
        if (delegate != null) {
            delegate.resetRefCount();
            ReflectionHelpers.setField(delegate, "airkanService", null);
            // the TV's apps: a manager as the process makes it once, knowing none and listening to this session
            AppOperationManager apps = AppOperationManager.getInstance();
            AppOperationManager fresh = ReflectionHelpers.callConstructor(AppOperationManager.class);
            for (String field : new String[] {"connectionListener", "installManager", "localAppManager"}) {
                ReflectionHelpers.setField(apps, field, ReflectionHelpers.getField(fresh, field));
            }
        }
    }

    public void setUp() throws Exception {
        setUp(null);
    }

    /** With the extras of the app's bind of Airkan (AssistantDelegate binds it first, with binders on). */
    public void setUp(Bundle airkanExtras) throws Exception {
        TvStandIn.start();
        newProcess();
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        Intent mdnsIntent = new Intent(MDNS_ACTION);
        mdns = Robolectric.buildService(ListenService.class, mdnsIntent).create();
        bindable(new Intent(MDNS_ACTION), ListenService.class, mdns.get().onBind(mdnsIntent));
        Intent rcIntent = new Intent(RC_ACTION);
        rc = Robolectric.buildService(RCClientService.class, rcIntent).create();
        Thread.sleep(300); // the service's client thread prepares its looper
        bindable(new Intent(RC_ACTION), RCClientService.class, rc.get().onBind(rcIntent));
        Intent airkanIntent = new Intent(app, AirkanService.class);
        if (airkanExtras != null) airkanIntent.putExtras(airkanExtras);
        airkan = Robolectric.buildService(AirkanService.class, airkanIntent).create();
        IBinder binder = airkan.get().onBind(airkanIntent);
        client = ((AirkanClient.ClientBinder) binder).getClient();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class), binder);
    }

    private void bindable(Intent intent, Class<?> service, IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(name), name, binder);
    }

    /** The Airkan service's client, as the app's screens bind it. */
    public AirkanClient client() {
        return client;
    }

    public void tearDown() {
        airkan.destroy();
        rc.destroy();
        mdns.destroy();
        // discovery's polling thread closes the shared JmDNS as it ends: let it, before the next test's starts
        for (int i = 0; i < 50 && ListenItem.ListenList.remote != null; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper, and the clock of delayed work, until the condition holds (at most 15 s). */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Picks the TV stand-in on the screen, as a tap in the device list does, and waits for the link. */
    public static void connect(MilinkActivity screen) throws InterruptedException {
        assertTrue("the TV is listed", until(() -> screen.getAvailableDevices() != null && !screen.getAvailableDevices().isEmpty()));
        screen.setDeviceActive("127.0.0.1", true);
        assertTrue("connected", until(screen::isConnected));
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean logged(java.util.List<String> log, String prefix) {
        for (String line : log) if (line.startsWith(prefix)) return true;
        return false;
    }
}
