package org.velreria.app07;

import java.util.HashMap;

/**
 * Map helpers.
 */
public class MapUtils {

    /**
     * @return a HashMap large enough to hold the expected number of entries without rehashing
     */
    public static <K, V> HashMap<K, V> newHashMapForExpectedSize(int expectedSize) {
        return new HashMap<>((int) (expectedSize / 0.75f) + 1);
    }
}
