/*
 * Stand-in for the Google API client's date-time under its shortened name (com.google.a.a.f.j),
 * written from the YouTube connector, which reads publishedAt values through a().
 */
package com.google.a.a.f;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

public class j {

    private static final DateTimeFormatter RFC_3339 =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

    private final OffsetDateTime mValue;

    /**
     * @param text RFC 3339 date-time, as the API sends it (e.g. 2026-03-01T10:00:00Z).
     */
    public j(String text) {
        mValue = OffsetDateTime.parse(text);
    }

    /**
     * Gives the date-time as RFC 3339 text with milliseconds, e.g. 2026-03-01T10:00:00.000Z.
     *
     * @return Formatted date-time.
     */
    public String a() {
        return RFC_3339.format(mValue);
    }
}
