/*
 * Holds one episode of a series: a display name, its index and the intent string used to play it.
 * It is Serializable, as is VideoPlayDetail, which keeps a list of these.
 */
package com.fenrerex.assistant.video.model;

import java.io.Serializable;

/**
 * 电视剧的每一集
 */
public class VideoEpisode implements Serializable {

    private String name = "";
    private int episodeIndex = 0;
    private String intent = "";

    public VideoEpisode() {

    }

    /**
     * Unlike setName, this constructor stores the name without trimming, and it keeps a null name
     * as is.
     */
    public VideoEpisode(String name, String intent, int ci) {
        this.name = name;
        this.intent = intent;
        this.episodeIndex = ci;
    }

    /**
     * 设置第几集
     */
    public void setName(String name) {
        // Trims surrounding whitespace; a null name throws NullPointerException.
        this.name = name.trim();
    }

    /**
     * 获取第几集
     */
    public String getName() {
        return name;
    }

    /**
     * 设置第几集的index
     */
    public void setEpisodeIndex(int ci) {
        episodeIndex = ci;
    }

    /**
     * 获取第几集的index
     */
    public int getEpisodeIndex() {
        return episodeIndex;
    }

    /**
     * 设置播放的link
     */
    public void setIntent(String intent) {
        this.intent = intent;
    }

    /**
     * 获取播放的link
     */
    public String getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VideoEpisodeInfo{");
        sb.append("mName='").append(name).append('\'');
        sb.append(", mCI=").append(episodeIndex);
        sb.append(", mIntent='").append(intent).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
