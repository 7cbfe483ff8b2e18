package com.fenrerex.assistant.video.api.data;

import com.fenrerex.assistant.video.comment.model.VideoComment;

import org.json.JSONObject;

/**
 * One comment of a list answered by CommentApi.
 */
public class CommentRecord extends VideoComment {

    public static CommentRecord fromJson(JSONObject obj) {
        CommentRecord record = new CommentRecord();
        record.parse(obj);
        return record;
    }
}
