package com.fenrerex.assistant.video;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.UserPlayHistory;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The video screens' jobs (browse, detail, comments, history) against the cloud and TV stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        env.setUp();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
    }

    static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first visible video cell of a row (VideoItemViews), as a tap would find it. */
    static View videoCell(View view) {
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

    /** The row of the list's adapter that shows the text, or null. */
    static View rowShowing(ListView list, String text) {
        if (list.getAdapter() == null) return null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> shown = new ArrayList<>();
            texts(row, shown);
            if (shown.contains(text)) return row;
        }
        return null;
    }

    @Test
    public void topicListShowsItsVideosAndATapOpensTheDetail() throws Exception {
        VideoListActivity screen = start(VideoListActivity.class,
                new Intent().putExtra("topicid", "3001").putExtra("topicname", "悬疑精选"));
        final ListView list = (ListView) screen.findViewById(R.id.video_filter_listview);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        View row = list.getAdapter().getView(0, null, list);
        List<String> shown = new ArrayList<>();
        texts(row, shown);
        assertTrue(shown.toString(), shown.contains("长安十二时辰"));
        assertFalse("only the topic's videos", shown.contains("流浪地球"));

        videoCell(row).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001L, next.getLongExtra("mediaID", 0));
    }

    @Test
    public void detailPlaysOnTheTvAndTogglesTheFavourite() throws Exception {
        AssistantDelegate.getInstance(app).acquire();
        AirkanClient client = env.client();
        assertTrue(until(client::isReady));
        client.setDeviceActive("127.0.0.1", false);
        assertTrue("connected to the TV", until(client::isConnected));

        final VideoDetailActivity screen = start(VideoDetailActivity.class,
                new Intent().putExtra("mediaID", 1001L).putExtra("name", "长安十二时辰").putExtra("src", "List"));
        assertTrue("detail loaded", until(() -> ReflectionHelpers.getField(screen, "videoInfo") != null));

        TvStandIn.STATE.lastIntent = null;
        screen.findViewById(R.id.play_button).performClick();
        assertTrue("the TV got the play request", until(() -> TvStandIn.STATE.lastIntent != null));
        JSONArray args = new JSONArray(TvStandIn.STATE.lastIntent);
        assertEquals(VideoUtils.ACTION_PLAY, args.getString(0));
        assertEquals(1001, new JSONObject(args.getString(1)).getLong("mediaid"));

        boolean before = CurrentCiHelper.isFavorite(app, 1001);
        screen.findViewById(R.id.fav_btn).performClick();
        assertTrue("favourite turned over", until(() -> CurrentCiHelper.isFavorite(app, 1001) != before));
        screen.findViewById(R.id.fav_btn).performClick();
        assertTrue("and back", until(() -> CurrentCiHelper.isFavorite(app, 1001) == before));
    }

    @Test
    public void detailOfASeriesListsOnePageOfItsEpisodes() throws Exception {
        final VideoDetailActivity screen = start(VideoDetailActivity.class,
                new Intent().putExtra("mediaID", 1001L).putExtra("name", "长安十二时辰").putExtra("src", "List"));
        assertTrue("detail loaded", until(() -> screen.findViewById(R.id.episodesList) != null
                && ((android.widget.GridView) screen.findViewById(R.id.episodesList)).getAdapter() != null));
        int shown = ((android.widget.GridView) screen.findViewById(R.id.episodesList)).getAdapter().getCount();
        assertTrue("one page of the 48 episodes, was " + shown, shown > 0 && shown <= 8);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.moreEpsiodesBtn).getVisibility());
    }

    @Test
    public void detailTheServerCouldNotGiveOffersTheRetry() throws Exception {
        final VideoDetailActivity screen = start(VideoDetailActivity.class,
                new Intent().putExtra("mediaID", 9999L).putExtra("name", "无此影片").putExtra("src", "List"));
        assertTrue("the retry is offered", until(() -> screen.findViewById(R.id.no_active_network_retry_button) != null));
    }

    @Test
    public void commentsAreListedAnEmptyOneRefusedAndAPostedOneListedBack() throws Exception {
        final VideoCommentListActivity screen = start(VideoCommentListActivity.class,
                new Intent().putExtra("media_id", "1001").putExtra("ott", 0));
        final BaseAdapter adapter = ReflectionHelpers.getField(screen, "adapter");
        assertTrue("latest comments listed", until(() -> adapter.getCount() >= 3));
        int count = adapter.getCount();

        Object input = ReflectionHelpers.getField(screen, "inputPopup");
        ReflectionHelpers.callInstanceMethod(input, "setCommentText", ReflectionHelpers.ClassParameter.from(String.class, " "));
        ReflectionHelpers.callInstanceMethod(screen, "sendComment");
        assertEquals(screen.getString(R.string.video_comment_reply_empty), ShadowToast.getTextOfLatestToast());

        ReflectionHelpers.callInstanceMethod(input, "setCommentText", ReflectionHelpers.ClassParameter.from(String.class, "结尾意难平"));
        ReflectionHelpers.callInstanceMethod(screen, "sendComment");
        assertTrue("the posted comment is listed back", until(() -> adapter.getCount() == count + 1));
    }

    @Test
    public void commentsOfAVideoWithNoneListNothing() throws Exception {
        final VideoCommentListActivity screen = start(VideoCommentListActivity.class,
                new Intent().putExtra("media_id", "1004").putExtra("ott", 0));
        assertTrue("the first page came", until(() -> (int) ReflectionHelpers.getField(screen, "currentPage") == 1));
        assertEquals(0, ((BaseAdapter) ReflectionHelpers.getField(screen, "adapter")).getCount());
    }

    @Test
    public void detailCommentsThatFailedToLoadComeWithTheRetry() throws Exception {
        addComments("1006", 0);
        final VideoDetailActivity screen = start(VideoDetailActivity.class,
                new Intent().putExtra("mediaID", 1006L).putExtra("name", "满江红").putExtra("src", "List"));
        assertTrue("detail loaded", until(() -> ReflectionHelpers.getField(screen, "videoInfo") != null));
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the comment list could not be had: the button offers to load it again
        ReflectionHelpers.callInstanceMethod(screen, "renderComments", ReflectionHelpers.ClassParameter.from(
                com.xiaomi.mitv.http.HttpResponse2.class, new com.xiaomi.mitv.http.HttpResponse2<Object>(-1, "comment list failed")));
        final com.fenrerex.assistant.video.widget.AdapterViewContainer comments = screen.findViewById(R.id.comment);
        assertEquals(screen.getString(R.string.video_comment_get_reply_failed), comments.getMoreBtnText());
        addComments("1006", 2);
        try {
            ReflectionHelpers.callInstanceMethod(screen, "onMoreCommentsClicked");
            assertTrue("the comments came", until(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2));
        } finally {
            addComments("1006", 0);
        }
    }

    @Test
    public void historyIsListedFromTheCloudAndDeletedInDeleteMode() throws Exception {
        VideoInfo video = new VideoInfo();
        video.setId(1002);
        video.setName("流浪地球");
        video.setSrc("mitv");
        CurrentCiHelper.recordPlay(app, video, 1, "mitv");
        final java.util.Map<Long, ?> cloudHistory = ReflectionHelpers.getStaticField(standin.cloud.MediaApi.class, "history");
        assertTrue("the play reached the cloud", until(() -> cloudHistory.containsKey(1002L)));

        final VideoHistoryActivity screen = start(VideoHistoryActivity.class, new Intent());
        final ListView list = (ListView) screen.findViewById(R.id.video_listview);
        assertTrue("history listed", until(() -> list.getVisibility() == View.VISIBLE && rowShowing(list, "流浪地球") != null));
        View row = rowShowing(list, "流浪地球");

        ((com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3) screen.findViewById(R.id.titlebar))
                .getRightImageView().performClick();
        videoCell(row).performClick();
        screen.findViewById(R.id.delete_navigation_view_delete_button).performClick();
        assertTrue("deleted from the list", until(() -> list.getVisibility() != View.VISIBLE || rowShowing(list, "流浪地球") == null));
        assertFalse("and from the cloud", cloudHistory.containsKey(1002L));
    }

    @Test
    public void historyOfThisWeekLastYearIsListedAsEarlier() throws Exception {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar yearAgo = (java.util.Calendar) now.clone();
        yearAgo.add(java.util.Calendar.WEEK_OF_YEAR, -52);
        if (yearAgo.get(java.util.Calendar.WEEK_OF_YEAR) != now.get(java.util.Calendar.WEEK_OF_YEAR)) {
            yearAgo.add(java.util.Calendar.WEEK_OF_YEAR, -1);
        }
        UserPlayHistory.PlayHistoryEntry entry = new UserPlayHistory.PlayHistoryEntry();
        entry.setDate(com.xiaomi.mitv.socialtv.common.util.DateUtil.formatDate(yearAgo.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));
        UserPlayHistory history = ReflectionHelpers.callConstructor(UserPlayHistory.class);
        ReflectionHelpers.setField(history, "entries", new UserPlayHistory.PlayHistoryEntry[] {entry});

        VideoHistoryActivity screen = start(VideoHistoryActivity.class, new Intent());
        VideoHistoryActivity.HistoryData data = screen.new HistoryData(history, true);
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(data, "thisWeekItems")).size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(data, "earlierItems")).size());
    }

    /** Adds n comments on a video to the cloud's list. */
    private static void addComments(String mediaId, int n) throws Exception {
        ReflectionHelpers.callStaticMethod(standin.cloud.MediaApi.class, "data");
        List<JSONObject> comments = ReflectionHelpers.getStaticField(standin.cloud.MediaApi.class, "comments");
        synchronized (comments) {
            comments.removeIf(c -> mediaId.equals(c.optString("programid")));
            for (int i = 0; i < n; i++) {
                comments.add(new JSONObject().put("_id", mediaId + "-" + i).put("programid", mediaId).put("owner_id", "u" + i)
                        .put("owner_nickname", "观众" + i).put("text_content", "第" + i + "条").put("create_time", 1700000000000L + i)
                        .put("agree_count", 0).put("ott", 0));
            }
        }
    }

    @Test
    public void topicListKeepsOneListWhenRecreated() throws Exception {
        org.robolectric.android.controller.ActivityController<VideoListActivity> controller = Robolectric.buildActivity(
                VideoListActivity.class, new Intent(app, VideoListActivity.class).putExtra("topicid", "3001").putExtra("topicname", "悬疑精选")).setup();
        controller.recreate();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.video_list_container)).getChildCount());
    }

    @Test
    public void secondPageOfCommentsFollowsTheFirst() throws Exception {
        addComments("1077", 15);
        final VideoCommentActivity screen = start(VideoCommentActivity.class, new Intent().putExtra("comment_id", "1077"));
        final List<?> shown = ReflectionHelpers.getField(screen, "comments");
        assertTrue("the first page came", until(() -> shown.size() == 10));
        com.evlerio.phone.remotecontroller.widget.ListViewEx list = ReflectionHelpers.getField(screen, "commentList");
        ((com.evlerio.phone.remotecontroller.widget.ListViewEx.OnLoadMoreListener) ReflectionHelpers.getField(list, "loadMoreListener")).onLoadMore(list);
        assertTrue("the second page came", until(() -> shown.size() == 15));
    }

    @Test
    public void refreshAfterTheLastPageOfCommentsLetsMoreLoad() throws Exception {
        addComments("1078", 31);
        final VideoCommentListActivity screen = start(VideoCommentListActivity.class,
                new Intent().putExtra("media_id", "1078").putExtra("ott", 0));
        assertTrue(until(() -> (int) ReflectionHelpers.getField(screen, "currentPage") == 1));
        com.evlerio.phone.remotecontroller.widget.ListViewEx list = ReflectionHelpers.getField(screen, "commentList");
        ((com.evlerio.phone.remotecontroller.widget.ListViewEx.OnLoadMoreListener) ReflectionHelpers.getField(list, "loadMoreListener")).onLoadMore(list);
        assertTrue("the last page came", until(() -> (int) ReflectionHelpers.getField(screen, "currentPage") == 2 && !list.canLoadMore()));
        ReflectionHelpers.callInstanceMethod(screen, "refreshComments");
        assertTrue("after a refresh the next page loads again", until(() -> (int) ReflectionHelpers.getField(screen, "currentPage") == 1 && list.canLoadMore()));
    }

    @Test
    public void favouritesReloadedInDeleteModeCanStillBeDeleted() throws Exception {
        com.fenrerex.assistant.video.model.SavedSetRecord record = new com.fenrerex.assistant.video.model.SavedSetRecord();
        VideoInfo video = new VideoInfo();
        video.setId(1003);
        video.setName("长安三万里");
        record.setVideo(video);
        record.setSavedSet(1);
        CurrentCiHelper.addFavorite(app, record, null, 0);
        assertTrue(until(() -> CurrentCiHelper.isFavorite(app, 1003)));

        final VideoFavoriteActivity screen = start(VideoFavoriteActivity.class, new Intent());
        final ListView list = (ListView) screen.findViewById(R.id.video_listview);
        assertTrue("favourites listed", until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null));
        ((com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3) screen.findViewById(R.id.titlebar))
                .getRightImageView().performClick();
        java.util.Set<Object> selected = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(screen, "adapter"), "getSelectedItems");
        selected.add(((List<?>) ReflectionHelpers.getField(screen, "favorites")).get(0));

        // the network type changes: the list is loaded again while in delete mode
        final Object before = ReflectionHelpers.getField(screen, "adapter");
        ReflectionHelpers.setField(screen, "networkType", -1);
        ((com.xiaomi.mitv.phone.remotecontroller.MilinkActivity.MessageCallback) ReflectionHelpers.getField(screen, "networkListener")).onMessage("");
        assertTrue("reloaded", until(() -> ReflectionHelpers.getField(screen, "adapter") != before));
        screen.findViewById(R.id.delete_navigation_view_delete_button).performClick();
        assertTrue(CurrentCiHelper.isFavorite(app, 1003));
    }
}
