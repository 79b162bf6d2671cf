/*
 * Loads a saved playlist from a file, rebuilds a playlist's items from string-array resources, and
 * writes a playlist to a file, each on the IntentService worker thread. onHandleIntent records a
 * LOADING, EXPANDING or SAVING status and dispatches by action; each handler reports its outcome
 * as a local broadcast carrying a filename, playlist id or status name. The current playlist sits
 * in a static field: loading and expanding replace it, and expanding and saving read it, so an
 * expand or save acts on whatever the last load, expand or setPlaylist left there. Status is kept
 * both in a volatile field and in private SharedPreferences, which the static queries read. A
 * CANCEL intent is acted on in onStartCommand on the main thread by raising a flag and cancelling
 * the active serializer and builder.
 */
package org.velreria.app07;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} to load, expand and save playlists
 * in the background.
 */
public class Audio25109_PlaylistManager extends IntentService {
    private static final String TAG = "PlaylistManager";

    /**
     * Names the SharedPreferences file that holds the status and, with a trailing dot, prefixes
     * the action and broadcast names.
     */
    public static final String PREFS_NAME = "org.velreria.app07.Audio25109.PlaylistManager";

    /**
     * For example, ACTION_LOAD becomes PREFS_NAME followed by ".action.LOAD".
     */
    public static String getPlaylistManagerPrefix() {
        return PREFS_NAME + '.';
    }

    public static final String ACTION_LOAD =
            getPlaylistManagerPrefix()+ "action.LOAD";
    public static final String ACTION_EXPAND =
            getPlaylistManagerPrefix()+ "action.EXPAND";
    public static final String ACTION_SAVE =
            getPlaylistManagerPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getPlaylistManagerPrefix() + "action.CANCEL";

    /**
     * Extra keys use their own fixed prefix rather than getPlaylistManagerPrefix.
     */
    public static final String PLAYLIST =
            "org.velreria.app07.PlaylistManager.extra.PLAYLIST";
    public static final String STATUS =
            "org.velreria.app07.PlaylistManager.extra.STATUS";
    public static final String FILENAME =
            "org.velreria.app07.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS =
            "org.velreria.app07.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID =
            "org.velreria.app07.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID =
            "org.velreria.app07.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID =
            "org.velreria.app07.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID =
            "org.velreria.app07.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING =
            "org.velreria.app07.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID =
            "org.velreria.app07.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each broadcast below is sent with CATEGORY_DEFAULT through the LocalBroadcastManager created
     * in onCreate.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED =
            getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED =
            getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String
            BROADCAST_PLAYLIST_SAVED =
            getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String
            BROADCAST_PLAYLIST_EXPANDED =
            getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String
            BROADCAST_ERROR =
            getPlaylistManagerPrefix() + "broadcast.ERROR";

    /**
     * Static, so it outlives the service instance and is shared with getPlaylist and setPlaylist;
     * broadcasts carry only ids, and receivers fetch the playlist from here.
     */
    private static Playlist mPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it is
     * volatile; once set it stays true for this instance.
     */
    private volatile boolean mCancelled;
    /**
     * Hold the job's current serializer and builder so onStartCommand and onDestroy can cancel
     * them from another thread.
     */
    private volatile Playlist.Serializer mPlaylistSerializer;
    private volatile Playlist.Builder mPlaylistBuilder;
    /**
     * Mirrors the value written to preferences; error and not-loaded broadcasts send its name so
     * receivers can tell failures apart.
     */
    private volatile PlaylistManagerStatus mStatus = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio25109_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio25109_PlaylistManager");
    }

    /**
     * Filename and playlist id are added only when non-null, so a receiver must treat either extra
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Storing here, before the broadcast is sent, lets a receiver that calls getPlaylist see
        // the expanded playlist.
        mPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID, playlist.getPlaylistId());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The loaded playlist becomes the shared one only at this point; loadSavedPlaylist hands
        // it to AudioService but not to the static field.
        mPlaylist = playlist;
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.getPlaylistId());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the reason loadSavedPlaylist recorded, such as STALE or NOT_FOUND.
        intent.putExtra(STATUS, mStatus.name());
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a new playlist with the same id, activity class, folder and modes, replacing only the
     * items with four resource string arrays. Returns null when cancelled beforehand or when the
     * playlist or resources are null. The builder is kept in a field so a cancel can reach it
     * while build runs.
     */
    private Playlist expandRemotePlaylistItems(Playlist playlist,
                                               int filesResId,
                                               int titlesResId,
                                               int descriptionsResId,
                                               int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // Setting CANCELLED_EXPANDING here lets handleExpanding skip its own error broadcast for
        // the null result.
        if (mCancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getPlaylistId());
            return expandedPlaylist;
        }
        if (playlist == null) {
            return expandedPlaylist;
        }
        Resources res = getResources();
        if (res == null) {
            return expandedPlaylist;
        }
        mPlaylistBuilder = new Playlist.Builder(playlist.getPlaylistId(),
                playlist.getActivityClassName());
        if (mPlaylistBuilder == null) {
            return expandedPlaylist;
        }

        String[] files, titles, descriptions, trackTypes;
        // An id of 0, which handleExpanding uses when an extra is absent, makes getStringArray
        // throw Resources.NotFoundException.
        files = res.getStringArray(filesResId);
        titles = res.getStringArray(titlesResId);
        descriptions = res.getStringArray(descriptionsResId);
        trackTypes = res.getStringArray(trackTypesResId);
        expandedPlaylist = mPlaylistBuilder
                .setFolder(playlist.getFolder())
                .setPlaybackMode(playlist.getPlaybackMode())
                .setPlaylistMode(playlist.getPlaylistMode())
                .setRepeatMode(playlist.getRepeatMode())
                .setItems(files, titles, descriptions,
                        trackTypes).build();

        return expandedPlaylist;
    }

    /**
     * Creates an Intent that starts this service to load a {@link Playlist}
     * previously saved to a file. With the action {@link Audio25109_PlaylistManager#ACTION_LOAD}
     * and the extras {@link Audio25109_PlaylistManager#FILENAME} and
     * {@link Audio25109_PlaylistManager#MAX_AGE_MILLISECS}, a {@link Playlist} is loaded
     * from the given file if it is not older than the given maximum age.
     *
     * @param context
     * @param filename
     * @param maxAge
     * @return An Intent to load a {@link Playlist} previously saved to a file.
     */
    static Intent getLoadIntent(Context context, String filename, long maxAge) {
        // The component is set, so the intent is explicit; it carries no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio25109_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Null until a load, expand or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Reads the persisted status, so any ContextWrapper can query it without reaching the service;
     * gives UNKNOWN when the key is absent. The stored string is written only by saveToPrefs from
     * status.name(), so valueOf gets a constant's name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(settings.getString("STATUS",
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void handleExpanding(Intent intent) {
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename;
        boolean saveAfterExpanding = false;
        Playlist expandedPlaylist = null, unexpandedPlaylist = null;

        // Expanding needs a playlist already in the static field; with none, the error broadcast
        // carries neither filename nor id.
        unexpandedPlaylist = mPlaylist;
        if (unexpandedPlaylist == null) {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = unexpandedPlaylist.getPlaylistId();
        filesResId = intent.getIntExtra(FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(FILENAME);
        // A null filename also passes this test, because "".equals(null) is false; if the save
        // flag is set, savePlaylist then reports ERROR_SAVING.
        if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                    false);
        }

        expandedPlaylist = expandRemotePlaylistItems(unexpandedPlaylist,
                filesResId, titlesResId, descriptionsResId, trackTypesResId);

        // A builder cancelled during build wins even if build returned a playlist. If
        // expandRemotePlaylistItems returned before creating one, this field may hold a builder
        // from an earlier expand.
        if (mPlaylistBuilder != null) {
            if (mPlaylistBuilder.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        // On success AudioService gets the new playlist, the broadcast updates the static field,
        // and the optional save then sets SAVING followed by SAVED or ERROR_SAVING with its own
        // broadcast.
        if (expandedPlaylist != null) {
            setStatus(PlaylistManagerStatus.EXPANDED);
            AudioService.replaceLoadedPlaylist(expandedPlaylist);
            broadcastExpanded(expandedPlaylist);
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (mStatus != PlaylistManagerStatus.CANCELLED_EXPANDING) {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Handles action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleLoading(Intent intent) {
        String filename;
        long maxAge;
        filename = intent.getStringExtra(FILENAME);
        // defaults to one day
        maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails before any serializer is created, so onDestroy has
        // nothing new to cancel.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadSavedPlaylist(filename, maxAge);
        // The three cancellation checks run in order after the load, and the first match sets
        // CANCELLED_LOADING. A playlist loaded fresh may already have gone to AudioService when
        // one of them reports cancellation.
        if (mCancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        if (mPlaylistSerializer != null) {
            if (mPlaylistSerializer.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        }
        // This builder can only come from an earlier expand on this instance, since loading
        // creates none.
        if (mPlaylistBuilder != null) {
            if (mPlaylistBuilder.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        }
        // On failure, mStatus still holds the reason set by loadSavedPlaylist (STALE, NOT_FOUND or
        // ERROR_LOADING), and broadcastNotLoaded sends it along.
        if (playlist != null) {
            broadcastLoaded(playlist, filename);
        } else {
            broadcastNotLoaded(filename);
        }
    }

    /**
     * Saves whatever the static field holds; with none stored, savePlaylist reports ERROR_SAVING.
     */
    private void handleSaving(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        savePlaylist(mPlaylist, filename);
    }


    /**
     * These queries read the persisted value, which stays at the last outcome after work ends;
     * after a successful load it is FRESH, so isLoading returns false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.LOADING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.SAVING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Loads a playlist previously saved to the file passed as parameter.
     *
     * @param filename
     * @param maxAge
     * @return The saved playlist loaded from the given filename.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        mPlaylistSerializer = new Playlist.Serializer();
        if (mPlaylistSerializer == null) {
            return playlist;
        }
        try {
            // Taken before the read, so time spent reading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();
            mPlaylistSerializer.readFromFile(this, filename);
            // Returns null with ERROR_LOADING, which the caller's cancellation checks may replace.
            if ((mPlaylistSerializer.isCancelled()) ||
                    (mPlaylistSerializer.isError())) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                return playlist;
            }
            // A maxAge of zero or less turns the age test off. Otherwise ages from 0 to maxAge
            // inclusive pass: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
            // before now, age exceeds maxAge and the result is STALE. A timestamp in the future
            // gives a negative age, which is also STALE.
            long age = now - mPlaylistSerializer.getTimestamp();
            if (maxAge <= 0) {
                playlist = mPlaylistSerializer.createPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.putLoadedPlaylist(playlist);
            } else {
                if ((age >= 0) && (age <= maxAge)) {
                    playlist = mPlaylistSerializer.createPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.putLoadedPlaylist(playlist);
                } else {
                    setStatus(PlaylistManagerStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before creating a
     * serializer.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // After an expand this switches the status from EXPANDED to SAVING, which also keeps
        // onDestroy from cancelling this serializer.
        setStatus(PlaylistManagerStatus.SAVING);
        mPlaylistSerializer = new Playlist.Serializer(playlist);
        if (mPlaylistSerializer == null) {
            return;
        }
        try {
            mPlaylistSerializer.writeToFile(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * commit writes synchronously, so the status is stored before the worker thread moves on and
     * any later getStatus sees it.
     */
    private void saveToPrefs(String key, PlaylistManagerStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }

        }
    }

    /**
     * Replaces the {@link Playlist} held by this service.
     *
     * @param playlist
     */
    static void setPlaylist(Playlist playlist) {
        Audio25109_PlaylistManager.mPlaylist = playlist;
    }

    /**
     * Field and preferences are updated together; the "STATUS" key must match the one getStatus
     * reads.
     */
    private void setStatus(PlaylistManagerStatus status) {
        mStatus = status;
        saveToPrefs("STATUS", mStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // method uses it; LocalBroadcastManager delivers only within the app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the serializer alone while the status is SAVING; a builder that is pending or
        // running is cancelled in every case.
        if (mStatus != PlaylistManagerStatus.SAVING) {
            if (mPlaylistSerializer != null) {
                if ((mPlaylistSerializer.isPending()) ||
                        mPlaylistSerializer.isRunning()) {
                    mPlaylistSerializer.cancel();
                }
            }
        }
        if (mPlaylistBuilder != null) {
            if ((mPlaylistBuilder.isPending()) ||
                    mPlaylistBuilder.isRunning()) {
                mPlaylistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     * Every action needs the category android.intent.category.DEFAULT
     * in its &lt;intent-filter&gt; in the Manifest.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Setting the status before the handler lets the static queries report work in progress
        // while it runs.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            handleLoading(intent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            handleExpanding(intent);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            handleSaving(intent);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        // Handled here because onHandleIntent runs queued intents one at a time, so a cancel
        // queued there would run only after the job it targets. stopSelf then stops the service,
        // whose onDestroy cancels a pending or running builder.
        if (ACTION_CANCEL.equals(action)) {
            mCancelled = true;
            if (mPlaylistSerializer != null) {
                mPlaylistSerializer.cancel();
            }
            if (mPlaylistBuilder != null) {
                mPlaylistBuilder.cancel();
            }
            stopSelf();
        }
        // Also queues the intent for the worker; a CANCEL that reaches onHandleIntent matches a
        // branch that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
