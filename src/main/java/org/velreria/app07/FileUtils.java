/*
 * Checks Android's external storage state against the mounted states to tell whether storage can
 * be read or written.
 */
package org.velreria.app07;

import android.os.Environment;

/**
 * External storage state.
 */
public final class FileUtils {

    private FileUtils() { }

    public static boolean isExternalStorageReadable() {
        // The state is read once so both comparisons test the same value; mounted read-write or
        // read-only both count as readable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only MEDIA_MOUNTED counts as writable.
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
