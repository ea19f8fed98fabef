package com.lanretra.framework;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats numbers, titles and the server's ISO 8601 times (e.g. "2014-03-05T12:34:56.000+09:00")
 * for display.
 */
public class FormatHelper {

    private static final Pattern ISO_8601 =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Digits grouped the locale's way, e.g. 12345 as "12,345".
     */
    public static String geFormattedNumberString(long number) {
        return NumberFormat.getInstance().format(number);
    }

    /**
     * The title on one line: line breaks become spaces and the ends are trimmed.
     */
    public static String getFormattedCollectionTitle(String title) {
        if (title == null) {
            return "";
        }
        return title.replace("\n", " ").trim();
    }

    /**
     * Null when the text is not an ISO 8601 time; a time without a zone is taken as UTC.
     */
    public static Date getDate(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ISO_8601.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        String zone = matcher.group(3);
        zone = (zone == null || "Z".equals(zone)) ? "+0000" : zone.replace(":", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        try {
            long time = format.parse(matcher.group(1) + zone).getTime();
            if (matcher.group(2) != null) {
                time += Math.round(Double.parseDouble("0" + matcher.group(2)) * 1000);
            }
            return new Date(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Milliseconds since the epoch, or Long.MIN_VALUE when the text cannot be read.
     */
    public static long getTime(String text) {
        Date date = getDate(text);
        return date != null ? date.getTime() : Long.MIN_VALUE;
    }

    /**
     * Milliseconds since the epoch by the given format, or Long.MIN_VALUE when the text cannot be
     * read.
     */
    public static long getTime(String text, SimpleDateFormat format) {
        if (text == null) {
            return Long.MIN_VALUE;
        }
        try {
            synchronized (format) {
                return format.parse(text).getTime();
            }
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * "5 minutes ago" style text in the device language; empty when the time cannot be read.
     */
    public static String getTimeAgoString(Context context, String time) {
        long millis = getTime(time);
        if (millis == Long.MIN_VALUE) {
            return "";
        }
        return getTimeAgoString(context, millis);
    }

    public static String getTimeAgoString(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
