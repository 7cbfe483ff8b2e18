/*
 * Parses a play-history response into an array of history items, serializes it back to JSON, and
 * orders items by calendar day. The outer fromJson reads the "data" array and hands each element
 * to HistoryItem.fromJson. Each item keeps media info, a date string, an index, a source and a
 * progress percent. Items compare by the year, month and day parsed from their date string, so any
 * time of day is ignored.
 */
package com.xiaomi.mitv.socialtv.common.net.history;

import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;

import com.xiaomi.mitv.socialtv.common.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPlayHistoryInfos {
    /**
     * Instances come only from fromJson, because the constructor is private; it sets every field
     * or returns null, so the field defaults are never seen by callers.
     */
    public static class HistoryItem implements Comparable<Object> {
        private MediaInfo mediaInfo;
        private String date = "";
        private int index = 1;
        private String source = "-1";
        private float percent = 0;

        private HistoryItem() {
        }

        /**
         * Returns null for a null object or when any of "date", "source", "ci" or "percent" is
         * missing or mistyped, since the getX calls throw JSONException. Media info is parsed from
         * the same top-level object, not from a nested key.
         */
        public static HistoryItem fromJson(JSONObject jsonobject) {
            HistoryItem historyItem = null;
            if (jsonobject == null) {
                Log.w("UserPlayHistoryInfos", "jsonobject is null");
            } else {
                try {
                    historyItem = new HistoryItem();

                    MediaInfo mediaInfo = MediaInfo.parse(jsonobject);
                    String date = jsonobject.getString("date");
                    String source = jsonobject.getString("source");
                    int ci = jsonobject.getInt("ci");
                    // The JSON number is read as a double and narrowed to float.
                    float percent = (float) jsonobject.getDouble("percent");

                    historyItem.setIndex(ci);
                    historyItem.setSource(source);
                    historyItem.setDate(date);
                    historyItem.setMediaInfo(mediaInfo);
                    historyItem.setPercent(percent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    historyItem = null;
                }
            }
            return historyItem;
        }

        public MediaInfo getMediaInfo() {
            return mediaInfo;
        }

        public String getDate() {
            return SafeValues.orEmpty(date);
        }

        /**
         * Returns null when the date string cannot be parsed, and compareDates then sorts that
         * item first.
         */
        public Calendar getCalendar() {
            Calendar cal ;
            try {
                cal = DateUtil.parseCalendar(getDate());
            } catch (ParseException e) {
                e.printStackTrace();
                cal = null;
            }
            return cal;
        }

        public int getIndex() {
            return index;
        }

        public String getSource() {
            return SafeValues.orEmpty(source);
        }

        public float getPercent() {
            return percent;
        }

        private void setMediaInfo(MediaInfo mediainfo) {
            this.mediaInfo = mediainfo;
        }

        private void setDate(String date) {
            this.date = date;
        }

        private void setPercent(float percent) {
            this.percent = percent;
        }

        private void setIndex(int index) {
            this.index = index;
        }

        private void setSource(String source) {
            this.source = source;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                // The MediaInfo object itself is stored under "mediainfo", so the shape of that
                // value depends on how JSONObject renders that type.
                jsonObject.put("mediainfo", getMediaInfo());
                jsonObject.put("date", getDate());
                jsonObject.put("ci", getIndex());
                jsonObject.put("source", getSource());
                jsonObject.put("percent", getPercent());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public String toString() {
            JSONObject jsonObject = toJson();

            return jsonObject.toString();
        }

        /**
         * A null argument returns 1, so a present item ranks after a missing one.
         */
        public int compareByDate(HistoryItem another) {
            if (another == null) {
                return 1;
            }

            return compareDates(getCalendar(), another.getCalendar());
        }

        /**
         * Nulls rank lowest: (null, null) gives 0, (null, date) gives -1, and (date, null) gives
         * 1. Otherwise the fields are compared in order of year, then month, then day of month.
         * For example, two dates in the same year and month on days 5 and 9 give -1, whatever
         * their times are.
         */
        private int compareDates(Calendar thisDate, Calendar thatDate) {
            if ((thisDate == null) && (thatDate == null)) {
                return 0;
            }
            int thisMonthDay;
            int thisMonth;
            int thisYear;

            int thatMonthDay;
            int thatYear;
            int thatMonth;
            if ((thisDate == null) && (thatDate != null)) {
                return -1;
            }

            if ((thisDate != null) && (thatDate == null)) {
                return 1;
            }

            thisYear = thisDate.get(Calendar.YEAR);
            thisMonth = thisDate.get(Calendar.MONTH);
            thisMonthDay = thisDate.get(Calendar.DAY_OF_MONTH);

            thatYear = thatDate.get(Calendar.YEAR);
            thatMonth = thatDate.get(Calendar.MONTH);
            thatMonthDay = thatDate.get(Calendar.DAY_OF_MONTH);
            if (thisYear < thatYear) {
                return -1;
            } else if (thisYear > thatYear) {
                return 1;
            } else {
                if (thisMonth < thatMonth) {
                    return -1;
                } else if (thisMonth > thatMonth) {
                    return 1;
                } else {
                    if (thisMonthDay < thatMonthDay) {
                        return -1;
                    } else if (thisMonthDay > thatMonthDay) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        }

        @Override
        public int compareTo(Object another) {
            // Any argument that is not a HistoryItem throws ClassCastException, while null reaches
            // compareByDate and returns 1.
            return compareByDate((HistoryItem) another);
        }
    }

    /**
     * Stays null until fromJson succeeds, and may contain null entries for elements that failed to
     * parse.
     */
    private HistoryItem[] items;

    public HistoryItem[] getItems() {
        return items;
    }

    public int getCount() {
        // Returns -1 rather than 0 when no array is set, so callers can tell "never loaded" apart
        // from a real count.
        return items == null ? -1 : items.length;
    }

    public HistoryItem getItem(int index) {
        // With no array set, getCount() is -1, so any index of 0 or more fails the check and the
        // method returns null instead of dereferencing items.
        return (index < 0 || index >= getCount()) ? null : items[index];
    }

    private void setItems(HistoryItem[] items) {
        this.items = items;
    }

    /**
     * Returns null for a null object, for a missing "data" key (getJSONArray throws), for an empty
     * array, or for a non-object element. An element that is an object but lacks fields becomes a
     * null slot, and the result is still returned.
     */
    public static UserPlayHistoryInfos fromJson(JSONObject jsonobject) {
        UserPlayHistoryInfos info = null;
        if (jsonobject == null) {
            Log.w("UserPlayHistoryInfos", "jsonobject is null");
        } else {
            try {

                JSONArray jsonArray = jsonobject.getJSONArray("data");
                if (jsonArray == null || jsonArray.length() <= 0) {
                    Log.w("UserPlayHistoryInfos", "data is null");
                } else {
                    info = new UserPlayHistoryInfos();

                    HistoryItem[] his = new HistoryItem[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        his[i] = HistoryItem.fromJson(jsonArray.getJSONObject(i));
                    }

                    info.setItems(his);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }
        }
        return info;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // When nothing is loaded the result is an empty object with no "data" key.
            if (getCount() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (HistoryItem item : getItems()) {
                    // Null slots are written as null entries, so array positions still line up
                    // with getItem indexes.
                    jsonArray.put(item == null ? null : item.toJson());
                }
                jsonObject.put("data", jsonArray);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJson();

        return jsonObject.toString();
    }

}
