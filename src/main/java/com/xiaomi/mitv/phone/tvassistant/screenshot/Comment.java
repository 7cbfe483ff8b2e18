package com.xiaomi.mitv.phone.tvassistant.screenshot;

import java.io.Serializable;
import java.util.ArrayList;

/** The comments of one screenshot as the feed gives them: the first docs and the total count. */
public class Comment implements Serializable {
    int total;
    ArrayList<ScreenShotShowCommentData> docs = new ArrayList<ScreenShotShowCommentData>();

    public int getTotal() {
        return total;
    }

    public ArrayList<ScreenShotShowCommentData> getDocs() {
        return docs;
    }
}
