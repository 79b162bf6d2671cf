/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Load reads a saved file through
 * Playlist.Serializer, rejects it when older than a maximum age, and on success hands it to
 * AudioService and keeps it in the static mPlaylist. Expand rebuilds mPlaylist with items from
 * four string-array resources and can then save the result; save writes mPlaylist to a named file,
 * so a load or setPlaylist must come first. Each step records a PlaylistManagerStatus in a field
 * and in private SharedPreferences, which the static is* helpers read. Cancel requests skip the
 * queue in onStartCommand and stop the service.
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

// Manage persistence and restoration of playlists.
// Also expand lists of remote resources into playlists that reference those resources.
public class Audio24906_PlaylistManager extends IntentService {
    public static final String PREFS_NAME = "org.velreria.app07.Audio24906.PlaylistManager";
    /**
     * Reads the status last written by setStatus, so other components can query progress without
     * binding to the service; UNKNOWN is returned until the first status is stored.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status =
                        PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.LOADING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }
    /**
     * One preferences read serves both comparisons, so the two checks cannot see different stored
     * values.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.LOADING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }
    static boolean isSaving(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.SAVING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * Action names understood by onHandleIntent, except CANCEL, which onStartCommand acts on
     * before the request reaches the queue.
     */
    public static final String ACTION_LOAD = "org.velreria.app07.Audio24906.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "org.velreria.app07.Audio24906.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "org.velreria.app07.Audio24906.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "org.velreria.app07.Audio24906.PlaylistManager.action.CANCEL";

    /**
     * Evaluates to "org.velreria.app07.Audio24906.PlaylistManager.", the shared prefix for the
     * broadcast action names.
     */
    public static String getPlaylistManagerPrefix() {
        return "org.velreria.app07.Audio24906." + TAG + ".";
    }
    /**
     * TAG is declared further down but is a compile-time constant, so it is inlined here rather
     * than read as null. This yields
     * "org.velreria.app07.Audio24906.PlaylistManager.broadcast.ERROR". If TAG stopped
     * being a constant expression, these names would contain "null".
     */
    public static final String BROADCAST_ERROR = getPlaylistManagerPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String TAG = "PlaylistManager";
    /**
     * Extra keys use a different prefix from the broadcasts, without the Audio24906 segment.
     */
    public static final String FILES_RES_ID = "org.velreria.app07." + TAG + ".extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "org.velreria.app07." + TAG + ".extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "org.velreria.app07." + TAG + ".extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "org.velreria.app07." + TAG + ".extra.TRACK_TYPES_RES_ID";
    public static final String FILENAME = "org.velreria.app07." + TAG + ".extra.FILENAME";
    public static final String MAX_AGE_MILLISECS = "org.velreria.app07." + TAG + ".extra.MAX_AGE_MILLISECS";
    public static final String STATUS = "org.velreria.app07." + TAG + ".extra.STATUS";
    public static final String PLAYLIST_ID = "org.velreria.app07." + TAG + ".extra.PLAYLIST_ID";
    public static final String PLAYLIST = "org.velreria.app07." + TAG + ".extra.PLAYLIST";
    public static final String SAVE_AFTER_EXPANDING = "org.velreria.app07." + TAG + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance: expand and save read it, and
     * broadcastLoaded, broadcastExpanded and setPlaylist replace it.
     */
    private static Playlist mPlaylist = null;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance.
     */
    private volatile boolean mCancelled;
    /**
     * Mirrors the value in preferences; broadcastError and broadcastNotLoaded copy its name into
     * the STATUS extra.
     */
    private volatile PlaylistManagerStatus mStatus = PlaylistManagerStatus.UNKNOWN;
    /**
     * Replaced for each expand, and read by onStartCommand and onDestroy so they can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.Builder mPlaylistBuilder;
    private volatile Playlist.Serializer mPlaylistSerializer;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds an explicit load request for this service; a non-positive maxAgeMillis disables the
     * staleness check in loadSavedPlaylist.
     */
    static Intent getLoadIntent(Context context, String filename, long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio24906_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    public Audio24906_PlaylistManager() {
        super("Audio24906_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((mStatus != PlaylistManagerStatus.SAVING) && (mPlaylistSerializer != null)) {
            // A save in progress is left to finish.
            if (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning()) {
                mPlaylistSerializer.cancel();
            }
        }
        // The builder is cancelled whatever the status, unlike the serializer above.
        if (mPlaylistBuilder != null) {
            if (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning()) {
                mPlaylistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // IntentService handles intents one after another, so a cancel queued behind
                // running work would arrive too late; setting the flag and cancelling helpers here
                // affects the current request at once.
                mCancelled = true;
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.cancel();
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Status is set before each handler runs, so queries made during the work report LOADING,
        // EXPANDING or SAVING.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                handleLoading(intent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                handleExpanding(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                handleSaving(intent);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Intentionally done in onStartCommand, not here.
            }
        }
    }

    private void handleLoading(Intent intent) {
        String filename =
                intent.getStringExtra(FILENAME);
        long maxAgeMillis =
                intent.getLongExtra(MAX_AGE_MILLISECS, 1000*60*60*24); // Default 1 day.
        if ((filename == null) || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        // On return the status is already FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancellation
        // found below overwrites it with CANCELLED_LOADING even if the playlist was read.
        Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
        // loadSavedPlaylist is synchronous, so we can check the cancelled status here
        // rather than inside loadSavedPlaylist.
        if (mCancelled
                || ((mPlaylistSerializer != null) && mPlaylistSerializer.isCancelled())
                || ((mPlaylistBuilder != null) && mPlaylistBuilder.isCancelled())) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        // A null result means stale, missing or unreadable; the receiver tells these apart by the
        // STATUS extra.
        if (playlist != null) {
            broadcastLoaded(playlist, filename);
        }
        else {
            broadcastNotLoaded(filename);
        }
    }

    /**
     * Needs a playlist already in mPlaylist, so its id and settings can be carried over to the
     * rebuilt playlist.
     */
    private void handleExpanding(Intent intent) {
        if (mPlaylist == null) {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        final String playlistId = mPlaylist.getPlaylistId();
        // Each of the four ids must name a string-array resource; 0 is only the default for a
        // missing extra.
        int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
        String filename =
                intent.getStringExtra(FILENAME);
        // An empty filename turns saving off here, while a null one passes and is then rejected by
        // savePlaylist with ERROR_SAVING.
        boolean saveAfterExpanding =
                !"".equals(filename) &&
                intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
        // The id is captured beforehand because mPlaylist may be replaced by broadcastExpanded
        // below.
        Playlist playlist = expandRemotePlaylistItems(mPlaylist,
                filesResId, titlesResId, descriptionsResId, trackTypesResId);
        // expandRemotePlaylistItems is synchronous, so we can check the cancelled status here
        // rather than inside expandRemotePlaylistItems.
        if ((mPlaylistBuilder != null) && mPlaylistBuilder.isCancelled()) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        // AudioService gets the new playlist before the broadcast, and the broadcast updates
        // mPlaylist, so any save that follows writes the expanded version.
        if (playlist != null) {
            setStatus(PlaylistManagerStatus.EXPANDED);
            AudioService.replaceLoadedPlaylist(playlist);
            broadcastExpanded(playlist);
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
        }
        else if (mStatus != PlaylistManagerStatus.CANCELLED_EXPANDING) {
            // The condition above skips this when expandRemotePlaylistItems already reported a
            // cancellation, so only one error broadcast goes out.
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Saves whatever mPlaylist holds; a null playlist or filename ends in ERROR_SAVING.
     */
    private void handleSaving(Intent intent) {
        String filename =
                intent.getStringExtra(FILENAME);
        savePlaylist(mPlaylist, filename);
    }

    /**
     * Returns the playlist only when the file reads without error and is not stale, and leaves a
     * status naming the outcome in every case.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        boolean stale;
        mPlaylistSerializer = new Playlist.Serializer();
        if (mPlaylistSerializer == null) {
            return playlist;
        }
        try {
            // Taken before the read, so time spent reading does not count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();
            mPlaylistSerializer.readFromFile(this, filename);
            if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.isError()) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                return playlist;
            }
            final long playlistAge = now - mPlaylistSerializer.getTimestamp();
            // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give an
            // age over the limit, so STALE; a timestamp later than now gives a negative age and is
            // also stale.
            stale = (maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis));
            if (stale) {
                setStatus(PlaylistManagerStatus.STALE);
                return playlist;
            }
            else {
                playlist = mPlaylistSerializer.createPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.putLoadedPlaylist(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Keeps the playlist's id, activity class name, folder and playback, playlist and repeat
     * modes, and replaces its items with the four parallel resource arrays.
     */
    private Playlist expandRemotePlaylistItems(Playlist playlist,
                                               int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // Reports the cancellation itself and returns null; the caller relies on the
        // CANCELLED_EXPANDING status to avoid a second broadcast.
        if (mCancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getPlaylistId());
            return null;
        }
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // Stored in the field before building so onStartCommand and onDestroy can cancel it during
        // the build.
        mPlaylistBuilder = new Playlist.Builder(playlist.getPlaylistId(),
                playlist.getActivityClassName());
        if (mPlaylistBuilder == null) {
            return null;
        }
        String[] itemFiles = resources.getStringArray(filesResId);
        String[] itemTitles = resources.getStringArray(titlesResId);
        String[] itemDescriptions = resources.getStringArray(descriptionsResId);
        String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
        playlist = mPlaylistBuilder
                .setFolder(playlist.getFolder())
                .setPlaybackMode(playlist.getPlaybackMode())
                .setPlaylistMode(playlist.getPlaylistMode())
                .setRepeatMode(playlist.getRepeatMode())
                .setItems(itemFiles, itemTitles, itemDescriptions, itemTrackTypes)
                .build();
        return playlist;
    }

    /**
     * Also reached after an expand, where it moves the status from EXPANDED to SAVING, which makes
     * onDestroy leave the write running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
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
     * mPlaylist is set before sending, so a receiver calling getPlaylist sees the loaded playlist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mPlaylist = playlist;
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.getPlaylistId());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the STATUS extra so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * Like broadcastLoaded, mPlaylist is replaced before receivers are notified.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID, playlist.getPlaylistId());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers set the status first, since its current name goes into the STATUS extra; filename
     * and playlist id are attached only when known.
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

    /**
     * Static accessor for the playlist shared across instances; null until a load, an expand or
     * setPlaylist stores one.
     */
    static Playlist getPlaylist() {
        return mPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    /**
     * Both copies are updated together; the preference copy is what the static getStatus helpers
     * see.
     */
    private void setStatus(PlaylistManagerStatus status) {
        mStatus = status;
        saveToPrefs("STATUS", status);
    }

    private void saveToPrefs(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so a receiver that calls getStatus on a
                // broadcast sent after this sees the new value.
                editor.commit();
            }
        }
    }
}
