/*
 * Drives a music-style audio list screen: it builds or loads a Playlist, shows it in a
 * RecyclerView through AudioAdapter or PodcastAdapter, and binds to AudioService to play tracks.
 * Commands leave as startService intents to AudioService, AudioCacheService, SetRingtoneService
 * and Audio25109_PlaylistManager. Results come back as local broadcasts to the inner receivers,
 * which onStart registers and onStop removes along with the service binding. Expandable playlists
 * are loaded from saved JSON or expanded remotely, then handed to the service through
 * synchronizeWithService. The fixed mode methods near the end choose which branches run, and
 * shuffle and repeat choices persist in SharedPreferences.
 */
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.velreria.app07.CacheItem.Status;
import org.velreria.app07.Playlist.AdvanceType;
import org.velreria.app07.Playlist.PlaybackMode;
import org.velreria.app07.Playlist.PlaylistMode;
import org.velreria.app07.Playlist.RepeatMode;

/**
 * Serves as the click and context-menu listener for both adapter types, so a row tap arrives in
 * itemClicked and a long press in createContextMenu, each with the row position as the only handle
 * on the item.
 */
public class Audio25109 extends AndromoActivity implements View.OnClickListener,
    AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {
	
    private static final String TAG = "AudioActivity";
    /**
     * Category label sent with every analytics event from this screen;
     * getFirebaseActivityTypeEventName lowercases it and appends a suffix, giving "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts. A loaded or expanded
     * playlist replaces mPlaylist, keeps the shuffle and repeat modes chosen on this screen, and
     * is synced with the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isEqual ends up true only when the service is bound and either has no playlist
                // or holds one with the same ids as the current mPlaylist. It is computed before
                // mPlaylist is replaced, so the comparison is against the playlist being replaced.
                boolean isEqual = true;

                if (mService == null || (mService.getPlaylist() != null
                        && !mService.getPlaylist().hasSameIds(mPlaylist))) {
                    isEqual = false;
                }

                // Both modes are read before the swap, so any fallback inside getRepeatMode or
                // getPlaylistMode to mPlaylist still sees the old playlist rather than the
                // incoming one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The manager hands the result over through its static accessor, not through the
                // intent; a null result leaves the screen exactly as it was.
                Playlist playlist = Audio25109_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    // Copies the service's current track and player state into the new playlist
                    // when the ids match, so the list highlights what is actually playing.
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    // A loaded playlist is written straight back through the manager's SAVE
                    // action.
                    savePlaylist();

                    // The new object reaches the service only when the service had no playlist or
                    // one with the same ids, so playback of a different playlist is never replaced
                    // by a load on this screen.
                    if (isEqual) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    // Reconnects the seek bar in music mode, or the running clock in radio mode,
                    // to the state of the newly adopted playlist.
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }

                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    // A service that is paused on this same playlist makes the clock start
                    // blinking, matching what the STATE_CHANGED Paused case does.
                    if (mService != null && isSamePlaylist()) {
                        if (mService.getState() == AudioService.State.Paused) {
                            startTimeBlink();
                        }
                    }

                    // The podcast menu shows goto_current_track depending on the playlist, so it
                    // must be rebuilt after a swap.
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: fall back to expanding the remote items from the
                // resource arrays, which ends in a PLAYLIST_EXPANDED or ERROR broadcast.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except nothing is saved here because the
                // EXPAND request already asks the manager to save after expanding, and the refresh
                // progress is stopped at the end.
                boolean isEqual = true;

                if (mService == null || (mService.getPlaylist() != null
                        && !mService.getPlaylist().hasSameIds(mPlaylist))) {
                    isEqual = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio25109_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    if (isEqual) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                // Collapses the refresh action opened by expandRemotePlaylistItems whether or not
                // a playlist came back, so the spinner never stays on after an expand finishes.
                stopProgress();
            } else if ("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("org.velreria.app07.Audio25109.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries the name of a PlaylistManagerStatus constant; valueOf
                // throws IllegalArgumentException if the name is not one of them.
                String strStatus = intent.getStringExtra("org.velreria.app07.PlaylistManager.extra.STATUS");

                if (strStatus != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(strStatus);

                    // Only an expand failure needs UI work, because expanding is the one request
                    // that opened the refresh spinner.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                            // Nothing to do here
                            break;
                        case ERROR_LOADING:
                            // Nothing to do here
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action constant as the group id
     * and the row position as the item id, which is how onContextItemSelected recovers both. An
     * invalid position produces no entries at all.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem item = mPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Track info is offered only in audio mode and only when the playlist actually
                // returned an item for this row.
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Podcast mode needs the bound cache service; without it only the share entry can be
            // added below.
            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    // A remote, non-Shoutcast item not yet in the cache gets the download and
                    // stream entries; every other item, including cached ones and live streams,
                    // goes to the play/pause/stop branch further down.
                    if (item != null && item.isStreaming() && !item.isShoutcast()
                            && !mAudioCacheService.isCached(item.getFile())) {
                        // Download and play
                        if (mDownloadEnabled && canDownload(item.getFile())) {
                            // Download-and-play is hidden while the file is already streaming, but
                            // a plain download can still be started for it.
                            if (mAudioCacheService.getStatus(item.getFile()) != CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            // Download only
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }

                        // Cancel is offered only while the status is DOWNLOADING; a QUEUED item
                        // gets no cancel entry.
                        if (isDownloading(item.getFile())) {
                            // Cancel download
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        // canStream is false while the file is streaming, downloading, downloaded
                        // or playing, so Stream is never offered twice for the same file.
                        if (canStream(item.getFile())) {
                            // Stream
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                        }

                        // A row is current only if the service holds a playlist with the same ids
                        // and this position is that playlist's current track; mService is known to
                        // be non-null after this test.
                        boolean isCurrent = mService != null
                                && mPlaylist.hasSameIds(mService.getPlaylist())
                                && mPlaylist.isCurrentTrack(position);

                        if (isCurrent && mService.isPlaying()) {
                            // Pause
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop needs the service to be playing or paused on this row, and rewind
                        // additionally needs a position above zero. For any other row, rewind
                        // appears when the cache remembers a saved seek above zero.
                        if (isCurrent && (mService.isPlaying() || mService.isPaused())) {
                            // Stop
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

                            if (mService != null && mService.getCurrentPosition() > 0) {
                                // Rewind
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
                            // Rewind a saved position
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean isCurrent = mService != null
                                && mPlaylist.hasSameIds(mService.getPlaylist())
                                && mPlaylist.isCurrentTrack(position);
                        // The player state stored on the playlist, not on the service, decides the
                        // entries. Example: the current row with state Paused gets Play and Stop
                        // but not Pause; a non-current row always gets Play.
                        AudioService.State state = mPlaylist.getPlayerState();

                        if (!isCurrent || state != AudioService.State.Playing) {
                            // Play
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                        }

                        if (isCurrent) {
                            if (state == AudioService.State.Playing
                                    || state == AudioService.State.Preparing) {
                                // Pause
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            }
                        
                            if (state != AudioService.State.Stopped) {
                                // Stop
                                menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            }

                            if (mService != null && mService.getCurrentPosition() > 0) {
                                // Rewind
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
                            // Rewind a saved position
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }

                        // Delete appears only for files the cache service reports as cached.
                        if (item != null && mAudioCacheService.isCached(item.getFile())) {
                            menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (bContextShareEnabled) {
                    // Share
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            } else {
                // The ringtone entry also needs telephony hardware as judged by isPhone;
                // notification and alarm entries depend only on their flags.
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
                    // Share
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts on the controls and the list, but only while the service is
     * playing this same playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isSamePlaylist is false while the service is unbound, so every broadcast is dropped
            // until onServiceConnected has run.
            if (!isSamePlaylist()) {
                // Ignore events that belong to another playlist
                return;
            }
            
            if ("org.velreria.app07.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("org.velreria.app07.extra.STATE");
                
                intent.getIntExtra("org.velreria.app07.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not an AudioService.State
                // name.
                AudioService.State state = AudioService.State.valueOf(strState);

                switch (state) {
                // Stopped: seek bar and clock go to 0:00, Play is shown, and the status line is
                // blanked unless it already shows the no_track message.
                case Stopped:
                    stopSeekBar();
                    updatePlayPauseMediaButtons(false);
                    // Make sure clock is showing the correct time and is solid
                    stopTimeBlink();
                    
                    if (mStatusText != null
                            && !mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }

                    break;
                // Preparing: the now-playing text and Pause appear at once, with seek bar and
                // clock reset to 0:00 until real positions arrive.
                case Preparing:
                    if (mService != null) {
                        setStatusText(mService.getNowPlayingText());
                    }
                    
                    updatePlayPauseMediaButtons(true);
                    // Make sure clock is showing the correct time and is solid
                    stopTimeBlink();

                    if (mSeekBar != null) {
                        mSeekBar.setProgress(0);
                    }
                    
                    setTimeCurrent(INITIAL_COUNTER_STRING);

                    break;
                // Playing: attachSeekBar or attachCurrentTime reads duration and position and
                // starts the once-per-second update loop.
                case Playing:
                    if (isInMusicMode()) {
                        attachSeekBar();
                    } else if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    updatePlayPauseMediaButtons(true);
                    // Make sure clock is showing the correct time and is solid
                    stopTimeBlink();

                    break;
                // Paused: shows Play and makes the clock blink; the update loop stops on its own
                // because onEverySecond reposts only while playing.
                case Paused:
                    updatePlayPauseMediaButtons(false);

                    startTimeBlink();

                    break;
                }

                // Every state change redraws all rows so the adapter can mark the current track
                // with its new state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app07.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in milliseconds, as formatCounterString expects; radio mode has
                // no seek bar, so only the clock is updated there.
                if (mSeekBar != null) {
                    int position = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    
                    mSeekBar.setProgress(position);
                    setTimeCurrent(formatCounterString(position));
                } else if (isInRadioMode()) {
                    int position = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    
                    setTimeCurrent(formatCounterString(position));
                }
            } else if ("org.velreria.app07.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means no track is loaded. Non-empty text is turned into a blank
                // status when the service is already stopped and a title is still shown, which
                // keeps the stopped display blank instead of reviving the old title.
                if (isInAudioMode()) {
                    String text = intent.getStringExtra("org.velreria.app07.extra.NOW_PLAYING_TEXT");
                    String titleText = "";

                    if (text != null && text.length() != 0) {
                        titleText = text;

                        if (mService != null && mService.getState() == AudioService.State.Stopped) {
                            // If we're still showing track text, clear it
                            if (mStatusText != null
                                    && !mStatusText.equals(getString(R.string.no_track))) {
                                // Show stopped
                                titleText = "";
                            }
                        }
                    } else {
                        // Show no track
                        titleText = getString(R.string.no_track);
                    }

                    setStatusText(titleText);
                }
            } else if ("org.velreria.app07.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("org.velreria.app07.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text; an absent message leaves the current
                // status unchanged.
                String errorMessage = intent.getStringExtra("org.velreria.app07.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Active only in podcast mode: redraws rows on cache status changes, tells the user when a
     * file of this playlist was deleted, shows cache errors, and rechecks cached files when a
     * cache map file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInPodcastMode()) {
                return;
            }

            String action = intent.getAction();

            if ("org.velreria.app07.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app07.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "org.velreria.app07.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (mPlaylist != null) {
                        mPlaylist.findByFile(fromUri);
                    }
                }
            } else if ("org.velreria.app07.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");

                // The DELETED broadcast is reported only for a URI that this playlist contains, so
                // deletions from other screens stay silent.
                if (fromUri != null && fromUri.length() > 0) {
                    // Don't need to remove from Playlist, just notify user that the
                    //  downloaded file has been removed
                    if (mPlaylist != null) {
                        int position = mPlaylist.findByFile(fromUri);

                        if (position != -1) {
                            Toast.makeText(Audio25109.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("org.velreria.app07.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("org.velreria.app07.extra.FILENAME");

                // Both the current map file name and the older per-activity name are accepted,
                // matching the merge the cache connection performs on connect.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename
                                .equals("Audio25109_cache.dat"))) {
                    // Re-validates each playlist item against the freshly loaded cache map in the
                    // background before the rows are redrawn.
                    refreshAudioCache();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("org.velreria.app07.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do here
            } else if ("org.velreria.app07.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("org.velreria.app07.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Audio25109.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered between onStart and onStop so SetRingtoneService results are received while the
     * screen is visible; both outcomes are accepted without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app07.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("org.velreria.app07.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Index of this class in R.array.activity_000_classes, looked up once in onCreate; used with
     * activity_000_titles to fetch the screen title for share text. -1 means it has not been
     * looked up.
     */
    int mActivityIndex = -1;

    private SeekBar mSeekBar;
    private TextView mTitle, mTimeCurrent, mTimeTotal;
    private ImageButton mPlayButton, mPauseButton, mStopButton;
    /**
     * Player type sent to AudioService with every playlist handoff and play intent; it is fixed at
     * 0 for this screen.
     */
    private static final int mPlayerType = 0;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem mRefresh;
    /**
     * Tints for the control icons and text; setMediaControlColors replaces both from the toolbar
     * theme or from the toolbar swatch color.
     */
    private int mediaControlsColor = 0xDFFFFFFF;
    private int mediaControlsColorDisabled = 0xDFFFFFFF;
    /**
     * Stored by setMediaControlsBackgroundColor and applied to the music_controls layout.
     */
    private int mediaControlsBackgroundColor;
    protected RecyclerView mRecyclerView;
    /**
     * Set when startProgress runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh action later; it is saved across recreation.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
     * set.
     */
    private boolean mNeedRefreshAction;
    /**
     * mBound turns true in onServiceConnected; mBinding marks a bindService call still waiting, so
     * bindToAudioService does not issue a second one.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * Last URL for which a SevenTask reported no status page or a malformed URL; canTry7Html
     * refuses that URL afterwards, and the value survives recreation in the saved state.
     */
    private volatile String mLastBad7Html;
    private boolean mBindingToCache = false;
    private boolean mBoundToCache = false;
    /**
     * Last text handed to setStatusText, kept even when no title view exists so later code can
     * compare it with the no_track string; saved across recreation.
     */
    private String mStatusText;
    /**
     * True while the track info dialog is on screen; cleared by its OK button or by cancelling it.
     */
    private boolean mShowingTrackInfo;
    /**
     * The metadata lookup in flight; cancelled in onDestroy and when the getting-info progress
     * dialog is cancelled.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so after recreation the
     * managed progress dialog reappears and onPrepareDialog starts the lookup again for this item.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * The mTrackInfo fields feed DIALOG_TRACK_INFO; an empty or null field hides its heading,
     * divider line and text in onPrepareDialog.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and restored after the
     * description is filled in.
     */
    private int mTrackInfoScrollY;
    private View mTrackInfoView;
    /**
     * Static, so one ParentCheck is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean mOrientationChanging;
    /**
     * True when the resource arrays contain expandable items; such playlists go through the
     * manager service and are saved in onStop.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Feature switches for the context and options menu entries; each menu builder and action
     * handler checks its switch.
     */
    private boolean bContextRingtoneEnabled = true;
    private boolean bContextNotificationSoundEnabled = true;
    private boolean bContextAlarmSoundEnabled = true;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;
    /**
     * Static switch that gates the download entries in the podcast context menu.
     */
    private static boolean mDownloadEnabled = true;
    private Playlist mPlaylist;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate clears it, and
     * it is reset after one use.
     */
    private boolean mAutoplayFirstTrack;
    private AudioService mService;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private AudioCacheService mAudioCacheService;
    /**
     * Only cleared when the cache service disconnects.
     */
    private AudioCache mAudioCache;
    /**
     * Cache map file names: when the cache service connects, the old name's map is merged into the
     * current one and deleted.
     */
    private static final String OLD_CACHE_FILENAME = "Audio25109_cache.dat";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Background cache check started by refreshAudioCache and cancelled in onStop.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    /**
     * Pending ringtone request: the REQUEST_* type and the row position, kept while the user
     * passes through the settings screen or the permission prompt; -1 in both means none.
     */
    private int mPermissionRequestType = -1, mPermissionRequestPosition = -1;
    /**
     * These values serve both as the pending request type and as the permission request code, so
     * onRequestPermissionsResult maps the returned code straight to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the write-settings screen; onActivityResult uses it to resume the pending
     * ringtone request.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    
    /**
     * Preference file names: audio-mode screens use the first and sound boards the second, as
     * chosen in getPreferences.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app07.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app07.SoundBoardActivity";
    /**
     * Preference keys holding the PlaylistMode and RepeatMode constant names.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Clock text for a zero or unknown position or duration.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
    private static final String PLAYLIST = "PLAYLIST";
    private static final int EPISODE_ACTIVITY_RESULT = 1;
    /**
     * 86,400,000 ms, that is 24 hours: the maximum age passed to the playlist load, except that
     * onCreate passes 0 while track info is shown or being restored.
     */
    static final long MAX_AGE_MILLISECS = 86400000L;
    private Toast mToast = null;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; each menu entry's item id holds the row position.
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
     * Display rotation captured in onCreate.
     */
    private int mOriginalRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once service and
     * playlist are ready and then reset to -1.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Visibility the clock takes on the next blink run; it flips on every run.
     */
    private boolean blinkOn = false;
    /**
     * Each run flips mTimeCurrent between visible and invisible; startTimeBlink and stopTimeBlink
     * start and stop the Blink that runs it.
     */
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity;
     * task callbacks use it to show or remove dialogs.
     */
    private final Handler mHandler = new Handler();

    /**
     * Polls the service position and writes it to the seek bar and clock, or only the clock in
     * radio mode. It reposts itself a second later only while the service is playing, so the loop
     * ends by itself on pause or stop; a position of -1 shows 0:00.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    final int pos = mService.getCurrentPosition();
                    
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(formatCounterString(pos));
                    } else {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    final int pos = mService.getCurrentPosition();

                    if (pos != -1) {
                        setTimeCurrent(formatCounterString(pos));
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

    /**
     * Streaming is allowed unless the file is already streaming, downloading, downloaded or
     * playing; false whenever the cache service is not bound.
     */
    private boolean canStream(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
    }

    /**
     * Download is allowed unless the file is queued, downloading, downloaded or playing; false
     * whenever the cache service is not bound.
     */
    private boolean canDownload(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
    }

    /**
     * True only for the QUEUED and DOWNLOADING statuses; false when the cache service is not
     * bound.
     */
    private boolean isDownloadingOrQueued(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
    }

    private boolean isDownloading(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        return (mAudioCacheService.getStatus(file) == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Resolves the name to a path through the cache service and checks the file system; null or
     * empty names and an unbound cache service count as missing.
     */
    private boolean cacheFileExists(String file) {
        boolean exists;

        if (mAudioCacheService == null || file == null || file.length() <= 0) {
            exists = false;
        } else {
            String path = mAudioCacheService.getCacheFilePath(file);
            File downloadedFile = new File(path);

            exists = downloadedFile.exists();
        }

        return exists;
    }

    /**
     * Receives the AudioService binder. On connect it reconciles this screen's playlist with the
     * service's, attaches the seek bar or clock, and runs any pending autoplay request.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service returns a LocalBinder, so the cast only works for a binding made in this
            // process.
            LocalBinder localBinder = (LocalBinder) binder;
            mService = (AudioService) localBinder.getService();
            mBound = true;

            // Get seekbar to show current state and start updating it
            attachSeekBar();
            
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // Synchronize player state and UI
            if (mService != null && isSamePlaylist()) {
                if (mService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }

            // A service with no playlist, or an empty one, is handed ours. One with the same
            // playlist id replaces ours, so both sides and the adapter share one object; a
            // different playlist is left alone.
            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Send playlist to AudioService
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else {
                    // Only adopt the service's playlist when it has the same ids
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                        mPlaylist = servicePlaylist;

                        // Synchronize the interface with the service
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
                }

                // Cache statuses can depend on what the service now plays, so they are rechecked
                // after the handoff.
                if (isInPodcastMode()) {
                    refreshAudioCache();
                }

                // A pending AutoPlayTrack takes precedence over autoplay of track 0; both requests
                // are cleared after one use, so a later reconnect does not start playback again.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                } else if (mAutoplayFirstTrack) {
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            // Runs after the playlist handoff so the shuffle and repeat fallbacks can read the
            // adopted playlist or the service.
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears mBound; mService keeps its last value.
            mBound = false;
        }
    };

    /**
     * On connect, switches the cache to audio_cache.dat and folds the old per-activity map into
     * it; in podcast mode it also hands the cache to the adapter and rechecks cached files.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;

            mAudioCacheService = (AudioCacheService) localBinder.getService();
            mBoundToCache = true;
            mAudioCacheService.setCurrentMapFile("audio_cache.dat");
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile("Audio25109_cache.dat");

            if (isInPodcastMode()) {
                // Tell the service to use the audio cache for this playlist
                if (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist())) {
                    mService.setUseAudioCache(true);
                }

                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }

                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the cache from the adapter so rows stop reading a disconnected service.
            mBoundToCache = false;
            mAudioCache = null;

            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setAudioCache(null);
                }
            }
        }
    };

    /* Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in this class is registered through this manager, so broadcasts stay
        // inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio25109_activity_title);
        // Inflates the music controls and wires the buttons; later lookups of play, pause, seek
        // bar and clock views depend on this having run.
        initializeActivity();

        mRecyclerView = findViewById(R.id.recycler);
        // Enables size optimizations
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Looked up only once; the result feeds the share text fallback title.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(
                    this, R.array.activity_000_classes);
        }

        // True when the activity is recreated while the info dialog or the getting-info progress
        // is up; it forces a max age of 0 for the playlist load.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = mShowingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (mGettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");

            // Restored text is pushed into the title view at once, before the service is bound.
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }

            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means the launching intent asked for no track; initializeList or
            // onServiceConnected plays any other value once.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoplayFirstTrack = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio25109_PlaylistManager.isLoadingOrExpanding(this)) {
            // Checks the track types and files arrays for items that must be expanded before the
            // list can be built.
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio25109_track_types, R.array.Audio25109_track_files);

            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;

                // Example: a recreation while the getting-info dialog was up gives
                // loadPlaylist(0); a normal start gives loadPlaylist(86400000).
                long maxAge = (mShowingTrackInfo || restoringTrackInfo ? 0 : MAX_AGE_MILLISECS);
                loadPlaylist(maxAge);
            } else {
                // A playlist without expandable items is built synchronously from the four
                // resource arrays and shown at once, with no manager round trip.
                mPlaylist = new Playlist.Builder(this).setFolder("Audio25109/playlist_241716_57219_25109").setItems(this, R.array.Audio25109_track_files, R.array.Audio25109_track_titles, R.array.Audio25109_track_descriptions, R.array.Audio25109_track_types).setPlaybackMode(getPlaybackMode()).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getActivityClassNameForPlaylist()).build();
                initializeList();
            }
        } else {
            // A fresh start while the manager is busy still needs the expandable flag; after
            // recreation it came from the saved state.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio25109_track_types, R.array.Audio25109_track_files);
            }

            // Reopens the refresh spinner for an expand that is still running, deferred if the
            // menu does not exist yet.
            if (Audio25109_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 means derive the control colors from the toolbar theme.
        setMediaControlColors(-1);
    }

    /**
     * Audio mode plays through the list automatically; other modes wait for the user to pick each
     * track.
     */
    private PlaybackMode getPlaybackMode() {
        PlaybackMode playbackMode;

        if (isInAudioMode()) {
            playbackMode = PlaybackMode.AUTOMATIC;
        } else {
            playbackMode = PlaybackMode.MANUAL;
        }

        return playbackMode;
    }

    /**
     * Music mode reads the saved choice, defaulting to SEQUENTIAL; every other mode is always
     * sequential. The playlist and service fallbacks apply only when the preferences could not be
     * opened.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode;

        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        } else {
            playlistMode = PlaylistMode.SEQUENTIAL;
        }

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

    private PlaylistMode getPlaylistModeFromPrefs() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            // valueOf throws if the stored text is not a PlaylistMode constant name.
            String value = prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());

            playlistMode = PlaylistMode.valueOf(value);
        }

        return playlistMode;
    }

    /**
     * Radio and podcast modes never repeat. Otherwise the saved choice applies, defaulting to OFF,
     * with the playlist and service as fallbacks only when preferences are unavailable.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;

        if (isInRadioMode() || isInPodcastMode()) {
            repeatMode = RepeatMode.OFF;
        } else {
            repeatMode = getRepeatModeFromPrefs();

            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                } else if (mService != null) {
                    repeatMode = mService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private RepeatMode getRepeatModeFromPrefs() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());

            // valueOf throws if the stored text is not a RepeatMode constant name.
            repeatMode = RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    /**
     * Picks the shared preference file by mode. This is distinct from the
     * Activity.getPreferences(int) overload used for the list position, which writes to the
     * activity's own file.
     */
    private SharedPreferences getPreferences() {
        SharedPreferences prefs = getSharedPreferences((isInAudioMode() ? AUDIO_PREFS_NAME
                : SOUNDBOARD_PREFS_NAME), Context.MODE_PRIVATE);
        
        return prefs;
    }

    private void savePlaylistModeToPrefs(PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so the choice is on disk before the next read.
                ed.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(RepeatMode repeatMode) {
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
     * Stores the pending ringtone request and asks the user to open the write-settings screen for
     * this package. The answer continues in onActivityResult; declining or cancelling clears the
     * pending request.
     */
    private void askToModifySystemSettings(final int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // We need the correct system settings permissions to write to System Settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // Targets this app's entry in the write-settings screen through a package
                        // URI.
                        intent.setData(Uri.parse("package:org.velreria.app07"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        };
        
        showMessageOKCancel(getString(R.string.write_settings_permission_request), answerListener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or
     * outside-touch goes to the cancel listener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener answerListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, answerListener);
        builder.setNegativeButton(android.R.string.cancel, answerListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, the stored request moves on to the storage permission
        // step only if writing settings is now allowed; otherwise it is dropped.
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            } else {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so modifying is treated as
     * allowed.
     */
    private boolean canModifySystemSettings() {
        boolean canModify;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModify = Settings.System.canWrite(this);
        } else {
            canModify = true;
        }

        return canModify;
    }

    /**
     * Second step of setting a sound. Without storage permission it shows a rationale dialog when
     * the platform asks for one, or requests directly, using the type as request code. With
     * permission already granted it calls setAsRingtone at once and clears the pending request.
     */
    private void requestWriteExternalStoragePermission(int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, which equals requestType
                                // here because it was just assigned.
                                ActivityCompat.requestPermissions(Audio25109.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                };

                showMessageOKCancel(getString(R.string.file_save_permission_request), answerListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (mPermissionRequestType) {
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

            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * The request code is the REQUEST_* type, so each case maps to a RingtoneManager type and uses
     * the stored row position. A denial or an empty result array sets nothing; the pending request
     * is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhone() {
        boolean isPhone;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        } else {
            isPhone = false;
        }

        return isPhone;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to install this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the main color comes from the toolbar theme's primary text color, left unchanged if
     * the theme attribute is missing; any other value is used as given. A disabled shade derived
     * from it tints the shuffle and repeat icons, the rest use the main color.
     */
    private void setMediaControlColors(int iColor) {
        if (iColor == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            
            if (resId != 0) {
                mediaControlsColor = ThemeUtils.getTextColorPrimary(
                        ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            mediaControlsColor = iColor;
        }

        mediaControlsColorDisabled = mediaControlsColor;

        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        
        if (resId != 0) {
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(
                    ThemeUtils.getThemedContext(this, resId), mediaControlsColor);
        }

        ImageView play = findViewById(R.id.play);
        
        if (play != null) {
            play.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = findViewById(R.id.pause);
        
        if (pause != null) {
            pause.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView title = findViewById(R.id.track_title);
        
        if (title != null) {
            title.setTextColor(mediaControlsColor);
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

    /**
     * A value of -1 leaves the current background untouched.
     */
    private void setMediaControlsBackgroundColor(int iColor) {
        if (iColor != -1) {
            mediaControlsBackgroundColor = iColor;
            
            LinearLayout controls = findViewById(R.id.music_controls);
            
            if (controls != null) {
                controls.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Looks the seek bar up again because onStop drops it. When the service is playing this
     * playlist the bar is enabled with duration, position and total time; otherwise it shows a
     * disabled 0:00 no_track state and the rows are redrawn.
     */
    private void attachSeekBar() {
        mSeekBar = findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);

                // A service that is not alive has no duration or position to show, so only the
                // progress is reset.
                if (mService.isAlive()) {
                    // Show seekbar at the correct progress
                    mSeekBar.setMax(mService.getDuration());

                    // Status text is refreshed from the service only when there is no title view
                    // yet or it still shows no_track, so an error or other message is not
                    // overwritten.
                    if (mTitle == null || mStatusText == null
                            || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }
                    
                    final int pos = mService.getCurrentPosition();

                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(formatCounterString(pos));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    final int dur = mService.getDuration();

                    // -1 means the duration is unknown, shown as 0:00.
                    if (dur != -1) {
                        setTimeTotal(formatCounterString(dur));
                    } else {
                        setTimeTotal(INITIAL_COUNTER_STRING);
                    }

                    // Start updating the seek bar and time
                    if (mService.isPlaying()) {
                        // Starts the onEverySecond loop only while playing; the Playing broadcast
                        // calls this method again later.
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // Allow dragging and show time
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                        if (fromuser && mService != null) {
                            if (isSamePlaylist()) {
                                mService.seekTo(progress);
                            }

                            final int elapsed = progress;
                            setTimeCurrent(formatCounterString(elapsed));
                        }
                    }
                });

                updatePlayPauseMediaButtons(mService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();
                
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Radio counterpart of attachSeekBar: it shows only the elapsed time and runs the update loop
     * on the clock view.
     */
    private void attachCurrentTime() {
        if (isInRadioMode() && mService != null && isSamePlaylist()) {
            if (mService.isAlive()) {
                if (mTitle == null) {
                    setStatusText(mService.getNowPlayingText());
                }
                
                final int pos = mService.getCurrentPosition();
                
                if (pos != -1) {
                    setTimeCurrent(formatCounterString(pos));
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                // Start updating the time
                if (mService.isPlaying() && mTimeCurrent != null) {
                    mTimeCurrent.postDelayed(onEverySecond, 1000);
                }
            } else {
                setTimeCurrent(INITIAL_COUNTER_STRING);
            }

            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any info lookup so its callback does not show dialogs for a destroyed activity.
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }

        mGettingTrackInfo = null;

        // The service keeps running after this activity goes away
        mService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        mOrientationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds through the START action with the player type attached; BIND_AUTO_CREATE creates the
     * service if needed, and mBinding blocks a second bind while the first is pending.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;

            Intent intent = new Intent("org.velreria.app07.audio.action.START", null, this, AudioService.class);

            intent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Also starts the cache service, so it keeps running after this screen unbinds; an already
     * bound cache is only switched to the current map file and merged again.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            Intent intent = new Intent("org.velreria.app07.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile("audio_cache.dat");
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile("Audio25109_cache.dat");
        }
    }

    private void unbindFromAudioService() {
        // A pending bind is unbound too. Both flags are reset, so the next onStart binds again.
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
            // Cleared so later cache checks treat the service as unavailable.
            mAudioCacheService = null;
        }
    }

    /**
     * Registers once for the service's state, text, position, track and error broadcasts; the null
     * guard prevents a second registration.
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
     * Registers once for the cache service's broadcasts listed in the filter.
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
     * Registers once for the playlist manager's load, save, expand and error broadcasts.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app07.Audio25109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app07.Audio25109.PlaylistManager.broadcast.ERROR");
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
     * Registers once for the ringtone service's result broadcasts.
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

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads the podcast default play mode each time the screen becomes visible.
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding first lets onServiceConnected attach the UI; attachSeekBar below runs with
        // whatever mService holds now and is called again once the binding completes.
        bindToAudioService();

        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        attachSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen is hidden, unless the manager is already
        // saving or expanding it.
        if (mPlaylistIsExpandable && !Audio25109_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        // Undoes everything onStart set up, so a stopped screen neither holds the binding nor
        // receives broadcasts.
        unbindFromAudioService();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();

        // Dropped so the next attachSeekBar and setStatusText look the views up again.
        mTitle = null;
        mSeekBar = null;

        stopProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row, player state and current track each time the screen
        // leaves the foreground.
        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only with interstitial ads enabled: an EXPANDED manager status triggers a new
        // expand, and SAVED a reload with the one-day maximum age.
        if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled()) {
            PlaylistManagerStatus status = Audio25109_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same keys that onCreate reads back; the info dialog's scroll position is read
        // from its live view first.
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts its current track, or track 0 with no
     * playlist. Prev and next go through the service when it plays this playlist and otherwise
     * only move the local current track.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);

                    // Built from the service's own action and class, so the command reaches the
                    // bound instance through onStartCommand.
                    Intent serviceIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());

                    serviceIntent.putExtra("org.velreria.app07.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist
                            .getCurrentTrack() : 0));
                    serviceIntent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);
                    startService(serviceIntent);

                    // Record play event
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(),
                            "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                            "Audio25109", null);
                }
            } else if (id == R.id.pause) {
                if (mService != null) {
                    Intent serviceIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());

                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
                    Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());

                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // isSamePlaylist already proved mService non-null.
                if (isSamePlaylist()) {
                    Intent serviceIntent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                    
                    startService(serviceIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.goToPreviousTrack();
                    
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isSamePlaylist()) {
                    Intent serviceIntent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
                    
                    startService(serviceIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.advanceToNextTrack(AdvanceType.MANUAL);
                    
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; the label is shown as a short toast by
                // setPlaylistMode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * Inflates the menu for the current mode, keeps or removes share and refresh, and stores the
     * refresh item so startProgress can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate((isInMusicMode() ? R.menu.audio_list_options_menu : (isInRadioMode() ? R.menu.radio_list_options_menu : (isInPodcastMode() ? R.menu.podcast_list_options_menu : R.menu.soundboard_list_options_menu))), menu);

        if (bOptionsMenuShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                // Always show the share item on the action bar
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; for others it is removed and
        // mRefresh cleared so startProgress just records the request.
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);

            // Start the progress that was requested before the menu existed
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // The extra flag passed to the base class is true in podcast mode or when global
        // preferences are enabled.
        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes every time
        // the menu opens.
        if (isInMusicMode()) {
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

            if (shuffleMenuItem != null) {
                SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

                if (shuffleSubMenu != null) {
                    PlaylistMode playlistMode = getPlaylistMode();
                    int id;

                    if (playlistMode == PlaylistMode.SEQUENTIAL) {
                        id = R.id.shuffle_mode_off;
                    } else {
                        id = R.id.shuffle_mode_on;
                    }

                    MenuItem item = shuffleSubMenu.findItem(id);

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

            if (repeatMenuItem != null) {
                SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

                if (repeatSubMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    int id;
                    
                    switch (repeatMode) {
                        default:
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                    }

                    MenuItem item = repeatSubMenu.findItem(id);

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            MenuItem menuItem = menu.findItem(R.id.repeat_mode);

            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();

                if (subMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    int id;
                    
                    // Sound boards offer only off and single repeat, so any other mode checks the
                    // off entry.
                    switch (repeatMode) {
                        default:
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                    }

                    MenuItem item = subMenu.findItem(id);

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            // The jump-to-current-track item is visible only when the service plays this playlist
            // and a current track exists.
            MenuItem menuItem = menu.findItem(R.id.goto_current_track);

            if (menuItem != null) {
                boolean enabled = false;

                if (mPlaylist != null && mService != null) {
                    boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();

                    if (hasSamePlaylist && currentTrack != -1) {
                        enabled = true;
                    }
                }

                menuItem.setVisible(enabled);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * In podcast mode it resolves the class by name, falling back to this class if loading fails;
     * both paths yield Audio25109.
     */
    private Class<?> getPlayActivityClass() {
        Class<?> playActivityClass;

        if (isInPodcastMode()) {
            try {
                playActivityClass = Class.forName("org.velreria.app07.Audio25109");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();

                playActivityClass = Audio25109.class;
            }
        } else {
            playActivityClass = Audio25109.class;
        }

        return playActivityClass;
    }

    /**
     * Handled items return true. Shuffle entries, repeat entries without a playlist, and unknown
     * items fall through to the base class, whose answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so the rebuilt list can scroll back to it.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();

                // Log button click for statistics
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh",
                        "Audio25109", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();

                startActivity(shareIntent);
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    Intent prefsIntent = new Intent(this, PodcastPreferences.class);

                    startActivity(prefsIntent);
                    returnValue = true;
                } else {
                    returnValue = false;
                }

                break;
            case R.id.stop:
                if (mService != null) {
                    Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(serviceIntent);
                }

                break;
            case R.id.goto_current_track:
                boolean showingCurrentTrack = false;

                if (isInPodcastMode()) {
                    if (mPlaylist != null && mService != null) {
                        boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        int currentTrack = mPlaylist.getCurrentTrack();

                        if (hasSamePlaylist && currentTrack != -1) {
                            showingCurrentTrack = true;

                            Intent gotoCurrentTrackIntent = new Intent(this, Audio25109.class);

                            // CLEAR_TOP reuses an existing instance of this screen, and the
                            // playlist travels through the manager's static holder rather than the
                            // intent.
                            gotoCurrentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            gotoCurrentTrackIntent.putExtra("TRACK_INDEX", currentTrack);
                            Audio25109_PlaylistManager.setPlaylist(mPlaylist);
                            startActivity(gotoCurrentTrackIntent);
                        }
                    }
                }

                if (!showingCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                returnValue = false;

                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                returnValue = false;

                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    returnValue = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    returnValue = false;
                }

                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    returnValue = false;
                }

                break;
            default:
                returnValue = false;
        }

        if (!returnValue) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set in
        // createContextMenu.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Play and Stream both go through playTrack, which in podcast mode attaches the
                // saved seek position.
                case ID_CONTEXT_MENU_PLAY:
                case ID_CONTEXT_MENU_STREAM:
                    playTrack(position);

                    // Record play event
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(),
                            "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                            "Audio25109", null);
                    break;
                case ID_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only on the service's current track of this playlist; for
                    // any other row nothing is sent.
                    if (mService != null && mPlaylist != null) {
                        boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrent = (hasSamePlaylist && mPlaylist.isCurrentTrack(position));

                        if (isCurrent) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());

                            Intent serviceIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());

                            startService(serviceIntent);
                        }
                    }

                    break;
                case ID_CONTEXT_MENU_STOP:
                    if (mService != null && mPlaylist != null) {
                        boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrent = (hasSamePlaylist && mPlaylist.isCurrentTrack(position));

                        if (isCurrent) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());

                            Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());

                            startService(serviceIntent);
                        }
                    }

                    break;
                case ID_CONTEXT_MENU_REWIND:
                    if (mService != null && mPlaylist != null) {
                        // doAdvise records whether anything was reset: the service position for
                        // the current row, and the cache's saved seek for any row. The list is
                        // redrawn only when something changed.
                        boolean doAdvise = false;
                        boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrent = (hasSamePlaylist && mPlaylist.isCurrentTrack(position));

                        if (isCurrent) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            mService.seekTo(0);

                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            }

                            doAdvise = true;
                        } else {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);

                                doAdvise = true;
                            }
                        }

                        if (doAdvise) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Download-and-play wraps a PLAY intent for this row in a PendingIntent for the
                // cache to fire after downloading. It goes through the bound cache service or, if
                // unbound, a DOWNLOAD intent to start it.
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);

                        if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            int requestCode = RequestCode.getNext();
                            PendingIntent loadAndPlayIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, position, audioItem.getTitle(), requestCode, 0);

                            if (loadAndPlayIntent != null) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true, loadAndPlayIntent);
                                } else {
                                    Intent intent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.velreria.app07.extra.AUTOPLAY", true);
                                    intent.putExtra("org.velreria.app07.extra.AUTOPLAY_INTENT", loadAndPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                // Returns before the play analytics, so a failed start is not
                                // counted as a play.
                                return true;
                            }

                            // Record play event
                            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                    "activity_name", getActivityTitleForAnalytics(),
                                    "action", "Play");
                            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                                    "Audio25109", null);
                        }
                    }

                    break;
                // A plain download uses the same two routes without an autoplay intent.
                case ID_CONTEXT_MENU_DOWNLOAD:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);

                        if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                            } else {
                                Intent intent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                intent.putExtra("org.velreria.app07.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);

                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getFile());
                        }
                    }

                    break;
                case ID_CONTEXT_MENU_DELETE:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);

                        if (audioItem != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            } else {
                                Intent intent = new Intent("org.velreria.app07.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Setting a sound takes two steps: the write-settings permission if missing, then
                // storage permission, after which setAsRingtone runs.
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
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
                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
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
                // Stores the item and shows the progress dialog; onPrepareDialog starts the lookup
                // for mGettingTrackInfo.
                case ID_CONTEXT_MENU_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);

                        if (audioItem != null) {
                            audioItem.getTrackType().isShoutcast();

                            mGettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Requires mounted external storage. Live streams, and ringtones on devices without telephony,
     * are refused with a toast; otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageWriteable()) {
            AudioItem audioItem = null;

            if (mPlaylist != null) {
                if (mPlaylist.isValidTrack(position)) {
                    audioItem = mPlaylist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(
                                Audio25109.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent;
                            
                            intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.getFolder());
                            intent.putExtra("org.velreria.app07.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int type) {
        String asString;
        
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                asString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                asString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                asString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return asString;
    }

    /**
     * Left empty, so the base class's leave-hint handling does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Runs each time a managed dialog is shown. The info dialog is refilled from the mTrackInfo
     * fields, showing each optional section only with non-empty text. The getting-info dialog
     * starts the lookup, which also restarts it after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleText = mTrackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText((mTrackInfoTitle == null || mTrackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : mTrackInfoTitle);
                    }

                    View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = mTrackInfoView.findViewById(R.id.artist_text);

                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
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
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumText = mTrackInfoView.findViewById(R.id.album_text);

                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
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
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearText = mTrackInfoView.findViewById(R.id.year_text);

                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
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
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = mTrackInfoView.findViewById(R.id.shoutcast_text);

                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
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
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = mTrackInfoView.findViewById(R.id.description_text);

                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(mTrackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out, letting the saved offset apply to the full content.
                            final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                getTrackInfo(mGettingTrackInfo);
                break;
            default:
                break;
        }
    }

    /**
     * The info dialog view is inflated once and kept in mTrackInfoView so onPrepareDialog can fill
     * it; its OK button and cancelling both clear mShowingTrackInfo.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(mTrackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mShowingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // showDialog builds a fresh one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pdialog;
                break;
            // DIALOG_LOADING and unknown ids are created by the base class.
            case DIALOG_LOADING:
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * In podcast mode a tap opens the episode screen after an interstitial, passing the playlist
     * through the manager; otherwise it plays the tapped row. Negative positions are ignored.
     */
    @Override
    public void itemClicked(int position) {
        if (position >= 0) {
            if (isInPodcastMode()) {
                Intent intent = new Intent(this, Audio25109.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", position);
                Audio25109_PlaylistManager.setPlaylist(mPlaylist);
                AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
            } else {
                playTrack(position);

                // Record play event
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                        "Audio25109", null);
            }
        }
    }
    
    /**
     * Pause is shown only while playing this playlist. Example: the service playing another
     * playlist gives isPlayingCurrent false, so Play stays visible.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        final boolean isPlayingCurrent = (isPlaying && isSamePlaylist());
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            if (isPlayingCurrent) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            if (isPlayingCurrent) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scans the running services for an exact class name match; null or empty names give false.
     */
    private boolean isServiceRunning(String className) {
        boolean isRunning = false;

        if (className != null && !"".equals(className)) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(info.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        }

        return isRunning;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state and current
     * track in the activity's own preference file.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (mPlaylist != null) {
                        ed.putString("playerState", mPlaylist.getPlayerState().name());
                        ed.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Starts the playlist manager service to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Sends the JSON file name and maximum age; the outcome arrives as PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
        Intent intent = new Intent("org.velreria.app07.Audio25109.PlaylistManager.action.LOAD", null, this,
                Audio25109_PlaylistManager.class);

        intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", "Audio25109_playlist.json");
        intent.putExtra("org.velreria.app07.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Starts the playlist manager service to expand the remote playlist items.
     */
    private void expandRemotePlaylistItems() {
        Intent intent;

        intent = new Intent("org.velreria.app07.Audio25109.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio25109_PlaylistManager.class);

        // Starts from an empty playlist carrying only folder, modes and activity class; the
        // manager fills it from the four resource arrays named below.
        Playlist playlist = new Playlist.Builder(this).setFolder("Audio25109/playlist_241716_57219_25109").setPlaybackMode(getPlaybackMode()).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getActivityClassNameForPlaylist()).build();

        if (playlist != null) {
            Audio25109_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25109_track_files);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25109_track_titles);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25109_track_descriptions);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25109_track_types);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", "Audio25109_playlist.json");
            // Asks the manager to save after expanding, which is why PLAYLIST_EXPANDED does not
            // call savePlaylist.
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app07.Audio25109.PlaylistManager.action.SAVE", null, this, Audio25109_PlaylistManager.class);

        intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", "Audio25109_playlist.json");
        // The manager reads the playlist from its static holder, so it must be set before the
        // service starts.
        Audio25109_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type, playlist id, manager
     * prefix and optional title. It also attaches a PendingIntent for the manager's LOAD request
     * with a maximum age of 0.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex,
            String title) {
        Intent intent = new Intent("org.velreria.app07.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("org.velreria.app07.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", playerType);

        if (playlist != null) {
            intent.putExtra("org.velreria.app07.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }

        intent.putExtra("org.velreria.app07.extra.PLAYLIST_MANAGER_PREFIX",
                Audio25109_PlaylistManager.getPlaylistManagerPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app07.extra.TITLE", title);
        }

        // Lets the service reload the playlist if it was started without it
        Intent loadIntent = Audio25109_PlaylistManager.getLoadIntent(context, "Audio25109_playlist.json", 0L);

        if (loadIntent != null) {
            intent.putExtra("org.velreria.app07.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));
        }

        return intent;
    }

    /**
     * Wraps the load-and-play intent in a service PendingIntent; callers pass a fresh request code
     * so separate rows do not share one PendingIntent.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType,
            int trackIndex, String title, int requestCode, int flags) {
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);

        if (intent != null) {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }

        return null;
    }

    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action when the menu exists; otherwise records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startProgress() {
        final boolean delayed;

        if (mRefresh != null) {
            delayed = false;

            MenuItemCompat.expandActionView(mRefresh);
        } else {
            delayed = true;
        }

        mStartProgressWhenActionReady = delayed;
    }

    /**
     * Always clears the deferred request, so a menu built afterwards does not open the spinner.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }

        mStartProgressWhenActionReady = false;
    }

    /**
     * In audio mode it inflates music_controls into the stub, hiding the stub if nothing was
     * inflated, then makes this activity the click listener of every control button found.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = findViewById(R.id.music_controls);

            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the inflated layout's own id instead of replacing it with an id set
                // on the stub.
                stub.setInflatedId(View.NO_ID);
                
                View view = stub.inflate();

                if (view == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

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

        ImageButton rewindButton = findViewById(R.id.prev);

        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        ImageButton skipButton = findViewById(R.id.next);

        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
    }

    /**
     * Sets both indicators from the same mode lookups the menus use, so buttons and menu agree.
     */
    private void initializeIndicators() {
        PlaylistMode playlistMode;

        playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);

        RepeatMode repeatMode;

        repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    /**
     * Sequential shows the plain icon in the disabled shade; shuffle keeps the icon and uses the
     * main color.
     */
    private void setShuffleIndicator(PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        int color;

        if (shuffleIndicator != null) {
            switch (playlistMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mediaControlsColorDisabled;
                    break;
                case SHUFFLE:
                    color = mediaControlsColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off uses the disabled shade; ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the
     * plain repeat icon in the main color.
     */
    private void setRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        int color;

        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mediaControlsColorDisabled;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mediaControlsColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = mediaControlsColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Music mode updates both playlists, and on shuffle the service playlist copies this one's
     * shuffled order when it can. The choice is then saved and the label toasted. Radio mode skips
     * shuffling and the indicator; other modes change nothing.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String eventLabel) {
        Playlist servicePlaylist = null;

        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);

                if (playlistMode == PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            if (mService != null) {
                servicePlaylist = mService.getPlaylist();
            }

            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);

                if (playlistMode == PlaylistMode.SHUFFLE) {
                    // Use the viewing playlist's sequence when it can be copied
                    if (mPlaylist == null || !servicePlaylist.copySequence(mPlaylist)) {
                        servicePlaylist.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(playlistMode);

            savePlaylistModeToPrefs(playlistMode);

            if (eventLabel != null && eventLabel.length() > 0) {
                statusToast(eventLabel);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            if (mService != null) {
                servicePlaylist = mService.getPlaylist();
            }

            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
            }

            savePlaylistModeToPrefs(playlistMode);

            if (eventLabel != null && eventLabel.length() > 0) {
                statusToast(eventLabel);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, saves it, and
     * toasts the label when one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String eventLabel) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        setRepeatIndicator(repeatMode);

        saveRepeatModeToPrefs(repeatMode);

        if (eventLabel != null && eventLabel.length() > 0) {
            statusToast(eventLabel);
        }
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast text; an
     * unknown mode leaves everything unchanged.
     */
    private void cycleRepeatMode() {
        int id;
        RepeatMode newMode;
        RepeatMode oldMode = getRepeatMode();
        
        switch (oldMode) {
            case OFF:
                newMode = RepeatMode.ONE_TRACK;
                id = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newMode = RepeatMode.ALL_TRACKS;
                id = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                newMode = RepeatMode.OFF;
                id = R.string.repeat_is_off;
                break;
            default:
                return;
        }

        setRepeatMode(newMode, getString(id));
    }

    /**
     * Plays the track that was clicked in the list. Handles both the case where
     * there is already a playlist being played and the new track should be
     * begun immediately and where there isn't currently a playlist being played
     * and playback of this list and the new track should be initiated
     * simultaneously.
     * 
     * @param position
     *            The list index of the clicked track.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;

        if (mPlaylist != null) {
            // The current track is set before the handoff so the service and the list agree on
            // which row plays.
            mPlaylist.setCurrentTrack(position);
        }

        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

            if (adapter != null) {
                audioItem = (AudioItem) adapter.getItem(position);
            }
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();

            if (adapter != null) {
                audioItem = (AudioItem) adapter.getItem(position);
            }
        }

        // Nothing happens without an item at this position or a service object; the play request
        // then goes through onStartCommand.
        if (audioItem != null && mService != null) {
            // Pass the current Playlist to AudioService
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());

            intent.putExtra("org.velreria.app07.extra.TRACK_INDEX", position);

            // A saved seek of zero or more is passed on, so a podcast episode resumes where it
            // stopped.
            if (isInPodcastMode() && mAudioCacheService != null) {
                int seconds = mAudioCacheService.getSeek(audioItem.getFile());

                if (seconds >= 0) {
                    intent.putExtra("org.velreria.app07.extra.SEEK_TO", seconds);
                }
            }

            startService(intent);

            // Forces the title view to be looked up again
            mTitle = null;

            // The play intent doubles as the bind intent when not yet bound; once bound, the seek
            // bar is reattached directly.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }

    /**
     * Aligns the playlist's current track and player state with the service, then makes it the
     * service's playlist. When the service's playlist differs and has other ids, both are left
     * untouched.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);

                // Synchronize this activity's playlist's current track with the
                //  service playlist's
                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (!servicePlaylist.hasSameIds(playlist)) {
                        return;
                    }

                    int serviceCurrentTrackIndex = servicePlaylist.getCurrentTrack();

                    // If the service's playlist index is -1 or points at a different file than the
                    // service's current item, the item is searched in this playlist by object,
                    // then by file. Example: item found at 4 makes track 4 current; not found
                    // gives -1, leaving the current track.
                    if (serviceCurrentTrackIndex == -1
                            || !AudioItem.haveSameFile(servicePlaylist.getItem(serviceCurrentTrackIndex), mService.getCurrentItem())) {
                        // Service's current item doesn't match its playlist's current
                        //  item, so just resolve what the service's current index
                        //  should be
                        AudioItem serviceCurrentItem = mService.getCurrentItem();

                        if (serviceCurrentItem != null) {
                            serviceCurrentTrackIndex = playlist.find(serviceCurrentItem);

                            if (serviceCurrentTrackIndex == -1) {
                                serviceCurrentTrackIndex = playlist.findByFile(serviceCurrentItem.getFile());
                            }
                        } else {
                            serviceCurrentTrackIndex = -1;
                        }
                    }

                    if (playlist.isValidTrack(serviceCurrentTrackIndex)) {
                        playlist.setCurrentTrack(serviceCurrentTrackIndex);
                    }
                }

                // Player state is copied whenever the service has a playlist, even when the tracks
                // already matched.
                playlist.setPlayerState(mService.getState());
            }

            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Starts a new background check each call; the previous task is not tracked once replaced.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * True only when the service is bound and holds a playlist with the same ids as this screen's.
     */
    private boolean isSamePlaylist() {
        return (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist()));
    }

    /**
     * Podcast playlists record the episode screen's class name; others record this class.
     */
    private String getActivityClassNameForPlaylist() {
        String activityClassName;

        if (isInPodcastMode()) {
            activityClassName = "org.velreria.app07.Audio25109";
        } else {
            activityClassName = getClass().getName();
        }

        return activityClassName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25109_activity_title);
    }

    /**
     * Looks the clock view up lazily, so calls before inflation or after views are dropped do
     * nothing.
     */
    private void setTimeCurrent(String strCurrent) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }

        if (mTimeCurrent != null) {
            mTimeCurrent.setText(strCurrent);
        }
    }

    private void setTimeTotal(String strTotal) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }

        if (mTimeTotal != null) {
            mTimeTotal.setText(strTotal);
        }
    }

    /**
     * The text is stored even when no title view exists yet, so later comparisons with no_track
     * still work.
     */
    private void setStatusText(String strText) {
        mStatusText = strText;

        if (mTitle == null) {
            mTitle = findViewById(R.id.track_title);
        }

        if (mTitle != null) {
            mTitle.setText(strText);
        }
    }

    /**
     * Resets the bar and clock to 0:00 without disabling the bar.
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

    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Stops the blink only when the clock view is known, then forces it visible so it is not left
     * hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the service's now-playing text when it is alive, appending the file URL for podcasts
     * and Shoutcast. Otherwise it uses the playlist's current item, and as a last resort the
     * screen title in the listening_to message.
     */
    private Intent createShareIntent() {
        String subject = "";

        if (mService != null && mService.isAlive()) {
            subject = mService.getNowPlayingText();

            if (subject != null && subject.length() > 0 && !subject.equals(getString(R.string.no_track))) {
                subject = getString(R.string.listening_to, subject);
            } else {
                subject = "";
            }

            AudioItem currentItem = mService.getCurrentItem();

            if (currentItem != null && (isInPodcastMode() || currentItem.isShoutcast())) {
                if (subject.length() > 0) {
                    subject = subject + " ";
                }

                subject = subject + currentItem.getFile();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            subject = getShareTextForItem(mPlaylist.getCurrentItem());
        }

        if (subject.length() == 0) {
            String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);

            subject = getString(R.string.listening_to, activityTitle);
        }

        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, subject);

        return share;
    }

    /**
     * Share text for one row; on a missing playlist or item it shows an error toast and returns
     * null.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        int errorId = 0;

        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem != null) {
                String subject = getShareTextForItem(audioItem);

                if (subject.length() == 0) {
                    String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);

                    subject = getString(R.string.listening_to, activityTitle);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
            } else {
                errorId = R.string.error_could_not_get_selected_item;
            }
        } else {
            errorId = R.string.error_no_playlist;
        }

        if (intent == null) {
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
        }

        return intent;
    }

    /**
     * Appends artist, album and date in parentheses after the title. Example: title T, artist A,
     * date D outside podcast mode gives "T (A, D)". Podcasts format the date and append the file
     * URL, an empty title falls back to the file name, and the result is wrapped in listening_to.
     */
    private String getShareTextForItem(AudioItem audioItem) {
        String subject = "";

        if (audioItem != null) {
            subject = audioItem.getTitle();

            if (subject != null && subject.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);

                if (haveArtist || haveAlbum || haveDate) {
                    subject += " (";

                    if (haveArtist) {
                        subject += artist;

                        if (haveAlbum) {
                            subject += ", " + album;
                        }

                        if (haveDate) {
                            if (!isInPodcastMode()) {
                                subject += ", " + date;
                            } else {
                                Date filterDate = DateHelper.parseDate(date);

                                subject += ", " + DateUtils.formatDateTime(this, filterDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (haveAlbum) {
                        subject += album;

                        if (haveDate) {
                            if (!isInPodcastMode()) {
                                subject += ", " + date;
                            } else {
                                Date filterDate = DateHelper.parseDate(date);

                                subject += ", " + DateUtils.formatDateTime(this, filterDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (haveDate) {
                        if (!isInPodcastMode()) {
                            subject += date;
                        } else {
                            Date filterDate = DateHelper.parseDate(date);

                            subject += DateUtils.formatDateTime(this, filterDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    subject += ")";
                }

                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }

                    subject += audioItem.getFile();
                }
            } else {
                String fileName = audioItem.getFile();

                if (fileName != null && fileName.length() > 0) {
                    subject = audioItem.getFile();
                }
            }
        }

        return getString(R.string.listening_to, subject);
    }

    /**
     * Shoutcast items query the stream's status page with a SevenTask unless the URL failed
     * before. Other items read media metadata from an asset file descriptor or from the file path.
     * A null item only removes the progress dialog and shows a toast.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;

                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(final SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String url, int errorId) {
                            // Only these two errors mark the URL as bad; canTry7Html then skips it
                            // on the next request.
                            if (errorId == SevenTask.ERROR_NO_STATUS_PAGE || errorId == SevenTask.ERROR_MALFORMED_URL) {
                                mLastBad7Html = url;
                            }
                        }
                    };
                    SevenTask task = new SevenTask(listener);

                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                } else {
                    // Show empty track info
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            } else {
                mGettingTrackInfo = audioItem;

                // Fills the info fields from the metadata, or empty strings when none came back,
                // then swaps the progress dialog for the info dialog.
                final MediaMetadataTaskCompletedListener metadataListener =
                        new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata mediaMetadata) {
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

                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                                "MediaMetadata", null);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(metadataListener);

                    mTrackInfoMetadataTask = task;

                    try {
                        String filePath = audioItem.getFile();
                        // Asset paths are relative to the playlist folder. Example: folder F and
                        // file x.mp3 open F/x.mp3.
                        String folder = (mPlaylist != null) ? mPlaylist.getFolder() : null;

                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }

                        AssetFileDescriptor fileDescriptor;

                        fileDescriptor = getAssets().openFd(filePath);
                        task.execute(fileDescriptor);
                    } catch (IOException e) {
                        e.printStackTrace();

                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;

                        if (mHandler != null) {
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

                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                                            "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask task = new MediaMetadataTask(metadataListener);

                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
            }
        } else {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio25109.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                    "Error (AudioItem null)", null);
        }
    }

    /**
     * Clears the task and pending item at once, and posts the dialog switch to the handler so it
     * runs on the handler's thread.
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

                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                            (canTry7Html(audioItem.getFile())
                                    ? "Valid 7.html"
                                    : "Invalid 7.html"), null);
                }
            });
        }
    }

    /**
     * Real data appends a blank line and the current song to the title and builds a block of
     * online status, listeners, peak, maximum and bitrate lines. Missing data, or the emptyItem
     * instance, leaves only the title.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        String shoutcastInfo;
        String separator = System.getProperty("line.separator");

        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            mTrackInfoTitle = audioItem.getTitle();

            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle += separator;
                mTrackInfoTitle += separator;
                mTrackInfoTitle += sevenData.getSongTitle();
            }

            // A nonzero stream status is shown as online, zero as offline.
            shoutcastInfo = "" + getString(sevenData.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += separator;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    sevenData.getCurrentListeners(), sevenData.getUniqueListeners());
            shoutcastInfo += separator;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners());
            shoutcastInfo += separator;
            shoutcastInfo += getString(R.string.metadata_max_listeners, sevenData.getMaxListeners());
            shoutcastInfo += separator;
            shoutcastInfo += getString(R.string.metadata_bitrate, sevenData.getBitrate());
        } else {
            mTrackInfoTitle = audioItem.getTitle();
            shoutcastInfo = "";
        }

        mTrackInfoShoutcast = shoutcastInfo;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * False for a null name or for the URL last recorded as bad.
     */
    private boolean canTry7Html(String fileName) {
        return (fileName != null && !fileName.equals(mLastBad7Html));
    }

    /**
     * Turns milliseconds into the clock text used on the controls.
     */
    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }
    
    /**
     * Reuses a single Toast and only changes its text, rather than creating one per message; empty
     * messages are ignored.
     */
    private void statusToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * Writable only in the MEDIA_MOUNTED state; read-only media does not count.
     */
    private static boolean isExternalStorageWriteable() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
    
    /**
     * Fixed mode answers for this activity: audio and music modes are on, and sound board, radio
     * and podcast are off. Every mode check in the class reads these.
     */
    private boolean isInSoundBoardMode() {
        return false;
    }

    private boolean isInAudioMode() {
        return true;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInPodcastMode() {
        return false;
    }

    private boolean isInMusicMode() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentCheck whether the parent screen can be reached, passing the "material"
     * label.
     */
    @Override
    protected boolean isParentReachable() {
        return (mParentCheck.isParentReachable(this, "material"));
    }

    /**
     * Applies the toolbar's swatch colors to the controls, so the theme-derived colors from
     * onCreate are replaced.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(textColor);
    }

    /**
     * Creates the adapter on first use and later only swaps in the current playlist. It then
     * restores the saved scroll position and runs a pending autoplay request if the service is
     * ready.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio25109));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio25109));
            }
        } else {
            // Hand the current playlist to the existing adapter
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

        setListPositionFromPrefs();

        if (mPlaylist != null && mService != null) {
            boolean hasSamePlaylist;

            if (mAutoPlayTrack >= 0) {
                hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: a service playing this playlist is left alone, and the
                // request is still cleared.
                if (mService.isStopped() || (mService.isPaused() && !hasSamePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
            } else if (mAutoplayFirstTrack) {
                hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                if (mService.isStopped() || (mService.isPaused() && !hasSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without an autoplay request there is nothing more to do.
                return;
            }

            mAutoplayFirstTrack = false;
        }
    }
    
    /**
     * Walks the playlist in the background and corrects cache records against the file system and
     * the service's state; onPostExecute redraws the list only if something changed.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {

        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needsRefresh = false;
            
            if (mPlaylist != null && mAudioCacheService != null) {
                boolean isExternalStorageReadable = FileUtils.isExternalStorageReadable();
                boolean isExternalStorageWriteable = FileUtils.isExternalStorageWriteable();

                if (mService != null) {
                    boolean isSameIds = mPlaylist.hasSameIds(mService.getPlaylist());
                    // With a different playlist in the service, the empty item matches no row, so
                    // no row is treated as current.
                    AudioItem currentItem = (isSameIds ? mService.getCurrentItem() : AudioItem.emptyItem());
                    String file;
                    int size = mPlaylist.size();
                    
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        file = item.getFile();

                        boolean isSameFile = item.hasSameFileAs(currentItem);

                        if (mAudioCacheService.containsKey(file)) {
                            CacheItem cacheItem = mAudioCacheService.get(file);

                            // A record marked cached whose file is missing becomes uncached. A
                            // DOWNLOADED record not yet marked cached becomes cached if its file
                            // exists, or goes back to NONE.
                            if (cacheItem.isCached()) {
                                boolean cacheFileExists = (isExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile()));

                                if (!cacheFileExists) {
                                    mAudioCacheService.setIsCached(file, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                boolean cacheFileExists = (isExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile()));

                                if (cacheFileExists) {
                                    mAudioCacheService.setIsCached(file, true);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }

                                needsRefresh = true;
                            }

                            CacheItem.Status status = cacheItem.getStatus();

                            // Queued downloads are resubmitted only when storage is writable and
                            // the item is remote and not Shoutcast.
                            if (isExternalStorageWriteable && status == CacheItem.Status.QUEUED) {
                                if (item.isStreaming() && !item.getTrackType().isShoutcast()) {
                                    mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (!isSameIds || !isSameFile) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING by its data
                        // source, or PAUSED; a stopped service leaves its status alone.
                        if (isSameIds && isSameFile) {
                            if (mService.isPlaying()) {
                                CacheItem.Status status;

                                if (mService.isRemoteDataSource()) {
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    status = CacheItem.Status.PLAYING;
                                }

                                mAudioCacheService.setStatus(file, status);
                                needsRefresh = true;
                            } else if (mService.isPaused()) {
                                mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and playback statuses are left
                    // as they are.
                    String file;
                    int size = mPlaylist.size();
                    
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        
                        if (item == null) {
                            continue;
                        }
                        
                        file = item.getFile();

                        if (mAudioCacheService.containsKey(file)) {
                            CacheItem cacheItem = mAudioCacheService.get(file);

                            if (cacheItem.isCached()) {
                                boolean cacheFileExists = (isExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile()));

                                if (!cacheFileExists) {
                                    mAudioCacheService.setIsCached(file, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                boolean cacheFileExists = (isExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile()));

                                if (cacheFileExists) {
                                    mAudioCacheService.setIsCached(file, true);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                }
            }

            return (new Boolean(needsRefresh));
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && needsRefresh && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
