package org.velreria.app07;

/**
 * App-wide preference settings.
 */
public final class PreferenceUtils {

    private PreferenceUtils() { }

    /**
     * Whether the app has a global preferences screen for the options menus to offer. It has
     * none, so only the podcast preferences screen is ever offered.
     */
    public static boolean areGlobalPrefsEnabled() {
        return false;
    }
}
