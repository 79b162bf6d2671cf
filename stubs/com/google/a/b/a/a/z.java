/*
 * Stand-in for the YouTube Data API v3 model ResourceId under its shortened name
 * (com.google.a.b.a.a.z), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

public class z {
    public String videoId;
}
