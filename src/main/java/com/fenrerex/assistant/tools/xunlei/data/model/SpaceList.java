package com.fenrerex.assistant.tools.xunlei.data.model;

import java.util.ArrayList;
import java.util.List;

/** The free space of a device's download paths. */
public class SpaceList {
    public static class SpaceItem {
        public String path;
        public long remain;

        public SpaceItem(String path, long remain) {
            this.path = path;
            this.remain = remain;
        }

        @Override
        public String toString() {
            return path + ":" + remain;
        }
    }

    public List<SpaceItem> spaces = new ArrayList<SpaceItem>();
}
