/*
 * Stand-in for the YouTube Data API v3 model ChannelListResponse under its shortened name
 * (com.google.a.b.a.a.h), written from the YouTube connector; only the fields it reads, filled
 * from the response JSON.
 */
package com.google.a.b.a.a;

import java.util.List;

public class h {
    public List<a> items;
}
