/*
 * Holds a titled list of videos that VideoGroupedAdapter renders as one row; getVideos returns the
 * live list, not a copy.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty;

import com.fenrerex.assistant.video.model.VideoInfo;

import java.util.ArrayList;

public class VideoGroup {
    private String title;
    private int spare1 = 0;
    private int spare2 = 0;
    private int spare3 = 0;

    private ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();

    public int getVideoCount() {
        return videos.size();
    }

    public ArrayList<VideoInfo> getVideos() {
        return videos;
    }

    /**
     * Appends to the existing videos; a null or empty argument leaves the group unchanged.
     */
    public void addVideos(ArrayList<VideoInfo> videos) {
        if (videos == null || videos.size() <= 0) {
            return;
        }
        this.videos.addAll(videos);
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

}
