/*
 * A VideoInfo for a shortcut tile, parsed from JSON with its id, title, poster, link type and tag
 * URL. The constructor fixes the source to "tvmore". The two factories differ only in the key the
 * type is read from.
 */
package com.fenrerex.assistant.video.model;

import org.json.JSONObject;

public class VideoShortcut extends VideoInfo {
    private String type;
    private String category2;

    public VideoShortcut() {
        super();
        // Every shortcut starts with source "tvmore", and neither factory changes it.
        setSrc("tvmore");
    }

    public static VideoShortcut fromJson(JSONObject obj) {
        VideoShortcut shortcut = new VideoShortcut();
        shortcut.setStrId(obj.optString("sid"));
        shortcut.setName(obj.optString("title"));
        shortcut.setPosterUrl(obj.optString("imgUrl"));
        shortcut.setType(obj.optString("linkType"));
        // optString gives "" for a missing key, so type and category2 are never null after
        // parsing.
        shortcut.setCategory2(obj.optString("tagUrl"));
        return shortcut;
    }

    public static VideoShortcut fromJsonWithType(JSONObject obj) {
        VideoShortcut shortcut = new VideoShortcut();
        shortcut.setStrId(obj.optString("sid"));
        // Reads the type from "item_type" instead of "linkType".
        shortcut.setType(obj.optString("item_type"));
        shortcut.setName(obj.optString("title"));
        shortcut.setPosterUrl(obj.optString("imgUrl"));
        shortcut.setCategory2(obj.optString("tagUrl"));
        return shortcut;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory2() {
        return category2;
    }

    public void setCategory2(String c) {
        category2 = c;
    }
}
