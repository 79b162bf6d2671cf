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
     * Formats tried in turn by parseDate: RFC 3339 with and without fractions, then RFC 822 as
     * podcast feeds give it.
     */
    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss Z",
    };

    private DateHelper() { }

    /**
     * The current date in the stored format, e.g. "2024-03-01T10:05:00.000Z".
     */
    public static String getCurrentFormattedDate() {
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Returns null when the text is null or matches none of the known formats.
     */
    public static Date parseDate(String date) {
        if (date == null)
            return null;
        String text = date.trim();
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // Try the next format
            }
        }
        return null;
    }
}
