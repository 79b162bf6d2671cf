package org.velreria.app07;

/**
 * Number formatting for the players.
 */
public final class MathUtils {

    private MathUtils() { }

    /**
     * A playback position as a counter: "m:ss", or "h:mm:ss" from one hour on (e.g. 75000 gives
     * "1:15"). A negative time counts as 0.
     */
    public static String formatCounterStringFromMillisecs(int millisecs) {
        int totalSeconds = Math.max(millisecs, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
