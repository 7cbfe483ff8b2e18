package com.xiaomi.mitv.phone.tvassistant.screenshot;

import static com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotListActivityTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.passport.accountmanager.f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStandIn;

/** The shared feed on its screens: by time and by likes, a like, comments read and posted, replies to the owner. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotShowActivityTest {

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        f.a(host).a("com.xiaomi", null, null, null, host, null, null);
    }

    @After
    public void tearDown() {
        f.a(RuntimeEnvironment.getApplication()).a(f.a(RuntimeEnvironment.getApplication()).d(), null, null);
    }

    private static <T> List<T> items(ListView list, Class<T> type) {
        List<T> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) out.add(type.cast(adapter.getItem(i)));
        }
        return out;
    }

    @Test
    public void listsLikesCommentsAndRepliesThroughTheFeed() throws Exception {
        ScreenShotShowActivity show = Robolectric.buildActivity(ScreenShotShowActivity.class).setup().get();
        ListView list = show.findViewById(R.id.screenshot_show);
        assertTrue(RcTestEnv.until(() -> items(list, ScreenShotShowData.class).size() >= 3));
        List<ScreenShotShowData> byTime = items(list, ScreenShotShowData.class);
        for (int i = 1; i < byTime.size(); i++) assertTrue(byTime.get(i - 1).getCreate_time() >= byTime.get(i).getCreate_time());

        show.findViewById(R.id.screen_show_title_hotest_btn).performClick();
        assertTrue(RcTestEnv.until(() -> !items(list, ScreenShotShowData.class).get(0).getId().equals(byTime.get(0).getId())));
        List<ScreenShotShowData> byLikes = items(list, ScreenShotShowData.class);
        for (int i = 1; i < byLikes.size(); i++) assertTrue(byLikes.get(i - 1).getAppraise() >= byLikes.get(i).getAppraise());

        // like the last one: its count goes up on the screen and in the feed
        int last = byLikes.size() - 1;
        ScreenShotShowData shot = byLikes.get(last);
        int likes = shot.getAppraise();
        android.view.View row = list.getAdapter().getView(last, null, list);
        row.findViewById(R.id.screenshow_appraise_btn).performClick();
        assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.screenshow_appraise)).getText().toString());
        show.findViewById(R.id.screen_show_title_hotest_btn).performClick();
        assertTrue("like kept", RcTestEnv.until(() -> {
            for (ScreenShotShowData d : items(list, ScreenShotShowData.class)) if (d.getId().equals(shot.getId())) return d.getAppraise() == likes + 1;
            return false;
        }));

        // comment on a screenshot of user 1002 from its comments screen
        ScreenShotShowData other = null;
        for (ScreenShotShowData d : items(list, ScreenShotShowData.class)) if (d.getUser_id() == 1002) other = d;
        assertNotNull(other);
        Intent open = new Intent(show, ScreenShotShowCommentActivity.class).putExtra("data", other);
        ScreenShotShowCommentActivity comments = Robolectric.buildActivity(ScreenShotShowCommentActivity.class, open).setup().get();
        comments.findViewById(R.id.imageview_comment).performClick();
        CommentPopup popup = (CommentPopup) popup();
        ((EditText) popup.getContentView().findViewById(R.id.comment_popup_edit)).setText("这球进得漂亮");
        popup.getContentView().findViewById(R.id.comment_popup_deliver).performClick();
        assertTrue(RcTestEnv.until(() -> "发表成功，几分钟后将可以看到你发表的评论！".equals(ShadowToast.getTextOfLatestToast())));
        ScreenShotShowCommentActivity reread = Robolectric.buildActivity(ScreenShotShowCommentActivity.class, open).setup().get();
        ListView commentList = reread.findViewById(R.id.screenshot_show_comment);
        assertTrue("comment listed", RcTestEnv.until(() -> {
            for (ScreenShotShowCommentData c : items(commentList, ScreenShotShowCommentData.class)) if ("这球进得漂亮".equals(c.comment)) return true;
            return false;
        }));

        // the owner reads it among the replies to their screenshots
        Intent replies = new Intent(show, ScreenShotShowCommentRepliesActivity.class).putExtra("userId", 1002).putExtra("repliesCnt", 20);
        ScreenShotShowCommentRepliesActivity owner = Robolectric.buildActivity(ScreenShotShowCommentRepliesActivity.class, replies).setup().get();
        ListView replyList = owner.findViewById(R.id.screenshot_show_comment);
        assertTrue("reply listed", RcTestEnv.until(() -> {
            for (ScreenShotShowCommentRepliesData r : items(replyList, ScreenShotShowCommentRepliesData.class)) if ("这球进得漂亮".equals(r.getComment())) return true;
            return false;
        }));
    }

    @Test
    public void aLikeTappedAgainOnItsRowShownAnewIsTakenBack() throws Exception {
        ScreenShotShowActivity show = Robolectric.buildActivity(ScreenShotShowActivity.class).setup().get();
        ListView list = show.findViewById(R.id.screenshot_show);
        assertTrue(RcTestEnv.until(() -> items(list, ScreenShotShowData.class).size() >= 1));
        int at = 0;
        while (!(list.getAdapter().getItem(at) instanceof ScreenShotShowData)) at++;
        int likes = ((ScreenShotShowData) list.getAdapter().getItem(at)).getAppraise();

        list.getAdapter().getView(at, null, list).findViewById(R.id.screenshow_appraise_btn).performClick();
        android.view.View row = list.getAdapter().getView(at, null, list);   // shown anew, e.g. scrolled back
        row.findViewById(R.id.screenshow_appraise_btn).performClick();
        assertEquals(String.valueOf(likes), ((TextView) row.findViewById(R.id.screenshow_appraise)).getText().toString());
    }
}
