package com.xiaomi.assistant.app.brief;

/**
 * app的简要信息
 */
public interface AppBriefInfo {
    String getVersionName();

    String getAppName();

    String getIconUrl();

    String getPackageName();

    String getSize();

    int getAppCode();
}
