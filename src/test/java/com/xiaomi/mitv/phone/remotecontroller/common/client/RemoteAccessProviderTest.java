package com.xiaomi.mitv.phone.remotecontroller.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.passport.accountmanager.f;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudStandIn;
import standin.cloud.RemoteRelayApi;

/** The cloud remote (RemoteAccessProvider over RemoteClientManager) through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessProviderTest {

    private Activity activity;
    private final RemoteAccessProvider provider = RemoteAccessProvider.getInstance();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private static String key(String mac) {
        ParcelDeviceData tv = new ParcelDeviceData();
        tv.mac = mac;
        return RcSettings.deviceKey(tv);
    }

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider.setAppContext(activity);
        f.a(activity).a("com.xiaomi", null, null, null, activity, null, null);
    }

    @After
    public void tearDown() {
        f.a(activity).a(f.a(activity).d(), null, null);
        provider.setStatusListener(null);
        provider.setJsonListener(null);
    }

    @Test
    public void keysRenamesStatusAndDeviceListGoThroughTheRelay() throws Exception {
        String tv = key("02:00:00:00:06:00");
        RemoteRelayApi.COMMANDS.clear();
        provider.sendKeyEvent(activity, tv, KeyEvent.KEYCODE_HOME);
        for (int i = 0; i < 100 && RemoteRelayApi.COMMANDS.isEmpty(); i++) Thread.sleep(50);
        assertTrue(RemoteRelayApi.COMMANDS.toString(),
                RemoteRelayApi.COMMANDS.get(0).matches(tv + " sendKeyEventDownAndUp \\[\\d+,3\\]"));

        provider.modifyDeviceName(activity, tv, "Kitchen TV", results::add);
        assertEquals("modify name success", results.poll(5, TimeUnit.SECONDS));

        provider.setStatusListener(results::add);
        provider.fetchRemoteStatus(activity, tv);
        assertEquals("\u6b63\u5728\u64ad\u653e\uff1aBig Buck Bunny", results.poll(5, TimeUnit.SECONDS));

        BlockingQueue<JSONObject> lists = new LinkedBlockingQueue<>();
        provider.setJsonListener(lists::add);
        provider.fetchInfo();
        JSONObject list = lists.poll(5, TimeUnit.SECONDS);
        assertNotNull(list);
        assertEquals(0, list.getInt("status"));
        assertEquals(tv, list.getJSONArray("data").getJSONObject(0).getString("deviceId"));
        assertEquals(false, list.getJSONArray("data").getJSONObject(1).getBoolean("online"));
    }

    @Test
    public void anOfflineTvOrNoAccountGivesAFailedResult() throws Exception {
        provider.modifyDeviceName(activity, key("02:00:00:00:07:00"), "Bedroom", r -> results.add(String.valueOf(r)));
        assertEquals("null", results.poll(5, TimeUnit.SECONDS));

        provider.setStatusListener(results::add);
        provider.fetchRemoteStatus(activity, key("02:00:00:00:07:00"));
        assertNull(results.poll(1, TimeUnit.SECONDS));

        f.a(activity).a(f.a(activity).d(), null, null);
        provider.modifyDeviceName(activity, key("02:00:00:00:06:00"), "Kitchen TV", r -> results.add(String.valueOf(r)));
        assertEquals("null", results.poll(5, TimeUnit.SECONDS));
    }
}
