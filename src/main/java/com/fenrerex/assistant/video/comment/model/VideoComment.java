package com.fenrerex.assistant.video.comment.model;

import org.json.JSONObject;

/**
 * A comment as the cloud comment API returns it.
 */
public class VideoComment {
    private String id;
    private String programId;
    private String userId;
    private String userName;
    private String userPortrait;
    private String content;
    private long createTime;
    private int agreedCount;
    private String replyId;
    private VideoComment replyComment;
    private boolean agreedByQueryUser;
    private int ott;
    private int totalCount;

    protected void parse(JSONObject obj) {
        id = obj.optString("_id");
        programId = obj.optString("programid");
        userId = obj.optString("owner_id");
        userName = obj.optString("owner_nickname");
        userPortrait = obj.optString("user_portrait");
        content = obj.optString("text_content");
        createTime = obj.optLong("create_time");
        agreedCount = obj.optInt("agree_count");
        replyId = obj.optString("i_reply_comment_id");
        agreedByQueryUser = obj.optBoolean("user_agreed");
        ott = obj.optInt("ott");
        totalCount = obj.optInt("total_count");
        JSONObject reply = obj.optJSONObject("i_reply_comment");
        if (reply != null) {
            replyComment = new VideoComment();
            replyComment.parse(reply);
        }
    }

    public String getId() {
        return id;
    }

    public String getProgramId() {
        return programId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPortrait() {
        return userPortrait;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getAgreedCount() {
        return agreedCount;
    }

    public String getReplyId() {
        return replyId;
    }

    public VideoComment getReplyComment() {
        return replyComment;
    }

    public boolean isAgreedByQueryUser() {
        return agreedByQueryUser;
    }

    public int getOtt() {
        return ott;
    }

    /** The number of comments of the video, sent with each of them. */
    public int getTotalCount() {
        return totalCount;
    }
}
