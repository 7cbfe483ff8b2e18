package com.fenrerex.assistant.video.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fenrerex.assistant.video.model.SavedSetRecord;
import com.fenrerex.assistant.video.model.UserPlayHistory;
import com.fenrerex.assistant.video.model.VideoInfo;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.cloud.MediaApi;

/** Favourites and play history on the cloud stand-in, the local copy when the cloud is down, delete. */
@RunWith(RobolectricTestRunner.class)
public class CurrentCiHelperTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
        MediaApi.reset();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    static class Lists implements CurrentCiHelper.FavoriteListCallback, CurrentCiHelper.DeleteCallback, CurrentCiHelper.FavoriteCallback {
        volatile Integer status;
        volatile JSONObject data;
        volatile List<Long> deleted;
        volatile List<Long> failed;
        volatile Boolean success;

        public void onResult(int status, JSONObject data) {
            this.data = data;
            this.status = status;
        }

        public void onResult(boolean success, List<Long> deletedIds, List<Long> failedIds) {
            deleted = deletedIds;
            failed = failedIds;
            this.success = success;
        }

        public void onResult(boolean success) {
            this.success = success;
        }

        Lists await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (status == null && success == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }
    }

    private VideoInfo video(long id, String name) {
        VideoInfo v = new VideoInfo();
        v.setId(id);
        v.setName(name);
        v.setCategory("电视剧");
        return v;
    }

    @Test
    public void favouriteOnListedAndOff() throws Exception {
        SavedSetRecord record = new SavedSetRecord();
        record.setVideo(video(1004, "漫长的季节"));
        record.setSavedSet(5);
        Lists on = new Lists();
        CurrentCiHelper.addFavorite(context, record, on, 0);
        assertTrue(on.await().success);
        assertTrue(CurrentCiHelper.isFavorite(context, 1004));

        Lists list = new Lists();
        CurrentCiHelper.loadFavoriteList(context, list, 0);
        List<SavedSetRecord> favorites = CurrentCiHelper.parseFavoriteList(list.await().data);
        assertEquals(1, (int) list.status);
        assertEquals("漫长的季节", favorites.get(0).getVideo().getName());
        assertEquals(5, favorites.get(0).getSavedSet());

        Lists off = new Lists();
        CurrentCiHelper.deleteFavorites(context, Arrays.asList(1004L, 9999L), off);
        off.await();
        assertEquals(Arrays.asList(1004L), off.deleted);
        assertEquals(Arrays.asList(9999L), off.failed);
        assertFalse(off.success);
        assertFalse(CurrentCiHelper.isFavorite(context, 1004));
    }

    @Test
    public void historyFromTheCloudElseTheLocalCopy() throws Exception {
        CurrentCiHelper.recordPlay(context, video(1007, "狂飙"), 3, "iqiyi");
        assertEquals(3, CurrentCiHelper.getCurrentCi(context, 1007));
        assertEquals(1, CurrentCiHelper.getCurrentCi(context, 1005));

        Lists cloud = new Lists();
        long end = System.currentTimeMillis() + 5000;
        UserPlayHistory history = null;
        while (history == null && System.currentTimeMillis() < end) {
            cloud = new Lists();
            CurrentCiHelper.loadPlayHistory(context, cloud, 0);
            history = UserPlayHistory.fromJson(cloud.await().data);
        }
        assertEquals(1, (int) cloud.status);
        assertEquals("狂飙", history.getEntry(0).getVideo().getName());
        assertEquals(3, history.getEntry(0).getEpisodeIndex());

        MediaApi.down = true;
        try {
            Lists failed = new Lists();
            CurrentCiHelper.loadPlayHistory(context, failed, 0);
            assertEquals(2, (int) failed.await().status);
            UserPlayHistory local = CurrentCiHelper.getLocalPlayHistory(context);
            assertEquals("狂飙", local.getEntry(0).getVideo().getName());
        } finally {
            MediaApi.down = false;
        }

        Lists delete = new Lists();
        CurrentCiHelper.deletePlayHistory(context, Arrays.asList(1007L), delete);
        assertTrue(delete.await().success);
        assertNull(CurrentCiHelper.getLocalPlayHistory(context));
    }
}
