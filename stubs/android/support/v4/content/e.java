/*
 * Stand-in for the support library's loader under its shortened name (android.support.v4.content.e).
 * Written from its callers: a loader loads data for one LoaderManager entry; its public field n is
 * the id it was created for. android.support.v4.app.LoaderManager (also a stand-in) starts, stops
 * and resets it and hears of each result through the listener.
 */
package android.support.v4.content;

import android.content.Context;

public abstract class e<D> {

    /**
     * Told of each result the loader delivers (on the main thread).
     */
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(e<D> loader, D data);
    }

    /** The id the loader was registered under. */
    public int n;

    private final Context mContext;
    private OnLoadCompleteListener<D> mListener;
    private boolean mStarted;
    private boolean mContentChanged;

    public e(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Attaches the loader to its manager under the given id.
     */
    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        n = id;
        mListener = listener;
    }

    public void unregisterListener() {
        mListener = null;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Hands a result to the manager. Must be called on the main thread.
     */
    public void deliverResult(D data) {
        if (mListener != null) {
            mListener.onLoadComplete(this, data);
        }
    }

    /**
     * Starts loading; a result comes through the listener.
     */
    public void startLoading() {
        mStarted = true;
        onStartLoading();
    }

    /**
     * Stops delivering results until started again. A content change meanwhile is remembered.
     */
    public void stopLoading() {
        mStarted = false;
    }

    /**
     * Stops the loader for good and releases its data.
     */
    public void reset() {
        mStarted = false;
        mContentChanged = false;
        onReset();
    }

    /**
     * Called when the data source changed: loads again now if started, else on the next start.
     */
    public void onContentChanged() {
        if (mStarted) {
            forceLoad();
        } else {
            mContentChanged = true;
        }
    }

    /**
     * Returns whether the content changed while the loader was stopped, and clears the mark.
     */
    public boolean takeContentChanged() {
        boolean changed = mContentChanged;
        mContentChanged = false;
        return changed;
    }

    /** Loads the data afresh, ignoring any held result. */
    public abstract void forceLoad();

    protected abstract void onStartLoading();

    protected void onReset() {
    }
}
