package com.xiaomi.mitv.phone.tvassistant.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudStandIn;
import standin.cloud.ScreenshotFeedApi;

/** The shared screenshot feed (list by time and likes, like, comments, replies) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotFeedTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
        ScreenshotFeedApi.reset();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static JSONObject await(AtomicReference<String> ref) throws Exception {
        for (int i = 0; i < 100 && ref.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new JSONObject(ref.get()).getJSONObject("data");
    }

    private static List<ScreenShotShowData> list(boolean byHot, String topic) throws Exception {
        final AtomicReference<String> ref = new AtomicReference<>();
        ScreenShotDataRetriever.fetchShareList(context(), null, 1, 0, byHot, topic,
                (code, data) -> ref.set(code == 0 ? data : "{\"data\":{\"docs\":[]}}"));
        JSONArray docs = await(ref).getJSONArray("docs");
        List<ScreenShotShowData> out = new ArrayList<>();
        for (int i = 0; i < docs.length(); i++) out.add(ScreenShotShowData.valueOf(docs.getJSONObject(i)));
        return out;
    }

    @Test
    public void feedListsByTimeAndByLikesAndCountsALike() throws Exception {
        List<ScreenShotShowData> byTime = list(false, null);
        assertEquals("s2", byTime.get(0).getId());
        List<ScreenShotShowData> byHot = list(true, null);
        ScreenShotShowData top = byHot.get(0);
        assertTrue(top.getAppraise() >= byHot.get(1).getAppraise());

        ScreenShotShowData last = byHot.get(byHot.size() - 1);
        int before = last.getAppraise();
        ScreenShotDataRetriever.confirmPraise(context(), "1001", last.getContent_md5(), last.getUser_id());
        int after = before;
        for (int i = 0; i < 40 && after == before; i++) {
            Thread.sleep(50);
            for (ScreenShotShowData d : list(true, null)) if (d.getId().equals(last.getId())) after = d.getAppraise();
        }
        assertEquals(before + 1, after);

        List<ScreenShotShowData> topic = list(false, "晚会");
        assertEquals(1, topic.size());
        assertEquals("s2", topic.get(0).getId());
    }

    @Test
    public void postedCommentIsListedAndReachesTheOwnerAsReply() throws Exception {
        assertEquals(0, ScreenShotDataRetriever.postComment(context(), "好球", "s3", "1001", null));

        AtomicReference<String> comments = new AtomicReference<>();
        ScreenShotDataRetriever.fetchComments(context(), "s3", 1, 20, (code, data) -> comments.set(data));
        JSONArray docs = await(comments).getJSONArray("docs");
        ScreenShotShowCommentData c = new Gson().fromJson(docs.getJSONObject(0).toString(), ScreenShotShowCommentData.class);
        assertEquals("好球", c.comment);

        // s3 belongs to user 1002: the reply shows up in that user's replies, with its screenshot
        AtomicReference<String> replies = new AtomicReference<>();
        ScreenShotDataRetriever.fetchLatestComments(context(), 1002, 0, 1, 20, (code, data) -> replies.set(data));
        JSONArray rdocs = await(replies).getJSONArray("docs");
        boolean found = false;
        for (int i = 0; i < rdocs.length(); i++) {
            found |= "好球".equals(new Gson().fromJson(rdocs.getJSONObject(i).toString(),
                    ScreenShotShowCommentRepliesData.class).getComment());
        }
        assertTrue(found);
    }

    @Test
    public void commentOnUnknownScreenshotIsRefused() {
        assertNotEquals(0, ScreenShotDataRetriever.postComment(context(), "x", "no-such-shot", "1001", null));
    }
}
