package com.xiaomi.assistant.app.search;

import android.content.Context;

import com.xiaomi.assistant.app.brief.DbAppSearchResult;
import com.xiaomi.assistant.app.brief.SfSearchResult;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpRequest;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.net.NetExecutor;
import com.xiaomi.mitv.http.ErrorCode;

import org.json.JSONObject;

/**
 * 在第三方应用商店（当贝市场、沙发管家）中搜索app
 */
public class AppSearchApi {
    private static final String DB_HOST = "api.dangbei.example";
    private static final String DB_PATH = "/dbapi/search";
    private static final String SF_HOST = "api.shafa.example";
    private static final String SF_PATH = "/sfapi/search";

    private interface Parser<T> {
        T parse(JSONObject json);
    }

    public static void searchDbApps(Context context, String keyword, int page, int pageSize,
                                    Callback2<HttpResponse2<DbAppSearchResult>> callback) {
        HttpRequest request = new HttpRequest.Builder(DB_HOST, DB_PATH).build();
        request.setParam("keyword", keyword);
        request.setParam("page", String.valueOf(page));
        request.setParam("pagesize", String.valueOf(pageSize));
        search(context, request, callback, new Parser<DbAppSearchResult>() {
            @Override
            public DbAppSearchResult parse(JSONObject json) {
                return DbAppSearchResult.fromJson(json);
            }
        });
    }

    public static void searchShafaApps(Context context, String keyword, int page, int pageSize,
                                       Callback2<HttpResponse2<SfSearchResult>> callback) {
        HttpRequest request = new HttpRequest.Builder(SF_HOST, SF_PATH).build();
        request.setParam("q", keyword);
        request.setParam("page", String.valueOf(page));
        request.setParam("size", String.valueOf(pageSize));
        search(context, request, callback, new Parser<SfSearchResult>() {
            @Override
            public SfSearchResult parse(JSONObject json) {
                return SfSearchResult.fromJson(json);
            }
        });
    }

    private static <T> void search(Context context, HttpRequest request,
                                   final Callback2<HttpResponse2<T>> callback, final Parser<T> parser) {
        new NetExecutor(context, request).setRetries(1).fetchString()
                .executeAsync(new Callback2<HttpResponse2<String>>() {
                    @Override
                    public void onResult(HttpResponse2<String> response) {
                        HttpResponse2<T> result;
                        if (response.getStatus() != ErrorCode.OK) {
                            result = new HttpResponse2<T>(response.getStatus(), response.getMessage());
                        } else {
                            try {
                                result = new HttpResponse2<T>(parser.parse(new JSONObject(response.getBody())));
                            } catch (Exception e) {
                                result = new HttpResponse2<T>(ErrorCode.SERVER_ERROR, "bad data: " + e.getMessage());
                            }
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
    }
}
