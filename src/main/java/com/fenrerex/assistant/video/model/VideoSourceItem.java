/*
 * Plain holder for one video source: its name, a count and a URL, all null or 0 until the setters
 * run.
 */
package com.fenrerex.assistant.video.model;

/**
 * 视频的来源
 */
public class VideoSourceItem {
    private String name;
    private int count;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
