package org.velreria.app07;

import android.os.Handler;

/**
 * Runs an action again and again at a fixed interval on the thread that made it (the screens
 * use it to blink the current time while paused), from start() until stop().
 */
public class Blink {
    private final Handler mHandler = new Handler();
    private final long mIntervalMillisecs;
    private final Runnable mAction;
    private boolean mRunning = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mAction.run();
            mHandler.postDelayed(this, mIntervalMillisecs);
        }
    };

    public Blink(long intervalMillisecs, Runnable action) {
        mIntervalMillisecs = intervalMillisecs;
        mAction = action;
    }

    /**
     * Runs the action now and then every interval. A second start while running does nothing.
     */
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mHandler.post(mTick);
        }
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
