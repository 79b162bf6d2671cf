package org.velreria.app07;

/**
 * Lets one thread ask a long read, write or download running on another thread to stop. The
 * worker polls isCancelled between steps.
 */
public interface Cancellable {
    /**
     * Asks the work to stop at its next check.
     */
    void cancel();

    /**
     * True once cancel has been called.
     */
    boolean isCancelled();
}
