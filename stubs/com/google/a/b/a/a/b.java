/*
 * Stand-in for the YouTube Data API v3 model ChannelContentDetails under its shortened name
 * (com.google.a.b.a.a.b), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

public class b {
    public a relatedPlaylists;

    /**
     * The channel's related playlists.
     */
    public static class a {
        public String uploads;
    }
}
