/*
 * Stand-in for the YouTube Data API v3 client under its shortened name (com.google.a.b.a.a_2),
 * written from the YouTube connector: the builder a, and the channels (b), playlistItems (c) and
 * search (d) resources with their list requests (b.a, c.a, d.a). Requests go as real HTTP GETs to
 * the root URL given to the builder (see f).
 */
package com.google.a.b.a;

import com.google.a.a.b.q;
import com.google.a.b.a.a.ab;
import com.google.a.b.a.a.h;
import com.google.a.b.a.a.x;

public class a_2 {

    final com.google.a.a.b.a.e mTransport;
    final com.google.a.a.c.a.a mJsonFactory;
    final q mInitializer;
    final String mRootUrl;
    final String mApplicationName;

    public a_2(a builder) {
        mTransport = builder.mTransport;
        mJsonFactory = builder.mJsonFactory;
        mInitializer = builder.mInitializer;
        mRootUrl = builder.mRootUrl;
        mApplicationName = builder.mApplicationName;
    }

    /**
     * Builder of the client.
     */
    public static class a {
        private final com.google.a.a.b.a.e mTransport;
        private final com.google.a.a.c.a.a mJsonFactory;
        private final q mInitializer;
        private String mRootUrl;
        private String mApplicationName;

        public a(com.google.a.a.b.a.e transport, com.google.a.a.c.a.a jsonFactory,
                 q initializer) {
            mTransport = transport;
            mJsonFactory = jsonFactory;
            mInitializer = initializer;
        }

        /**
         * Sets the application name, sent as the User-Agent header.
         */
        public a h(String applicationName) {
            mApplicationName = applicationName;
            return this;
        }

        /**
         * Sets the root URL the resource paths are appended to, ending in a slash
         * (e.g. http://127.0.0.1:8906/youtube/v3/).
         */
        public a f(String rootUrl) {
            mRootUrl = rootUrl;
            return this;
        }
    }

    /**
     * The channels resource.
     */
    public class b {
        public a a(String part) {
            return new a(part);
        }

        /**
         * Lists channels by id or forUsername.
         */
        public class a extends f<h> {
            public String forUsername;
            public String id;

            a(String part) {
                super(a_2.this, "channels", part, h.class);
            }
        }
    }

    /**
     * The playlistItems resource.
     */
    public class c {
        public a a(String part) {
            return new a(part);
        }

        /**
         * Lists the items of playlistId, one page at a time.
         */
        public class a extends f<x> {
            public String playlistId;
            public String pageToken;
            public Long maxResults;

            a(String part) {
                super(a_2.this, "playlistItems", part, x.class);
            }
        }
    }

    /**
     * The search resource.
     */
    public class d {
        public a a(String part) {
            return new a(part);
        }

        /**
         * Searches for q, one page at a time.
         */
        public class a extends f<ab> {
            public String q;
            public String type;
            public String pageToken;
            public Long maxResults;

            a(String part) {
                super(a_2.this, "search", part, ab.class);
            }
        }
    }
}
