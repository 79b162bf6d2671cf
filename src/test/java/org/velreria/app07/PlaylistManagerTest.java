/*
 * Runs each screen's playlist manager as an IntentService through Robolectric, one action at a
 * time, and reads back the local broadcasts it sends. Action and broadcast names are built from a
 * per-screen prefix, while the extra keys share one fixed prefix. firstStart repeats a screen's
 * first start: a load that finds nothing, then an expand from the track resource arrays with
 * saving. It checks that the expanded playlist is shared with AudioService and written to the
 * files dir. A later test reloads the saved file, then backdates it past the allowed age, then
 * corrupts it, and checks the status each load reports.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the playlist managers as the screens start them: a load that finds no saved file, the
 * expand and save that follow, and later loads of the saved file, fresh and stale.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys are the same for every screen's manager, unlike the action and broadcast
     * names.
     */
    private static final String EXTRA = "org.velreria.app07.PlaylistManager.extra.";

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers from listen and cleared at the start of each run, so run reports
     * only the broadcasts of its own action.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();

    /**
     * Registers for the five broadcast names under one screen's prefix; each call adds another
     * receiver, so every screen registered so far is heard.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
    }

    private String run(Class<? extends IntentService> manager, String prefix, String action,
                       Intent intent) {
        intent.setAction(prefix + "action." + action);
        mBroadcasts.clear();
        // handleIntent runs the manager's work synchronously on the test thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so they only reach mBroadcasts
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder actions = new StringBuilder();
        for (Intent broadcast : mBroadcasts) {
            // Cutting off the prefix and "broadcast." leaves the bare name, e.g. PLAYLIST_SAVED.
            String name = broadcast.getAction().substring(prefix.length() + "broadcast.".length());
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Names are joined with spaces, with the status extra in brackets when present, e.g.
            // "PLAYLIST_NOT_LOADED(NOT_FOUND)" or "PLAYLIST_EXPANDED PLAYLIST_SAVED".
            actions.append(actions.length() > 0 ? " " : "").append(name)
                    .append(status != null ? "(" + status + ")" : "");
        }
        return actions.toString();
    }

    private String load(Class<? extends IntentService> manager, String prefix, String filename) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA + "FILENAME", filename);
        // One day in milliseconds, 24 x 60 x 60 x 1000; a saved file older than this loads as
        // STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return run(manager, prefix, "LOAD", intent);
    }

    /**
     * What a screen does on its first start: load, and on PLAYLIST_NOT_LOADED expand the track
     * arrays with saving after.
     */
    private void firstStart(Class<? extends IntentService> manager, String screen) throws Exception {
        String prefix = "org.velreria.app07." + screen + ".PlaylistManager.";
        String filename = screen + "_playlist.json";
        listen(prefix);
        // Each test starts with an empty files dir, so the first load finds no saved playlist and
        // reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND)", load(manager, prefix, filename));

        // screen.substring(5) drops the leading "Audio" and keeps the number, e.g. Audio24906
        // gives 24906; the resource array names below are built the same way.
        Playlist unexpanded = new Playlist.Builder(mContext)
                .setFolder(screen + "/playlist_241716_57219_" + screen.substring(5))
                .setActivityClassName("org.velreria.app07." + screen).build();
        // setPlaylist is static, hence the null receiver; the manager must hold this playlist
        // before EXPAND, as it would once a screen got PLAYLIST_NOT_LOADED.
        manager.getDeclaredMethod("setPlaylist", Playlist.class).invoke(null, unexpanded);
        // Registering the unexpanded playlist with AudioService lets the check below confirm that
        // the service ends up holding the expanded object under the same id.
        AudioService.putLoadedPlaylist(unexpanded);
        Intent expand = new Intent();
        String array = "Audio" + screen.substring(5) + "_track_";
        expand.putExtra(EXTRA + "FILES_RES_ID", arrayId(array + "files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", arrayId(array + "titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId(array + "descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId(array + "types"));
        expand.putExtra(EXTRA + "FILENAME", filename);
        // With saving requested, one run must yield EXPANDED and then SAVED, in that order.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, prefix, "EXPAND", expand));

        Playlist expanded = (Playlist) manager.getDeclaredMethod("getPlaylist").invoke(null);
        String[] files = mContext.getResources().getStringArray(arrayId(array + "files"));
        assertEquals(files.length, expanded.size());
        // The expanded playlist must keep the ids of the playlist it was expanded from.
        assertTrue(expanded.hasSameIds(unexpanded));
        // The audio service plays the expanded items
        assertSame(expanded, AudioService.getLoadedPlaylist(unexpanded.getPlaylistId()));
        assertTrue(new File(mContext.getFilesDir(), filename).exists());
    }

    private int arrayId(String name) throws Exception {
        // Looks the resource id up by field name on R.array, so a name with no such array throws
        // NoSuchFieldException.
        return R.array.class.getField(name).getInt(null);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception {
        firstStart(Audio24906_PlaylistManager.class, "Audio24906");
        firstStart(Audio25108_PlaylistManager.class, "Audio25108");
        firstStart(Audio25109_PlaylistManager.class, "Audio25109");
        firstStart(Audio25110_PlaylistManager.class, "Audio25110");
    }

    @Test
    public void nextStartLoadsTheSavedPlaylistUntilItIsStale() throws Exception {
        firstStart(Audio24906_PlaylistManager.class, "Audio24906");
        String prefix = Audio24906_PlaylistManager.getPlaylistManagerPrefix();
        Playlist saved = Audio24906_PlaylistManager.getPlaylist();
        // With the manager's playlist cleared, the playlist present after the load can only have
        // come from the file.
        Audio24906_PlaylistManager.setPlaylist(null);

        assertEquals("PLAYLIST_LOADED", load(Audio24906_PlaylistManager.class, prefix, "Audio24906_playlist.json"));
        Playlist loaded = Audio24906_PlaylistManager.getPlaylist();
        // The comparison ignores player state and checks the rest of the saved playlist.
        assertTrue(loaded.equalsIgnorePlayerState(saved));
        assertEquals(PlaylistManagerStatus.FRESH, Audio24906_PlaylistManager.getStatus(mContext));

        File file = new File(mContext.getFilesDir(), "Audio24906_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating the timestamp by two days puts it past the one-day MAX_AGE_MILLISECS, so the
        // next load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED(STALE)", load(Audio24906_PlaylistManager.class, prefix, "Audio24906_playlist.json"));

        // Content that is not a playlist makes the load report ERROR_LOADING as a status rather
        // than failing the run.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED(ERROR_LOADING)", load(Audio24906_PlaylistManager.class, prefix, "Audio24906_playlist.json"));
    }
}
