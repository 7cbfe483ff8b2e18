package com.fenrerex.assistant.gallery.data;

import java.util.ArrayList;
import java.util.List;

/** 相册里取出的一段媒体列表。 */
public class MediaList {
    public List<MediaItem> items = new ArrayList<MediaItem>();
}
