/*
 * Stand-in for the support library's LoaderManager (android.support.v4.app.LoaderManager), whose
 * callbacks take the shortened loader name android.support.v4.content.e. The served
 * com.android.support:loader is kept off the class path, so this class takes its place; it keeps
 * the members the real FragmentActivity and Fragment link against (getInstance, dump,
 * markForRedelivery) and the ones the app calls (initLoader, LoaderCallbacks).
 *
 * One manager per lifecycle owner: its loaders run while the owner is started, stop when it
 * stops, and are reset (their data released) when it is destroyed.
 */
package android.support.v4.app;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;
import android.support.v4.content.e;
import android.util.SparseArray;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class LoaderManager {

    /**
     * The client of a manager: creates the loaders and receives their results.
     */
    public interface LoaderCallbacks<D> {
        e<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(e<D> loader, D data);

        void onLoaderReset(e<D> loader);
    }

    private static final Map<LifecycleOwner, LoaderManager> sManagers = new WeakHashMap<>();

    /**
     * Returns the manager of the owner, made on first use. Call on the main thread.
     */
    public static LoaderManager getInstance(LifecycleOwner owner) {
        LoaderManager manager = sManagers.get(owner);
        if (manager == null) {
            manager = new Impl(owner);
            sManagers.put(owner, manager);
        }
        return manager;
    }

    /**
     * Makes the loader of the id through the callbacks if there is none yet, else takes the new
     * callbacks for it and hands them the last result.
     */
    public abstract <D> e<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks);

    /**
     * Makes the next start hand each loader's last result to its callbacks again.
     */
    public abstract void markForRedelivery();

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    private static final class Impl extends LoaderManager implements GenericLifecycleObserver {
        private final Lifecycle mLifecycle;
        private final SparseArray<Entry<?>> mEntries = new SparseArray<>();

        Impl(LifecycleOwner owner) {
            mLifecycle = owner.getLifecycle();
            mLifecycle.addObserver(this);
        }

        private boolean isStarted() {
            return mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public <D> e<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
            @SuppressWarnings("unchecked")
            Entry<D> entry = (Entry<D>) mEntries.get(id);
            if (entry == null) {
                entry = new Entry<>(callbacks.onCreateLoader(id, args), callbacks);
                entry.mLoader.registerListener(id, entry);
                mEntries.put(id, entry);
                if (isStarted()) {
                    entry.mLoader.startLoading();
                }
            } else {
                entry.mCallbacks = callbacks;
                if (entry.mHasData && isStarted()) {
                    callbacks.onLoadFinished(entry.mLoader, entry.mData);
                }
            }
            return entry.mLoader;
        }

        @Override
        public void markForRedelivery() {
            for (int i = 0; i < mEntries.size(); i++) {
                mEntries.valueAt(i).mRedeliver = true;
            }
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            for (int i = 0; i < mEntries.size(); i++) {
                Entry<?> entry = mEntries.valueAt(i);
                writer.print(prefix);
                writer.print("Loader #");
                writer.print(mEntries.keyAt(i));
                writer.print(": ");
                writer.print(entry.mLoader);
                writer.print(" started=");
                writer.print(entry.mLoader.isStarted());
                writer.print(" hasData=");
                writer.println(entry.mHasData);
            }
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                for (int i = 0; i < mEntries.size(); i++) {
                    Entry<?> entry = mEntries.valueAt(i);
                    if (entry.mRedeliver) {
                        entry.mRedeliver = false;
                        entry.redeliver();
                    }
                    entry.mLoader.startLoading();
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                for (int i = 0; i < mEntries.size(); i++) {
                    mEntries.valueAt(i).mLoader.stopLoading();
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                mLifecycle.removeObserver(this);
                sManagers.remove(source);
                for (int i = 0; i < mEntries.size(); i++) {
                    mEntries.valueAt(i).destroy();
                }
                mEntries.clear();
            }
        }
    }

    /**
     * A loader with its callbacks and its last result.
     */
    private static final class Entry<D> implements e.OnLoadCompleteListener<D> {
        final e<D> mLoader;
        LoaderCallbacks<D> mCallbacks;
        D mData;
        boolean mHasData;
        boolean mRedeliver;

        Entry(e<D> loader, LoaderCallbacks<D> callbacks) {
            mLoader = loader;
            mCallbacks = callbacks;
        }

        @Override
        public void onLoadComplete(e<D> loader, D data) {
            mData = data;
            mHasData = true;
            mCallbacks.onLoadFinished(loader, data);
        }

        void redeliver() {
            if (mHasData) {
                mCallbacks.onLoadFinished(mLoader, mData);
            }
        }

        void destroy() {
            mLoader.stopLoading();
            if (mHasData) {
                mCallbacks.onLoaderReset(mLoader);
            }
            mLoader.unregisterListener();
            mLoader.reset();
            mData = null;
            mHasData = false;
        }
    }
}
