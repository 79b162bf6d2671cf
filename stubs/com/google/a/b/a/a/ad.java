/*
 * Stand-in for the YouTube Data API v3 model SearchResultSnippet under its shortened name
 * (com.google.a.b.a.a.ad), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

import com.google.a.a.f.j;

public class ad {
    public j publishedAt;
    public String title;
    public String description;
    public af thumbnails;
}
