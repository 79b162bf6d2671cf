/*
 * Drives a list-and-player screen for a playlist of audio tracks. It builds or loads a Playlist,
 * shows it in a RecyclerView, and forwards play, pause, skip, seek and mode changes to a bound
 * AudioService through start-service intents and direct calls. Playback state comes back through
 * local broadcasts handled by inner receivers, and through a once-a-second runnable that moves the
 * seek bar and counters while a blinking counter marks pause. Playlists with remote items are
 * loaded, expanded and saved by a separate playlist manager service, whose broadcasts replace
 * mPlaylist and resync it with the service. Context menu actions share tracks, show a track info
 * dialog filled by background metadata tasks, or pass a track to a ringtone service after a
 * write-settings and storage permission round trip. The mode methods return constants (audio and
 * music on; podcast, radio and soundboard off), and these pick among branches shared with the
 * other modes.
 */
package org.velreria.app07;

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

/**
 * Implements the media button click handler and the item-click and context-menu callbacks of both
 * list adapters. Only one adapter type is installed at a time, chosen by isInPodcastMode in
 * initializeList, so the casts elsewhere follow that same choice.
 */
public class Audio24906 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {

    protected RecyclerView mRecyclerView;
    /**
     * Kept as a field so saveListPositionToPrefs can read the first fully visible row and
     * setListPositionFromPrefs can scroll back to it.
     */
    protected LinearLayoutManager mLayoutManager;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so the
     * list, the menus and the receivers can all run before it arrives; that is why almost every
     * use checks it for null first.
     */
    private AudioService mService = null;
    /**
     * Bound cache service used by the podcast paths; null until mAudioCacheConnection connects.
     * Its absence makes the cache status checks return their negative answer.
     */
    private AudioCacheService mAudioCacheService = null;
    /**
     * Looked up again by attachSeekBar and set to null in onStop. onEverySecond and the position
     * broadcast treat null as having no seek bar to move and fall back to the radio counter path.
     */
    private SeekBar mSeekBar = null;
    /**
     * ARGB tint for the media buttons and counters. setMediaControlColors replaces it with the
     * toolbar theme colour in onCreate or with the toolbar swatch colour later.
     */
    private int mediaControlsColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state. setMediaControlColors derives
     * it from mediaControlsColor through ThemeUtils.getDisabledColor when a toolbar theme is set,
     * otherwise it equals mediaControlsColor.
     */
    private int mediaControlsColorDisabled = 0xDFFFFFFF;
    /**
     * mBinding is set when a bind is requested and mBound when the connection arrives.
     * bindToAudioService checks both so a second bind is not issued while one is pending, and
     * unbindFromAudioService unbinds in either state and resets both.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * The same requested and connected pair for the cache service connection.
     */
    private boolean mBoundToCache = false;
    private boolean mBindingToCache = false;
    /**
     * True when the playlist contains expandable items. onCreateOptionsMenu keeps the refresh item
     * only while this is set; the value is saved and restored across recreation.
     */
    private boolean mNeedRefreshAction = false;
    /**
     * Records a progress request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it through startProgress once mRefresh is found, and stopProgress clears it.
     */
    private boolean mStartProgressWhenActionReady = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs before a configuration change, and
     * cleared in onPause.
     */
    private boolean mOrientationChanging = false;
    /**
     * Refresh action item whose action view is expanded to show progress. It is null when the menu
     * has not been built yet or when the item was removed because no refresh is needed.
     */
    private MenuItem mRefresh = null;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView = null;
    /**
     * Texts shown in the track info dialog. The metadata listeners or setTrackInfoFromSevenData
     * fill them, and onSaveInstanceState stores them so the dialog can be shown again after
     * recreation.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * after the description text is laid out; reset to 0 for each new track.
     */
    private int mTrackInfoScrollY = 0;
    /**
     * Each flag gates one context menu entry, or the share options entry; the entry is added or
     * kept only while its flag is true, and the matching onContextItemSelected case also rechecks
     * it.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = false;
    private boolean bOptionsMenuShareEnabled = false;
    /**
     * The activity's playlist. It is replaced by the manager's result on load or expand, and by
     * the service's own instance in onServiceConnected when their playlist IDs match, so both can
     * share one object.
     */
    private Playlist mPlaylist = null;
    /**
     * True when the track resource arrays contain items that need remote expansion; decides
     * whether the playlist comes through the manager and whether onStop saves it.
     */
    private boolean mPlaylistIsExpandable = false;
    /**
     * Position of this activity in the activity_000 class array, used to look up the title for
     * share text; -1 until onCreate resolves it.
     */
    int mActivityIndex = -1;
    /**
     * Pending ringtone request type and list row, carried across the settings screen and the
     * permission dialog. Both return to -1 when the request completes, is refused or is cancelled.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;
    /**
     * True while the track info dialog is meant to be shown. It is restored from saved state,
     * where onCreate uses it to force a fresh playlist load with a max age of 0.
     */
    private boolean mShowingTrackInfo = false;
    /**
     * Item whose metadata is being fetched. It is parcelled into saved state so the progress
     * dialog can fetch again after recreation, and cleared when the fetch ends or is cancelled.
     */
    private AudioItem mGettingTrackInfo = null;
    /**
     * Last stream URL whose status page failed with a malformed URL or with no status page.
     * canTry7Html skips only this one URL; declared volatile so writes are visible across threads.
     */
    private volatile String mLastBad7Html = null;
    /**
     * Read from the podcast preferences on every onStart so preference changes apply when the
     * screen comes back.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * One Toast reused by statusToast, so quick mode changes replace the shown text instead of
     * queueing a toast for each change.
     */
    private Toast mToast = null;
    /**
     * Flipped by mBlinker on each tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private TextView mTimeCurrent = null;
    private TextView mTimeTotal = null;
    private TextView mTitle = null;
    /**
     * Last text passed to setStatusText, kept even when the title view is absent, compared with
     * the no-track placeholder in several places, and saved across recreation.
     */
    private String mStatusText = null;
    /**
     * Built during construction on the UI thread, so runnables posted to it run on the UI thread;
     * task callbacks use it to change dialogs after the current callback returns.
     */
    private final Handler mHandler = new Handler();
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    private CancellableTask mTrackInfoMetadataTask = null;
    /**
     * Each receiver field is null while unregistered. The register methods create a receiver only
     * when none exists, so repeated onStart calls do not register twice, and the unregister
     * methods null them again.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver mAudioServiceReceiver = null;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver = null;
    private SetRingtoneReceiver mSetRingtoneReceiver = null;
    /**
     * Display rotation captured in onCreate from the default display.
     */
    private int mOriginalRotation = -1;
    private AudioCache mAudioCache;
    /**
     * Track index from the AutoPlayTrack launch extra. It is played once both the service and the
     * playlist are available, then reset to -1 so a later reconnect does not replay it.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Request to play track 0. onCreate sets it false, and it is cleared whenever an autoplay has
     * run.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Latest cache refresh task, cancelled and cleared in onStop.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    /**
     * Play and pause buttons are cached here; updatePlayPauseMediaButtons shows exactly one of
     * them at a time according to the service state.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /**
     * Background colour applied to the controls layout by setMediaControlsBackgroundColor.
     */
    private int mediaControlsBackgroundColor;

    /**
     * Connection to the audio service. Connecting is where the local playlist and the service
     * playlist are reconciled, the controls are synced and any pending autoplay starts.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands back the service object itself, so the activity calls its methods
            // directly instead of sending intents for every query.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            // mBinding stays set here; unbindFromAudioService resets both flags together.
            mBound = true;

            // attachSeekBar needs mService, which is set just above. It enables the seek bar only
            // when the local playlist already has the same IDs as the service's.
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // A service paused on this same playlist restarts the blinking counter that marks
            // pause, for example when the activity returns while playback is paused.
            if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // Override the local playlist with the one in the service if they have the same
            // playlist IDs.
            if (mPlaylist != null && mService != null) {
                // An empty or absent service playlist means nothing else is loaded, so the
                // activity's playlist is handed over. When the IDs match, the service's instance
                // replaces the local one so both share the same current track and state.
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    if (isInPodcastMode()) {
                        // The adapter is pointed at the shared instance as well, otherwise the
                        // rows would keep reading the replaced object.
                        PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
                        if (podcastAdapter != null) {
                            podcastAdapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Cache statuses depend on which item the service plays, so they are refreshed
                // after the playlists are reconciled.
                if (isInPodcastMode()) {
                    refreshAudioCache();
                }

                // A pending autoplay is consumed here when the playlist already exists at connect
                // time; otherwise initializeList consumes it when the playlist arrives. For
                // example AutoPlayTrack=3 plays track 3, then the field is reset to -1.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                } else if (mAutoplayFirstTrack) {
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            // The indicators come from getPlaylistMode and getRepeatMode, whose fallbacks can read
            // the service, so they are redrawn once the service is connected.
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; mService keeps its reference until onDestroy clears it.
            mBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache map file, merges the older
     * file into it, and gives the podcast adapter the cache to read from.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;
            // The current map file is selected before OLD_CACHE_FILENAME is merged and deleted;
            // bindToAudioCache uses the same order when already bound.
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    // The service reads from the cache only while it plays a playlist with the
                    // same IDs as the local one.
                    if (mPlaylist.hasSameIds(servicePlaylist)) {
                        mService.setUseAudioCache(true);
                    }
                }

                PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (podcastAdapter != null) {
                    // The podcast adapter reads cache status through the service to draw its rows.
                    podcastAdapter.setAudioCache(mAudioCacheService);
                }

                refreshAudioCache();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache reference so its rows no longer show cache state.
            mBoundToCache = false;
            mAudioCache = null;

            if (isInPodcastMode()) {
                PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setAudioCache(null);
                }
            }
        }
    };

    // Blinks the current time while playback is paused.
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            // mTimeCurrent is null until setTimeCurrent first finds the view, so ticks before that
            // do nothing. Each tick flips the visibility, so the counter is shown on one tick and
            // hidden on the next.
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

    // Updates the seek bar and counters once a second while playing.
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only while the service reports playing, so the chain
            // ends on pause or stop; attachSeekBar and attachCurrentTime start it again.
            if (mService != null) {
                if (mSeekBar != null) {
                    int position = mService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known. The seek bar then
                    // gets -1, which a SeekBar clamps to its minimum, and the counter shows the
                    // initial 0:00 text.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        // Posting on the seek bar schedules the next update one second later on
                        // the UI thread.
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        setTimeCurrent(formatCounterString(position));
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
     * Stores the pending request before showing the dialog, because the answer arrives later in
     * onActivityResult, which reads these fields to resume the ringtone request.
     */
    private void askToModifySystemSettings(final int requestType, final int requestPosition) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = requestPosition;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves OK and Cancel, so which tells them apart;
                        // anything except OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system page where the user can grant this package
                                // write-settings access; the result comes back to onActivityResult
                                // under SYSTEM_SETTINGS_WRITE_REQUEST.
                                intent.setData(Uri.parse("package:org.velreria.app07"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                return;

                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or a touch outside also drops the pending request.
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Radio-mode counterpart of attachSeekBar: shows the status text and current time when the
     * service plays this playlist, and starts the once-a-second update chain while it plays.
     */
    private void attachCurrentTime() {
        if (isInRadioMode() && mService != null && isSamePlaylist()) {
            if (mService.isAlive()) {
                // Fills the status only when the title view has not been looked up yet;
                // setStatusText also caches the view for later calls.
                if (mTitle == null) {
                    setStatusText(mService.getNowPlayingText());
                }

                // A position of -1 keeps the 0:00 default; a service that is not alive also shows
                // 0:00.
                int position = mService.getCurrentPosition();
                String time = "0:00";
                if (position != -1) {
                    time = formatCounterString(position);
                }
                setTimeCurrent(time);
                if (mService.isPlaying() && mTimeCurrent != null) {
                    mTimeCurrent.postDelayed(onEverySecond, 1000);
                }
            } else {
                setTimeCurrent("0:00");
            }

            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    /**
     * Syncs the seek bar, counters, status text and play/pause buttons with the service. It runs
     * on connect, on start, after a play and after a playlist load. When no service is bound or it
     * plays another playlist, everything goes to the idle state.
     */
    private void attachSeekBar() {
        // Looked up on every call because onStop sets mSeekBar to null.
        mSeekBar = findViewById(R.id.seekbar);
        if (mSeekBar == null) {
            return;
        }

        if (mService != null && isSamePlaylist()) {
            mSeekBar.setEnabled(true);

            if (mService.isAlive()) {
                // The maximum is the duration in the same units as the position, so the progress
                // and the counter text use one scale.
                mSeekBar.setMax(mService.getDuration());

                // The status is refreshed when there is no title view yet, no status text, or only
                // the no-track placeholder.
                if (mTitle == null || mStatusText == null
                        || mStatusText.equals(getString(R.string.no_track))) {
                    setStatusText(mService.getNowPlayingText());
                }

                int seekPosition = mService.getCurrentPosition();
                if (seekPosition != -1) {
                    mSeekBar.setProgress(seekPosition);
                    setTimeCurrent(formatCounterString(seekPosition));
                } else {
                    mSeekBar.setProgress(0);
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                // A duration of -1 means unknown and shows 0:00 in the total counter.
                int duration = mService.getDuration();
                if (duration != -1) {
                    setTimeTotal(formatCounterString(duration));
                } else {
                    setTimeTotal(INITIAL_COUNTER_STRING);
                }
                // Starts the one-second update chain only while playing.
                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(onEverySecond, 1000);
                }
            } else {
                // Not alive
                mSeekBar.setProgress(0);
            }

            // Each call sets a new listener, replacing the one set before.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. Progress set by onEverySecond arrives with fromUser
                    // false and is ignored. The counter follows the drag even when the seek is
                    // skipped because the playlists differ.
                    if (fromUser && mService != null) {
                        if (isSamePlaylist()) {
                            mService.seekTo(progress);
                        }
                        setTimeCurrent(formatCounterString(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // mService is known to be non-null in this branch, so its playing state picks which
            // button shows.
            updatePlayPauseMediaButtons(mService.isPlaying());
        } else {
            // Idle state for a missing service or another playlist: seeking is disabled, both
            // counters show 0:00, the status shows no track, blinking stops and the rows are
            // redrawn.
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

    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            Intent serviceIntent = new Intent("org.velreria.app07.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, mAudioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without starting the service; playTrack and the play button start it with an intent,
     * which keeps it running after unbind.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("org.velreria.app07.audio.action.START", null, this, AudioService.class);
            // mPlayerType is the static constant 0 for this activity.
            intent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved to a path by the service and checked on the file system.
     */
    private boolean cacheFileExists(String cacheFile) {
        boolean exists = false;
        if (mAudioCacheService != null && cacheFile != null && cacheFile.length() > 0) {
            String cachePath = mAudioCacheService.getCacheFilePath(cacheFile);
            File file = new File(cachePath);
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Download is offered unless the item is already queued, downloading, downloaded or playing. A
     * streaming item still qualifies. With no cache service bound, nothing can be downloaded.
     */
    private boolean canDownload(String audioFile) {
        boolean bCanDownload = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(audioFile);
            bCanDownload = status != CacheItem.Status.QUEUED
                    && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED
                    && status != CacheItem.Status.PLAYING;
        }

        return bCanDownload;
    }

    /**
     * Before API 23 (Marshmallow) writing settings needs only the manifest permission, so no
     * runtime check applies and true is returned.
     */
    private boolean canModifySystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded or
     * playing; a queued item can still be streamed.
     */
    private boolean canStream(String audioFile) {
        boolean bCanStream = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(audioFile);
            bCanStream = status != CacheItem.Status.STREAMING
                    && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED
                    && status != CacheItem.Status.PLAYING;
        }

        return bCanStream;
    }

    /**
     * False only for null or for the single URL remembered in mLastBad7Html; any other stream is
     * tried again.
     */
    private boolean canTry7Html(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(mLastBad7Html);
    }

    /**
     * Builds a plain-text share intent. The text comes from a live service's now-playing text
     * first, else from the playlist's current item, else from this activity's title. When the
     * service is alive but has no text, the activity title is used even if the playlist has a
     * current track.
     */
    private Intent createShareIntent() {
        String sharedText = "";

        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();
            // Empty text and the no-track placeholder add nothing to the shared text.
            if (nowPlayingText == null || nowPlayingText.length() <= 0
                    || nowPlayingText.equals(getString(R.string.no_track))) {
                // Do nothing
            } else {
                sharedText = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem audioItem = mService.getCurrentItem();
            // Podcast and shoutcast items also share their file URL after the text, separated by
            // one space.
            if (audioItem != null && (isInPodcastMode() || audioItem.isShoutcast())) {
                if (sharedText.length() > 0) {
                    sharedText += " ";
                }
                sharedText += audioItem.getFile();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            sharedText = getShareTextForItem(mPlaylist.getCurrentItem());
        }
        // Empty text falls back to the activity title found by mActivityIndex, wrapped in the
        // listening-to string.
        if (sharedText.length() == 0) {
            String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this,
                    mActivityIndex, R.array.activity_000_titles);
            sharedText = getString(R.string.listening_to, activityTitle);
        }

        // Intent for the share dialog
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

        return sharingIntent;
    }

    /**
     * Shares one row. It returns null with a toast when there is no playlist or the position has
     * no item, and the context menu handler then skips startActivity.
     */
    private Intent createShareIntent(int position) {
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                String sharedText = getShareTextForItem(audioItem);
                if (sharedText.length() == 0) {
                    String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this,
                            mActivityIndex, R.array.activity_000_titles);
                    sharedText = getString(R.string.listening_to, activityTitle);
                }

                // Intent for the share dialog
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

                return sharingIntent;
            } else {
                // No audio item
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return null;
            }
        } else {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new mode. For
     * example OFF becomes ONE_TRACK with the repeating-current-song message. Any other value
     * returns without change.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        int messageResId = R.string.repeat_is_off;
        switch (repeatMode) {
            case OFF:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                messageResId = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                messageResId = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                newRepeatMode = Playlist.RepeatMode.OFF;
                messageResId = R.string.repeat_is_off;
                break;
            default:
                return;
        }
        setRepeatMode(newRepeatMode, getString(messageResId));
    }
    /**
     * Asks the playlist manager service to expand the remote items of a new playlist. The manager
     * answers with a PLAYLIST_EXPANDED or ERROR broadcast, which PlaylistManagerReceiver handles
     * and which ends the progress display.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.velreria.app07.Audio24906.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio24906_PlaylistManager.class);

        // The playlist is built without items; the resource IDs in the extras tell the manager
        // where to read the files, titles, descriptions and track types.
        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio24906/playlist_241716_57219_24906")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        if (playlist != null) {
            // The playlist is passed through the manager's static setter rather than as an intent
            // extra.
            Audio24906_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio24906_track_files);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio24906_track_titles);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio24906_track_descriptions);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio24906_track_types);
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // Asks the manager to save the expanded result to PLAYLIST_FILENAME, which
            // loadPlaylist reads on later starts.
            intent.putExtra("org.velreria.app07.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            // Shows progress in the refresh item, or records the request until the menu exists.
            startProgress();
        } else {
            // When building fails, a toast is shown and the list is set up with the current
            // mPlaylist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Converts milliseconds into the counter text; MathUtils does the formatting.
     */
    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio24906_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * Class name stored in the playlist. Both branches give this activity's name unless a subclass
     * runs, in which case the non-podcast branch gives the subclass name.
     */
    private String getActivityClassNameForPlaylist() {
        String className;

        if (isInPodcastMode()) {
            className = "org.velreria.app07.Audio24906";
        } else {
            className = getClass().getName();
        }

        return className;
    }

    /**
     * Analytics event name from the activity type; for example "Audio" gives "audio_event".
     */
    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the intent that tells AudioService to play trackIndex of this activity's playlist. It
     * carries the playlist ID, the manager prefix and a title only when non-empty, plus a
     * PendingIntent for the manager's load intent for PLAYLIST_FILENAME.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist,
                                              int playerType, int trackIndex, String title) {
        Intent intentPlayableService = new Intent("org.velreria.app07.audio.action.PLAY", null, context,
                AudioService.class);
        intentPlayableService.putExtra("org.velreria.app07.extra.TRACK_INDEX", trackIndex);
        intentPlayableService.putExtra("org.velreria.app07.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intentPlayableService.putExtra("org.velreria.app07.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intentPlayableService.putExtra("org.velreria.app07.extra.PLAYLIST_MANAGER_PREFIX",
                Audio24906_PlaylistManager.getPlaylistManagerPrefix());
        if (title != null && !title.isEmpty()) {
            intentPlayableService.putExtra("org.velreria.app07.extra.TITLE", title);
        }

        Intent intentPlayableItem = Audio24906_PlaylistManager.getLoadIntent(
                context, PLAYLIST_FILENAME, 0L);
        if (intentPlayableItem != null) {
            // A new request code from RequestCode.getNext keeps this PendingIntent from matching,
            // and being reused in place of, an earlier one whose extras differ.
            PendingIntent loadIntent = PendingIntent.getService(context,
                    RequestCode.getNext(), intentPlayableItem, 0);
            intentPlayableService.putExtra("org.velreria.app07.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        }

        return intentPlayableService;
    }

    /**
     * Wraps the load-and-play intent for callers that act later, such as the cache service after a
     * download; requestCode and flags go straight to PendingIntent.getService.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist,
                                                     int playerType, int trackIndex,
                                                     String title, int requestCode, int flags) {
        PendingIntent pendingIntent = null;
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
        if (intent != null) {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
        }
        return pendingIntent;
    }

    /**
     * Class reported in the play analytics and launched by podcast row clicks and the
     * go-to-current-track item.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app07.Audio24906");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return Audio24906.class;
    }
    /**
     * Audio mode plays the playlist automatically; other modes play tracks one at a time on
     * request.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        Playlist.PlaybackMode playbackMode;

        if (isInAudioMode()) {
            playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        } else {
            playbackMode = Playlist.PlaybackMode.MANUAL;
        }

        return playbackMode;
    }
    /**
     * Music mode reads shuffle or sequential from preferences. A null result, from missing
     * preferences, falls back to the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode;

        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        } else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * A missing key gives SEQUENTIAL. A stored name that is not an enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode playlistMode;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String str = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(str);
        } else {
            playlistMode = null;
        }
        return playlistMode;
    }

    /**
     * Audio and soundboard activities keep these settings in separate named preference files,
     * private to the app. This overload differs from the Activity's getPreferences(int), which
     * saveListPositionToPrefs uses for its per-activity file.
     */
    private SharedPreferences getPreferences() {
        SharedPreferences prefs;
        if (isInAudioMode()) {
            prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences(SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }
    /**
     * Radio and podcast never repeat. Otherwise preferences decide, with the same fallback chain
     * as getPlaylistMode: local playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        if (isInRadioMode() || isInPodcastMode()) {
            repeatMode = Playlist.RepeatMode.OFF;
        } else {
            repeatMode = getRepeatModeFromPrefs();
            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                } else if (mService != null) {
                    repeatMode = mService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * A missing key gives OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String str = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(str);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Maps a RingtoneManager type to its display string for messages. Any other value throws, so
     * callers pass only the three supported types.
     */
    private String getRingtoneTypeAsString(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return getString(resId);
    }

    /**
     * Builds the listening-to text for one item: the title followed by artist, album and date in
     * parentheses when present, then the file URL for podcast or shoutcast items. Without a title
     * only the file is used. For example title "Song", artist "Band", no album and date "1999" in
     * music mode give "Song (Band, 1999)".
     */
    private String getShareTextForItem(AudioItem item) {
        String sharedText = "";

        if (item != null) {
            String title = item.getTitle();
            if (title == null || title.length() <= 0) {
                // No title
                String file = item.getFile();
                if (file != null && file.length() > 0) {
                    sharedText = item.getFile();
                }
            } else {
                String description = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Metadata
                if (hasArtist || hasAlbum || hasDate) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                description += ", " + date;
                            } else {
                                // Podcast dates are parsed and shown as a short localized date
                                // instead of the raw stored string.
                                Date addedDate = DateHelper.parseDate(date);
                                description += ", " + DateUtils.formatDateTime(this,
                                        addedDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;

                            if (hasDate) {
                                if (!isInPodcastMode()) {
                                    description += ", " + date;
                                } else {
                                    Date addedDate = DateHelper.parseDate(date);
                                    description += ", " + DateUtils.formatDateTime(this,
                                            addedDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else {
                            if (hasDate) {
                                if (isInPodcastMode()) {
                                    Date addedDate = DateHelper.parseDate(date);
                                    description += DateUtils.formatDateTime(this,
                                            addedDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                } else {
                                    description += date;
                                }
                            }
                        }
                    }
                    description += ")";
                }

                if (isInPodcastMode() || item.isShoutcast()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getFile();
                }
                sharedText = description;
            }
        }

        // A null item, or one with neither title nor file, still yields the listening-to template
        // around empty text.
        sharedText = getString(R.string.listening_to, sharedText);

        return sharedText;
    }

    /**
     * Starts the metadata fetch behind the progress dialog. Shoutcast items use SevenTask unless
     * their URL is remembered as bad; other items read media metadata from the asset or from the
     * file URL. Each path ends by removing the progress dialog and showing DIALOG_TRACK_INFO.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                // A URL remembered as bad skips the network and shows the dialog with empty status
                // data.
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String streamUrl, int errorCode) {
                            // Remember streams whose 7.html page can't be used
                            if (errorCode == SevenTask.ERROR_MALFORMED_URL || errorCode == SevenTask.ERROR_NO_STATUS_PAGE) {
                                // Other error codes are not remembered, so the next request for
                                // the same URL tries the page again.
                                mLastBad7Html = streamUrl;
                            }
                        }
                    };
                    SevenTask sevenTask = new SevenTask(listener);
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                } else {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            } else {
                // Not a shoutcast stream
                mGettingTrackInfo = audioItem;

                // Runs when the task finishes. A null result still shows the dialog, with empty
                // artist, album and year; the title and description always come from the item.
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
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

                        AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "MediaMetadata", null);
                    }
                };
                // Assets sit under the playlist folder, so the folder is prefixed: file "a.mp3" in
                // folder "Audio24906/x" opens "Audio24906/x/a.mp3". An empty or missing folder
                // leaves the file name as it is.
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask assetTask = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = assetTask;
                    try {
                        String audioFile = audioItem.getFile();
                        String audioFolder = (mPlaylist != null) ? mPlaylist.getFolder() : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioFile = audioFolder + "/" + audioFile;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(audioFile);
                        assetTask.execute(afd);
                    } catch (IOException ioe) {
                        // When the asset can't be opened the dialog still shows, with title and
                        // description only. Posting defers the dialog changes until
                        // onPrepareDialog, which called this method, has returned.
                        ioe.printStackTrace();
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

                                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info",
                                            "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask mediaTask = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = mediaTask;
                    mediaTask.execute(audioItem.getFile());
                }
            }
        } else {
            // Audio item is null
            if (mHandler != null) {
                // A null item removes the progress dialog and shows a toast, again posted so it
                // runs after onPrepareDialog returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio24906.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "Error (AudioItem null)", null);
        }
    }
    /**
     * In audio mode inflates the music controls into their stub, then wires every media button
     * found in the layout to onClick; buttons missing from the layout are skipped.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID leaves the inflated view with the ID declared in its own layout instead of
                // replacing it.
                stub.setInflatedId(View.NO_ID);
                View musicControlsView = stub.inflate();
                if (musicControlsView == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        // Play and pause are cached in fields because updatePlayPauseMediaButtons toggles them
        // often; the other buttons only need their listener.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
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
     * Draws the shuffle and repeat indicators from the modes resolved by the preference fallback
     * chains.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }
    /**
     * Creates the adapter on the first call, or points the existing one at the current mPlaylist,
     * restores the saved scroll position, and runs any pending autoplay once the service is bound.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        // The adapter type follows isInPodcastMode; the casts below rely on the same choice.
        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist,
                        mAudioCacheService, R.layout.audio_list_row_audio24906));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist,
                        R.layout.audio_list_row_audio24906));
            }
        } else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                    // The cache is handed over only when bound; otherwise mAudioCacheConnection
                    // sets it on connect.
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
            if (mAutoPlayTrack >= 0) {
                boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                // Autoplay does not interrupt the service: it plays only when the service is
                // stopped, or paused on another playlist. Playing, or paused on this list, is left
                // alone. The request is dropped either way.
                if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else if (mAutoplayFirstTrack) {
                boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the reset below is skipped.
                return;
            }
            mAutoplayFirstTrack = false;
        }
    }

    /**
     * True only for DOWNLOADING; false when the cache service is not bound.
     */
    private boolean isDownloading(String audioFile) {
        boolean bDownloading = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(audioFile);
            bDownloading = status == CacheItem.Status.DOWNLOADING;
        }

        return bDownloading;
    }

    /**
     * True for DOWNLOADING or QUEUED; false when the cache service is not bound.
     */
    private boolean isDownloadingOrQueued(String audioFile) {
        boolean bDownloadingOrQueued = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(audioFile);
            bDownloadingOrQueued = status == CacheItem.Status.DOWNLOADING
                    || status == CacheItem.Status.QUEUED;
        }

        return bDownloadingOrQueued;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean isExternalStorageReadable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can read the media
            mExternalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }
    /**
     * Only the fully mounted state counts; read-only media is not writable.
     */
    private static boolean isExternalStorageWriteable() {
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else {
            // Not mounted for writing
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }
    /**
     * Mode switches for this activity: audio and music return true, podcast, radio and soundboard
     * return false. Branches throughout the class select on them.
     */
    private boolean isInAudioMode() {
        return true;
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
    private boolean isInSoundBoardMode() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when the device has a phone radio. A missing TelephonyManager counts as a phone, so the
     * ringtone entry and action stay available in that case.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when both playlists exist and have the same IDs; most updates from the service are
     * ignored otherwise.
     */
    private boolean isSamePlaylist() {
        if (mService != null && mPlaylist != null) {
            return mPlaylist.hasSameIds(mService.getPlaylist());
        }
        return false;
    }

    @SuppressWarnings("unused")
    private boolean isServiceRunning(String className) {
        if (className == null || "".equals(className)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillisecs as the allowed
     * age. The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts a fresh
     * expand.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("org.velreria.app07.Audio24906.PlaylistManager.action.LOAD", null, this,
                Audio24906_PlaylistManager.class);
        intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("org.velreria.app07.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * Podcast rows open the play activity after an interstitial ad; other rows play at once and
     * record analytics.
     */
    @Override
    public void itemClicked(int position) {
        if (position < 0) {
            // Negative position, this shouldn't be possible
            return;
        }

        if (isInPodcastMode()) {
            final Intent intentPlayActivity = new Intent(this, getPlayActivityClass());
            intentPlayActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentPlayActivity.putExtra("TRACK_INDEX", position);

            // The playlist is handed to the launched activity through the manager's static setter.
            Audio24906_PlaylistManager.setPlaylist(mPlaylist);
            ActivityLauncher activityLauncher = new ActivityLauncher(this, intentPlayActivity);

            AdManager.showInterstitialAndRun(this, activityLauncher);
        } else {
            playTrack(position);

            // Play analytics go both to the event recorder and to the user event tracker.
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", getPlayActivityClass().getSimpleName(), null);
        }
    }

    /**
     * Returning from the write-settings screen: if access is now granted, the stored request
     * continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    // Try again now that the permission has been granted
                    requestWriteExternalStoragePermission(mPermissionRequestType,
                            mPermissionRequestPosition);
                }
            } else {
                // Permission was not granted. Reset the request type and position
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the media buttons. Play, pause and stop go to the service as start-service intents
     * with its action names. Prev and next act on the service only when it plays this playlist;
     * otherwise they move the local current track and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (mService != null) {
                // The local playlist is handed over before playing, so the play button always
                // switches the service to this list.
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                Intent serviceIntent = new Intent(mService.getPlayAction(), null, this,
                        mService.getClass());
                // Plays the playlist's current track, or 0 when there is no playlist.
                serviceIntent.putExtra("org.velreria.app07.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                serviceIntent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);
                startService(serviceIntent);

                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent("Audio", "Play", getPlayActivityClass().getSimpleName(), null);
            }
        } else if (id == R.id.pause) {
            if (mService != null) {
                Intent serviceIntent = new Intent(mService.getPauseAction(), null, this,
                        mService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (mService != null) {
                Intent serviceIntent = new Intent(mService.getStopAction(), null, this,
                        mService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // isSamePlaylist being true guarantees mService is non-null here.
            if (isSamePlaylist()) {
                Intent serviceIntent = new Intent(mService.getRewindAction(), null, this,
                        mService.getClass());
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
                Intent serviceIntent = new Intent(mService.getSkipAction(), null, this,
                        mService.getClass());
                startService(serviceIntent);
            } else if (mPlaylist != null) {
                mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            cycleRepeatMode();
        }
    }

    /**
     * Adds entries whose group ID names the action and whose item ID is the row position, so
     * onContextItemSelected can recover both. Only valid positions get any entries.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());

                if (isInAudioMode()) {
                    // Track info is offered only in audio mode.
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (isInPodcastMode()) {
                // With no cache service bound, only share can be added in podcast mode.
                if (mAudioCacheService != null) {
                    if (audioItem != null && audioItem.isStreaming()
                            && !audioItem.isShoutcast()
                            && !mAudioCacheService.isCached(audioItem.getFile())) {

                        // The item is streaming. Let the user download it if needed.
                        if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                            // Download-and-play is left out while the item is already streaming;
                            // plain download is still offered.
                            if (mAudioCacheService.getStatus(audioItem.getFile())
                                    != CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }

                        if (isDownloading(audioItem.getFile())) {
                            // The item is currently downloading. Allow this download to be cancelled.
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        if (canStream(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0,
                                    R.string.audio_context_menu_stream);
                        }

                        // A row counts as current only when the service plays this same list and
                        // the row is its current track.
                        boolean samePlaylist = mService != null
                                && mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && mPlaylist.isCurrentTrack(position);
                        // Pause appears only for the current row while it plays.
                        if (isCurrentTrack && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        // Stop applies to the current row while playing or paused; rewind is added
                        // when the position is past 0.
                        if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                            // The item is currently playing or paused. Allow the user to stop it.
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                    R.string.audio_context_menu_stop);

                            // If the track can be rewound, let the user do so.
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // The item is not currently playing or paused. However, it may have
                            // a saved position. If so, let the user rewind it.
                            if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // The item is cached (or it doesn't exist, shoutcast or not streaming)
                        // Give the user the option to play and stop it if it's not streaming, stopped
                        // or paused.
                        boolean samePlaylist = mService != null
                                && mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && mPlaylist.isCurrentTrack(position);
                        // Player state comes from the local playlist, which shares the service's
                        // state once the IDs match.
                        AudioService.State playerState = mPlaylist.getPlayerState();

                        // Play is offered for every row except the current one while it plays.
                        if (!isCurrentTrack || playerState != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0,
                                    R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrack) {
                            if (playerState == AudioService.State.Playing
                                    || playerState == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                        R.string.audio_context_menu_pause);
                            }

                            // Stop is offered for the current row in any state except Stopped.
                            if (playerState != AudioService.State.Stopped) {
                                // The item exists and is currently playing or paused. Allow the
                                // user to stop it.
                                menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                        R.string.audio_context_menu_stop);
                            }

                            // If the track can be rewound, let the user do so.
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // The item is not currently playing or paused. However, it may have
                            // a saved position. If so, let the user rewind it.
                            if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete appears only for items with a downloaded copy in the cache.
                        if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                            // Item has been previously downloaded.
                            menu.add(ID_CONTEXT_MENU_DELETE, position, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            } else {
                // The ringtone entry needs its flag and a phone; the notification and alarm
                // entries need only their flag.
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

    /**
     * The row position is the item ID and the action is the group ID, as set in createContextMenu;
     * an item ID of -1 goes to the base class. A case that can't act breaks out and still returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        // Write-settings access is checked first; without it the user is sent to
                        // the settings screen and the request resumes in onActivityResult.
                        if (canModifySystemSettings()) {
                            // The request type is stored, used as the permission request code,
                            // and switched on when the grant or the settings result comes back.
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                        return true;
                    }
                    break;

                // Share needs both the flag and a non-null intent; createShareIntent(int) shows
                // its own toast on failure.
                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled) {
                        intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Download applies only to streaming, non-shoutcast items.
                case ID_CONTEXT_MENU_DOWNLOAD:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isStreaming()
                                && !audioItem.getTrackType().isShoutcast()) {
                            if (mAudioCacheService != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the cache service and passes the same file with
                                // autoplay off.
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                            } else {
                                // Hand the request to the cache service
                                intent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                intent.putExtra("org.velreria.app07.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Download and play builds a pending play intent first, so playback can start once
                // the download is done.
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isStreaming()
                                && !audioItem.getTrackType().isShoutcast()) {

                            // A fresh request code keeps this PendingIntent distinct from those
                            // made earlier for other rows.
                            int requestCode = RequestCode.getNext();
                            PendingIntent loadAndPlayPendingIntent = Audio24906.getPendingLoadAndPlayIntent(
                                    this, mPlaylist, mPlayerType, position,
                                    audioItem.getTitle(), requestCode, 0);

                            if (loadAndPlayPendingIntent != null) {
                                if (mAudioCacheService != null) {
                                    // The pending intent is passed with autoplay on, matching the
                                    // AUTOPLAY and AUTOPLAY_INTENT extras of the intent path
                                    // below.
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                            false, true, loadAndPlayPendingIntent);
                                } else {
                                    // Hand the request to the cache service
                                    intent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.velreria.app07.extra.AUTOPLAY", true);
                                    intent.putExtra("org.velreria.app07.extra.AUTOPLAY_INTENT",
                                            loadAndPlayPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                            AnalyticsUtils.trackUserEvent("Audio", "Play", getPlayActivityClass().getSimpleName(), null);

                            return true;
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the case breaks out.
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getFile());
                            return true;
                        }
                    }
                    break;

                // Stream and play both start the row through playTrack.
                case ID_CONTEXT_MENU_STREAM:
                case ID_CONTEXT_MENU_PLAY:
                    playTrack(position);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", getPlayActivityClass().getSimpleName(), null);
                    return true;

                case ID_CONTEXT_MENU_PAUSE:
                    // Pause and stop apply only to the row the service is playing from this list;
                    // other rows break out.
                    if (mService != null && mPlaylist != null
                            && mPlaylist.hasSameIds(mService.getPlaylist())
                            && mPlaylist.isCurrentTrack(position)) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent serviceIntent = new Intent(mService.getPauseAction(), null, this,
                                mService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;

                case ID_CONTEXT_MENU_STOP:
                    if (mService != null && mPlaylist != null
                            && mPlaylist.hasSameIds(mService.getPlaylist())
                            && mPlaylist.isCurrentTrack(position)) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent serviceIntent = new Intent(mService.getStopAction(), null, this,
                                mService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;

                // Rewinds the current row to 0 in the service and in the cache. For other rows
                // only the cache's saved position is reset, which needs the cache service. The
                // rows are redrawn after a change.
                case ID_CONTEXT_MENU_REWIND:
                    if (mService != null && mPlaylist != null) {
                        boolean stateChanged = false;
                        if (mPlaylist.hasSameIds(mService.getPlaylist())
                                && mPlaylist.isCurrentTrack(position)) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            mService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            }
                            stateChanged = true;
                        } else {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                                stateChanged = true;
                            }
                        }

                        if (stateChanged) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, directly or through a DELETE intent to the cache
                // service.
                case ID_CONTEXT_MENU_DELETE:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            } else {
                                // Hand the request to the cache service
                                intent = new Intent("org.velreria.app07.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // The fetch starts in onPrepareDialog, which calls getTrackInfo with
                // mGettingTrackInfo, so the field must be set before showDialog.
                case ID_CONTEXT_MENU_TRACK_INFO:
                    // Audio Activity only
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Show progress dialog while getting track info.
                            mGettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up views, restores track info and menu state, then either loads an expandable playlist
     * through the manager or builds a local one from resource arrays. When the manager is already
     * busy, no new load starts and only the progress display is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio24906_activity_title);

        // Inflates the controls and wires the buttons before the list is set up.
        initializeActivity();

        // The fixed size lets RecyclerView skip re-measuring itself when rows change.
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The default of -1 triggers a lookup of this class in the activity_000 class array.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(
                    this, R.array.activity_000_classes);
        }

        boolean showingTrackInfo = false;
        // Restores what onSaveInstanceState stored; a fresh start leaves all defaults.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved mGettingTrackInfo means a fetch was under way, which also forces a fresh
            // load below.
            if (mGettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                // The restored status text is shown at once, before the service connects.
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoplayFirstTrack = false;

        // Avoids starting a second load or expand while the manager still works on one, for
        // example after rotation.
        if (!Audio24906_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable =  Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio24906_track_types, R.array.Audio24906_track_files);
            // Expandable playlists come from the manager; the refresh action is needed to expand
            // them again.
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                long maxAgeMillisecs = MAX_AGE_MILLISECS;
                // Max age 0 while track info is shown or being fetched; otherwise one day,
                // MAX_AGE_MILLISECS = 86,400,000 ms.
                if (mShowingTrackInfo || showingTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Local playlist: items come straight from the four resource arrays under the
                // asset folder, so no manager round trip is needed.
                mPlaylist  = new Playlist.Builder(this)
                        .setFolder("Audio24906/playlist_241716_57219_24906")
                        .setItems(this, R.array.Audio24906_track_files,
                                R.array.Audio24906_track_titles,
                                R.array.Audio24906_track_descriptions,
                                R.array.Audio24906_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();

                initializeList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                        R.array.Audio24906_track_types, R.array.Audio24906_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            // Resumes the progress display for an expand already running.
            if (Audio24906_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, bannerLayout, false);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary text colour until onToolbarSwatchReady supplies
        // one.
        setMediaControlColors(-1);
    }

    /**
     * Creates the two activity-managed dialogs; their content is filled later in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                mTrackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, which onSaveInstanceState
                                // stores.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        }).create();
                break;

            // An indeterminate progress dialog shown while the metadata fetch runs.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =  new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item.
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
     * Picks the menu resource for the mode, then keeps or removes share and refresh. A progress
     * request recorded before the menu existed is replayed once mRefresh is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int optionsMenuResId;
        if (isInMusicMode()) {
            optionsMenuResId = R.menu.audio_list_options_menu;
        } else if (isInRadioMode()) {
            optionsMenuResId = R.menu.radio_list_options_menu;
        } else if (isInPodcastMode()) {
            optionsMenuResId = R.menu.podcast_list_options_menu;
        } else {
            optionsMenuResId = R.menu.soundboard_list_options_menu;
        }
        inflater.inflate(optionsMenuResId, menu);

        // Share is forced into the toolbar when enabled, and removed otherwise.
        if (bOptionsMenuShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and mRefresh is nulled when
        // removed so startProgress records the request instead.
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,
                isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, bannerLayout, false);
    }
    /**
     * Cancels any running metadata fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
        super.onDestroy();
    }
    /**
     * handled starts true, and cases set it false to pass the item on to the base class, as the
     * shuffle items do after updating the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            // The go-to-current-track item works only in podcast mode with the service on this
            // playlist and a current track; otherwise a toast is shown.
            case R.id.goto_current_track:
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (samePlaylist && currentTrack != -1) {
                        intent = new Intent(this, getPlayActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);

                        Audio24906_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Only podcast mode has its own preferences screen; other modes pass the item to the
            // base class.
            case R.id.preferences:
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the expand replaces the list, so
                // initializeList can restore it.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", getPlayActivityClass().getSimpleName(), null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // Also passed on to the base class
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                // Also passed on to the base class
                handled = false;
                break;

            // Repeat items need a playlist; without one the base class gets the item.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                intent = createShareIntent();
                if (intent != null) {
                    startActivity(intent);
                    handled = true;
                }
                break;

            // Sends the stop action to the service when bound.
            case R.id.stop:
                if (mService != null) {
                    Intent serviceIntent = new Intent(mService.getStopAction(), null, this,
                            mService.getClass());
                    startService(serviceIntent);
                }
                break;

            default :
                handled = false;
                break;
        }

        // Unhandled items fall to the base class, whose answer decides the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the scroll position, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * Runs before each show of a managed dialog. For track info it fills each section and hides
     * the heading, divider and text of empty ones; for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be shown and its view exists.
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleTextView = mTrackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0
                                ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Every section follows one pattern: heading, line and text visible when the
                    // value is non-empty, all three GONE otherwise.
                    View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0 ) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(mTrackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0 ) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(mTrackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0 ) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(mTrackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0 ) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(mTrackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(mTrackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is applied in a posted runnable, after layout,
                                // because ScrollView clamps scrollTo to the content size measured
                                // so far.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch whenever the progress dialog is prepared.
                getTrackInfo(mGettingTrackInfo);
                break;
        }
    }
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows; podcast mode instead shows go-to-current-track only when there is one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            // Audio Activity
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                SubMenu subMenu = shuffleMenuItem.getSubMenu();
                if (subMenu != null) {
                    int resId = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem menuItem = subMenu.findItem(resId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu subMenu = repeatMenuItem.getSubMenu();
                if (subMenu != null) {
                    int resId = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // ALL_TRACKS maps to repeat_mode_all; a mode with no case keeps
                    // repeat_mode_off.
                    switch (repeatMode) {
                        case OFF:
                            resId = R.id.repeat_mode_off;
                            break;
                        case ALL_TRACKS:
                            resId = R.id.repeat_mode_all;
                            break;
                        case ONE_TRACK:
                            resId = R.id.repeat_mode_single;
                            break;
                    }
                    MenuItem menuItem = subMenu.findItem(resId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu subMenu = repeatMenuItem.getSubMenu();
                if (subMenu != null) {
                    int resId = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The soundboard submenu has only off and single; other modes keep
                    // repeat_mode_off checked.
                    switch (repeatMode) {
                        case OFF:
                            resId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            resId = R.id.repeat_mode_single;
                            break;
                    }
                    MenuItem menuItem = subMenu.findItem(resId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem menuItem = menu.findItem(R.id.goto_current_track);
            if (menuItem != null) {
                boolean visible = false;

                if (mPlaylist != null && mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (samePlaylist && currentTrack != -1) {
                        visible = true;
                    }
                }

                menuItem.setVisible(visible);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the stored request type, so each case maps to one ringtone type and, if
     * granted, calls setAsRingtone with the stored row. The pending request is cleared after every
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Unknown codes go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Returning with interstitials enabled repeats the manager step last reached: an expanded
     * playlist is expanded again, a saved one is reloaded with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled()) {
            PlaylistManagerStatus status = Audio24906_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs before a configuration change recreates the activity.
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves what onCreate restores: track info fields, dialog scroll, menu flags, the remembered
     * bad URL and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only present while a fetch is under way; onCreate treats its presence as a fetch to
        // redo.
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        outState.putString("LastBad7Html", mLastBad7Html);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll is read from the live view only while the dialog is shown.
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
    /**
     * Binds and registers receivers on each start; onStop undoes each of them, so every start
     * pairs with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read each start so preference changes apply.
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        bindToAudioService();
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();
        attachSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache refresh, unbinds, unregisters and drops cached views that onStart looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable && !Audio24906_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running refresh is cancelled so it stops walking the list.
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        unbindFromAudioService();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();

        // Clearing these makes setStatusText and attachSeekBar look the views up again after
        // restart.
        mTitle = null;
        mSeekBar = null;
        stopProgress();
    }

    /**
     * Applies colours taken from the toolbar, replacing the theme colour set in onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(controlsColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Marks index as current, then, if the adapter has an item there and the service exists, hands
     * the playlist to the service and sends a play intent with the index. If not yet bound it
     * binds with the same intent; otherwise it resyncs the seek bar.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(index);
        }

        AudioItem audioItem;
        // The item is read from the installed adapter, whose type follows isInPodcastMode.
        if (isInPodcastMode()) {
            PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
            audioItem = podcastAdapter == null ? null : (AudioItem) podcastAdapter.getItem(index);
        } else {
            AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
            audioItem = audioAdapter == null ? null : (AudioItem) audioAdapter.getItem(index);
        }

        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());
            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app07.extra.TRACK_INDEX", index);

            // Podcast mode adds the saved seek position so playback resumes where it left off; 0
            // and above are sent.
            if (isInPodcastMode() && mAudioCacheService != null) {
                int seekPosition = mAudioCacheService.getSeek(audioItem.getFile());
                if (seekPosition >= 0) {
                    intent.putExtra("org.velreria.app07.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            // Clearing mTitle makes the next status update look the view up again.
            mTitle = null;
            // mBinding is set by hand because this bind bypasses bindToAudioService.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }
    /**
     * Starts a background refresh of cache states; onStop cancels the latest one.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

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
    /**
     * Registers with the local broadcast manager for the service's state, text, position, track
     * and error broadcasts, so only senders in this process reach it.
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
    /**
     * Registers for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app07.Audio24906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }
    /**
     * Registers for the ringtone service's success and error broadcasts.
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
    /**
     * Stores the request, then asks for storage permission, showing an explanation first when the
     * platform suggests one. With permission already held it sets the sound at once and clears the
     * request. The request type doubles as the permission request code.
     */
    private void requestWriteExternalStoragePermission(int requestType, int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        // Only a missing permission needs the dialog path; the else branch runs the request
        // directly.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation asynchronously
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio24906.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                mPermissionRequestType);
                                        return;

                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // Each stored type maps to one RingtoneManager type; an unknown type does nothing.
            switch (mPermissionRequestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track, in this activity's own preferences.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Hands mPlaylist to the manager and asks it to write PLAYLIST_FILENAME; the reply arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app07.Audio24906.PlaylistManager.action.SAVE", null, this,
                Audio24906_PlaylistManager.class);
        intent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio24906_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }
    /**
     * Stores the mode by enum name, which getPlaylistModeFromPrefs reads back with valueOf.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }
    /**
     * Stores the repeat mode by enum name for getRepeatModeFromPrefs.
     */
    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Checks writable storage, a valid row and a non-stream track, then starts SetRingtoneService
     * with the item, its folder and the type. A ringtone needs a phone; notification and alarm
     * sounds don't.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                // Invalid rows give null, which leads to the could-not-get-item toast.
                AudioItem audioItem = mPlaylist.isValidTrack(position) ? mPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams can't be saved as a sound, so a toast names the type instead.
                    if (audioItem.getTrackType().isShoutcast()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeAsString(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone can't set a ringtone.
                    if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Send the intent to the Set Ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                        intent.putExtra("org.velreria.app07.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No audio item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeAsString(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Tints all media controls; shuffle and repeat get the dimmed colour as their default off
     * look, which the indicator methods then change per mode.
     */
    private void setMediaControlColors(int color) {
        // -1 means: take the primary text color of the toolbar theme
        if (color == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            mediaControlsColor = color;
        }
        // Starts equal to the main colour and becomes the dimmed version only when a toolbar theme
        // is found.
        mediaControlsColorDisabled = mediaControlsColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, resId);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(toolbarContext,
                    mediaControlsColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(mediaControlsColor);
        }
        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(mediaControlsColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(mediaControlsColor);
        }
    }
    /**
     * -1 means no colour is available, so the background is left unchanged.
     */
    private void setMediaControlsBackgroundColor(int color) {
        if (color != -1) {
            mediaControlsBackgroundColor = color;
            LinearLayout mediaControlsLinearLayout = findViewById(R.id.music_controls);
            if (mediaControlsLinearLayout != null) {
                mediaControlsLinearLayout.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Applies shuffle or sequential to the local and the service playlist. In music mode the
     * service copies the local shuffled order so both play the same sequence, shuffling its own
     * only when the copy fails. Radio mode sets the mode without shuffling or indicator changes.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (isInMusicMode()) {
            // Sequence mode and shuffling only in Music mode
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            Playlist playlist = mService != null ? mService.getPlaylist() : null;
            if (playlist != null) {
                playlist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    boolean copiedSequence = false;
                    if (mPlaylist != null) {
                        copiedSequence = playlist.copySequence(mPlaylist);
                    }
                    if (!copiedSequence) {
                        playlist.shuffleSequence();
                    }
                }
            }

            // The indicator and preference update even when neither playlist exists yet.
            setShuffleIndicator(playlistMode);

            savePlaylistModeToPrefs(playlistMode);

            if (message != null && message.length() > 0) {
                statusToast(message);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            Playlist playlist = mService != null ? mService.getPlaylist() : null;
            if (playlist != null) {
                playlist.setPlaylistMode(playlistMode);
            }

            savePlaylistModeToPrefs(playlistMode);

            if (message != null && message.length() > 0) {
                statusToast(message);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS get the full colour, OFF and
     * unknown values the dimmed one.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(mediaControlsColorDisabled,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(mediaControlsColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(tintColor);
                    repeatImageView.setColorFilter(mediaControlsColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(mediaControlsColorDisabled,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the local playlist, the indicator and preferences. The toast appears
     * only for a non-empty message, so menu selections pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);

        if (message != null && message.length() > 0) {
            statusToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only changes the tint to the full colour.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        final ImageButton shuffleImageButton = findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(mediaControlsColorDisabled,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(mediaControlsColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(mediaControlsColorDisabled,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Stores the text even without a title view, so it can be saved and shown later.
     */
    private void setStatusText(String statusText) {
        mStatusText = statusText;
        if (mTitle == null) {
            mTitle = findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(statusText);
        }
    }

    /**
     * Looks the counter view up once and caches it; onEverySecond and mBlinker use the same field.
     */
    private void setTimeCurrent(String text) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(text);
        }
    }
    /**
     * Fills the dialog fields for a shoutcast item: the song title is appended after a blank line,
     * and the status block lists online state, listeners, peak, maximum and bitrate, one per line.
     * Null or the empty item leaves just the item title.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        String newLine = System.getProperty("line.separator");
        // The check compares references with the instance returned by emptyItem.
        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            if (sevenData.getSongTitle().length() > 0)  {
                mTrackInfoTitle = audioItem.getTitle() + newLine + newLine + sevenData.getSongTitle();
            } else {
                mTrackInfoTitle = audioItem.getTitle();
            }
            // A stream status of 0 shows offline; any other value shows online.
            mTrackInfoShoutcast = getString(sevenData.getStreamStatus() != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    sevenData.getCurrentListeners(), sevenData.getUniqueListeners())
                    + newLine + getString(R.string.metadata_peak_listeners,
                    sevenData.getPeakListeners())
                    + newLine + getString(R.string.metadata_max_listeners,
                    sevenData.getMaxListeners())
                    + newLine + getString(R.string.metadata_bitrate, sevenData.getBitrate());
        } else {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        }
        // Shoutcast items have no artist, album or year, so these are emptied.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }
    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog change to the handler so it runs on
     * the UI thread after the current callback.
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

                    // The analytics label reflects whether the URL is remembered as bad at display
                    // time.
                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info",
                            canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }
    /**
     * Expands the refresh action view as a progress indicator when the item exists; otherwise
     * records the request for onCreateOptionsMenu.
     */
    private void startProgress() {
        boolean startWhenReady = true;
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            startWhenReady = false;
        }
        mStartProgressWhenActionReady = startWhenReady;
    }
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Reuses one short toast; null or empty text shows nothing.
     */
    private void statusToast(String text) {
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }
    /**
     * Collapses the refresh view and drops any recorded request.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets progress and counter for a stopped player; the seek bar is looked up if onStop
     * cleared it.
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
     * Stops blinking and leaves the counter visible, since a tick may have hidden it.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reconciles a new playlist with what the service plays. If the service playlist matches
     * mPlaylist apart from player state, only the state is copied. Otherwise different IDs return
     * and keep the service's playlist, while equal IDs take the current track from the service.
     * The playlist then goes to the service.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);

                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    // Playlist state information was different. Deal with it.
                    if (!servicePlaylist.hasSameIds(playlist)) {
                        // The playlists are too different. Keep the service one.
                        return;
                    }
                    int index = servicePlaylist.getCurrentTrack();
                    // Example: the service's index 4 holds another file than its current item; the
                    // local list is searched by item, then by file, and a match at 6 makes track 6
                    // current. No match leaves -1, which isValidTrack rejects.
                    if (index == -1 || !AudioItem.haveSameFile(servicePlaylist.getItem(index), mService.getCurrentItem())) {
                        AudioItem currentItem = mService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.find(currentItem);
                            if (index == -1) {
                                index = playlist.findByFile(currentItem.getFile());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidTrack(index)) {
                        playlist.setCurrentTrack(index);
                    }
                }
                // The local list takes the service's player state so rows show the real state.
                playlist.setPlayerState(mService.getState());
            }

            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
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
     * Unbinds even when only a bind request is pending, since bindService registers the connection
     * at once.
     */
    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }
    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }
    /**
     * A null receiver means nothing is registered, so repeated calls do nothing.
     */
    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }
    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }
    private void unregisterSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }
    /**
     * Shows pause while the service plays this playlist, and play otherwise, including while
     * another playlist plays.
     */
    private void updatePlayPauseMediaButtons(boolean playing) {
        boolean showAsPlaying = playing && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showAsPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showAsPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's outcome broadcasts; both are acknowledged without any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app07.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("org.velreria.app07.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }
    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist becomes mPlaylist, gets the
     * current modes, is synced with the service and shown; a failed load starts an expand; an
     * expand error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before mPlaylist is replaced: the service counts as same when it has no
                // playlist or its IDs match the old local list.
                boolean samePlaylist = mService != null
                        && (mService.getPlaylist() == null
                        || mService.getPlaylist().hasSameIds(mPlaylist));

                // Modes are read before the swap so the loaded playlist gets the current
                // preference values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio24906_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    savePlaylist();

                    // samePlaylist being true implies mService is non-null.
                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    // A service paused on the new list restarts the blinking counter.
                    if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the remote items instead.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("org.velreria.app07.Audio24906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = mService != null
                        && (mService.getPlaylist() == null
                        || mService.getPlaylist().hasSameIds(mPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio24906_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                // Progress ends even when the manager returned no playlist.
                stopProgress();
            } else if ("org.velreria.app07.Audio24906.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("org.velreria.app07.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a status
                    // constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Acts only in podcast mode: status changes redraw the rows, a deleted file from the list
     * shows a toast, a loaded map file restarts the cache refresh, and error messages are toasted.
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
                } else if ("org.velreria.app07.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "org.velreria.app07.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String filePath = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");
                    if (filePath != null && filePath.length() > 0 && mPlaylist != null) {
                        mPlaylist.findByFile(filePath);
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.DELETED".equals(action)) {
                    String filePath = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");
                    if (filePath != null && filePath.length() > 0 && mPlaylist != null) {
                        int index = mPlaylist.findByFile(filePath);
                        if (index != -1) {
                            Toast.makeText(Audio24906.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.velreria.app07.extra.FILENAME");
                    // Only the two map files this activity uses trigger a refresh.
                    if (filename != null
                            && (filename.equals(CACHE_FILENAME)
                                || filename.equals(OLD_CACHE_FILENAME))) {
                        refreshAudioCache();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // No action needed
                } else if ("org.velreria.app07.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("org.velreria.app07.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Audio24906.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    /**
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isSamePlaylist()) {
                return;
            }
            if ("org.velreria.app07.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("org.velreria.app07.extra.STATE");
                intent.getIntExtra("org.velreria.app07.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause, since a play is under way, and resets seek bar and
                    // counter.
                    case Preparing:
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

                    // Playing resyncs the seek bar or counter, which restarts the update chain.
                    case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and blinks the counter.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        // Stopped clears a real status text to empty but leaves the no-track
                        // placeholder.
                        if (mStatusText == null
                                || mStatusText.equals(getString(R.string.no_track))) {
                            // Do nothing
                        } else {
                            setStatusText("");
                        }
                        break;
                }

                // Rows are redrawn after each state change so they follow the player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app07.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setTimeCurrent(formatCounterString(position));
                } else if (isInRadioMode()) {
                    int position = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(position));
                }
            } else if ("org.velreria.app07.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String nowPlayingString = intent.getStringExtra(
                            "org.velreria.app07.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track placeholder. While stopped, other
                    // text is replaced by an empty string only when the current status is a real
                    // text.
                    if (nowPlayingString == null || nowPlayingString.length() == 0) {
                        nowPlayingString = getString(R.string.no_track);
                    }
                    else if (mService != null
                            && mService.getState() == AudioService.State.Stopped) {
                        if (mStatusText == null
                                || mStatusText.equals(getString(R.string.no_track))) {
                            // Do nothing -- leave status as No Track
                        } else {
                            nowPlayingString = "";
                        }
                    }
                    setStatusText(nowPlayingString);
                }
            } else if ("org.velreria.app07.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.velreria.app07.broadcast.ERROR".equals(action)) {
                // Service errors replace the status line with their message.
                String nowPlayingString = intent.getStringExtra(
                        "org.velreria.app07.extra.ERROR_MESSAGE");
                if (nowPlayingString != null) {
                    setStatusText(nowPlayingString);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player.
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        /**
         * Walks every playlist item off the UI thread and fixes its cache entry: cached flags
         * follow whether the file still exists, DOWNLOADED entries become cached or NONE, queued
         * items restart when storage is writable, stale PLAYING or STREAMING entries become
         * STOPPED, and the service's current item gets PLAYING, STREAMING or PAUSED. Returns
         * whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (mPlaylist != null && mAudioCacheService != null) {
                boolean readable = FileUtils.isExternalStorageReadable();
                boolean writeable = FileUtils.isExternalStorageWriteable();
                if (mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // With another list playing, emptyItem stands in as the current item;
                    // isCurrentFile matters below only together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();
                    int size = mPlaylist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String file = audioItem.getFile();
                        boolean isCurrentFile = audioItem.hasSameFileAs(currentItem);
                        if (mAudioCacheService.containsKey(file)) {
                            CacheItem cacheItem = mAudioCacheService.get(file);
                            if (cacheItem.isCached()) {
                                // A cached entry whose file is gone or unreadable is marked not
                                // cached.
                                if (!(readable && cacheFileExists(cacheItem.getCacheFile()))) {
                                    mAudioCacheService.setIsCached(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                // A DOWNLOADED entry with its file present becomes cached;
                                // otherwise its status returns to NONE.
                                if (readable && cacheFileExists(cacheItem.getCacheFile())) {
                                    mAudioCacheService.setIsCached(file, true);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.getStatus();
                            // Queued items restart their download only when storage is writable.
                            if (writeable && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!samePlaylist || !isCurrentFile)) {
                                mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        if (samePlaylist && isCurrentFile) {
                            if (mService.isPlaying()) {
                                // isRemoteDataSource picks STREAMING over PLAYING.
                                if (mService.isRemoteDataSource()) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (mService.isPaused()) {
                                mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are fixed; play statuses are left as
                    // they are.
                    int size = mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String file = audioItem.getFile();
                        if (mAudioCacheService.containsKey(file)) {
                            CacheItem cacheItem = mAudioCacheService.get(file);
                            if (cacheItem.isCached()) {
                                if (readable && cacheFileExists(cacheItem.getCacheFile())) {
                                    // Entries already consistent skip the changed flag.
                                    continue;
                                }
                                mAudioCacheService.setIsCached(file, false);
                            } else {
                                if (cacheItem.getStatus() != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (readable && cacheFileExists(cacheItem.getCacheFile())) {
                                    mAudioCacheService.setIsCached(file, true);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws rows only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Group IDs for the context menu actions; the item ID carries the row position instead.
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
     * Preference file names for audio and soundboard activities; getPreferences picks one by mode.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app07.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app07.SoundBoardActivity";
    private static final String ACTIVITY_TYPE = "Audio";
    private static final String TAG = "AudioActivity";
    private static final String PLAYLIST = "PLAYLIST";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
    /**
     * Player type sent with every play intent and setPlayerType call.
     */
    private static final int mPlayerType = 0;
    /**
     * Gates the download entries in the podcast context menu.
     */
    private static boolean mDownloadEnabled = true;
    /**
     * Counter text for an unknown or reset position.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * Request code for the write-settings screen, distinct from the storage permission codes 1 to
     * 3 handled in onRequestPermissionsResult.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * Permission request codes that are also the stored request types; each maps to one
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Preference keys holding the enum names of the playlist and repeat modes.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    private static final int DIALOG_LOADING = 1;
    /**
     * Managed dialog IDs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * Cache map file selected on the cache service; the older per-activity file is merged into it
     * and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio24906_cache.dat";   // Older filename used for backwards compatibility.

    /**
     * Manager file holding the saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio24906_playlist.json";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. Passed as the max age to
     * loadPlaylist on normal starts and on restart.
     */
    static final long MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24); // One day

    /**
     * Shared static helper behind isParentReachable.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();
}
