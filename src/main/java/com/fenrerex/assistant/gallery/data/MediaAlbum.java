package com.fenrerex.assistant.gallery.data;

import java.util.ArrayList;
import java.util.List;

/** 一个相册：同一文件夹下的媒体，路径为文件夹路径，第一项为封面。 */
public class MediaAlbum {
    private final String name;
    private final String path;
    private final List<MediaItem> items = new ArrayList<MediaItem>();

    public MediaAlbum(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void add(MediaItem item) {
        items.add(item);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getItemCount() {
        return items.size();
    }

    public MediaItem getCoverItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public ArrayList<MediaItem> getItems(int start, int count) {
        return new ArrayList<MediaItem>(items.subList(Math.min(start, items.size()), Math.min(start + count, items.size())));
    }
}
