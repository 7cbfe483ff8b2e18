/*
 * Converts between strings and time values with SimpleDateFormat in the device's default locale
 * and time zone; each call builds a new formatter, so no formatter is shared between threads.
 */
package com.xiaomi.mitv.socialtv.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static Calendar parseCalendar(String date, String format) throws ParseException{
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        // Throws ParseException when the start of the text does not match the pattern.
        cal.setTime(dateFormat.parse(date));
        return cal;
    }

    public static Calendar parseCalendar(String date) throws ParseException{
        // The default pattern uses 24-hour time.
        return parseCalendar(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDate(long millis, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // millis counts from the Unix epoch.
        return dateFormat.format(new Date(millis));
    }

}
