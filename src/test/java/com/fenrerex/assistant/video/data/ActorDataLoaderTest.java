package com.fenrerex.assistant.video.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fenrerex.assistant.video.model.Celebrity;
import com.fenrerex.assistant.video.model.VideoEpisode;
import com.fenrerex.assistant.video.model.VideoFilterGroup;
import com.fenrerex.assistant.video.model.VideoPlayDetail;
import com.fenrerex.assistant.video.model.VideoSection;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import standin.cloud.CloudStandIn;

/** The video catalogue from the cloud media API stand-in, parsed by the app's models. */
@RunWith(RobolectricTestRunner.class)
public class ActorDataLoaderTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void homePageHasBannersChannelsAndTodaysPicks() throws Exception {
        JSONObject home = ActorDataLoader.loadHomeJson(context);
        assertEquals(2, home.getJSONArray("banner").length());
        VideoSection tv = VideoSection.fromJson(home.getJSONArray("channel").getJSONObject(0));
        assertEquals("tv", tv.sectionId);
        assertEquals("长安十二时辰", tv.medias.get(0).getName());
        assertEquals(1004, home.getJSONObject("program").getJSONArray("content").getJSONObject(0).getJSONObject("info").getLong("id"));
    }

    @Test
    public void browseListsFiltersTopicsAndActors() {
        VideoFilterGroup[] groups = ActorDataLoader.parseFilterGroups(
                "[{\"title\":\"类型\",\"filters\":[{\"name\":\"古装\",\"type\":101}]},{\"title\":\"地区\",\"filters\":[]}]", 1);
        assertEquals(1, groups.length);
        assertEquals(101, groups[0].getFilter(0).getType());

        ActorDataLoader.PageResult ancient = ActorDataLoader.loadVideoList(context, 0, "tv", Arrays.asList(101, 201), 1, 30, 0);
        assertEquals(1, ancient.totalCount);
        assertEquals("长安十二时辰", ancient.videos.get(0).getName());

        ActorDataLoader.PageResult newest = ActorDataLoader.loadVideoList(context, 1, null, null, 1, 3, 0);
        assertEquals(7, newest.totalCount);
        assertEquals("繁花", newest.videos.get(0).getName());

        ActorDataLoader.PageResult topic = ActorDataLoader.loadVideoList(context, 2, "3002", null, 1, 30, 0);
        assertEquals("流浪地球", topic.videos.get(0).getName());

        ActorDataLoader.VideoPage topics = ActorDataLoader.loadTopics(context, 2, 2, 0);
        assertEquals(3, topics.total);
        assertEquals(1, topics.topics.size());

        Celebrity actor = ActorDataLoader.loadActor(context, 2002, 0);
        assertEquals("张译", actor.getName());
        assertEquals(3, actor.getVideos().size());

        ActorDataLoader.PageResult app = ActorDataLoader.loadPage(context, 1, 10, "com.tencent.qqlivetv");
        assertEquals(2, app.totalCount);
        assertEquals("com.tencent.qqlivetv", app.videos.get(0).getAppPackageName());
    }

    @Test
    public void detailAndEpisodesByIdAndUnknownIdGivesNothing() {
        VideoPlayDetail detail = ActorDataLoader.loadVideoDetail(context, 1001, true, 0);
        assertEquals("长安十二时辰", detail.getVideo().getName());
        assertEquals(2, detail.getLinks().size());
        assertEquals(Arrays.asList("古装", "悬疑"), detail.getTags());
        assertEquals(3, detail.getEpisodes().size());
        assertEquals(1, detail.getAlbums().size());

        LinkedHashMap<String, VideoEpisode[]> episodes = ActorDataLoader.loadEpisodeMap(context, 1001, -1, 0);
        assertEquals("1-3", episodes.keySet().iterator().next());
        assertEquals("mitv://play?id=1001&ci=2", episodes.get("1-3")[1].getIntent());

        assertNull(ActorDataLoader.loadVideoDetail(context, 9999, true, 0));
        assertTrue(ActorDataLoader.loadEpisodeMap(context, 9999, -1, 0).isEmpty());
    }

    @Test
    public void searchFiltersByKeywordPagesAndSuggests() {
        ActorDataLoader.SourceQueryResult first = ActorDataLoader.loadSearchPage(context, "长安", 1, 1, 0, 0, "");
        assertEquals(2, first.total);
        assertEquals(1, first.videos.size());
        ActorDataLoader.SourceQueryResult last = ActorDataLoader.loadSearchPage(context, "长安", 2, 1, 0, 0, "");
        assertEquals("长安三万里", last.videos.get(0).getName());
        assertEquals(0, ActorDataLoader.loadSearchPage(context, "长安", 3, 1, 0, 0, "").videos.size());

        // by actor, and limited to the sources the TV has
        assertEquals(3, ActorDataLoader.loadSearchPage(context, "张译", 1, 10, 0, 0, "").total);
        assertEquals(2, ActorDataLoader.loadSearchPage(context, "张译", 1, 10, 0, 0, "iqiyi").total);

        List<Object> suggestions = ActorDataLoader.loadSuggestions(context, "长安", 0);
        assertEquals(Arrays.asList((Object) "长安十二时辰", "长安三万里"), suggestions);

        ActorDataLoader.HotSearchData hot = ActorDataLoader.loadHotSearch(context, 0, "");
        assertEquals("狂飙", hot.defaultSearchKey);
        assertEquals(3, hot.videos.size());
        assertNotNull(hot.searchHint);
    }
}
