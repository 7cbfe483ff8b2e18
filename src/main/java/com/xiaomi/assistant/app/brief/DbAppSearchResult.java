package com.xiaomi.assistant.app.brief;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 当贝市场的一页搜索结果
 */
public class DbAppSearchResult {
    private int total;
    private List<DbAppBriefInfo> apps = new ArrayList<DbAppBriefInfo>();

    public static DbAppSearchResult fromJson(JSONObject json) {
        DbAppSearchResult result = new DbAppSearchResult();
        result.total = json.optInt("total");
        JSONArray list = json.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                result.apps.add(DbAppBriefInfo.fromJson(item));
            }
        }
        return result;
    }

    public int getTotal() {
        return total;
    }

    public List<DbAppBriefInfo> getApps() {
        return apps;
    }
}
