/*
 * Plays audio items from a Playlist, or a single URL, through a MediaPlayerWrapper as a started
 * and bound Android service. onStartCommand maps each action string to a process*Request method,
 * and those methods move the shared mState among Stopped, Preparing, Playing and Paused through
 * setState. setState copies the state to the playlist and the AudioCacheService and sends a local
 * broadcast. playCurrentItem picks a data source and calls prepareAsync; onPrepared then marks
 * Playing, and configAndStartMediaPlayer applies focus, volume, looping and any pending seek
 * before starting. For shoutcast items, titles are refreshed by SevenTask and IcyMetadataTask runs
 * that reschedule themselves on mHandler.
 */
package org.velreria.app07;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

/**
 * The service passes itself as all five MediaPlayer listeners in createMediaPlayerIfNeeded and as
 * the AudioFocusable target of AudioFocusHelper. Playback events and focus changes therefore
 * arrive on this one object, and every handler reads and writes the same fields declared below.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                                                     MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
                                                     MediaPlayer.OnSeekCompleteListener, AudioFocusable {

    private static final String TAG = "AudioService";

    // Audio Broadcast Intent actions
    public static final String BROADCAST_TRACK_CHANGED = "org.velreria.app07.broadcast.TRACK_CHANGED";
    /**
     * Sent by broadcastStateChange on every setState call, with the state's enum name under STATE
     * plus PLAYER_TYPE and CURRENT_ITEM. All broadcasts here go through LocalBroadcastManager, so
     * receivers must register in the same process.
     */
    public static final String BROADCAST_STATE_CHANGED = "org.velreria.app07.broadcast.STATE_CHANGED";
    /**
     * Carries the result of getNowPlayingText under NOW_PLAYING_TEXT; sent when a title changes,
     * when preparing finishes and after a stop.
     */
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "org.velreria.app07.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Sent after the explicit seeks in the play, skip and rewind handlers, with SEEK_POSITION in
     * milliseconds and FILE set to the current item's file, or to an empty string when there is no
     * item. The public seekTo method does not send it.
     */
    public static final String BROADCAST_POSITION_CHANGED = "org.velreria.app07.broadcast.POSITION_CHANGED";
    /**
     * Sent by both handleError variants with ERROR_MESSAGE; the variant without arguments sends an
     * empty message and shows no Toast.
     */
    public static final String BROADCAST_ERROR = "org.velreria.app07.broadcast.ERROR";

    // Audio Service Intent actions
    public static final String ACTION_PLAY = "org.velreria.app07.audio.action.PLAY";
    public static final String ACTION_PAUSE = "org.velreria.app07.audio.action.PAUSE";
    public static final String ACTION_STOP = "org.velreria.app07.audio.action.STOP";
    public static final String ACTION_SKIP = "org.velreria.app07.audio.action.SKIP";
    public static final String ACTION_REWIND = "org.velreria.app07.audio.action.REWIND";
    /**
     * The URL to play is read from the intent's data, and the TITLE and DESCRIPTION extras become
     * the new item's title and description.
     */
    public static final String ACTION_URL = "org.velreria.app07.audio.action.URL";
    /**
     * Sets only the player type, and with it the audio cache binding; nothing is played.
     */
    public static final String ACTION_START = "org.velreria.app07.audio.action.START";
    /**
     * Unlike ACTION_PAUSE, this has no branch for the Stopped state, so it never loads the current
     * item.
     */
    public static final String ACTION_PAUSE_IF_PLAYING = "org.velreria.app07.audio.action.PAUSE_IF_PLAYING";
    /**
     * Resumes only when the service is Paused and the intent's AUDIO_ITEM extra equals the current
     * item.
     */
    public static final String ACTION_PLAY_IF_PAUSED = "org.velreria.app07.audio.action.PLAY_IF_PAUSED";

    // Audio Service Intent extra names
    public static final String PLAYLIST_ID = "org.velreria.app07.extra.PLAYLIST_ID";
    /**
     * An index into the loaded playlist; -1, the default read here, keeps the playlist's current
     * track.
     */
    public static final String TRACK_INDEX = "org.velreria.app07.extra.TRACK_INDEX";
    /**
     * Milliseconds from the start of the track; processPlayRequest stores only values above zero
     * as a pending seek.
     */
    public static final String SEEK_TO = "org.velreria.app07.extra.SEEK_TO";
    /**
     * The action prefix of the playlist manager's broadcasts; registerPlaylistManagerReceiver
     * appends suffixes such as broadcast.PLAYLIST_LOADED to build its filter.
     */
    public static final String PLAYLIST_MANAGER_PREFIX = "org.velreria.app07.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * A PendingIntent that processPlayRequest sends when the requested playlist is not in the
     * static map.
     */
    public static final String PLAYLIST_LOAD_INTENT = "org.velreria.app07.extra.PLAYLIST_LOAD_INTENT";
    public static final String TITLE = "org.velreria.app07.extra.TITLE";
    public static final String DESCRIPTION = "org.velreria.app07.extra.DESCRIPTION";
    /**
     * Read with -1 as the default, meaning absent. Type 2 turns on the audio cache, adds the track
     * index to the notification's intent and drops the description from the now playing text.
     */
    public static final String PLAYER_TYPE = "org.velreria.app07.extra.PLAYER_TYPE";
    public static final String STATE = "org.velreria.app07.extra.STATE";
    public static final String CURRENT_ITEM = "org.velreria.app07.extra.CURRENT_ITEM";
    public static final String NOW_PLAYING_TEXT = "org.velreria.app07.extra.NOW_PLAYING_TEXT";
    public static final String AUDIO_ITEM = "org.velreria.app07.extra.AUDIO_ITEM";
    public static final String SEEK_POSITION = "org.velreria.app07.extra.SEEK_POSITION";
    public static final String FILE = "org.velreria.app07.extra.FILE";
    public static final String ERROR_MESSAGE = "org.velreria.app07.extra.ERROR_MESSAGE";
    /**
     * When true, a pause request that arrives while Stopped is ignored instead of loading the
     * current item into the Paused state.
     */
    public static final String IGNORE_PAUSE_IF_STOPPED = "org.velreria.app07.extra.IGNORE_PAUSE_IF_STOPPED";

    // AudioService states
    enum State {
        /**
         * mState holds one of these values and can differ from the wrapper's own state, which
         * isPreparing, isPaused and isPlaying read; playSameFile checks both before reusing the
         * player.
         */
        Stopped,    // media player is stopped and not prepared to play
        Preparing,  // media player is preparing...
        Playing,    // playback active (media player ready!)
        Paused      // playback paused (media player ready!)
    };

    // whether the current item is streamed from the network
    private boolean mIsStreaming = false;

    // if true, it means we lost focus while playing, so if we get focus back, we
    // can just start playing.
    private boolean mLostFocusWhilePlaying = false;

    /**
     * Compared with the player position in milliseconds by processRewindRequest. At 1800 ms,
     * rewind goes to the previous track; at 4000 ms, it restarts the current track at 0.
     */
    private static final int REWIND_THRESHOLD = 2500;

    /**
     * Set from the PLAYER_TYPE extra; getNowPlayingText, the notification builders and
     * broadcastStateChange read it.
     */
    private int mPlayerType;

    // Media player
    protected MediaPlayerWrapper mPlayer = null;

    // Wi-Fi lock that we hold when streaming files from the internet, in order to prevent the device
    // from shutting off the Wi-Fi radio.
    private WifiManager.WifiLock mWifiLock;

    // Pending seek position (applied once the player is started) and seek in progress
    private int mSeekTo = -1;
    /**
     * mSeekTo holds a seek not yet applied, with -1 meaning none. mSeekingTo is set when
     * configAndStartMediaPlayer issues that seek and is reset to -1 in onSeekComplete, so
     * getCurrentPosition reports the target while the seek runs.
     */
    private int mSeekingTo = -1;

    // The currently loaded playlist (if any)
    protected Playlist mPlaylist;

    // The currently playing item
    private AudioItem mCurrentItem;
    /**
     * Mirrors the playlist index and is set to -2 for a URL played with playFromUrl. Changes go
     * out through broadcastTrackChange in setCurrentTrack and updateCurrentTrack.
     */
    private int mCurrentTrack;

    // The current playlist ID
    private String mCurrentPlaylistId = null;

    // The file currently being played
    private String mFileBeingPlayed;

    // The file currently being prepared
    private String mFileBeingPrepared;

    // The aggregate state of AudioService
    protected State mState = State.Stopped;

    // handle to the local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    // Handles to AudioCache service
    private AudioCacheService mAudioCacheService;
    private boolean mUseAudioCache;
    /**
     * mBindingToCache goes true when bindService is called and is cleared only in
     * unbindFromAudioCache, so after a connection both flags can be true; bindToAudioCache and
     * isUsingAudioCache treat either flag as a binding.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;

    // Manage AudioFocus
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus and can't duck
        NoFocusCanDuck,   // we don't have focus, but can duck
        Focused           // we have full audio focus
    }
    /**
     * Applied to both channels by configAndStartMediaPlayer while focus is NoFocusCanDuck; full
     * focus restores 1.0.
     */
    private final float DUCK_VOLUME = 0.1f; // what volume we will reduce it to if we lose focus and can duck
    protected AudioFocusHelper mAudioFocusHelper = null;
    protected AudioAttributes mPlaybackAttributes = null;
    protected AudioFocusRequest mFocusRequest = null;

    /**
     * tryToGetAudioFocus sets this to Focused only when the helper grants the request;
     * giveUpAudioFocus sets it to NoFocusNoDuck only when abandoning succeeds.
     */
    protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    // Custom notification bits
    private NotificationManager mNotificationManager;
    /**
     * The notification channel is created with this ID in onCreate on Android O and later, and
     * both notification builders use it.
     */
    private final String CHANNEL_ID = "audio_playback";
    /**
     * Reused across notification updates. cancelNotification sets it to null, so the next update
     * builds a new one.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Set in onCompletion when the playlist goes on to another track, and consumed in onPrepared
     * so that the next track's notification is posted again with ticker text.
     */
    private boolean mShowTickerText;

    // Handler for scheduling runnable tasks
    private final Handler mHandler = new Handler();

    // ID of notification used by the service
    int getNotificationId() {
        // startForeground, notify and cancel all use this ID, so they act on one notification.
        return 1;
    }

    // Intervals when network is not "constrained":
    private static long SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED = 10 * 1000;
    /**
     * After a run that yields a title, the next ICY request is scheduled 10 s later; after an
     * empty run, 30 s later. The listener keeps intervals between 10000 and 60000 ms.
     */
    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED = 10 * 1000;
    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY = 30 * 1000;

    // Intervals when network is "constrained":
    private static long SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED = 15 * 1000;
    /**
     * The same intervals when NetUtils reports a constrained network: 20 s after a title and 60 s
     * after an empty run.
     */
    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED = 20 * 1000;
    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY = 60 * 1000;

    // How many empty metadatas do we tolerate in a row before we stop requesting
    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED = 9;
    /**
     * When the counter reaches the limit, no further ICY run is scheduled. With the constrained
     * limit of 3, the third empty result in a row stops polling until startIcyMetadataTask sees a
     * new spec and resets the counter.
     */
    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED = 3;

    // ICY metadata task handle
    private IcyMetadataTask mIcyMetadataTask;
    /**
     * The last spec handed to an ICY task; startIcyMetadataTask resets the empty counter only when
     * a new spec differs from this.
     */
    private String mIcyMetadataTaskLastSpec;

    // Media metadata task handle
    private CancellableTask mMediaMetadataTask;

    // SevenTask handle
    private SevenTask mSevenTask;
    /**
     * The most recent spec that SevenTask reported with ERROR_NO_STATUS_PAGE or
     * ERROR_MALFORMED_URL. canTry7Html rejects it, which sends that stream to the ICY task
     * instead. It holds one spec, so a later bad spec replaces it.
     */
    private volatile String mLastBad7Html;

    // number of successive empty metadata responses
    private int mEmptyMetadataCounter;
    /**
     * The prefix the receiver is registered for; null means no receiver is registered, and
     * onReceive then ignores every broadcast.
     */
    private String mPlaylistManagerPrefix;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * A play intent held until its playlist has loaded or the cache service has connected; the
     * receiver or the cache connection replays it through processPlayRequest and then clears it.
     */
    private Intent mPendingPlayIntent;

    // When we're planning an SevenTask
    private Runnable mSevenTaskStarter;

    // When we're planning an ICY metadata task
    private Runnable mIcyMetadataTaskStarter;

    // Map of loaded playlists (for fast retrieval using PlaylistManagerReceiver)
    private static Map<String, Playlist> loadedPlaylists;

    /**
     * Set when onError schedules a retry after a failed prepare, so a second failure reports an
     * error. New play requests and onPrepared clear it.
     */
    private boolean mRetryingAfterError;

    /**
     * Set when playCurrentItem catches an IllegalStateException and schedules one retry 100 ms
     * later; a second exception while it is set reports an error.
     */
    private boolean mRetryingAfterIllegalState;

    // How long the ICY metadata task may search for the metadata headers
    private static long getMaxIcyMetadataHeaderSearchTime(Context context) {
        long maxTime;
        // The network check runs on each call, so a change in network conditions applies to the
        // next task that is created.
        if (NetUtils.isNetworkConstrained(context)) {
            // In milliseconds: 15000 when the network is constrained and 240000 otherwise, passed
            // to each new IcyMetadataTask.
            maxTime = 15000; // 15 s if network is constrained
        } else {
            maxTime = 4 * 60000; // 4 min otherwise
        }
        return maxTime;
    }

    /**
     * Read by startIcyMetadataTask and resumePlaybackFromPaused; the ICY listener makes the same
     * choice inline.
     */
    private static int getMaxEmptyMetadatas(Context context) {
        int max;
        if (NetUtils.isNetworkConstrained(context)) {
            max = MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED;
        } else {
            max = MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
        }
        return max;
    }

    /**
     * Makes sure the current track is valid. If the current track is -1,
     * it advances the playlist to the next track.
     */
    private void advanceToNextIfNoTrack() {
        // make sure that we're ready to start playing
        if (mPlaylist != null) {
            // -1 means the playlist has no current track; advancing as MANUAL gives it one before
            // playback starts.
            if (mPlaylist.getCurrentTrack() == -1) {
                mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
            }
        }
    }

    /**
     * mFileBeingPlayed is set in onPrepared and reset to an empty string in playCurrentItem, and
     * an empty value never matches. Both paths go through AudioItem.trimTrailingSlash before
     * comparison.
     */
    private boolean alreadyPlayingTheCurrentItem() {
        return  mCurrentItem != null && mFileBeingPlayed != null && mFileBeingPlayed.length() != 0
                && AudioItem.trimTrailingSlash(mFileBeingPlayed).equals(
                    AudioItem.trimTrailingSlash(mCurrentItem.getFile())
                );
    }

    /**
     * mFileBeingPrepared is set just before prepareAsync and reset to an empty string in
     * onPrepared, so this is true only while that prepare is under way for the current item's
     * file.
     */
    private boolean alreadyPreparingTheCurrentItem() {
        return mCurrentItem != null && mFileBeingPrepared != null && mFileBeingPrepared.length() != 0
                && AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(
                AudioItem.trimTrailingSlash(mCurrentItem.getFile())
        );
    }

    /**
     * Compares the file being prepared with the playlist's current item rather than mCurrentItem;
     * processPlayRequest uses this to decide whether a running prepare can continue.
     */
    private boolean alreadyPreparingTheCurrentItemInPlaylist() {
        boolean result;
        if (mPlaylist != null && mPlaylist.getCurrentItem() != null) {
            result = mFileBeingPrepared != null && mFileBeingPrepared.length() != 0
                    && AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(
                        AudioItem.trimTrailingSlash(mPlaylist.getCurrentItem().getFile())
                    );
        } else {
            result = false;
        }
        return result;
    }

    /**
     * @return whether the current item is a shoutcast stream (false if there is no current item)
     */
    private boolean isShoutcast() {
        // Safe to call with no current item or no track type; in both cases the item is not
        // treated as shoutcast.
        return mCurrentItem != null && mCurrentItem.getTrackType() != null && mCurrentItem.getTrackType().isShoutcast();
    }

    /**
     * Returns -1 in the Stopped and Preparing states and when there is no player, without asking
     * the player.
     */
    public int getDuration() {
        int dur = -1;
        if (mPlayer != null) {
            if (mState == State.Playing || mState == State.Paused) {
                dur = mPlayer.getDuration();
            }
        }
        return dur;
    }

    /**
     * A null spec can never be tried, and any spec other than mLastBad7Html can.
     */
    private boolean canTry7Html(String spec) {
        return spec != null && !spec.equals(mLastBad7Html);
    }

    /**
     * React to completion of ICY metadata task.
     */
    private IcyMetadataTask.OnCompletedListener mIcyMetadataListener =
            new IcyMetadataTask.OnCompletedListener() {
        // Runs when an ICY task finishes. It updates the title when the stream reports one, counts
        // empty replies, and schedules the next request unless the empty limit has been reached.
        @Override
        public void onCompleted(String streamTitle, String streamUrl) {
            // Read once per completion, so the interval and the empty limit below always come from
            // the same network state.
            boolean networkConstrained = NetUtils.isNetworkConstrained(AudioService.this);
            long interval;
            if (networkConstrained) {
                interval = ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED;
            } else {
                interval = ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED;
            }
            // Keeps the interval at 10 s or more whatever the constants hold; both constants are
            // already at or above that.
            if (interval < 10000) {
                interval = 10000L;
            }
            // A title that is not empty and not "unspecified" in any case counts as real metadata
            // and resets the empty counter. The notification and broadcast are sent only when the
            // title differs from the current one.
            if (streamTitle != null && !"".equals(streamTitle) && !"unspecified".equalsIgnoreCase(streamTitle)) {
                if (mCurrentItem == null || !streamTitle.equals(mCurrentItem.getTitle())) {
                    mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(streamTitle).build();
                    updateNotification(getSongTitle());
                    broadcastNowPlayingTextChanged();
                }
                mEmptyMetadataCounter = 0;
            } else {
                // With no usable title, the stream URL is shown as the title if it is usable, but
                // the reply still counts as empty below.
                if (streamUrl != null && !"".equals(streamUrl) && !"unspecified".equalsIgnoreCase(streamUrl)) {
                    if (mCurrentItem == null || !streamUrl.equals(mCurrentItem.getTitle())) {
                        mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(streamUrl).build();
                        updateNotification(getSongTitle());
                        broadcastNowPlayingTextChanged();
                    }
                }
                // Counts consecutive empty replies; the counter is reset only by a usable title or
                // by a new spec in startIcyMetadataTask.
                ++mEmptyMetadataCounter;
                if (networkConstrained) {
                    interval = ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY;
                } else {
                    interval = ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY;
                }
                // Caps the empty-reply interval at one minute. The unconstrained 30000 and
                // constrained 60000 both pass unchanged.
                if (interval > 60000) {
                    interval = 60000L;
                }
            }
            // Clears any queued starter so that at most one starter is pending after the
            // reschedule below.
            removeIcyMetadataTaskStarter();
            int maxEmptyMetadatas;
            if (networkConstrained) {
                maxEmptyMetadatas = MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED;
            } else {
                maxEmptyMetadatas = MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
            }
            // Unconstrained, the limit is 9: after the ninth empty reply in a row the counter is
            // 9, which is not below 9, so nothing is scheduled and polling stops.
            if (mEmptyMetadataCounter < maxEmptyMetadatas) {
                registerIcyMetadataTaskStarter(mCurrentItem.getFile(), interval);
            }
            // Clearing the handle lets the next startIcyMetadataTask call start a task even for
            // the same spec.
            mIcyMetadataTask = null;
        }
    };

    /**
     * React to completion of the SevenTask.
     */
    private SevenTask.Listener mSevenTaskListener = new SevenTask.Listener() {
        // A usable title from the SevenTask updates the item and schedules the next SevenTask for
        // the same file. Otherwise the same spec is handed to the ICY task.
        @Override
        public void onCompleted(SevenData data) {
            // Any queued starter is removed first, so the reschedule below leaves a single pending
            // starter.
            removeSevenTaskStarter();
            // The empty item is detected by identity, so only the shared instance returned by
            // emptyItem counts as empty.
            if (data != null && data != SevenData.emptyItem()) {
                String songTitle = data.getSongTitle();
                if (songTitle != null && !"".equals(songTitle)) {
                    if (mCurrentItem == null || !songTitle.equals(mCurrentItem.getTitle())) {
                        mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(songTitle).build();
                        updateNotification(getSongTitle());
                        broadcastNowPlayingTextChanged();
                    }
                    // Clearing the handle before rescheduling lets startSevenTask create a new
                    // task for the same spec when the starter fires.
                    mSevenTask = null;
                    // Start periodic requests
                    if (canTry7Html(mCurrentItem.getFile())) {
                        // 15 s between requests on a constrained network and 10 s otherwise.
                        long interval;
                        if (NetUtils.isNetworkConstrained(AudioService.this)) {
                            interval = SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED;
                        } else {
                            interval = SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED;
                        }
                        registerSevenTaskStarter(mCurrentItem.getFile(), interval);
                    }
                    return;
                }
            }
            // No usable title: the same spec goes to the ICY task. If mSevenTask was already
            // cleared, nothing further is started.
            if (mSevenTask != null) {
                startIcyMetadataTask(mSevenTask.getSpec());
                mSevenTask = null;
            }
        }

        // Only these two codes mark the spec so that it is not tried again; other error codes
        // leave it usable for later starts.
        @Override
        public void onError(String spec, int errorCode) {
            // These error codes mean the url should not be tried with SevenTask again
            if (errorCode == SevenTask.ERROR_NO_STATUS_PAGE || errorCode == SevenTask.ERROR_MALFORMED_URL) {
                mLastBad7Html = spec;
                removeSevenTaskStarter();
            }
        }
    };

    /**
     * Handle a non-null playlist change. Some things need to be done if the playlist is
     * replaced by an incompatible playlist. This method makes sure that those things
     * are done.
     *
     * A playlist is incompatible with the current one if their IDs do not match.
     *
     * @param newPlaylist the new playlist
     */
    void setPlaylist(Playlist newPlaylist) {
        // When hasSameIds is false, playback is stopped and the player, notification, locks and
        // focus are all released before the playlist is swapped, so nothing keeps playing an item
        // from the old list.
        if (mPlaylist != null && !mPlaylist.hasSameIds(newPlaylist)) {
            // New playlist is incompatible with old one! Must stop playing!
            setState(State.Stopped);
            relaxResources(true, true); // release everything, including service locks
            giveUpAudioFocus();
        }
        mPlaylist = newPlaylist;
        if (mPlaylist != null) {
            // The new playlist learns the current state right away, including Stopped if it was
            // just set above.
            mPlaylist.setPlayerState(mState);
        }
    }

    // The Listener used by the media metadata tasks
    private final MediaMetadataTaskCompletedListener mMediaMetadataListener =
            new MediaMetadataTaskCompletedListener() {

                @Override
                public void onCompleted(MediaMetadata data) {
                    // The empty metadata item is detected by identity; any other result replaces
                    // the title, refreshes the notification and broadcasts the new text.
                    if (data != null && data != MediaMetadata.emptyItem()) {
                        mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(data.getTitle()).build();
                        updateNotification(getSongTitle());
                        broadcastNowPlayingTextChanged();
                    }
                    mMediaMetadataTask = null;
                }
            };

    /**
     * Asynchronously retrieves and sets the current item title from the available media metadata.
     * This must not be called until after the mCurrentItem is initialized.
     */
    protected void setCurrentItemTitleFromMediaMetadata() {
        // Asset files are opened with the playlist folder in front, as in playCurrentItem: folder
        // "audio" and file "a.mp3" open "audio/a.mp3". With no playlist or an empty folder, the
        // bare file name is used.
        if (mCurrentItem.isAsset()) {
            mMediaMetadataTask = new AssetMediaMetadataTask(mMediaMetadataListener);
            try {
                String fileName = mCurrentItem.getFile();
                String folder = mPlaylist != null ? mPlaylist.getFolder() : "";
                if (folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                }
                // openFd throws IOException for a missing asset. That is caught below, the task
                // handle is cleared and the title stays as it was.
                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                ((AssetMediaMetadataTask) mMediaMetadataTask).execute(descriptor);
            }
            catch (IOException e) {
                e.printStackTrace();
                mMediaMetadataTask = null;
            }
        } else {
            // For files that are not assets, the task receives the file string itself.
            mMediaMetadataTask = new MediaMetadataTask(mMediaMetadataListener);
            ((MediaMetadataTask) mMediaMetadataTask).execute(mCurrentItem.getFile());
        }
    }

    /** Cleans up resources. */
    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        // Stop playing, if we're playing.
        unbindFromAudioCache();
        // The receiver is removed and every metadata task and queued starter is cancelled before
        // the player is released, so none of them runs against a destroyed service.
        unregisterPlaylistManagerReceiver();
        cancelIcyMetadataTask();
        removeIcyMetadataTaskStarter();
        cancelSevenTask();
        removeSevenTaskStarter();
        cancelMediaMetadataTask();
        // Removes any retry posted by playCurrentItem or onError, so playCurrentItem cannot run
        // after destruction.
        mHandler.removeCallbacks(mRetryRunnable);
        // The cache was unbound above, so mAudioCacheService is null here and setState only
        // updates the playlist and broadcasts Stopped.
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();

        super.onDestroy();
    }

    /**
     * A service in the Playing state, or paused by a loss of focus, is reconfigured here.
     */
    @Override
    public void onGainedAudioFocus() {
        // Resumes only when Playing, or when Paused by configAndStartMediaPlayer's focus loss
        // (mLostFocusWhilePlaying), so a pause the user asked for is not undone by regaining
        // focus.
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mState == State.Playing || (mState == State.Paused && mLostFocusWhilePlaying)) {
            configAndStartMediaPlayer();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // configAndStartMediaPlayer pauses when ducking is not allowed and lowers the volume when
        // it is; if the player is not playing, nothing changes.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are sent through this manager, so it must exist before any setState call.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-AudioService");
        // Without reference counting, one release undoes any number of acquires, which matches
        // playCurrentItem acquiring again for each streamed item.
        if (mWifiLock != null) {
            mWifiLock.setReferenceCounted(false);
        }

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, the channel must exist before a notification using CHANNEL_ID is
        // posted. It uses low importance with no lights, vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.status_playing),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Earlier platforms have no audio focus, so the service treats itself as always focused
        // and configAndStartMediaPlayer never pauses for focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Create the Audio Focus Helper
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
        }

        if (mUseAudioCache) {
            bindToAudioCache();
        }
    }

    /** Called when we receive an Intent. When we receive an intent sent to us via startService(),
     *  this is the method that gets called. So here we react appropriately depending on the
     *  Intent's action, which specifies what is being requested of us.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path, including a null intent or an unknown action, returns START_NOT_STICKY, so
        // the system does not recreate the service after killing it.
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
                return START_NOT_STICKY;
            } else if (ACTION_PAUSE.equals(action)) {
                processPauseRequest(
                        intent.getBooleanExtra(IGNORE_PAUSE_IF_STOPPED, false)
                );
                return START_NOT_STICKY;
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
                return START_NOT_STICKY;
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
                return START_NOT_STICKY;
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
                return START_NOT_STICKY;
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
                return START_NOT_STICKY;
            } else if (ACTION_START.equals(action)) {
                // Only a type that is present changes anything; -1 leaves both the type and the
                // cache binding as they were.
                int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
                if (playerType != -1) {
                    setPlayerType(playerType);
                    // player type 2 uses the audio cache
                    setUseAudioCache(playerType == 2);
                }
                return START_NOT_STICKY;
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
                return START_NOT_STICKY;
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
                return START_NOT_STICKY;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Called when another Android component wants to bind to this service.
     * @param intent the Intent used to bind.
     * @return a binder giving clients access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Called when we receive an intent requesting us to process a play request.
     * @param intent the intent with which we are called.
     */
    void processPlayRequest(Intent intent) {
        // A null ID, or the ID of the loaded playlist, is handled at once; any other ID starts an
        // asynchronous load whose result replays this same intent.
        String playlistId = intent.getStringExtra(PLAYLIST_ID);
        if (playlistId == null || (mPlaylist != null && playlistId.equals(mPlaylist.getPlaylistId()))) {
            // Stores the current position in the cache before any track change, so the file can
            // later resume where it was left.
            if (mAudioCacheService != null) {
                if (mCurrentItem != null && isPlayingOrPaused() &&
                        mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) &&
                        mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                    // if we have an AudioCache, update the current seek position
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
            }
            // -1 keeps the playlist's current track; a missing SEEK_TO reads as 0, which means
            // play from the start.
            int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(SEEK_TO, 0);

            int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
            if (playerType != -1) {
                setPlayerType(playerType);
                setUseAudioCache(playerType == 2);
            }
            // Only a positive seek is kept; configAndStartMediaPlayer applies it once the player
            // starts.
            if (seekTo > 0) {
                mSeekTo = seekTo;
            }

            tryToGetAudioFocus();

            // A new request starts with no retry used, so an earlier failure's retry does not
            // block a retry for this item.
            mRetryingAfterError = false;
            mRetryingAfterIllegalState = false;

            // A prepare for another item is abandoned: getNewMediaPlayer is called on the wrapper
            // and the state is set to Stopped without a broadcast, so the branches below load the
            // new item.
            if (mState == State.Preparing && mPlayer != null && ! alreadyPreparingTheCurrentItemInPlaylist()) {
                // Preparing and asked to play a different item: stop what's preparing
                mPlayer.getNewMediaPlayer();
                mState = State.Stopped;
            }

            // Both flags are computed before setCurrentTrack changes the index. Example: playlist
            // on track 3, request for track 5 whose file equals the current file;
            // fileIsSameAsPlaylistTrack is true and trackIsCurrent is false, so the player only
            // seeks.
            boolean fileIsSameAsPlaylistTrack = trackIndex != -1 && currentTrackHasSameFileAsPlaylistTrack(trackIndex);
            boolean trackIsCurrent = (trackIndex == -1 ||
                    (mPlaylist != null && mPlaylist.getCurrentTrack() == trackIndex)
            );

            if (mPlaylist != null && trackIndex != -1) {
                setCurrentTrack(trackIndex);
            }
            // Paused with no new index, or a new index holding the same file: the existing player
            // is reused instead of loading again.
            if (mState == State.Paused && mCurrentItem != null &&
                    (trackIndex == -1 || fileIsSameAsPlaylistTrack)) {
                if (fileIsSameAsPlaylistTrack && !trackIsCurrent && !isShoutcast() && mPlayer != null
                        && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && seekTo >= 0) {
                    // Same file at a different track index: just seek
                    mPlayer.seekTo(seekTo);
                    broadcastPositionChanged(seekTo);
                }
                // resetPlaylist is true only when an index was given, which makes the resume
                // reread the current item from the playlist.
                resumePlaybackFromPaused(trackIndex != -1, fileIsSameAsPlaylistTrack);
            } else if (mState == State.Playing) {
                // In all of the following we are already Playing
                if (trackIndex != -1) {
                    // Playing and asked to play a different, or same, track
                    if (fileIsSameAsPlaylistTrack && !trackIsCurrent && !isShoutcast() && mPlayer != null
                            && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && seekTo >= 0) {
                        // Same file at a different track index: just seek
                        mPlayer.seekTo(seekTo);
                        broadcastPositionChanged(seekTo);
                    }
                    // Playing with no index falls into this branch and does nothing, so a repeated
                    // play request leaves playback untouched.
                    playCurrentTrackInPlaylist(fileIsSameAsPlaylistTrack);
                    // The state may have changed inside playCurrentTrackInPlaylist; a broadcast
                    // goes out again only if it is still Playing.
                    if (mState == State.Playing) {
                        // Re-broadcast the playing state
                        setState(State.Playing);
                    }
                }
            } else if (mState == State.Stopped || mState == State.Preparing || playlistHasChanged()) {
                // Was stopped or preparing to play an entirely different file
                advanceToNextIfNoTrack();
                // Reached from Stopped or Preparing, or from Paused when playlistHasChanged
                // reports another playlist ID or another current item.
                playCurrentTrackInPlaylist();
            }
        } else if (playlistId != null) {
            // The specified playlist is not loaded. Try to load it using the intent callbacks.
            String playlistManagerId = intent.getStringExtra(PLAYLIST_MANAGER_PREFIX);
            // Both the manager prefix and the load intent are required; without either one, the
            // request is dropped.
            PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT);
            if (playlistManagerId != null && loadIntent != null) {
                String title = intent.getStringExtra(TITLE);
                // Going foreground now keeps the service running while the playlist loads; the
                // text is the title, if given, followed by the loading string in parentheses.
                setUpAsForeground(title != null ? title + " (" + getString(R.string.audio_notification_loading) + ")" : "(" + getString(R.string.audio_notification_loading) + ")");
                int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
                if (playerType != -1) {
                    setPlayerType(playerType);
                    setUseAudioCache(playerType == 2);
                }
                // Kept until the load result arrives; PlaylistManagerReceiver or the cache
                // connection replays it through processPlayRequest.
                mPendingPlayIntent = intent;
                registerPlaylistManagerReceiver(playlistManagerId);
                try {
                    // The receiver is registered before the send, so a load result cannot arrive
                    // before anything is listening for it.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The playlist can't be loaded: drop the request and report the error.
                    mPendingPlayIntent = null;
                    unregisterPlaylistManagerReceiver();
                    handleError();
                }
            }
        }
    }

    /**
     * A BroadcastReceiver for listening for callback Intents from the PlaylistManagerService
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's broadcasts for the registered prefix. PLAYLIST_LOADED
         * replays the pending play intent unless a cache bind is still connecting, in which case
         * onServiceConnected replays it. LOADED and NOT_LOADED unregister the receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPlaylistManagerPrefix == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null && action.startsWith(mPlaylistManagerPrefix)) {
                // The loaded playlist's ID arrives under the playlist manager's own extra key, not
                // under PLAYLIST_ID, and is looked up in the static map.
                if (action.endsWith("broadcast.PLAYLIST_LOADED")) {
                    if (mPendingPlayIntent == null) {
                        return;
                    }
                    String playlistId = intent.getStringExtra("org.velreria.app07.PlaylistManager.extra.PLAYLIST_ID");
                    if (playlistId != null) {
                        Playlist loadedPlaylist = getLoadedPlaylist(playlistId);
                        if (loadedPlaylist != null) {
                            setPlaylist(loadedPlaylist);
                        }
                    }
                    // While a bind is still connecting, the intent stays pending so that
                    // onServiceConnected can replay it once the cache service is available.
                    if (mBoundToCache || !mBindingToCache) {
                        processPlayRequest(mPendingPlayIntent);
                        mPendingPlayIntent = null;
                    }
                } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                    // The load failed, so the pending request is dropped and the receiver is
                    // unregistered below.
                    mPendingPlayIntent = null;
                } else if (action.endsWith("broadcast.PLAYLIST_EXPANDED") ||
                        action.endsWith("broadcast.PLAYLIST_SAVED")) {
                    // ignore
                    return;
                } else if (action.endsWith("broadcast.ERROR")) {
                    String statusString = intent.getStringExtra("org.velreria.app07.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // No status-specific handling; the status name is only parsed
                        PlaylistManagerStatus.valueOf(statusString);
                    }
                    // An error drops the pending request and unregisters at once, whatever the
                    // status extra holds.
                    mPendingPlayIntent = null;
                    unregisterPlaylistManagerReceiver();
                    return;
                } else {
                    return;
                }
                // Reached only after LOADED or NOT_LOADED; EXPANDED and SAVED return early and
                // keep the receiver registered.
                unregisterPlaylistManagerReceiver();
            }
        }
    }

    /**
     * Posted 100 ms after an IllegalStateException in playCurrentItem, and 10 ms or 100 ms after a
     * failed prepare in onError; onDestroy removes it.
     */
    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            playCurrentItem();
        }
    };

    /**
     * Once connected, the bound AudioCacheService becomes available to every play and state path,
     * and a play intent that was waiting for the binding is replayed.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "mAudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // resolve the bound cache service
            mAudioCacheService = ((LocalBinder<AudioCacheService>) service).getService();
            mBoundToCache = true;
            // The pending intent is replayed only if its playlist is the one already loaded;
            // otherwise PlaylistManagerReceiver replays it after the load.
            if (mPendingPlayIntent != null && mPlaylist != null) {
                String playlistId = mPendingPlayIntent.getStringExtra(PLAYLIST_ID);
                if (playlistId != null && playlistId.equals(mPlaylist.getPlaylistId())) {
                    processPlayRequest(mPendingPlayIntent);
                    mPendingPlayIntent = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, playback goes on without a cache: every cache call in this class
            // first checks mAudioCacheService for null.
            mBoundToCache = false;
            mAudioCacheService = null;
        }
    };

    void setPlayerType(int playerType) {
        this.mPlayerType = playerType;
    }

    /**
     * Clearing the prefix makes onReceive ignore broadcasts that are still in flight for the old
     * registration.
     */
    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
            mPlaylistManagerPrefix = null;
        }
    }

    private void unbindFromAudioCache() {
        // A bind still pending is unbound too.
        if (mBoundToCache || mBindingToCache) {
            // detach binding to service
            unbindService(mAudioCacheConnection);
            // Both flags are cleared, so a later bindToAudioCache call binds again.
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Nothing happens while a bind exists or is connecting. The cache service is started before
     * binding, so it keeps running as a started service after this service unbinds.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app07.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isUsingAudioCache() {
        // True while the cache is wanted and a binding exists or is still connecting.
        return mUseAudioCache && (mBoundToCache || mBindingToCache);
    }

    /**
     * Turning the cache off unbinds at once, even during playback; later cache calls are skipped
     * because mAudioCacheService becomes null.
     */
    public void setUseAudioCache(boolean useAudioCache) {
        this.mUseAudioCache = useAudioCache;
        if (mUseAudioCache) {
            bindToAudioCache();
        } else {
            unbindFromAudioCache();
        }
    }

    /**
     * The same prefix keeps the existing receiver; a different prefix replaces it, so at most one
     * receiver is registered.
     */
    private void registerPlaylistManagerReceiver(String playlistManagerId) {
        if (playlistManagerId != null) {
            if (mPlaylistManagerReceiver != null && !playlistManagerId.equals(mPlaylistManagerPrefix)) {
                unregisterPlaylistManagerReceiver();
            }
            if (mPlaylistManagerReceiver == null) {
                // A prefix P gives the actions P plus broadcast.PLAYLIST_LOADED,
                // broadcast.PLAYLIST_NOT_LOADED, broadcast.PLAYLIST_SAVED,
                // broadcast.PLAYLIST_EXPANDED and broadcast.ERROR, matching the suffixes checked
                // in onReceive.
                IntentFilter filter = new IntentFilter(playlistManagerId + "broadcast.PLAYLIST_LOADED");
                filter.addAction(playlistManagerId + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(playlistManagerId + "broadcast.PLAYLIST_SAVED");
                filter.addAction(playlistManagerId + "broadcast.PLAYLIST_EXPANDED");
                filter.addAction(playlistManagerId + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                mPlaylistManagerReceiver = new PlaylistManagerReceiver();
                if (mPlaylistManagerReceiver != null) {
                    localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
                    mPlaylistManagerPrefix = playlistManagerId;
                }
            }
        }
    }

    /**
     * Called when we receive an intent requesting us to process a pause request.
     * @param ignorePauseIfStopped whether to ignore this pause request if the current
     * state is "stopped".
     */
    void processPauseRequest(boolean ignorePauseIfStopped) {
        // setState runs before pause, so the position that setState saves to the cache is read
        // while the player is still at it.
        if (mState == State.Playing) {
            // Simulate pressing the pause/stop button on the player
            if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                // Pause media player and cancel the 'foreground service' state.
                setState(State.Paused);
                mPlayer.pause();
                if (mAudioCacheService != null && mCurrentItem != null &&
                        mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
                // Passing false keeps the player prepared for a resume; the call leaves
                // foreground, removes the notification, stops the metadata tasks and releases the
                // Wi-Fi lock.
                relaxResources(false, true); // while paused, we always retain the MediaPlayer
                giveUpAudioFocus();
            }
        } else if (mState == State.Preparing) {
            // Still preparing: just mark as paused
            setState(State.Paused);
            // No pause call is made while preparing. onPrepared later sees Paused and leaves the
            // player unstarted.
            relaxResources(false, true); // while paused, we always retain the MediaPlayer
            giveUpAudioFocus();
        } else if (mState == State.Stopped && !ignorePauseIfStopped) {
            // Load the current playlist item and leave it in the paused state.
            if (mPlaylist != null) {
                // Loads the current playlist item into a new prepare and then marks Paused right
                // away; when onPrepared sees Paused, it cancels the notification and does not
                // start playback.
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                mCurrentItem = mPlaylist.getCurrentItem();
            } else {
                mCurrentPlaylistId = null;
            }
            playCurrentItem();
            setState(State.Paused);
            relaxResources(false, true);
            giveUpAudioFocus();
        }
    }

    /**
     * Same as processPauseRequest, except that a Stopped service is left alone.
     */
    void processPauseIfPlayingRequest() {
        if (mState == State.Playing) {
            // Simulate pressing the pause/stop button on the player
            if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                // Pause media player and cancel the 'foreground service' state.
                setState(State.Paused);
                mPlayer.pause();
                if (mAudioCacheService != null && mCurrentItem != null &&
                        mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
                relaxResources(false, true); // while paused, we always retain the MediaPlayer
                giveUpAudioFocus();
            }
        } else if (mState == State.Preparing) {
            // Still preparing: just mark as paused
            setState(State.Paused);
            relaxResources(false, true); // while paused, we always retain the MediaPlayer
            giveUpAudioFocus();
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        // Both the Paused state and an AUDIO_ITEM equal to the current item are required; any
        // other intent is ignored.
        if (mState == State.Paused && mCurrentItem != null) {
            AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
            if (mCurrentItem.equals(audioItem)) {
                if (mAudioCacheService != null && isPlayingOrPaused() &&
                        mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) &&
                        mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                    // if we have an AudioCache, update the current seek position
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }

                tryToGetAudioFocus();

                mRetryingAfterError = false;
                mRetryingAfterIllegalState = false;

                // Resumes the prepared player in place; no playlist lookup or reload happens.
                setState(State.Playing); // Start playing without changing to a different track
                setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                configAndStartMediaPlayer();
            }
        }
    }

    /**
     * Called when we receive an intent requesting us to process a skip request.
     * In the playing or paused state we advance to the next track in the playlist;
     * otherwise we play the next track in the playlist.
     */
    void processSkipRequest() {
        // A running prepare is abandoned, as in processPlayRequest, so the skip acts on the new
        // track.
        if (mState == State.Preparing && mPlayer != null) {
            // Preparing and asked to skip foward: stop preparing in order to advance to next
            mPlayer.getNewMediaPlayer();
            mState = State.Stopped;
        }
        if (mState == State.Playing || mState == State.Paused) {
            // Playing and asked to play next:
            // stop current track and advance to next
            if (mPlaylist != null) {
                mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                // If the next track uses the same file, for example a playlist that repeats one
                // file at several indexes, the player rewinds to 0 and is reused instead of
                // loading again.
                boolean sameFile = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());
                if (sameFile && !isShoutcast() && mPlayer != null
                        && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    // Same file: restart from the beginning
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }
                playCurrentTrackInPlaylist(sameFile);
            } else {
                // With no playlist, playNextTrackInPlaylist reports the nothing-to-play error.
                playNextTrackInPlaylist();
            }
        } else {
            playNextTrackInPlaylist();
        }
    }

    /** Called when we receive an intent requesting us to process a rewind request. */
    void processRewindRequest() {
        if (mState == State.Preparing && mPlayer != null) {
            // Preparing and asked to skip back: stop preparing in order to advance to previous
            mPlayer.getNewMediaPlayer();
            mState = State.Stopped;
        }
        if (mState == State.Playing || mState == State.Paused) {
            // A shoutcast stream always goes to the previous track, since seeking to 0 does not
            // apply to it. Otherwise the threshold decides: at 1800 ms the previous track plays,
            // and at 4000 ms the current one restarts.
            if (mPlaylist != null && (isShoutcast() || mPlayer == null || mPlayer.getCurrentPosition() < REWIND_THRESHOLD)) {
                mPlaylist.goToPreviousTrack();
                boolean sameFile = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());
                if (sameFile && !isShoutcast() && mPlayer != null
                        && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    // Same file: restart from the beginning
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }
                playCurrentTrackInPlaylist(sameFile);
                return;
            }
            // Past the threshold, the current track restarts at 0 instead of changing track.
            if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                mPlayer.seekTo(0);
                broadcastPositionChanged(0);
            }
            if (mState == State.Paused) {
                // Kind of weird to remain in the pause state, so let's switch to play state in this case
                tryToGetAudioFocus();
                setState(State.Playing);
                setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                configAndStartMediaPlayer();
            }
        } else if (mPlaylist != null) {
            // From Stopped or Preparing, the previous playlist track is loaded from scratch.
            mPlaylist.goToPreviousTrack();
            playCurrentTrackInPlaylist();
        }
    }

    /**
     * Called when we receive an intent commanding a new URL to play
     * @param intent the intent carrying the URL as its data
     */
    void processUrlRequest(Intent intent) {
        // Ignored while Preparing; the new URL replaces any current item, whatever its state.
        if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
            tryToGetAudioFocus();
            Uri url = intent.getData();
            playFromUrl(url.toString(), intent.getStringExtra(TITLE), intent.getStringExtra(DESCRIPTION));
        }
    }

    /**
     * Called when we receive an intent commanding a new URL to play from
     * an Android component like an Activity.
     * @param file the URL to play
     * @param title the current item's title
     * @param description the current item's description
     */
    void processUrlRequest(String file, String title, String description) {
        // The same as the intent form, for callers that already hold the URL and its text.
        if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
            tryToGetAudioFocus();
            playFromUrl(file, title, description);
        }
    }

    /**
     * Called when we received an intent requesting us to process a stop request.
     * The only time we can process a stop request if we're preparing, paused, or playing,
     * otherwise it's a nonsense request.
     */
    void processStopRequest() {
        // A request in the Stopped state does nothing, so stopSelf is never called from here for a
        // service that is already stopped.
        if (mState == State.Playing || mState == State.Paused || mState == State.Preparing) {
            setState(State.Stopped);
            cancelIcyMetadataTask();
            cancelMediaMetadataTask();
            cancelSevenTask();
            if (mAudioCacheService != null && mCurrentItem != null) {
                // Resets the cached position, so the next play of this file starts from the
                // beginning.
                mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
            }

            // Let go of all resources...
            relaxResources(true, true);
            giveUpAudioFocus();

            // Service is no longer necessary. Will be started again if needed.
            stopSelf();

            // Broadcast after the state becomes Stopped, so listeners get the stopped item's text
            // or the no-track string.
            broadcastNowPlayingTextChanged();
        }
    }

    /**
     * False when there is no playlist; otherwise the current item is compared with the item at
     * trackIndex using AudioItem.haveSameFile.
     */
    private boolean currentTrackHasSameFileAsPlaylistTrack(int trackIndex) {
        if (mPlaylist != null) {
            AudioItem item = mPlaylist.getItem(trackIndex);
            return AudioItem.haveSameFile(mCurrentItem, item);
        }
        return false;
    }

    /**
     * Requests audio focus if we don't have it yet.
     */
    void tryToGetAudioFocus() {
        // Try to get audio focus, if we don't have it yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, the cached AudioFocusRequest is used; the state becomes
            // Focused only when requestFocus returns true, even though delayed gain is accepted.
            if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                    && mAudioFocusHelper.requestFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
        else {
            // Older platforms request AUDIOFOCUS_GAIN directly; without a helper, the focus state
            // set in onCreate stays as it was.
            if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                    && mAudioFocusHelper.requestFocus(
                    AudioManager.AUDIOFOCUS_GAIN)) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    /**
     * Abandons audio focus if we hold it.
     */
    void giveUpAudioFocus() {
        // Release our audio focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons with the same cached request object that was used to gain focus on Android
            // O and later.
            if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null &&
                    mAudioFocusHelper.abandonFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
        else {
            if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                    && mAudioFocusHelper.abandonFocus()) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    /**
     * Starts playing the current item in the playlist.
     */
    void playCurrentTrackInPlaylist() {
        // Works out whether the current item and the playlist's current item share a file; with no
        // playlist, false is passed and the error branch reports it.
        playCurrentTrackInPlaylist(mPlaylist != null
                && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
    }

    /**
     * An equal item reuses the player through playSameFile. The same file under another item
     * refreshes the title or metadata and also reuses the player. Any other item cancels the
     * metadata tasks and loads from scratch.
     */
    void playCurrentTrackInPlaylist(boolean fileIsSameAsPlaylistItem) {
        if (mPlaylist != null) {
            boolean fileIsSameAsCurrent = fileIsSameAsPlaylistItem && mCurrentItem != null &&
                    mCurrentItem.equals(mPlaylist.getCurrentItem());
            mCurrentItem = mPlaylist.getCurrentItem();
            if (mCurrentItem != null) {
                // The foreground notification is set up here only when the playlist ID changes;
                // within the same playlist, the per-track paths update it instead.
                boolean samePlaylist = mCurrentPlaylistId != null && mCurrentPlaylistId.equals(mPlaylist.getPlaylistId());
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                if (!samePlaylist) {
                    setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                }
                if (fileIsSameAsCurrent) {
                    playSameFile();
                } else {
                    if (fileIsSameAsPlaylistItem) {
                        updateNotification(getSongTitle());
                        // Shoutcast items get their title from the SevenTask. Other items
                        // broadcast their title or, when it is empty, read it from media metadata.
                        if (mCurrentItem.getTrackType().isShoutcast()) {
                            startSevenTask(mCurrentItem.getFile());
                        } else {
                            if (mCurrentItem.getTitle() != null && mCurrentItem.getTitle().length() != 0) {
                                broadcastNowPlayingTextChanged();
                            } else {
                                setCurrentItemTitleFromMediaMetadata();
                            }
                        }
                        playSameFile();
                    } else {
                        cancelIcyMetadataTask();
                        cancelMediaMetadataTask();
                        cancelSevenTask();
                        playCurrentItem();
                    }
                }
            } else {
                mCurrentPlaylistId = null;
                // A playlist without a current item is reported through handleError, which stops
                // playback and releases the player.
                handleError(getString(R.string.no_current_track));
            }
        } else {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * Always advances as MANUAL before playing.
     */
    void playNextTrackInPlaylist() {
        if (mPlaylist != null) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
            playCurrentTrackInPlaylist();
        } else {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * The player is reused when mState and the wrapper's own state agree on Playing, Paused or
     * Preparing for the same file; any mismatch loads the item again through playCurrentItem.
     */
    private void playSameFile() {
        boolean sameFile = alreadyPlayingTheCurrentItem();
        if (mState == State.Playing && isPlaying() && sameFile) {
            tryToGetAudioFocus();
            setState(State.Playing);
        } else if (mState == State.Paused && isPaused() && sameFile) {
            resumePlaybackFromPaused(false, true);
        } else if (mState == State.Preparing && mPlayer != null
                && mPlayer.getState() == MediaPlayerWrapper.State.PREPARING  && alreadyPreparingTheCurrentItem()) {
                    // A prepare for this item is already running, so focus is requested and
                    // onPrepared starts playback when it completes.
                    tryToGetAudioFocus();
        } else {
            playCurrentItem();
            return;
        }
        // playCurrentItem updates the track itself, which is why that branch returns before this.
        updateCurrentTrack();
    }

    void playCurrentItem() {
        updateCurrentTrack();
        // A second request for an item already preparing is ignored unless a retry is running, so
        // repeated play taps do not restart the prepare.
        if (mState == State.Preparing && ! mRetryingAfterIllegalState && ! mRetryingAfterError
                && alreadyPreparingTheCurrentItem() && isPreparing()) {
            return;
        }
        // Both names are cleared before setup, so neither comparison helper matches an old file if
        // the setup below fails.
        mFileBeingPrepared = "";
        mFileBeingPlayed = "";
        if (mCurrentItem != null) {
            tryToGetAudioFocus();
            try {
                String url = mCurrentItem.getFile();
                if (url != null) {
                    mIsStreaming = mCurrentItem.isStreaming();
                    // Resets an existing player to its idle state, or replaces it when a reset is
                    // not allowed, so setDataSource can be called next.
                    createMediaPlayerIfNeeded();
                    // LOLLIPOP and later use the cached audio attributes; older platforms select
                    // the music stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mPlayer.setAudioAttributes(getPlaybackAttributes());
                    } else {
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    if (mCurrentItem.isAsset()) {
                        // Example: folder "audio" and file "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String fileName = mPlaylist != null ? mPlaylist.getFolder() : "";
                        if (fileName != null && !"".equals(fileName)) {
                            fileName =  fileName + "/" + url;
                        } else {
                            fileName = url;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                        try {
                            mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        } finally {
                            // MediaPlayer keeps its own reference to the descriptor's file, so the
                            // descriptor can be closed right after setDataSource, or when it fails.
                            descriptor.close();
                        }
                    } else { // not an asset
                        // Without a cache service, or when the file is not cached, the URL is
                        // streamed and marked STREAMING. Otherwise the cached copy is played and
                        // marked PLAYING.
                        if (mAudioCacheService == null || !mAudioCacheService.isCached(url)) {
                            // Not cached: stream it
                            mPlayer.setDataSource(url);

                            // if we have an audioCache service, mark the item as streaming
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                            }
                        } else {
                            // Already cached, so play it
                            String fileName;
                            // JELLY_BEAN and later get the cache file path; older platforms get
                            // the cache file's URI string.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                fileName = mAudioCacheService.getCacheFilePath(url);
                            } else {
                                fileName = mAudioCacheService.getCacheFileUri(url);
                            }
                            mPlayer.setDataSource(fileName);
                            mAudioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                        }
                        // The SevenTask starts while preparing, so a shoutcast title can arrive
                        // before playback begins.
                        if (mCurrentItem.getTrackType().isShoutcast()) {
                            startSevenTask(mCurrentItem.getFile());
                        }
                    }
                    setState(State.Preparing);
                    // The notification shows the loading string while the item prepares;
                    // onPrepared replaces it.
                    setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_loading) + ")", null);

                    // Set before prepareAsync, so alreadyPreparingTheCurrentItem matches during
                    // the prepare and onPrepared can clear it.
                    mFileBeingPrepared = url;
                    mPlayer.prepareAsync();
                    // Reached only when prepareAsync did not throw, which ends the retry that may
                    // have led here.
                    mRetryingAfterIllegalState = false;
                    try {
                        // Streams hold the Wi-Fi lock; assets and cached files release it if a
                        // previous stream left it held.
                        if (mIsStreaming) {
                            mWifiLock.acquire();
                        } else if (mWifiLock.isHeld()) {
                            mWifiLock.release();
                        }
                    } catch (UnsupportedOperationException e) {
                        // May not be implemented on some platforms
                        e.printStackTrace();
                    }
                } else {
                    handleError(getString(R.string.error_current_item_has_no_file));
                }

            } catch (IllegalStateException e) {
                // Retries once: a retry is posted 100 ms ahead and the player is reset now, or
                // replaced when it cannot be reset or the reset throws.
                if (! mRetryingAfterIllegalState) {
                    mRetryingAfterIllegalState = true;
                    mHandler.postDelayed(mRetryRunnable, 100);
                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                        try {
                            // The reset runs on the unprotected player; if that also throws,
                            // getNewMediaPlayer is called and the state is forced to Stopped, with
                            // the posted retry still pending.
                            mPlayer.unprotected().reset();
                        }
                        catch (IllegalStateException e1) {
                            e1.printStackTrace();
                            mPlayer.getNewMediaPlayer();
                            mState = State.Stopped;
                            return;
                        }
                    } else {
                        mPlayer.getNewMediaPlayer();
                        mState = State.Stopped;
                    }
                } else {
                    // The retry failed too, so the flag is cleared and the stream error is
                    // reported.
                    mRetryingAfterIllegalState = false;
                    e.printStackTrace();
                    handleError(getString(R.string.audio_stream_error));
                }
            }
            catch (IllegalArgumentException e) {
                // Bad arguments or unreadable files are not retried; each reports an error that
                // stops playback and releases everything.
                e.printStackTrace();
                handleError(getString(R.string.error_accessing_audio_file));
            } catch (IOException e) {
                e.printStackTrace();
                handleError(getString(R.string.error_accessing_audio_file));
            }
        } else {
            handleError(getString(R.string.no_track));
        }
    }

    /**
     * Stops and releases like the message variant, but shows no Toast and broadcasts an empty
     * message.
     */
    private void handleError() {
        // Error occurred: stop and broadcast an empty error message
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        broadcastError("");
    }

    /**
     * A null or empty message skips the Toast but is still broadcast.
     */
    private void handleError(String message) {
        // Error occurred: display a Toast and broadcast the error message
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        broadcastError(message);
    }

    /**
     * Replaces the field without removing an earlier starter, so callers remove any queued one
     * first, as the ICY listener does. A null spec or an interval of zero or less schedules
     * nothing.
     */
    protected void registerIcyMetadataTaskStarter(final String spec, long intervalMillisecs) {
        if (spec != null && intervalMillisecs > 0) {
            // Start a task to query for updated metadata
            mIcyMetadataTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startIcyMetadataTask(spec);
                }
            };
            mHandler.postDelayed(mIcyMetadataTaskStarter, intervalMillisecs);
        }
    }

    /**
     * Setting the field to null lets a later cancel call skip this starter.
     */
    protected void removeIcyMetadataTaskStarter() {
        if (mIcyMetadataTaskStarter != null) {
            mHandler.removeCallbacks(mIcyMetadataTaskStarter);
            mIcyMetadataTaskStarter = null;
        }
    }

    /**
     * A running task for the same spec, compared ignoring case, is left alone. For a new spec, the
     * old task's listener is detached before it is cancelled, so a late result for the old stream
     * cannot overwrite the new item's title.
     */
    protected void startIcyMetadataTask(String spec) {
        if (spec != null) {
            boolean doIt;
            if (mIcyMetadataTask != null) {
                doIt = ! spec.equalsIgnoreCase(mIcyMetadataTask.getSpec());
                if (doIt) {
                    // This is a new item
                    mIcyMetadataTask.setOnCompletedListener(null);
                    mIcyMetadataTask.cancel(true);
                    mIcyMetadataTask = null;
                    mEmptyMetadataCounter = 0;
                }
            } else {
                doIt = true;
            }
            if (doIt) {
                // The empty counter restarts only when the spec differs from the last one started,
                // so an earlier run of empty results carries over for the same stream.
                if (! spec.equalsIgnoreCase(mIcyMetadataTaskLastSpec)) {
                    mEmptyMetadataCounter = 0;
                }
                mIcyMetadataTaskLastSpec = spec;
                // Once the empty limit is reached, no task starts for this spec until the spec
                // changes.
                if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this)) {
                    mIcyMetadataTask = new IcyMetadataTask(mIcyMetadataListener,
                            getMaxIcyMetadataHeaderSearchTime(this));
                    mIcyMetadataTask.execute(spec);
                }
            }
        }
    }

    /**
     * Removes the queued starter before cancelling, so no new task is started after the cancel.
     */
    protected void cancelIcyMetadataTask() {
        removeIcyMetadataTaskStarter();
        if (mIcyMetadataTask != null) {
            mIcyMetadataTask.cancel(true);
            mIcyMetadataTask = null;
        }
    }

    /**
     * Setting the handle to null lets a later cancel skip it.
     */
    protected void cancelMediaMetadataTask() {
        if (mMediaMetadataTask != null) {
            mMediaMetadataTask.cancel(true);
            mMediaMetadataTask = null;
        }
    }

    /**
     * Besides the null and interval checks, a spec that canTry7Html rejects is never scheduled,
     * which stops the periodic requests after a bad reply.
     */
    protected void registerSevenTaskStarter(final String spec, long intervalMillisecs) {
        if (spec != null && intervalMillisecs > 0 && canTry7Html(spec)) {
            // Start a task to query for updated metadata
            mSevenTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startSevenTask(spec);
                }
            };
            mHandler.postDelayed(mSevenTaskStarter, intervalMillisecs);
        }
    }

    protected void removeSevenTaskStarter() {
        if (mSevenTaskStarter != null) {
            mHandler.removeCallbacks(mSevenTaskStarter);
            mSevenTaskStarter = null;
        }
    }

    /**
     * Does nothing while a SevenTask for the same spec exists; a spec that canTry7Html rejects
     * goes to the ICY task instead.
     */
    protected void startSevenTask(String spec) {
        if (spec == null) {
            return;
        }
        if (canTry7Html(spec)) {
            if (mSevenTask == null || ! spec.equals(mSevenTask.getSpec())) {
                // This is a new item
                mSevenTask = new SevenTask(mSevenTaskListener);
                if (mSevenTask != null) {
                    mSevenTask.execute(spec);
                }
            }
        } else {
            startIcyMetadataTask(spec);
        }
    }

    /**
     * Removes the queued starter first, then cancels the running task and clears its handle.
     */
    protected void cancelSevenTask() {
        removeSevenTaskStarter();
        if (mSevenTask != null) {
            mSevenTask.cancel(true);
            mSevenTask = null;
        }
    }

    /**
     * Every state change is copied to the playlist and to the cache item's status, then broadcast.
     * Stopped, Playing and Paused map to cache statuses; Preparing only changes the playlist and
     * the broadcast.
     */
    protected void setState(State state) {
        mState = state;
        if (mPlaylist != null) {
            mPlaylist.setPlayerState(mState);
        }
        if (mCurrentItem != null && mAudioCacheService != null) {
            String audioFile = mCurrentItem.getFile();
            if (audioFile != null) {
                if (mState == State.Stopped) {
                    mAudioCacheService.setStatus(audioFile, CacheItem.Status.STOPPED);
                } else if (mState == State.Playing) {
                    CacheItem.Status status;
                    if (mPlayer != null) {
                        // Each data source type maps to PLAYING except a remote source, which maps
                        // to STREAMING.
                        if (mPlayer.isAssetDataSource()) {
                            status = CacheItem.Status.PLAYING;
                        } else if (mPlayer.isRemoteDataSource()) {
                            status = CacheItem.Status.STREAMING;
                        } else if (mPlayer.isExternalDataSource()) {
                            status = CacheItem.Status.PLAYING;
                        } else if (mPlayer.isDataSourceFromPath(mAudioCacheService.getCacheFolder())) {
                            status = CacheItem.Status.PLAYING;
                        } else {
                            status = CacheItem.Status.PLAYING;
                        }
                    } else {
                        // With no player, the status is STREAMING only for a streamed item that is
                        // not cached.
                        status = mIsStreaming && !mAudioCacheService.isCached(audioFile)
                                ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                    }
                    mAudioCacheService.setStatus(audioFile, status);
                } else if (mState == State.Paused) {
                    // When paused, the position is stored together with the status, so a later
                    // play can resume there.
                    if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                        int currentPosition = mPlayer.getCurrentPosition();
                        mAudioCacheService.setSeekAndStatus(audioFile, currentPosition, CacheItem.Status.PAUSED);
                    } else {
                        mAudioCacheService.setStatus(audioFile, CacheItem.Status.PAUSED);
                    }
                }
            }
        }
        broadcastStateChange(mState);
    }

    /**
     * Changes the state without cache updates or a broadcast.
     */
    protected void setStatePrivately(State state) {
        mState = state;
        if (mPlaylist != null) {
            mPlaylist.setPlayerState(mState);
        }
    }

    void setUpAsForeground(String text) {
        setUpAsForeground(text, null);
    }

    /**
     * Does nothing without a playlist. The playlist's activity class is loaded by name; if it
     * cannot be found, the stack trace is printed and no foreground notification is posted.
     */
    void setUpAsForeground(String text, String tickerText) {
        if (mPlaylist != null) {
            String activityName = mPlaylist.getActivityClassName();
            try {
                Class<?> cls = Class.forName(activityName);
                Intent intent = new Intent(this, cls);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Player type 2, or an activity name ending in _Episode, gets the current track
                // under the literal key "TRACK_INDEX".
                if (mPlayerType == 2 || activityName.endsWith("_Episode")) {
                    intent.putExtra("TRACK_INDEX", mPlaylist
                            .getCurrentTrack());
                }
                intent.putExtra("fromNotification", true);
                // TaskStackBuilder adds the activity's parent stack. Request code 0 with
                // FLAG_UPDATE_CURRENT makes every call update the same PendingIntent instead of
                // adding new ones.
                PendingIntent pi = TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(intent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                if (mNotificationBuilder == null) {
                    mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                            .setOngoing(true)
                            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                            .setPriority(NotificationCompat.PRIORITY_LOW);
                }
                // A null ticker clears any ticker left on the reused builder.
                mNotificationBuilder.setTicker(tickerText);
                mNotificationBuilder.setContentTitle(getString(R.string.app_name));
                mNotificationBuilder.setContentText(text);
                mNotificationBuilder.setContentIntent(pi);
                // Uses the same ID as updateNotification and cancelNotification, so later updates
                // replace this notification.
                startForeground(getNotificationId(), mNotificationBuilder.build());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    void updateNotification(String text) {
        updateNotification(text, null);
    }

    /**
     * Builds the notification the same way as setUpAsForeground but posts it with notify, so the
     * foreground status does not change.
     */
    void updateNotification(String text, String tickerText) {
        if (mPlaylist != null) {
            String activityName = mPlaylist.getActivityClassName();
            try {
                Class<?> cls = Class.forName(activityName);
                Intent intent = new Intent(this, cls);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (mPlayerType == 2 || activityName.endsWith("_Episode")) {
                    intent.putExtra("TRACK_INDEX", mPlaylist
                            .getCurrentTrack());
                }
                intent.putExtra("fromNotification", true);
                PendingIntent pi = TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(intent)
                        .getPendingIntent(
                                0,PendingIntent.FLAG_UPDATE_CURRENT);
                if (mNotificationBuilder == null) {
                    mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                            .setOngoing(true)
                            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                            .setPriority(NotificationCompat.PRIORITY_LOW);
                }
                mNotificationBuilder.setTicker(tickerText);
                mNotificationBuilder.setContentTitle(getString(R.string.app_name));
                mNotificationBuilder.setContentText(text);
                mNotificationBuilder.setContentIntent(pi);
                mNotificationManager.notify(getNotificationId(), mNotificationBuilder.build());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The map is static, so playlists stored by any code in the process are visible here; null is
     * returned when the map has not been created yet.
     */
    static Playlist getLoadedPlaylist(String playlistId) {
        Playlist loadedPlaylist = null;
        if (loadedPlaylists != null) {
            loadedPlaylist = loadedPlaylists.get(playlistId);
        }
        return loadedPlaylist;
    }

    /**
     * Playlists without an ID are not stored; the map is created on the first store.
     */
    static void putLoadedPlaylist(Playlist playlist) {
        if (playlist != null) {
            String playlistId = playlist.getPlaylistId();
            if (playlistId != null) {
                if (loadedPlaylists == null) {
                    loadedPlaylists = MapUtils.newHashMapForExpectedSize(8);
                }
                loadedPlaylists.put(playlistId, playlist);
            }
        }
    }

    /**
     * Only an ID already in the map is replaced, so this never adds a playlist.
     */
    static void replaceLoadedPlaylist(Playlist playlist) {
        if (playlist != null && loadedPlaylists != null) {
            String playlistId = playlist.getPlaylistId();
            if (playlistId != null && loadedPlaylists.containsKey(playlistId)) {
                loadedPlaylists.put(playlistId, playlist);
            }
        }
    }

    /**
     * The map goes back to null when its last entry is removed; putLoadedPlaylist creates a new
     * one when needed.
     */
    static void removeLoadedPlaylist(String playlistId) {
        if (loadedPlaylists != null) {
            loadedPlaylists.remove(playlistId);
            if (loadedPlaylists.isEmpty()) {
                loadedPlaylists = null;
            }
        }
    }

    private void resumePlaybackFromPaused(boolean resetPlaylist) {
        // Works out whether the playlist's current item has the current item's file; with no
        // playlist, false is passed.
        resumePlaybackFromPaused(resetPlaylist, mPlaylist != null && AudioItem.haveSameFile
                (mCurrentItem, mPlaylist.getCurrentItem()));
    }

    private void resumePlaybackFromPaused(boolean resetPlaylist, boolean sameFile) {
        if (mPlaylist != null) {
            // Rereads the current item from the playlist. A different file, or no item, loads from
            // scratch instead of resuming the prepared player.
            if (resetPlaylist) {
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                mCurrentItem = mPlaylist.getCurrentItem();
                if (! sameFile || mCurrentItem == null) {
                    advanceToNextIfNoTrack();
                    playCurrentTrackInPlaylist();
                    return;
                }
                // For shoutcast items, an ICY task for another spec is cancelled while the empty
                // limit has not been reached; configAndStartMediaPlayer starts the SevenTask for
                // the current file afterwards.
                if (mCurrentItem.getTrackType().isShoutcast()) {
                    if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this)) {
                        if (mIcyMetadataTask != null) {
                            if (!mIcyMetadataTask.getSpec().equals(mCurrentItem.getFile())) {
                                cancelIcyMetadataTask();
                            }
                        }
                    }
                } else {
                    if (mCurrentItem.getTitle() != null && mCurrentItem.getTitle().length() > 0) {
                        broadcastNowPlayingTextChanged();
                    }
                }
            }
            // Focus is requested before setState and configAndStartMediaPlayer, so the start below
            // can check whether focus was granted.
            tryToGetAudioFocus();
            setState(State.Playing); // Start playing without changing to a different track
            setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            configAndStartMediaPlayer();
        } else {
            // Without a playlist, playCurrentTrackInPlaylist reports the nothing-to-play error.
            advanceToNextIfNoTrack();
            playCurrentTrackInPlaylist();
        }
    }

    /**
     * Configures the media player using current audio focus and ducking
     * variables, and starts (or restarts) the playback.
     * Does nothing if there is no media player.
     */
    void configAndStartMediaPlayer() {
        // The pending seek stays in mSeekTo until a later call, since this returns before
        // consuming it.
        if (mPlayer == null) {
            return;
        }
        // Without focus and without ducking, a playing player is paused and marked with
        // mLostFocusWhilePlaying, so onGainedAudioFocus can resume it. A player that is not
        // playing is left paused.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck,
            // we pause the media player.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                if (mAudioCacheService != null && mCurrentItem != null &&
                        mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
                mLostFocusWhilePlaying = true;
                setState(State.Paused);
                updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            }
            return;
        } else { // we have audio focus:
            // With ducking allowed, the volume drops to DUCK_VOLUME; with full focus, it returns
            // to 1.0.
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME)) {
                    mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
                }
            } else if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME)) {
                mPlayer.setVolume(1.0f, 1.0f); // we can be loud
            }
        }
        if (mPlaylist != null) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
                // Looping is on only in ONE_TRACK repeat mode, so the player repeats the file
                // itself and onCompletion is not reached between repeats.
                mPlayer.setLooping(mPlaylist.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
            }
        }
        // The pending seek is used up even when the player cannot seek now. Example: mSeekTo 30000
        // with the player at 0 sets mSeekingTo to 30000 until onSeekComplete.
        if (mSeekTo != -1) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                if (mPlayer.getCurrentPosition() != mSeekTo) {
                    mSeekingTo = mSeekTo;
                    mPlayer.seekTo(mSeekTo);
                }
            }
            mSeekTo = -1;
        }
        // Starting is skipped when already playing, so calling this during playback only adjusts
        // volume and looping.
        if (!mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.START)) {
            mPlayer.start();
            // After a resume that follows a focus loss, Playing is broadcast and the notification
            // text is restored.
            if (mLostFocusWhilePlaying) {
                setState(State.Playing);
                updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                mLostFocusWhilePlaying = false;
            }
        }
        // Each start kicks off title lookup: the SevenTask for shoutcast items, and media metadata
        // for items without a title.
        if (mCurrentItem != null) {
            if (mCurrentItem.getTrackType().isShoutcast()) {
                startSevenTask(mCurrentItem.getFile());
            } else {
                if (mCurrentItem.getTitle() == null || mCurrentItem.getTitle().length() == 0) {
                    setCurrentItemTitleFromMediaMetadata();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Metadata work for the finished item stops before the next item is chosen.
        cancelMediaMetadataTask();
        cancelSevenTask();
        if (mPlaylist != null) {
            if (mAudioCacheService != null && mCurrentItem != null) {
                // A finished track's cached position goes back to 0, so it replays from the start.
                mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
            }
            // When onTrackFinished returns true, the old notification is cancelled and
            // mShowTickerText makes onPrepared post a new one with ticker text.
            if (mPlaylist.onTrackFinished()) {
                // Playlist continues with another track
                cancelNotification();
                mShowTickerText = true;
                playCurrentTrackInPlaylist();
                return;
            }
            // The playlist is over: the stop also calls stopSelf, and the current item is set to
            // the playlist's item, or to null when the playlist has no current track.
            processStopRequest();
            if (mPlaylist.getCurrentTrack() == -1) {
                mCurrentItem = null;
            } else {
                mCurrentItem = mPlaylist.getCurrentItem();
            }
        }
    }

    /**
     * Called when media player is done preparing.
     * @param mp the MediaPlayer that is now prepared
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mFileBeingPrepared = "";
        mRetryingAfterError = false;
        mRetryingAfterIllegalState = false;
        // The user paused during the prepare: the player stays prepared but unstarted, and the
        // notification is cancelled.
        if (mState == State.Paused) {
            // We were preparing in order to resume, but performed a pause in the meantime
            cancelNotification();
            mFileBeingPlayed = "";
        } else {
            setState(State.Playing);
            // Recorded so alreadyPlayingTheCurrentItem can match when the same file is requested
            // again.
            mFileBeingPlayed = mCurrentItem != null ? mCurrentItem.getFile() : "";
            String msg = getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
            // After an automatic track change, the notification is reposted with ticker text;
            // otherwise only its text is updated.
            if (mShowTickerText) {
                cancelNotification();
                setUpAsForeground(msg, msg);
                mShowTickerText = false;
            } else {
                updateNotification(msg, null);
            }
            configAndStartMediaPlayer();
        }
        // Broadcast in both branches, replacing the buffering text that getNowPlayingText gave
        // during Preparing.
        broadcastNowPlayingTextChanged();
    }

    void broadcastStateChange(State state) {
        Intent i = new Intent();
        i.setAction(BROADCAST_STATE_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so receivers convert it back with State.valueOf.
        i.putExtra(STATE, state.name());
        i.putExtra(PLAYER_TYPE, getPlayerType());
        i.putExtra(CURRENT_ITEM, mCurrentItem);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastTrackChange(int currentTrack) {
        Intent i = new Intent();
        i.setAction(BROADCAST_TRACK_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(TRACK_INDEX, currentTrack);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastNowPlayingTextChanged() {
        Intent i = new Intent();
        i.setAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Example: title null, file "x.mp3", description "Live" and player type 1 give "x.mp3 (Live)".
     * While Preparing an item that is neither an asset nor external, the buffering string replaces
     * the text.
     */
    String getNowPlayingText() {
        String result;
        if (mCurrentItem != null && mCurrentItem.getFile() != null && !"".equals(mCurrentItem.getFile())) {
            String title = mCurrentItem.getTitle();
            if (title == null || "".equals(title)) {
                title = mCurrentItem.getFile();
            }
            if (mPlayerType != 2 && mCurrentItem.getDescription() != null
                    && !"".equals(mCurrentItem.getDescription())) {
                title += " (" + mCurrentItem.getDescription() + ")";
            }
            if (mState == State.Preparing && !(mCurrentItem.isAsset() || mCurrentItem.isExternal())) {
                title = getString(R.string.buffering);
            }
            result = title;
        } else {
            result = getString(R.string.no_track);
        }
        return result;
    }

    /**
     * Like getNowPlayingText without the description or buffering text; the notification texts use
     * it.
     */
    String getSongTitle() {
        String result;
        if (mCurrentItem != null && mCurrentItem.getFile() != null && !"".equals(mCurrentItem.getFile())) {
            String title = mCurrentItem.getTitle();
            if (title == null || "".equals(title)) {
                title = mCurrentItem.getFile();
            }
            result = title;
        } else {
            result = getString(R.string.no_track);
        }
        return result;
    }

    /**
     * The file is sent so receivers can ignore positions that belong to another item.
     */
    void broadcastPositionChanged(int position) {
        Intent i = new Intent();
        i.setAction(BROADCAST_POSITION_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(SEEK_POSITION, position);
        i.putExtra(FILE, mCurrentItem != null ? mCurrentItem.getFile() : "");
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastError(String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(i);
    }

    int getPlayerType() {
        return mPlayerType;
    }

    // Playlist has changed only if either current track item has changed,
    // using item's equals() method (which might just compare file names), or
    // if the playlist ID has changed.
    private boolean playlistHasChanged() {
        // A null mCurrentPlaylistId counts as the same playlist, so only a different item can
        // report a change then. Without a playlist or a current item, this is false.
        return mPlaylist != null && mCurrentItem != null &&
                ((mCurrentPlaylistId != null && ! mCurrentPlaylistId.equals(mPlaylist.getPlaylistId())) ||
                !mCurrentItem.equals(mPlaylist.getCurrentItem()));
    }

    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    public String getCurrentTrackTitle() {
        return getSongTitle();
    }

    public boolean isAssetDataSource() {
        return mPlayer != null && mPlayer.isAssetDataSource();
    }

    public boolean isRemoteDataSource() {
        return mPlayer != null && mPlayer.isRemoteDataSource();
    }

    public boolean isExternalDataSource() {
        return mPlayer != null && mPlayer.isExternalDataSource();
    }

    /**
     * A pending seek comes first, then a seek in progress, then the player's position; -1 is
     * returned with no player. Example: seekTo(5000) while Stopped reports 5000 before anything
     * plays.
     */
    public int getCurrentPosition() {
        if (mSeekTo >= 0) {
            return mSeekTo;
        }
        if (mSeekingTo >= 0) {
            return mSeekingTo;
        }
        return mPlayer != null ? mPlayer.getCurrentPosition() : -1;
    }

    /**
     * Never returns null; the empty item stands for no item.
     */
    public AudioItem getCurrentItem() {
        return (mCurrentItem != null ? mCurrentItem : AudioItem.emptyItem());
    }

    public State getState() {
        return mState;
    }

    public boolean isStopped() {
        return mState == State.Stopped;
    }

    /**
     * Reads the wrapper's state, not mState, so it reflects what the player is actually doing.
     */
    private boolean isPreparing() {
        return mPlayer != null && mPlayer.getState() == MediaPlayerWrapper.State.PREPARING;
    }

    public boolean isPaused() {
        return mPlayer != null && mPlayer.getState() == MediaPlayerWrapper.State.PAUSED;
    }

    /**
     * Reads the wrapper, not mState; processPlayRequest uses it to decide whether the position can
     * be saved.
     */
    private boolean isPlayingOrPaused() {
        return mPlayer != null && (mPlayer.isPlaying() || mPlayer.isPaused());
    }

    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    /**
     * True only in the Playing and Paused states.
     */
    public boolean isAlive() {
        return mState != State.Stopped && mState != State.Preparing;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only failures after prepareAsync are retried; any other error stops playback at once.
        if (mPlayer != null && mPlayer.getLastAction() == MediaPlayerWrapper.Action.PREPARE_ASYNC) {
            if (mRetryingAfterError) {
                mRetryingAfterError = false;
                handleError(getString(R.string.error_accessing_audio_file)); // Already retried
            } else {
                String shoutcastUrl = mCurrentItem != null ? mCurrentItem.getFile() : null;
                // Non-shoutcast items, and shoutcast specs that canTry7Html rejects, are retried
                // 10 ms later on a player from getNewMediaPlayer.
                if (!(isShoutcast() && canTry7Html(shoutcastUrl))) {
                    // Try again
                    mHandler.postDelayed(mRetryRunnable, 10);
                    mPlayer.getNewMediaPlayer();
                    mState = State.Stopped;
                    mRetryingAfterError = true;
                } else {
                    // Check whether the shoutcast stream is online before retrying
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData result) {
                            if (result != null && result != SevenData.emptyItem()) {
                                if (!result.isStreamOnline()) {
                                    handleError(getString(R.string.shoutcast_stream_offline));
                                } else if (! mRetryingAfterError) {
                                    // Try again
                                    mHandler.postDelayed(mRetryRunnable, 100);
                                    mPlayer.getNewMediaPlayer();
                                    mState = State.Stopped;
                                    mRetryingAfterError = true;
                                } else {
                                    // Tried already
                                    handleError(getString(R.string.error_accessing_audio_file));
                                }
                            } else {
                                handleError(getString(R.string.error_accessing_audio_file));
                            }
                            // The handle is cleared whatever the outcome, so later startSevenTask
                            // calls can create a task.
                            mSevenTask = null;
                        }

                        @Override
                        public void onError(String spec, int errorCode) {
                            // Same rule as the main SevenTask listener: only these two codes mark
                            // the spec as not to be tried again.
                            if (errorCode == SevenTask.ERROR_NO_STATUS_PAGE || errorCode == SevenTask.ERROR_MALFORMED_URL) {
                                mLastBad7Html = spec;
                                removeSevenTaskStarter();
                            }
                        }
                    };
                    // Replaces any SevenTask handle held in mSevenTask with this check.
                    mSevenTask = new SevenTask(listener);
                    mSevenTask.execute(shoutcastUrl);
                }
            }
        } else {
            handleError(getString(R.string.error_accessing_audio_file));
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only buffering start shows a Toast; all other info codes are consumed without action.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Buffering !
            Toast.makeText(this, R.string.buffering, Toast.LENGTH_LONG).show();
        }
        return true; // We've handled this one!
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Clears the target shown by getCurrentPosition, which then reads the player again.
        mSeekingTo = -1;
    }

    /**
     * Plays an item from a URL
     * @param url url of the item
     * @param itemTitle Title of the AudioItem
     * @param itemDescription Description of the AudioItem
     */
    void playFromUrl(String url, String itemTitle, String itemDescription) {
        // The item is built only from the given values with track type URI, so it never counts as
        // shoutcast here, whatever the URL.
        mCurrentItem = new AudioItem.Builder().setFile(url).setTitle(itemTitle)
                .setDescription(itemDescription).setTrackType(AudioItem.TrackType.URI).build();
        // -2 marks an item that is not part of the playlist
        setCurrentTrack(-2);
        tryToGetAudioFocus();
        playCurrentItem();
    }

    /**
     * A new wrapper holds a partial wake lock during playback and reports every listed event to
     * this service. An existing one is reset, or, when it cannot be reset, getNewMediaPlayer is
     * called and the method returns.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayerWrapper();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing, and when it's done
            // playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnInfoListener(this);
        } else {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                mPlayer.reset();
            } else {
                mPlayer.getNewMediaPlayer();
                return;
            }
        }
    }

    void relaxResources(boolean releasePlayer, boolean removeNotification) {
        // stop being a foreground service
        stopForeground(removeNotification);

        // stop periodically querying for metadata
        removeIcyMetadataTaskStarter();
        cancelIcyMetadataTask();
        removeSevenTaskStarter();
        cancelSevenTask();

        // stop and release the Media Player, if it's available
        if (releasePlayer && mPlayer != null) {
            // Stops only if playing, resets only if allowed, then releases; the field becomes
            // null, so the next playCurrentItem creates a new wrapper.
            if (mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.STOP)) {
                mPlayer.stop();
            }
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                mPlayer.reset();
            }
            mPlayer.release();
            mPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Setting the builder to null makes the next notification start from a new builder, without
     * the old ticker or intent.
     */
    private void cancelNotification() {
        mNotificationManager.cancel(getNotificationId());
        mNotificationBuilder = null;
    }

    /**
     * Built once and reused, so requestFocus and abandonFocus get the same object.
     * setWillPauseWhenDucked(true) asks the system not to duck automatically and to report the
     * loss, which configAndStartMediaPlayer handles with DUCK_VOLUME.
     */
    AudioFocusRequest getFocusRequest() {
        if (mFocusRequest == null) {
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getPlaybackAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(mAudioFocusHelper)
                    .build();
        }
        return mFocusRequest;
    }

    /**
     * Built once; both playCurrentItem and the focus request use this instance.
     */
    AudioAttributes getPlaybackAttributes() {
        if (mPlaybackAttributes == null) {
            mPlaybackAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        }
        return mPlaybackAttributes;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }
    public String getSkipAction() {
        return ACTION_SKIP;
    }
    public String getRewindAction() {
        return ACTION_REWIND;
    }
    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getUrlAction() {
        return ACTION_URL;
    }

    Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Without a playlist, the mode is not stored, and getPlaylistMode reports SEQUENTIAL.
     */
    public void setPlaylistMode(Playlist.PlaylistMode mode) {
        if (mPlaylist != null) {
            mPlaylist.setPlaylistMode(mode);
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return mPlaylist != null ? mPlaylist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The mode is also applied to the current player right away, so a change takes effect without
     * a restart; an IllegalStateException from setLooping is printed and ignored.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(mode);
        }
        if (mPlayer != null) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
                try {
                    mPlayer.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Reports OFF when no playlist is loaded.
        return mPlaylist != null ? mPlaylist.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Broadcasts only when the playlist's index differs from the last known one, so repeated calls
     * send nothing.
     */
    private void updateCurrentTrack() {
        if (mPlaylist != null) {
            int currentTrack = mPlaylist.getCurrentTrack();
            if (currentTrack != mCurrentTrack) {
                mCurrentTrack = currentTrack;
                broadcastTrackChange(mCurrentTrack);
            }
        }
    }

    /**
     * Moves the playlist to the index and broadcasts the change; -2 from playFromUrl follows this
     * path.
     */
    private void setCurrentTrack(int currentTrack) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(currentTrack);
        }
        if (currentTrack != mCurrentTrack) {
            mCurrentTrack = currentTrack;
            broadcastTrackChange(currentTrack);
        }
    }

    /**
     * Sets the index like setCurrentTrack but broadcasts nothing.
     */
    private void setCurrentTrackPrivately(int currentTrack) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(currentTrack);
        }
        mCurrentTrack = currentTrack;
    }

    /**
     * Seeks to the specified position in the current track. If the player cannot seek
     * right now, the position is kept and applied when playback starts.
     * @param time the time from the beginning of the track at which to seek to
     */
    public void seekTo(int time) {
        // Seeks right away only when Playing or Paused and the wrapper allows it. Otherwise the
        // time is kept in mSeekTo: seekTo(20000) while Preparing is applied by
        // configAndStartMediaPlayer after onPrepared.
        if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)
                && (mState == State.Playing || mState == State.Paused)) {
            mPlayer.seekTo(time);
        } else {
            mSeekTo = time;
        }
    }
}
