package org.velreria.app07;

import android.app.Activity;
import android.content.Context;

/**
 * Finds a screen's place in the home screen's lists (the activity_000 arrays).
 */
public final class ActionBarUtils {

    private ActionBarUtils() { }

    /**
     * The index of the activity's class in the string array classNamesResId, which holds full
     * class names (e.g. "org.velreria.app07.Audio24906"); -1 when it is not listed.
     */
    public static int getActivityIndexFromClassNamesArray(Activity activity, int classNamesResId) {
        String[] classNames = activity.getResources().getStringArray(classNamesResId);
        String className = activity.getClass().getName();
        for (int i = 0; i < classNames.length; i++) {
            if (className.equals(classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title at index in the string array titlesResId; the app's name when index is outside
     * the array (a screen the home screen does not list).
     */
    public static String getActivityTitleFromIndex(Context context, int index, int titlesResId) {
        String[] titles = context.getResources().getStringArray(titlesResId);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
