package org.velreria.app07;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.velreria.app07.Playlist.PlaybackMode;
import org.velreria.app07.Playlist.PlaylistMode;
import org.velreria.app07.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for both adapter types, so initializeList can pass this as both listeners
 * whichever adapter it builds.
 */
public class Audio25108 extends AndromoActivity implements View.OnClickListener,
                                                           AudioAdapter.CreateContextMenuListener,
                                                           AudioAdapter.ItemClickListener,
                                                           PodcastAdapter.CreateContextMenuListener,
                                                           PodcastAdapter.ItemClickListener {
    /**
     * Handles broadcasts from the audio cache service, but only in podcast mode; with
     * isInPodcastMode false every action is ignored. STATUS_CHANGE only redraws the list, DELETED
     * warns when the removed file belongs to this playlist, LOADED reconciles the cache once one
     * of this activity's map files is loaded, and ERROR shows the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();

                if ("org.velreria.app07.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.DOWNLOADED".equals(action) || "org.velreria.app07.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                        mPlaylist.findByFile(fromUri);
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                        // findByFile returns -1 when no item of this playlist has that file, so
                        // deletions of files that belong to other playlists produce no toast.
                        int position = mPlaylist.findByFile(fromUri);

                        if (position != -1) {
                            Toast.makeText(Audio25108.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.velreria.app07.extra.FILENAME");

                    // Both map file names are accepted, the same two that mAudioCacheConnection
                    // passes to setCurrentMapFile and mergeAndDeleteAudioCacheMapFile; loads of
                    // any other map file are ignored.
                    if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
                        // refreshAudioCache starts a background reconcile; the redraw below shows
                        // the freshly loaded data at once, and the task redraws again later only
                        // if it changed any entry.
                        refreshAudioCache();

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // Nothing to do
                } else if ("org.velreria.app07.AudioCache.broadcast.ERROR".equals(action)) {
                    // An absent or empty message produces no toast, so a bare ERROR broadcast is
                    // silent.
                    String message = intent.getStringExtra("org.velreria.app07.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        Toast.makeText(Audio25108.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player bar: state changes switch the
     * play/pause buttons, seek bar and blinking counter, position changes move the counter, text
     * changes update the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            /* Don't handle service broadcasts if another playlist
             * is in use by the service.
            */
            if (!isSamePlaylist()) {
                return;
            }

            if ("org.velreria.app07.broadcast.STATE_CHANGED".equals(action)) {
                String audioServiceState = intent.getStringExtra("org.velreria.app07.extra.STATE");
                intent.getIntExtra("org.velreria.app07.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a State name: valueOf throws IllegalArgumentException
                // for an unknown name and NullPointerException when the extra is missing, and
                // nothing here catches either.
                switch (AudioService.State.valueOf(audioServiceState)) {
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();

                        // On stop the title is cleared unless it already shows the no-track
                        // placeholder, so an idle bar that never played keeps its placeholder
                        // text.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Paused keeps the current position visible but starts the blink so the
                    // counter flashes while the track waits.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                    case Playing:
                        // attachSeekBar re-reads duration and position from the service and
                        // restarts the one-second ticker, which stopped itself when playback last
                        // stopped.
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        // While preparing, the pause button is already shown and the bar is reset
                        // to 0:00, so the previous track's position is not left on screen while
                        // the new one loads.
                        if (mService != null) {
                            setStatusText(mService.getNowPlayingText());
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();

                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, because the adapters show per-row playing
                // indicators taken from the playlist.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app07.broadcast.POSITION_CHANGED".equals(action)) {
                // mSeekBar is null after onStop until attachSeekBar finds it again; radio mode has
                // no seek bar and only updates the counter. The position is in milliseconds, the
                // same unit setMax receives from getDuration.
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setTimeCurrent(formatCounterString(seekPosition));
                } else if (isInRadioMode()) {
                    int seekPosition = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(seekPosition));
                }
            } else if ("org.velreria.app07.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String nowPlayingText = intent.getStringExtra("org.velreria.app07.extra.NOW_PLAYING_TEXT");

                    // An empty text falls back to the no-track placeholder. A non-empty text is
                    // blanked while the service is Stopped and the title shows something other
                    // than the placeholder, matching the clearing the Stopped state does above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (mService != null && mService.getState() == AudioService.State.Stopped &&
                            mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setStatusText(nowPlayingText);
                }
            } else if ("org.velreria.app07.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("org.velreria.app07.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("org.velreria.app07.extra.ERROR_MESSAGE");

                // The error text replaces the title and stays there until the next now-playing or
                // state broadcast overwrites it.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED adopt the manager's static
     * playlist, reapply this screen's shuffle and repeat modes, reconcile it with the service and
     * rebind the list; NOT_LOADED falls back to expanding the remote items; an expansion error
     * only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService;

            if ("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced: the service is handed the new playlist
                // only if it has none or was holding one with the same ids as the old list, so a
                // service busy with another playlist keeps it.
                syncService = (mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist)));
                // The loaded playlist's own modes are overwritten with the ones this screen reads
                // from preferences, so a reload never changes the shuffle or repeat setting the
                // user picked.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio25108_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    // Copies the service's current track and player state onto the new playlist
                    // when the ids match, and must run before initializeList so the rows are drawn
                    // with the playing indicator already in place.
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    // Only the LOADED branch saves here; the EXPANDED branch relies on
                    // expandRemotePlaylistItems having asked the manager to save after expanding.
                    savePlaylist();
                    if (syncService) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    // A paused service on this playlist has to restart the blinking counter,
                    // because the fresh seek bar attach above stops the blink.
                    if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                    // In podcast mode the options menu is rebuilt so goto-current-track visibility
                    // follows the new playlist.
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the items are fetched instead; the result
                // comes back later as PLAYLIST_EXPANDED.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncService = (mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist)));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio25108_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    if (syncService) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh spinner never
                // stays up after an expansion finishes.
                stopProgress();
            } else if ("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("org.velreria.app07.Audio25108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("org.velreria.app07.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // Only ERROR_EXPANDING needs handling, because startProgress is only started
                    // around an expansion; valueOf throws for a status name that is not in
                    // PlaylistManagerStatus.
                    switch (PlaylistManagerStatus.valueOf(errorStatus)) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"org.velreria.app07.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "org.velreria.app07.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist item with the files actually on external
     * storage and, when the audio service is bound, with what it is playing. It reads mPlaylist,
     * mService and mAudioCacheService from the activity on the worker thread and reports whether
     * anything changed so onPostExecute knows whether to redraw.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set whenever any entry is changed, so an unchanged cache costs no redraw.
            boolean refresh = false;

            if (mPlaylist != null && mAudioCacheService != null) {
                // Storage state is sampled once per run; when storage is unreadable every cached
                // entry is marked uncached without probing files, and unwritable storage only
                // stops queued downloads from being resubmitted.
                boolean reading = FileUtils.isExternalStorageReadable();
                boolean writing = FileUtils.isExternalStorageWriteable();

                // Reconcile the cache with the playlist
                if (mService != null) {
                    // sameIds is true only when the service holds this same playlist; otherwise
                    // currentItem is the empty item, no row matches it, and every row left PLAYING
                    // or STREAMING is reset below.
                    boolean sameIds = mPlaylist.hasSameIds(mService.getPlaylist());
                    AudioItem currentItem = ((sameIds) ? mService.getCurrentItem() : AudioItem.emptyItem());
                    int count = mPlaylist.size();

                    // isCancelled is checked on every iteration, so the cancel from onStop ends a
                    // long playlist scan early instead of running it to the end.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String file = item.getFile();
                        boolean samePlaylistItem = item.hasSameFileAs(currentItem);

                        if (mAudioCacheService.containsKey(file)) {
                            CacheItem cacheItem = mAudioCacheService.get(file);

                            // A cached entry stays cached only if storage is readable and its file
                            // still exists; for example, a file deleted outside the app turns into
                            // an uncached entry and the row redraws without its cached mark.
                            if (cacheItem.isCached()) {
                                if (reading) {
                                    if (!cacheFileExists(cacheItem.getCacheFile())) {
                                        mAudioCacheService.setIsCached(file, false);
                                        refresh = true;
                                    }
                                } else {
                                    mAudioCacheService.setIsCached(file, false);
                                    refresh = true;
                                }
                            } else {
                                // An uncached entry marked DOWNLOADED is promoted to cached when
                                // its file is present and readable, otherwise reset to NONE; both
                                // outcomes count as a change.
                                if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    if (!reading) {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    } else if (cacheFileExists(cacheItem.getCacheFile())) {
                                        mAudioCacheService.setIsCached(file, true);
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }
                            }

                            CacheItem.Status status = cacheItem.getStatus();

                            // Queued items are resubmitted for download only when storage is
                            // writable, and only for streaming items whose track type is not a
                            // live stream (isShoutcast), matching the download menu's own rule.
                            if (writing && status == CacheItem.Status.QUEUED) {
                                if (item.isStreaming() && !item.getTrackType().isShoutcast()) {
                                    mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                // A row left PLAYING or STREAMING is set to STOPPED unless it is
                                // the service's current item in this same playlist.
                                if (!sameIds || !samePlaylistItem) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // The service's current item gets its live status: STREAMING for a remote
                        // source, PLAYING for a local one, PAUSED when paused; a stopped service
                        // leaves whatever status was set above.
                        if (sameIds && samePlaylistItem) {
                            if (mService.isPlaying()) {
                                if (mService.isRemoteDataSource()) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
                                }
                                refresh = true;
                            } else if (mService.isPaused()) {
                                mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the cached and downloaded checks run; play
                    // statuses cannot be verified and are left untouched.
                    int count = mPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String file = item.getFile();

                        if (mAudioCacheService.containsKey(file)) {
                            CacheItem cacheItem = mAudioCacheService.get(file);

                            if (cacheItem.isCached()) {
                                if (reading) {
                                    if (!cacheFileExists(cacheItem.getCacheFile())) {
                                        mAudioCacheService.setIsCached(file, false);
                                        refresh = true;
                                    }
                                } else {
                                    mAudioCacheService.setIsCached(file, false);
                                    refresh = true;
                                }
                            } else {
                                if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    if (!reading) {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    } else if (cacheFileExists(cacheItem.getCacheFile())) {
                                        mAudioCacheService.setIsCached(file, true);
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed result is handed to onPostExecute, which runs on the main thread.
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean refresh) {
            // Redraws only when something changed and the task was not cancelled, and rechecks
            // mRecyclerView because the activity may have been torn down meanwhile.
            if (!isCancelled() && refresh && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a row's long-press menu. Each entry stores the action in its group id and the row
     * position in its item id, which onContextItemSelected reads back in that order; an invalid
     * position leaves the menu empty.
     */
    @Override
    public void createContextMenu(final ContextMenu menu, final View listItemView, final ContextMenu.ContextMenuInfo menuInfo, final int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem item = mPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Track info is offered in audio mode, which isInAudioMode always reports for this
                // activity.
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Podcast-mode entries depend on the cache service; until it is bound only the header
            // and share entry appear.
            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    // Streaming, non-live items that are not yet cached get the download and
                    // stream entries; local or already cached items fall through to the plain
                    // playback entries below.
                    if (item != null && item.isStreaming() && !item.isShoutcast() && !mAudioCacheService.isCached(item.getFile())) {
                        if (mDownloadEnabled && canDownload(item.getFile())) {
                            // Download-and-play is hidden while the item is already streaming, but
                            // a plain download may still be offered when canDownload allows it.
                            if (mAudioCacheService.getStatus(item.getFile()) != CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                        if (isDownloading(item.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(item.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                        }

                        // isCurrent means the service holds this playlist and this row is its
                        // current track, so pause, stop and rewind only act on what is really
                        // playing.
                        boolean isCurrent = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(position));

                        if (isCurrent && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (isCurrent && (mService.isPlaying() || mService.isPaused())) {
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

                            // mService is already known to be non-null here, because isCurrent
                            // required it.
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean isCurrent = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(position));
                        // The player state is the one synchronizeWithService copied onto the
                        // playlist from the service.
                        AudioService.State playerState = mPlaylist.getPlayerState();

                        // Play is offered unless this very row is already playing; a paused or
                        // preparing current row still shows it.
                        if (!isCurrent || playerState != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                        }

                        if (isCurrent) {
                            if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (playerState != AudioService.State.Stopped) {
                                menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }

                        // Delete is only offered for files already in the cache.
                        if (item != null && mAudioCacheService.isCached(item.getFile())) {
                            menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            } else {
                // Setting a ringtone needs telephony hardware, so it is hidden on devices where
                // isPhone is false; notification and alarm sounds only depend on their toggles.
                if (bContextRingtoneEnabled && isPhone()) {
                    menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (bContextNotificationSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (bContextAlarmSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private static final String TAG = "AudioActivity";
    private static final String ACTIVITY_TYPE = "Audio";                 // Activity type (Audio or SoundBoard)
    /**
     * Preference file names for the two activity kinds; getPreferences picks the audio one while
     * isInAudioMode returns true.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app07.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app07.SoundBoardActivity";
    int mActivityIndex = -1; // Initialized to proper value on first onCreate() call

    /**
     * Map files of the audio cache; the older name is merged into the current one and deleted when
     * the cache service connects or is bound again.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio25108_cache.dat";
    /**
     * Counter text shown whenever no position is known.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * Keys under which the playlist's modes are stored in the preferences chosen by
     * getPreferences.
     */
    private static final String PLAYLIST = "PLAYLIST";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static, so the setting is shared by every instance of this activity.
     */
    private static boolean mDownloadEnabled = true;
    /**
     * Static so every instance shares one ParentCheck, which isParentReachable consults.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * The three request codes double as permission request codes and as mPermissionRequestType
     * values, and each maps to one RingtoneManager type in requestWriteExternalStoragePermission
     * and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Pending ringtone action and row, kept across the settings and permission round trips because
     * the system callbacks only return a code; -1 means nothing is pending.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    private Playlist mPlaylist = null;

    /**
     * Player type sent with every bind, play and setPlayerType call.
     */
    private static final int mPlayerType = 0;

    /**
     * Maximum age handed to the playlist loader: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    static final long MAX_AGE_MILLISECS = 86400000L; // 24 hours

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * True when the resource arrays hold expandable items; such playlists come from the playlist
     * manager rather than being built in onCreate, and are saved in onStop and reloaded in
     * onRestart.
     */
    private boolean mPlaylistIsExpandable;
    private Toast mToast = null;

    /**
     * Set when startProgress runs before the refresh menu item exists; onCreateOptionsMenu starts
     * the spinner once the item is available, and the flag survives recreation through the saved
     * state.
     */
    private boolean mStartProgressWhenActionReady;

    /**
     * Refresh menu item whose action view serves as the progress spinner; null whenever the menu
     * has no refresh item.
     */
    private MenuItem mRefresh;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists can be
     * refreshed.
     */
    private boolean mNeedRefreshAction;

    /**
     * Tint for enabled controls and for inactive shuffle or repeat indicators; both are replaced
     * in setMediaControlColors from the toolbar theme or the toolbar swatch.
     */
    private int mediaControlsColor = 0xdfffffff;
    private int mediaControlsColorDisabled = 0xdfffffff;
    private int mediaControlsBackgroundColor;

    /**
     * When set, the first track is played as soon as both playlist and service are available;
     * cleared after one attempt.
     */
    private boolean mAutoplayFirstTrack;

    // Service
    private boolean mBound = false;
    /**
     * mBinding marks a bindService call still waiting for onServiceConnected, so
     * bindToAudioService never binds twice and unbind also covers a bind in flight.
     */
    private boolean mBinding = false;
    /**
     * Bound audio service; null until onServiceConnected and set back to null in onDestroy.
     */
    private AudioService mService;

    // Cache
    private boolean mBoundToCache = false;
    /**
     * Same pending and bound pair as for the audio service, used for the cache service connection.
     */
    private boolean mBindingToCache = false;
    private AudioCacheService mAudioCacheService;
    private AudioCache mAudioCache;
    /**
     * Latest reconcile task, kept so onStop can cancel it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    // Broadcast receivers
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * Each receiver field is non-null only while registered, which makes the register and
     * unregister helpers safe to call repeatedly.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;

    /**
     * Toggles for the context-menu and options-menu entries; each is also rechecked when the entry
     * is selected.
     */
    private boolean bContextRingtoneEnabled = true;
    private boolean bContextNotificationSoundEnabled = true;
    private boolean bContextAlarmSoundEnabled = true;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Context-menu group ids: 1 to 6 for the general entries and 11 to 19 for the playback and
     * cache entries; the item id carries the row position.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;

    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    /**
     * Current blink phase, flipped on every blink tick.
     */
    private boolean blinkOn = false;

    // PlayerBar
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    private TextView mTitle;
    /**
     * Last text given to setStatusText; kept even while the title view is missing, compared
     * against the no-track placeholder by several paths and saved in the instance state.
     */
    private String mStatusText;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;

    /**
     * Main-thread handler used to run dialog changes posted from metadata callbacks.
     */
    private final Handler mHandler = new Handler();

    // Display rotation at creation time; -1 until known
    private int mOriginalRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by initializeList or onServiceConnected.
     */
    private int mAutoPlayTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    // Track info dialog-related variables
    private boolean mShowingTrackInfo;
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    private int mTrackInfoScrollY;
    private View mTrackInfoView;
    /**
     * Running metadata lookup, cancelled from the progress dialog and in onDestroy.
     */
    private CancellableTask mTrackInfoMetadataTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance when a configuration change starts and cleared
     * again in onPause.
     */
    private boolean mOrientationChanging;

    /**
     * Item whose info is being fetched; while non-null, a recreated activity shows the progress
     * dialog and onCreate skips the normal playlist load age.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * Last url whose status-page lookup failed, so canTry7Html skips it; volatile makes a write
     * from any thread visible to later reads.
     */
    private volatile String mLastBad7Html;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio25108_activity_title);

        // Inflates the controls stub before the buttons are looked up; setting the toolbar title
        // first does not depend on it.
        initializeActivity();

        // use a linear layout manager
        mRecyclerView = findViewById(R.id.recycler);
        // Rows never change the list's own size, so RecyclerView can skip a full relayout on item
        // changes.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Resolved once per instance from the class-names array and then used for share titles.
        if (mActivityIndex == -1) {
            // Get mActivityIndex from the class names array
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this,
                    R.array.activity_000_classes);
        }

        boolean bShowTrackInfo = false;

        // Restores the track-info and progress state; a non-null mGettingTrackInfo means a lookup
        // was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (mGettingTrackInfo != null) {
                bShowTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Only a saved title is pushed to the view; without one the title keeps whatever the
            // layout or attachSeekBar provides.
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }

            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for autoplay
        final Intent intent = getIntent();

        if (intent != null) {
            // The AutoPlayTrack extra is read on every create, so recreating from the same
            // launching intent can ask for autoplay again; initializeList only starts it when the
            // service is idle or on another playlist.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoplayFirstTrack = false;

        // When the manager is not busy, the playlist is either requested from it or built here;
        // while it is loading or expanding, its broadcast will deliver the playlist later.
        if (!Audio25108_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                                                                          R.array.Audio25108_track_types,
                                                                          R.array.Audio25108_track_files);
            // Example: one expandable entry in the track types makes the whole playlist go through
            // the manager, with the refresh action enabled.
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Force a fresh load unless track info is being shown or retrieved
                loadPlaylist((!mShowingTrackInfo && !bShowTrackInfo) ? MAX_AGE_MILLISECS : 0L);

            } else {
                // Non-expandable playlists are built from four parallel resource arrays under the
                // asset folder, with modes taken from preferences, and bound immediately.
                mPlaylist = new Playlist.Builder(this).setFolder("Audio25108/playlist_241716_57219_25108")
                                                              .setItems(this,
                                                                      R.array.Audio25108_track_files,
                                                                      R.array.Audio25108_track_titles,
                                                                      R.array.Audio25108_track_descriptions,
                                                                      R.array.Audio25108_track_types)
                                                              .setPlaybackMode(getPlaybackMode())
                                                              .setPlaylistMode(getPlaylistMode())
                                                              .setRepeatMode(getRepeatMode())
                                                              .setActivityClassName(getActivityClassNameForPlaylist())
                                                              .build();

                initializeList();
            }
        } else {
            // On a fresh create the expandable flags are computed here; after recreation the saved
            // values restored above are kept.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                                                                        R.array.Audio25108_track_types,
                                                                        R.array.Audio25108_track_files);
            }

            // An expansion already running from an earlier instance needs its spinner back.
            if (Audio25108_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, adLayout, false);

        // Save the original rotation of the device
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // The display can be null, in which case the rotation stays -1.
            mOriginalRotation = display.getRotation();
        }

        // -1 asks setMediaControlColors to take the control tint from the toolbar theme.
        setMediaControlColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager with an empty playlist that has this screen's folder, modes and class
     * name, then asks the manager service to expand the resource array items, save the result to
     * the summary file and broadcast PLAYLIST_EXPANDED or an error.
     */
    private void expandRemotePlaylistItems() {
        final String summaryCacheFile = "Audio25108_playlist.json";
        final Intent expandPlaylistServiceIntent = new Intent("org.velreria.app07.Audio25108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio25108_PlaylistManager.class);

        Playlist playlist = new Playlist.Builder(this).setFolder("Audio25108/playlist_241716_57219_25108")
                                                      .setPlaybackMode(getPlaybackMode())
                                                      .setPlaylistMode(getPlaylistMode())
                                                      .setRepeatMode(getRepeatMode())
                                                      .setActivityClassName(getActivityClassNameForPlaylist())
                                                      .build();

        if (playlist != null) {
            // The manager picks the playlist up from this static slot, so it must be set before
            // the service intent is sent.
            Audio25108_PlaylistManager.setPlaylist(playlist);

            expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25108_track_files);
            expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25108_track_titles);
            expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25108_track_descriptions);
            expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25108_track_types);
            expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", summaryCacheFile);
            // Saving after expanding is why the EXPANDED branch of PlaylistManagerReceiver does
            // not call savePlaylist itself.
            expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandPlaylistServiceIntent);
            // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast reaches
            // stopProgress.
            startProgress();
        } else {
            // Without a playlist to expand, the list is still bound so the screen does not stay
            // empty.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Inflates the player-bar stub in audio mode and wires the player buttons to onClick; every
     * lookup is null-checked so layouts without some controls still work.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            final ViewStub controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setLayoutResource(R.layout.music_controls);
                // NO_ID lets the inflated layout keep its own id, which
                // setMediaControlsBackgroundColor later looks up.
                controls.setInflatedId(View.NO_ID);

                View view = controls.inflate();

                if (view == null) {
                    controls.setVisibility(View.GONE);
                }
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseMediaButtons
        // toggles them often; the other buttons are only wired once.
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    private void initializeIndicators() {
        // Refreshes both indicator icons from the current modes, after a new playlist or a service
        // connection.
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds a plain-text ACTION_SEND for one row; returns null, after a toast, when there is no
     * playlist or no item at that position, and the caller skips sending in that case.
     */
    private Intent createShareIntent(final int position) {
        Intent intent = null;

        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem != null) {
                String audioText = getShareTextForItem(audioItem);

                if (audioText.length() == 0) {
                    String activityTitle = ActionBarUtils.getActivityTitleFromIndex(
                            this, mActivityIndex, R.array.activity_000_titles);

                    audioText = getString(R.string.listening_to, activityTitle);
                }

                // create the send intent
                intent = new Intent(android.content.Intent.ACTION_SEND);

                // set the type
                intent.setType("text/plain");

                // add the message
                intent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
            } else {                                                         // mPlaylist.getItem(position) == null
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {                                               // mPlaylist == null
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return intent;
    }

    /**
     * Builds the options-menu share text: the service's now-playing text, plus the stream URL for
     * podcast or live items, when a live service exists; otherwise the playlist's current item;
     * otherwise the activity title. Example: now-playing "Song A" becomes the listening_to string
     * formatted with "Song A".
     */
    private Intent createShareIntent() {
        String audioText = "";

        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();

            // The no-track placeholder is not worth sharing, so it is treated like an empty text.
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                audioText = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem audioItem = mService.getCurrentItem();

            if (audioItem != null && (isInPodcastMode() || audioItem.isShoutcast())) {
                if (audioText.length() > 0) {
                    audioText += " ";
                }

                audioText += audioItem.getFile(); // Stream URL is set here
            }
        } else {
            // Without a live service the current track recorded in the playlist is shared, if any.
            if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
                AudioItem audioItem = mPlaylist.getCurrentItem();

                audioText = getShareTextForItem(audioItem);
            }
        }
        // Falls back to the activity title looked up by mActivityIndex.
        if (audioText.length() == 0) {
            String activityTitle = ActionBarUtils.getActivityTitleFromIndex(
                    this, mActivityIndex, R.array.activity_000_titles);

            audioText = getString(R.string.listening_to, activityTitle);
        }

        // Create the send intent
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        // Set the type
        intent.setType("text/plain");

        // Add the message
        intent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);

        return intent;
    }

    /**
     * Formats an item as title followed by "(artist, album, date)", leaving out missing parts and
     * dropping the parentheses when all three are missing; podcast and live items also get their
     * file URL, and an item without title shares its file URL alone. Example: title "Intro",
     * artist "Band", no album, date "2001" gives "Intro (Band, 2001)".
     */
    private String getShareTextForItem(final AudioItem audioItem) {
        String audioText = "";

        if (audioItem != null) {
            String title = audioItem.getTitle();

            if (title != null && title.length() > 0) {
                // Set audioText to item title
                audioText = title;

                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);

                if (haveArtist || haveAlbum || haveDate) {
                    audioText += " (";

                    // Separators are only added between present parts, so there is never a leading
                    // or trailing comma inside the parentheses.
                    if (haveArtist) {
                        audioText += artist;

                        if (haveAlbum) {
                            audioText += ", ";
                            audioText += album;
                        }
                        if (haveDate) {
                            audioText += ", ";

                            if (!isInPodcastMode()) {
                                audioText += date;
                            } else {
                                // In podcast mode the stored date string is parsed and shown as an
                                // abbreviated localized date instead of the raw text.
                                Date d = DateHelper.parseDate(date);
                                audioText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            audioText += album;

                            if (haveDate) {
                                audioText += ", ";

                                if (!isInPodcastMode()) {
                                    audioText += date;
                                } else {
                                    Date d = DateHelper.parseDate(date);
                                    audioText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else {
                            if (haveDate) {
                                if (!isInPodcastMode()) {
                                    audioText += date;
                                } else {
                                    Date d = DateHelper.parseDate(date);
                                    audioText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                    }

                    audioText += ")";
                }
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }

                    audioText += audioItem.getFile(); // Stream URL is set here
                }
            } else {
                // No title; use the file uri of the item
                if (audioItem.getFile() != null && audioItem.getFile().length() > 0) {
                    audioText = audioItem.getFile();
                }
            }
        }

        // The result is always wrapped in the listening_to template, even when no part was found.
        audioText = getString(R.string.listening_to, audioText);

        return audioText;
    }

    /**
     * Checks the preconditions for setting a track as a system sound (writable storage, a
     * playlist, a valid row, not a live stream, telephony for ringtones) and then hands the item,
     * its asset folder and the RingtoneManager type to SetRingtoneService, which does the copying
     * and setting.
     */
    private void setAsRingtone(final int position, final int requestedType) {
        if (!isExternalStorageWriteable()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(requestedType)), Toast.LENGTH_LONG).show();
            return;
        }

        String folder = null;

        if (mPlaylist != null) {
            folder = mPlaylist.getFolder();

            AudioItem audioItem = null;

            // isValidTrack keeps out-of-range positions, such as a -1 from a reset pending
            // request, from reaching getItem.
            if (mPlaylist.isValidTrack(position)) {
                audioItem = mPlaylist.getItem(position);
            }

            if (audioItem != null) {
                if (audioItem.getTrackType().isShoutcast()) {               // item is shoutcast
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(requestedType)), Toast.LENGTH_LONG).show();

                } else {                                                    // item is not shoutcast
                    // Ringtones need telephony hardware; notification and alarm sounds are allowed
                    // on any device.
                    if (!isPhone() && requestedType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneServiceIntent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneServiceIntent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_FOLDER", folder);
                        setRingtoneServiceIntent.putExtra("org.velreria.app07.SetRingtoneService.RINGTONE_TYPE", requestedType);

                        startService(setRingtoneServiceIntent);
                    }
                }
            } else {                                              // (audioItem == null)
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {                                                                                        // mPlaylist == null
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writing system settings needs explicit user approval from API 23 on; earlier versions grant
     * it with the manifest.
     */
    private boolean canModifySystemSettings() {
        boolean canModifySettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModifySettings = Settings.System.canWrite(this);
        }

        return canModifySettings;
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen; OK
     * launches it for this package and the answer arrives in onActivityResult, while Cancel, back
     * or any other button clears the pending request.
     */
    private void askToModifySystemSettings(final int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showMessageOKCancel(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:org.velreria.app07"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);

                                break;
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. Already granted runs
     * setAsRingtone at once; otherwise the system request is made, after an explanation dialog if
     * the platform says one is due, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestWriteExternalStoragePermission(final int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; request the permission once the user acknowledges it
                String message = getString(R.string.file_save_permission_request);

                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is used as request code so
                                        // onRequestPermissionsResult can switch on it and map it
                                        // back to a RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio25108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestType);
                                        break;
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Maps each request code to its RingtoneManager type; unknown codes do nothing but
                // still clear the pending request.
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending request is cleared here because no callback follows when the permission
            // was already granted.
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Only request codes and results come back from the system, so the row comes from
     * mPermissionRequestPosition; the pending request is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * After the user returns from the write-settings screen, continues with the storage-permission
     * step when the app may now write settings and a request is pending; otherwise drops the
     * request.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            } else {
                // Make sure mPermissionRequestType and mPermissionRequestPosition are reset
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Localized name of a RingtoneManager type for toasts; any other value throws, so callers must
     * only pass the alarm, notification or ringtone constants.
     */
    private String getRingtoneTypeAsString(final int type) {
        String asString;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                asString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                asString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                asString = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return asString;
    }

    /**
     * A read-only mount still counts as readable.
     */
    private static boolean isExternalStorageReadable() {
    /* Checks if external storage is available for read */
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Only a read-write mount counts as writable.
     */
    private static boolean isExternalStorageWriteable() {
    /* Checks if external storage is available to read and write */
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /** Called when the activity is about to become visible. */
    @Override
    protected void onStart() {
        // Binding comes first; attachSeekBar runs before the connection is made and shows the
        // idle, disabled bar until onServiceConnected attaches it again.
        super.onStart();

        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        bindToAudioService();
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();
        attachSeekBar();
    }

    /** Called when the activity is no longer visible. */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the reconcile task, unbinds, unregisters the receivers and drops the cached title and
        // seek bar views, so broadcasts stop touching the UI while it is hidden.
        super.onStop();

        if (mPlaylistIsExpandable && !Audio25108_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        unbindFromAudioService();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();
        // Clearing these forces setStatusText and attachSeekBar to look the views up again after
        // the next start.
        mTitle = null;
        mSeekBar = null;
        stopProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playlist state are stored on every pause so initializeList can
        // restore them.
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change rather than
        // finished.
        mOrientationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter on first call, or hands the current playlist to the existing one,
     * restores the saved scroll position and then starts any pending autoplay, which needs both a
     * playlist and a connected service; otherwise onServiceConnected handles it.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                // Both adapters get this activity as item-click and context-menu listener; the
                // podcast adapter also receives the cache service, which may still be null.
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio25108));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio25108));
            }
        } else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);

                    if (mAudioCacheService != null) {
                        adapter.setAudioCache(mAudioCacheService);
                    }
                }
            } else {
                AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
        }

        // Restores the scroll position saved by saveListPositionToPrefs whenever the list is
        // bound.
        setListPositionFromPrefs();

        if (mPlaylist != null && mService != null) {
            if (mAutoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped or paused on another playlist,
                // so an ongoing playback is never interrupted; the request is dropped either way.
                // Example: service playing another playlist leaves it playing and resets
                // mAutoPlayTrack to -1.
                boolean sameIds = (mPlaylist.hasSameIds(mService.getPlaylist()));

                if ((mService.isStopped()) ||
                    (mService.isPaused() && !sameIds)) {
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
            } else if (mAutoplayFirstTrack) {
                boolean sameIds = (mPlaylist.hasSameIds(mService.getPlaylist()));

                if ((mService.isStopped()) ||
                    (mService.isPaused() && !sameIds)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the autoplay flag is left as it is.
                return;
            }

            mAutoplayFirstTrack = false;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Chooses the music or sound board preference file; with isInAudioMode fixed to true this is
     * always the audio file.
     */
    private SharedPreferences getPreferences() {
        String prefsName = ((isInAudioMode()) ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME);

        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Class name stored in the playlist so it can be traced back to the activity that owns it.
     */
    private String getActivityClassNameForPlaylist() {
        return ((isInPodcastMode()) ? "org.velreria.app07.Audio25108" : this.getClass().getName());
    }

    /**
     * Asks the manager service to load the playlist from the summary file if it is not older than
     * maxAgeMillisecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final String summaryCacheFile = "Audio25108_playlist.json";
        final Intent expandPlaylistServiceIntent = new Intent("org.velreria.app07.Audio25108.PlaylistManager.action.LOAD", null, this, Audio25108_PlaylistManager.class);

        expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", summaryCacheFile);
        expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(expandPlaylistServiceIntent);
    }

    /**
     * A device without a TelephonyManager is treated as a phone, so only an explicit
     * PHONE_TYPE_NONE hides the ringtone entry.
     */
    private boolean isPhone() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. In podcast mode a tap
     * opens this activity on the tapped track after an interstitial; otherwise it plays the track
     * and records a Play event.
     */
    @Override
    public void itemClicked(final int position) {
        if (position < 0) {
            return;
        }

        if (isInPodcastMode()) {
            Intent intent = new Intent(this, Audio25108.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // The playlist is passed through the manager's static slot because the new instance
            // reads it from there.
            Audio25108_PlaylistManager.setPlaylist(mPlaylist);

            AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
            return;
        }

        playTrack(position);

        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25108", null);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (mService != null) {
                        // The service is handed this playlist before each play, so the play button
                        // always plays this screen's list from its current track.
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);

                        final Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                        intent.putExtra("org.velreria.app07.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist.getCurrentTrack() : 0));
                        intent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);
                        startService(intent);

                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25108", null);
                    }
                    break;
                case R.id.pause:
                    if (mService != null) {
                        startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (mService != null) {
                        startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // isSamePlaylist implies a bound service, so the service is told to rewind;
                    // otherwise only the local cursor moves and the rows redraw to show it.
                    if (isSamePlaylist()) {                                                                                // Service handles rewind
                        startService(new Intent(mService.getRewindAction(), null, this, mService.getClass()));
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.goToPreviousTrack();

                            final RecyclerView.Adapter adapter = mRecyclerView.getAdapter(); // Update indicator
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Same split as prev: the service skips when it plays this list, otherwise the
                    // local cursor advances as a manual step.
                    if (isSamePlaylist()) {                                                                                // Service handles skip
                        startService(new Intent(mService.getSkipAction(), null, this, mService.getClass()));
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

                            final RecyclerView.Adapter adapter = mRecyclerView.getAdapter(); // Update indicator
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between the two modes and announces the new one
                    // in a toast.
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    cycleRepeatMode();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts the playlist into the manager's static slot and asks the manager service to write it to
     * the summary file; completion is announced as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final String summaryCacheFile = "Audio25108_playlist.json";
        final Intent expandPlaylistServiceIntent = new Intent("org.velreria.app07.Audio25108.PlaylistManager.action.SAVE", null, this, Audio25108_PlaylistManager.class);

        expandPlaylistServiceIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", summaryCacheFile);
        Audio25108_PlaylistManager.setPlaylist(mPlaylist);

        startService(expandPlaylistServiceIntent);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The lookup item is saved only while a lookup is pending; its presence is what reopens
        // the lookup after recreation.
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The dialog's scroll position is captured only while the dialog is showing; otherwise the
        // last stored value is kept.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Re-expands or reloads an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Only for expandable playlists and only when interstitial ads are enabled: an earlier
        // expansion is redone, while a saved playlist is reloaded if not older than 24 hours.
        super.onRestart();

        if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled()) {
            PlaylistManagerStatus status = Audio25108_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Picks the menu for the active mode; the fixed mode methods select the music menu here.
        inflater.inflate(isInMusicMode() ? R.menu.audio_list_options_menu :
                         (isInRadioMode() ? R.menu.radio_list_options_menu :
                          (isInPodcastMode() ? R.menu.podcast_list_options_menu :
                           R.menu.soundboard_list_options_menu)), menu);

        // The share item is pinned to the toolbar with its icon when sharing is enabled and
        // removed otherwise.
        if (bOptionsMenuShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for refreshable playlists and replays a spinner request made
        // before the menu existed.
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);

            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // Preferences are offered in podcast mode or when global preferences are enabled.
        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }                                                  // onCreateOptionsMenu

    /**
     * Checks the radio items that match the current modes every time the menu opens; sound board
     * mode has no all-tracks repeat, and podcast mode only shows goto-current-track when the
     * service plays this list.
     */
    @Override
    public boolean onPrepareOptionsMenu(final android.view.Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleTempMenuItem = menu.findItem(R.id.shuffle_mode);

            if (shuffleTempMenuItem != null) {
                SubMenu shuffleSubMenu = shuffleTempMenuItem.getSubMenu();

                if (shuffleSubMenu != null) {
                    MenuItem shuffleItem = shuffleSubMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);

                    if (shuffleItem != null) {
                        shuffleItem.setChecked(true);
                    }
                }
            }

            MenuItem repeatTempMenuItem = menu.findItem(R.id.repeat_mode);

            if (repeatTempMenuItem != null) {
                SubMenu repeatSubMenu = repeatTempMenuItem.getSubMenu();

                if (repeatSubMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    MenuItem repeatItem;

                    switch (repeatMode) {
                        case ONE_TRACK:
                            repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                            break;
                        case ALL_TRACKS:
                            repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                            break;
                        default:
                            repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                            break;
                    }

                    if (repeatItem != null) {
                        repeatItem.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            MenuItem repeatTempMenuItem = menu.findItem(R.id.repeat_mode);

            if (repeatTempMenuItem != null) {
                SubMenu repeatSubMenu = repeatTempMenuItem.getSubMenu();

                if (repeatSubMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    MenuItem repeatItem;

                    switch (repeatMode) {
                        case ONE_TRACK:
                            repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                            break;
                        default:
                            repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                            break;
                    }

                    if (repeatItem != null) {
                        repeatItem.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

            if (gotoCurrentTrackItem != null) {
                boolean isEnabled = false;

                if (mPlaylist != null && mService != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();

                    if (isSamePlaylist && currentTrack != -1) {
                        isEnabled = true;
                    }
                }

                gotoCurrentTrackItem.setVisible(isEnabled);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }                                            // onPrepareOptionsMenu

    /**
     * Handles menu choices; unhandled ones, and the shuffle items on purpose, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Goto-current-track reopens this activity on the playing track, only in podcast
                // mode and only when the service holds this playlist.
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();

                    if (isSamePlaylist && currentTrack != -1) {
                        Intent gotoCurrentTrackIntent = new Intent(this, Audio25108.class);
                        gotoCurrentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoCurrentTrackIntent.putExtra("TRACK_INDEX", currentTrack);

                        Audio25108_PlaylistManager.setPlaylist(mPlaylist);

                        startActivity(gotoCurrentTrackIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list can return to it.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio25108", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                break;
            case R.id.share:
                intent = createShareIntent();
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:                                                         // is audio mode
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                // Reported as unhandled after being applied, so the superclass also sees the
                // choice.
                handled = false;
                break;
            case R.id.shuffle_mode_on:                                                          // is audio mode
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they are passed on unhandled.
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:                                                       // is audio mode
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:                                                          // is audio mode
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (mService != null) {
                    final Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            // If we didn't handle it, let other handlers run
            return (super.onOptionsItemSelected(item) ? true : false);
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Activity used for playback; in podcast mode the class is looked up by name and falls back to
     * this class.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app07.Audio25108");
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
                return Audio25108.class;
            }
        } else {
            return Audio25108.class;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resets the seek bar and counter to the start, finding the seek bar again if onStop dropped
     * it.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Fixed mode answers: audio and music true, sound board, podcast and radio false, so the
     * music-mode branches run throughout this activity.
     */
    private boolean isInAudioMode() {
        return true;
    }

    private boolean isInSoundBoardMode() {
        return false;
    }

    private boolean isInMusicMode() {
        return true;
    }

    private boolean isInPodcastMode() {
        return false;
    }

    private boolean isInRadioMode() {
        return false;
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode in a toast.
     */
    private void cycleRepeatMode() {
        RepeatMode repeatMode = getRepeatMode();
        RepeatMode newRepeatMode;
        String toastMsg;

        switch (repeatMode) {
            case OFF:
                newRepeatMode = RepeatMode.ONE_TRACK;
                toastMsg = getString(R.string.repeating_current_song);
                break;
            case ONE_TRACK:
                newRepeatMode = RepeatMode.ALL_TRACKS;
                toastMsg = getString(R.string.repeating_all_songs);
                break;
            case ALL_TRACKS:
                newRepeatMode = RepeatMode.OFF;
                toastMsg = getString(R.string.repeat_is_off);

                setRepeatMode(newRepeatMode, toastMsg);
                return;
            default:
                return;
        }
        setRepeatMode(newRepeatMode, toastMsg);
    }

    /**
     * Audio mode advances automatically to the next track; sound board mode waits for the user.
     */
    private PlaybackMode getPlaybackMode() {
        return (isInAudioMode()) ? PlaybackMode.AUTOMATIC : PlaybackMode.MANUAL;
    }

    /**
     * A missing key yields SEQUENTIAL; valueOf throws if the stored text is not a PlaylistMode
     * name.
     */
    private PlaylistMode getPlaylistModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        PlaylistMode playlistMode = null;

        if (prefs != null) {
            playlistMode = PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }

        return playlistMode;
    }

    /**
     * A missing key yields OFF; valueOf throws if the stored text is not a RepeatMode name.
     */
    private RepeatMode getRepeatModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private void savePlaylistModeToPrefs(final PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so the mode is stored before any later read.
                ed.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(final RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
    }

    /**
     * Music mode reads the stored mode; the fallbacks to the playlist, the service and SEQUENTIAL
     * only apply when no preferences object is available.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = (isInMusicMode()) ? getPlaylistModeFromPrefs() : PlaylistMode.SEQUENTIAL;

        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private RepeatMode getRepeatMode() {
        // Radio and podcast modes never repeat.
        if (isInRadioMode() || isInPodcastMode()) {
            return RepeatMode.OFF;
        }

        RepeatMode repeatMode = getRepeatModeFromPrefs();

        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.getRepeatMode();
            } else if (mService != null) {
                repeatMode = mService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to both the local and the service playlist, giving them the same shuffle
     * order, then updates the indicator, stores the mode and shows the optional toast.
     */
    private void setPlaylistMode(final PlaylistMode playlistModeValue, final String toastMsg) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistModeValue);
                if (playlistModeValue == PlaylistMode.SHUFFLE) {
                    // A fresh shuffle order is drawn every time shuffle is switched on.
                    mPlaylist.shuffleSequence();
                }
            }
            if (mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistModeValue);
                    if (playlistModeValue == PlaylistMode.SHUFFLE) {
                        // Use the same shuffle sequence of mPlaylist on the service playlist
                        if (mPlaylist == null ? true : !servicePlaylist.copySequence(mPlaylist)) {
                            // If copying the sequence fails, then shuffle it
                            servicePlaylist.shuffleSequence();
                        }
                    }
                }
            }

            setShuffleIndicator(playlistModeValue);
            savePlaylistModeToPrefs(playlistModeValue);

            if (toastMsg != null && toastMsg.length() > 0) {
                statusToast(toastMsg);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistModeValue);
            }
            if (mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistModeValue);
                }
            }

            savePlaylistModeToPrefs(playlistModeValue);

            if (toastMsg != null && toastMsg.length() > 0) {
                statusToast(toastMsg);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
     * it and shows the optional toast.
     */
    private void setRepeatMode(final RepeatMode repeatModeValue, final String toastMsg) {
        if (mService != null) {
            mService.setRepeatMode(repeatModeValue);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatModeValue);
        }

        setRepeatIndicator(repeatModeValue);
        saveRepeatModeToPrefs(repeatModeValue);

        if (toastMsg != null && toastMsg.length() > 0) {
            statusToast(toastMsg);
        }
    }

    /**
     * getPreferences(0) is the activity's own per-class preference file, not the mode-specific
     * file returned by the no-argument getPreferences; a missing index scrolls to the top.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            // The first completely visible row is saved; an empty list gives NO_POSITION, which
            // becomes 0.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    // Player state and current track are stored next to the scroll position
                    // whenever a playlist exists.
                    if (mPlaylist != null) {
                        ed.putString("playerState", mPlaylist.getPlayerState().name());
                        ed.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Inserts the banner again once the delayed ad load finishes.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdManager.insertBannerAd(this, adLayout, false);
    }

    /**
     * -1 means no swatch colour is available and leaves the background unchanged.
     */
    private void setMediaControlsBackgroundColor(final int color) {
        if (color != -1) {
            this.mediaControlsBackgroundColor = color;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Picks the control tint: -1 takes the toolbar theme's primary text colour when a theme is
     * found and keeps the previous tint otherwise. The disabled tint derived from it is used for
     * the inactive shuffle and repeat indicators.
     */
    private void setMediaControlColors(final int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            Context context;

            if (themeId != 0) {
                context = ThemeUtils.getThemedContext(this, themeId);
                this.mediaControlsColor = ThemeUtils.getTextColorPrimary(context);
            }
        } else {
            this.mediaControlsColor = color;
        }

        // Without a toolbar theme the disabled tint equals the enabled one.
        this.mediaControlsColorDisabled = mediaControlsColor;

        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeId);
            this.mediaControlsColorDisabled = ThemeUtils.getDisabledColor(context, this.mediaControlsColor);
        }

        ImageView play = findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(mediaControlsColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(mediaControlsColor);
        }

        ImageView prev = findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(mediaControlsColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int controlsColor) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(controlsColor);
    }                                                                                                       // onToolbarSwatchReady

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared ParentCheck.
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the text even while the title view is missing, so later comparisons with the
     * placeholder and the saved state still see it.
     */
    private void setStatusText(final String status) {
        mStatusText = status;

        if (mTitle == null) {
            mTitle = findViewById(R.id.track_title);
        }

        if (mTitle != null) {
            mTitle.setText(status);
        }
    }

    private void setTimeCurrent(final String timeCurrent) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }

        if (mTimeCurrent != null) {
            mTimeCurrent.setText(timeCurrent);
        }
    }

    private void setTimeTotal(final String timeTotal) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }

        if (mTimeTotal != null) {
            mTimeTotal.setText(timeTotal);
        }
    }

    /**
     * Reconciles a new playlist with the service. If the service list has different ids, only the
     * hand-over at the end runs; if it matches but differs apart from player state, the service's
     * current index is reused when it still points at the service's current item, otherwise that
     * item is searched by identity and then by file. Example: stale index, current item with file
     * F found at index 5 of the new list gives setCurrentTrack(5).
     */
    private void synchronizeWithService(final Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist serviceList = mService.getPlaylist();

            if (serviceList != null) {
                Playlist.logOutGuts(playlist, serviceList);

                if (!serviceList.equalsIgnorePlayerState(mPlaylist)) {
                    if (!serviceList.hasSameIds(playlist)) {
                        return;
                    }

                    int serviceTrack = serviceList.getCurrentTrack();

                    if (serviceTrack == -1 || !AudioItem.haveSameFile(serviceList.getItem(serviceTrack), mService.getCurrentItem())) {
                        AudioItem currentItem = mService.getCurrentItem();

                        if (currentItem != null) {
                            serviceTrack = playlist.find(currentItem);

                            if (serviceTrack == -1) {
                                serviceTrack = playlist.findByFile(currentItem.getFile());
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }

                    // isValidTrack rejects -1, so a track that cannot be found leaves the
                    // playlist's own current track unchanged.
                    if (playlist.isValidTrack(serviceTrack)) {
                        playlist.setCurrentTrack(serviceTrack);
                    }
                }

                // The player state is copied whenever the service has a playlist, so the rows show
                // playing or paused correctly.
                playlist.setPlayerState(mService.getState());
            }

            // The service is always handed the playlist afterwards, whether or not its list
            // matched.
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Registers lazily; repeated calls while registered do nothing.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app07.SetRingtoneService.RINGTONE_SET");

            filter.addAction("org.velreria.app07.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();

            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
    }

    private void unregisterSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app07.Audio25108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app07.Audio25108.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();

            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if needed; the START intent carries
     * the player type, and mConnection completes the setup.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;

            final Intent intent = new Intent("org.velreria.app07.audio.action.START", null, this, AudioService.class);
            intent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);

            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Connects the seek bar to the service. Without a service or with another playlist playing the
     * bar is disabled and reset to the no-track state; otherwise it shows the service's duration,
     * position and title, starts the one-second ticker while playing and forwards user drags as
     * seeks.
     */
    private void attachSeekBar() {
        mSeekBar = findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            // mService is checked before isSamePlaylist so the reset also covers the time before
            // the service connects.
            if (mService == null || !isSamePlaylist()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));

                stopTimeBlink();

                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                mSeekBar.setEnabled(true);
                if (mService.isAlive()) {
                    // Duration and positions share milliseconds, so progress maps directly onto
                    // the bar.
                    mSeekBar.setMax(mService.getDuration());

                    // The title is refreshed from the service only when it is missing or still
                    // shows the placeholder, so an error message shown meanwhile is kept.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    int counter = mService.getCurrentPosition();

                    // -1 means the service does not know its position yet, shown as 0:00.
                    if (counter != -1) {
                        mSeekBar.setProgress(counter);
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    counter = mService.getDuration();

                    if (counter != -1) {
                        setTimeTotal(formatCounterString(counter));
                    } else {
                        setTimeTotal(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        // Starts the ticker; onEverySecond reposts itself only while the service
                        // is playing.
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // User drags seek only while the service still holds this playlist, but the
                // counter always follows the thumb.
                mSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && mService != null) {
                                    if (isSamePlaylist()) {
                                        mService.seekTo(progress);
                                    }
                                    setTimeCurrent(formatCounterString(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // User touches the SeekBar slider
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // User releases the SeekBar slider
                            }
                        });

                updatePlayPauseMediaButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Radio-mode variant of attachSeekBar: only the counter and title are updated, with the same
     * one-second ticker.
     */
    private void attachCurrentTime() {
        if (isInRadioMode()) {
            if (mService != null && isSamePlaylist()) {
                if (mService.isAlive()) {
                    if (mTitle == null) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    int counter = mService.getCurrentPosition();

                    if (counter != -1) {
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying() && mTimeCurrent != null) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                updatePlayPauseMediaButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause only appears when playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseMediaButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service is bound and holds a playlist with the same ids as this screen's.
     */
    private boolean isSamePlaylist() {
        return (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist()));
    }

    /**
     * Looks for a running service with the given class name; an empty or null name is never
     * running.
     */
    private boolean isServiceRunning(final String className) {
        if (className != null && !"".equals(className)) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs about once per second while playing: moves the seek bar or, in radio mode, only the
     * counter, and reposts itself only while the service is still playing, so a pause or stop ends
     * the loop.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int counter = mService.getCurrentPosition();

                    if (counter != -1) {
                        mSeekBar.setProgress(counter);
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        mSeekBar.setProgress(counter);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int counter = mService.getCurrentPosition();

                    if (counter != -1) {
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    private static String formatCounterString(final int counter) {
        // Positions arrive in milliseconds and are formatted as a counter by MathUtils.
        return MathUtils.formatCounterStringFromMillisecs(counter);
    }

    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Visibility is restored after stopping, so the counter is never left hidden in its off
        // phase.
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blink is given 500 and a runnable that flips the counter between visible and invisible each
     * time it runs.
     */
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                if (blinkOn) {
                    mTimeCurrent.setVisibility(View.VISIBLE);
                } else {
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Filters every action AudioServiceReceiver handles; registered in onStart, unregistered in
     * onStop.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app07.broadcast.STATE_CHANGED");

            filter.addAction("org.velreria.app07.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("org.velreria.app07.broadcast.POSITION_CHANGED");
            filter.addAction("org.velreria.app07.broadcast.TRACK_CHANGED");
            filter.addAction("org.velreria.app07.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();

            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    /**
     * Completes a bind: stores the service, attaches the bar, then reconciles playlists. An empty
     * service gets this playlist; a service playlist with the same playlist id replaces mPlaylist
     * so both share one object and its state. Pending autoplay runs last, once the service can
     * play it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            mService = (AudioService) ((LocalBinder) binder).getService();
            // mBinding is left set until the next unbind clears both flags.
            mBound = true;

            attachSeekBar();

            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // A paused service on this playlist needs the blinking counter again.
            if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else if ((mPlaylist.hasSamePlaylistId(servicePlaylist))) {
                    // Sharing the service's object means the rows see its current track and player
                    // state without further copying.
                    mPlaylist = servicePlaylist; // Use the service's playlist so its state is shown
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());

                    if (isInPodcastMode()) {
                        PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (isInPodcastMode()) {
                    refreshAudioCache();
                }

                // A pending autoplay from the intent wins over autoplay of the first track, and
                // both are cleared afterwards.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                } else if (mAutoplayFirstTrack) {
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Cache service connection: switches the service to this activity's map file, merges the old
     * one, and in podcast mode enables caching for this playlist and gives the adapter the cache
     * before reconciling.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            mAudioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
            mBoundToCache = true;

            // The current map file is set before the old one is merged, so its entries are merged
            // into the current map.
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                if (mService != null) {
                    if (mPlaylist != null) {
                        Playlist servicePlaylist = mService.getPlaylist();

                        if (mPlaylist.hasSameIds(servicePlaylist)) {
                            mService.setUseAudioCache(true);
                        }
                    }
                }

                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }
                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            mBoundToCache = false;
            // On disconnect the podcast adapter loses its cache reference so rows stop asking a
            // service that is gone.
            mAudioCache = null;

            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * Builds the PLAY intent for the audio service: track, player type, playlist id, manager
     * prefix and an optional title, plus a PendingIntent that starts the manager's load of the
     * summary file with maximum age 0.
     */
    static Intent getLoadAndPlayServiceIntent(final Context context, final Playlist playlist, final int playerType, final int trackIndex, final String title) {
        Intent loadAndPlayServiceIntent = new Intent("org.velreria.app07.audio.action.PLAY", null, context, AudioService.class);
        loadAndPlayServiceIntent.putExtra("org.velreria.app07.extra.TRACK_INDEX", trackIndex);
        loadAndPlayServiceIntent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", playerType);

        if (playlist != null) {
            loadAndPlayServiceIntent.putExtra("org.velreria.app07.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }

        loadAndPlayServiceIntent.putExtra("org.velreria.app07.extra.PLAYLIST_MANAGER_PREFIX", Audio25108_PlaylistManager.getPlaylistManagerPrefix());

        if (title != null && !title.isEmpty()) {
            loadAndPlayServiceIntent.putExtra("org.velreria.app07.extra.TITLE", title);
        }

        Intent expandPlaylistServiceIntent = Audio25108_PlaylistManager.getLoadIntent(context, "Audio25108_playlist.json", 0L);

        if (expandPlaylistServiceIntent != null) {
            // A fresh request code from RequestCode keeps this PendingIntent from matching earlier
            // ones, whose extras would otherwise be reused.
            loadAndPlayServiceIntent.putExtra("org.velreria.app07.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCode.getNext(), expandPlaylistServiceIntent, 0));
        }

        return loadAndPlayServiceIntent;
    }

    /**
     * Wraps the PLAY intent for later delivery; callers pass distinct request codes, since
     * PendingIntents that differ only in extras are treated as the same.
     */
    static PendingIntent getPendingLoadAndPlayIntent(final Context context, final Playlist playlist, final int playerType, final int trackIndex, final String title, final int requestCode, final int flags) {
        PendingIntent pendingIntent = null;
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);

        if (intent != null) {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
        }

        return pendingIntent;
    }

    /**
     * Starts the cache service and then binds to it, so it keeps running after unbinding; if
     * already bound, only reselects and merges the map files.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            final Intent intent = new Intent("org.velreria.app07.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (mBoundToCache) {
                AudioCacheService audioCacheService = mAudioCacheService;

                if (audioCacheService != null) {
                    audioCacheService.setCurrentMapFile(CACHE_FILENAME);
                    audioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
                }
            }
        }
    }

    /**
     * Unbinding also covers a bind still pending, and both flags are cleared so the next start
     * binds again.
     */
    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Marks the track as current, looks it up through the adapter, hands this playlist to the
     * service and sends a play intent for it. Nothing is sent when the adapter has no item or no
     * service is bound; the first play binds, later ones reattach the seek bar.
     */
    private void playTrack(final int track) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(track);
        }

        AudioItem audioItem;

        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

            audioItem = (adapter == null ? null : (AudioItem) adapter.getItem(track));
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();

            audioItem = (adapter == null ? null : (AudioItem) adapter.getItem(track));
        }

        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app07.extra.TRACK_INDEX", track);

            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    int seekPosition = mAudioCacheService.getSeek(audioItem.getFile());

                    // In podcast mode playback resumes at the position the cache remembered for
                    // the file.
                    if (seekPosition >= 0) {
                        intent.putExtra("org.velreria.app07.extra.SEEK_TO", seekPosition);
                    }
                }
            }

            startService(intent);
            mTitle = null; // Forces the now playing text to be fetched on attach
            if (!mBound) {
                mBinding = true;
                // Binding with the play intent makes the connection callback attach the bar once
                // the service is up.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }

    /**
     * Streamable unless the file is already streaming, downloading, downloaded or playing; false
     * while the cache service is not bound.
     */
    private boolean canStream(final String canonicalFile) {
        boolean isStreamable = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(canonicalFile);

            isStreamable = (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
        }

        return isStreamable;
    }

    /**
     * Downloadable unless queued, downloading, downloaded or playing; false while the cache
     * service is not bound.
     */
    private boolean canDownload(final String canonicalFile) {
        boolean isDownloadable = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(canonicalFile);

            isDownloadable = (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
        }

        return isDownloadable;
    }

    private boolean isDownloading(final String canonicalFile) {
        boolean isDownloading = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(canonicalFile);

            if (status == CacheItem.Status.DOWNLOADING) {
                isDownloading = true;
            }
        }

        return isDownloading;
    }

    private boolean isDownloadingOrQueued(final String canonicalFile) {
        boolean isDownloadingOrQueued = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(canonicalFile);

            isDownloadingOrQueued = (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
        }

        return isDownloadingOrQueued;
    }

    /**
     * Checks the cache file on disk through the path the cache service resolves; empty names and
     * an unbound service count as missing.
     */
    private boolean cacheFileExists(final String cacheFile) {
        boolean exists = false;

        if (mAudioCacheService != null && cacheFile != null && cacheFile.length() > 0) {
            String filePath = mAudioCacheService.getCacheFilePath(cacheFile);

            exists = ((new File(filePath)).exists());
        }

        return exists;
    }

    /**
     * Starts a new reconcile task each time and keeps it so onStop can cancel it.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Filters every action AudioCacheServiceReceiver handles.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app07.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("org.velreria.app07.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("org.velreria.app07.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("org.velreria.app07.AudioCache.broadcast.DELETED");
            filter.addAction("org.velreria.app07.AudioCache.broadcast.LOADED");
            filter.addAction("org.velreria.app07.AudioCache.broadcast.CANCELLED");
            filter.addAction("org.velreria.app07.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
            }
        }
    }

    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    /**
     * Decodes a context entry: the item id is the row position and the group id the action. Sound
     * actions go through the settings and storage-permission steps; playback actions check that
     * the row is the service's current track of this playlist.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            AudioItem audioItem;

            switch (item.getGroupId()) {
                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled) {
                        // Writing system settings is checked first; the storage permission step
                        // follows directly or after the settings screen returns.
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled) {
                        Intent shareIntent = createShareIntent(position);

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_TRACK_INFO:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);

                        if (audioItem != null) {
                            audioItem.getTrackType().isShoutcast();

                            mGettingTrackInfo = audioItem;
                            // showDialog leads to onPrepareDialog, which starts the metadata
                            // lookup for mGettingTrackInfo.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_STREAM:
                case ID_CONTEXT_MENU_PLAY:
                    // Stream and play both start ordinary playback of the row.
                    playTrack(position);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25108", null);
                    break;
                case ID_CONTEXT_MENU_PAUSE:
                    if (mService != null && mPlaylist != null) {
                        boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrentPosition = mPlaylist.isCurrentTrack(position);

                        if (isSamePlaylist && isCurrentPosition) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            final Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_REWIND:
                    if (mService != null && mPlaylist != null) {
                        boolean changed = false;
                        boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrentPosition = mPlaylist.isCurrentTrack(position);

                        // Rewind on the playing row seeks the service to 0 and clears the
                        // remembered position; on other rows it only clears the remembered
                        // position. The rows redraw when anything changed.
                        if (isSamePlaylist && isCurrentPosition) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            mService.seekTo(0);

                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            }
                            changed = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_STOP:
                    if (mService != null && mPlaylist != null) {
                        boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrentPosition = mPlaylist.isCurrentTrack(position);

                        if (isSamePlaylist && isCurrentPosition) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            final Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);

                        if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            // A fresh request code per use keeps each row's PendingIntent
                            // separate.
                            int requestCode = RequestCode.getNext();
                            PendingIntent loadAndPlayIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, position, audioItem.getTitle(), requestCode, 0);

                            if (loadAndPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // The entry counts as handled even when playback could not be
                                // prepared, after the toast.
                                return true;
                            }

                            // With the cache service bound the download is started directly;
                            // otherwise an intent starts the service with the same URI, autoplay
                            // flag and PendingIntent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(
                                        audioItem.getFile(),
                                        false,
                                        true,
                                        loadAndPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                downloadIntent.putExtra("org.velreria.app07.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("org.velreria.app07.extra.AUTOPLAY_INTENT", loadAndPlayIntent);
                                startService(downloadIntent);
                            }

                            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25108", null);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null && mAudioCacheService != null) {
                        audioItem = mPlaylist.getItem(position);

                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getFile());
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);

                        // Live streams cannot be downloaded; only streaming items of other types
                        // are handled.
                        if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                            } else {
                                final Intent downloadIntent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                downloadIntent.putExtra("org.velreria.app07.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_DELETE:
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(position);

                        if (audioItem != null) {
                            // Deletion goes through the bound cache service if possible, otherwise
                            // through a DELETE intent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            } else {
                                final Intent deleteIntent = new Intent("org.velreria.app07.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Fills the track-info dialog from the stored fields, hiding each heading, separator and text
     * whose value is empty, and restores the scroll position saved before recreation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleText = mTrackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty title falls back to a placeholder so the dialog never has a
                        // blank title line.
                        String text = ((mTrackInfoTitle == null || mTrackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : mTrackInfoTitle);

                        titleText.setText(text);
                    }

                    View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = mTrackInfoView.findViewById(R.id.artist_text);

                    if (mTrackInfoArtist == null || mTrackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(mTrackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumText = mTrackInfoView.findViewById(R.id.album_text);

                    if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(mTrackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearText = mTrackInfoView.findViewById(R.id.year_text);

                    if (mTrackInfoYear == null || mTrackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(mTrackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = mTrackInfoView.findViewById(R.id.shoutcast_text);

                    if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(mTrackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = mTrackInfoView.findViewById(R.id.description_text);

                    if (mTrackInfoDescription == null || mTrackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(mTrackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = mTrackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // The lookup starts whenever the progress dialog is prepared, including when it is
            // shown again after recreation.
            case DIALOG_GETTING_TRACK_INFO:
                getTrackInfo(mGettingTrackInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the managed dialogs: the track-info view dialog, whose buttons clear
     * mShowingTrackInfo so a recreated activity does not reopen it, and the indeterminate progress
     * dialog used during lookups.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                                        .setTitle(R.string.track_info_dialog_title)
                                        .setView(mTrackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                                mShowingTrackInfo = false;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(final DialogInterface dialog) {
                                                mShowingTrackInfo = false;
                                            }
                                        });

                if (builder != null) {
                    dialog = builder.create();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog so it is rebuilt next time.
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * A file is worth a status-page lookup unless it is the last one that failed.
     */
    private boolean canTry7Html(final String file) {
        return (file != null && !file.equals(mLastBad7Html));
    }

    /**
     * Starts the metadata lookup for an item: live streams query their status page through
     * SevenTask, assets read metadata from their file descriptor, and other files from their path.
     * Each path ends by showing the info dialog, and a null item shows an error toast instead.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;

                    SevenTask.Listener metaListener =
                            new SevenTask.Listener() {
                                @Override
                                public void onCompleted(final SevenData sevenData) {
                                    showShoutcastTrackInfo(audioItem, sevenData);
                                }

                                @Override
                                public void onError(final String url, int error) {
                                    // Remember the source so it isn't tried again
                                    if (error == SevenTask.ERROR_NO_STATUS_PAGE || error == SevenTask.ERROR_MALFORMED_URL) {
                                        mLastBad7Html = url;
                                    }
                                }
                            };
                    SevenTask task = new SevenTask(metaListener);

                    mTrackInfoMetadataTask = task;
                    task.execute(new String[]{audioItem.getFile()});
                } else {
                    // A known bad source goes straight to the dialog with empty status data,
                    // without another network attempt.
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }

            } else {
                mGettingTrackInfo = audioItem;

                MediaMetadataTaskCompletedListener listener =
                        new MediaMetadataTaskCompletedListener() {
                            @Override
                            public void onCompleted(final MediaMetadata mediaMetadata) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                mGettingTrackInfo = null;

                                mTrackInfoTitle = audioItem.getTitle();
                                if (mediaMetadata != null) {
                                    mTrackInfoArtist = mediaMetadata.getArtist();
                                    mTrackInfoAlbum = mediaMetadata.getAlbum();
                                    mTrackInfoYear = mediaMetadata.getYear();
                                } else {
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                }
                                mTrackInfoShoutcast = "";
                                mTrackInfoDescription = audioItem.getDescription();
                                mTrackInfoScrollY = 0;
                                mShowingTrackInfo = true;
                                mTrackInfoMetadataTask = null;

                                showDialog(DIALOG_TRACK_INFO);

                                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "MediaMetadata", null);
                            }
                        };

                // Asset paths are relative to the playlist folder, e.g. folder
                // "Audio25108/playlist_241716_57219_25108" and file "a.mp3" give
                // "Audio25108/playlist_241716_57219_25108/a.mp3".
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);

                    mTrackInfoMetadataTask = task;

                    try {
                        String file = audioItem.getFile();
                        String folder = (mPlaylist != null) ? mPlaylist.getFolder() : null;

                        if (folder != null && !"".equals(folder)) {
                            file = folder + "/" + file;
                        }
                        // openFd throws IOException for missing or compressed assets, in which
                        // case the dialog is shown with the title and description only.
                        AssetFileDescriptor afd = getAssets().openFd(file);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;

                        if (mHandler != null) {
                            // Posted so the dialog swap happens on the main thread after the
                            // current call has returned.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    mGettingTrackInfo = null;
                                    mTrackInfoMetadataTask = null;

                                    mTrackInfoTitle = audioItem.getTitle();
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                    mTrackInfoShoutcast = "";
                                    mTrackInfoDescription = audioItem.getDescription();
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);

                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask task = new MediaMetadataTask(listener);

                    mTrackInfoMetadataTask = task;
                    task.execute(new String[]{audioItem.getFile()});
                }
            }
        } else {
            // Without an item no dialog can be shown; the progress dialog is removed and an error
            // toast appears.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String message = getString(R.string.unable_to_get_track_info);

                        Toast.makeText(Audio25108.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Clears the lookup state at once and posts the dialog update to the main thread, because the
     * SevenTask listener may call in from elsewhere.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromSevenData(audioItem, sevenData);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // Records whether the status page was usable, judged by whether the file is
                    // now the last bad one.
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", (canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html"), null);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream: empty data gives only the item title, otherwise
     * the song title is appended to the station title and the description lists online status,
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfoFromSevenData(final AudioItem audioItem, final SevenData sevenData) {
        String description = "";

        // Compared by reference with the shared empty item that getTrackInfo passes for known bad
        // sources.
        if (sevenData == null || sevenData == SevenData.emptyItem()) {
            mTrackInfoTitle = audioItem.getTitle();
        } else {
            String br = System.getProperty("line.separator");

            mTrackInfoTitle = ((sevenData.getSongTitle().length() > 0) ? audioItem.getTitle() + br + br + sevenData.getSongTitle() : audioItem.getTitle());
            description = getString((sevenData.getStreamStatus() != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) + br +
                    getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + br +
                    getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + br +
                    getString(R.string.metadata_bitrate, sevenData.getBitrate());
        }

        mTrackInfoShoutcast = description;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not show a dialog for a
        // destroyed activity.
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }

        mGettingTrackInfo = null;
        mService = null;

        super.onDestroy();
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by the which argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showMessageOKCancel(final String message, final DialogInterface.OnClickListener onOkClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClickListener)
                .setNegativeButton(android.R.string.cancel, onOkClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Collapses the refresh action view and clears any pending start request.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }

        mStartProgressWhenActionReady = false;
    }

    /**
     * Expands the refresh action view when it exists; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Shuffle on uses the enabled tint and off the disabled tint; the icon itself does not change.
     */
    private void setShuffleIndicator(final PlaylistMode playlistMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one uses its own icon; all-tracks and off share the repeat icon and are told apart
     * only by tint.
     */
    private void setRepeatIndicator(final RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast, so rapid mode changes replace the text instead of queueing several
     * toasts.
     */
    private void statusToast(final String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(statusMessage);
                mToast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * Analytics event name derived from the activity type, for example "Audio" gives
     * "audio_event".
     */
    private String getFirebaseActivityTypeEventName() {
        return (ACTIVITY_TYPE.toLowerCase() + "_event");
    }
}
