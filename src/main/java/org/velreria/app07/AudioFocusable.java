package org.velreria.app07;

/**
 * AudioFocusHelper maps system focus changes onto these two callbacks.
 */
public interface AudioFocusable {
    /**
     * Signals that audio focus was gained.
     */
    public void onGainedAudioFocus();

    /**
     * Signals that audio focus was lost.
     * @param canDuck If true, audio can continue in "ducked" mode (low volume).
     * Otherwise, all audio must stop.
     */
    public void onLostAudioFocus(boolean canDuck);
}
