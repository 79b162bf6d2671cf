package org.velreria.app07;

import android.util.Log;

/**
 * Plain stand-in for the analytics tracker: each event is recorded to Logcat and sent nowhere.
 */
public class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";

    /**
     * Records an app event (category, action, label, value; label and value may be null).
     */
    public static void trackAndromoEvent(String category, String action, String label, String value) {
        record("AndromoEvent", category, action, label, value);
    }

    /**
     * Records a user event (category, action, label, value; label and value may be null).
     */
    public static void trackUserEvent(String category, String action, String label, String value) {
        record("UserEvent", category, action, label, value);
    }

    private static void record(String kind, String category, String action, String label, String value) {
        Log.i(TAG, kind + " category=" + category + " action=" + action + " label=" + label
                + " value=" + value);
    }
}
