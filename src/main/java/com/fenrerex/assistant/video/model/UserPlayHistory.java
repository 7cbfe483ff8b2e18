/*
 * Parses a user's play history from a JSON object whose "data" array holds one entry per watched
 * video, and serializes it back. UserPlayHistory.fromJson passes each array element to
 * PlayHistoryEntry.fromJson, which reads media info, date, source, episode index, progress percent
 * and available sources. Entries order by calendar day through compareTo, which parses each date
 * string with DateUtil and compares only year, month and day. An entry that fails to parse leaves
 * a null slot in the array, so callers of getEntries and getEntry must check for null.
 */
package com.fenrerex.assistant.video.model;

import android.util.Log;

import com.xiaomi.mitv.socialtv.common.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放记录
 */
public class UserPlayHistory {
    /**
     * Null until fromJson sets it; getCount reports -1 in that state.
     */
    private PlayHistoryEntry[] entries;

    /**
     * 播放记录条目
     */
    public static class PlayHistoryEntry implements Comparable {
        /**
         * These defaults hold only for entries built with new; fromJson sets all six fields, so a
         * parsed entry keeps none of them.
         */
        private VideoInfo video = new VideoInfo();
        private String date = "";
        private int episodeIndex = 1; // ci
        private String source = "-1"; // source
        private float percent = 0.0f;
        private List<String> availableSources = new ArrayList<String>();

        /**
         * The raw Comparable argument is cast, so comparing against any other type throws
         * ClassCastException. Sorting puts older days first, and entries whose date cannot be
         * parsed come before all others.
         */
        @Override
        public int compareTo(Object arg0) {
            // 默认升序排序
            return compareDate((PlayHistoryEntry) arg0);
        }

        /**
         * Returns null when obj is null or when any of "mediainfo", "date", "source", "ci" or
         * "percent" is missing or of the wrong type, because the get* calls throw JSONException.
         * "mediainfo" is itself a JSON string and is parsed into the VideoInfo.
         */
        public static PlayHistoryEntry fromJson(JSONObject obj) {
            PlayHistoryEntry entry = null;
            if (null != obj) {
                Log.i("UserPlayHistoryInfos", "Content " + obj.toString());
                try {
                    entry = new PlayHistoryEntry();
                    JSONObject videoObj = new JSONObject(obj.getString("mediainfo"));
                    VideoInfo video = VideoInfo.parseFromJson(videoObj);

                    // For the 电视剧 category, episode numbers from the search-result view of the
                    // same object override those from mediainfo, but a server value of 0 or 1
                    // counts as absent. Example: a server current episode of 12 replaces
                    // mediainfo's value, while 1 keeps mediainfo's value.
                    if (video.getCategory().equals("电视剧")) {
                        VideoInfo videoInfofromServer = VideoInfo.parseSearchResult(obj);
                        Log.w("UserPlayHistoryInfos", "videoInfofromServer.getAvailableEpisodes() " + videoInfofromServer.getCurrentEp());

                        if (videoInfofromServer.getCurrentEp() != 1 && videoInfofromServer.getCurrentEp() != 0) {
                            video.setCurrentEp(videoInfofromServer.getCurrentEp());
                        }

                        Log.w("UserPlayHistoryInfos", "videoInfofromServer.getTotalEpisodes() " + videoInfofromServer.getSetCount());
                        if (videoInfofromServer.getSetCount() != 1 && videoInfofromServer.getSetCount() != 0) {
                            video.setSetCount(videoInfofromServer.getSetCount());
                        }
                    }
                    String date = obj.getString("date");
                    String src = obj.getString("source");
                    int ci = obj.getInt("ci");
                    float percent = (float) obj.getDouble("percent");
                    List<String> availableSources = new ArrayList<String>();
                    // Optional key; when it is absent or empty the entry gets an empty list, not
                    // null.
                    JSONArray availableSourcesArray = obj.optJSONArray("available_sources");
                    if (availableSourcesArray != null && availableSourcesArray.length() > 0) {
                        for (int i = 0; i < availableSourcesArray.length(); i++) {
                            availableSources.add(availableSourcesArray.getString(i));
                        }
                    } else {
                        Log.w("UserPlayHistoryInfos", "available_sources is empty");
                    }
                    entry.setEpisodeIndex(ci);
                    entry.setSource(src);
                    entry.setDate(date);
                    entry.setVideo(video);
                    entry.setPercent(percent);
                    entry.setAvailableSources(availableSources);
                } catch (JSONException e) {
                    e.printStackTrace();
                    entry = null;
                }
            } else {
                Log.w("UserPlayHistoryInfos", "jsonobject is null");
            }
            return entry;
        }

        public VideoInfo getVideo() {
            return video;
        }

        /**
         * Lets getDate and getSource return "" when a setter stored null.
         */
        private String orEmpty(String value) {
            return value == null ? "" : value;
        }

        public String getDate() {
            return orEmpty(date);
        }

        /**
         * 返回解析的日期
         *
         * @return 日期, 解析失败返回 null
         */
        public Calendar getDateCalendar() {
            // Stays null when parsing fails (the ParseException is only logged), and
            // compareCalendars treats null as the earliest date.
            Calendar calendar = null;
            try {
                calendar = DateUtil.parseCalendar(getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return calendar;
        }

        public int getEpisodeIndex() {
            return episodeIndex;
        }

        public String getSource() {
            return orEmpty(source);
        }

        public float getPercent() {
            return percent;
        }

        public List<String> getAvailableSources() {
            return availableSources;
        }

        public void setVideo(VideoInfo video) {
            this.video = video;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setPercent(float percent) {
            this.percent = percent;
        }

        public void setEpisodeIndex(int episodeIndex) {
            this.episodeIndex = episodeIndex;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setAvailableSources(List<String> availableSources) {
            this.availableSources = availableSources;
        }

        /**
         * Writes the video object itself under "mediainfo", plus date, ci, source and percent;
         * available sources are not written. A JSONException is logged and the partly filled
         * object is returned.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("mediainfo", getVideo());
                obj.put("date", getDate());
                obj.put("ci", getEpisodeIndex());
                obj.put("source", getSource());
                obj.put("percent", getPercent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        /**
         * 比较两个日期的大小. 仅比较到天数
         *
         * @return 返回大于, 等于, 或小于 0, 代表参数在当前之前, 相等, 或之后.
         */
        public int compareDate(PlayHistoryEntry entry) {
            // A null argument gives 1, so an existing entry ranks after a missing one.
            int result = 0;

            if (entry == null) {
                result = 1;
            } else {
                Calendar thisDate = getDateCalendar();
                Calendar argDate = entry.getDateCalendar();
                result = compareCalendars(thisDate, argDate);
            }

            return result;
        }

        /** 比较两个 Calendar 日期大小. 空值视为最小值 */
        private int compareCalendars(Calendar from, Calendar to) {
            // 确定受比较元素是否可比较
            int result = 0;

            // 若比较双方都为 null, 返回0
            if (!(from == null && to == null)) {
                // When only one side is null, that side is smaller: null against a date gives -1,
                // and a date against null gives 1.
                if (from == null && to != null) {
                    result = -1;
                } else if (from != null && to == null) {
                    result = 1;
                } else {

                    // 开始逐级取得 from 的年月日值
                    int fromYear = from.get(Calendar.YEAR);
                    int fromMonth = from.get(Calendar.MONTH);
                    int fromDay = from.get(Calendar.DAY_OF_MONTH);

                    // 开始逐级取得 to 参数的年月日值
                    int toYear = to.get(Calendar.YEAR);
                    int toMonth = to.get(Calendar.MONTH);
                    int toDay = to.get(Calendar.DAY_OF_MONTH);

                    // 开始从高级到低级逐级比较
                    if (fromYear < toYear) { // from 低于参数
                        result = -1;
                    } else if (fromYear > toYear) {
                        result = 1;
                    } else if (fromMonth < toMonth) { // 年份相等, 月份低
                        result = -1;
                    } else if (fromMonth > toMonth) { // 年份相等, 月份高
                        result = 1;
                    } else if (fromDay < toDay) { // from 日期低
                        result = -1;
                    } else if (fromDay > toDay) { // from 日期高
                        result = 1;
                    }
                }
            }

            // Stays 0 when both sides are null or when year, month and day all match.
            return result;
        }
    }

    /**
     * Returns null when obj is null, when "data" is missing (getJSONArray throws), or when "data"
     * is empty. Otherwise the entries array has exactly the length of "data", including null slots
     * for elements that failed to parse.
     */
    public static UserPlayHistory fromJson(JSONObject obj) {
        UserPlayHistory info = null;
        if (null != obj) {
            try {
                JSONArray jsonEntries = obj.getJSONArray("data");
                if (null != jsonEntries && jsonEntries.length() > 0) {
                    info = new UserPlayHistory();
                    PlayHistoryEntry[] entries = new PlayHistoryEntry[jsonEntries.length()];
                    for (int i = 0; i < jsonEntries.length(); i++) {
                        PlayHistoryEntry e = PlayHistoryEntry.fromJson(jsonEntries.getJSONObject(i));
                        entries[i] = e;
                    }
                    info.setEntries(entries);
                } else {
                    Log.w("UserPlayHistoryInfos", "data is null");
                }
            } catch (JSONException e) {
                info = null;
                e.printStackTrace();
            }
        } else {
            Log.w("UserPlayHistoryInfos", "jsonobject is null");
        }
        return info;
    }

    public PlayHistoryEntry[] getEntries() {
        return entries;
    }

    /**
     * @return 条目的数量. -1表示条目数组为空
     */
    public int getCount() {
        // Returns -1 rather than 0 to mark that entries was never set; fromJson never stores an
        // empty array.
        if (entries == null) {
            return -1;
        }
        return entries.length;
    }

    /**
     * @return 获取条目. 如果为null表示参数异常
     */
    public PlayHistoryEntry getEntry(int index) {
        final int count = getCount();
        // When entries is null the count is -1, so every index is rejected and no
        // NullPointerException occurs. Example: a count of 3 accepts indexes 0 to 2.
        return (index >= 0 && index < count) ? entries[index] : null;
    }

    private void setEntries(PlayHistoryEntry[] entries) {
        this.entries = entries;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // With no entries, "data" is left out entirely, and fromJson on that output returns
            // null.
            if (getCount() > 0) {
                JSONArray jsonEntries = new JSONArray();
                for (PlayHistoryEntry entry : getEntries()) {
                    jsonEntries.put(entry == null ? null : entry.toJson());
                }
                obj.put("data", jsonEntries);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
