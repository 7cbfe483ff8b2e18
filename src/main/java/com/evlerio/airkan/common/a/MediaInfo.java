/*
 * Plain public fields describing one media item. length defaults to -1, which getLength passes
 * through unchanged.
 */
package com.evlerio.airkan.common.a;

public class MediaInfo {
    public String title;
    public String url;
    public String album;
    public String coverUrl;
    public String artist;
    public int length = -1;
    public int type = 0;
    public String extra;
    public int startPosition = 0;
    public String deviceName;
}
