package com.xiaomi.mitv.phone.tvassistant.screenshot;

/** What the feed says about new replies to the user: how many, and since when. */
public class ShotMeta {
    private int replyCount;
    private long timestamp;

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
