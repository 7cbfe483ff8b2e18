package com.xiaomi.mitv.phone.tvassistant.ui;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.tvassistant.MainActivityV2;
import com.xiaomi.mitv.phone.tvassistant.MiboxRCActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.PagerViewV3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** Jobs 1 and 3 on the home screen's app tab: the TV's installed apps, the catalogue's banners and picks. */
@RunWith(RobolectricTestRunner.class)
public class AppPageTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        env.setUp();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    @Test
    public void installedAppsOfTheTvAreListedAndOpenedAndTheCatalogueIsShownAndCached() throws Exception {
        MainActivityV2 home = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        RcTestEnv.connect(home);
        Field pager = MainActivityV2.class.getDeclaredField("pagerView");
        pager.setAccessible(true);
        ((PagerViewV3) pager.get(home)).setCurPage(3); // the app tab
        final AppPage page = (AppPage) find(home.getWindow().getDecorView(), AppPage.class);
        assertNotNull("the app tab is loaded", page);
        final GridView installed = (GridView) page.findViewById(R.id.installed_app_gridview);

        // the TV's apps from its 6095 getinstalledapp
        assertTrue(RcTestEnv.until(() -> installed.getAdapter() != null && installed.getAdapter().getCount() > 0
                && JsonStorage.readJsonFile(home, "cached_app.json") != null));
        assertEquals(TvStandIn.STATE.apps.list().size(),
                JsonStorage.readJsonFile(home, "cached_app.json").getJSONArray("AppInfo").length());
        int weather = -1;
        for (int i = 0; i < installed.getAdapter().getCount(); i++) {
            if ("com.example.tv.weather".equals(((AppEntry) installed.getAdapter().getItem(i)).packageName)) weather = i;
        }
        assertTrue("TV Weather is listed", weather >= 0);
        assertTrue("the UDT link is up", RcTestEnv.until(() -> home.getUdtManager().isUdtCtrlConnect()));
        shadowOf(home).clearNextStartedActivities();
        installed.performItemClick(installed.getAdapter().getView(weather, null, installed), weather, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MiboxRCActivity.class.getName(), started.getComponent().getClassName());
        assertTrue("opened on the TV", RcTestEnv.until(() -> "com.example.tv.weather".equals(TvStandIn.STATE.topPackage)));

        // the catalogue's banners and recommended games, kept for the next start
        assertTrue(RcTestEnv.until(() -> JsonStorage.readJsonFile(home, "cached_app_banner.json") != null
                && JsonStorage.readJsonFile(home, "cached_recommend_app.json") != null));
        ViewGroup games = (ViewGroup) page.findViewById(R.id.recommend_game_layout);
        TextView firstGame = (TextView) games.findViewById(R.id.app_name_text);
        assertNotNull(firstGame);
        assertEquals(JsonStorage.readJsonFile(home, "cached_recommend_app.json").getJSONArray("data").getJSONObject(0)
                .getJSONArray("apps").getJSONObject(0).getString("name"), firstGame.getText().toString());
    }
}
