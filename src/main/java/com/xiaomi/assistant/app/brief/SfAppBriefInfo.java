package com.xiaomi.assistant.app.brief;

import org.json.JSONObject;

/**
 * 沙发管家搜索到的app
 */
public class SfAppBriefInfo implements ExtendedAppBriefInfo {
    String id;
    String appName;
    String packageName;
    String iconUrl;
    String versionName;
    int versionCode;
    String size;
    String category;
    String description;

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
