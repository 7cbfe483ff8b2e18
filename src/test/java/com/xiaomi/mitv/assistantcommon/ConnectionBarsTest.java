package com.xiaomi.mitv.assistantcommon;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.airkan.http.HttpService;
import com.evlerio.airkan.phone.AirkanClientService;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.FloatingBottomBarPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The connection bar of CheckConnectingMilinkActivity and the play bar of VideoMilinkActivity2, on the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionBarsTest {

    public static class Screen extends VideoMilinkActivity2 {
        FloatingBottomBarPopup bar() {
            return getFloatingBar();
        }

        String title() {
            return ((TextView) bar().getContentView().findViewById(R.id.popup_floating_title_textview)).getText().toString();
        }

        String subtitle() {
            return ((TextView) bar().getContentView().findViewById(R.id.popup_floating_subtitle_textview)).getText().toString();
        }
    }

    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        env.setUp();
    }

    @After
    public void tearDown() {
        TvStandIn.STATE.topPackage = "com.xiaomi.tv.desktop";
        TvStandIn.STATE.topClass = "com.xiaomi.tv.desktop.HomeActivity";
        TvStandIn.STATE.playingMediaId = -1;
        env.tearDown();
    }

    @Test
    public void theConnectionBarShowsTheLinkAndTheTitleOfWhatTheTvPlays() throws Exception {
        TvStandIn.STATE.topPackage = "com.xiaomi.mitv.player";
        TvStandIn.STATE.topClass = "com.xiaomi.mitv.player.PlayerActivity";
        TvStandIn.STATE.playingMediaId = 5002;
        TvStandIn.STATE.playingName = "Kitchen Stories";
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        RcTestEnv.connect(screen);
        assertTrue("the bar shows what plays", until(() -> screen.bar().getStatus() == 60));
        assertEquals(TvStandIn.STATE.name, screen.title());
        assertTrue(screen.subtitle(), screen.subtitle().contains("Kitchen Stories"));
    }

    @Test
    public void thePlayBarPausesResumesAndSeeksWhatWasCastWithItsProgress() throws Exception {
        // the system's part: the phone on Wi-Fi at 127.0.0.1, the Airkan client and the phone's file server bindable;
        // then the player opened as the home screen (MainActivityV2) opens it at the app's start
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ServiceController<AirkanClientService> airkan = Robolectric.buildService(AirkanClientService.class).create();
        ServiceController<HttpService> http = Robolectric.buildService(HttpService.class).create();
        offer(app, "evlerio.airkan.phone.aidl.IAirkanClientService.tvassistant", airkan.get());
        offer(app, "evlerio.airkan.http.aidl.IHttpService.tvassistant", http.get());
        ((AssistantCommonApplication) app).getController().init();
        try {
            playBar();
        } finally {
            ((AssistantCommonApplication) app).getController().getPhoneClient().close();
            http.get().onUnbind(new Intent());
            airkan.destroy();
            http.destroy();
        }
    }

    private void offer(Application app, String action, Service service) {
        Intent intent = DeviceHelper.resolveServiceIntent(app, new Intent(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private void playBar() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        RcTestEnv.connect(screen);
        File clip = new File(screen.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[4096]);
        screen.playVideo(screen, "clip", 0, Uri.fromFile(clip));
        assertTrue("the TV plays it", until(() -> TvStandIn.STATE.airkanPlaying && "clip".equals(TvStandIn.STATE.airkanTitle)));

        VideoPlayingInfoManager controller = ((AssistantCommonApplication) screen.getApplication()).getController();
        assertTrue("the phone knows it plays", until(controller::isPlaying));
        screen.bar().getPlayButton().performClick();
        assertTrue("paused", until(() -> TvStandIn.STATE.airkanPaused));
        screen.bar().getPlayButton().performClick();
        assertTrue("resumed", until(() -> !TvStandIn.STATE.airkanPaused));

        // dragged to the middle: the TV seeks there, and the bar shows the TV's position
        SeekBar bar = (SeekBar) screen.bar().getPlayProgress();
        SeekBar.OnSeekBarChangeListener drag = controller.getSeekBarListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 500, true);
        drag.onStopTrackingTouch(bar);
        assertTrue("seeked", until(() -> TvStandIn.STATE.airkanPosition == TvStandIn.STATE.airkanDuration / 2));
        assertTrue("progress", until(() -> bar.getProgress() == 500));
    }
}
