package com.xiaomi.mitv.phone.tvassistant.screenshot;

import org.json.JSONObject;

/** A hot topic of the screenshot feed, offered as a tag when posting; its title is "#topic#". */
public class HotTopic {
    private String title;

    public static HotTopic parse(JSONObject json) {
        if (json == null || json.optString("topic").isEmpty()) {
            return null;
        }
        HotTopic topic = new HotTopic();
        topic.title = "#" + json.optString("topic") + "#";
        return topic;
    }

    public String getTitle() {
        return title;
    }
}
