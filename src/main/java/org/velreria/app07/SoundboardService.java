/*
 * Runs as an audio playback service that receives commands as intents and sends each recognized
 * action to a process method inherited from AudioService. Its get*Action methods hand back the
 * same action strings it listens for. It requests and releases audio focus itself and records the
 * result in the shared mAudioFocus field. On Android O and later it uses one lazily built
 * AudioFocusRequest; on older releases it uses the int-based focus call. A play request that
 * arrives while already playing seeks back to the start first, and every stream-metadata hook does
 * nothing here.
 */
package org.velreria.app07;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Intent actions checked by onStartCommand; ACTION_START has no branch there, so an intent
     * carrying it only starts the service and runs no command.
     */
    public static final String ACTION_START = "org.velreria.app07.soundboard.action.START";
    public static final String ACTION_PLAY = "org.velreria.app07.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "org.velreria.app07.soundboard.action.PAUSE";
    public static final String ACTION_SKIP = "org.velreria.app07.soundboard.action.SKIP";
    public static final String ACTION_STOP = "org.velreria.app07.soundboard.action.STOP";
    public static final String ACTION_REWIND = "org.velreria.app07.soundboard.action.REWIND";
    public static final String ACTION_URL = "org.velreria.app07.soundboard.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "org.velreria.app07.soundboard.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "org.velreria.app07.soundboard.action.PLAY_IF_PAUSED";

    static final String TAG = "SoundboardService";

    /**
     * Built once on first use by getFocusRequest and then reused, so abandoning focus passes the
     * very request object that was used to gain it.
     */
    protected AudioFocusRequest mFocusRequest = null;

    public SoundboardService() {}

    @Override
    AudioFocusRequest getFocusRequest()
    {
        if (mFocusRequest==null) {
            // Asks for full, lasting gain and accepts a delayed grant; pausing when ducked means
            // focus-loss-with-duck changes reach the listener instead of the system lowering
            // volume.
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getPlaybackAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(mAudioFocusHelper)
                    .build();
        }

        return mFocusRequest;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and unrecognized actions match no branch and are ignored, but the start is
        // still answered with START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                processPauseRequest(true);
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        return START_NOT_STICKY; // Don't restart the service if it gets killed
    }


    @Override
    void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only while held, and the state drops to NoFocusNoDuck only when
            // abandoning succeeds, so a failed call leaves mAudioFocus as Focused.
            if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus(getFocusRequest()))
                mAudioFocus = AudioFocus.NoFocusNoDuck;
        } else {
            if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
                mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder wrapping this service instance.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Requests only when focus is not already held; on O and later the cached request
            // carries full gain, while older releases ask for transient gain that lets other audio
            // duck.
            if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus(getFocusRequest()))
                mAudioFocus = AudioFocus.Focused;
        } else {
            if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                mAudioFocus = AudioFocus.Focused;
        }
    }

    @Override
    void processPlayRequest(Intent intent)
    {
        // HACK: Allows a play task to actually restart playing
        if (mState == State.Playing && mPlayer != null) {
            // Seeks only if the wrapper reports seeking is allowed; for example, a sound halfway
            // through is moved back to 0 ms before the inherited play request runs.
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) mPlayer.seekTo(0);
        }
        super.processPlayRequest(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State becomes Playing before the notification update and before playback starts.
        setState(State.Playing);

        // Update the notification
        int status = R.string.audio_notification_playing;
        // The notification text takes the form title (status), with status read from the localized
        // playing string.
        String message = getSongTitle() + " (" + getString(status) + ")";
        updateNotification(message,null);

        // Configure the MediaPlayer state and start playing the file
        configAndStartMediaPlayer();
    }

    @Override
    int getPlayerType() {
        return 1;
    }

    @Override
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    public String getUrlAction() {
        return ACTION_URL;
    }

    /**
     * This and the following stream-metadata hooks have empty bodies, so registering, starting or
     * cancelling metadata tasks has no effect in this service.
     */
    @Override
    protected void registerIcyMetadataTaskStarter(String url, long delay) {

    }

    @Override
    protected void removeIcyMetadataTaskStarter() {

    }

    @Override
    protected void cancelIcyMetadataTask() {

    }

    @Override
    protected void cancelMediaMetadataTask() {

    }

    @Override
    protected void startIcyMetadataTask(String url) {

    }

    @Override
    protected void setCurrentItemTitleFromMediaMetadata() {

    }

    @Override
    int getNotificationId() {
        return 2;
    }

}
