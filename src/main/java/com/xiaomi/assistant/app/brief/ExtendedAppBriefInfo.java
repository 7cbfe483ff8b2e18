package com.xiaomi.assistant.app.brief;

/**
 * 第三方商店搜索到的app，带有商店中的id
 */
public interface ExtendedAppBriefInfo extends AppBriefInfo {
    String getId();
}
