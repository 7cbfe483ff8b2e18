package com.xiaomi.mitv.phone.tvassistant;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDaemon;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.PagerViewV3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import standin.cloud.CloudStandIn;
import standin.cloud.FeedbackApi;
import standin.tv.TvStandIn;

/** The app's start: the launcher activity of the manifest, its start extras, and the daemon it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityV2Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        env.setUp();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    private MainActivityV2 start(Intent intent) {
        return Robolectric.buildActivity(MainActivityV2.class, intent).setup().get();
    }

    private static int page(MainActivityV2 home) {
        return ((PagerViewV3) home.findViewById(R.id.activity_main_v2_pagerview)).getCurPage();
    }

    @Test
    public void launcherStartsTheHomeOnTheVideoTabFilledFromTheCloud() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivityV2.class.getName(), launch.getComponent().getClassName());
        MainActivityV2 home = start(launch);
        assertTrue(app instanceof MiTVAssistantApplication);
        assertEquals(1, page(home));
        assertTrue("today's picks from the cloud", until(() -> {
            TextView title = home.findViewById(R.id.video_home_today_title);
            return title != null && title.getText().length() > 0;
        }));
        assertTrue("the daemon is started", until(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(service -> AssistantDaemon.class.getName().equals(service.getComponent().getClassName()))));
    }

    /** A crash: the app's handler sends the stack to the log server, then ends the process (refused by the test host). */
    @Test
    public void crashIsUploadedAndEndsTheProcess() throws Exception {
        assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
        int uploads = FeedbackApi.UPLOADS.size();
        try {
            ((MiTVAssistantApplication) app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertTrue(exit.getMessage().startsWith("exit 0"));
        }
        assertTrue("the stack sent", FeedbackApi.UPLOADS.subList(uploads, FeedbackApi.UPLOADS.size()).stream()
                .anyMatch(upload -> upload.startsWith("/tvservice/phone/uploadcrash")));
    }

    @Test
    public void startExtrasConnectTheTvAndOpenTheTab() throws Exception {
        Intent intent = new Intent(app, MainActivityV2.class)
                .putExtra("intent_showpage", 2)
                .putExtra("ip", "127.0.0.1").putExtra("mac", TvStandIn.STATE.mac).putExtra("alias", TvStandIn.STATE.name);
        MainActivityV2 home = start(intent);
        assertEquals(2, page(home));
        assertTrue("connected to the TV of the extras", until(home::isConnected));
        assertEquals(TvStandIn.STATE.mac, home.getConnectedMac());
    }

    @Test
    public void daemonShowsTheLockScreenRemoteAndForgetsTheAccountsEpisodes() throws Exception {
        ServiceController<AssistantDaemon> daemon = Robolectric.buildService(AssistantDaemon.class).create();
        try {
            // screen on while a TV is connected and the app is in front: the lock-screen remote
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app, MainActivityV2.class);
            shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
            MilinkActivity.staticDeviceEnabled = true;
            RcSettings.setEnabled(app, RcSettings.SettingKey.KEYGUARDRC, true);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(KeyGuardRCActivity.class.getName(), started.getComponent().getClassName());

            // another account signed in: what was remembered for the last one is dropped
            VideoInfo video = new VideoInfo();
            video.setId(1001);
            video.setName("长安十二时辰");
            CurrentCiHelper.recordPlay(app, video, 3, "mitv");
            assertEquals(3, CurrentCiHelper.getCurrentCi(app, 1001));
            app.sendBroadcast(new Intent("com.fenrerex.assistant.action.ACCOUNT_CHANGED"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(CurrentCiHelper.getCurrentCi(app, 1001) != 3);
        } finally {
            MilinkActivity.staticDeviceEnabled = false;
            daemon.destroy();
        }
    }
}
