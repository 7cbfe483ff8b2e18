/*
 * Plain public fields for a media item's status. MediaDescriptor reads ready to decide whether a
 * missing url is logged.
 */
package com.evlerio.airkan.common.a;

public class MediaStatus {
    public boolean ready = false;
    public long timestamp = 0;
    public int count = 0;
    public byte level = 0;
    public long mediaId = 0;
    public int ci = 0;
    public byte source = 0;
}
