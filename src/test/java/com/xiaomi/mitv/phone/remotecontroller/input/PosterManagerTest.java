package com.xiaomi.mitv.phone.remotecontroller.input;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The poster of what the TV plays: UDT top package and share info, media detail from the cloud, the image. */
@RunWith(RobolectricTestRunner.class)
public class PosterManagerTest {

    public static class Screen extends MilinkActivity {
    }

    /** The last poster callback. */
    static class Result implements PosterManager.PosterCallback {
        volatile boolean done;
        volatile Bitmap[] posters;
        volatile MediaDetailInfo info;

        public void onPosterReady(Bitmap[] posters, MediaDetailInfo info, boolean hasBullet) {
            this.posters = posters;
            this.info = info;
            done = true;
        }

        public void onTvStatusChanged(JSONObject status) {
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("poster callback", done);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        CloudStandIn.start();
        Intent intent = new Intent(app, AirkanService.class);
        IBinder binder = Robolectric.buildService(AirkanService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class), binder);
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        UDTClientManager udt = screen.getUdtManager();
        udt.createConnections(TypeConverter.ipToInt("127.0.0.1"));
        for (int i = 0; i < 100 && !udt.isUdtCtrlConnect(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(udt.isUdtCtrlConnect());
    }

    @Test
    public void thePosterOfWhatTheTvPlaysIsLoaded() throws Exception {
        TvStandIn.STATE.topPackage = "com.xiaomi.mitv.player";
        TvStandIn.STATE.topClass = "com.xiaomi.mitv.player.PlayerActivity";
        TvStandIn.STATE.playingMediaId = 5002;
        TvStandIn.STATE.playingName = "Kitchen Stories";
        try {
            Result result = new Result();
            new PosterManager(screen).requestPoster(result);
            result.await();
            assertTrue(result.info.getMediaInfo().getMediaName().startsWith("Kitchen Stories"));
            assertNotNull(result.posters);
            assertNotNull(result.posters[0]);
            assertNotNull(result.posters[1]);
        } finally {
            TvStandIn.STATE.topPackage = "com.xiaomi.tv.desktop";
            TvStandIn.STATE.topClass = "com.xiaomi.tv.desktop.HomeActivity";
            TvStandIn.STATE.playingMediaId = -1;
        }
    }

    @Test
    public void noPosterWhenTheTvShowsNoPlayer() throws Exception {
        Result result = new Result();
        new PosterManager(screen).requestPoster(result);
        result.await();
        assertNull(result.posters);
        assertNull(result.info);
    }
}
