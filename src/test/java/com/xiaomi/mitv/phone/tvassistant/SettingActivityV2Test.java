package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.passport.accountmanager.f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.cloud.CloudStandIn;

/** The receive-push switch, the update check and log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityV2Test {
    private final RcTestEnv env = new RcTestEnv();
    private Application app;

    @Before
    public void setUp() throws Exception {
        env.setUp();
        CloudStandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        env.tearDown();
        f.a(app).a(null, null, null);
    }

    /** A tap beside the thumb flips the switch. */
    private static void tap(View switchView) {
        switchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -100f, 0f, 0));
    }

    @Test
    public void receivePushSwitchUnregistersAndIsReadBack() throws Exception {
        RcTestEnv.until(() -> MiPushClient.getRegId(app) != null); // the app registered at its start
        assertNotNull(MiPushClient.getRegId(app));
        SettingActivityV2 screen = Robolectric.buildActivity(SettingActivityV2.class).setup().get();
        tap(screen.findViewById(R.id.setting_receivepush_switch));
        assertNull(MiPushClient.getRegId(app));
        assertEquals(false, JsonStorage.getPrefs(app).getBoolean("RECEIVE_PUSH", true));

        // the next start reads it back: a tap now turns push on again
        SettingActivityV2 again = Robolectric.buildActivity(SettingActivityV2.class).setup().get();
        tap(again.findViewById(R.id.setting_receivepush_switch));
        assertNotNull(MiPushClient.getRegId(app));
        assertEquals(true, JsonStorage.getPrefs(app).getBoolean("RECEIVE_PUSH", false));
    }

    @Test
    public void updateCheckFindsTheNewerVersion() throws Exception {
        SettingActivityV2 screen = Robolectric.buildActivity(SettingActivityV2.class).setup().get();
        screen.findViewById(R.id.setting_checknew).performClick();
        final Intent[] opened = new Intent[1];
        assertTrue(RcTestEnv.until(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && UpgradeDetailActivity.class.getName().equals(next.getComponent().getClassName())) opened[0] = next;
            }
            return opened[0] != null;
        }));
    }

    @Test
    public void logOutSignsOutAndAnnounces() throws Exception {
        f.a(app).a("com.xiaomi", "passportapi", null, null, null, null, null); // signed in through the stand-in
        SettingActivityV2 screen = Robolectric.buildActivity(SettingActivityV2.class).setup().get();
        View logout = screen.findViewById(R.id.account_logout_button);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(f.a(app).d());
        boolean announced = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            announced |= "com.fenrerex.assistant.action.ACCOUNT_CHANGED".equals(sent.getAction());
        }
        assertTrue(announced);
        assertTrue(screen.isFinishing());
    }
}
