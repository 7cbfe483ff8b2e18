/*
 * Holds one screenshot-show entry as a Serializable bean whose snake_case fields match the JSON
 * keys. valueOf fills it from an org.json object, and the getters and setters expose each field
 * unchanged. Two members lie outside that parse: the comment page counter, which starts at 1, and
 * the Comment reference, which is set only through setComment.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import java.io.Serializable;

import org.json.JSONObject;

public class ScreenShotShowData implements Serializable {
    long update_time;
    String miliao_nick;
    boolean appraise_self;
    int media_id;
    int play_length;
    String alias_nick;
    String id;
    long create_time;
    String url;
    int user_id;
    String media_title;
    String subject;
    String miliao_icon;
    int appraise;
    String content_md5;
    /**
     * This is a page counter for the entry's comment list. valueOf never sets it, so every
     * instance starts at page 1 until setComment_pageno changes it.
     */
    int comment_pageno = 1;

    public int getComment_pageno() {
        return comment_pageno;
    }

    public void setComment_pageno(int comment_pageno) {
        this.comment_pageno = comment_pageno;
    }

    /**
     * valueOf does not read this field, so it stays null until setComment is called.
     */
    Comment comment;

    /**
     * Returns null for a null input. Otherwise every key is optional and falls back to the
     * org.json opt default, so nothing throws. For example, {"id":"a1","appraise":3} yields id
     * "a1" and appraise 3, with media_id 0 and appraise_self false.
     */
    public static ScreenShotShowData valueOf(JSONObject json) {
        if (json != null) {
            ScreenShotShowData info = new ScreenShotShowData();

            // Both timestamps are copied as raw longs, with no unit conversion.
            info.setUpdate_time(json.optLong("update_time"));
            info.setMiliao_nick(json.optString("miliao_nick"));
            info.setAppraise_self(json.optBoolean("appraise_self", false));
            info.setMedia_id(json.optInt("media_id"));
            info.setPlay_length(json.optInt("play_length"));
            info.setAlias_nick(json.optString("alias_nick"));
            info.setId(json.optString("id"));
            info.setCreate_time(json.optLong("create_time"));
            info.setUrl(json.optString("url"));
            info.setUser_id(json.optInt("user_id"));
            info.setMedia_title(json.optString("media_title"));
            info.setSubject(json.optString("subject"));
            info.setMiliao_icon(json.optString("miliao_icon"));
            info.setAppraise(json.optInt("appraise"));
            info.setContent_md5(json.optString("content_md5"));

            return info;
        }

        return null;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    public String getMiliao_nick() {
        return miliao_nick;
    }

    public void setMiliao_nick(String miliao_nick) {
        this.miliao_nick = miliao_nick;
    }

    public boolean isAppraise_self() {
        return appraise_self;
    }

    public void setAppraise_self(boolean appraise_self) {
        this.appraise_self = appraise_self;
    }

    public int getMedia_id() {
        return media_id;
    }

    public void setMedia_id(int media_id) {
        this.media_id = media_id;
    }

    public int getPlay_length() {
        return play_length;
    }

    public void setPlay_length(int play_length) {
        this.play_length = play_length;
    }

    public String getAlias_nick() {
        return alias_nick;
    }

    public void setAlias_nick(String alias_nick) {
        this.alias_nick = alias_nick;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getMedia_title() {
        return media_title;
    }

    public void setMedia_title(String media_title) {
        this.media_title = media_title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMiliao_icon() {
        return miliao_icon;
    }

    public void setMiliao_icon(String miliao_icon) {
        this.miliao_icon = miliao_icon;
    }

    public int getAppraise() {
        return appraise;
    }

    public void setAppraise(int appraise) {
        this.appraise = appraise;
    }

    public String getContent_md5() {
        return content_md5;
    }

    public void setContent_md5(String content_md5) {
        this.content_md5 = content_md5;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}
