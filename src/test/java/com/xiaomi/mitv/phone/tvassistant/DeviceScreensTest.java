package com.xiaomi.mitv.phone.tvassistant;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.DeviceManageWidgetV4;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.IpInputPopup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.tv.TvStandIn;

/**
 * The screens that find TVs and manage the known ones, with discovery, the RC client and the Airkan
 * service bound as the app binds them (AssistantDelegate binds Airkan first, with binders on).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        // the scanning animation restarts itself: frames only when the test moves the clock
        ShadowChoreographer.setPaused(true);
        // the first bind of the app's session (AssistantDelegate.bindAirkanService) sets binders on
        Bundle bundle = new Bundle();
        bundle.putBoolean("support_binder", true);
        bundle.putBoolean("autoconnect", true);
        bundle.putString("extra", "{\"clientid\":\"test\"}");
        env.setUp(bundle);
        // the app's session (AssistantDelegate) is a singleton that outlives a test: the Application opens a fresh one
        Field instance = AssistantDelegate.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    static List<ParcelDeviceData> binders(MilinkActivity screen) {
        return binders(screen.getDeviceManager());
    }

    static List<ParcelDeviceData> binders(DeviceManager devices) {
        ArrayList<ParcelDeviceData> list = new ArrayList<>();
        devices.queryBinders(list);
        return list;
    }

    /**
     * The scanning screen lists a TV that discovery found and the phone doesn't know; choosing it makes it a
     * known TV and connects it. A phone that knows no TV makes the first TV found a known TV by itself
     * (AirkanService.autoAddBinderIfNeeded), and the scanning screen leaves known TVs out: here the user had removed it.
     */
    @Test
    public void scanningListsTheTvAndChoosingItAddsAndConnectsIt() throws Exception {
        DeviceManager session = env.client().getDeviceManager();
        assertTrue("found and known by itself", until(() -> !binders(session).isEmpty()));
        session.removeBinder(TvStandIn.STATE.mac);
        assertTrue(binders(session).isEmpty());
        ActivityController<ScanningDeviceActivityV4> controller = Robolectric.buildActivity(ScanningDeviceActivityV4.class).setup();
        ScanningDeviceActivityV4 screen = controller.get();
        ListView list = screen.findViewById(R.id.activity_scanning_result_listview);
        assertTrue("the TV is listed", until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        ParcelDeviceData tv = (ParcelDeviceData) list.getAdapter().getItem(0);
        assertEquals(TvStandIn.STATE.name, tv.name);
        TextView count = screen.findViewById(R.id.activity_scanning_devices_v4_listheader_device_count_textview);
        assertEquals("找到1个设备", count.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_scanning_devices_v4_result_group).getVisibility());

        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        assertTrue(screen.isFinishing());
        assertTrue("a known TV now", until(() -> !binders(screen).isEmpty()));
        assertEquals(TvStandIn.STATE.mac, binders(screen).get(0).mac);
        // back on a screen with the floating bar, its device check (refreshBinders) finds the known TV on the network and connects it
        screen.getDeviceManager().refreshBinders(true);
        assertTrue("connected", until(() -> screen.isConnected() && screen.getSelectedDevice() != null));
        assertEquals(TvStandIn.STATE.mac, screen.getSelectedDevice().mac);
        // listed no more: it is known
        controller.pause().resume();
        assertTrue(until(() -> list.getAdapter().getCount() == 0));
    }

    /**
     * The address typed in the IP popup of the scanning screen (V42, the one with the IP entry)
     * makes that TV a known TV and connects it; an empty or malformed address is refused.
     */
    @Test
    public void ipEntryAddsAndConnectsTheTvAtTheAddressAndRefusesBadOnes() throws Exception {
        // a TV on the network that the phone doesn't know (the user had removed the one the app made known by itself)
        DeviceManager session = env.client().getDeviceManager();
        assertTrue("found and known by itself", until(() -> !binders(session).isEmpty()));
        session.removeBinder(TvStandIn.STATE.mac);
        // the IP entry is offered on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ScanningDeviceActivityV42 screen = Robolectric.buildActivity(ScanningDeviceActivityV42.class).setup().get();
        assertTrue(until(() -> screen.getDeviceManager() != null));
        screen.findViewById(R.id.activity_scanning_devices_input_ip_textview).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof IpInputPopup && popup.isShowing());
        EditText input = popup.getContentView().findViewById(R.id.popup_ip_input_edittext);
        View ok = popup.getContentView().findViewById(R.id.popup_ip_input_ok_textview);
        for (String bad : new String[] {"", "  ", "127.0.0", "127.0.0.256", "tv.local", "1.2.3.4.5"}) {
            input.setText(bad);
            ok.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bad, popup.isShowing());
            assertEquals(bad, "IP 地址格式不正确", ShadowToast.getTextOfLatestToast());
        }

        input.setText("127.0.0.1");
        ok.performClick();
        assertTrue(!popup.isShowing());
        assertTrue("added", until(() -> ("设备添加成功： " + TvStandIn.STATE.name).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue("connected", until(() -> screen.isConnected() && screen.getSelectedDevice() != null));
        assertEquals("127.0.0.1", screen.getSelectedDevice().address);
        assertEquals(TvStandIn.STATE.mac, screen.getSelectedDevice().mac);
        ArrayList<ParcelDeviceData> known = new ArrayList<>();
        screen.getDeviceManager().queryBinders(known);
        assertEquals(1, known.size());
        assertEquals(TvStandIn.STATE.mac, known.get(0).mac);
        assertTrue(until(screen::isFinishing));
    }

    /** An address where nothing answers on the RC port: code -1, nothing connected. */
    @Test
    public void ipPopupReportsAnUnreachableAddress() throws Exception {
        ScanningDeviceActivityV4 screen = Robolectric.buildActivity(ScanningDeviceActivityV4.class).setup().get();
        List<String> results = new CopyOnWriteArrayList<>();
        IpInputPopup popup = new IpInputPopup(screen, new IpInputPopup.IpInputListener() {
            public void onSuccess(ParcelDeviceData result) { results.add("ok"); }
            public void onFailure(int code) { results.add("fail " + code); }
        });
        popup.show(screen.getWindow().getDecorView());
        ((EditText) popup.getContentView().findViewById(R.id.popup_ip_input_edittext)).setText("127.0.0.9");
        popup.getContentView().findViewById(R.id.popup_ip_input_ok_textview).performClick();
        assertTrue(until(() -> !results.isEmpty()));
        assertEquals("[fail -1]", results.toString());
    }

    static List<ParcelDeviceData> discovered(MilinkActivity screen) throws InterruptedException {
        List<ParcelDeviceData> found = new ArrayList<>();
        assertTrue("discovered", until(() -> {
            found.clear();
            try {
                screen.getDeviceManager().queryDevices(found);
            } catch (Exception e) {
                return false;
            }
            return !found.isEmpty();
        }));
        return found;
    }

    /**
     * Device management lists the known TV, renames it through the TV's HTTP API (6095, signed), opens the
     * remote for the connected one once out of edit mode (it opens in edit mode, where taps do nothing), and deletes it.
     */
    @Test
    public void managementRenamesOpensAndDeletesTheKnownTv() throws Exception {
        String name = TvStandIn.STATE.name;
        DeviceManagementActivityV4 screen = Robolectric.buildActivity(DeviceManagementActivityV4.class).setup().get();
        String mac = discovered(screen).get(0).mac; // the list first: the screen's Airkan link is bound by then
        screen.getDeviceManager().addBinder(mac);
        screen.getDeviceManager().refreshBinders(true);
        assertTrue("connected", until(screen::isConnected));
        GridView grid = screen.findViewById(R.id.activity_device_management_device_gridview);
        // the device check marks the known TV online once it answers (as often as the floating bar's icon is tapped)
        assertTrue("known and online", until(() -> {
            boolean online = binders(screen).size() == 1 && binders(screen).get(0).online == 1;
            if (!online) {
                screen.getDeviceManager().refreshBinders(true);
            }
            return online;
        }));
        screen.updateDeviceList();
        assertTrue("the TV and the add button", until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        DeviceManageWidgetV4 widget = screen.findViewById(R.id.activity_device_management_v4_devicemanage_widget);

        try {
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.my_device_gridview_item_edit_imageview).performClick();
            assertTrue(widget.isShowing());
            ((EditText) widget.findViewById(R.id.edit_rename_device_edittext)).setText("Bedroom TV");
            widget.findViewById(R.id.activity_device_management_delete_notice_buttons_ok_imageview).performClick();
            assertTrue("renamed", until(() -> "设备本地改名成功".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals("Bedroom TV", TvStandIn.STATE.name);
        } finally {
            TvStandIn.STATE.name = name;
        }

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("in edit mode a tap does nothing", null, shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.activity_device_management_edit_imageview).performClick();
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent remote = shadowOf(screen).getNextStartedActivity();
        assertEquals(MiboxRCActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(TvStandIn.STATE.mac, remote.getStringExtra("mac"));

        screen.findViewById(R.id.activity_device_management_edit_imageview).performClick();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.my_device_gridview_item_delete_imageview).performClick();
        widget.findViewById(R.id.activity_device_management_delete_notice_buttons_ok_imageview).performClick();
        assertTrue("deleted", until(() -> binders(screen).isEmpty() && grid.getAdapter().getCount() == 0));
    }

    /**
     * A known TV away from this network, on a Wi-Fi that the phone's last scan saw, is offered with "switch and
     * connect" (out of edit mode). The list is shown as the screen shows it, with the away TV in it.
     */
    @Test
    public void managementOffersToSwitchToTheWifiOfAnAwayTvThatIsInReach() throws Exception {
        DeviceManagementActivityV4 screen = Robolectric.buildActivity(DeviceManagementActivityV4.class).setup().get();
        discovered(screen); // the screen's Airkan link is bound by then
        ParcelDeviceData away = new ParcelDeviceData("Holiday TV", "_rc._tcp.local.", "10.0.0.9", "", 600, "02:00:00:00:07:00", "");
        away.ssid = "holiday";
        away.bssid = "02:00:00:00:0a:01";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.singletonList(ShadowScanResult.newInstance("holiday", away.bssid, "[WPA2-PSK-CCMP]", -50, 2437)));
        DeviceManagementActivityV4.DeviceItem item = new DeviceManagementActivityV4.DeviceItem();
        Field data = DeviceManagementActivityV4.DeviceItem.class.getDeclaredField("parcelData");
        data.setAccessible(true);
        data.set(item, away);
        Method show = DeviceManagementActivityV4.class.getDeclaredMethod("showDevices", List.class, List.class);
        show.setAccessible(true);
        show.invoke(screen, new ArrayList<>(), Collections.singletonList(item));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the screen's frames wait for the clock

        // the tap on it (the grid itself may have been refreshed since with the list of bound TVs, which is empty)
        GridView grid = screen.findViewById(R.id.activity_device_management_device_gridview);
        GridView shown = new GridView(screen);
        shown.setAdapter(new ArrayAdapter<>(screen, 0, Collections.singletonList(item)));
        screen.findViewById(R.id.activity_device_management_edit_imageview).performClick();
        grid.getOnItemClickListener().onItemClick(shown, null, 0, 0);
        DeviceManageWidgetV4 widget = screen.findViewById(R.id.activity_device_management_v4_devicemanage_widget);
        assertTrue(widget.isShowing());
    }

    /** The TV's side: once the hotspot screen is connected to a TV, the hotspot's credentials go to it (MilinkOperationManager). */
    @Test
    public void hotspotScreenSendsItsCredentialsToTheConnectedTv() throws Exception {
        TvStandIn.STATE.softAp = null;
        SoftAPSettingActivity screen = Robolectric.buildActivity(SoftAPSettingActivity.class).setup().get();
        String mac = discovered(screen).get(0).mac; // the list first: the screen's Airkan link is bound by then
        screen.getDeviceManager().addBinder(mac);
        screen.getDeviceManager().refreshBinders(true);
        assertTrue("connected", until(screen::isConnected));
        assertTrue("sent", until(() -> TvStandIn.STATE.softAp != null));
        JSONObject sent = new JSONObject(TvStandIn.STATE.softAp);
        assertEquals(((TextView) screen.findViewById(R.id.softap_name_value)).getText().toString(), sent.getString("ssid"));
        assertEquals(((TextView) screen.findViewById(R.id.softap_password_value)).getText().toString(), sent.getString("pwd"));
    }

    /** The actions other screens send open these screens. */
    @Test
    public void theActionsOfTheSendersOpenTheseScreens() {
        String[][] routes = {
                {"mitvassistant.intent.action.SCAN_DEVICE", ScanningDeviceActivityV4.class.getName()},
                {"mitvassistant.intent.action.DEVICEMANAGEMENT", "com.xiaomi.mitv.phone.tvassistant.DeviceManagementActivityV4"},
                {"mitvassistant.intent.action.SOFTAP_SETTING", "com.xiaomi.mitv.phone.tvassistant.SoftAPSettingActivity"},
        };
        for (String[] route : routes) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(new Intent(route[0]), 0);
            assertEquals(route[0], 1, found.size());
            assertEquals(route[0], route[1], found.get(0).activityInfo.name);
        }
    }
}
