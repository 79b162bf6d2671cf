/*
 * Stand-in for the YouTube Data API v3 model PlaylistItem under its shortened name
 * (com.google.a.b.a.a.v), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

public class v {
    public y snippet;
}
