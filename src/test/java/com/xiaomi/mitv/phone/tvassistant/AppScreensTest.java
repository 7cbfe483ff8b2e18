package com.xiaomi.mitv.phone.tvassistant;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.GridView;
import android.widget.TextView;

import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.phone.remotecontroller.ui.AppListView;
import com.xiaomi.mitv.phone.tvassistant.app.AppAllCategoryActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AcodeInputWidget;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppDetailView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;
import standin.tv.TvAppsHttp;
import standin.tv.TvAppsUdt;
import standin.tv.TvStandIn;

/** The app screens (jobs 2 to 7) against the TV and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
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

    /** The TV's apps managed: one uninstalled, another's cache cleared, and the list follows. */
    @Test
    public void manageUninstallsAndClearsCache() throws Exception {
        AppManageActivityV2 manage = Robolectric.buildActivity(AppManageActivityV2.class).setup().get();
        RcTestEnv.connect(manage);
        AppListViewV2 apps = (AppListViewV2) find(manage.getWindow().getDecorView(), AppListViewV2.class);
        assertTrue(RcTestEnv.until(() -> apps.getDataCount() > 0 && manage.getUdtManager().isUdtCtrlConnect()));
        AppInfo.AppOverview karaoke = null, weather = null;
        for (AppInfo.AppOverview app : apps.getData()) {
            if ("com.example.tv.karaoke".equals(app.getName())) karaoke = app;
            if ("com.example.tv.weather".equals(app.getName())) weather = app;
        }
        assertNotNull(karaoke);
        assertNotNull(weather);
        AppListItemView row = new AppListItemView(manage);
        apps.appCtrlBtnClickListener.onCtrlButtonClick(row, karaoke, 10, false); // uninstall
        assertTrue(RcTestEnv.until(() -> TvStandIn.STATE.apps.get("com.example.tv.karaoke") == null));
        final AppInfo.AppOverview uninstalled = karaoke;
        assertTrue("shown as installable", RcTestEnv.until(() -> uninstalled.getSdkVersion() == 9));
        TvStandIn.STATE.apps.get("com.example.tv.weather").put("cacheBytes", 4096);
        apps.appCtrlBtnClickListener.onCtrlButtonClick(new AppListItemView(manage), weather, 13, false); // clear cache
        assertTrue(RcTestEnv.until(() -> TvStandIn.STATE.apps.get("com.example.tv.weather").optLong("cacheBytes") == 0));
        TvStandIn.STATE.apps.install("com.example.tv.karaoke", "Karaoke", "3.0.0", 300, 20971520); // back for the other tests
    }

    /** An app the catalogue has newer (Chess Master 1.1 on the TV, 1.2 in the catalogue) is updated. */
    @Test
    public void manageUpdatesAnOutdatedApp() throws Exception {
        TvStandIn.STATE.apps.install("com.example.tv.chess", "Chess Master", "1.1", 11, 5242880);
        AppManageActivityV2 manage = Robolectric.buildActivity(AppManageActivityV2.class).setup().get();
        RcTestEnv.connect(manage);
        AppListViewV2 apps = (AppListViewV2) find(manage.getWindow().getDecorView(), AppListViewV2.class);
        AppInfo.AppOverview[] chess = new AppInfo.AppOverview[1];
        assertTrue("shown as updatable", RcTestEnv.until(() -> {
            for (AppInfo.AppOverview app : apps.getData()) if ("com.example.tv.chess".equals(app.getName())) chess[0] = app;
            return chess[0] != null && chess[0].getSdkVersion() == 11 && manage.getUdtManager().isUdtCtrlConnect();
        }));
        AppListItemView row = new AppListItemView(manage);
        row.setData(chess[0]);
        apps.appCtrlBtnClickListener.onCtrlButtonClick(row, chess[0], 11, false); // update
        assertTrue(RcTestEnv.until(() -> TvStandIn.STATE.apps.get("com.example.tv.chess").optInt("verCode") == 12));
        TvStandIn.STATE.apps.uninstall("com.example.tv.chess"); // not on the TV, as the other tests start
    }

    /** The list, reloaded on a change of the TV's apps, drops an app gone from the TV. */
    @Test
    public void manageListDropsAnAppGoneFromTheTv() throws Exception {
        TvStandIn.STATE.apps.install("com.example.tv.kids", "Kids Videos", "0.7", 7, 10485760);
        try {
            AppManageActivityV2 manage = Robolectric.buildActivity(AppManageActivityV2.class).setup().get();
            RcTestEnv.connect(manage);
            AppListViewV2 apps = (AppListViewV2) find(manage.getWindow().getDecorView(), AppListViewV2.class);
            assertTrue(RcTestEnv.until(() -> listed(apps, "com.example.tv.kids")));
            TvStandIn.STATE.apps.uninstall("com.example.tv.kids");
            AppOperationManager.getInstance().removeLocalApp("com.example.tv.kids"); // as an uninstall reports it
            assertTrue("dropped from the list", RcTestEnv.until(() -> !listed(apps, "com.example.tv.kids")));
        } finally {
            TvStandIn.STATE.apps.uninstall("com.example.tv.kids"); // not on the TV, as the other tests start
        }
    }

    private static boolean listed(AppListViewV2 apps, String pkg) {
        for (AppInfo.AppOverview app : apps.getData()) if (pkg.equals(app.getName())) return true;
        return false;
    }

    /** All categories, then one category's list. */
    @Test
    public void categoriesAndACategorysApps() throws Exception {
        AppAllCategoryActivity all = Robolectric.buildActivity(AppAllCategoryActivity.class).setup().get();
        GridView games = (GridView) all.findViewById(R.id.app_category_game_gridview);
        assertTrue(RcTestEnv.until(() -> games.getAdapter().getCount() == 1));
        assertEquals("游戏", ((TextView) all.findViewById(R.id.app_category_game_title)).getText().toString());
        games.performItemClick(games.getChildAt(0), 0, 0);
        Intent started = shadowOf(all).getNextStartedActivity();
        assertEquals(AppCategoryListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Games", started.getStringExtra("category_name"));

        AppCategoryListActivity list = Robolectric.buildActivity(AppCategoryListActivity.class, started).setup().get();
        RcTestEnv.connect(list); // the list loads once the TV link is ready (onAirkanReady)
        AppListView apps = (AppListView) find(list.getWindow().getDecorView(), AppListView.class);
        assertTrue(RcTestEnv.until(() -> apps.getDataCount() == 2)); // Karaoke and Chess Master
    }

    /** An app's detail opened by a VIEW URI: its data, screenshots and install state. */
    @Test
    public void detailFromAViewUri() throws Exception {
        TvStandIn.STATE.apps.uninstall("com.example.tv.chess"); // not on the TV
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mitvassistant://appdetail/104?package=com.example.tv.chess"));
        assertNotNull("the URI resolves to the detail", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0));
        AppDetailActivityV2 detail = Robolectric.buildActivity(AppDetailActivityV2.class, view).setup().get();
        assertTrue(RcTestEnv.until(() -> "Chess Master".equals(text(detail, R.id.app_name_text))
                && text(detail, R.id.app_content_info_text).length() > 0));
        assertEquals("安装", text(detail, R.id.app_control_button)); // not on the TV
        ScreenView shots = (ScreenView) detail.findViewById(R.id.app_detail_screentshot_pageview);
        assertTrue(((ViewGroup) shots.getChildAt(0)).getChildCount() > 0);
    }

    /** An app the TV has older than the catalogue (Kids Videos 0.5, 0.7 in the catalogue) is offered as an update on its detail. */
    @Test
    public void detailOffersTheUpdateOfAnOutdatedApp() throws Exception {
        TvStandIn.STATE.apps.install("com.example.tv.kids", "Kids Videos", "0.5", 5, 10485760);
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mitvassistant://appdetail/106?package=com.example.tv.kids"));
            AppDetailActivityV2 detail = Robolectric.buildActivity(AppDetailActivityV2.class, view).setup().get();
            RcTestEnv.connect(detail);
            assertTrue(RcTestEnv.until(() -> "更新".equals(text(detail, R.id.app_control_button))));
        } finally {
            TvStandIn.STATE.apps.uninstall("com.example.tv.kids"); // not on the TV, as the other tests start
        }
    }

    /** The catalogue searched by keyword; an empty keyword sends nothing. */
    @Test
    public void searchByKeywordAndEmptyRefused() throws Exception {
        SearchAppActivity search = Robolectric.buildActivity(SearchAppActivity.class).setup().get();
        AppListView results = search.resolveSourceType();
        search.showSearchResult("chess");
        assertTrue(RcTestEnv.until(() -> results.getDataCount() == 1));
        assertEquals("com.example.tv.chess", results.getData().get(0).getName());
        search.showSearchResult("");
        RcTestEnv.until(() -> false == results.getData().isEmpty());
        assertTrue(results.getData().isEmpty());
    }

    /** Four apps installed on the TV at once from their detail screens (the fourth waits for a free slot), their progress and result shown. */
    @Test
    public void fourAppsInstalledFromTheirDetails() throws Exception {
        AppDetailActivityV2[] details = installFromTheirDetails(APPS);
        for (String[] app : APPS) assertTrue(app[1], RcTestEnv.until(() -> TvStandIn.STATE.apps.get(app[1]) != null));
        for (AppDetailActivityV2 detail : details) {
            AppDetailView head = (AppDetailView) find(detail.getWindow().getDecorView(), AppDetailView.class);
            assertTrue("shown as installed", RcTestEnv.until(() -> "打开".equals(text(detail, R.id.app_control_button))));
            assertTrue("its progress seen", head.getProgressView().getProgress() > 0);
        }
    }

    /** The three running installs fail on the TV; the fourth, waiting, then starts and is installed. */
    @Test
    public void aWaitingInstallStartsOnceTheRunningOnesFail() throws Exception {
        for (int i = 0; i < 3; i++) TvAppsUdt.failing.add(APPS[i][1]);
        try {
            installFromTheirDetails(APPS);
            Thread.sleep(1000); // the three fail on the TV before the phone's main thread takes their answers
            assertTrue("the fourth installed", RcTestEnv.until(() -> TvStandIn.STATE.apps.get(APPS[3][1]) != null));
        } finally {
            TvAppsUdt.failing.clear();
        }
    }

    private static final String[][] APPS = {{"103", "com.example.tv.karaoke"}, {"104", "com.example.tv.chess"}, {"105", "com.example.tv.files"}, {"106", "com.example.tv.kids"}};

    /** The apps' details opened (none on the TV) and their install buttons tapped: the fourth waits. */
    private static AppDetailActivityV2[] installFromTheirDetails(String[][] apps) throws Exception {
        for (String[] app : apps) TvStandIn.STATE.apps.uninstall(app[1]); // not on the TV (other tests may have installed them)
        AppDetailActivityV2[] details = new AppDetailActivityV2[apps.length];
        for (int i = 0; i < apps.length; i++) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mitvassistant://appdetail/" + apps[i][0] + "?package=" + apps[i][1]));
            details[i] = Robolectric.buildActivity(AppDetailActivityV2.class, view).setup().get();
            final AppDetailActivityV2 detail = details[i];
            if (i == 0) RcTestEnv.connect(detail);
            assertTrue(RcTestEnv.until(() -> "安装".equals(text(detail, R.id.app_control_button)) && detail.isConnected()
                    && detail.getUdtManager().isUdtCtrlConnect()));
        }
        for (AppDetailActivityV2 detail : details) {
            ((AppDetailView) find(detail.getWindow().getDecorView(), AppDetailView.class)).getControlView().performClick();
        }
        assertTrue("the fourth waits", MiTVAssistantApplication.getInstance().getHelper().hasWaitingInstall());
        return details;
    }

    /** The phone's APK files listed and one sent to the TV, which installs it. */
    @Test
    public void apkOfThePhoneIsSentToTheTv() throws Exception {
        sendApk();
        assertTrue(RcTestEnv.until(() -> TvStandIn.STATE.apps.get("com.example.phoneapk") != null));
    }

    /** To a TV of the first upload protocol (V1): the code the TV shows is entered on the phone, then the APK goes. */
    @Test
    public void apkIsSentToAV1TvWithTheCodeItShows() throws Exception {
        TvStandIn.STATE.apps.uninstall("com.example.phoneapk");
        TvAppsHttp.version = 0x01000112;
        try {
            sendApk();
            PopupWindow[] popup = new PopupWindow[1];
            assertTrue("the code asked for", RcTestEnv.until(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication())
                    .getLatestPopupWindow()) != null && popup[0].getContentView() instanceof AcodeInputWidget));
            View input = popup[0].getContentView();
            int[] digits = {R.id.input_1, R.id.input_2, R.id.input_3, R.id.input_4};
            for (int i = 0; i < 4; i++) ((EditText) input.findViewById(digits[i])).setText(TvAppsHttp.v1Code.substring(i, i + 1));
            View ok = input.findViewById(R.id.ok_button);
            long t = android.os.SystemClock.uptimeMillis();
            ok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            ok.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            assertTrue(RcTestEnv.until(() -> TvStandIn.STATE.apps.get("com.example.phoneapk") != null));
        } finally {
            TvAppsHttp.version = 0x01000115;
            ApkPostManagerV1.getInstance().unregisterListener(); // its upload's report comes 15 s later
        }
    }

    /** The phone's APK files (one in Download) listed on their screen, and the send button of the one tapped. */
    private static void sendApk() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File download = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        com.xiaomi.mitv.phone.tvassistant.util.ApkUtilsTest.buildApk(download, "com.example.phoneapk", "Phone App");
        ApkFilesListActivity list = Robolectric.buildActivity(ApkFilesListActivity.class).setup().get();
        RcTestEnv.connect(list);
        AppListViewV2 apps = list.getAppListView();
        assertTrue(RcTestEnv.until(() -> apps.getDataCount() == 1 && list.getUdtManager().isUdtCtrlConnect()
                && ApkPostManagerProxy.getInstance().isConnected()));
        AppInfo.AppOverview apk = apps.getData().get(0);
        assertEquals("com.example.phoneapk", apk.getName());
        AppListItemView row = new AppListItemView(list);
        row.setData(apk);
        apps.appCtrlBtnClickListener.onCtrlButtonClick(row, apk, 9, false); // send to the TV
    }

    private static String text(android.app.Activity a, int id) {
        AppDetailView head = (AppDetailView) find(a.getWindow().getDecorView(), AppDetailView.class);
        TextView t = head == null ? null : (TextView) head.findViewById(id);
        return t == null ? "" : t.getText().toString();
    }
}
