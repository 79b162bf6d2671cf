/*
 * Stand-in for the YouTube Data API v3 model SearchListResponse under its shortened name
 * (com.google.a.b.a.a.ab), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

import java.util.List;

public class ab {
    public List<ac> items;
    public String nextPageToken;
    public u pageInfo;
}
