package com.xiaomi.assistant.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.evlerio.mdnssd.listener.ListenService;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.tv.TvStandIn;

/**
 * Jobs 1 and 6 through AppOperationManager, with the app's session to the TV stand-in
 * (AssistantDelegate bound to AirkanService, the TV selected at 127.0.0.1, social RPC on 9093).
 */
@RunWith(RobolectricTestRunner.class)
public class AppOperationManagerTest {

    static final String RC_ACTION = "com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant";
    static final String MDNS_ACTION = "evlerio.mdnssd.listener.aidl.IListenService.tvassistant";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<AppOperationManager.LocalChangeApp> changes = new CopyOnWriteArrayList<>();

    /** The session, made once: AssistantDelegate and AppOperationManager are the app's singletons. */
    private static AirkanClient client;

    @Before
    public void connect() throws Exception {
        TvStandIn.start();
        TvStandIn.STATE.rpcFault = null;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<AppOperationManager.LocalChangeApp> apps = intent.getParcelableArrayListExtra("apps");
                changes.addAll(apps);
            }
        }, new IntentFilter("com.xiaomi.assistant.LOCAL_APP_CHANGED"));
        if (client != null) {
            return;
        }
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        Intent mdnsIntent = new Intent(MDNS_ACTION);
        bindable(MDNS_ACTION, ListenService.class, Robolectric.buildService(ListenService.class, mdnsIntent).create().get().onBind(mdnsIntent));
        Intent rcIntent = new Intent(RC_ACTION);
        bindable(RC_ACTION, RCClientService.class, Robolectric.buildService(RCClientService.class, rcIntent).create().get().onBind(rcIntent));
        Intent airkanIntent = new Intent(app, AirkanService.class);
        IBinder airkan = Robolectric.buildService(AirkanService.class, airkanIntent).create().get().onBind(airkanIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class), airkan);

        // the app's start (MiTVAssistantApplication.initSdks, AssistantDelegate), the app manager
        // on the session, then the TV chosen
        ThirdPartyAppUtils.INSTANCE.init(app);
        AssistantDelegate.getInstance(app).acquire();
        AppOperationManager.getInstance();
        client = ((AirkanClient.ClientBinder) airkan).getClient();
        assertTrue(until(() -> client.isReady()));
        client.setDeviceActive("127.0.0.1", false);
        assertTrue("connected to the TV", until(() -> client.isConnected()));
    }

    private void bindable(String action, Class<?> service, IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private AppOperationManager.LocalChangeApp change(String pkg) {
        for (AppOperationManager.LocalChangeApp app : changes) {
            if (pkg.equals(app.getPackageName())) return app;
        }
        return null;
    }

    /** Job 1: the TV's installed apps come over RPC and are announced by LOCAL_APP_CHANGED. */
    @Test
    public void installedAppsOfTheTvAreAnnounced() throws Exception {
        AppOperationManager manager = AppOperationManager.getInstance();
        TvStandIn.STATE.apps.install("com.example.tv.radio", "Radio", "1.4", 14, 2048);
        manager.requestLocalAppUpdate();
        assertTrue(until(() -> change("com.example.tv.radio") != null));
        assertEquals(AppOperationManager.LocalChangeApp.ChangeType.ADD, change("com.example.tv.radio").getChangeType());
        assertEquals("Radio", change("com.example.tv.radio").getAppName());
        assertEquals(14, change("com.example.tv.radio").getAppCode());
        assertTrue(manager.containsLocalApp("com.example.tv.weather"));

        // versions are compared as numbers: the TV has 102 of the weather app
        assertTrue(manager.isLocalAppOutdated("com.example.tv.weather", 110));
        assertFalse(manager.isLocalAppOutdated("com.example.tv.weather", 99));

        // an app removed on the TV is announced as deleted at the next update
        TvStandIn.STATE.apps.uninstall("com.example.tv.radio");
        changes.clear();
        manager.requestLocalAppUpdate();
        assertTrue(until(() -> change("com.example.tv.radio") != null));
        assertEquals(AppOperationManager.LocalChangeApp.ChangeType.DELETE, change("com.example.tv.radio").getChangeType());
        assertFalse(manager.containsLocalApp("com.example.tv.radio"));
    }

    /** Job 6: two apps installed at once through the TV's RPC installApp, with progress. */
    @Test
    public void twoAppsInstallWithProgress() throws Exception {
        AppOperationManager manager = AppOperationManager.getInstance();
        final Map<String, String> results = new ConcurrentHashMap<>();
        final List<String> progress = new CopyOnWriteArrayList<>();
        InstallListener listener = new InstallListener() {
            public void onInstallFinished(String pkg) {
                results.put(pkg, "done");
            }

            public void onInstallFailed(String pkg, int error) {
                results.put(pkg, "failed " + error);
            }

            public void onInstallProgress(String pkg, int status, int done, int total) {
                progress.add(pkg + " " + done + "/" + total);
            }
        };
        manager.addInstallListener(listener);
        manager.installApp("com.example.tv.cartoons", "db1001", 1);
        manager.installApp("com.example.tv.moviebox", "sf2003", 3);
        manager.installApp("com.example.tv.nothing", "db9999", 1);
        assertTrue(manager.isInstalling("com.example.tv.cartoons"));
        assertTrue(until(() -> results.size() == 3));
        assertEquals("done", results.get("com.example.tv.cartoons"));
        assertEquals("done", results.get("com.example.tv.moviebox"));
        assertEquals("the TV's code of an unknown app", "failed 404", results.get("com.example.tv.nothing"));
        assertFalse("progress was reported", progress.isEmpty());
        for (String p : progress) {
            assertTrue(p, p.endsWith("/13107200") || p.endsWith("/16777216"));
        }
        assertNotNull(TvStandIn.STATE.apps.get("com.example.tv.cartoons"));
        assertNotNull(TvStandIn.STATE.apps.get("com.example.tv.moviebox"));
        assertFalse(manager.isInstalling("com.example.tv.cartoons"));
    }

    /** Job 6 from a video's source: AppInstallDialog finds the app in a third-party store and installs it. */
    @Test
    public void installDialogFindsAndInstallsTheSourceApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AppInstallDialog dialog = new AppInstallDialog(activity, "tvmore");
        final TextView title = (TextView) dialog.findViewById(R.id.dialog_app_title);
        assertTrue("found in the store", until(() -> "电视猫".contentEquals(title.getText())));
        dialog.getPositiveButton().performClick();
        assertTrue(AppOperationManager.getInstance().isInstalling("com.moretv.android"));
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("电视猫")));
        assertEquals("电视猫" + activity.getString(R.string.app_install_dialog_install_complete),
                ShadowToast.getTextOfLatestToast());
        TextView status = (TextView) dialog.findViewById(R.id.dialog_app_status);
        assertEquals(activity.getString(R.string.app_install_dialog_install_complete), status.getText().toString());
        assertFalse(AppOperationManager.getInstance().isInstalling("com.moretv.android"));
    }

    /** At most 3 installs run at once: a fourth waits without progress until one ends. */
    @Test
    public void atMostThreeInstallsAtOnce() throws Exception {
        AppOperationManager manager = AppOperationManager.getInstance();
        manager.clearAll();
        TvStandIn.STATE.rpcFault = "silent";
        try {
            String[] ids = {"db1003", "db1004", "db1005", "db1006"};
            String[] pkgs = {"com.example.tv.fitness", "com.example.tv.chess", "com.example.tv.cooking", "com.example.tv.mv"};
            for (int i = 0; i < 4; i++) {
                manager.installApp(pkgs[i], ids[i], 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) {
                assertNotNull("started: " + pkgs[i], manager.getInstallProgress(pkgs[i]));
            }
            assertTrue(manager.isInstalling(pkgs[3]));
            assertNull("the fourth waits", manager.getInstallProgress(pkgs[3]));
        } finally {
            TvStandIn.STATE.rpcFault = null;
            manager.clearAll();
        }
    }
}
