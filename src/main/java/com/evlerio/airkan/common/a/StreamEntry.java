/*
 * One playable variant of a media item: its resolution code, url, codec, label and pixel size.
 */
package com.evlerio.airkan.common.a;

public class StreamEntry {
    public byte resolution = 0;
    public String url = null;
    public String codec = null;
    public String label = null;
    public short width = 0;
    public short height = 0;
}
