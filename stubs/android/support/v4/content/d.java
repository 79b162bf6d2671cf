/*
 * Stand-in for the support library's cursor loader under its shortened name
 * (android.support.v4.content.d). Written from its callers: it queries a content provider off the
 * main thread, delivers the cursor on the main thread, and queries again when the provider
 * notifies a change of the cursor's data.
 */
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class d extends e<Cursor> {
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final ContentObserver mObserver;

    private Cursor mCursor;
    private QueryTask mTask;

    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || (mCursor == null && mTask == null)) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        cancelTask();
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mObserver);
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
            mCursor = null;
        }
    }

    @Override
    public void forceLoad() {
        cancelTask();
        mTask = new QueryTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelTask() {
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
    }

    /**
     * Takes a fresh cursor: watches it for changes, delivers it if started, then closes the one
     * it replaces.
     */
    private void onQueryDone(Cursor cursor) {
        Cursor old = mCursor;
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mObserver);
        }
        if (isStarted()) {
            deliverResult(cursor);
        }
        if (old != null && old != cursor) {
            old.unregisterContentObserver(mObserver);
            if (!old.isClosed()) {
                old.close();
            }
        }
    }

    private class QueryTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
                    mSelectionArgs, null);
            if (cursor != null) {
                // Fills the cursor window here, off the main thread.
                cursor.getCount();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (mTask == this) {
                mTask = null;
                onQueryDone(cursor);
            } else if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
