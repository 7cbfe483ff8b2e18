package com.xiaomi.mitv.phone.tvassistant.screenshot;

import java.io.Serializable;

/** One comment on a screenshot of the feed (the service's JSON names). */
public class ScreenShotShowCommentData implements Serializable {
    String id;
    String comment;
    int user_id;
    String miliao_nick;
    String alias_nick;
    String miliao_icon;
    long create_time;

    public int getUser_id() {
        return user_id;
    }

    public String getMiliao_nick() {
        return miliao_nick;
    }

    public String getAlias_nick() {
        return alias_nick;
    }
}
