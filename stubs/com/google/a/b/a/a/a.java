/*
 * Stand-in for the YouTube Data API v3 model Channel under its shortened name
 * (com.google.a.b.a.a.a), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

public class a {
    public b contentDetails;
}
