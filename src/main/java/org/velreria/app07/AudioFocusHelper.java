package org.velreria.app07;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * This helper tracks audio focus.
 * Call the "requestFocus" method to request focus. Your AudioFocusable
 * is told when focus is gained, and when it is lost, whether playback
 * may continue "ducked" (at a reduced volume).
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AudioFocusHelper";
    AudioManager mAM;
    AudioFocusable mFocusable;

    /** Constructs an instance of the AudioFocusHelper class.
     * parameter ctx the context used to get the audio manager.
     * parameter afc your {@link org.velreria.app07.AudioFocusable} instance.
     */
    public AudioFocusHelper(Context ctx, AudioFocusable afc) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = afc;
    }

    /** Requests audio focus.
     * return True if the request was granted, false otherwise.
     */
    public boolean requestFocus() {
        // Only a granted request counts. This always asks for permanent gain on the music stream.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }

    /** Requests audio focus.
     * return True if the request was granted, false otherwise.
     */
    public boolean requestFocus(int focusGain) {
        // focusGain picks the kind of gain, for example AUDIOFOCUS_GAIN_TRANSIENT, still on the
        // music stream.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, focusGain);
    }

    /** Requests audio focus.
     * return True if the request was granted or delayed, false otherwise.
     */
    public boolean requestFocus(AudioFocusRequest request) {
        if (request == null)
            return false;

        // A delayed request also counts as success, because focus arrives later through
        // onAudioFocusChange with AUDIOFOCUS_GAIN.
        int status = mAM.requestAudioFocus(request);
        if ((status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) || (status == AudioManager.AUDIOFOCUS_REQUEST_DELAYED))
            return true;

        return false;
    }

    /** Abandons audio focus. Call this method whenever you no longer need
     *  audio focus, and likewise call requestFocus() again whenever you
     *  need focus.
     * return True if the focus was given up, false otherwise.
     */
    public boolean abandonFocus() {
        // This releases the focus held by this listener, the one given to requestFocus.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this));
    }

    /** Abandons audio focus. Call this method whenever you no longer need
     *  audio focus, and likewise call requestFocus() again whenever you
     *  need focus.
     * return True if the focus was given up, false otherwise.
     */
    public boolean abandonFocus(AudioFocusRequest request) {
        if (request == null)
            return false;

        // Pass the same AudioFocusRequest object that was used to request focus.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocusRequest(request))
            return true;

        return false;
    }

    public void onAudioFocusChange(int focusChange) {
        // Without a focusable, focus changes are ignored.
        if (null == mFocusable) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss both report canDuck false, so the focusable stops audio
            // either way. Unlisted codes are ignored.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            default:
        }
    }
}
