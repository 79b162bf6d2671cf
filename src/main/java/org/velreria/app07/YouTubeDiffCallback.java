/*
 * Captures two snapshots of feed-entry rows so DiffUtil can compute the list updates between them.
 * The cursor constructor walks each cursor once from first to last row and copies the caller-given
 * id column, plus title, description, publication date and thumbnail, into immutable Data records.
 * The list constructor takes prebuilt lists as they are. Rows are the same item when their ids
 * match, and unchanged only when all five fields match. Reading leaves each cursor past its last
 * row, so callers must reposition it before reading it again.
 */
package org.velreria.app07;

import android.database.Cursor;
import android.support.v7.util.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public class YouTubeDiffCallback extends DiffUtil.Callback {

    private final List<Data> oldList;
    private final List<Data> newList;

    public YouTubeDiffCallback(Cursor oldCursor, Cursor newCursor,
                              int oldCursorIdColumn, int newCursorIdColumn) {
        oldList = new ArrayList<>(oldCursor.getCount());
        newList = new ArrayList<>(newCursor.getCount());

        // Column indexes are looked up once per cursor; getColumnIndexOrThrow throws
        // IllegalArgumentException for a missing column, so both cursors must carry all four
        // columns.
        int oldTitle = oldCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.TITLE);
        int oldDescription = oldCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.DESCRIPTION);
        int oldPubDate = oldCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.PUBDATE);
        int oldThumb = oldCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.THUMB);

        // Each row becomes one Data in cursor order, so a list index equals the row's cursor
        // position, which is what DiffUtil's positions refer to.
        for (oldCursor.moveToFirst(); !oldCursor.isAfterLast(); oldCursor.moveToNext()) {
            Data data = new Data(
                    oldCursor.getLong(oldCursorIdColumn),
                    oldCursor.getString(oldTitle),
                    oldCursor.getString(oldDescription),
                    oldCursor.getString(oldPubDate),
                    oldCursor.getString(oldThumb)
            );

            oldList.add(data);
        }

        int newTitle = newCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.TITLE);
        int newDescription = newCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.DESCRIPTION);
        int newPubDate = newCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.PUBDATE);
        int newThumb = newCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.THUMB);

        for (newCursor.moveToFirst(); !newCursor.isAfterLast(); newCursor.moveToNext()) {
            Data data = new Data(
                    newCursor.getLong(newCursorIdColumn),
                    newCursor.getString(newTitle),
                    newCursor.getString(newDescription),
                    newCursor.getString(newPubDate),
                    newCursor.getString(newThumb)
            );
            newList.add(data);
        }
    }

    /**
     * The lists are kept by reference, not copied; a null list reads as size 0 in the size
     * methods.
     */
    public YouTubeDiffCallback(List<Data> oldList, List<Data> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getNewListSize() {
        return newList != null? newList.size() : 0;
    }

    @Override
    public int getOldListSize() {
        return oldList != null? oldList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the row id alone. Id 42 with a new title is the same item with changed
        // contents, so it is rebound in place rather than removed and reinserted.
        return newList.get(newItemPosition).id == oldList.get(oldItemPosition).id;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return newList.get(newItemPosition).equals(oldList.get(oldItemPosition));
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Defers to the base class, which returns null, so changed rows get no partial payload and
        // are rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    /**
     * Holds a row's displayed columns apart from the cursor, so comparisons stay valid after the
     * cursor moves on.
     */
    public static class Data {
        public final long id;
        public final String title;
        public final String description;
        public final String pubDateString;
        public final String thumbUrl;

        /**
         * Cached hash where 0 means not yet computed, so a hash that really is 0 is recomputed on
         * every call. Because the fields are final, threads that race here compute the same value.
         */
        private volatile int hashCode;

        public Data(long id, String title, String description, String pubDateString, String thumbUrl) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.pubDateString = pubDateString;
            this.thumbUrl = thumbUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Data)) {
                return false;
            }
            Data data = (Data) o;
            // Compares all five fields, id included, through EqualityUtils.
            return EqualityUtils.areEqual(id, data.id) &&
                   EqualityUtils.areEqual(title, data.title) &&
                   EqualityUtils.areEqual(description, data.description) &&
                   EqualityUtils.areEqual(pubDateString, data.pubDateString) &&
                   EqualityUtils.areEqual(thumbUrl, data.thumbUrl);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                // Seeds with 23 and folds in the same fields that equals compares, so equal Data
                // produce equal hashes.
                result = HashCodeUtils.hash(23, id);
                result = HashCodeUtils.hash(result, title);
                result = HashCodeUtils.hash(result, description);
                result = HashCodeUtils.hash(result, pubDateString);
                result = HashCodeUtils.hash(result, thumbUrl);
                hashCode = result;
            }

            return result;
        }
    }
}
