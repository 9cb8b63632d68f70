/*
 * Converts between stored date text and Date objects, and formats stored dates for display, either
 * absolute or relative to now.
 */
package com.dorlenix.birdsinfo.helpers;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String formatDate(Date date, String format) {
        // A new formatter per call means no SimpleDateFormat is shared between threads.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when the text matches neither.
     */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        // The full format is tried first because parse accepts a leading match, so a timestamp
        // would also parse as the date-only format and lose its time.
        for (String format : new String[]{TIMESTAMP_FORMAT, "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }

    /**
     * A stored date as the user reads it, e.g. "Mar 5, 2024"; the text itself when it can't be parsed.
     */
    public static String formatDate(String date) {
        Date parsed = parseDate(date);
        // Parsing uses the US locale, but the output uses the device's default locale and MEDIUM
        // style.
        return parsed == null ? date : DateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed);
    }

    /**
     * A stored timestamp relative to now, e.g. "5 minutes ago".
     */
    public static String getFriendlyDate(String date, Context context) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            return date;
        }
        // MINUTE_IN_MILLIS is the finest unit shown; past WEEK_IN_MILLIS the text switches to an
        // absolute date.
        return android.text.format.DateUtils.getRelativeDateTimeString(context, parsed.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.WEEK_IN_MILLIS, 0).toString();
    }
}
