/*
 * Parses one home-page section from JSON: its id, name, foreground image and colour, poster and
 * icon, plus lists of videos and albums. fromJson is the only code here that fills it, and
 * toString returns the id.
 */
package com.fenrerex.assistant.video.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 影视-首页-专题
 */
public class VideoSection implements Serializable {
    public String sectionId;
    public String name;
    public String foregroundUrl;
    public String foregroundColor;
    public String posterUrl;
    public String iconUrl;
    public List<VideoInfo> medias;
    public List<Topic> albums;
    public String description;

    @Override
    public String toString() {
        // Can return null, since fromJson stores null when "id" is missing.
        return sectionId;
    }

    public static VideoSection fromJson(JSONObject obj) {
        VideoSection s = new VideoSection();

        // A missing key leaves the field null.
        s.sectionId = obj.optString("id", null);
        s.name = obj.optString("name", null);
        s.foregroundUrl = obj.optString("fg", null);
        s.foregroundColor = obj.optString("fgc", null);
        try {
            // poster is read before icon inside one try, so a missing "pics" or "poster" also
            // leaves iconUrl null. The error is logged and parsing continues.
            s.posterUrl = obj.getJSONObject("pics").getString("poster");
            s.iconUrl = obj.getJSONObject("pics").getString("icon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // medias and albums are always non-null lists; array elements that are not JSON objects
        // are skipped.
        s.medias = new ArrayList<VideoInfo>();
        JSONArray medias = obj.optJSONArray("medias");
        if (medias != null) {
            int count = medias.length();
            for (int i = 0; i < count; i++) {
                JSONObject object = medias.optJSONObject(i);
                if (object != null) {
                    VideoInfo detail = VideoInfo.parseDetail(object);
                    s.medias.add(detail);
                }
            }
        }

        // Albums come from the key "album" (singular) and are parsed by Topic.parse.
        JSONArray albums = obj.optJSONArray("album");
        s.albums = new ArrayList<>();
        if (albums != null) {
            int count = albums.length();
            for (int i = 0; i < count; i++) {
                JSONObject object = albums.optJSONObject(i);
                if (object != null) {
                    Topic topic = Topic.parse(object);
                    s.albums.add(topic);
                }
            }
        }
        // description is never set here and stays null; fromJson needs a non-null obj.
        return s;
    }
}
