package com.xiaomi.mitv.phone.tvassistant.screenshot;

import org.json.JSONObject;

/** One banner of the screenshot feed: a topic with its picture. */
public class ScreenShotBanner {
    public String topic;
    public String imageUrl;

    public static ScreenShotBanner fromJson(JSONObject json) {
        if (json == null || json.optString("topic").isEmpty()) {
            return null;
        }
        ScreenShotBanner banner = new ScreenShotBanner();
        banner.topic = json.optString("topic");
        banner.imageUrl = json.optString("url");
        return banner;
    }
}
