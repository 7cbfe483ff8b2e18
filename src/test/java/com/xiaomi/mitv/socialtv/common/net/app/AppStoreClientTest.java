package com.xiaomi.mitv.socialtv.common.net.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppListResult;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.cloud.CloudStandIn;

/** The app-store client's signed fetches against the catalogue stand-in, parsed as its screens parse them. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreClientTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private final AppStoreClient client = AppStoreClient.newInstance(
            RuntimeEnvironment.getApplication(), new AppRequestParams("20001", "phone-1", 600));

    static class Result implements AppStoreClient.Callback2 {
        volatile String data;
        volatile String error;

        @Override
        public void onSuccess(Bundle bundle) {
            data = bundle.getString("result");
        }

        @Override
        public void onError(String desc) {
            error = desc;
        }

        Result await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (data == null && error == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }
    }

    @Test
    public void fetchesAreAnsweredAndParsed() throws Exception {
        Result search = new Result();
        client.searchApps("chess", null, 1, 10, search);
        AppListResult found = AppJsonParser.parseOverviewPage(search.await().data);
        assertEquals(1, found.getTotal());

        Result detail = new Result();
        client.fetchDetail("104", detail);
        AppInfo info = AppJsonParser.parseAppInfo(new JSONObject(detail.await().data));
        assertEquals("Chess against the TV or a friend.", info.getTitle());
        assertEquals(5, info.getOverviews().length);

        Result games = new Result();
        client.fetchFilteredApps("2", 1, games);
        assertEquals(2, AppJsonParser.parseOverviewPage(games.await().data).getTotal());

        Result packages = new Result();
        client.fetchPackageInfo(Arrays.asList("com.example.tv.weather", "com.example.tv.kids"), packages);
        assertEquals(2, AppJsonParser.parseOverviews(packages.await().data).size());

        Result layout = new Result();
        client.fetchLayout(layout);
        assertEquals(3, AppJsonParser.parseCells(layout.await().data).size());

        Result banners = new Result();
        client.fetchBanners(banners);
        assertNotNull(AppJsonParser.parseFeeds(banners.await().data).get(0).getDetail());

        Result album = new Result();
        client.fetchAlbum(7, album);
        assertEquals(3, AppJsonParser.parseOverviews(new JSONObject(album.await().data).getJSONArray("apps")).size());

        Result top = new Result();
        client.fetchTopCharts(top);
        assertEquals(3, AppJsonParser.parseOverviewLists(top.await().data).size());

        Result latest = new Result();
        client.fetchLatestCharts(latest);
        assertEquals(3, AppJsonParser.parseOverviewLists(latest.await().data).size());

        Result categories = new Result();
        client.fetchCategories(categories);
        assertEquals(2, AppJsonParser.parseOverviewLists(categories.await().data).size());

        Result filters = new Result();
        client.fetchFilters(filters);
        org.json.JSONArray columns = new org.json.JSONArray(filters.await().data);
        assertEquals(2, columns.length());
        assertEquals(1, com.xiaomi.mitv.phone.tvassistant.model.Column.parse(columns.getJSONObject(0)).items.length);
    }

    @Test
    public void anUnknownAppIsAnError() throws Exception {
        Result detail = new Result();
        client.fetchDetail("999", detail);
        assertEquals("RESULT_ERROR", detail.await().error);
    }
}
