/*
 * Builds a two-level list of hot searches from a JSON response. HotSearchList.parse walks the
 * "data" array and passes each object to HotSearchGroup.parse, which reads a required "name" and
 * an optional "medias" array of MediaInfo items. Bad entries are dropped instead of failing the
 * whole list: a group whose JSON throws comes back null and is skipped, and a null MediaInfo is
 * skipped within its group. Only a missing or non-array "data" makes the list parse return null.
 */
package com.xiaomi.mitv.socialtv.common.net.history;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of hot searches.
 */
public class HotSearchList {

    public static class HotSearchGroup {
        private List<MediaInfo> medias;
        private final String name;

        public HotSearchGroup(String name) {
            this.medias = new ArrayList<MediaInfo>();
            this.name = name;
        }

        public int getMediaCount() {
            return medias.size();
        }

        /**
         * Returns the backing list itself, so a caller's changes show up in getMediaCount and in
         * later reads.
         */
        public List<MediaInfo> getMedias() {
            return medias;
        }

        public void addMedia(MediaInfo mediaInfo) {
            medias.add(mediaInfo);
        }

        public static HotSearchGroup parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                Log.w("HotSearchMediaInfos", "jsonobject is null");
                return null;
            }
            HotSearchGroup group = null;
            try {
                String name = jsonObject.getString("name");
                group = new HotSearchGroup(name);

                // A missing or JSON-null "medias" key yields a named group with zero media instead
                // of a failure.
                if (jsonObject.isNull("medias")) {
                    return group;
                }

                JSONArray medias = jsonObject.getJSONArray("medias");
                if (medias != null) {
                    for (int i = 0; i < medias.length(); i++) {
                        // An element that is not a JSON object throws here, which turns the whole
                        // group into null even if earlier media parsed.
                        JSONObject temp = medias.getJSONObject(i);
                        MediaInfo info = MediaInfo.parse(temp);
                        if (info != null) {
                            group.addMedia(info);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("HotSearchMediaInfos", "fail to parse jsonobject");
                group = null;
            }
            return group;
        }
    }

    private final List<HotSearchGroup> groups;

    public HotSearchList() {
        groups = new ArrayList<HotSearchGroup>();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public HotSearchGroup getGroup(int idx) {
        // Any index outside 0..count-1, negatives included, gives null instead of throwing.
        if (idx >= 0 && idx < getGroupCount()) {
            return groups.get(idx);
        }
        return null;
    }

    public void addGroup(HotSearchGroup group) {
        groups.add(group);
    }

    public static HotSearchList parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            Log.w("HotSearchMediaInfos", "jsonobject is null");
            return null;
        }
        HotSearchList searches = null;
        try {
            searches = new HotSearchList();
            // getJSONArray throws when "data" is absent or not an array, so that case ends in the
            // catch and returns null, not an empty list.
            JSONArray data = jsonObject.getJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject temp = data.getJSONObject(i);
                    HotSearchGroup group = HotSearchGroup.parse(temp);
                    if (group != null) {
                        searches.addGroup(group);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w("HotSearchMediaInfos", "JSONException occurs");
            searches = null;
        }
        return searches;
    }
}
