/*
 * Holds everything a detail page shows for a movie or series: the video, tags, episodes, people
 * links, related videos, albums, page URL and view mode. Setters store values without validation.
 * Java serialization of an instance also serializes every object it references, so those types
 * must be serializable for it to succeed.
 */
package com.fenrerex.assistant.video.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 电影电视剧的详细说明
 *
 */
public class VideoPlayDetail implements Serializable {
    /**
     * video, links, relatedLinks, relatedVideos and pageUrl start null, while tags, episodes and
     * albums start as empty lists.
     */
    private VideoInfo video;
    private String title = "";
    private ArrayList<String> tags = new ArrayList<String>();
    private ArrayList<VideoEpisode> episodes = new ArrayList<VideoEpisode>();
    /**
     * 0 until set, and not checked against the size of episodes.
     */
    private int currentEpisode = 0;           //当前剧集
    /**
     * playTime and updateTime have setters but no getters in this class.
     */
    private long updateTime = 0;
    private long playTime = 0;
    private List<Celebrity> links;
    private List<Celebrity> relatedLinks;
    private List<VideoInfo> relatedVideos;
    /**
     * Has no setter; callers add topics to the list returned by getAlbums.
     */
    private ArrayList<Topic> albums = new ArrayList<Topic>();
    private String pageUrl;
    private int viewMode = 0;

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }


    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getCurrentEpisode() {
        return currentEpisode;
    }

    public void setCurrentEpisode(int currentEpisode) {
        this.currentEpisode = currentEpisode;
    }

    public VideoInfo getVideo() {
        return video;
    }

    public void setVideo(VideoInfo video) {
        this.video = video;
    }

    public List<Celebrity> getLinks() {
        return links;
    }

    public void setLinks(List<Celebrity> links) {
        this.links = links;
    }

    public List<Celebrity> getRelatedLinks() {
        return relatedLinks;
    }

    public void setRelatedLinks(List<Celebrity> relatedLinks) {
        this.relatedLinks = relatedLinks;
    }

    public List<VideoInfo> getRelatedVideos() {
        return relatedVideos;
    }

    public void setRelatedVideos(List<VideoInfo> relatedVideos) {
        this.relatedVideos = relatedVideos;
    }


    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setTags(ArrayList<String> tags) {

        // Stores the given list by reference; passing null makes getTags return null.
        this.tags = tags;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public ArrayList<VideoEpisode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<VideoEpisode> episodes) {
        this.episodes = episodes;
    }

    public ArrayList<Topic> getAlbums() {
        return albums;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public int getViewMode() {
        return viewMode;
    }
}
