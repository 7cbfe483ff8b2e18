/*
 * Adapts comments from the comment module's VideoComment model into a flat object with public
 * fields, and turns it into JSON for the transport layer. fromRecords converts an array of records
 * one by one. The private converting constructor copies their fields and recursively converts the
 * replied-to comment. toJson writes twelve fields under the key names held in the *Key fields, and
 * createEmpty is the only way to get a blank instance.
 */
package com.fenrerex.assistant.video.model;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 影视模块评论数据类
 */
public class VideoComment {
    /**
     * The key names are public per-instance fields, so changing one on an instance changes the
     * JSON output of that instance only.
     */
    public String idKey = "_id";
    public String programIdKey = "programid";
    public String ownerIdKey = "owner_id";
    public String ownerNicknameKey = "owner_nickname";
    public String textContentKey = "text_content";
    public String replyCommentIdKey = "i_reply_comment_id";
    public String replyCommentKey = "i_reply_comment";
    public String createTimeKey = "create_time";
    public String agreeCountKey = "agree_count";
    public String disagreeCountKey = "disagree_count";
    public String userAgreedKey = "user_agreed";
    public String userPortraitKey = "user_portrait";
    public String typeKey = "type";
    public String ottKey = "ott";

    public String id = "";
    public String programId = "";
    public String ownerId = "";
    public String ownerNickname = "";
    public String textContent = "";
    public String replyCommentId = "";
    public VideoComment replyComment = null;
    public long createTime = 0;
    public int agreeCount = 0;
    public int disagreeCount = 0;
    public boolean userAgreed = false;
    public String userPortrait = "";
    public boolean flagged = false;
    public int commentType = 0;

    public int status = 0;
    public int ott = 0;

    /**
     * Blank comment for callers that fill the public fields themselves; commentType 1 matches what
     * the converting constructor sets.
     */
    private VideoComment() {
        commentType = 1;
    }

    private VideoComment(com.fenrerex.assistant.video.comment.model.VideoComment myComment) {
        this.id = myComment.getId();
        this.programId = myComment.getProgramId();
        this.ownerId = myComment.getUserId();
        this.textContent = myComment.getContent();
        this.createTime = myComment.getCreateTime();
        this.agreeCount = myComment.getAgreedCount();
        this.replyCommentId = myComment.getReplyId();
        // The reply is converted recursively, so a chain of replies becomes a chain of these
        // objects; toJson does not write it.
        this.replyComment = myComment.getReplyComment() == null ? null : new VideoComment(myComment.getReplyComment());
        this.ownerNickname = myComment.getUserName();
        this.userPortrait = myComment.getUserPortrait();
        this.commentType = 1;
        this.userAgreed = myComment.isAgreedByQueryUser();
        this.ott = myComment.getOtt();
        // status holds the source record's getTotalCount value.
        this.status = myComment.getTotalCount();
    }

    /**
     * flagged, status, userAgreed and replyComment are not written; disagreeCount is written even
     * though the converting constructor leaves it at 0.
     */
    public JSONObject toJson() {
        IntentBuilder videoBuilder = new IntentBuilder();
        videoBuilder.put(this.idKey, this.id);
        videoBuilder.put(this.programIdKey, this.programId);
        videoBuilder.put(this.ownerIdKey, this.ownerId);
        videoBuilder.put(this.textContentKey, this.textContent);
        videoBuilder.put(this.createTimeKey, this.createTime);
        videoBuilder.put(this.agreeCountKey, this.agreeCount);
        videoBuilder.put(this.disagreeCountKey, this.disagreeCount);
        videoBuilder.put(this.replyCommentIdKey, this.replyCommentId);
        videoBuilder.put(this.ownerNicknameKey, this.ownerNickname);
        videoBuilder.put(this.userPortraitKey, this.userPortrait);
        videoBuilder.put(this.typeKey, this.commentType);
        videoBuilder.put(this.ottKey, this.ott);
        return videoBuilder.build();
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    public static List<VideoComment> fromRecords(com.fenrerex.assistant.video.comment.model.VideoComment[] records) {
        List<VideoComment> comments = new ArrayList<VideoComment>();

        // Null or empty input gives a new empty list, never null. Null elements are skipped, so
        // the list can be shorter than the array.
        if (records == null || records.length == 0) {
            return comments;
        }

        for (int i = 0; i < records.length; i++) {
            if (records[i] != null) {
                VideoComment info = new VideoComment(records[i]);
                comments.add(info);
            }
        }

        return comments;
    }

    public static VideoComment createEmpty() {
        return new VideoComment();
    }

}
