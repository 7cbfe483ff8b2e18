package com.xiaomi.mitv.phone.tvassistant.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.ScreenshotHelper;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudStandIn;
import standin.cloud.FileStoreApi;
import standin.tv.TvStandIn;

/** Post a TV screenshot to the shared feed: signed name checked, picture uploaded to the file store, share confirmed. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotSubmitActivityTest {

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        CloudStandIn.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        f.a(host).a("com.xiaomi", null, null, null, host, null, null);
    }

    @After
    public void tearDown() {
        f.a(RuntimeEnvironment.getApplication()).a(f.a(RuntimeEnvironment.getApplication()).d(), null, null);
    }

    private static File capture() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        ParcelDeviceData tv = new ParcelDeviceData();
        tv.mac = TvStandIn.STATE.mac;
        ScreenshotHelper.captureTvScreen(RuntimeEnvironment.getApplication(), "127.0.0.1", tv, (code, p) -> path.set(p));
        assertTrue(RcTestEnv.until(() -> path.get() != null));
        return new File(path.get());
    }

    private static ScreenShotSubmitActivity post(File file, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenShotSubmitActivity.class).putExtra("file", file.getPath());
        ScreenShotSubmitActivity submit = Robolectric.buildActivity(ScreenShotSubmitActivity.class, intent).setup().get();
        ((EditText) submit.findViewById(R.id.screenshot_submit_edit)).setText(text);
        ((RCTitleBarV3) submit.findViewById(R.id.screenshot_submit_title)).getRightImageView().performClick();
        return submit;
    }

    private static boolean inFeed(String subject) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        ScreenShotDataRetriever.fetchShareList(RuntimeEnvironment.getApplication(), null, 1, 0, false, null,
                (code, data) -> answer.set(String.valueOf(data)));
        assertTrue(RcTestEnv.until(() -> answer.get() != null));
        JSONArray docs = new JSONObject(answer.get()).getJSONObject("data").getJSONArray("docs");
        for (int i = 0; i < docs.length(); i++) if (subject.equals(docs.getJSONObject(i).optString("subject"))) return true;
        return false;
    }

    @Test
    public void postsASignedCaptureAndRefusesARenamedOne() throws Exception {
        File shot = capture();

        // renamed, the signature in the name no longer matches: refused before any upload
        File renamed = new File(shot.getParentFile(), shot.getName().replace("MITVScreenshot_", "MITVScreenshot_9"));
        Files.copy(shot.toPath(), renamed.toPath());
        int stored = FileStoreApi.OBJECTS.size();
        post(renamed, "改过名的 #球赛#");
        assertEquals("目前只支持发布最新版投屏神器的电视截图!", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(stored, FileStoreApi.OBJECTS.size());

        // as the TV named it: uploaded to the file store's bucket, then confirmed to the feed
        ScreenShotSubmitActivity submit = post(shot, "绝杀 #球赛#");
        assertTrue("posted", RcTestEnv.until(submit::isFinishing));
        assertEquals("发布成功，审核通过后就可以看到你发布的截图", ShadowToast.getTextOfLatestToast());
        String md5 = ScreenShotSubmitActivity.computeMd5(shot);
        assertArrayEquals(Files.readAllBytes(shot.toPath()), FileStoreApi.OBJECTS.get("/mitv-assistant-screenshot/ss" + md5 + ".jpg"));
        assertTrue(inFeed("绝杀 #球赛#"));
        assertFalse(inFeed("改过名的 #球赛#"));
        assertEquals(ScreenShotShowActivity.class.getName(), shadowOf(submit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postTextMustHoldTwoTo140Characters() throws Exception {
        File shot = capture();
        int stored = FileStoreApi.OBJECTS.size();
        post(shot, "");
        assertEquals("请填写评论!", ShadowToast.getTextOfLatestToast());
        post(shot, "好");
        assertEquals("评论字数范围2-140", ShadowToast.getTextOfLatestToast());
        post(shot, new String(new char[141]).replace('\0', '好'));
        assertEquals("评论字数范围2-140", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(stored, FileStoreApi.OBJECTS.size());
    }
}
