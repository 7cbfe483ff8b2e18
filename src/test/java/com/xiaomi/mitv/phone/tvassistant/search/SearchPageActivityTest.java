package com.xiaomi.mitv.phone.tvassistant.search;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.phone.tvassistant.MainActivityV2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.util.List;

import standin.cloud.CloudStandIn;

/** Job 6: the search screen, reached by its action, finds videos in the catalogue and keeps the keyword. */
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
    public void searchFromTheHomeFindsTheCatalogueOnceTheConfigIsLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivityV2 home = Robolectric.buildActivity(MainActivityV2.class, launch).setup().get();
        assertTrue("the config loaded", until(() -> AppSettings.getInstance(app).canSearchAllSrc()));
        home.findViewById(R.id.activity_main_v2_search_imageview).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        intent.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name));

        final SearchPageActivity screen = Robolectric.buildActivity(SearchPageActivity.class, intent).setup().get();
        EditText box = screen.findViewById(R.id.search_page_titlebar_key_edittext);
        box.setText("繁花");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue("video results", until(() -> (Boolean) ReflectionHelpers.getField(screen, "videoSearchDone")));
        List<VideoInfo> videos = ReflectionHelpers.getField(screen, "videoResults");
        assertEquals(1, videos.size());
        assertEquals("繁花", videos.get(0).getName());
    }
}
