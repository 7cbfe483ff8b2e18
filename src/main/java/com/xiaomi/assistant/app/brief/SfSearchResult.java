package com.xiaomi.assistant.app.brief;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 沙发管家的一页搜索结果
 */
public class SfSearchResult {
    private int total;
    private List<SfAppBriefInfo> apps = new ArrayList<SfAppBriefInfo>();

    public static SfSearchResult fromJson(JSONObject json) {
        SfSearchResult result = new SfSearchResult();
        result.total = json.optInt("total_count");
        JSONArray list = json.optJSONArray("apps");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                result.apps.add(SfAppBriefInfo.fromJson(item));
            }
        }
        return result;
    }

    public int getTotal() {
        return total;
    }

    public List<SfAppBriefInfo> getApps() {
        return apps;
    }
}
