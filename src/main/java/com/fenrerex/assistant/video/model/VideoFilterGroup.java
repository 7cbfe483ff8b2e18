/*
 * Groups VideoFilter options under a title; the list starts empty, and setFilters replaces it by
 * reference.
 */
package com.fenrerex.assistant.video.model;

import java.util.ArrayList;

public class VideoFilterGroup {
    private String title;
    private ArrayList<VideoFilter> filters= new ArrayList<VideoFilter>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public VideoFilter getFilter(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
        return filters.get(index);
    }
    public void setFilters(ArrayList<VideoFilter> filters) {
        this.filters = filters;
    }

    public ArrayList<VideoFilter> getFilters() {
        return filters;
    }

}
