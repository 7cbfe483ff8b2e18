/*
 * Holds the summary fields of one media item. parse fills them from a JSON object in which every
 * key is optional, and toJson writes every field back. parse reads the keys in a fixed order; if
 * one has the wrong type, it stops there but still returns the object with the fields read so far.
 * As a result, parse returns null only for a null argument. The string getters turn null into "",
 * getMediaName appends the language in full-width brackets, and getScore truncates to one decimal.
 * toJson goes through these getters for every field except the name.
 */
package com.xiaomi.mitv.socialtv.common.net.history;

import static com.xiaomi.mitv.socialtv.common.net.history.SafeValues.orEmpty;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulation of media info.
 */
public final class MediaInfo {

    private MediaInfo() {
    }

    public static MediaInfo parse(JSONObject mediaInfoJsonObj) {
        MediaInfo mediaInfo = null;
        if (mediaInfoJsonObj == null) {
            Log.w("MediaInfo", "jsonobject is null");
            return null;
        }
        try {
            // The object is created before any key is read, so the catch below can still hand back
            // a partly filled result.
            mediaInfo = new MediaInfo();
            if (!mediaInfoJsonObj.isNull("mediaid")) {
                mediaInfo.setMediaId(mediaInfoJsonObj.getLong("mediaid"));
            }
            if (!mediaInfoJsonObj.isNull("setcount")) {
                mediaInfo.setSetCount(mediaInfoJsonObj.getInt("setcount"));
            }
            if (!mediaInfoJsonObj.isNull("setnow")) {
                mediaInfo.setSetNow(mediaInfoJsonObj.getInt("setnow"));
            }
            if (!mediaInfoJsonObj.isNull("posterurl")) {
                mediaInfo.setPosterUrl(mediaInfoJsonObj.getString("posterurl"));
            }
            if (!mediaInfoJsonObj.isNull("md5")) {
                mediaInfo.setMd5(mediaInfoJsonObj.getString("md5"));
            }
            if (!mediaInfoJsonObj.isNull("medianame")) {
                mediaInfo.setMediaName(mediaInfoJsonObj.getString("medianame"));
            }
            if (!mediaInfoJsonObj.isNull("category")) {
                mediaInfo.setCategory(mediaInfoJsonObj.getString("category"));
            }
            if (!mediaInfoJsonObj.isNull("issuedate")) {
                mediaInfo.setIssueDate(mediaInfoJsonObj.getString("issuedate"));
            }
            if (!mediaInfoJsonObj.isNull("lastissuedate")) {
                mediaInfo.setLastIssueDate(mediaInfoJsonObj.getString("lastissuedate"));
            }
            if (!mediaInfoJsonObj.isNull("score")) {
                mediaInfo.setScore(mediaInfoJsonObj.getDouble("score"));
            }
            if (!mediaInfoJsonObj.isNull("scorecount")) {
                mediaInfo.setScoreCount(mediaInfoJsonObj.getLong("scorecount"));
            }
            if (!mediaInfoJsonObj.isNull("language")) {
                mediaInfo.setLanguage(mediaInfoJsonObj.getString("language"));
            }
            if (!mediaInfoJsonObj.isNull("area")) {
                mediaInfo.setArea(mediaInfoJsonObj.getString("area"));
            }
            if (!mediaInfoJsonObj.isNull("director")) {
                mediaInfo.setDirector(mediaInfoJsonObj.getString("director"));
            }
            if (!mediaInfoJsonObj.isNull("actors")) {
                mediaInfo.setActors(mediaInfoJsonObj.getString("actors"));
            }
            if (!mediaInfoJsonObj.isNull("watchcount")) {
                mediaInfo.setWatchCount(mediaInfoJsonObj.getInt("watchcount"));
            }
            if (!mediaInfoJsonObj.isNull("playcount")) {
                mediaInfo.setPlayCount(mediaInfoJsonObj.getInt("playcount"));
            }
            if (!mediaInfoJsonObj.isNull("playlength")) {
                mediaInfo.setPlayLength(mediaInfoJsonObj.getInt("playlength"));
            }
            if (!mediaInfoJsonObj.isNull("ismultset")) {
                // "ismultset" is read with getInt, so a value that cannot be converted to an int
                // throws at this last key, after all the other fields are already set.
                mediaInfo.setMultSet(mediaInfoJsonObj.getInt("ismultset"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The exception is swallowed, so callers get the partly filled object. Fields after
            // the failing key keep their defaults, for example setCount stays 1.
            Log.w("MediaInfo", "amazing happens");
        }
        return mediaInfo;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mediaid", getMediaId());
            json.put("setcount", getSetCount());
            json.put("setnow", getSetNow());
            json.put("posterurl", getPosterUrl());
            json.put("md5", getMd5());
            // Uses the raw name instead of getMediaName. This keeps the language suffix out of
            // "medianame", so parsing this output and reading the name again does not add the
            // suffix twice.
            json.put("medianame", orEmpty(mediaName));
            json.put("category", getCategory());
            json.put("issuedate", getIssueDate());
            json.put("lastissuedate", getLastIssueDate());
            // Writes the truncated score from getScore, so a stored 8.67 is written as 8.6.
            json.put("score", getScore());
            json.put("scorecount", getScoreCount());
            json.put("language", getLanguage());
            json.put("area", getArea());
            json.put("director", getDirector());
            json.put("actors", getActors());
            json.put("playlength", getPlayLength());
            json.put("playcount", getPlayCount());
            json.put("ismultset", getMultSet());
            json.put("watchcount", getWatchCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    private long mediaId;

    private String posterUrl;

    private String md5;

    private String mediaName;

    private String category;

    /**
     * setCount and setNow default to 1 and multSet to 0 when their keys are absent. The other
     * numeric fields default to 0.
     */
    private int setCount = 1;

    private int setNow = 1;

    private String issueDate;

    private String lastIssueDate;

    private String area;

    private String language;

    private double score;

    private long scoreCount;

    private String director;

    private String actors;

    private int watchCount;

    private int playCount;

    private int playLength;

    private int multSet = 0;

    public long getMediaId() {
        return mediaId;
    }

    public int getSetCount() {
        return setCount;
    }

    public int getSetNow() {
        return setNow;
    }

    public String getPosterUrl() {
        return orEmpty(posterUrl);
    }

    public String getMd5() {
        return orEmpty(md5);
    }

    public String getMediaName() {
        String mName;
        // A null name gives "" with no suffix, even when a language is set.
        if (mediaName == null) {
            mName = "";
        } else {
            StringBuilder mediaNameBuilder = new StringBuilder(this.mediaName);
            // TextUtils.isEmpty covers both null and "". For example, name "Foo" with language
            // "English" gives "Foo（English）".
            if (!TextUtils.isEmpty(language)) {
                mediaNameBuilder.append("（").append(language).append("）");
            }
            mName = mediaNameBuilder.toString();
        }
        return mName;
    }

    public String getCategory() {
        return orEmpty(category);
    }

    public String getIssueDate() {
        return orEmpty(issueDate);
    }

    public String getLastIssueDate() {
        return orEmpty(lastIssueDate);
    }

    public double getScore() {
        // intValue truncates toward zero. For example, 7.86 becomes 78.6, then 78, then 7.8. A
        // score of -2.5 becomes -25, which is below zero and returns 0.0. A score of -0.05 becomes
        // -0.5, truncates to 0 and also returns 0.0.
        int score = Double.valueOf(this.score * 10.0).intValue();
        return score < 0 ? 0 : score / 10.0;
    }

    public long getScoreCount() {
        return scoreCount;
    }

    public String getLanguage() {
        return orEmpty(language);
    }

    public String getArea() {
        return orEmpty(area);
    }

    public String getDirector() {
        return orEmpty(director);
    }

    public String getActors() {
        return orEmpty(actors);
    }

    public int getPlayLength() {
        return playLength;
    }

    public int getPlayCount() {
        return playCount;
    }

    public int getMultSet() {
        return multSet;
    }

    public int getWatchCount() {
        return watchCount;
    }

    private void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    private void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    private void setMd5(String md5) {
        this.md5 = md5;
    }

    private void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    private void setCategory(String category) {
        this.category = category;
    }

    private void setSetCount(int setCount) {
        this.setCount = setCount;
    }

    private void setSetNow(int setNow) {
        this.setNow = setNow;
    }

    private void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    private void setLastIssueDate(String lastIssueDate) {
        this.lastIssueDate = lastIssueDate;
    }

    private void setArea(String area) {
        this.area = area;
    }

    private void setLanguage(String language) {
        this.language = language;
    }

    private void setScore(double score) {
        this.score = score;
    }

    private void setScoreCount(long scoreCount) {
        this.scoreCount = scoreCount;
    }

    private void setDirector(String director) {
        this.director = director;
    }

    private void setActors(String actors) {
        this.actors = actors;
    }

    private void setPlayLength(int playLength) {
        this.playLength = playLength;
    }

    private void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    private void setMultSet(int multSet) {
        this.multSet = multSet;
    }

    private void setWatchCount(int watchCount) {
        this.watchCount = watchCount;
    }
}
