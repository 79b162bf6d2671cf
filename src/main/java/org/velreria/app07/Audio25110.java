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

import org.velreria.app07.AudioService.State;
import org.velreria.app07.Playlist.PlaybackMode;
import org.velreria.app07.Playlist.PlaylistMode;
import org.velreria.app07.Playlist.RepeatMode;

/**
 * Serves as the click handler for the media buttons and as the row-click and context-menu listener
 * for both adapter types, so each adapter is constructed with this activity passed in several
 * times.
 */
public class Audio25110
        extends AndromoActivity
        implements View.OnClickListener, AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {

    /**
     * Name of the SharedPreferences file used by getPreferences() when the activity is in audio
     * mode; it holds the persisted repeat and playlist (shuffle) modes under REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app07.AudioActivity";
    /**
     * Name of the preferences file that getPreferences() falls back to when audio mode is off.
     */
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app07.SoundBoardActivity";

    /**
     * Used as the analytics category and, lowercased with an "_event" suffix, as the event name,
     * giving "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Name of the cache map file that the audio cache service is told to use once bound;
     * AudioCacheServiceReceiver also matches it in LOADED broadcasts.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Legacy map file name; after binding, its contents are merged into CACHE_FILENAME and the
     * file is deleted.
     */
    private static final String OLD_CACHE_FILENAME = "Audio25110_cache.dat";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, or 24 hours; passed as the maximum age when loading the
     * saved playlist.
     */
    static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String PLAYLIST = "PLAYLIST";
    /**
     * Preference key under which the repeat mode is stored as the enum constant's name, for
     * example "ONE_TRACK".
     */
    public static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Preference key under which the playlist mode is stored as the enum name, either "SEQUENTIAL"
     * or "SHUFFLE".
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Intent request codes
    private static final int EPISODE_ACTIVITY_RESULT = 1;

    // Permission request types
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * These values serve three roles: the stored mPermissionRequestType, the request code passed
     * to ActivityCompat.requestPermissions, and the switch cases in onRequestPermissionsResult, so
     * they must stay distinct from one another.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone-type request.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Counter text shown whenever no playback position is available (position -1, nothing bound,
     * stopped or preparing).
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    private static final String TAG = "AudioActivity";

    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    // Context menu id values
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each constant is used as the group id of a context menu entry, while the item id carries the
     * list position; onContextItemSelected reads both back in that arrangement.
     */
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Values from 11 up are the playback and cache actions built in the podcast branch of
     * createContextMenu.
     */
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
     * Static, so it is shared by every instance of the activity; it gates the download entries in
     * the context menu.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * Position of this activity in the activity_000_classes array, resolved once in onCreate and
     * used to look up the title for the fallback share text.
     */
    int mActivityIndex = -1;

    /**
     * Ringtone-type request waiting for a system-settings or storage-permission answer; -1 means
     * none, and every outcome path resets it to -1.
     */
    private int mPermissionRequestType = -1;
    /**
     * List position of the track that the pending request applies to; it is set and cleared
     * together with mPermissionRequestType.
     */
    private int mPermissionRequestPosition = -1;

    /**
     * Display rotation captured in onCreate; -1 until then, or when no display could be obtained.
     */
    private int mOriginalRotation = -1;
    /**
     * Last text given to setStatusText; it survives recreation through the saved state and is
     * compared against the no_track placeholder to decide whether to overwrite it.
     */
    private String mStatusText;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private SeekBar mSeekBar;

    /**
     * The six mTrackInfo* strings are filled by getTrackInfo or setTrackInfoFromSevenData, shown
     * by onPrepareDialog, and saved and restored so the dialog survives recreation; an empty or
     * null value hides its section.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;

    private AudioCache mAudioCache;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set when the playlist contains
     * expandable items.
     */
    private boolean mNeedRefreshAction;
    /**
     * Refresh menu item whose action view is expanded as the progress indicator; it is null when
     * the menu has not been built or the item was removed.
     */
    private MenuItem mRefresh;

    /**
     * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    private int mTrackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    private boolean mShowingTrackInfo;
    /**
     * Stream URL for which the last SevenTask reported a malformed URL or no status page;
     * canTry7Html refuses only this single URL. Being volatile, a value written by the task
     * listener is seen by later reads on other threads.
     */
    private volatile String mLastBad7Html;
    private View mTrackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean mOrientationChanging;

    /**
     * Remembers a startProgress call made before the refresh item existed, so that
     * onCreateOptionsMenu can start the progress once the item is available.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * A single toast is reused, so a rapid series of status messages replaces the text instead of
     * queueing several toasts.
     */
    private Toast mToast = null;
    /**
     * Tint for the enabled controls and the tint for the "off" look of the shuffle and repeat
     * indicators; setMediaControlColors recomputes both from the theme or the toolbar swatch.
     */
    private int mediaControlsColor = 0xDFFFFFFF;
    private int mediaControlsColorDisabled = 0xDFFFFFFF;
    /**
     * Background of the inflated music controls, set only when the toolbar swatch supplies a
     * colour other than -1.
     */
    private int mediaControlsBackgroundColor;

    /**
     * Track whose info is being fetched while the progress dialog is up; saved as a Parcelable, so
     * a non-null value after recreation tells onCreate that the dialog was showing.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * The running metadata or SevenTask fetch; kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    private CancellableTask mTrackInfoMetadataTask;


    /**
     * Each receiver field is non-null exactly while it is registered, which is how the register
     * methods avoid registering twice and the unregister methods avoid unregistering something
     * never registered.
     */
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * True when the track arrays contain expandable items; this decides whether the playlist comes
     * from the playlist manager and whether onStop saves it.
     */
    private boolean mPlaylistIsExpandable;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Latest cache-reconciliation task; onStop cancels it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    /**
     * Request to start track 0 once both the playlist and the service are ready; consumed (set
     * false) by whichever of initializeList or onServiceConnected acts first.
     */
    private boolean mAutoplayFirstTrack;

    /**
     * Obtained first thing in onCreate; all four register and unregister methods use it, so
     * onCreate must run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Playlist on screen. It is replaced by the service's own Playlist object when their ids
     * match, so later changes to either are seen through this reference.
     */
    private Playlist mPlaylist;
    /**
     * Bound AudioService; it stays set after unbinding in onStop and is cleared only in onDestroy,
     * so a non-null value does not prove the service is bound.
     */
    private AudioService mService;
    /**
     * mBound becomes true in onServiceConnected; mBinding is true from the bindService call until
     * unbinding, which stops a second bind while the first is still pending.
     */
    private boolean mBound = false;
    private boolean mBinding = false;

    /**
     * Bound cache service with its bound and binding flags, kept in the same way as those for the
     * audio service.
     */
    private AudioCacheService mAudioCacheService;
    private boolean mBindingToCache;
    private boolean mBoundToCache;

    /**
     * Player type passed to the service with every play request and on every playlist hand-over.
     */
    private static final int mPlayerType = 0;
    /**
     * Shared by all instances; used only by isParentReachable.
     */
    private static ParentCheck mParentCheck = new ParentCheck();

    /**
     * Feature switches for the ringtone, notification, alarm and share context-menu entries and
     * for the share options item; the handlers check the same flag again before acting.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = false;
    private boolean bOptionsMenuShareEnabled = false;

    /**
     * Current phase of the time-label blink, flipped on each mBlinker run.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, and used to
     * move dialog updates from task callbacks onto that thread's message queue.
     */
    private final Handler mHandler = new Handler();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay. It is
     * consumed once, by initializeList or by onServiceConnected.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Stores the pending request, then asks the user to allow system-settings writes. OK opens the
     * system write-settings screen for this package, and onActivityResult resumes the request from
     * the stored fields; Cancel, any other button or backing out clears them so no stale request
     * remains.
     */
    private void askToModifySystemSettings(final int requestType, final int requestPosition) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = requestPosition;
        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own permission toggle instead of the full app list.
                                intent.setData(Uri.parse("package:org.velreria.app07"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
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
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Radio-mode counterpart of attachSeekBar: with no seek bar, only the elapsed-time label is
     * refreshed, and the one-second tick is started from the label. Nothing happens unless the
     * service is bound and playing this playlist.
     */
    private void attachCurrentTime() {
        if (isInRadioMode()) {
            if (mService != null) {
                if (isSamePlaylist()) {
                    if (mService.isAlive()) {
                        // A null mTitle means the title view has not been looked up since
                        // playTrack or onStop cleared it, so the now-playing text is written (and
                        // the view looked up) once.
                        if (mTitle == null) {
                            setStatusText(mService.getNowPlayingText());
                        }

                        int pos = mService.getCurrentPosition();
                        // The service reports -1 when it has no position, which is shown as the
                        // initial counter.
                        if (pos != -1) {
                            setTimeCurrent(formatCounterString(pos));
                        } else {
                            setTimeCurrent(INITIAL_COUNTER_STRING);
                        }

                        if (mService.isPlaying()) {
                            if (mTimeCurrent != null) {
                                // Posted on the label because radio layouts may have no seek bar;
                                // onEverySecond keeps reposting itself only while the service is
                                // playing.
                                mTimeCurrent.postDelayed(onEverySecond, 1000);
                            }
                        }
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    updatePlayPauseMediaButtons(mService.isPlaying());
                }
            }
        }
    }

    /**
     * Looks up the seek bar and, when the service plays this playlist, copies the service's
     * duration, position and now-playing text into the controls, starts the one-second tick and
     * installs the drag listener. Otherwise it disables the bar and resets every label, so it
     * serves both as "connect" and as "reset" for the controls.
     */
    private void attachSeekBar() {
        mSeekBar = findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.isAlive()) {
                    mSeekBar.setMax(mService.getDuration());
                    // The status is refreshed only when the title view has not been looked up yet,
                    // nothing has been shown, or the no_track placeholder is showing, so a newer
                    // status such as an error message is kept.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    String text;
                    int pos = mService.getCurrentPosition();
                    // With pos 95000 the label shows the formatted 95 seconds and the bar moves to
                    // 95000 of a max equal to the duration; -1 gives "0:00" and progress 0.
                    if (pos != -1) {
                        text = formatCounterString(pos);
                        mSeekBar.setProgress(pos);
                    } else {
                        text = INITIAL_COUNTER_STRING;
                        mSeekBar.setProgress(0);
                    }

                    setTimeCurrent(text);

                    int duration = mService.getDuration();
                    if (duration != -1) {
                        text = formatCounterString(duration);
                    } else {
                        text = INITIAL_COUNTER_STRING;
                    }

                    setTimeTotal(text);

                    if (mService.isPlaying()) {
                        // Starts the tick loop; each run of onEverySecond schedules the next only
                        // while playing.
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the tick's own setProgress calls arrive
                        // with fromUser false and so never loop back into seekTo.
                        if (fromUser) {
                            if (mService != null) {
                                if (isSamePlaylist()) {
                                    // The service is asked to seek only when it plays this
                                    // playlist, but the label follows the drag either way.
                                    mService.seekTo(progress);
                                }

                                setTimeCurrent(formatCounterString(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Safe to dereference here because this branch requires mService to be non-null.
                updatePlayPauseMediaButtons(mService.isPlaying());
            } else {
                // No service, or the service is playing another playlist: the controls show an
                // idle state.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn so that they match the reset playback state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the cache service before binding, so it keeps running after this activity unbinds (a
     * started service lives until stopped), then binds with BIND_IMPORTANT and BIND_AUTO_CREATE.
     * When already bound, it repeats the map-file setup that onServiceConnected would do; while a
     * bind is still pending it does nothing.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            Intent serviceIntent = new Intent("org.velreria.app07.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, mAudioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without starting the service, so the service lives only while bound unless a play
     * request has started it; the mBinding flag blocks a duplicate bind before onServiceConnected
     * arrives.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("org.velreria.app07.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service maps the name to.
     */
    private boolean cacheFileExists(String filename) {
        boolean exists = false;

        if (mAudioCacheService != null && filename != null && filename.length() > 0) {
            File file = new File(mAudioCacheService.getCacheFilePath(filename));
            exists = file.exists();
        }

        return exists;
    }

    /**
     * True only when the cache service is bound and the item is not already queued, downloading,
     * downloaded or playing; for example NONE or STOPPED allow a download.
     */
    private boolean canDownload(String fromFile) {
        boolean can = false;
        if (mAudioCacheService != null) {
            CacheItem.Status itemStatus = mAudioCacheService.getStatus(fromFile);
            if (itemStatus != CacheItem.Status.QUEUED
                    && itemStatus != CacheItem.Status.DOWNLOADING
                    && itemStatus != CacheItem.Status.DOWNLOADED
                    && itemStatus != CacheItem.Status.PLAYING) {
                can = true;
            }
        }

        return can;
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime write-settings permission, so writing is
     * always reported as allowed.
     */
    private boolean canModifySystemSettings() {
        boolean canModifySystemSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModifySystemSettings = android.provider.Settings.System.canWrite(this);
        }

        return canModifySystemSettings;
    }

    /**
     * Unlike canDownload, a QUEUED item may still be streamed, while one already STREAMING may
     * not.
     */
    private boolean canStream(String fromFile) {
        boolean can = false;
        if (mAudioCacheService != null) {
            CacheItem.Status itemStatus = mAudioCacheService.getStatus(fromFile);
            if (itemStatus != CacheItem.Status.STREAMING
                    && itemStatus != CacheItem.Status.DOWNLOADING
                    && itemStatus != CacheItem.Status.DOWNLOADED
                    && itemStatus != CacheItem.Status.PLAYING) {
                can = true;
            }
        }

        return can;
    }

    /**
     * Only the most recently failed URL is remembered, so after another URL fails the first one
     * becomes eligible again.
     */
    private boolean canTry7Html(String filename) {
        return filename != null && !filename.equals(mLastBad7Html);
    }

    /**
     * Builds a plain-text share intent that is never null. The text is chosen in order: the
     * service's live now-playing text (plus the file URL for podcast or shoutcast items), then the
     * local playlist's current item, and finally "listening to" with the activity title.
     */
    private Intent createShareIntent() {
        Intent intent = null;

        String shareText = "";
        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlayingText);
            }

            // If it's a shoutcast item, also add the url
            AudioItem audioItem = mService.getCurrentItem();
            if (audioItem != null && (isInPodcastMode() || audioItem.isShoutcast())) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += audioItem.getFile();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            shareText = getShareTextForItem(mPlaylist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    /**
     * Share intent for one row; returns null after showing a toast when there is no playlist or
     * the position has no item.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                String shareText = getShareTextForItem(audioItem);
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return intent;
    }

    /**
     * Steps through OFF → ONE_TRACK → ALL_TRACKS → OFF, pairing each step with its toast text; any
     * other value returns without changing anything.
     */
    private void cycleRepeatMode() {
        RepeatMode newRepeatMode = RepeatMode.OFF;
        String message = getString(R.string.repeat_is_off);
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
            newRepeatMode = RepeatMode.ONE_TRACK;
            message = getString(R.string.repeating_current_song);
            break;
        case ONE_TRACK:
            newRepeatMode = RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            break;
        case ALL_TRACKS:
            newRepeatMode = RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            break;
        default:
            return;
        }

        setRepeatMode(newRepeatMode, message);
    }

    /**
     * Asks the playlist manager service to expand the track arrays into a full playlist. An empty
     * playlist carrying the folder and the current modes is handed over through the manager's
     * static setter, followed by the resource ids of the four track arrays. The result arrives as
     * PLAYLIST_EXPANDED (or ERROR) in PlaylistManagerReceiver, and the refresh progress is shown
     * until then.
     */
    private void expandRemotePlaylistItems() {
        Intent expandIntent = new Intent("org.velreria.app07.Audio25110.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio25110_PlaylistManager.class);
        Playlist defaultPlaylist = new Playlist.Builder(this)
                .setFolder("Audio25110/playlist_241716_57219_25110")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        if (defaultPlaylist != null) {
            Audio25110_PlaylistManager.setPlaylist(defaultPlaylist);

            expandIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio25110_track_files);
            expandIntent.putExtra("org.velreria.app07.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio25110_track_titles);
            expandIntent.putExtra("org.velreria.app07.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio25110_track_descriptions);
            expandIntent.putExtra("org.velreria.app07.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio25110_track_types);
            expandIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME",
                    "Audio25110_playlist.json");

            // Makes the manager save the expanded playlist to the JSON file, so a later
            // loadPlaylist can use it without expanding again.
            expandIntent.putExtra("org.velreria.app07.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    /**
     * Class name stored in the playlist; in podcast mode it is the fixed class name string instead
     * of the runtime class.
     */
    private String getActivityClassNameForPlaylist() {
        return isInPodcastMode() ? "org.velreria.app07.Audio25110" : getClass().getName();
    }

    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id,
     * manager prefix and an optional title. It also embeds a PendingIntent to the manager's LOAD
     * action for the playlist file, which the service can use to load the playlist itself when it
     * has none. Static, so it works from any Context.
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
                Audio25110_PlaylistManager.getPlaylistManagerPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app07.extra.TITLE", title);
        }

        // A max age of 0L is passed to the manager's load intent.
        Intent loadIntent = Audio25110_PlaylistManager.getLoadIntent(context, "Audio25110_playlist.json", 0L);

        if (loadIntent != null) {
            // A fresh request code makes each PendingIntent distinct; intents that differ only in
            // extras would otherwise match an existing PendingIntent and reuse it.
            PendingIntent pendingIntent = PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0);
            intent.putExtra("org.velreria.app07.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        }

        return intent;
    }

    /**
     * Wraps the load-and-play intent as a service PendingIntent. Used as the autoplay callback for
     * download-and-play, so playback starts once the cache service has finished the download.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackIndex,
                                                     String title, int requestCode, int flags) {
        PendingIntent pendingLoadAndPlayIntent = null;

        Intent loadAndPlayServiceIntent = Audio25110.getLoadAndPlayServiceIntent(context, playlist, playerType,
                trackIndex, title);

        if (loadAndPlayServiceIntent != null) {
            pendingLoadAndPlayIntent = PendingIntent.getService(context, requestCode, loadAndPlayServiceIntent, flags);
        }

        return pendingLoadAndPlayIntent;
    }

    /**
     * Returns this class, or in podcast mode the class found by name; if the lookup fails, the
     * stack trace is printed and this class is kept.
     */
    private Class<?> getPlayActivityClass() {
        Class<?> cls = Audio25110.class;
        if (isInPodcastMode()) {
            try {
                cls = Class.forName("org.velreria.app07.Audio25110");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return cls;
    }

    /**
     * Audio mode plays automatically through the playlist; other modes play only what is picked by
     * hand.
     */
    private PlaybackMode getPlaybackMode() {
        PlaybackMode playbackMode = PlaybackMode.MANUAL;
        if (isInAudioMode()) {
            playbackMode = PlaybackMode.AUTOMATIC;
        }

        return playbackMode;
    }

    /**
     * Music mode reads the stored mode; other modes use SEQUENTIAL. The null fallback chain (local
     * playlist, then service, then SEQUENTIAL) applies only when the preferences could not be
     * read.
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
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name; a missing key yields the default "SEQUENTIAL".
            playlistMode =
                    PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }

        return playlistMode;
    }

    /**
     * This no-argument overload opens a named shared file, unlike Activity.getPreferences(int),
     * which saveListPositionToPrefs and setListPositionFromPrefs use for the activity-private
     * file; modes and list position therefore live in different files.
     */
    private SharedPreferences getPreferences() {
        String prefsName = SOUNDBOARD_PREFS_NAME;
        if (isInAudioMode()) {
            prefsName = AUDIO_PREFS_NAME;
        }

        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Radio and podcast modes never repeat; otherwise the stored value wins, and the playlist, the
     * service and finally OFF serve as fallbacks only when no preferences are available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode =  RepeatMode.OFF;

        if (!isInRadioMode() && !isInPodcastMode()) {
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
            // A missing key yields "OFF"; an unknown stored name makes valueOf throw.
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }


    /**
     * Builds "Title (artist, album, date)", leaving out missing parts; for example title "Song",
     * artist "A", no album and date "2001" give "Song (A, 2001)". Without a title the file path is
     * used instead. In podcast mode the date is parsed and reformatted as an abbreviated localized
     * date, and the file URL is appended. The result is always wrapped in the listening_to format.
     */
    private String getShareTextForItem(AudioItem audioItem) {
        String shareString = "";

        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The parentheses are added only if at least one of artist, album or date is
                // present, so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                title += ", " + date;
                            } else {
                                // Format date
                                Date d = DateHelper.parseDate(date);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                title += ", " + date;
                            } else {
                                // Format date
                                Date d = DateHelper.parseDate(date);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (hasDate) {
                        if (!isInPodcastMode()) {
                            title += date;
                        } else {
                            // Format date
                            Date d = DateHelper.parseDate(date);
                            title += DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                shareString = title;

                // Podcast and shoutcast items also carry the stream or episode URL, so the
                // recipient can open it.
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }

                    shareString += audioItem.getFile();
                }
            } else {
                String filename = audioItem.getFile();
                if (filename != null && filename.length() > 0) {
                    shareString = audioItem.getFile();
                }
            }
        }


        // Wrapped even when shareString is empty, so the returned text is never empty in itself.
        return getString(R.string.listening_to, shareString);
    }

    /**
     * Fetches track details by one of three paths, and each successful path ends by removing the
     * progress dialog and showing DIALOG_TRACK_INFO. Shoutcast streams whose URL is not marked bad
     * go to an asynchronous SevenTask, shoutcast streams with a bad URL get an empty SevenData at
     * once, and other items have their embedded metadata read from an asset descriptor or the file
     * path. Called from onPrepareDialog each time the progress dialog is prepared.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;

                    SevenTask.Listener sevenListener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData data) {
                            showShoutcastTrackInfo(audioItem, data);
                        }

                        @Override
                        public void onError(String url, int error) {
                            // Only malformed-URL and missing-status-page errors mark the URL, so
                            // later requests for that stream skip the fetch; other error codes
                            // leave the URL eligible.
                            switch (error) {
                                case SevenTask.ERROR_MALFORMED_URL:
                                case SevenTask.ERROR_NO_STATUS_PAGE:
                                    mLastBad7Html = url;
                                    break;
                            }
                        }
                    };

                    SevenTask sevenTask = new SevenTask(sevenListener);
                    // Kept so that cancelling the progress dialog or onDestroy can cancel the
                    // fetch.
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                } else {
                    final SevenData sevenData = SevenData.emptyItem();
                    showShoutcastTrackInfo(audioItem, sevenData);
                }
            } else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata mediaMetadata) {
                        // removeDialog, unlike dismiss, discards the managed dialog, so the next
                        // showDialog builds a new one through onCreateDialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;

                        mTrackInfoTitle = audioItem.getTitle();
                        if (mediaMetadata != null) {
                            mTrackInfoArtist = mediaMetadata.getArtist();
                            mTrackInfoAlbum = mediaMetadata.getAlbum();
                            mTrackInfoYear = mediaMetadata.getYear();
                        } else {
                            // Without metadata the fields are blanked, so onPrepareDialog hides
                            // those sections instead of showing stale values from an earlier
                            // track.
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

                // Assets are addressed relative to the playlist folder, so the path becomes folder
                // + "/" + file whenever the playlist has a non-empty folder.
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;

                    String filename = null;

                    try {
                        filename = audioItem.getFile();
                        String folder = (mPlaylist != null) ? mPlaylist.getFolder() : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                        task.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears with only the
                        // title and description; the work is posted to the handler so that it runs
                        // on the main thread after this call returns.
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

                        // Returns before any metadata task has started, because the fallback above
                        // already handles the dialog.
                        return;
                    }
                } else {
                    MediaMetadataTask task = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
            }
        } else {
            // A null item gets no dialog, only a toast, and the progress dialog is removed on the
            // main thread.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio25110.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                            .show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * In audio mode the music-controls stub is inflated first, so that the buttons looked up next
     * exist; each button is then wired to this activity's onClick, and a missing button is
     * skipped.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub controlsStub = findViewById(R.id.music_controls);
            if (controlsStub != null) {
                controlsStub.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the inflated root's own layout id instead of replacing it with the
                // stub's.
                controlsStub.setInflatedId(View.NO_ID);
                View controlsView = controlsStub.inflate();
                if (controlsView == null) {
                    controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

    }

    /**
     * Brings the shuffle and repeat indicators in line with the current effective modes.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the matching adapter on first use, or hands the current playlist (and, for podcasts,
     * the cache service) to the existing one. It then restores the saved scroll position and
     * serves one pending autoplay request. Does nothing when the RecyclerView is absent.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService,
                        R.layout.audio_list_row_audio25110));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist,
                        R.layout.audio_list_row_audio25110));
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

        setListPositionFromPrefs();

        if (mPlaylist != null && mService != null) {
            boolean hasSamePlaylistId;

            if (mAutoPlayTrack >= 0) {
                hasSamePlaylistId = mPlaylist.hasSameIds(mService.getPlaylist());
                // Because && binds tighter than ||, this reads "stopped, or paused on a different
                // playlist", so a track paused in this same playlist is not overridden by
                // autoplay.
                if (mService.isStopped() || mService.isPaused() && !hasSamePlaylistId) {
                    playTrack(mAutoPlayTrack);
                }

                // The request is consumed even if nothing played, so it never fires again on a
                // later initialization.
                mAutoPlayTrack = -1;
                mAutoplayFirstTrack = false;
            } else if (mAutoplayFirstTrack) {
                hasSamePlaylistId = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || mService.isPaused() && !hasSamePlaylistId) {
                    playTrack(0);
                }

                mAutoplayFirstTrack = false;
            }
        }
    }

    private boolean isDownloading(String fromFile) {
        boolean downloading = false;
        if (mAudioCacheService != null) {
            CacheItem.Status itemStatus = mAudioCacheService.getStatus(fromFile);
            downloading = itemStatus == CacheItem.Status.DOWNLOADING;
        }

        return downloading;
    }

    private boolean isDownloadingOrQueued(String fromFile) {
        boolean downloading = false;
        if (mAudioCacheService != null) {
            CacheItem.Status itemStatus = mAudioCacheService.getStatus(fromFile);
            downloading = itemStatus == CacheItem.Status.QUEUED
                    || itemStatus == CacheItem.Status.DOWNLOADING;
        }

        return downloading;
    }

    /* Checks if external storage is available for reading */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state) || "mounted_ro".equals(state)) {
            return true;
        }

        return false;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Fixed mode switches, with audio and music on and podcast, radio and sound board off; every
     * mode-dependent branch in the class reads these methods.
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

    /**
     * Devices without telephony report PHONE_TYPE_NONE; when no TelephonyManager is available at
     * all, the device is assumed to be a phone.
     */
    private boolean isPhone() {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * True only when both the service and the local playlist exist and have matching ids; most
     * service commands and every AudioServiceReceiver update depend on it.
     */
    private boolean isSamePlaylist() {
        return mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist());
    }

    /**
     * Returns true if the service with specific class name is running
     */
    private boolean isServiceRunning(String serviceClassName) {

        if (serviceClassName == null || "".equals(serviceClassName)) {
            return false;
        }

        // Integer.MAX_VALUE asks for every running service, so the match cannot be missed through
        // truncation.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer arrives asynchronously
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("org.velreria.app07.Audio25110.PlaylistManager.action.LOAD", null, this,
                Audio25110_PlaylistManager.class);
        loadIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", "Audio25110_playlist.json");
        loadIntent.putExtra("org.velreria.app07.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Negative positions are ignored. Podcast mode opens the episode screen after an interstitial
     * ad, passing the playlist through the manager's static setter; other modes start playback at
     * once and record a Play event.
     */
    public void itemClicked(int position) {
        if (position >= 0) {
            if (isInPodcastMode()) {
                Intent intent = new Intent(this, Audio25110.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", position);
                Audio25110_PlaylistManager.setPlaylist(mPlaylist);
                AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
            } else {
                playTrack(position);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                        getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25110", null);
            }
        }
    }

    /**
     * Makes the tapped row current, takes its item from the adapter, hands the whole playlist to
     * the service and sends a PLAY intent for that index. If the service is not bound yet, the
     * same intent is used to bind, and onServiceConnected attaches the seek bar later.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        AudioItem audioItem = null;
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

        // With no item or no service, only the local current track has changed.
        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app07.extra.TRACK_INDEX", position);
            if (isInPodcastMode() && mAudioCacheService != null) {
                // Podcast items resume from the position stored in the cache; a negative value
                // means none is stored.
                int seek = mAudioCacheService.getSeek(audioItem.getFile());
                if (seek >= 0) {
                    intent.putExtra("org.velreria.app07.extra.SEEK_TO", seek);
                }
            }
            startService(intent);

            // Clearing the view reference makes the next attachSeekBar rewrite the title with the
            // new now-playing text.
            mTitle = null;

            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Attach the seek bar right away only when the service is already bound
                attachSeekBar();
            }
        }
    }

    /**
     * One-second tick: copies the service position to the seek bar and label, then reschedules
     * itself only while playing, so a pause or stop ends the loop by itself. Radio mode, with no
     * seek bar, ticks on the time label instead.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int pos = mService.getCurrentPosition();
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(formatCounterString(pos));
                    } else {
                        // A -1 position is passed to the seek bar too, which clamps progress to
                        // its minimum.
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int pos = mService.getCurrentPosition();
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
     * Starts a new reconciliation of the cache catalog against files and service state; onStop
     * cancels the latest one.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Registers the listener for cache broadcasts; CATEGORY_DEFAULT is added to the filter, and
     * the non-null field guard prevents a double registration.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app07.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("org.velreria.app07.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("org.velreria.app07.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("org.velreria.app07.AudioCache.broadcast.DELETED");
            intentFilter.addAction("org.velreria.app07.AudioCache.broadcast.LOADED");
            intentFilter.addAction("org.velreria.app07.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app07.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, intentFilter);
            }
        }
    }

    /**
     * Listens for the service's state, now-playing text, position, track and error broadcasts;
     * registered in onStart and unregistered in onStop, so broadcasts sent while stopped are
     * missed and onServiceConnected has to resynchronize the controls.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app07.broadcast.STATE_CHANGED");
            intentFilter.addAction("org.velreria.app07.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("org.velreria.app07.broadcast.POSITION_CHANGED");
            intentFilter.addAction("org.velreria.app07.broadcast.TRACK_CHANGED");
            intentFilter.addAction("org.velreria.app07.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
    }

    /**
     * Listens for the playlist manager's load, save, expand and error results.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("org.velreria.app07.Audio25110.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Listens for SetRingtoneService results.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app07.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("org.velreria.app07.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                 localBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
    }

    /**
     * Stores the request, then obtains WRITE_EXTERNAL_STORAGE: when it is missing, it either
     * explains first (after an earlier denial) or asks directly, with the request type as the
     * request code so onRequestPermissionsResult can resume. When already granted, it applies the
     * sound at once and clears the pending state.
     */
    private void requestWriteExternalStoragePermission(final int requestType, int requestPosition) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = requestPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied once without choosing not to be asked again, so a
            // reason is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio25110.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                mPermissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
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
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mPermissionRequestType);
            }
        } else {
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
     * Saves the first fully visible row (0 if none is), plus the player state name and the current
     * track when a playlist exists, into the activity-private preferences; commit writes
     * synchronously before onPause returns.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Passes the playlist through the manager's static setter, then starts the SAVE action for the
     * JSON file; the resulting PLAYLIST_SAVED broadcast triggers no action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("org.velreria.app07.Audio25110.PlaylistManager.action.SAVE", null, this,
                Audio25110_PlaylistManager.class);
        if (saveIntent != null) {
            saveIntent.putExtra("org.velreria.app07.PlaylistManager.extra.FILENAME", "Audio25110_playlist.json");
            Audio25110_PlaylistManager.setPlaylist(mPlaylist);
            startService(saveIntent);
        }
    }

    /**
     * Persists the mode's enum name, which getPlaylistModeFromPrefs reads back with valueOf.
     */
    private void savePlaylistModeToPrefs(PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(RepeatMode repeatMode) {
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
     * Applies a track as a ringtone, notification or alarm sound through SetRingtoneService.
     * External storage must be writable, and a valid non-shoutcast track must exist; ringtones are
     * also refused on devices without telephony. Each failure shows its own toast, and the service
     * reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                if (mPlaylist.isValidTrack(position)) {
                    audioItem = mPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("org.velreria.app07.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.getFolder());
                            intent.putExtra("org.velreria.app07.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the row saved by saveListPositionToPrefs, defaulting to the top.
     */
    private void setListPositionFromPrefs() {
        // Get the index of the item in the list and show it
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A controlsColor of -1 means "derive from the theme": the toolbar theme's primary text colour
     * is used when that theme exists, otherwise the previous colour is kept. A dimmed variant is
     * computed for the "off" indicators, and both colours are applied to every control that
     * exists. Called from onCreate with -1 and again when the toolbar swatch is ready.
     */
    private void setMediaControlColors(int controlsColor) {
        if (controlsColor == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedActivity = ThemeUtils.getThemedContext(this, resId);
                mediaControlsColor =  ThemeUtils.getTextColorPrimary(themedActivity);
            }
        } else {
            mediaControlsColor = controlsColor;
        }

        // Without a toolbar theme, the disabled colour simply equals the enabled one.
        mediaControlsColorDisabled = mediaControlsColor;

        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedActivity = ThemeUtils.getThemedContext(this, resId);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(themedActivity, mediaControlsColor);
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

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // Indicators start in the disabled colour; setShuffleIndicator and setRepeatIndicator
            // recolour them for the active mode.
            indicatorShuffle.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(mediaControlsColor);
        }
    }

    /**
     * -1 leaves the background unchanged.
     */
    private void setMediaControlsBackgroundColor(int backgroundColor) {
        if (backgroundColor != -1) {
            mediaControlsBackgroundColor = backgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Applies a shuffle setting to both the local and the service playlists, updates the
     * indicator, persists it and shows the optional toast. In music mode, switching to shuffle
     * reshuffles the local order and copies that order into the service's playlist so both agree,
     * shuffling the service's copy on its own only when the copy fails. Radio mode stores the mode
     * without shuffling or touching the indicator.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String statusMessage) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            Playlist playlist = null;
            if (mService != null) {
                playlist = mService.getPlaylist();
            }
            if (playlist != null) {
                playlist.setPlaylistMode(playlistMode);
                if (playlistMode == PlaylistMode.SHUFFLE) {
                    boolean copiedSequence = false;
                    if (mPlaylist != null) {
                        copiedSequence = playlist.copySequence(mPlaylist);
                    }
                    if (!copiedSequence) {
                        playlist.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(playlistMode);

            savePlaylistModeToPrefs(playlistMode);

            if (statusMessage != null && statusMessage.length() > 0) {
                statusToast(statusMessage);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            Playlist playlist = null;
            if (mService != null) {
                playlist = mService.getPlaylist();
            }
            if (playlist != null) {
                playlist.setPlaylistMode(playlistMode);
            }

            savePlaylistModeToPrefs(playlistMode);

            if (statusMessage != null && statusMessage.length() > 0) {
                statusToast(statusMessage);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the enabled
     * colour; OFF and any other value use the plain icon in the disabled colour.
     */
    private void setRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service and then the local playlist, so both repeat the same way whichever one
     * drives playback, then refreshes the indicator, persists the mode and optionally shows a
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        setRepeatIndicator(repeatMode);

        saveRepeatModeToPrefs(repeatMode);

        if (statusMessage != null && statusMessage.length() > 0) {
            statusToast(statusMessage);
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps whatever icon it shows; the other cases reset
     * the icon and dim it.
     */
    private void setShuffleIndicator(PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the text even when the title view is missing, so attachSeekBar and the broadcast
     * handlers can compare against it later.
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

    private void setTimeCurrent(String timeCurrent) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }

        if (mTimeCurrent != null) {
            mTimeCurrent.setText(timeCurrent);
        }
    }

    private void setTimeTotal(String timeTotal) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }

        if (mTimeTotal != null) {
            mTimeTotal.setText(timeTotal);
        }
    }

    /**
     * Fills the track-info fields for a shoutcast stream. With data, the title becomes the station
     * title, two line breaks and the current song, and the stream section lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always blanked.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        String info = "";

        // The comparison with emptyItem() is by reference, so it matches only when the same object
        // that emptyItem() returns was passed in, as getTrackInfo does for a URL marked bad.
        if (sevenData == null || sevenData == SevenData.emptyItem()) {
            mTrackInfoTitle = audioItem.getTitle();
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + sevenData.getSongTitle();
            } else {
                mTrackInfoTitle = audioItem.getTitle();
            }

            String status;
            // Any non-zero stream status counts as online.
            if (sevenData.getStreamStatus() != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            info += status + lineSeparator;
            info += getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(),
                    sevenData.getUniqueListeners()) + lineSeparator;
            info += getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + lineSeparator;
            info += getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + lineSeparator;
            info += getString(R.string.metadata_bitrate, sevenData.getBitrate());
        }

        mTrackInfoShoutcast = info;

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";

        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * Attaches the same click listener to both buttons, so callers must switch on the button id
     * they receive; backing out goes to the separate cancel listener.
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
     * Clears the fetch state at once, then posts the dialog work to the main thread's queue,
     * because SevenTask may report back while the current call is still running.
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

                    String labelForTrackInfoAnalytics;
                    String valueForTrackInfoAnalytics;
                    // Evaluated after the task has finished, so a URL that onError just marked is
                    // logged as invalid.
                    if (canTry7Html(audioItem.getFile())) {
                        labelForTrackInfoAnalytics = "Valid 7.html";
                        valueForTrackInfoAnalytics = null;
                    } else {
                        labelForTrackInfoAnalytics = "Invalid 7.html";
                        valueForTrackInfoAnalytics = null;
                    }

                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", labelForTrackInfoAnalytics,
                            valueForTrackInfoAnalytics);
                }
            });
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the options menu has not been
     * built yet, it only sets a flag that onCreateOptionsMenu acts on.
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
     * Starts flashing the elapsed-time label, as done on pause.
     */
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single reused toast is updated and shown.
     */
    private void statusToast(String status) {
        if (status != null && status.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(status);
                mToast.show();
            }
        }
    }

    /**
     * Collapses the progress view and also drops any deferred start, so a later menu creation does
     * not restart it.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the seek bar to zero and the counter to "0:00" after a stop, looking the bar up first
     * if needed.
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
     * Stops the blink and forces the label visible, since the blink may have stopped during its
     * invisible phase.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes a newly loaded or expanded playlist agree with what the service is doing before
     * handing it over. When the service's playlist differs but has the same ids, the current track
     * is taken from the service's playlist index, or, if that index is -1 or holds a different
     * file than the one playing, the playing item is looked up in the new playlist, first as an
     * item and then by file. A playlist with different ids leaves the service untouched.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            int currentTrack = -1;

            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);

                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (servicePlaylist.hasSameIds(playlist)) {
                        currentTrack = servicePlaylist.getCurrentTrack();
                        // Example: the service playlist's index 3 holds file B, but the service is
                        // playing C; C is then searched for in the new playlist, and if found at
                        // 5, track 5 becomes current.
                        if (currentTrack == -1 || !AudioItem.haveSameFile(servicePlaylist.getItem(currentTrack),
                                mService.getCurrentItem())) {
                            AudioItem audioItem = mService.getCurrentItem();
                            if (audioItem != null) {
                                currentTrack = playlist.find(audioItem);
                                if (currentTrack == -1) {
                                    currentTrack = playlist.findByFile(audioItem.getFile());
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }

                        // An index that could not be resolved (-1) leaves the new playlist's
                        // current track as it was.
                        if (playlist.isValidTrack(currentTrack)) {
                            playlist.setCurrentTrack(currentTrack);
                        }
                    } else {
                        // These are different playlists, so skip them
                        return;
                    }
                }

                // Reached when the playlists are equal apart from player state or share ids; the
                // new playlist copies the service's player state so that rows and menus reflect
                // it.
                playlist.setPlayerState(mService.getState());
            }

            // Also reached when the service has no playlist, in which case the new playlist is
            // handed over unchanged.
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Unbinds only after a completed bind, then clears all cache-service state.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Also unbinds while a bind is still pending, because bindService has already registered
     * mConnection; mService itself is kept until onDestroy.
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
     * The pause button replaces the play button only while playing and only when the service plays
     * this playlist; in every other case play is shown, so the two buttons are never visible
     * together.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            if (showPauseButton) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            if (showPauseButton) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the per-row menu. Every entry uses the action constant as its group id and the row
     * position as its item id. Track info is offered for every existing item in audio mode.
     * Podcast mode offers playback and cache actions depending on whether the episode is a
     * streamable item not yet in the cache and whether it is the service's current track; other
     * modes offer the sound-setting and share entries behind their feature flags.
     */
    @Override
    public void createContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo,
                                  int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.getTitle());

                if (isInAudioMode()) {
                    contextMenu.add(ID_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    // This branch covers streamable episodes not yet in the cache; cached or
                    // non-streaming items take the else branch further down.
                    if (audioItem != null && audioItem.isStreaming() && !audioItem.isShoutcast()
                            && !mAudioCacheService.isCached(audioItem.getFile())) {
                        // Download and play is hidden while the item is streaming, leaving only a
                        // plain download.
                        if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                            // Download and play
                            if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING) {
                                contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            // Download
                            contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }

                        // Cancel download
                        if (isDownloading(audioItem.getFile())) {
                            contextMenu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        if (canStream(audioItem.getFile())) {
                            // Stream
                            contextMenu.add(ID_CONTEXT_MENU_STREAM, position, 0,
                                    R.string.audio_context_menu_stream);
                        }

                        // An entry is the service's current track only when the service holds this
                        // playlist and the row is its current position.
                        boolean isCurrentTrackOfServicePlaylist = false;
                        if (mService != null && mPlaylist.hasSameIds(mService.getPlaylist())
                                && mPlaylist.isCurrentTrack(position)) {
                            isCurrentTrackOfServicePlaylist = true;
                        }

                        if (isCurrentTrackOfServicePlaylist) {
                            if (mService.isPlaying()) {
                                // Pause
                                contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                        R.string.audio_context_menu_pause);
                            }
                        }

                        if (isCurrentTrackOfServicePlaylist) {
                            if (mService.isPlaying() || mService.isPaused()) {
                                // Stop
                                contextMenu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                        R.string.audio_context_menu_stop);
                                // Rewind requires a position beyond zero, since there is nothing
                                // to rewind at the start.
                                if (mService != null && mService.getCurrentPosition() > 0) {
                                    // Rewind
                                    contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                            R.string.audio_context_menu_rewind);
                                }
                            } else {
                                // Show rewind if there's a seek value set
                                if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                    // Rewind
                                    contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            // Show rewind if there's a seek value set
                            if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                // Rewind
                                contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Cached or non-streaming episodes: the entries are driven by the player
                        // state stored on the local playlist rather than by live service calls.
                        boolean isCurrentTrackOfServicePlaylist = false;
                        if (mService != null && mPlaylist.hasSameIds(mService.getPlaylist())
                                && mPlaylist.isCurrentTrack(position)) {
                            isCurrentTrackOfServicePlaylist = true;
                        }

                        AudioService.State playerState = mPlaylist.getPlayerState();

                        // Play is offered unless this row is already the one playing.
                        if (!isCurrentTrackOfServicePlaylist || playerState != State.Playing) {
                            // Play
                            contextMenu.add(ID_CONTEXT_MENU_PLAY, position, 0,
                                    R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackOfServicePlaylist) {
                            if (playerState == State.Playing || playerState == State.Preparing) {
                                // Pause
                                contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                        R.string.audio_context_menu_pause);
                            }

                            if (playerState != State.Stopped) {
                                // Stop
                                contextMenu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                        R.string.audio_context_menu_stop);
                            }

                            if (mService != null && mService.getCurrentPosition() > 0) {
                                // Rewind
                                contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // Show rewind if there's a seek value set
                            if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                // Rewind
                                contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }

                        // Only items present in the cache can be deleted from it.
                        if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                            // Delete from audio cache
                            contextMenu.add(ID_CONTEXT_MENU_DELETE, position, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (bContextShareEnabled) {
                    // Share
                    contextMenu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            } else {
                // Ringtones need telephony, so this entry is left out on devices without it.
                if (bContextRingtoneEnabled && isPhone()) {
                    // Set as ringtone
                    contextMenu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (bContextNotificationSoundEnabled) {
                    // Set as notification sound
                    contextMenu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (bContextAlarmSoundEnabled) {
                    // Set as alarm sound
                    contextMenu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (bContextShareEnabled) {
                    // Share
                    contextMenu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25110_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: if writing is now allowed and a request
     * is pending, the storage-permission step continues with the stored type and position;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the media controls. Play hands the local playlist to the service and plays its
     * current track, pause and stop forward to the service, and previous and next forward only
     * when the service plays this playlist. Shuffle toggles between sequential and shuffle, and
     * repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);

                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    // Falls back to index 0 only when there is no playlist at all.
                    intent.putExtra("org.velreria.app07.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                    intent.putExtra("org.velreria.app07.extra.PLAYER_TYPE", mPlayerType);
                    startService(intent);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                            getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25110", null);
                }
            } else if (id == R.id.pause) {
                if (mService != null) {
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isSamePlaylist()) {
                    startService(new Intent(mService.getRewindAction(), null, this, mService.getClass()));
                } else {
                    // When the service plays another playlist, previous and next move only the
                    // local selection without starting playback, and the rows are redrawn to show
                    // the new current track.
                    if (mPlaylist != null) {
                        mPlaylist.goToPreviousTrack();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isSamePlaylist()) {
                    startService(new Intent(mService.getSkipAction(), null, this, mService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                PlaylistMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle always switches it
                // off.
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    playlistMode = PlaylistMode.SHUFFLE;

                    setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;

                    setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, the reverse of the usual
     * roles, matching how createContextMenu added them. Known groups that fall out of the switch
     * by break still return true below, so the event counts as handled; only unknown groups reach
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        int groupId = item.getGroupId();

        if (position != -1) {
            switch (groupId) {
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        if (canModifySystemSettings()) {
                            // Storage permission is requested only once system settings may be
                            // written; otherwise the settings screen is visited first and
                            // onActivityResult continues the chain.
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
                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isStreaming()
                                && !audioItem.getTrackType().isShoutcast()) {
                            // A fresh request code keeps this autoplay PendingIntent distinct from
                            // earlier ones for other tracks.
                            int requestCode = RequestCode.getNext();
                            PendingIntent pendingLoadAndPlayIntent =
                                    Audio25110.getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType,
                                            position, audioItem.getTitle(), requestCode, 0);
                            if (pendingLoadAndPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same autoplay callback passed as
                                // extras.
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true,
                                            pendingLoadAndPlayIntent);
                                } else {
                                    Intent intent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.velreria.app07.extra.AUTOPLAY", true);
                                    intent.putExtra("org.velreria.app07.extra.AUTOPLAY_INTENT",
                                            pendingLoadAndPlayIntent);
                                    startService(intent);
                                }
                                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                        "activity_name", getActivityTitleForAnalytics(),
                                        "action", "Play");
                                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25110", null);
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_DOWNLOAD: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isStreaming()
                                && !audioItem.getTrackType().isShoutcast()) {
                            if (mAudioCacheService != null) {
                                // Plain download with no autoplay callback.
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                            } else {
                                Intent intent = new Intent("org.velreria.app07.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                intent.putExtra("org.velreria.app07.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getFile());
                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_STREAM:
                case ID_CONTEXT_MENU_PLAY:
                    // Stream and play share one path; playTrack sends the track to the service,
                    // which decides how it is sourced.
                    playTrack(position);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                            getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio25110", null);
                    return true;
                case ID_CONTEXT_MENU_PAUSE:
                    if (mService != null && mPlaylist != null) {
                        // Pause and stop apply only to the service's current track of this
                        // playlist; other rows fall through without action.
                        if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(position)) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_STOP:
                    if (mService != null && mPlaylist != null) {
                        if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(position)) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_REWIND:
                    // Rewind seeks the service to zero when this row is playing and also clears
                    // the stored resume position; for any other row only the stored position is
                    // cleared. Rows are then redrawn.
                    boolean doRefreshAdapter = false;
                    if (mService != null && mPlaylist != null) {
                        if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(position)) {
                            // Rewind
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            mService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            }
                            doRefreshAdapter = true;
                        } else {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                                doRefreshAdapter = true;
                            }
                        }

                        if (doRefreshAdapter) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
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
                                Intent intent = new Intent("org.velreria.app07.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app07.extra.FROM_URI", audioItem.getFile());
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isShoutcast();
                            // Remembers the item and shows the progress dialog; onPrepareDialog
                            // then starts the actual fetch through getTrackInfo.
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
     * Sets up the screen and obtains the playlist. localBroadcastManager is taken first because
     * onStart registers the receivers with it. Saved track-info state is restored so the dialogs
     * reappear after recreation. If the playlist manager is idle, an expandable playlist is loaded
     * from its saved file, while a fixed one is built from the resource arrays and shown at once;
     * if the manager is busy, the playlist arrives later through PlaylistManagerReceiver and
     * progress is shown while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio25110_activity_title);

        initializeActivity();

        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Save the activity index for later
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        boolean showingMetadataDialog = false;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was open, so loading below ignores the
            // playlist's age.
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                showingMetadataDialog = true;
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
                // Writes the restored status into the title view right away, before the service
                // has reconnected.
                setStatusText(mStatusText);
            }

            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Set once per creation; consumed by initializeList or by onServiceConnected,
            // whichever runs with both the playlist and the service available.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoplayFirstTrack = false;

        if (!Audio25110_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not loading or expanding the playlist
            mPlaylistIsExpandable =
                    Playlist.arrayContainsExpandableItems(this, R.array.Audio25110_track_types,
                        R.array.Audio25110_track_files);
            // Expandable items mean the full list exists only after the manager expands it, so the
            // refresh action is made available.
            if (mPlaylistIsExpandable) {
                // The playlist contains expandable items, so the refresh action is needed
                mNeedRefreshAction = true;

                // Reloading while a dialog is open ignores the playlist's age, so the list is not
                // expanded again underneath the open dialog.
                if (!mShowingTrackInfo && !showingMetadataDialog) {
                    // Load the saved version unless it is too old ...
                    loadPlaylist(MAX_AGE_MILLISECS);
                } else {
                    // ... else load saved version regardless of age
                    loadPlaylist(0L);
                }
            } else {
                // Playlist cannot be expanded. Set the playlist and initialize the list right away.
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio25110/playlist_241716_57219" + "_25110")
                        .setItems(this, R.array.Audio25110_track_files, R.array.Audio25110_track_titles,
                                R.array.Audio25110_track_descriptions, R.array.Audio25110_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                // Possible here because the playlist is complete; the service may not be bound
                // yet, so autoplay can still wait until onServiceConnected.
                initializeList();
            }
        } else {
            // The playlist arrives through the PlaylistManagerReceiver
            if (savedInstanceState == null) {
                // On a fresh launch that finds the manager busy, the expandable flag is
                // recomputed; after recreation the saved value is kept.
                mPlaylistIsExpandable =
                        Playlist.arrayContainsExpandableItems(this, R.array.Audio25110_track_types,
                                R.array.Audio25110_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            if (Audio25110_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Makes the volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                mOriginalRotation = display.getRotation();
            }
        }

        // -1 asks setMediaControlColors to derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        int controlsColor = -1;

        setMediaControlColors(controlsColor);
    }

    /**
     * Builds the two managed dialogs. The track-info view is kept in mTrackInfoView so that
     * onPrepareDialog can fill it each time, and cancelling the progress dialog cancels the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Both the OK button and cancelling clear the flag, so the
                                        // dialog is not reopened after recreation.
                                        mShowingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();

                return trackInfoDialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a task the dialog simply closes; with one, the task is cancelled
                        // and the managed dialog discarded.
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu for the active mode; because the checks run in order, music mode wins when
     * several modes are on. The share item is removed unless enabled, and the refresh item is kept
     * only when needed, with any deferred progress started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int menuResId = R.menu.soundboard_list_options_menu;
        if (isInMusicMode()) {
            menuResId = R.menu.audio_list_options_menu;
        } else if (isInRadioMode()) {
            menuResId = R.menu.radio_list_options_menu;
        } else if (isInPodcastMode()) {
            menuResId = R.menu.podcast_list_options_menu;
        } else if (isInSoundBoardMode()) {
            menuResId = R.menu.soundboard_list_options_menu;
        }

        inflater.inflate(menuResId, menu);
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

        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);

            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // The flag tells the superclass whether to keep the global preferences entries: always in
        // podcast mode, otherwise only when global preferences are enabled.
        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding has already happened
     * in onStop.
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
     * Handles the options menu. Items handled here return true, while those that set result to
     * false (preferences outside podcast mode, the shuffle items and unhandled repeat items) are
     * passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean result = true;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            if (mPlaylist != null && mService != null && isInPodcastMode()) {
                boolean hasSamePlaylistId = mPlaylist.hasSameIds(mService.getPlaylist());
                int curr = mPlaylist.getCurrentTrack();
                // Jumps to the current episode only when the service is playing this playlist and
                // a track is selected; otherwise a toast says there is none.
                if (hasSamePlaylistId && curr != -1) {
                    intent = new Intent(this, Audio25110.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", curr);
                    Audio25110_PlaylistManager.setPlaylist(mPlaylist);
                    startActivity(intent);
                    return true;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.preferences) {
            if (isInPodcastMode()) {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            result = false;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so initializeList can restore the
            // same rows when the expanded playlist arrives.
            saveListPositionToPrefs();
            expandRemotePlaylistItems();
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                    getActivityTitleForAnalytics(), "action", "Refresh");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio25110", null);
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
            return true;
        } else if (id == R.id.stop) {
            if (mService != null) {
                Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                startService(serviceIntent);
            }
            return true;
        } else if (id == R.id.shuffle_mode_off) {
            PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
            setPlaylistMode(playlistMode, null);
            // The shuffle item is applied here but still passed on to the superclass.
            result = false;
        } else if (id == R.id.shuffle_mode_on) {
            PlaylistMode playlistMode = PlaylistMode.SHUFFLE;
            setPlaylistMode(playlistMode, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            RepeatMode repeatMode;
            if (mPlaylist != null) {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                return true;
            }
            result = false;
        } else if (id == R.id.repeat_mode_single) {
            RepeatMode repeatMode;
            if (mPlaylist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                return true;
            }
            result = false;
        } else if (id == R.id.repeat_mode_all) {
            RepeatMode repeatMode;
            if (mPlaylist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                return true;
            }
            result = false;
        } else if (id == R.id.share) {
            intent = createShareIntent();
            startActivity(intent);
            return true;
        } else {
            result = false;
        }

        if (!result) {
            // Let the parent handle the items not consumed here
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    /**
     * Saves the list position on each pause, so it survives both leaving and recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

    /**
     * Fills the track-info dialog from the mTrackInfo* fields each time it is shown. Each
     * section's heading, divider line and text are shown only when its value is non-empty, and an
     * empty title falls back to a placeholder. Preparing the progress dialog starts the fetch for
     * mGettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo) {
                if (mTrackInfoView != null) {
                    TextView titleText = mTrackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            title = mTrackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    // Artist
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

                    // Album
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

                    // Year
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

                    // Shoutcast data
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

                    // Description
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

                            // Restore the saved scroll position once the scroll view has been laid out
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
            }
        } else  if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here, so each show of the progress dialog triggers a fresh
            // getTrackInfo for the remembered item.
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * Checks the submenu entries that match the current effective modes each time the menu opens.
     * Sound-board mode offers only off or single repeat, and podcast mode shows "go to current
     * track" only when the service plays this playlist with a track selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeMenuItem != null) {
                SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
                if (shuffleSubMenu != null) {
                    MenuItem shuffleItem = null;
                    PlaylistMode playlistMode = getPlaylistMode();
                    if (playlistMode == PlaylistMode.SEQUENTIAL) {
                        shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                    } else {
                        shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                    }
                    if (shuffleItem != null) {
                        shuffleItem.setChecked(true);
                    }
                }
            }

            MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeMenuItem != null) {
                SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
                if (repeatSubMenu != null) {
                    MenuItem repeatItem = null;
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                            break;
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
            MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeMenuItem != null) {
                SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
                if (repeatSubMenu != null) {
                    MenuItem repeatItem = null;
                    RepeatMode repeatMode = getRepeatMode();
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
                boolean samePlaylist = false;
                int curr = -1;

                if (mPlaylist != null && mService != null) {
                    samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    curr = mPlaylist.getCurrentTrack();
                }

                boolean enabled = samePlaylist && curr != -1;
                gotoCurrentTrackItem.setVisible(enabled);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the stored request type. An empty result array, which occurs when the
     * prompt is dismissed, counts as a denial, and the pending state is cleared afterwards
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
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
        }

        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * On return to the screen, and only when the playlist is expandable and interstitial ads are
     * enabled, an expanded playlist is expanded again and a saved one is reloaded within the
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled()) {
            PlaylistManagerStatus status =
                    Audio25110_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // Playlist is saved already, so load it. If it's loaded
                // successfully the receiver won't expand it.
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

    /**
     * Called before recreation for a configuration change, so the flag marks that such a change is
     * in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state. The dialog's scroll offset is read from the live view just
     * before saving, so onPrepareDialog can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", mLastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && mTrackInfoView != null) {
            ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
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
     * Binds to the audio service and registers three receivers; attachSeekBar then shows the idle
     * state until onServiceConnected provides the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        bindToAudioService();

        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        attachSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds, unregisters the three receivers and drops cached views, so
     * onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable) {
            if (!Audio25110_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        unbindFromAudioService();

        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();

        mTitle = null;
        mSeekBar = null;
        stopProgress();
    }

    /**
     * Applies the toolbar's palette to the music controls once it is known, replacing the
     * theme-derived defaults.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(controlsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache catalog with the files on disk and with what the service is playing, on
     * a background thread, and returns whether any entry changed so onPostExecute can redraw the
     * list. It reads the activity's mPlaylist, mService and mAudioCacheService directly.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private final static String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (mPlaylist != null && mAudioCacheService != null) {
                int size;

                boolean externalStorageReadable = FileUtils.isExternalStorageReadable();
                boolean externalStorageWriteable = FileUtils.isExternalStorageWriteable();

                if (mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    AudioItem svcAudioItem;
                    if (samePlaylist) {
                        svcAudioItem = mService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared against
                        // AudioItem.emptyItem().
                        svcAudioItem = AudioItem.emptyItem();
                    }

                    size = mPlaylist.size();
                    for (int i = 0; i < size  && !isCancelled(); ++i) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.getFile();

                            boolean sameFile = audioItem.hasSameFileAs(svcAudioItem);

                            if (mAudioCacheService.containsKey(fromUri)) {
                                CacheItem cacheItem = mAudioCacheService.get(fromUri);
                                // A cached entry whose file is unreadable or gone is marked
                                // uncached, so it can be downloaded again.
                                if (cacheItem.isCached()) {
                                    boolean cacheFileExists = false;
                                    if (externalStorageReadable
                                            && cacheFileExists(cacheItem.getCacheFile())) {
                                        cacheFileExists = true;
                                    }
                                    if (!cacheFileExists) {
                                        mAudioCacheService.setIsCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (externalStorageReadable
                                            && cacheFileExists(cacheItem.getCacheFile())) {
                                        cacheFileExists = true;
                                    }
                                    if (cacheFileExists) {
                                        mAudioCacheService.setIsCached(fromUri, true);
                                    } else {
                                        // Reset the status since the cache file was not found
                                        mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.getStatus();
                                // Queued downloads resume only when storage is writable and the
                                // item is a non-shoutcast stream.
                                if (externalStorageWriteable && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                        // Resume downloading the queued item
                                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                    }
                                } else {
                                    // An item still marked playing or streaming that the service
                                    // is not actually on is marked STOPPED.
                                    if (status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING) {
                                        if (!samePlaylist || !sameFile) {
                                            mAudioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Update the status of the item the service is currently handling
                            if (samePlaylist) {
                                // The service's current file is marked STREAMING for a remote
                                // source, PLAYING for a local one, or PAUSED.
                                if (sameFile) {
                                    if (mService.isPlaying()) {
                                        if (mService.isRemoteDataSource()) {
                                            mAudioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                        } else {
                                            mAudioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                        }
                                        changed = true;
                                    } else {
                                        if (mService.isPaused()) {
                                            mAudioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else{
                    // Without a service only file existence is reconciled; continue skips entries
                    // that are already consistent, so they do not set changed.
                    size = mPlaylist.size();
                    for (int i = 0; i < size  && !isCancelled(); ++i) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.getFile();
                            if (mAudioCacheService.containsKey(fromUri)) {
                                CacheItem cacheItem = mAudioCacheService.get(fromUri);
                                if (cacheItem.isCached()) {
                                    boolean cacheFileExists = false;
                                    if (externalStorageReadable
                                            && cacheFileExists(cacheItem.getCacheFile())) {
                                        cacheFileExists = true;
                                    }
                                    if (!cacheFileExists) {
                                        mAudioCacheService.setIsCached(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (externalStorageReadable
                                            && cacheFileExists(cacheItem.getCacheFile())) {
                                        cacheFileExists = true;
                                    }
                                    if (cacheFileExists) {
                                        mAudioCacheService.setIsCached(fromUri, true);
                                    } else {
                                        // Reset the status since the cache file was not found
                                        mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (mPlaylist != null) {
                AudioCacheService service = mAudioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && result) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts only in podcast mode: status changes redraw the rows, a deleted
     * file in this playlist gets a toast, a LOADED broadcast for either map file starts a
     * reconciliation, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();

                if ("org.velreria.app07.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    if (mRecyclerView != null) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(fromUri);
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(fromUri);
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app07.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            int index = mPlaylist.findByFile(fromUri);
                            if (index != -1) {
                                Toast.makeText(Audio25110.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.velreria.app07.extra.FILENAME");
                    // Only this activity's current or legacy map file triggers a refresh, so loads
                    // of other catalogs are ignored.
                    if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
                        refreshAudioCache();

                        if (mRecyclerView != null) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if ("org.velreria.app07.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("org.velreria.app07.AudioCache.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("org.velreria.app07.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Toast.makeText(Audio25110.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this playlist,
     * so another list's playback never changes this screen.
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

                // State.valueOf throws for a missing or unknown state name.
                State state = State.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();

                        // A stop clears the title but keeps the no_track placeholder if it is
                        // showing.
                        if (mStatusText != null
                                && !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Preparing:
                        if (mService != null) {
                            setStatusText(mService.getNowPlayingText());
                        }

                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();

                        // Preparing resets the position to zero and already shows pause, so a
                        // second tap cannot start a second play.
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                        break;
                    case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new state.
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("org.velreria.app07.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int pos = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(pos);
                    setTimeCurrent(formatCounterString(pos));
                } else if (isInRadioMode()) {
                    int pos = intent.getIntExtra("org.velreria.app07.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(pos));
                }
            } else if ("org.velreria.app07.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; while the service is stopped,
                // any other text is blanked unless the placeholder is currently showing.
                if (isInAudioMode()) {
                    String statusText = intent.getStringExtra("org.velreria.app07.extra.NOW_PLAYING_TEXT");
                    if (statusText != null && statusText.length() != 0) {
                        if (mService != null) {
                            if (mService.getState() == State.Stopped) {
                                if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                    statusText = "";
                                }
                            }
                        }
                    } else {
                        statusText = getString(R.string.no_track);
                    }

                    setStatusText(statusText);
                }
            } else if ("org.velreria.app07.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.velreria.app07.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text.
                String message = intent.getStringExtra("org.velreria.app07.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * The Connection Class for the Audio Service
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Service connection: on connect, the controls are attached first, then the service and
        // local playlists are reconciled. An empty service playlist receives the local one, while
        // a matching one replaces the local reference and the adapter's playlist, so both share
        // one object. A pending autoplay then runs, and the indicators are refreshed last.
        private static final String TAG = "AudioServiceConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;

            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }
            if (mService != null) {
                if (isSamePlaylist()) {
                    // A service already paused on this playlist makes the counter flash, as a
                    // pause broadcast would.
                    if (mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            }

            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else {
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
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

                // For podcasts, the cache is reconciled after the adapter holds the final
                // playlist, as the existing comment notes.
                if (isInPodcastMode()) {
                    // Update the audio cache status *after* the playlist has been assigned to the adapter
                    refreshAudioCache();
                }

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

        // Only the bound flag is cleared; mService keeps pointing at the old instance.
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Cache-service connection: on connect, the map file is selected and the old file merged. In
     * podcast mode it then enables cache use on the service when it plays this playlist, gives the
     * adapter the cache and reconciles. On disconnect the adapter's cache reference is removed.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;

            // Set the map file the cache catalog is loaded from
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);

            // Merge the old map file with the new map file
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (mPlaylist.hasSameIds(servicePlaylist)) {
                        mService.setUseAudioCache(true);
                    }
                }

                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }

                refreshAudioCache();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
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

    /**
     * Applies playlist manager results. LOADED and EXPANDED both decide first whether the service
     * plays the old playlist (a service without a playlist counts as yes), then adopt the
     * manager's playlist with the current modes, synchronize it with the service, rebuild the list
     * and indicators, and hand the playlist to the service when it was the same one. NOT_LOADED
     * starts an expansion, and an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean samePlaylist;
            RepeatMode repeatMode;
            PlaylistMode playlistMode;

            if ("org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                samePlaylist = false;

                // Evaluated before mPlaylist is replaced, so it compares the service with the
                // playlist that was shown until now.
                if (mService != null && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    samePlaylist = true;
                }

                repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();

                Playlist playlist = Audio25110_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);

                    initializeList();
                    initializeIndicators();

                    // After a load the playlist is saved again with the current modes applied.
                    savePlaylist();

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

                    if (mService != null) {
                        if (isSamePlaylist()) {
                            if (mService.getState() == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                // stopProgress() is not called here; progress stops once the playlist has been expanded.
            } else if ("org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is expanded from the track arrays
                // instead.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = false;

                if (mService != null && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    samePlaylist = true;
                }

                repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();

                Playlist playlist = Audio25110_PlaylistManager.getPlaylist();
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

                // Progress ends here, after expansion, which also covers a load that fell back to
                // expanding.
                stopProgress();
            } else if ("org.velreria.app07.Audio25110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("org.velreria.app07.Audio25110.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("org.velreria.app07.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistManagerStatus name;
                    // loading and saving errors cause no visible change.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app07.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.velreria.app07.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible, making a paused counter
     * flash; stopTimeBlink ends the loop and leaves the label visible.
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
}
