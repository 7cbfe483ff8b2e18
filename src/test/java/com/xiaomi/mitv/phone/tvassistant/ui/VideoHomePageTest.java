package com.xiaomi.mitv.phone.tvassistant.ui;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.mitv.phone.tvassistant.MainActivityV2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ViewPagerEx;
import com.xiaomi.miot.store.ui.MiotStoreMainActivity;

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

/** The video home (the home screen's default tab) from the cloud stand-ins, cached for the next start. */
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

    /** Taps a page of the banner pager as the user sees it: what the store was opened on. */
    private static String storeOpenedFromBanner(MainActivityV2 home, ViewPagerEx pager, int page) {
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the start opened
        }
        ((View) pager.getAdapter().instantiateItem(new FrameLayout(home), page)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(MiotStoreMainActivity.class.getName(), store.getComponent().getClassName());
        return store.getDataString();
    }

    @Test
    public void homeHasBannersChannelsPicksTheShopBannersAndTheThirdPartyChannelAndIsCached() throws Exception {
        MainActivityV2 home = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        final VideoHomePage page = ReflectionHelpers.getField(home, "videoPage");
        final File cache = new File(home.getFilesDir(), "mainPage2.json");
        assertTrue("home loaded and cached", until(() -> cache.exists()
                && field(page, "homeData", "channels") != null && !field(page, "homeData", "channels").isEmpty()));
        assertEquals(2, field(page, "homeData", "banners").size());
        assertTrue("today's picks", !field(page, "homeData", "programs").isEmpty());
        assertTrue("third-party channel", until(() -> field(page, "tvMoreChannel", "medias") != null));
        // the shop's banners merged as the config says (count 2, order [1,0]): the second after the first banner, the first last
        ViewPagerEx banners = ReflectionHelpers.getField(page, "bannerPager");
        assertTrue("shop banners merged", until(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 4));
        assertEquals("http://store.example/shop/item/1002", storeOpenedFromBanner(home, banners, 1));
        assertEquals("http://store.example/shop/item/1001", storeOpenedFromBanner(home, banners, 3));
        int channels = field(page, "homeData", "channels").size();

        // the next start, with the cloud down: the cached home is shown
        MediaApi.down = true;
        VideoHomePage next = new VideoHomePage(home);
        next.loadHomeData();
        assertTrue("home from the cache", until(() -> field(next, "homeData", "channels") != null));
        assertEquals(channels, field(next, "homeData", "channels").size());
    }

    @Test
    public void categoriesTappedBeforeTheHomeIsLoadedOpenNothing() {
        MainActivityV2 host = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        VideoHomePage page = new VideoHomePage(host);   // its home not loaded yet
        while (shadowOf(host).getNextStartedActivity() != null) {
            // what the start opened
        }
        View header = ReflectionHelpers.getField(page, "headerView");
        header.findViewById(R.id.short_cut_sort).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
