package com.fenrerex.assistant.tools.xunlei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;
import com.fenrerex.assistant.tools.xunlei.account.XunleiAccountUtil;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.CommonHitPopup;
import com.xiaomi.passport.accountmanager.f;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.CloudStandIn;
import standin.cloud.XunleiCloud;
import standin.tv.TvStandIn;

/** Offline downloads: authorise the download service, bind the TV, create a download task on it, play a finished one. */
@RunWith(RobolectricTestRunner.class)
public class XunleiOfflineSpaceActivityTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        env.setUp();
        CloudStandIn.start();
        // a signed-in Mi account
        f.a(RuntimeEnvironment.getApplication()).a("com.xiaomi", null, null, null, null, null, null);
        XunleiCloud.reset();
        XunleiAccountUtil.clear();
    }

    @After
    public void tearDown() {
        env.tearDown();
        f.a(RuntimeEnvironment.getApplication()).a(f.a(RuntimeEnvironment.getApplication()).d(), null, null); // signed out for the next class
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The authorisation page, as the WebView would load it (with the cookies the screen set), and its call of the bridge. */
    private static void runBindPage(AuthorizeActivity authorize) throws Exception {
        WebView web = authorize.findViewById(R.id.xunlei_oauth);
        assertTrue(RcTestEnv.until(() -> shadowOf(web).getLastLoadedUrl() != null));
        URLConnection page = new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://account.xiaomi.com/oauth2/"));
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher call = Pattern.compile("BindCallback\\.onResult\\('(.*)'\\)").matcher(html);
        assertTrue(html, call.find());
        Object bridge = shadowOf(web).getJavascriptInterface("BindCallback");
        Method onResult = bridge.getClass().getDeclaredMethod("onResult", String.class);
        onResult.setAccessible(true);
        onResult.invoke(bridge, call.group(1));
    }

    /** The screen, authorised (the page binds the account), its tasks listed. */
    private XunleiOfflineSpaceActivity authorisedScreen() throws Exception {
        XunleiOfflineSpaceActivity screen = Robolectric.buildActivity(XunleiOfflineSpaceActivity.class).setup().get();
        RcTestEnv.connect(screen);

        // not yet authorised: the authorisation page opens, binds the account and hands back its token
        Intent open = null;
        for (int i = 0; i < 100 && open == null; i++) {
            RcTestEnv.until(() -> true);
            open = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(open);
        assertEquals(AuthorizeActivity.class.getName(), open.getComponent().getClassName());
        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, open).setup().get();
        runBindPage(authorize);
        assertTrue(RcTestEnv.until(authorize::isFinishing));

        // the offline tasks of the user are listed
        ListView tasks = screen.findViewById(R.id.xunlei_task_list);
        assertTrue(RcTestEnv.until(() -> tasks.getAdapter() != null && tasks.getAdapter().getCount() == 2));
        assertEquals("xl-1001", XunleiAccountUtil.getUserId());
        return screen;
    }

    @Test
    public void authoriseBindDownloadToTheTvAndPlay() throws Exception {
        XunleiOfflineSpaceActivity screen = authorisedScreen();
        ListView tasks = screen.findViewById(R.id.xunlei_task_list);

        // download the first to the TV: the TV is not bound yet; bind it, then the task is created on it
        View row = tasks.getAdapter().getView(0, null, tasks);
        row.findViewById(R.id.xunlei_task_download).performClick();
        assertTrue(RcTestEnv.until(() -> {
            try {
                CommonHitPopup dialog = (CommonHitPopup) field(screen, "statusDialog");
                return dialog != null && dialog.isShowing();
            } catch (Exception e) {
                return false;
            }
        }));
        ((CommonHitPopup) field(screen, "statusDialog")).getConfirmButton().performClick();
        assertTrue(RcTestEnv.until(() -> "已添加到Living room TV下载".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        JSONArray created = XunleiCloud.state.getJSONArray("peers").getJSONObject(0).getJSONArray("created");
        JSONObject task = created.getJSONObject(created.length() - 1);
        assertEquals("Big Buck Bunny.mp4", task.getString("name"));
        assertEquals("C:/", task.getString("path")); // the default folder's disk, which has room

        // a finished task plays on the TV
        row.performClick();
        assertTrue(RcTestEnv.until(() -> "Big Buck Bunny.mp4".equals(TvStandIn.STATE.playing)));
        assertEquals("http://downloads.example/xunlei/bunny.mp4", TvStandIn.STATE.playUrl);
    }

    @Test
    public void theFilesOfABtTaskComeBackNamedWhenTheScreenIsRecreated() throws Exception {
        XunleiOfflineSpaceActivity screen = authorisedScreen();
        ListView tasks = screen.findViewById(R.id.xunlei_task_list);
        tasks.getAdapter().getView(1, null, tasks).performClick(); // "Nature pack", a BT task of two files
        assertTrue(RcTestEnv.until(() -> ReflectionHelpers.getField(screen, "spaceFragment") != null));

        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        controller.recreate(); // a rotation
        ViewGroup fragments = controller.get().findViewById(R.id.fragment_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragments.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) fragments.getChildAt(i).findViewById(R.id.xunlei_user_name)).getText()));
        }
        assertTrue(titles.toString(), titles.contains("Nature pack"));
    }

    @Test
    public void aTvBoundToAnotherUserGetsNoTask() throws Exception {
        XunleiCloud.state.getJSONArray("peers").getJSONObject(0).put("userid", "xl-2002");
        XunleiOfflineSpaceActivity screen = authorisedScreen();
        ListView tasks = screen.findViewById(R.id.xunlei_task_list);
        View download = tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.xunlei_task_download);
        download.performClick();
        assertTrue(RcTestEnv.until(() -> "电视已绑定其他迅雷帐号".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        download.performClick(); // the second message reuses the screen's toast
        assertTrue(RcTestEnv.until(() -> ShadowToast.shownToastCount() == 2));
        assertTrue(!XunleiCloud.state.getJSONArray("peers").getJSONObject(0).has("created"));
    }

    @Test
    public void noBoundDeviceOfTheUserIsTheTvGetsNoTask() throws Exception {
        XunleiOfflineSpaceActivity screen = authorisedScreen();
        // the TV reports itself bound to the user, but the cloud lists the user's bound device under another box's pid
        JSONObject other = XunleiCloud.state.getJSONArray("peers").getJSONObject(0).put("userid", "xl-1001")
                .put("pid", "0A0000000700004V0001");
        ListView tasks = screen.findViewById(R.id.xunlei_task_list);
        tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.xunlei_task_download).performClick();
        assertTrue(RcTestEnv.until(() -> screen.getString(R.string.xunlei_offline_popup_download_failed_for_others)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(!other.has("created"));
    }
}
