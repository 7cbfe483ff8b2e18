package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.xiaomi.mitv.phone.tvassistant.util.SwitchView;
import com.xiaomi.mitv.phone.tvassistant.util.WifiStateHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The phone's hotspot screen, opened by its action, with Robolectric's Wi-Fi shadow. */
@RunWith(RobolectricTestRunner.class)
public class SoftAPSettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void tap(SwitchView view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
    }

    private static boolean isOpen(SwitchView view) throws Exception {
        Field open = SwitchView.class.getDeclaredField("open");
        open.setAccessible(true);
        return open.getBoolean(view);
    }

    /** The switch turns the hotspot on (Wi-Fi off, to be restored) and off (Wi-Fi back on). */
    @Test
    public void switchTurnsTheHotspotOnAndOffAndRestoresWifi() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // the Airkan service every Milink screen binds
        Intent airkanIntent = new Intent(app, AirkanService.class);
        IBinder binder = Robolectric.buildService(AirkanService.class, airkanIntent).create().get().onBind(airkanIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class), binder);
        Intent intent = new Intent("mitvassistant.intent.action.SOFTAP_SETTING").setPackage(app.getPackageName());
        ActivityController<SoftAPSettingActivity> controller = Robolectric.buildActivity(SoftAPSettingActivity.class,
                intent).setup();
        SoftAPSettingActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // the hotspot's name and password are the ones the base screen derives for it
        String ssid = ((TextView) screen.findViewById(R.id.softap_name_value)).getText().toString();
        String password = ((TextView) screen.findViewById(R.id.softap_password_value)).getText().toString();
        assertTrue(ssid, ssid.startsWith("ShenQi_"));
        assertEquals(8, password.length());

        SwitchView switchView = screen.findViewById(R.id.softap_switch_private);
        assertFalse(isOpen(switchView));
        tap(switchView, 10000);
        assertTrue(isOpen(switchView));
        assertFalse("Wi-Fi goes off for the hotspot", wifi.isWifiEnabled());
        assertTrue(WifiStateHolder.wifiNeedsRestore);

        // the AP state broadcast (now listened to) moves the switch when the hotspot goes off
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isOpen(switchView));

        tap(switchView, 10000);
        tap(switchView, -10000);
        assertFalse(isOpen(switchView));
        assertTrue("Wi-Fi is back on", wifi.isWifiEnabled());
        assertFalse(WifiStateHolder.wifiNeedsRestore);
        controller.pause().stop().destroy();
    }
}
