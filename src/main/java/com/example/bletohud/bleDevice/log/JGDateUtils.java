package com.example.bletohud.bleDevice.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for RunningLog's clean-up of old log files.
 */
public class JGDateUtils {
    private static final long ONE_DAY = 24L * 3600 * 1000;

    /**
     * @return millis as yyyyMMdd
     */
    public static String convertStringNoTime2(long millis) {
        // Formats in the default time zone; a new formatter each call, since SimpleDateFormat is
        // not thread-safe.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(millis);
    }

    /**
     * @param start yyyy-MM-dd HH:mm:ss
     * @param end   yyyy-MM-dd HH:mm:ss
     * @return true while end is less than days days after start
     */
    public static boolean checkTime(int days, String start, String end) throws ParseException {
        // Read both in UTC, so that a change to or from summer time does not shift the count.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Long arithmetic, so days * ONE_DAY does not overflow: 7 days is 604800000 ms. A
        // difference of exactly days days gives false.
        return format.parse(end).getTime() - format.parse(start).getTime() < days * ONE_DAY;
    }
}
