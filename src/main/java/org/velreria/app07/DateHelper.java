package org.velreria.app07;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses the dates stored by the feeds. Stored dates are RFC 3339 in UTC, so they
 * also sort as text (the provider compares last_update values as strings).
 */
public class DateHelper {

    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * The current date in the stored format, e.g. "2024-03-01T10:05:00.000Z".
     */
    public static String getCurrentFormattedDate() {
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Parses RFC 3339 with milliseconds, as stored and as the YouTube client gives publishedAt.
     * Returns null when the text is null or not in that form.
     */
    public static Date parseDate(String date) {
        if (date == null)
            return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
