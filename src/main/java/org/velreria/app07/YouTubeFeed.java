/*
 * Defines the content-provider authority, URIs, MIME types and column names for feed channels and
 * their video entries. Adapters, diff callbacks and queries all read these one set of constants.
 */
package org.velreria.app07;

import android.net.Uri;
import android.provider.BaseColumns;

public class YouTubeFeed {
    /**
     * Base of every content URI below; it has to match the authority the provider is registered
     * under.
     */
    public static final String AUTHORITY = "org.velreria.app07.provider.YouTubeFeed";

    /**
     * Private, so the class is never instantiated and serves only as a holder for constants.
     */
    private YouTubeFeed() { }


    public static class Channels implements BaseColumns {

        public static final int UPDATE_SPAN = 5;

        public Channels() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        /**
         * Following Android's cursor MIME convention, the dir type describes a set of rows and the
         * item type a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.andromo.youtubefeed.channel";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.andromo.youtubefeed.channel";

        /**
         * Same string as BaseColumns._ID.
         */
        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";
    }

    public static class Entries implements BaseColumns {
        public Entries() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
        /**
         * A separate entrieslist path beside CONTENT_URI; the provider decides how each path is
         * answered.
         */
        public static final Uri CONTENT_URI_LIST = Uri.parse("content://" + AUTHORITY + "/entrieslist");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.andromo.youtubefeed.entry";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.andromo.youtubefeed.entry";

        public static final String CHANNEL_ID = "channel_id";
        public static final String HAS_BEEN_READ = "has_been_read";
        public static final String HAS_DATE = "has_date";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String VIDEO_ID = "video_id";
        public static final String LAST_UPDATE = "last_update";

        /**
         * Expands to "pubdate DESC".
         */
        public static final String DEFAULT_SORT_ORDER = PUBDATE + " DESC";
    }
}
