package com.xiaomi.assistant.app.brief;

import org.json.JSONObject;

/**
 * 当贝市场搜索到的app
 */
public class DbAppBriefInfo extends StoreAppBriefInfo {
    public static DbAppBriefInfo fromJson(JSONObject json) {
        DbAppBriefInfo app = new DbAppBriefInfo();
        app.id = json.optString("id");
        app.appName = json.optString("title");
        app.packageName = json.optString("packagename");
        app.iconUrl = json.optString("appico");
        app.versionName = json.optString("version");
        app.versionCode = json.optInt("versioncode");
        app.size = json.optString("size");
        app.category = json.optString("type");
        app.description = json.optString("desc");
        return app;
    }
}
