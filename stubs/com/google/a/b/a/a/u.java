/*
 * Stand-in for the YouTube Data API v3 model PageInfo under its shortened name
 * (com.google.a.b.a.a.u), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

public class u {
    public Integer totalResults;
    public Integer resultsPerPage;
}
