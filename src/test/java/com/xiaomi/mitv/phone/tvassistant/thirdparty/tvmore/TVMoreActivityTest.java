package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenrerex.assistant.video.data.VideoItemViews;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** A tap in the TV-More list on a TV that lacks the TV-More app offers to install it; nothing is launched. */
@RunWith(RobolectricTestRunner.class)
public class TVMoreActivityTest {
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

    private static View videoCell(View view) {
        if (view.getVisibility() == View.VISIBLE && view.getTag() instanceof VideoItemViews.VideoItemHolder
                && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = videoCell(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tapOnATvWithoutTheAppOffersTheInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TVMoreActivity screen = Robolectric.buildActivity(TVMoreActivity.class,
                new Intent(app, TVMoreActivity.class).putExtra("title", "电视猫")).setup().get();
        RcTestEnv.connect(screen);
        final ListView list = (ListView) screen.findViewById(com.fenrerex.assistant.video.R.id.video_listview);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        // an earlier test may have installed TV-More on the TV stand-in: this TV lacks it, and the app knows
        TvStandIn.STATE.apps.uninstall("com.moretv.android");
        ThirdPartyAppUtils.INSTANCE.refreshInstalledAppList();
        assertTrue(until(() -> !ThirdPartyAppUtils.INSTANCE.isInstalled("com.moretv.android")));
        TvStandIn.STATE.lastIntent = null;
        videoCell(list.getAdapter().getView(0, null, list)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("install offered: " + dialog, dialog instanceof AppInstallDialog);
        assertEquals(null, TvStandIn.STATE.lastIntent);
    }

    /** The list of the category screen's page (tab) i. */
    private static ListView page(TVMoreCategoryActivity screen, int i) {
        android.support.v4.app.Fragment page = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + com.fenrerex.assistant.video.R.id.video_categrory_pager + ":" + i);
        return page == null || page.getView() == null ? null
                : (ListView) page.getView().findViewById(com.fenrerex.assistant.video.R.id.video_categrory_activity_video_view);
    }

    private static String name(ListView list, int row) {
        return ((com.fenrerex.assistant.video.model.VideoInfo) list.getAdapter().getItem(row)).getName();
    }

    @Test
    public void categoryListsAndPagesItsProgramsByTabAndATapOffersTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TVMoreActivity home = Robolectric.buildActivity(TVMoreActivity.class,
                new Intent(app, TVMoreActivity.class).putExtra("title", "电视猫")).setup().get();
        RcTestEnv.connect(home);
        final ListView groups = (ListView) home.findViewById(com.fenrerex.assistant.video.R.id.video_listview);
        assertTrue(until(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2));
        groups.getAdapter().getView(0, null, groups).findViewById(com.fenrerex.assistant.video.R.id.bottom_button).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();

        TVMoreCategoryActivity screen = Robolectric.buildActivity(TVMoreCategoryActivity.class, intent).setup().get();
        RcTestEnv.connect(screen);
        assertTrue("the first page of 院线大片", until(() -> page(screen, 0) != null && page(screen, 0).getAdapter().getCount() > 30));
        ListView hot = page(screen, 0);
        assertEquals("阿凡达", name(hot, 0));
        hot.setSelection(29); // scrolled to its last program
        assertTrue("the next page", until(() -> hot.getAdapter().getCount() > 32));
        assertEquals("电影32", name(hot, 31));

        ViewGroup tabs = (ViewGroup) screen.findViewById(com.fenrerex.assistant.video.R.id.category_list_layout);
        tabs.getChildAt(1).performClick();
        assertTrue("亿元票房 shown", until(() -> page(screen, 1) != null && page(screen, 1).getAdapter().getCount() > 1));
        assertEquals("战狼2", name(page(screen, 1), 0));

        TvStandIn.STATE.apps.uninstall("com.moretv.android");
        ThirdPartyAppUtils.INSTANCE.refreshInstalledAppList();
        assertTrue(until(() -> !ThirdPartyAppUtils.INSTANCE.isInstalled("com.moretv.android")));
        TvStandIn.STATE.lastIntent = null;
        page(screen, 1).getAdapter().getView(0, null, page(screen, 1)).performClick();
        assertTrue("install offered", ShadowDialog.getLatestDialog() instanceof AppInstallDialog);
        assertEquals(null, TvStandIn.STATE.lastIntent);
    }
}
