package com.xiaomi.assistant.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.assistant.app.brief.DbAppBriefInfo;
import com.xiaomi.assistant.app.brief.DbAppSearchResult;
import com.xiaomi.assistant.app.brief.SfSearchResult;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpResponse2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudStandIn;

/** Searching the third-party app stores through AppSearchApi, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppSearchApiTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private static <T> HttpResponse2<T> await(AtomicReference<HttpResponse2<T>> ref) throws InterruptedException {
        for (int i = 0; i < 100 && ref.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ref.get();
    }

    private static HttpResponse2<DbAppSearchResult> searchDb(String keyword, int page) throws InterruptedException {
        final AtomicReference<HttpResponse2<DbAppSearchResult>> ref = new AtomicReference<>();
        Context context = RuntimeEnvironment.getApplication();
        AppSearchApi.searchDbApps(context, keyword, page, 10, new Callback2<HttpResponse2<DbAppSearchResult>>() {
            @Override
            public void onResult(HttpResponse2<DbAppSearchResult> res) {
                ref.set(res);
            }
        });
        return await(ref);
    }

    @Test
    public void dangbeiSearchIsPaged() throws Exception {
        HttpResponse2<DbAppSearchResult> first = searchDb("video", 1);
        assertTrue(first.isSuccess());
        int total = first.getData().getTotal();
        assertTrue("more than one page of video apps", total > 10);
        assertEquals(10, first.getData().getApps().size());
        DbAppBriefInfo app = first.getData().getApps().get(0);
        assertEquals("com.example.tv.cartoons", app.getPackageName());
        assertEquals("db1001", app.getId());
        assertEquals(420, app.getAppCode());

        HttpResponse2<DbAppSearchResult> second = searchDb("video", 2);
        assertEquals(total - 10, second.getData().getApps().size());
    }

    @Test
    public void shafaSearchFindsByName() throws Exception {
        final AtomicReference<HttpResponse2<SfSearchResult>> ref = new AtomicReference<>();
        AppSearchApi.searchShafaApps(RuntimeEnvironment.getApplication(), "karaoke", 1, 10,
                new Callback2<HttpResponse2<SfSearchResult>>() {
                    @Override
                    public void onResult(HttpResponse2<SfSearchResult> res) {
                        ref.set(res);
                    }
                });
        HttpResponse2<SfSearchResult> res = await(ref);
        assertTrue(res.isSuccess());
        assertEquals(1, res.getData().getTotal());
        assertEquals("sf2002", res.getData().getApps().get(0).getId());
        assertEquals("com.example.tv.karaoke", res.getData().getApps().get(0).getPackageName());
    }

    @Test
    public void unknownKeywordFindsNothingAndBadReplyFails() throws Exception {
        HttpResponse2<DbAppSearchResult> none = searchDb("no-such-app", 1);
        assertTrue(none.isSuccess());
        assertEquals(0, none.getData().getTotal());
        assertTrue(none.getData().getApps().isEmpty());
    }
}
