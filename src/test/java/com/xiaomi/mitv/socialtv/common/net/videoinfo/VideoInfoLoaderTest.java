package com.xiaomi.mitv.socialtv.common.net.videoinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.NetResponse;
import com.xiaomi.mitv.socialtv.common.net.history.HotSearchList;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;
import com.xiaomi.mitv.socialtv.common.net.history.UserPlayHistoryInfos;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

/** The video-info client: its sign-in chain, then the user's lists and the catalogue, from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoLoaderTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoInfoLoader loader = VideoInfoLoader.create(context, new AppRequestParams("20001", "phone-7", 600));

    static class Result implements VideoInfoLoader.ResultCallback {
        volatile NetResponse.ResultCode code;
        volatile JSONObject json;

        @Override
        public void onResult(NetResponse.ResultCode resultObj, JSONObject rawMessage) {
            json = rawMessage;
            code = resultObj;
        }

        @Override
        public void onCancelled2(JSONObject rawMessage) {
        }

        Result await() throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (code == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }
    }

    @Test
    public void signsInThenReadsHistoryBookmarksDetailAndHotSearches() throws Exception {
        Result history = new Result();
        loader.getPlayHistory(1, 10, history);
        assertEquals(NetResponse.ResultCode.OK, history.await().code);
        UserPlayHistoryInfos infos = UserPlayHistoryInfos.fromJson(history.json);
        assertEquals(5002L, infos.getItems()[0].getMediaInfo().getMediaId());

        Result bookmarks = new Result();
        loader.getBookmark(1, 30, 0, bookmarks);
        assertEquals(2, AppJsonParser.parseDataItems(bookmarks.await().json).size());

        Result detail = new Result();
        loader.getMediaDetail("5002", 0, detail);
        assertEquals("Twelve families, twelve dinners.", MediaDetailInfo.parse(detail.await().json).getDesc());

        Result hot = new Result();
        loader.getHotSearchMedias(hot);
        assertEquals(2, HotSearchList.parse(hot.await().json).getGroupCount());
    }

    @Test
    public void anUnknownMediaIsAResultError() throws Exception {
        Result detail = new Result();
        loader.getMediaDetail("404", 0, detail);
        assertEquals(NetResponse.ResultCode.RESULT_ERROR, detail.await().code);
    }
}
