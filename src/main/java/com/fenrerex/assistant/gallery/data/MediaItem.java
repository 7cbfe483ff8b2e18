package com.fenrerex.assistant.gallery.data;

import java.util.HashMap;

/** 一张图片或一段视频：文件路径、大小、名称和若干细节（8 = 时长）。 */
public class MediaItem {
    public static class MediaDetails {
        private final HashMap<Integer, Object> details = new HashMap<Integer, Object>();

        public void addDetail(int key, Object value) {
            details.put(key, value);
        }

        public Object getDetail(int key) {
            return details.get(key);
        }
    }

    private final String filePath;
    private final long size;
    private final MediaDetails details = new MediaDetails();

    public MediaItem(String filePath, long size) {
        this.filePath = filePath;
        this.size = size;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return size;
    }

    public MediaDetails getDetails() {
        return details;
    }
}
