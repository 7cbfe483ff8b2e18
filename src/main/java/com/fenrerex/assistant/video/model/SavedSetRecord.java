/*
 * Builds a saved-set record for a video from a server JSON object, and writes it back as JSON.
 * fromJson reads the video from the top-level object, the timestamp from "ts", and the set number
 * from a JSON string nested under "content". toJson emits only the set number.
 */
package com.fenrerex.assistant.video.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedSetRecord {
    private VideoInfo video = null;
    private int savedSet = 0;
    private long timestamp = 0;

    public static SavedSetRecord fromJson(JSONObject obj) {
        SavedSetRecord record = new SavedSetRecord();
        VideoInfo video = VideoInfo.parseSearchResult(obj);
        record.setVideo(video);
        try {
            record.setTimestamp(obj.optLong("ts"));
            // "content" holds JSON as a string, so it is parsed a second time. If it is missing or
            // is not valid JSON, the constructor throws and fromJson returns null rather than a
            // partly filled record.
            JSONObject content = new JSONObject(obj.optString("content"));
            int savedSet = content.optInt("savedSet");
            record.setSavedSet(savedSet);
        } catch (JSONException e) {
            e.printStackTrace();
            record = null;
        }
        return record;
    }

    public long getTimestamp() {
        return timestamp;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getSavedSet() {
        return savedSet;
    }

    public void setSavedSet(int savedSet) {
        this.savedSet = savedSet;
    }

    public VideoInfo getVideo() {
        return video;
    }

    public void setVideo(VideoInfo video) {
        this.video = video;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("savedSet", getSavedSet());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public String toJsonString() {
        return toJson().toString();
    }
}
