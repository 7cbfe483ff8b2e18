/*
 * Turns timestamps and durations into short display strings.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import java.util.Date;

public class TimeFormatUtil {
    /**
     * Measures the time from now to the current clock and picks the largest unit the gap exceeds,
     * truncating with integer division. Here a year is 372 days and a month is 31 days, so 40 days
     * gives 1 month. A gap of exactly 60,000 ms matches no branch and returns "". A date in the
     * future gives a negative gap and is reported as just now.
     */
    public static String formatRelativeTime(Date now, String pattern) {
        if (now == null)
            return null;
        
        Date curTime = new Date();
        long delta = curTime.getTime() - now.getTime();
        
        if (delta > 372 * 86400000L) {
            // 1年
            return (delta / (372 * 86400000L)) + "年前"; 
        } else if (delta > 31 * 86400000L) {
            // 1个月
            return (delta / (31 * 86400000L)) + "个月前";
        } else if (delta > 86400000L) {
            // 1天
            return (delta / 86400000L) + "天前";
        } else if (delta > 3600000L) {
            return (delta / 3600000L) + "个小时前";
        } else if (delta > 60000L) {
            return (delta / 60000L) + "分钟前";
        } else if (delta < 60000L) {
            return "刚刚";
        } else {
            return "";
        }
    }

    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds, so 3725 gives
     * "01:02:05". Hours are not wrapped at 24.
     */
    public static String formatDuration(int duration) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
}
