package com.xiaomi.mitv.phone.tvassistant.screenshot;

import java.io.Serializable;

/** A reply to one of the user's screenshots: the comment and the screenshot (photo) it is on. */
public class ScreenShotShowCommentRepliesData extends ScreenShotShowCommentData implements Serializable {
    ScreenShotShowData photo;

    public ScreenShotShowData getPhoto() {
        return photo;
    }

    public String getComment() {
        return comment;
    }
}
