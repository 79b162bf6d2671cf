/*
 * Stand-in for the YouTube Data API v3 model ThumbnailDetails under its shortened name
 * (com.google.a.b.a.a.af), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

public class af {
    /**
     * The "default" thumbnail (default is a Java keyword).
     */
    public ae default__;
    public ae high;
    public ae maxres;
}
