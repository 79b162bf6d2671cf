/*
 * Stand-in for the YouTube Data API v3 model SearchResult under its shortened name
 * (com.google.a.b.a.a.ac), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

public class ac {
    public z id;
    public ad snippet;
}
