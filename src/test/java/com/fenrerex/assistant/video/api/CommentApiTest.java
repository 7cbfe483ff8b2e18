package com.fenrerex.assistant.video.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fenrerex.assistant.video.api.data.CommentRecord;
import com.fenrerex.assistant.video.model.VideoComment;
import com.fenrerex.assistant.video.util.ApiUtils;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpResponse2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.cloud.CloudStandIn;

/** Comments of a video on the cloud stand-in: posted, listed back, hot order, votes, an empty one refused. */
@RunWith(RobolectricTestRunner.class)
public class CommentApiTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    static class Answer<T> implements Callback2<HttpResponse2<T>> {
        volatile HttpResponse2<T> response;

        public void onResult(HttpResponse2<T> res) {
            response = res;
        }

        HttpResponse2<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (response == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return response;
        }
    }

    private VideoComment comment(String media, String text) {
        VideoComment c = VideoComment.createEmpty();
        c.programId = media;
        c.textContent = text;
        c.ownerNickname = "tester";
        c.ownerId = ApiUtils.hashId(context, "42");
        return c;
    }

    @Test
    public void postedCommentIsListedBackAndVotesCount() throws Exception {
        HttpResponse2<String> sent = CommentApi.postComment(context, comment("1002", "好看的科幻片").toString());
        assertTrue(sent.isSuccess());
        assertEquals(0, ApiUtils.parseStatus(sent.getData()));

        Answer<CommentRecord[]> latest = new Answer<CommentRecord[]>();
        CommentApi.getComments(context, "1002", 0, 1, 30, latest);
        List<VideoComment> comments = VideoComment.fromRecords(latest.await().getData());
        assertEquals("好看的科幻片", comments.get(0).textContent);
        assertEquals("tester", comments.get(0).ownerNickname);
        assertEquals(1, comments.get(0).status);

        Answer<String> vote = new Answer<String>();
        CommentApi.voteComment(context, comments.get(0).id, true, vote);
        assertEquals(0, ApiUtils.parseStatus(vote.await().getData()));
        Answer<CommentRecord[]> again = new Answer<CommentRecord[]>();
        CommentApi.getComments(context, "1002", 0, 1, 30, again);
        VideoComment voted = VideoComment.fromRecords(again.await().getData()).get(0);
        assertEquals(1, voted.agreeCount);
        assertTrue(voted.userAgreed);
    }

    @Test
    public void hotCommentsComeMostAgreedFirst() throws Exception {
        Answer<CommentRecord[]> hot = new Answer<CommentRecord[]>();
        CommentApi.getHotComments(context, "1001", 0, 1, 10, hot);
        List<VideoComment> comments = VideoComment.fromRecords(hot.await().getData());
        assertEquals("雷佳音演得好", comments.get(0).textContent);
        assertEquals(30, comments.get(0).agreeCount);
    }

    @Test
    public void emptyCommentIsRefusedAndNotListed() throws Exception {
        HttpResponse2<String> sent = CommentApi.postComment(context, comment("1003", "   ").toString());
        assertNotEquals(0, ApiUtils.parseStatus(sent.getData()));
        Answer<CommentRecord[]> latest = new Answer<CommentRecord[]>();
        CommentApi.getComments(context, "1003", 0, 1, 30, latest);
        assertEquals(0, latest.await().getData().length);
    }
}
