package com.sylatix.mpsdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time stamps the library stores and exchanges: ISO 8601 in UTC, to the second.
 */
public final class TimeUtils {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private TimeUtils() {
    }

    public static String getFormattedDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** True when now is before the given time stamp; a missing or unreadable one is past. */
    public static boolean isBefore(String timeStamp) {
        if (timeStamp == null) {
            return false;
        }
        try {
            return new Date().before(new SimpleDateFormat(FORMAT, Locale.US).parse(timeStamp));
        } catch (ParseException e) {
            return false;
        }
    }
}
