package com.xiaomi.mitv.phone.tvassistant.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.passport.accountmanager.f;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudStandIn;

/** The screenshots tab of the home screen: the feed's topic banner, its latest and hottest screenshots, new replies. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotHomeViewTest {
    private Activity home;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        home = Robolectric.buildActivity(Activity.class).setup().get();
        f.a(home).a("com.xiaomi", null, null, null, home, null, null);   // user 1001
    }

    @After
    public void tearDown() {
        f.a(RuntimeEnvironment.getApplication()).a(f.a(RuntimeEnvironment.getApplication()).d(), null, null);
    }

    private static String firstTitle(ScreenShotHomeView view, int channel) {
        View row = view.getAdapter().getView(channel + 1, null, view);   // after the banner header
        return ((TextView) row.findViewById(R.id.ss_title)).getText().toString();
    }

    /** The subject of the feed's first screenshot, newest or most liked (other tests may have posted or liked). */
    private static String firstOfFeed(boolean byLikes) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        ScreenShotDataRetriever.fetchShareList(RuntimeEnvironment.getApplication(), null, 1, 0, byLikes, null,
                (code, data) -> answer.set(String.valueOf(data)));
        assertTrue(RcTestEnv.until(() -> answer.get() != null));
        return new JSONObject(answer.get()).getJSONObject("data").getJSONArray("docs").getJSONObject(0).getString("subject");
    }

    @Test
    public void showsBannerLatestHottestAndNewReplies() throws Exception {
        ScreenShotHomeView view = new ScreenShotHomeView(home);
        home.setContentView(view);
        view.refresh();   // MainActivityV2.onResume

        TopicsPager banner = view.findViewById(R.id.banner_topics);
        assertTrue("banner", RcTestEnv.until(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2));
        assertTrue("channels", RcTestEnv.until(() -> !firstTitle(view, 0).isEmpty() && !firstTitle(view, 1).isEmpty()));
        assertEquals("最新截屏秀", ((TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.title_textview)).getText().toString());
        assertEquals(firstOfFeed(false), firstTitle(view, 0));
        assertEquals(firstOfFeed(true), firstTitle(view, 1));

        // 1002 commented on 1001's s1: the replies shortcut says so
        TextView replies = view.findViewById(R.id.short_cut_replies);
        assertTrue(RcTestEnv.until(() -> replies.getText().toString().startsWith("新回复(")));
    }
}
