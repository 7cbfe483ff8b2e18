package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.util.DownloadCompleteReceiver;
import com.xiaomi.mitv.phone.tvassistant.util.DownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The upgrade check, the download through the download manager, and the TV asked to upgrade. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDetailActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        TvStandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledWhenFinished() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        new DownloadUtils(app, false).checkForUpdate(new DownloadUtils.StartupCallback() {
            public void onUpdateAvailable() { result.set("update"); }
            public void onNoUpdate() { result.set("none"); }
            public void onCheckFailed() { result.set("failed"); }
        }, false);
        waitFor(() -> result.get() != null);
        assertEquals("update", result.get());
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeDetailActivity.class.getName(), detail.getComponent().getClassName());

        UpgradeDetailActivity activity = Robolectric.buildActivity(UpgradeDetailActivity.class, detail).setup().get();
        assertEquals("新版本：修复若干问题", ((TextView) activity.findViewById(R.id.change_log_text_view)).getText().toString());
        activity.findViewById(R.id.upgrade_button).performClick();
        final android.content.SharedPreferences prefs = app.getSharedPreferences("MiTVAssistant", Context.MODE_PRIVATE);
        waitFor(() -> prefs.getLong("DownloadID", -1) != -1);
        long id = prefs.getLong("DownloadID", -1);
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = dm.getRequest(id);
        assertNotNull(request);
        assertEquals("http://config.host.example/assistant/download/assistant-9.9.9.apk",
                shadowOf(request).getUri().toString());
        assertTrue(activity.isFinishing());

        // a download of someone else is not ours to install
        Intent other = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1);
        new DownloadCompleteReceiver().onReceive(app, other);
        assertNull(nextInstall());
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        new DownloadCompleteReceiver().onReceive(app, done);
        Intent install = nextInstall();
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private Intent nextInstall() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void theTvIsAskedToUpgrade() throws Exception {
        TvStandIn.STATE.upgradeRequested = false;
        Intent intent = new Intent(app, UpgradeDetailActivity.class)
                .putExtra("intent.upgrade.change.log", "TV 1.2")
                .putExtra("intent.upgrade.device.type", 1)
                .putExtra("intent.upgrade.device.ip", "127.0.0.1");
        UpgradeDetailActivity activity = Robolectric.buildActivity(UpgradeDetailActivity.class, intent).setup().get();
        assertEquals("立即更新电视", ((TextView) activity.findViewById(R.id.upgrade_button)).getText().toString());
        activity.findViewById(R.id.upgrade_button).performClick();
        waitFor(() -> TvStandIn.STATE.upgradeRequested);
        assertTrue(TvStandIn.STATE.upgradeRequested);
    }

    @Test
    public void aDeviceUpgradeWithoutAnAddressClosesTheScreen() {
        Intent intent = new Intent(app, UpgradeDetailActivity.class)
                .putExtra("intent.upgrade.change.log", "TV 1.2")
                .putExtra("intent.upgrade.device.type", 0);
        UpgradeDetailActivity activity = Robolectric.buildActivity(UpgradeDetailActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
