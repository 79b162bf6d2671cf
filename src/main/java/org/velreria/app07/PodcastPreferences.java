package org.velreria.app07;

import android.content.Context;
import android.preference.PreferenceActivity;

/**
 * Preferences of the podcast mode, which the screens open from their menu in podcast mode only
 * (no screen here runs in it). The default play mode is read on every screen start.
 */
public class PodcastPreferences extends PreferenceActivity {

    /**
     * How a remote episode is played by default: streamed (PlayMode has no other mode).
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        return PlayMode.STREAM;
    }
}
