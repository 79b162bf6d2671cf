package org.velreria.app07;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps the platform MediaPlayer and tracks the state it is in (see the MediaPlayer state
 * diagram), so that callers can ask whether an action is allowed before performing it. It also
 * remembers the last action performed (queries aside) and what kind of data source was set.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                                           MediaPlayer.OnErrorListener {

    public enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END
    }

    /**
     * The actions of MediaPlayer, each with the states in which it may be called.
     */
    public enum Action {
        NONE(EnumSet.allOf(State.class)),
        GET_CURRENT_POSITION(EnumSet.of(State.IDLE, State.INITIALIZED, State.PREPARED, State.STARTED,
                State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED)),
        PAUSE(EnumSet.of(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
        PREPARE_ASYNC(EnumSet.of(State.INITIALIZED, State.STOPPED)),
        RELEASE(EnumSet.allOf(State.class)),
        RESET(EnumSet.complementOf(EnumSet.of(State.END))),
        SEEK_TO(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
        SET_AUDIO_ATTRIBUTES(EnumSet.of(State.IDLE, State.INITIALIZED, State.STOPPED, State.PREPARED,
                State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
        SET_DATA_SOURCE(EnumSet.of(State.IDLE)),
        SET_LOOPING(EnumSet.of(State.IDLE, State.INITIALIZED, State.STOPPED, State.PREPARED,
                State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
        SET_VOLUME(EnumSet.of(State.IDLE, State.INITIALIZED, State.STOPPED, State.PREPARED,
                State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
        START(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
        STOP(EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETED));

        private final EnumSet<State> mValidStates;

        Action(EnumSet<State> validStates) {
            mValidStates = validStates;
        }
    }

    private enum DataSource {
        NONE, ASSET, REMOTE, EXTERNAL
    }

    private MediaPlayer mPlayer;
    private State mState = State.IDLE;
    private Action mLastAction = Action.NONE;
    private DataSource mDataSource = DataSource.NONE;
    private String mDataSourcePath;

    // Kept so that a new player can be set up like the old one
    private Context mWakeModeContext;
    private int mWakeMode;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    public MediaPlayerWrapper() {
        mPlayer = createPlayer();
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(mOnSeekCompleteListener);
        player.setOnInfoListener(mOnInfoListener);
        if (mWakeModeContext != null) {
            player.setWakeMode(mWakeModeContext, mWakeMode);
        }
        return player;
    }

    /**
     * Releases the current player, with anything it was preparing or playing, and replaces it by
     * a new idle one with the same wake mode and listeners.
     */
    public void getNewMediaPlayer() {
        mPlayer.release();
        mPlayer = createPlayer();
        mState = State.IDLE;
        mLastAction = Action.NONE;
        mDataSource = DataSource.NONE;
        mDataSourcePath = null;
    }

    /**
     * @return the wrapped player, whose calls are not tracked
     */
    public MediaPlayer unprotected() {
        return mPlayer;
    }

    public State getState() {
        return mState;
    }

    public Action getLastAction() {
        return mLastAction;
    }

    /**
     * @return whether the action is allowed in the current state
     */
    public boolean canPerform(Action action) {
        return action.mValidStates.contains(mState);
    }

    public boolean isPlaying() {
        return mState == State.STARTED;
    }

    public boolean isPaused() {
        return mState == State.PAUSED;
    }

    /** Whether the data source is an asset file descriptor. */
    public boolean isAssetDataSource() {
        return mDataSource == DataSource.ASSET;
    }

    /** Whether the data source is streamed over the network. */
    public boolean isRemoteDataSource() {
        return mDataSource == DataSource.REMOTE;
    }

    /** Whether the data source is a file or content on the device. */
    public boolean isExternalDataSource() {
        return mDataSource == DataSource.EXTERNAL;
    }

    /** Whether the data source was given by a path beginning with the given path. */
    public boolean isDataSourceFromPath(String path) {
        return mDataSourcePath != null && path != null && mDataSourcePath.startsWith(path);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mLastAction = Action.SET_DATA_SOURCE;
        mPlayer.setDataSource(fd, offset, length);
        mState = State.INITIALIZED;
        mDataSource = DataSource.ASSET;
        mDataSourcePath = null;
    }

    public void setDataSource(String path) throws IOException {
        mLastAction = Action.SET_DATA_SOURCE;
        mPlayer.setDataSource(path);
        mState = State.INITIALIZED;
        String lower = path.toLowerCase();
        boolean local = !lower.contains("://") || lower.startsWith("file:") || lower.startsWith("content:");
        mDataSource = local ? DataSource.EXTERNAL : DataSource.REMOTE;
        mDataSourcePath = path;
    }

    public void prepareAsync() {
        mLastAction = Action.PREPARE_ASYNC;
        mPlayer.prepareAsync();
        mState = State.PREPARING;
    }

    public void start() {
        mLastAction = Action.START;
        mPlayer.start();
        mState = State.STARTED;
    }

    public void pause() {
        mLastAction = Action.PAUSE;
        mPlayer.pause();
        mState = State.PAUSED;
    }

    public void stop() {
        mLastAction = Action.STOP;
        mPlayer.stop();
        mState = State.STOPPED;
    }

    public void reset() {
        mLastAction = Action.RESET;
        mPlayer.reset();
        mState = State.IDLE;
        mDataSource = DataSource.NONE;
        mDataSourcePath = null;
    }

    public void release() {
        mLastAction = Action.RELEASE;
        mPlayer.release();
        mState = State.END;
    }

    public void seekTo(int msec) {
        mLastAction = Action.SEEK_TO;
        mPlayer.seekTo(msec);
    }

    // The two queries below are not recorded as the last action: the screens poll the position
    // while a track prepares, and that must not hide the PREPARE_ASYNC an error follows.
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public void setLooping(boolean looping) {
        mLastAction = Action.SET_LOOPING;
        mPlayer.setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mLastAction = Action.SET_VOLUME;
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setAudioAttributes(AudioAttributes attributes) {
        mLastAction = Action.SET_AUDIO_ATTRIBUTES;
        mPlayer.setAudioAttributes(attributes);
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        mLastAction = Action.SET_AUDIO_ATTRIBUTES;
        mPlayer.setAudioStreamType(streamType);
    }

    public void setWakeMode(Context context, int mode) {
        mWakeModeContext = context;
        mWakeMode = mode;
        mPlayer.setWakeMode(context, mode);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
        mPlayer.setOnSeekCompleteListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
        mPlayer.setOnInfoListener(listener);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mState = State.PREPARED;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After an error that was not handled, MediaPlayer calls onCompletion too: it stays in ERROR
        if (mState != State.ERROR) {
            mState = State.PLAYBACK_COMPLETED;
        }
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mState = State.ERROR;
        return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
    }
}
