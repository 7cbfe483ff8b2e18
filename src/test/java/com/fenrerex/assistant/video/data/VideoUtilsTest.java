package com.fenrerex.assistant.video.data;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** Playing a catalogue video and opening a third-party app on the TV stand-in (social RPC sendIntent). */
@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void connect() throws Exception {
        CloudStandIn.start();
        env.setUp();
        AssistantDelegate.getInstance(app).acquire();
        AirkanClient client = env.client();
        assertTrue(until(client::isReady));
        client.setDeviceActive("127.0.0.1", false);
        assertTrue("connected to the TV", until(client::isConnected));
    }

    @After
    public void tearDown() {
        env.tearDown();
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
