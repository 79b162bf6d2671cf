/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * result as a local broadcast. onStartCommand handles ACTION_CANCEL at once by setting mCancelled
 * and cancelling the current serializer and builder. Other actions queue to onHandleIntent, which
 * records a status and hands the intent to handleLoading, handleExpanding or handleSaving. The
 * static mPlaylist is shared state: loading and expanding replace it, saving writes it out, and
 * getPlaylist and setPlaylist expose it to other classes. Each status change goes through
 * setStatus, which also stores it in SharedPreferences so the static isLoading-style checks can
 * read it from any context.
 */
package org.velreria.app07;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on one worker thread, so the handlers never
 * overlap each other; only onStartCommand, on the main thread, runs alongside them.
 */
public class Audio25110_PlaylistManager extends IntentService {

    private static final String TAG = "PlaylistManager";

    /**
     * Builds the broadcast and service action names; the extra keys below use a different prefix
     * of their own.
     */
    public static String getPlaylistManagerPrefix() {
        return "org.velreria.app07.Audio25110.PlaylistManager.";
    }

    /**
     * SharedPreferences file that holds the last status under the key "STATUS"; getStatus reads it
     * without a service instance.
     */
    public static final String PREFS_NAME = "org.velreria.app07.Audio25110.PlaylistManager";

    // Broadcast actions:
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPlaylistManagerPrefix() + "broadcast.ERROR";

    // Service actions:
    public static final String ACTION_LOAD = getPlaylistManagerPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPlaylistManagerPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getPlaylistManagerPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getPlaylistManagerPrefix() + "action.CANCEL";

    // Extra data keys:
    public static final String PLAYLIST = "org.velreria.app07.PlaylistManager.extra.PLAYLIST";
    public static final String FILENAME = "org.velreria.app07.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS = "org.velreria.app07.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS = "org.velreria.app07.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "org.velreria.app07.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID = "org.velreria.app07.PlaylistManager.extra.FILES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "org.velreria.app07.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TITLES_RES_ID = "org.velreria.app07.PlaylistManager.extra.TITLES_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "org.velreria.app07.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "org.velreria.app07.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand cancels these from the main thread while the worker thread
     * replaces them; each load or save makes a new serializer, and each expand makes a new
     * builder.
     */
    private volatile Playlist.Serializer mPlaylistSerializer;
    private volatile Playlist.Builder mPlaylistBuilder;

    /**
     * Static, so the handlers and the static getPlaylist and setPlaylist share one playlist across
     * service instances.
     */
    private static Playlist mPlaylist;
    /**
     * Starts as UNKNOWN in each new instance; callers outside the service read the stored copy
     * through getStatus.
     */
    private volatile PlaylistManagerStatus mStatus = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset here, so once cancelled this instance reports
     * later loads and expands as cancelled.
     */
    private volatile boolean mCancelled;

    private LocalBroadcastManager localBroadcastManager;


    public Audio25110_PlaylistManager() {
        super("Audio25110_PlaylistManager");
    }


    /**
     * Sent for both failures and cancels; STATUS carries mStatus, so callers set the status first.
     * FILENAME and PLAYLIST_ID are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // mPlaylist is replaced before sending, so a receiver that calls getPlaylist finds the
            // expanded playlist.
            mPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.getPlaylistId());
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    private void broadcastLoaded(Playlist loadedPlaylist,
            String filename) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastExpanded, mPlaylist changes before receivers hear of it; a null
            // playlist sends nothing.
            mPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(FILENAME, filename);
            broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.getPlaylistId());
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, mStatus.name());
        broadcastIntent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Builds a new playlist that keeps the playlist's id, activity class name, folder and modes,
     * with items from four parallel string arrays. The builder is kept in mPlaylistBuilder so a
     * cancel can reach it. Returns null when cancelled or when no playlist or resources are
     * available.
     */
    private Playlist expandRemotePlaylistItems(Playlist playlist, int filesResId,
            int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // This check sets CANCELLED_EXPANDING itself, and handleExpanding then sees that status
        // and sends no second error.
        if (mCancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getPlaylistId());
            return null;
        }
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                mPlaylistBuilder = new Playlist.Builder(playlist.getPlaylistId(), playlist.
                        getActivityClassName());
                if (mPlaylistBuilder != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expandedPlaylist = mPlaylistBuilder.setFolder(playlist.getFolder()).
                            setPlaybackMode(playlist.getPlaybackMode()).
                            setPlaylistMode(playlist.getPlaylistMode()).
                            setRepeatMode(playlist.getRepeatMode()).
                            setItems(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expandedPlaylist;
    }


    static Intent getLoadIntent(Context context, String filename, long maxAgeMilliSecs) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio25110_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, maxAgeMilliSecs);
        return intent;
    }


    static Playlist getPlaylist() {
        return mPlaylist;
    }


    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
        prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistManagerStatus = PlaylistManagerStatus.valueOf(prefs.getString("STATUS",
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return playlistManagerStatus;
    }


    /**
     * Resource ids missing from the intent default to 0. Saving afterwards needs
     * SAVE_AFTER_EXPANDING true and a filename other than ""; a null filename passes this test and
     * savePlaylist then reports ERROR_SAVING.
     */
    private void handleExpanding(Intent intent) {
        if (mPlaylist != null) {
            String playlistId = mPlaylist.getPlaylistId();
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = expandRemotePlaylistItems(mPlaylist, filesResId,
                    titlesResId, descriptionsResId, trackTypesResId);
            // A builder cancelled during the build is checked before the result, so a cancel wins
            // over a built playlist; the last branch skips the error when
            // expandRemotePlaylistItems already reported a cancel.
            if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);
                // AudioService receives the expanded playlist before the broadcast, and saving
                // comes last, so receivers see EXPANDED before SAVING starts.
                AudioService.replaceLoadedPlaylist(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (mStatus != PlaylistManagerStatus.CANCELLED_EXPANDING) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else {
            // Nothing has been loaded or set to expand, so the error carries neither filename nor
            // playlist id.
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }


    private void handleLoading(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        // Without the extra, a saved playlist may be up to one day old: 24 × 60 × 60 × 1000 =
        // 86,400,000 ms.
        long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMilliSecs);
            // The cancel test comes after the read and takes any of three flags, so a cancel
            // overrides even a playlist that was read successfully.
            if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) ||
                    (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedPlaylist != null) {
                broadcastLoaded(loadedPlaylist, filename);
            } else {
                // loadSavedPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, which the
                // broadcast carries as STATUS.
                broadcastNotLoaded(filename);
            }
        }
    }


    /**
     * Saves the shared playlist; savePlaylist sends ERROR_SAVING when none is set or the filename
     * is missing or "".
     */
    private void handleSaving(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        savePlaylist(mPlaylist, filename);
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isLoading(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.LOADING;
    }


    /**
     * These read the stored status, which outlives the service instance and stays as it is until
     * the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.SAVING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }


    /**
     * The time is taken before reading, so the read itself does not add to the age. Example:
     * maxAgeMilliSecs 86,400,000 and a file saved 90,000,000 ms earlier gives age 90,000,000,
     * which is too old, so STALE and null. A timestamp in the future gives a negative age and is
     * also STALE; maxAgeMilliSecs of 0 or less accepts any age.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        mPlaylistSerializer = new Playlist.Serializer();
        if (mPlaylistSerializer != null) {
            try {
                long currentTime = System.currentTimeMillis();
                mPlaylistSerializer.readFromFile(this, filename);
                // On cancel or serializer error nothing is returned and the status is
                // ERROR_LOADING. handleLoading decides which broadcast follows.
                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isError()) {
                    long age = currentTime - mPlaylistSerializer.getTimestamp();
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        loadedPlaylist = mPlaylistSerializer.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService gets the playlist here; mPlaylist itself changes later, in
                        // broadcastLoaded.
                        AudioService.putLoadedPlaylist(loadedPlaylist);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    /**
     * Sets SAVING again because expand-then-save arrives here with status EXPANDED. On success it
     * reports SAVED and returns; a rejected playlist or filename and an IOException both fall
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            mPlaylistSerializer = new Playlist.Serializer(playlist);
            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                mPlaylistSerializer.writeToFile(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void saveToPrefs(String key, PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to disk before returning; this runs on the worker thread, except
                // for cancel, which sets no status.
                editor.commit();
            }
        }
    }


    /**
     * Lets other classes supply the playlist that ACTION_EXPAND and ACTION_SAVE then work on.
     */
    static void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }


    /**
     * Every status change goes through here, so the in-memory and stored copies match.
     */
    private void setStatus(PlaylistManagerStatus status) {
        mStatus = status;
        saveToPrefs("STATUS", status);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Made before any intent is handled; LocalBroadcastManager keeps the broadcasts inside the
        // app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A serializer is not cancelled while SAVING, so a write in progress can finish; a pending
        // or running builder is cancelled.
        if (mStatus != PlaylistManagerStatus.SAVING && mPlaylistSerializer != null &&
                (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
            mPlaylistSerializer.cancel();
        }
        if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning
                ())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before the work starts, so isLoading and similar checks
                // report it while the handler runs.
                setStatus(PlaylistManagerStatus.LOADING);
                handleLoading(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                handleExpanding(intent);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                handleSaving(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startCommandId) {
        // Runs on the main thread while the worker may be inside a handler, which sees the cancel
        // through the volatile fields and the serializer's or builder's own cancelled state.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mPlaylistSerializer != null) {
                mPlaylistSerializer.cancel();
            }
            if (mPlaylistBuilder != null) {
                mPlaylistBuilder.cancel();
            }
            stopSelf();
        }
        // super still runs, so IntentService queues the cancel intent like any other;
        // onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startCommandId);
    }
}
