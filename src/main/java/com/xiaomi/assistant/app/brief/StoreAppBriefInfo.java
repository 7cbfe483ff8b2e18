package com.xiaomi.assistant.app.brief;

/**
 * 第三方市场搜索到的app：当贝市场（{@link DbAppBriefInfo}）与沙发管家（{@link SfAppBriefInfo}）共有的字段
 */
abstract class StoreAppBriefInfo implements ExtendedAppBriefInfo {
    String id;
    String appName;
    String packageName;
    String iconUrl;
    String versionName;
    int versionCode;
    String size;
    String category;
    String description;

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
