/*
 * Describes one media item through its MediaInfo, a list of StreamEntry variants at different
 * resolutions, and a MediaStatus. getUrl prefers the item's direct url. Otherwise it picks the
 * stream that matches the current resolution and falls back to the highest resolution that
 * computeResolution finds.
 */
package com.evlerio.airkan.common.a;

import java.util.ArrayList;

import org.json.JSONObject;

import com.evlerio.airkan.common.Logger;

public class MediaDescriptor {
    private String tag = "VMD";
    private MediaInfo info = new MediaInfo();
    private ArrayList<StreamEntry> entries = new ArrayList<>();
    private MediaStatus status = new MediaStatus();
    /**
     * Starts at 4, which ResolutionUtil maps to AUTO_SELECT. getUrl first looks for a stream with
     * exactly this value.
     */
    private byte resolution = 4;
    private byte quality = 1;
    private JSONObject json = null;
    private JSONObject extras = null;

    public MediaDescriptor() {
    }

    public MediaDescriptor(MediaInfo i) {
        info = i;
    }

    /**
     * Resets resolution to 1 and raises it to the largest entry value. With entries at 2 and 3 it
     * becomes 3, and with no entries it stays 1.
     */
    public byte computeResolution() {
        resolution = 0x01;
        for (int i = 0; i < entries.size(); i++) {
            StreamEntry e = entries.get(i);
            if (resolution < e.resolution) {
                resolution = e.resolution;
            }
        }
        Logger.debug(tag, "resolution:" + resolution);
        return resolution;
    }

    public int getLength() {
        Logger.debug(tag, "len:" + info.length);
        return info.length;
    }

    public String getTitle() {
        Logger.debug(tag, "title:" + info.title);
        return info.title;
    }

    public String getUrl() {
        String url = null;

        if (null != info.url) {
            url = info.url;
        } else if (entries.size() > 0) {
            // With the default 4 and entries at 1 and 2, the first lookup finds nothing.
            // computeResolution then sets 2, and the second lookup returns that entry's url.
            url = findUrlByResolution(resolution);
            if (null == url) {
                computeResolution();
                Logger.debug(tag, "calc done");
                url = findUrlByResolution(resolution);
            }
        } else if (!status.ready) {
            Logger.error(tag, "no valid url");
        }
        Logger.verbose(tag, "url:" + url);
        return url;
    }

    /**
     * Returns the url of the last entry whose resolution equals r, or null if none does.
     */
    public String findUrlByResolution(byte r) {
        String url = null;
        for (int i = 0; i < entries.size(); i++) {
            StreamEntry e = entries.get(i);
            if (r == e.resolution) {
                r = e.resolution;
                url = e.url;
            }
        }
        return url;
    }

    public MediaInfo getInfo() {
        return info;
    }

    public ArrayList<StreamEntry> getEntries() {
        return entries;
    }

    public MediaStatus getStatus() {
        return status;
    }

    public JSONObject getJson() {
        return json;
    }
}
