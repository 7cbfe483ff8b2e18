package com.xiaomi.assistant.app.manager;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;

import org.junit.After;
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

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/**
 * Jobs 1 and 6 through AppOperationManager, with the app's session to the TV stand-in
 * (AssistantDelegate bound to AirkanService, the TV selected at 127.0.0.1, social RPC on 9093).
 */
@RunWith(RobolectricTestRunner.class)
public class AppOperationManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<AppOperationManager.LocalChangeApp> changes = new CopyOnWriteArrayList<>();
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void connect() throws Exception {
        CloudStandIn.start();
        env.setUp();
        TvStandIn.STATE.rpcFault = null;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<AppOperationManager.LocalChangeApp> apps = intent.getParcelableArrayListExtra("apps");
                changes.addAll(apps);
            }
        }, new IntentFilter("com.xiaomi.assistant.LOCAL_APP_CHANGED"));
        // the app's session (AssistantDelegate, made by the Application) and the app manager on it, then the TV chosen
        AssistantDelegate.getInstance(app).acquire();
        AppOperationManager.getInstance();
        AirkanClient client = env.client();
        assertTrue(until(client::isReady));
        client.setDeviceActive("127.0.0.1", false);
        assertTrue("connected to the TV", until(client::isConnected));
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    /** The latest announcement for the package: an update asked for before it may still answer after it. */
    private AppOperationManager.LocalChangeApp change(String pkg) {
        AppOperationManager.LocalChangeApp last = null;
        for (AppOperationManager.LocalChangeApp app : changes) {
            if (pkg.equals(app.getPackageName())) last = app;
        }
        return last;
    }

    /** The TV's installed apps come over RPC and are announced by LOCAL_APP_CHANGED. */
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
        assertTrue(until(() -> change("com.example.tv.radio") != null
                && change("com.example.tv.radio").getChangeType() == AppOperationManager.LocalChangeApp.ChangeType.DELETE));
        assertFalse(manager.containsLocalApp("com.example.tv.radio"));
    }

    /** Two apps installed at once through the TV's RPC installApp, with progress. */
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

    /** From a video's source: AppInstallDialog finds the app in a third-party store and installs it. */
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
