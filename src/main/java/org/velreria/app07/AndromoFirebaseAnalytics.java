package org.velreria.app07;

import android.util.Log;

/**
 * Plain stand-in for the Firebase analytics recorder: each event is recorded to Logcat and sent
 * nowhere.
 */
public class AndromoFirebaseAnalytics {
    private static final String TAG = "AndromoFirebaseAnalytics";

    /**
     * Records the event eventName with two parameters given as key, value pairs.
     */
    public static void recordEvent(String eventName, String key1, String value1, String key2,
            String value2) {
        Log.i(TAG, eventName + " " + key1 + "=" + value1 + " " + key2 + "=" + value2);
    }
}
