package com.xiaomi.mitv.phone.tvassistant;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.passport.accountmanager.f;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.ui.remoteinput.RemoteInputPopup;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotPictureActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.KeyPadWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;

import standin.cloud.CloudStandIn;
import standin.cloud.RemoteRelayApi;
import standin.tv.TvStandIn;
import standin.tv.TvStatusPush;

/** The live remote (MiboxRCActivity) against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiboxRCActivityTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        env.setUp();
        TvStandIn.STATE.rcLog.clear();
        TvStandIn.STATE.inputLog.clear();
        com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics.getInstance(RuntimeEnvironment.getApplication());
        // the shared session the Application's activity callbacks open (MiTVAssistantApplication)
        com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate.getInstance(RuntimeEnvironment.getApplication()).acquire();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    private MiboxRCActivity open() throws Exception {
        Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("startrc.ACTION resolves", info);
        assertEquals(MiboxRCActivity.class.getName(), info.activityInfo.name);
        intent.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name);
        // the home screen has the TV connected when it sends startrc.ACTION
        RcTestEnv.connect(Robolectric.buildActivity(com.xiaomi.mitv.phone.remotecontroller.MilinkActivityTest.Screen.class).setup().get());
        MiboxRCActivity rc = Robolectric.buildActivity(MiboxRCActivity.class, intent).setup().get();
        assertTrue(RcTestEnv.until(rc::isConnected));
        return rc;
    }

    private static boolean rc(String line) throws InterruptedException {
        return RcTestEnv.until(() -> TvStandIn.STATE.rcLog.contains(line));
    }

    @Test
    public void startrcActionOpensTheRemoteAndItsKeysReachTheTv() throws Exception {
        MiboxRCActivity rc = open();
        rc.findViewById(R.id.rc_gesture_home_button).performClick();
        assertTrue(rc("key 3 up"));
        rc.findViewById(R.id.rc_gesture_back_button).performClick();
        assertTrue(rc("key 4 up"));
        rc.findViewById(R.id.rc_gesture_menu_button).performClick();
        assertTrue(rc("key 82 up"));
        rc.findViewById(R.id.rc_gesture_power_button).performClick();
        assertTrue(rc("key 26 up"));

        // long press of HOME goes over UDT
        int before = TvStandIn.STATE.longPressHomeCount;
        rc.findViewById(R.id.rc_gesture_home_button).performLongClick();
        assertTrue(RcTestEnv.until(() -> TvStandIn.STATE.longPressHomeCount > before));
    }

    @Test
    public void inCloudRemoteModeKeysGoThroughTheRelay() throws Exception {
        CloudStandIn.start();
        RemoteRelayApi.COMMANDS.clear();
        f.a(RuntimeEnvironment.getApplication()).a("com.xiaomi", null, null, null, null, null, null);
        JsonStorage.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("pad_mode", "KEY").commit();
        // the TV picked from the account's list (as the floating bar's device list does)
        ParcelDeviceData tv = new ParcelDeviceData();
        tv.mac = TvStandIn.STATE.mac;
        MilinkActivity.sRemoteSelected = true;
        MilinkActivity.sRemoteDevice = tv;
        try {
            MiboxRCActivity rc = open();
            TvStandIn.STATE.rcLog.clear();
            ((KeyPadWidget) rc.findViewById(R.id.rc_key_pad)).getChildAt(0).performClick();
            assertTrue(RcTestEnv.until(() -> RemoteRelayApi.COMMANDS.stream().anyMatch(
                    c -> c.matches(RcSettings.deviceKey(tv) + " sendKeyEventDownAndUp \\[\\d+,23\\]"))));
            assertTrue(!TvStandIn.STATE.rcLog.contains("key 23 up"));
        } finally {
            MilinkActivity.sRemoteSelected = false;
            MilinkActivity.sRemoteDevice = null;
            f.a(RuntimeEnvironment.getApplication()).a(f.a(RuntimeEnvironment.getApplication()).d(), null, null);
        }
    }

    @Test
    public void aSeriesPlayingOnTheTvShowsItsNextEpisode() throws Exception {
        CloudStandIn.start();
        MiboxRCActivity rc = open();
        View next = rc.findViewById(R.id.rc_gesture_next_button);
        assertEquals(View.GONE, next.getVisibility());
        TvStandIn.STATE.playingMediaId = 1001; // a series of data/media.json, episode 2 of 48
        TvStandIn.STATE.playingCi = 2;
        TvStandIn.STATE.playingName = "Series";
        try {
            // the TV tells the phone what plays; the remote looks the next episode up in the cloud
            for (int i = 0; i < 15 && next.getVisibility() != View.VISIBLE; i++) {
                TvStatusPush.playingChanged();
                for (int j = 0; j < 10 && next.getVisibility() != View.VISIBLE; j++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
            }
            assertEquals(View.VISIBLE, next.getVisibility());
            assertEquals(3, ((VideoInfo) next.getTag()).getCurrentEp());
        } finally {
            TvStandIn.STATE.playingMediaId = -1;
        }
    }

    @Test
    public void gesturePadSwipesAndTrackPadTapsSendKeys() throws Exception {
        MiboxRCActivity rc = open();
        View pad = rc.findViewById(R.id.rc_gesture_gesturepad);
        float w = pad.getWidth(), h = pad.getHeight();
        assertTrue(w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2 + w / 8, h / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w / 2 + w / 3, h / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w / 2 + w / 3, h / 2, 0));
        assertTrue(rc("key 22 down"));
        assertTrue(rc("key 22 up"));

        rc.findViewById(R.id.rc_gresture_mibox_v2_joystick_imageview).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(2).performClick(); // TRACKPAD
        View track = rc.findViewById(R.id.rc_gesture_trackpad);
        assertEquals(View.VISIBLE, track.getVisibility());
        t = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        assertTrue(rc("key 23 down"));
    }

    @Test
    public void aSwipeThatTheSystemCancelsReleasesItsKey() throws Exception {
        MiboxRCActivity rc = open();
        View pad = rc.findViewById(R.id.rc_gesture_gesturepad);
        float w = pad.getWidth(), h = pad.getHeight();
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2 - w / 8, h / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w / 2 - w / 3, h / 2, 0));
        assertTrue(rc("key 21 down"));
        // a parent takes the touch over: the pad gets a cancel, not a lift
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_CANCEL, w / 2 - w / 3, h / 2, 0));
        assertTrue(rc("key 21 up"));
    }

    @Test
    public void thePowerButtonWithNoTvChosenLeavesEachRemoteOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MiboxRCActivity mibox = Robolectric.buildActivity(MiboxRCActivity.class, new Intent(app, MiboxRCActivity.class)).setup().get();
        mibox.getController().getMenuView().performClick();
        assertTrue(!mibox.isFinishing());
        MiTVRCActivity mitv = Robolectric.buildActivity(MiTVRCActivity.class, new Intent(app, MiTVRCActivity.class)).setup().get();
        mitv.getController().getMenuView().performClick();
        assertTrue(!mitv.isFinishing());
    }

    /** A remote left before the Airkan service was ready gets the service's ready call after it let the service go. */
    @Test
    public void aRemoteLeftBeforeTheServiceWasReadyTakesItsReadyCall() throws Exception {
        ActivityController<MiboxRCActivity> controller = Robolectric.buildActivity(MiboxRCActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MiboxRCActivity.class)).setup();
        controller.pause().stop().destroy();
        controller.get().connectByIntent(); // what the ready callback that the screen added runs
    }

    private static void tap(View pad, float x, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void keyPadModeIsKeptUnderPadModeAndSendsHeldKeys() throws Exception {
        MiboxRCActivity rc = open();
        rc.findViewById(R.id.rc_gresture_mibox_v2_joystick_imageview).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(3).performClick(); // KEY
        assertEquals("KEY", JsonStorage.getPrefs(rc).getString("pad_mode", null));
        KeyPadWidget pad = (KeyPadWidget) rc.findViewById(R.id.rc_key_pad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        View center = pad.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle(); // laid out once shown
        float cy = center.getTop() + center.getHeight() / 2f;
        tap(pad, center.getLeft() + center.getWidth() / 2f, cy);
        assertTrue(rc("key 23 up"));
        // LEFT and RIGHT beside the center
        tap(pad, center.getLeft() - 1, cy);
        assertTrue(rc("key 21 up"));
        tap(pad, center.getRight() + 1, cy);
        assertTrue(rc("key 22 up"));

        // the OK ring: held above the center it repeats DPAD_UP until released
        float x = center.getLeft() + center.getWidth() / 2f;
        float y = center.getTop() - 1;
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(rc("key 19 down"));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(rc("key 19 up"));

        rc.onStop();
        // the mode read back on stop is the one written
        assertEquals("KEY", JsonStorage.getPrefs(rc).getString("pad_mode", null));
    }

    @Test
    public void volumeIsReadSetAndTurnedByThePhoneKeys() throws Exception {
        TvStandIn.STATE.volume = 7;
        MiboxRCActivity rc = open();
        SeekBar bar = (SeekBar) rc.findViewById(R.id.rc_gesture_volume_progressbar);
        assertTrue(RcTestEnv.until(() -> bar.getProgress() == 7 && bar.getMax() == 50));
        assertEquals(View.VISIBLE, rc.findViewById(R.id.volume_layout).getVisibility());

        rc.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        rc.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(rc("key 24 up"));

        // with the volume-key switch off the phone keeps its keys
        RcSettings.setEnabled(rc, RcSettings.SettingKey.VOLUME, false);
        TvStandIn.STATE.rcLog.clear();
        rc.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        Thread.sleep(500);
        assertTrue(TvStandIn.STATE.rcLog.toString(), !TvStandIn.STATE.rcLog.contains("key 25 up"));
    }

    @Test
    public void screenshotIsSavedAndOpened() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MiboxRCActivity rc = open();
        rc.findViewById(R.id.rc_gesture_screen_shot_button).performClick();
        assertTrue(RcTestEnv.until(() -> {
            Intent next = shadowOf(rc).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(ScreenShotPictureActivity.class.getName());
        }));
        Intent next = shadowOf(rc).getNextStartedActivity();
        File file = new File(next.getStringExtra("path"));
        assertTrue(file.getPath(), file.isFile() && file.getParentFile().getName().equals("Screenshots"));
    }

    @Test
    public void voiceKeyStreamsToTheTv() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone gives 20 ms of sound per read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, 640);
                java.util.Arrays.fill(data, offset, offset + n, (byte) 3);
                SystemClock.sleep(20);
                return n;
            }
        });
        TvStandIn.STATE.voiceLog.clear();
        TvStandIn.STATE.voiceBytes = 0;
        MiboxRCActivity rc = open();
        rc.getSelectedDevice().vc = 1;
        rc.onMessage(rc.getSelectedDevice().name);
        View listen = rc.findViewById(R.id.rc_gesture_listen_button);
        assertTrue(RcTestEnv.until(() -> listen.getVisibility() == View.VISIBLE));
        Thread.sleep(1000);
        long down = SystemClock.uptimeMillis();
        listen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(800);
        listen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(TvStandIn.STATE.voiceLog.toString(), RcTestEnv.until(() -> TvStandIn.STATE.voiceLog.contains("stop")));
        ShadowAudioRecord.clearSource();
        assertTrue(TvStandIn.STATE.voiceBytes > 0);
    }

    @Test
    public void textTypedInTheInputPopupReachesTheTv() throws Exception {
        TvStandIn.STATE.imeText = "";
        JsonStorage.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("pad_mode", "KEY").commit();
        MiboxRCActivity rc = open();
        // OK opens the TV's search box, which asks the phone for text
        ((KeyPadWidget) rc.findViewById(R.id.rc_key_pad)).getChildAt(0).performClick();
        assertTrue(RcTestEnv.until(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup instanceof RemoteInputPopup && popup.isShowing();
        }));
        EditText field = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), EditText.class);
        field.setText("news");
        assertTrue(rc("text typed: news"));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(rc("text composed: news"));
        assertEquals("news", TvStandIn.STATE.imeText);

        // with the input switch of the settings off, the phone hands the TV's input back
        rc.findViewById(R.id.rc_gesture_back_button).performClick();
        assertTrue(rc("key 4 up"));
        RcSettings.setEnabled(rc, RcSettings.SettingKey.IME, false);
        ((KeyPadWidget) rc.findViewById(R.id.rc_key_pad)).getChildAt(0).performClick();
        assertTrue(rc("ime stop"));
        assertTrue(!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void turnedToLandscapeTheRemoteMirrorsTheTvAndSendsTouchesBack() throws Exception {
        MiboxRCActivity rc = open();
        RuntimeEnvironment.setQualifiers("+land");
        rc.onConfigurationChanged(rc.getResources().getConfiguration());
        Intent next = shadowOf(rc).getNextStartedActivity();
        assertEquals(RCProjectActivity.class.getName(), next.getComponent().getClassName());
        RCProjectActivity project = Robolectric.buildActivity(RCProjectActivity.class, next).setup().get();
        ImageView screen = (ImageView) project.findViewById(R.id.projection_imageview);
        assertTrue(RcTestEnv.until(() -> screen.getDrawable() != null));
        assertTrue(RcTestEnv.logged(TvStandIn.STATE.rcLog, "projection start to port "));
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(RcTestEnv.until(() -> RcTestEnv.logged(TvStandIn.STATE.rcLog, "touch action 0 at ")));
    }

    @Test
    public void lockScreenRemoteSendsKeysLikeTheMainOne() throws Exception {
        KeyGuardRCActivity rc = Robolectric.buildActivity(KeyGuardRCActivity.class).setup().get();
        RcTestEnv.connect(rc);
        rc.findViewById(R.id.keyguard_rc_home).performClick();
        assertTrue(rc("key 3 up"));
        rc.findViewById(R.id.keyguard_rc_back).performClick();
        assertTrue(rc("key 4 up"));
    }

    @Test
    public void settingsSwitchesAreKeptInTheSettingsPrefsAndChangeTheRemote() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(RcSettings.isVibratorEnabled(settings));
        // the first switch of the list is vibration: a tap on its track turns it off
        View sw = findSwitch(settings.getWindow().getDecorView());
        assertNotNull(sw);
        long t = SystemClock.uptimeMillis();
        sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(false, settings.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("vibrator", true));
        assertTrue(!RcSettings.isVibratorEnabled(settings));
    }

    private static View findSwitch(View v) {
        if (v.getClass().getName().endsWith("RCSetView$SwitchView2")) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findSwitch(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
