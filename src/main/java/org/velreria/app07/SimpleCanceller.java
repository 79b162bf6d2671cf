package org.velreria.app07;

/**
 * A Cancellable that only holds a flag. Each step of work gets a fresh one, so a cancel aimed at
 * an earlier step does not stop a later one.
 */
public class SimpleCanceller implements Cancellable {
    private volatile boolean mCancelled;

    @Override
    public void cancel() {
        mCancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }
}
