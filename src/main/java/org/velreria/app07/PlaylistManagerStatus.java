package org.velreria.app07;

/**
 * The state a playlist manager leaves behind. The managers store the name of the constant in
 * their preferences and send it in the STATUS extra of their broadcasts, and receivers parse it
 * back with valueOf.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,            // nothing stored yet
    LOADING,            // reading a saved playlist
    EXPANDING,          // building a playlist from the track arrays
    SAVING,             // writing a playlist to its file
    SAVED,
    EXPANDED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    FRESH,              // a saved playlist was loaded within its maximum age
    STALE,              // a saved playlist was found but is older than its maximum age
    NOT_FOUND           // no saved playlist file
}
