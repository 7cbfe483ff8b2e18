package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evlerio.util.CloudCrypto;
import com.fenrerex.assistant.video.model.VideoShortcut;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.cloud.CloudStandIn;

/** The third-party (TV-More) listing: lists from the listing stand-in, kept six hours in cache/tvmcache. */
@RunWith(RobolectricTestRunner.class)
public class TvMoreRequestTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private File cacheFile(String url) {
        return new File(context.getCacheDir(), "tvmcache/" + CloudCrypto.toCacheKey(url));
    }

    @Test
    public void listsPagesAndSubjectsFromTheListing() {
        ArrayList<VideoShortcut> movies = TvMoreRequest.getMovieVideos(context, "movie_hot", 1, 3);
        assertEquals(30, movies.size());
        assertEquals("阿凡达", movies.get(0).getName());
        assertEquals("mh01", movies.get(0).getStrId());
        assertEquals("1", movies.get(0).getType());
        assertEquals("4", movies.get(3).getType());

        // the last page holds what is left
        assertEquals(2, TvMoreRequest.getProgramVideos(context, "movie", "movie_hot", 2, "3").size());

        ArrayList<VideoShortcut> tvs = TvMoreRequest.getTvVideos(context, "1_tv_area_oumei", 1);
        assertEquals("权力的游戏", tvs.get(0).getName());

        ArrayList<VideoShortcut> subject = TvMoreRequest.getSubjectVideos(context, "sub_scifi");
        assertEquals(2, subject.size());
        assertEquals("4", subject.get(1).getType());
        assertEquals("sub_nolan", subject.get(1).getStrId());
    }

    @Test
    public void cacheServesForSixHoursThenIsFetchedAgain() throws Exception {
        String url = "http://vod.tvmore.com.cn/Service/V2/queryPrograms?contentType=movie&code=movie_yiyuan&pageSize=30&pageIndex=1&type=3";
        assertEquals("战狼2", TvMoreRequest.getProgramVideos(context, "movie", "movie_yiyuan", 1, "3").get(0).getName());
        File cache = cacheFile(url);
        assertTrue(cache.exists());

        // a fresh cache answers without the listing
        FileOutputStream out = new FileOutputStream(cache);
        out.write("{\"data\":[{\"title\":\"t\",\"pageCount\":1,\"items\":[{\"sid\":\"x\",\"title\":\"cached\",\"linkType\":\"1\"}]}]}".getBytes("UTF-8"));
        out.close();
        assertEquals("cached", TvMoreRequest.getProgramVideos(context, "movie", "movie_yiyuan", 1, "3").get(0).getName());

        // older than six hours: dropped and fetched again
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L));
        assertEquals("战狼2", TvMoreRequest.getProgramVideos(context, "movie", "movie_yiyuan", 1, "3").get(0).getName());
    }

    @Test
    public void unknownCategoryGivesAnEmptyListAndNoCache() {
        assertEquals(0, TvMoreRequest.getProgramVideos(context, "movie", "no_such_code", 1, "3").size());
        assertTrue(!cacheFile("http://vod.tvmore.com.cn/Service/V2/queryPrograms?contentType=movie&code=no_such_code&pageSize=30&pageIndex=1&type=3").exists());
    }
}
