package com.fenrerex.assistant.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.evlerio.mdnssd.listener.ListenService;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.fenrerex.assistant.video.data.VideoUtilsTest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.AssistantCommonApplication;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The video screens started as the app starts them, against the cloud and TV stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistantCommonApplication.class)
public class VideoScreensTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        CloudStandIn.start();
        TvStandIn.start();
    }

    @Before
    public void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        Intent mdnsIntent = new Intent(VideoUtilsTest.MDNS_ACTION);
        bindable(app, VideoUtilsTest.MDNS_ACTION, ListenService.class, Robolectric.buildService(ListenService.class, mdnsIntent).create().get().onBind(mdnsIntent));
        Intent rcIntent = new Intent(VideoUtilsTest.RC_ACTION);
        bindable(app, VideoUtilsTest.RC_ACTION, RCClientService.class, Robolectric.buildService(RCClientService.class, rcIntent).create().get().onBind(rcIntent));
        Intent airkanIntent = new Intent(app, AirkanService.class);
        IBinder airkan = Robolectric.buildService(AirkanService.class, airkanIntent).create().get().onBind(airkanIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class), airkan);
    }

    private void bindable(Application app, String action, Class<?> service, IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    @Test
    public void thirdPartyHomeListsMoviesAndSeries() throws Exception {
        final TVMoreActivity activity = start(TVMoreActivity.class, new Intent().putExtra("title", "电视猫"));
        final ListView list = (ListView) activity.findViewById(R.id.video_listview);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals(android.view.View.VISIBLE, list.getVisibility());
    }
}
