package com.fenrerex.assistant.video.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.evlerio.mdnssd.listener.ListenService;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** Playing a catalogue video and opening a third-party app on the TV stand-in (social RPC sendIntent). */
@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {
    public static final String RC_ACTION = "com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant";
    public static final String MDNS_ACTION = "evlerio.mdnssd.listener.aidl.IListenService.tvassistant";
    private final Application app = RuntimeEnvironment.getApplication();
    private static AirkanClient client;

    @Before
    public void connect() throws Exception {
        TvStandIn.start();
        CloudStandIn.start();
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
        AssistantDelegate.getInstance(app).acquire();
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

    @Test
    public void playsAnEpisodeOnTheTvAndRemembersIt() throws Exception {
        VideoInfo video = new VideoInfo();
        video.setId(1001);
        video.setName("长安十二时辰");
        video.setSrc("mitv");
        TvStandIn.STATE.lastIntent = null;
        assertTrue(VideoUtils.playVideo(app, video, 2, "mitv://play?id=1001&ci=2", 0));
        assertTrue("the TV got the play request", until(() -> TvStandIn.STATE.lastIntent != null));
        JSONArray args = new JSONArray(TvStandIn.STATE.lastIntent);
        assertEquals(VideoUtils.ACTION_PLAY, args.getString(0));
        JSONObject extra = new JSONObject(args.getString(1));
        assertEquals(1001, extra.getLong("mediaid"));
        assertEquals(2, extra.getInt("ci"));
        assertEquals("mitv://play?id=1001&ci=2", extra.getString("intent"));
        assertEquals(2, CurrentCiHelper.getCurrentCi(app, 1001));
    }

    @Test
    public void opensTheThirdPartyAppAtTheVideo() throws Exception {
        TvStandIn.STATE.lastIntent = null;
        assertTrue(VideoUtils.launchThirdPartyApp(app, "mh03", "tvmore", "星际穿越", "movie"));
        assertTrue(until(() -> TvStandIn.STATE.lastIntent != null));
        JSONObject extra = new JSONObject(new JSONArray(TvStandIn.STATE.lastIntent).getString(1));
        assertEquals("com.moretv.android", extra.getString("package"));
        assertEquals("mh03", extra.getString("id"));
    }
}
