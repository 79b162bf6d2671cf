package org.velreria.app07;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so PendingIntents made one after another are
 * kept apart by the system.
 */
public final class RequestCode {
    private static final AtomicInteger sNext = new AtomicInteger(1);

    private RequestCode() { }

    public static int getNext() {
        return sNext.getAndIncrement();
    }
}
