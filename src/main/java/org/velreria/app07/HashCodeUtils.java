package org.velreria.app07;

/**
 * Folds fields one at a time into a running hash code.
 */
public final class HashCodeUtils {

    private static final int PRIME = 37;

    public static int hash(int seed, long value) {
        return PRIME * seed + (int) (value ^ (value >>> 32));
    }

    /**
     * A null value folds in as 0.
     */
    public static int hash(int seed, Object value) {
        return PRIME * seed + (value == null ? 0 : value.hashCode());
    }
}
