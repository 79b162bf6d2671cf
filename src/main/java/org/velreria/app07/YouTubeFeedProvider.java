/*
 * Keeps feed channels and their entries in two SQLite tables behind four URI patterns: each
 * collection, and each collection plus a numeric id. Queries pick the table from the URI, and for
 * an id URI they replace the caller's selection with that id. Inserts first look for a matching
 * row with findRow, so a repeated channel or video reuses its row instead of adding one. Updates
 * and deletes accept only collection URIs. Each cursor is registered on its table's content URI,
 * and changes notify that URI so open cursors reload.
 */
package org.velreria.app07;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider for the YouTubeFeed contract: the channels and their entries in SQLite.
 * Inserting a channel whose link is already stored gives that channel's row, and inserting an
 * entry whose video id is already stored for the channel updates that row, so a refresh keeps
 * the row ids the list diffs on. Every change notifies the table's content URI.
 */
public class YouTubeFeedProvider extends ContentProvider {
    private static final String DATABASE_NAME = "youtubefeed.db";
    /**
     * Raising this makes onUpgrade drop and recreate both tables, which loses every stored channel
     * and entry.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String CHANNELS_TABLE = "channels";
    private static final String ENTRIES_TABLE = "entries";

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ENTRIES = 3;
    private static final int ENTRY_ID = 4;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(YouTubeFeed.AUTHORITY, "channels", CHANNELS);
        // "#" matches only a numeric segment: "channels/7" gives CHANNEL_ID, while "channels/abc"
        // gives NO_MATCH, and callers then throw IllegalArgumentException.
        sUriMatcher.addURI(YouTubeFeed.AUTHORITY, "channels/#", CHANNEL_ID);
        sUriMatcher.addURI(YouTubeFeed.AUTHORITY, "entries", ENTRIES);
        sUriMatcher.addURI(YouTubeFeed.AUTHORITY, "entries/#", ENTRY_ID);
    }

    /**
     * Created in onCreate; the helper opens or creates the database file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The link column has no UNIQUE constraint; one row per link is kept only by insert,
            // which goes through findRow.
            db.execSQL("CREATE TABLE " + CHANNELS_TABLE + " ("
                    + YouTubeFeed.Channels.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + YouTubeFeed.Channels.TITLE + " TEXT,"
                    + YouTubeFeed.Channels.LINK + " TEXT,"
                    + YouTubeFeed.Channels.LAST_UPDATE + " TEXT)");
            // channel_id has no foreign key, and the (channel_id, video_id) pair is kept unique by
            // insert, not by the schema; new entries start unread and without a date.
            db.execSQL("CREATE TABLE " + ENTRIES_TABLE + " ("
                    + YouTubeFeed.Entries._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + YouTubeFeed.Entries.CHANNEL_ID + " INTEGER,"
                    + YouTubeFeed.Entries.HAS_BEEN_READ + " INTEGER DEFAULT 0,"
                    + YouTubeFeed.Entries.HAS_DATE + " INTEGER DEFAULT 0,"
                    + YouTubeFeed.Entries.TITLE + " TEXT,"
                    + YouTubeFeed.Entries.DESCRIPTION + " TEXT,"
                    + YouTubeFeed.Entries.PUBDATE + " TEXT,"
                    + YouTubeFeed.Entries.THUMB + " TEXT,"
                    + YouTubeFeed.Entries.VIDEO_ID + " TEXT,"
                    + YouTubeFeed.Entries.LAST_UPDATE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Entries are dropped before channels, then both tables are recreated empty whatever
            // the old version was.
            db.execSQL("DROP TABLE IF EXISTS " + ENTRIES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CHANNELS_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Only builds the helper, so loading the provider does no disk work.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CHANNELS:
                return YouTubeFeed.Channels.CONTENT_TYPE;
            case CHANNEL_ID:
                return YouTubeFeed.Channels.CONTENT_ITEM_TYPE;
            case ENTRIES:
                return YouTubeFeed.Entries.CONTENT_TYPE;
            case ENTRY_ID:
                return YouTubeFeed.Entries.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        Uri notifyUri;
        int match = sUriMatcher.match(uri);
        switch (match) {
            case CHANNELS:
            case CHANNEL_ID:
                table = CHANNELS_TABLE;
                notifyUri = YouTubeFeed.Channels.CONTENT_URI;
                break;
            case ENTRIES:
            case ENTRY_ID:
                table = ENTRIES_TABLE;
                notifyUri = YouTubeFeed.Entries.CONTENT_URI;
                // Entries fall back to the contract's default order when none is given or it is
                // empty; channels keep whatever order the caller passes.
                if (sortOrder == null || sortOrder.equals(""))
                    sortOrder = YouTubeFeed.Entries.DEFAULT_SORT_ORDER;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // For an id URI the caller's selection and args are discarded: "entries/42" with "title=?"
        // still queries "_id=?" with ["42"].
        if (match == CHANNEL_ID || match == ENTRY_ID) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(table, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Lets a cursor loader reload when this table changes
        c.setNotificationUri(getContext().getContentResolver(), notifyUri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A copy, so stamping LAST_UPDATE below never changes the caller's ContentValues.
        ContentValues cv = new ContentValues(values);
        long id;
        switch (sUriMatcher.match(uri)) {
            case CHANNELS:
                // A channel with no link gets null in findRow's args, so it is never matched and
                // always inserted as a new row.
                id = findRow(db, CHANNELS_TABLE, YouTubeFeed.Channels.LINK + "=?",
                        new String[] { cv.getAsString(YouTubeFeed.Channels.LINK) });
                if (id < 0) {
                    id = db.insert(CHANNELS_TABLE, null, cv);
                    // Notifies only when a row was added; returning an existing channel changes
                    // nothing.
                    notifyChange(YouTubeFeed.Channels.CONTENT_URI);
                }
                // db.insert returns -1 when it fails, and that becomes a null URI.
                return id < 0 ? null : ContentUris.withAppendedId(YouTubeFeed.Channels.CONTENT_URI, id);
            case ENTRIES:
                // The entry is stamped so the screen can tell items of the latest refresh
                if (!cv.containsKey(YouTubeFeed.Entries.LAST_UPDATE))
                    cv.put(YouTubeFeed.Entries.LAST_UPDATE, DateHelper.getCurrentFormattedDate());
                // Matches on both channel and video id, so the same video stored under two
                // channels stays as two rows.
                id = findRow(db, ENTRIES_TABLE,
                        YouTubeFeed.Entries.CHANNEL_ID + "=? AND " + YouTubeFeed.Entries.VIDEO_ID + "=?",
                        new String[] { cv.getAsString(YouTubeFeed.Entries.CHANNEL_ID),
                                cv.getAsString(YouTubeFeed.Entries.VIDEO_ID) });
                if (id < 0)
                    id = db.insert(ENTRIES_TABLE, null, cv);
                else
                    db.update(ENTRIES_TABLE, cv, "_id=?", new String[] { Long.toString(id) });
                // Fires for both an insert and an update of an existing row.
                notifyChange(YouTubeFeed.Entries.CONTENT_URI);
                return id < 0 ? null : ContentUris.withAppendedId(YouTubeFeed.Entries.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Id URIs throw here, so updating or deleting one row needs a collection URI with an
        // "_id=?" selection.
        String table = tableFor(uri);
        int count = mOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        // A no-op update or delete sends no notification.
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableFor(uri);
        int count = mOpenHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    private static String tableFor(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CHANNELS:
                return CHANNELS_TABLE;
            case ENTRIES:
                return ENTRIES_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Returns the _id of the first row matching the selection, or -1.
     */
    private static long findRow(SQLiteDatabase db, String table, String selection, String[] args) {
        // A null cannot be bound as a query argument, so any null arg means "not found" and the
        // caller inserts a new row.
        for (String arg : args) {
            if (arg == null)
                return -1;
        }
        Cursor c = db.query(table, new String[] { "_id" }, selection, args, null, null, null);
        try {
            // If duplicates exist, only the first row's id is returned.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            // Closed in finally, so the cursor is released even when getLong throws.
            c.close();
        }
    }

    private void notifyChange(Uri uri) {
        // A null observer means every observer registered on the URI is told of the change.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
