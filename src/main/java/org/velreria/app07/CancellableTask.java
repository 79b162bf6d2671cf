package org.velreria.app07;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A task whose work runs on a background thread and whose result is handed to onPostExecute on
 * the main thread. Once cancel has been called the result is never delivered.
 */
public abstract class CancellableTask<Params, Result> {

    // Daemon threads, so that a pending network read never keeps the process alive.
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CancellableTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled = false;
    private Future<?> mFuture;

    /**
     * Starts the task: doInBackground runs on a worker thread with the given parameters.
     */
    public void execute(final Params... params) {
        mFuture = sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                if (!mCancelled) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, where cancel is called
                            if (!mCancelled) {
                                onPostExecute(result);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancels the task. Its result will not be delivered.
     * @param mayInterruptIfRunning whether the worker thread may be interrupted
     * @return false if the task was already cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = mCancelled;
        mCancelled = true;
        if (mFuture != null) {
            mFuture.cancel(mayInterruptIfRunning);
        }
        return !wasCancelled;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Runs on a worker thread.
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with the result of doInBackground, unless the task was cancelled.
     */
    protected abstract void onPostExecute(Result result);
}
