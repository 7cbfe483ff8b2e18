package com.xiaomi.assistant.app.brief;

import org.json.JSONObject;

/**
 * 当贝市场搜索到的app
 */
public class DbAppBriefInfo implements ExtendedAppBriefInfo {
    String id;
    String appName;
    String packageName;
    String iconUrl;
    String versionName;
    int versionCode;
    String size;
    String category;
    String description;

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

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getSize() {
        return size;
    }

    @Override
    public int getAppCode() {
        return versionCode;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }
}
