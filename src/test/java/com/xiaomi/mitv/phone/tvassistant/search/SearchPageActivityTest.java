package com.xiaomi.mitv.phone.tvassistant.search;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.fenrerex.assistant.video.VideoDetailActivity;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.phone.tvassistant.MainActivityV2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The search screen, reached by its action or from the home, finds videos in the catalogue (a tap opens the detail) and keeps the keyword; a TV-More programme found offers its app. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageActivityTest {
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
    public void keywordFindsVideosAndIsKeptInTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY").putExtra("searchStr", "长安");
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("the action resolves", info);
        intent.setComponent(new ComponentName(app, info.activityInfo.name));
        assertEquals(SearchPageActivity.class.getName(), info.activityInfo.name);

        ActivityController<SearchPageActivity> controller = Robolectric.buildActivity(SearchPageActivity.class, intent).setup();
        final SearchPageActivity screen = controller.get();
        assertTrue("video results", until(() -> (Boolean) ReflectionHelpers.getField(screen, "videoSearchDone")));
        assertEquals(2, (int) (Integer) ReflectionHelpers.getField(screen, "videoTotal"));
        List<?> videos = ReflectionHelpers.getField(screen, "videoResults");
        assertEquals(2, videos.size());
        View results = ReflectionHelpers.getField(screen, "resultView");
        assertTrue("results shown", until(() -> results.getVisibility() == View.VISIBLE));

        controller.pause();
        try (FileInputStream in = app.openFileInput("history_key_file")) {
            assertEquals("[\"长安\"]", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void searchFromTheHomeFindsTheCatalogueOnceTheConfigIsLoadedAndATapOpensTheDetail() throws Exception {
        SearchPageActivity screen = searchFromTheHome("繁花");
        List<VideoInfo> videos = ReflectionHelpers.getField(screen, "videoResults");
        assertEquals(1, videos.size());
        assertEquals("繁花", videos.get(0).getName());

        cellShowing(ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "resultView"), "videoSection"), "繁花").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull("a screen opens", next);
        assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1005L, next.getLongExtra("mediaID", 0));
    }

    @Test
    public void aTvMoreProgrammeFoundFromTheHomeOffersItsApp() throws Exception {
        TvStandIn.STATE.apps.uninstall("com.moretv.android"); // not on the TV (another test may have installed it)
        SearchPageActivity screen = searchFromTheHome("星际穿越");
        List<VideoInfo> videos = ReflectionHelpers.getField(screen, "videoResults");
        assertEquals(1, videos.size());

        cellShowing(ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "resultView"), "videoSection"), "星际穿越").performClick();
        assertEquals("您需要先安装电视猫才能播放此片", ShadowToast.getTextOfLatestToast());
        assertNull("no detail", shadowOf(screen).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("install offered: " + dialog, dialog instanceof AppInstallDialog);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_app_title);
        assertTrue("found in the store", until(() -> "电视猫".contentEquals(title.getText())));
    }

    /** Home, its search button, and the keyword searched on the search screen (once the config is loaded). */
    private static SearchPageActivity searchFromTheHome(String keyword) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivityV2 home = Robolectric.buildActivity(MainActivityV2.class, launch).setup().get();
        assertTrue("the config loaded", until(() -> AppSettings.getInstance(app).canSearchAllSrc()));
        home.findViewById(R.id.activity_main_v2_search_imageview).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        intent.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name));

        final SearchPageActivity screen = Robolectric.buildActivity(SearchPageActivity.class, intent).setup().get();
        EditText box = screen.findViewById(R.id.search_page_titlebar_key_edittext);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue("video results", until(() -> (Boolean) ReflectionHelpers.getField(screen, "videoSearchDone")));
        return screen;
    }

    /** The shown video cell (VideoItemViews) with the name, as a tap would find it. */
    private static View cellShowing(View view, String name) {
        if (view.getVisibility() == View.VISIBLE && view.getTag() instanceof VideoItemViews.VideoItemHolder
                && name.contentEquals(((VideoItemViews.VideoItemHolder) view.getTag()).nameText.getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cellShowing(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
