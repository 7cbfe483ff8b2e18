/*
 * Plain data holder for one video entry: cover, title, time span and three display flags.
 */
package com.xiaomi.mitv.phone.tvassistant.model;

public class VideoItem {
    public String cover;
    public String title;
    public long startTime;
    public long endTime;
    public boolean isEnabled;
    public boolean isLocked;
    public boolean isChecked;
}
