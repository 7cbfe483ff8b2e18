package com.xiaomi.mitv.phone.tvassistant.ui;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.mitv.phone.tvassistant.MainActivityV2;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.cloud.MediaApi;

/** Job 1: the video home (the home screen's default tab) from the cloud stand-in, cached for the next start. */
@RunWith(RobolectricTestRunner.class)
public class VideoHomePageTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        env.setUp();
    }

    @After
    public void tearDown() {
        MediaApi.down = false;
        env.tearDown();
    }

    private static List<?> field(Object target, String home, String list) {
        Object data = ReflectionHelpers.getField(target, home);
        return data == null ? null : (List<?>) ReflectionHelpers.getField(data, list);
    }

    @Test
    public void homeHasBannersChannelsPicksAndTheThirdPartyChannelAndIsCached() throws Exception {
        MainActivityV2 home = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        final VideoHomePage page = ReflectionHelpers.getField(home, "videoPage");
        final File cache = new File(home.getFilesDir(), "mainPage2.json");
        assertTrue("home loaded and cached", until(() -> cache.exists()
                && field(page, "homeData", "channels") != null && !field(page, "homeData", "channels").isEmpty()));
        assertEquals(2, field(page, "homeData", "banners").size());
        assertTrue("today's picks", !field(page, "homeData", "programs").isEmpty());
        assertTrue("third-party channel", until(() -> field(page, "tvMoreChannel", "medias") != null));
        int channels = field(page, "homeData", "channels").size();

        // the next start, with the cloud down: the cached home is shown
        MediaApi.down = true;
        VideoHomePage next = new VideoHomePage(home);
        next.loadHomeData();
        assertTrue("home from the cache", until(() -> field(next, "homeData", "channels") != null));
        assertEquals(channels, field(next, "homeData", "channels").size());
    }
}
