package com.xiaomi.assistant.app.brief;

import org.json.JSONObject;

/**
 * 沙发管家搜索到的app
 */
public class SfAppBriefInfo extends StoreAppBriefInfo {
    public static SfAppBriefInfo fromJson(JSONObject json) {
        SfAppBriefInfo app = new SfAppBriefInfo();
        app.id = json.optString("id");
        app.appName = json.optString("name");
        app.packageName = json.optString("package_name");
        app.iconUrl = json.optString("icon");
        app.versionName = json.optString("version_name");
        app.versionCode = json.optInt("version_code");
        app.size = json.optString("file_size");
        app.category = json.optString("category");
        app.description = json.optString("summary");
        return app;
    }
}
