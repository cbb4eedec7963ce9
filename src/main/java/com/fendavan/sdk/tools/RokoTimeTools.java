package com.fendavan.sdk.tools;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class RokoTimeTools {
    static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Milliseconds of an API date in UTC, "2026-12-16T10:00:00.000Z" or without the milliseconds;
     * 0 when missing or unreadable.
     */
    public static long parseTZ(String date) {
        return parse(date, date != null && date.indexOf('.') > 0 ? ISO_FORMAT : "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    /**
     * Milliseconds of a time of day "HH:mm:ss"; 0 when missing or unreadable.
     */
    public static long parseHMS(String time) {
        return parse(time, "HH:mm:ss");
    }

    static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static long parse(String value, String pattern) {
        try {
            return utcFormat(pattern).parse(value).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
