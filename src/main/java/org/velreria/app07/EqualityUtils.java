package org.velreria.app07;

/**
 * Null-safe equality for the fields compared by the diff callbacks.
 */
public final class EqualityUtils {

    public static boolean areEqual(long a, long b) {
        return a == b;
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
