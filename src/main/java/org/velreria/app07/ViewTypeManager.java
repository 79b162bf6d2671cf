/*
 * Hands out view type ids from one static atomic counter that starts at 0, so block and single
 * requests in the same process never return overlapping ids.
 */
package org.velreria.app07;

import java.util.concurrent.atomic.AtomicInteger;

/***
 * Generates unique ViewTypes.
 */
@SuppressWarnings("UnusedDeclaration")
public final class ViewTypeManager {

    private static AtomicInteger nextViewType = new AtomicInteger(0);

    public static int getBlockOfViewTypeIds(int numTypes) {
        if (numTypes <= 0) {
            throw new IllegalArgumentException(numTypes + " is invalid. numTypes must be > 0.");
        }
        // Returns the block's first id. For example, with the counter at 5, a request for 3
        // returns 5, reserves 5 to 7 and leaves the counter at 8.
        return nextViewType.getAndAdd(numTypes);
    }

    /***
     * Generate a unique ViewType
     */
    public static int getUniqueViewTypeId() {
        return nextViewType.getAndIncrement();
    }
}
