/*
 * Parses and re-serializes the detail record of one media item from a JSON response with three
 * top-level parts: "data" (holding "mediainfo" and "mediaciinfo"), "recommend" and "url". Each
 * nested type has a static parse that returns null when its input is null or a required key is
 * missing or mistyped, plus a toJson/toString pair for the reverse direction. The outer parse
 * builds arrays from these and stores them through private setters. Optional keys are read only
 * after an isNull check, so absent parts stay null (or "" through the string getters). A
 * JSONException outside the nested parsers, such as a container of the wrong type, makes the whole
 * parse return null.
 */
package com.xiaomi.mitv.socialtv.common.net.history;

import static com.xiaomi.mitv.socialtv.common.net.history.SafeValues.orEmpty;
import static com.xiaomi.mitv.socialtv.common.net.history.SafeValues.sizeOf;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulation for detailed information of a media item.
 */
public final class MediaDetailInfo {

    /**
     * An id and name pair. Both keys are required, and parse returns null when either is missing
     * or has the wrong type, without logging.
     */
    public static final class PersonInfo {
        private final long id;
        private final String name;

        private PersonInfo(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public static PersonInfo parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                Log.w("PersonInfo", "jsonobject is null");
                return null;
            }
            PersonInfo info = null;
            try {
                long id = jsonObject.getLong("id");
                String name = jsonObject.getString("name");
                info = new PersonInfo(id, name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Writes the same two keys that parse reads, so parsing this output gives back the same id
         * and name.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", getId());
                json.put("name", getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Encapsulation for the url info of a resource.
     */
    public static final class UrlInfo {
        private final int source;
        private final String playUrl;
        /**
         * Optional offsets read from the "sT" and "eT" keys. They stay 0 when absent, and toJson
         * always writes them, so an absent value comes back as 0 after a round trip.
         */
        private int startTime;
        private int endTime;

        private UrlInfo(int source, String url) {
            this.source = source;
            this.playUrl = url;
        }

        public static UrlInfo parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                Log.w("UrlInfo", "jsonobject is null");
                return null;
            }
            UrlInfo info = null;
            try {
                int source = jsonObject.getInt("source");
                String playurl = jsonObject.getString("playurl");
                // "source" and "playurl" are required. A failure on either of them, or an "sT" or
                // "eT" value that is not an int, discards the whole entry.
                info = new UrlInfo(source, playurl);
                if (!jsonObject.isNull("sT")) {
                    info.setStartTime(jsonObject.getInt("sT"));
                }
                if (!jsonObject.isNull("eT")) {
                    info.setEndTime(jsonObject.getInt("eT"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }
            return info;
        }

        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("source", getSource());
                jo.put("playurl", getPlayUrl());
                jo.put("sT", getStartTime());
                jo.put("eT", getEndTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        public int getSource() {
            return source;
        }

        public String getPlayUrl() {
            return playUrl;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }

        private void setStartTime(int startTime) {
            this.startTime = startTime;
        }

        private void setEndTime(int endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Encapsulation for array of url info.
     */
    public static final class MediaUrlInfo {

        private final String videoName;
        /**
         * Each array is null when its key was missing or JSON null. It may hold null slots for
         * entries that UrlInfo.parse rejected.
         */
        private UrlInfo[] normal;
        private UrlInfo[] high;
        private UrlInfo[] superFormat;

        private MediaUrlInfo(String videoName) {
            this.videoName = videoName;
        }

        public static MediaUrlInfo parse(JSONObject data) {
            if (data == null) {
                Log.w("MediaUrlInfo", "jsonobject is null");
                return null;
            }
            MediaUrlInfo info = null;
            try {
                String videoname = data.getString("videoname");
                info = new MediaUrlInfo(videoname);

                if (!data.isNull("normal")) {
                    JSONArray normalData = data.getJSONArray("normal");
                    // The array is sized from the JSON length. A rejected entry becomes a null
                    // slot, but an element that is not an object throws and voids the whole
                    // MediaUrlInfo.
                    UrlInfo[] normal = new UrlInfo[normalData.length()];
                    for (int i = 0; i < normal.length; i++) {
                        normal[i] = UrlInfo.parse(normalData.getJSONObject(i));
                    }
                    info.setNormal(normal);
                }

                if (!data.isNull("high")) {
                    JSONArray highData = data.getJSONArray("high");
                    UrlInfo[] high = new UrlInfo[highData.length()];
                    for (int i = 0; i < high.length; i++) {
                        high[i] = UrlInfo.parse(highData.getJSONObject(i));
                    }
                    info.setHigh(high);
                }

                if (!data.isNull("super")) {
                    JSONArray superData = data.getJSONArray("super");
                    UrlInfo[] superFormat = new UrlInfo[superData.length()];
                    for (int i = 0; i < superFormat.length; i++) {
                        superFormat[i] = UrlInfo.parse(superData.getJSONObject(i));
                    }
                    info.setSuperFormat(superFormat);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }
            return info;
        }

        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("videoname", getVideoName());
                // sizeOf returns -1 only for a null array. So the key is written for any parsed
                // array, an empty one included, and is left out when it was absent at parse time.
                // Null slots are skipped.
                if (sizeOf(getNormal()) >= 0) {
                    JSONArray normalData = new JSONArray();
                    for (UrlInfo info : getNormal()) {
                        if (info != null) {
                            normalData.put(info.toJson());
                        }
                    }
                    jo.put("normal", normalData);
                }
                if (sizeOf(getHigh()) >= 0) {
                    JSONArray highData = new JSONArray();
                    for (UrlInfo info : getHigh()) {
                        if (info != null) {
                            highData.put(info.toJson());
                        }
                    }
                    jo.put("high", highData);
                }
                if (sizeOf(getSuperFormat()) >= 0) {
                    JSONArray superData = new JSONArray();
                    for (UrlInfo info : getSuperFormat()) {
                        if (info != null) {
                            superData.put(info.toJson());
                        }
                    }
                    jo.put("super", superData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jo;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        public String getVideoName() {
            return videoName;
        }

        public UrlInfo[] getNormal() {
            return normal;
        }

        public UrlInfo[] getHigh() {
            return high;
        }

        public UrlInfo[] getSuperFormat() {
            return superFormat;
        }

        private void setNormal(UrlInfo[] normalData) {
            normal = normalData;
        }

        private void setHigh(UrlInfo[] highData) {
            high = highData;
        }

        private void setSuperFormat(UrlInfo[] superData) {
            superFormat = superData;
        }
    }

    /**
     * Encapsulation for the item of video array.
     */
    public static final class MediaCiInfo {

        /**
         * ciIdx stays 0 and date stays null unless their optional keys are present.
         */
        private int ciIdx;
        private final int ci;
        private final String videoName;
        private String date;

        private MediaCiInfo(int ci, String videoName) {
            this.ci = ci;
            this.videoName = videoName;
        }

        public static MediaCiInfo parse(JSONObject data) {
            if (data == null) {
                Log.w("MediaCiInfo", "jsonobject is null");
                return null;
            }
            MediaCiInfo info = null;
            try {
                // "ci" and "videoname" are required; "date" and "ciidx" are optional.
                int ci = data.getInt("ci");
                String videoname = data.getString("videoname");

                info = new MediaCiInfo(ci, videoname);
                if (!data.isNull("date")) {
                    String date = data.getString("date");
                    info.setDate(date);
                }
                if (!data.isNull("ciidx")) {
                    int ciIdx = data.getInt("ciidx");
                    info.setCiIdx(ciIdx);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }

            return info;
        }

        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("ciidx", getCiIdx());
                jo.put("ci", getCi());
                jo.put("videoname", getVideoName());
                // When date is null, org.json's put with a null value removes the key, so "date"
                // is left out of the output instead of being written as null.
                jo.put("date", getDate());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        public int getCi() {
            return ci;
        }

        public String getVideoName() {
            return videoName;
        }

        public String getDate() {
            return date;
        }
        private void setDate(String date) {
            this.date = date;
        }

        private void setCiIdx(int ciIdx) {
            this.ciIdx = ciIdx;
        }

        public int getCiIdx() {
            return ciIdx;
        }
    }

    /**
     * Encapsulation for the item of recommendation array.
     */
    public static final class RecommendMedia {

        private final long mediaId;
        private final String posterUrl;
        private final String mediaName;
        private final String md5;
        private int midType;

        /**
         * The arguments come in id, name, url, md5 order, which differs from the field order. The
         * call in parse passes them in this order.
         */
        private RecommendMedia(long id, String name, String url, String md5) {
            mediaId = id;
            posterUrl = url;
            mediaName = name;
            this.md5 = md5;
        }

        public static RecommendMedia parse(JSONObject data) {
            if (data == null) {
                Log.w("MediaCiInfo", "jsonobject is null");
                return null;
            }
            RecommendMedia mediaInfo = null;
            try {
                // All four of these keys are required. "midtype" is optional, so getMidType gives
                // 0 when it is absent.
                long mediaId = data.getLong("mediaid");
                String mediaName = data.getString("medianame");
                String postUrl = data.getString("posterurl");
                String md5 = data.getString("md5");
                mediaInfo = new RecommendMedia(mediaId, mediaName, postUrl, md5);
                if (!data.isNull("midtype")) {
                    int midType = data.getInt("midtype");
                    mediaInfo.setMidType(midType);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mediaInfo = null;
            }

            return mediaInfo;
        }

        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("mediaid", getMediaId());
                jo.put("medianame", getMediaName());
                jo.put("posterurl", getPosterUrl());
                jo.put("md5", getMd5());
                jo.put("midtype", getMidType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        public long getMediaId() {
            return mediaId;
        }

        public String getMediaName() {
            return mediaName;
        }

        public String getPosterUrl() {
            return posterUrl;
        }

        public String getMd5() {
            return md5;
        }

        public int getMidType() {
            return midType;
        }

        /**
         * This is the only public setter in the class, so midType is the one value callers can
         * change after parsing.
         */
        public void setMidType(int midType) {
            this.midType = midType;
        }
    }

    /**
     * Each field stays null until parse finds its key. The three string fields are exposed as ""
     * through their getters.
     */
    private MediaInfo mediaInfo;
    private String posterUrl;
    private String posterMd5;
    private String desc;
    private PersonInfo[] directors;
    private PersonInfo[] actors;

    private MediaUrlInfo url;
    private MediaCiInfo[] videos;
    private RecommendMedia[] recommends;

    private MediaDetailInfo() {
    }

    public static MediaDetailInfo parse(JSONObject json) {
        if (json == null) {
            Log.w("MediaDetailInfo", "jsonobject is null");
            return null;
        }
        MediaDetailInfo detailInfo = null;
        try {
            // The result is created before any key is read, so a response without "data",
            // "recommend" or "url" still yields a non-null, empty MediaDetailInfo.
            detailInfo = new MediaDetailInfo();
            if (!json.isNull("data")) {
                JSONObject data = json.getJSONObject("data");
                if (!data.isNull("mediainfo")) {
                    JSONObject mediaInfoData = data.getJSONObject("mediainfo");
                    // MediaInfo.parse returns non-null for any non-null argument, so mediaInfo is
                    // set whenever "mediainfo" is present, even if some of its fields failed to
                    // parse.
                    MediaInfo mediaInfo = MediaInfo.parse(mediaInfoData);
                    detailInfo.setMediaInfo(mediaInfo);
                    if (!mediaInfoData.isNull("actorlist")) {
                        JSONArray directorList = mediaInfoData.getJSONArray("actorlist");
                        // PersonInfo.parse returns null for an entry lacking an id or name. That
                        // leaves a null slot in the array and does not fail the outer parse.
                        PersonInfo[] directors = new PersonInfo[directorList.length()];
                        for (int i = 0; i < directors.length; i++) {
                            directors[i] = PersonInfo.parse(directorList.getJSONObject(i));
                        }
                        detailInfo.setDirectors(directors);
                    }

                    if (!mediaInfoData.isNull("directorlist")) {
                        JSONArray actorList = mediaInfoData.getJSONArray("directorlist");
                        PersonInfo[] actors = new PersonInfo[actorList.length()];
                        for (int i = 0; i < actors.length; i++) {
                            actors[i] = PersonInfo.parse(actorList.getJSONObject(i));
                        }
                        detailInfo.setActors(actors);
                    }

                    // The poster url, md5 and description are read from inside "mediainfo", not
                    // from the "data" level.
                    if (!mediaInfoData.isNull("smallposterurl")) {
                        detailInfo.setPosterUrl(mediaInfoData.getString("smallposterurl"));
                    }

                    if (!mediaInfoData.isNull("smallpostermd5")) {
                        detailInfo.setPosterMd5(mediaInfoData.getString("smallpostermd5"));
                    }

                    if (!mediaInfoData.isNull("desc")) {
                        detailInfo.setDesc(mediaInfoData.getString("desc"));
                    }

                }

                // The episode list sits at data.mediaciinfo.videos. Entries that MediaCiInfo.parse
                // rejects become null slots.
                if (!data.isNull("mediaciinfo")) {
                    JSONObject mediaciData = data.getJSONObject("mediaciinfo");
                    if (!mediaciData.isNull("videos")) {
                        JSONArray videoInfoArray = mediaciData.getJSONArray("videos");
                        MediaCiInfo videos[] = new MediaCiInfo[videoInfoArray.length()];
                        for (int i = 0; i < videos.length; i++) {
                            videos[i] = MediaCiInfo.parse(videoInfoArray.getJSONObject(i));
                        }
                        detailInfo.setVideos(videos);
                    }
                }
            }
            // "recommend" is a sibling of "data" at the top level, and its entries are under
            // recommend.data. A rejected entry becomes a null slot.
            if (!json.isNull("recommend")) {
                JSONObject recommendData = json.getJSONObject("recommend");
                if (!recommendData.isNull("data")) {
                    JSONArray recommendDataArray = recommendData.getJSONArray("data");
                    RecommendMedia videos[] = new RecommendMedia[recommendDataArray.length()];
                    for (int i = 0; i < videos.length; i++) {
                        videos[i] = RecommendMedia.parse(recommendDataArray.getJSONObject(i));
                    }
                    detailInfo.setRecommends(videos);
                }
            }

            if (!json.isNull("url")) {
                JSONObject urlData = json.getJSONObject("url");
                // MediaUrlInfo.parse returns null when "videoname" is missing, so getUrl can be
                // null even when the "url" key is present.
                MediaUrlInfo urlInfo = MediaUrlInfo.parse(urlData);
                detailInfo.setUrl(urlInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            detailInfo = null;
        }

        return detailInfo;
    }

    /**
     * Writes a flat object. The three strings are always written ("" when unset). "mediainfo" and
     * "url" are written only when non-null. "recommend" and "mediaciinfo" are written as plain
     * arrays of their non-null entries, and only when those arrays are non-null. This layout is
     * flatter than the one parse reads, where these parts sit under "data", "recommend.data" and
     * "mediaciinfo.videos".
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("smallposterurl", getPosterUrl());
            data.put("smallpostermd5", getPosterMd5());
            data.put("desc", getDesc());

            if (getMediaInfo() != null) {
                data.put("mediainfo", getMediaInfo().toJson());
            }
            if (getUrl() != null) {
                data.put("url", getUrl().toJson());
            }

            if (sizeOf(recommends) >= 0) {
                JSONArray recommenData = new JSONArray();
                for (RecommendMedia info : getRecommends()) {
                    if (info != null) {
                        recommenData.put(info.toJson());
                    }
                }
                data.put("recommend", recommenData);
            }
            if (sizeOf(videos) >= 0) {
                JSONArray videoData = new JSONArray();
                for (MediaCiInfo info : getVideos()) {
                    if (info != null) {
                        videoData.put(info.toJson());
                    }
                }
                data.put("mediaciinfo", videoData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Unset strings are returned as "", so callers and toJson never see null here.
     */
    public String getPosterUrl() {
        return orEmpty(posterUrl);
    }

    public String getPosterMd5() {
        return orEmpty(posterMd5);
    }

    public String getDesc() {
        return orEmpty(desc);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaUrlInfo getUrl() {
        return url;
    }

    /**
     * Returns the stored array itself. It is null when the key was absent and may contain null
     * slots.
     */
    public MediaCiInfo[] getVideos() {
        return videos;
    }

    public RecommendMedia[] getRecommends() {
        return recommends;
    }

    private void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    private void setPosterMd5(String posterMd5) {
        this.posterMd5 = posterMd5;
    }

    private void setDesc(String desc) {
        this.desc = desc;
    }

    private void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    private void setVideos(MediaCiInfo[] videos) {
        this.videos = videos;
    }

    private void setRecommends(RecommendMedia[] recommends) {
        this.recommends = recommends;
    }

    private void setUrl(MediaUrlInfo mediaUrl) {
        this.url = mediaUrl;
    }

    private void setDirectors(PersonInfo[] directors) {
        this.directors = directors;
    }

    private void setActors(PersonInfo[] actors) {
        this.actors = actors;
    }
}
