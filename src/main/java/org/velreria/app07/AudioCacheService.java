/*
 * Keeps a per-playlist cache of downloaded audio files and runs every download, save and load of
 * that cache through helper services, hearing back from them by local broadcasts. The current map
 * (mAudioCache, named by mAudioCacheFile) answers the AudioCache calls, and each map is also kept
 * in a process-wide static table keyed by map file name, so the helper services and later service
 * instances find the same object. A download enters the foreground under a reference count. The
 * count goes down when the download's DOWNLOADED, CANCELLED or ERROR broadcast arrives, and
 * reaching zero saves the map if it changed. Change tracking compares timestamps taken when the
 * map changes and when a save starts.
 */
package org.velreria.app07;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Actions understood by onStartCommand; only SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE have
     * work behind them there.
     */
    public static final String ACTION_START           = "org.velreria.app07.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE      = "org.velreria.app07.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE      = "org.velreria.app07.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM        = "org.velreria.app07.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD        = "org.velreria.app07.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE        = "org.velreria.app07.AudioCache.action.DELETE";

    /**
     * Local broadcasts this service sends about its own cache, each with category DEFAULT, which a
     * receiver's filter must include.
     */
    public static final String BROADCAST_STATUS_CHANGE   = "org.velreria.app07.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED          = "org.velreria.app07.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED           = "org.velreria.app07.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR           = "org.velreria.app07.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED       = "org.velreria.app07.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING     = "org.velreria.app07.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED      = "org.velreria.app07.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "org.velreria.app07.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED         = "org.velreria.app07.AudioCache.broadcast.DELETED";

    /**
     * Extra keys shared with the helper services and with listeners of this service's broadcasts.
     */
    public static final String AUDIO_CACHE_FILENAME    = "org.velreria.app07.extra.AUDIO_CACHE_FILENAME";
    public static final String FROM_URI               = "org.velreria.app07.extra.FROM_URI";
    public static final String TO_PATH                = "org.velreria.app07.extra.TO_PATH";
    public static final String ONLY_IF_CHANGED        = "org.velreria.app07.extra.ONLY_IF_CHANGED";
    public static final String FILENAME               = "org.velreria.app07.extra.FILENAME";
    public static final String ERROR_MESSAGE          = "org.velreria.app07.extra.ERROR_MESSAGE";
    public static final String FILE                   = "org.velreria.app07.extra.FILE";
    public static final String STATUS                 = "org.velreria.app07.extra.STATUS";
    public static final String KEY                    = "org.velreria.app07.extra.KEY";
    public static final String OVERWRITE              = "org.velreria.app07.extra.OVERWRITE";
    public static final String AUTOPLAY               = "org.velreria.app07.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT        = "org.velreria.app07.extra.AUTOPLAY_INTENT";
    public static final String MERGE_AND_DELETE       = "org.velreria.app07.extra.MERGE_AND_DELETE";

    private static final String TAG = "AudioCacheService";
    /**
     * Static, so map objects outlive one service instance and can be found by name after the
     * service is recreated in the same process; null until the first setCacheMap call.
     */
    private static Map<String, AudioCacheMap> caches = null;
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Number of foreground requests not yet matched by a stop; clamped to zero in
     * stopForegroundRefCounted.
     */
    private int refCountForeground;
    /**
     * Keys whose download this instance started or saw begin; null instead of empty, so each check
     * tests for null first.
     */
    private Set<String> downloading;
    private NotificationCompat.Builder mNotificationBuilder;
    private static final int NOTIFICATION_ID_DOWNLOAD = R.id.audio_download_notification;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager mNotificationManager;
    /**
     * Name of the map file the current map belongs to; empty until a map is chosen, which
     * setCurrentMapFile treats as an unnamed map to merge rather than save.
     */
    private String mAudioCacheFile = "";
    /**
     * A map file to load once a pending save finishes; the saver receiver loads it and clears it.
     */
    private String mNextAudioCacheFile = "";
    private boolean wasStarted;
    private boolean isForeground;
    /**
     * Wall-clock times in millis: last change, the start of the last successful save, and the
     * start of the save now in flight.
     */
    private long lastChangeTimestamp;
    private long lastSaveTimestamp;
    private long saveStartTimestamp;

    /**
     * Map file names whose load or save is in flight, used both to skip duplicate requests and to
     * match the helpers' result broadcasts; set to empty when a result arrives.
     */
    private String mAudioCacheLoaderFilename;
    private String mAudioCacheSaverFilename;

    private FileDownloaderReceiver mFileDownloaderReceiver;
    private AudioCacheSaverReceiver mAudioCacheSaverReceiver;
    private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;
    private AudioCacheUpdaterReceiver mAudioCacheUpdaterReceiver;

    private OnStatusChangeListener mOnStatusChangeListener;
    /**
     * Attached to every map this service adopts; reports each file the map removes when it drops
     * least recently used entries, as a DELETED broadcast or, when removal failed, an ERROR with a
     * message naming the path.
     */
    private AudioCacheMap.LruDeletedListener lruDeletedListener = new AudioCacheMap.LruDeletedListener()
    {
        @Override
        public void onDeleted(String key, String path, boolean isDeleted)
        {
            if (isDeleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance so the AudioCache methods work before any map file is chosen;
     * onCreate replaces it if it is null or the shared empty map.
     */
    private AudioCacheMap mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);

    /**
     * Attached to every adopted map so each status change marks the map as changed (making a later
     * save-if-changed write it), goes out as a local broadcast, and only then reaches the one
     * external listener.
     */
    private OnStatusChangeListener onStatusChangeForwarder = new OnStatusChangeListener()
    {
        @Override
        public void onStatusChange(String key, CacheItem.Status status)
        {
            onChanged();
            broadcastStatusChange(key, status);

            if (mOnStatusChangeListener != null)
            {
                mOnStatusChangeListener.onStatusChange(key, status);
            }
        }
    };

    /**
     * Capacity handed to every map this service creates.
     */
    static int getMaxSize()
    {
        return 1024;
    }

    /**
     * Returns false when the key is empty, storage is not writable, or the key is not cached. True
     * means the key was cached and its file was handled: for an existing file a delete task was
     * handed the path and its listener updates the entry, and for a missing file the entry is
     * reset at once.
     */
    public boolean deleteAndRemoveFromCache(String key)
    {
        if ((mAudioCache == null) || (key == null) || (key.length() <= 0) || (!FileUtils.isExternalStorageWriteable()))
        {
            return false;
        }

        if (mAudioCache.isCached(key))
        {
            final String path = mAudioCache.getCacheFilePath(key);
            // A cached key with an empty path falls through to return true with the entry left as
            // it is.
            if ((path != null) && (path.length() > 0))
            {
                File file = new File(path);
                if (file.exists())
                {
                    new DeleteFileTask(
                            new DeleteFileTask.OnCompletedListener()
                            {
                                @Override
                                public void onCompleted(boolean deleted)
                                {
                                    // Only on a successful delete is the entry reset, so a failed
                                    // delete leaves it marked cached and playable.
                                    if (deleted)
                                    {
                                        mAudioCache.setIsCached(key, false);
                                        mAudioCache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    ).execute(path);

                    // True here means the delete was handed off; the listener reports the real
                    // outcome through DELETED or ERROR.
                    return true;
                }

                // file doesn't exist anyway. mark as not cached and set status to ready
                mAudioCache.setIsCached(key, false);
                mAudioCache.setStatus(key, CacheItem.Status.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Records in private preferences, under "notfound_" plus the file name, that a map file is
     * gone, so mergeAndDeleteAudioCacheMapFile stops asking the loader for it.
     */
    private static void rememberFileNotFound(Context context, String audioCacheFile)
    {
        if ((audioCacheFile != null) && (audioCacheFile.length() > 0))
        {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + audioCacheFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by rememberFileNotFound; an empty or null name, or no stored flag,
     * yields false.
     */
    static boolean checkFileNotFound(Context context, String audioCacheFile)
    {
        boolean fileNotFound = false;

        if ((audioCacheFile != null) && (audioCacheFile.length() > 0))
        {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null)
            {
                fileNotFound = settings.getBoolean("notfound_" + audioCacheFile, false);
            }
        }

        return fileNotFound;
    }

    /**
     * Handles the file downloader's progress broadcasts. A broadcast applies to the current map
     * when the map file name it carries, set by downloadAndAddToCache, matches mAudioCacheFile, or
     * when the current map already holds the key. Each download that ends must count the
     * foreground down exactly once, so removal from the downloading set and the countdown happen
     * together.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Whether this download belongs to the current map
            String audioCacheFile = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // For example, a download started under map "a" that ends after the service switched
            // to map "b" has isCurrent false and is only applied here if "b" also holds the key.
            boolean isCurrent = ((audioCacheFile != null) && (audioCacheFile.equals(mAudioCacheFile)));

            if ("org.velreria.app07.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI);
                if ((key != null) && (key.length() > 0) && (isCurrent || (mAudioCache.containsKey(key))))
                {
                    String path = intent.getStringExtra(TO_PATH);

                    // The status change also reaches onStatusChangeForwarder, which marks the map
                    // changed and broadcasts STATUS_CHANGE before DOWNLOADING is sent.
                    mAudioCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    setIsDownloading(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("org.velreria.app07.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || (mAudioCache.containsKey(key)))
                    {
                        String path = intent.getStringExtra(TO_PATH);

                        mAudioCache.setIsCached(key, true);
                        mAudioCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // The pending intent travels with the download request, so playback starts
                        // without any caller being bound; a cancelled pending intent is ignored.
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                        if (autoplay)
                        {
                            PendingIntent intentStart = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (intentStart != null)
                            {
                                try
                                {
                                    intentStart.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }

                        // Read before removeIsDownloading, since that call erases the very fact
                        // being tested.
                        boolean stopForeground = (isCurrent || isDownloading(key));
                        removeIsDownloading(key);
                        broadcastDownloaded(key, path);

                        if (stopForeground)
                        {
                            stopForegroundRefCounted(true);
                        }
                    }
                    else if (isDownloading(key))
                    {
                        // Started under an earlier map that the current one lacks
                        removeIsDownloading(key);
                        stopForegroundRefCounted(true);
                    }

                    // Also true after the branch above for a key the current map shares, so the
                    // map that started the download gets the same update through the updater
                    // service; that service's result comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent)
                    {
                        // Update the map this download belongs to in the background
                        String path = intent.getStringExtra(TO_PATH);

                        updateDownloadStatusInBackground(audioCacheFile, key, path, intent);
                    }
                }
            }

            // Progress only updates the shared notification builder; it changes no cache state and
            // no count.
            if ("org.velreria.app07.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI);
                if ((key != null) && (key.length() > 0) && (isCurrent || (mAudioCache.containsKey(key))))
                {
                    // Both values default to zero when absent, and setProgress takes them as int.
                    long progressBytes = intent.getLongExtra("org.velreria.app07.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("org.velreria.app07.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(TO_PATH);
                    String filename = (path != null) ? getFilenameFromPath(path) : "";

                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, notification);
                }
            }

            if ("org.velreria.app07.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || (mAudioCache.containsKey(key)))
                    {
                        mAudioCache.setStatus(key, CacheItem.Status.CANCELLED);

                        // Unlike DOWNLOADED, the key is only removed from the downloading set when
                        // the foreground is also counted down.
                        boolean stopForeground = (isCurrent || isDownloading(key));
                        if (stopForeground)
                        {
                            removeIsDownloading(key);
                            stopForegroundRefCounted(true);
                        }
                    }
                    else if (isDownloading(key))
                    {
                        // Started under an earlier map that the current one lacks
                        removeIsDownloading(key);
                        stopForegroundRefCounted(true);
                    }
                }
            }

            if ("org.velreria.app07.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI);
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || (mAudioCache.containsKey(key)))
                    {
                        mAudioCache.setStatus(key, CacheItem.Status.ERROR);

                        // With a message the error is sent through the one-argument
                        // broadcastError, otherwise with an empty FILE extra.
                        String message = intent.getStringExtra(ERROR_MESSAGE);
                        if ((message != null) && (message.length() > 0))
                        {
                            broadcastError(message);
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean stopForeground = (isCurrent || isDownloading(key));
                        if (stopForeground)
                        {
                            removeIsDownloading(key);
                            stopForegroundRefCounted(true);
                        }
                    }
                    else if (isDownloading(key))
                    {
                        // Started under an earlier map that the current one lacks
                        removeIsDownloading(key);
                        stopForegroundRefCounted(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the save this instance started, matched by
     * mAudioCacheSaverFilename; results for other files are ignored. Every outcome clears that
     * name so the next saveAudioCache of the same file is not skipped, then loads a pending map
     * file if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        private static final String TAG = "AudioCacheService.AudioCacheSaverReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("org.velreria.app07.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra(FILENAME);
                if ((audioCacheFilename != null) && audioCacheFilename.equals(mAudioCacheSaverFilename))
                {
                    // Only SAVED moves the saved timestamp, so after CANCELLED or ERROR the map
                    // still counts as changed and the next save-if-changed tries again.
                    onSaved();
                    broadcastSaved(audioCacheFilename);

                    mAudioCacheSaverFilename = "";

                    if ((mNextAudioCacheFile != null) && (mNextAudioCacheFile.length() > 0))
                    {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            }
            else if ("org.velreria.app07.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // No onSaved here: the change timestamps stay as they were.
                String audioCacheFilename = intent.getStringExtra(FILENAME);
                if ((audioCacheFilename != null) && audioCacheFilename.equals(mAudioCacheSaverFilename))
                {
                    broadcastCancelled(audioCacheFilename);

                    mAudioCacheSaverFilename = "";

                    if ((mNextAudioCacheFile != null) && (mNextAudioCacheFile.length() > 0))
                    {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            }
            else if ("org.velreria.app07.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra(FILENAME);
                if ((audioCacheFilename != null) && audioCacheFilename.equals(mAudioCacheSaverFilename))
                {
                    broadcastError();
                    mAudioCacheSaverFilename = "";

                    if ((mNextAudioCacheFile != null) && (mNextAudioCacheFile.length() > 0))
                    {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the map loader. LOADED with MERGE_AND_DELETE folds an old map file into
     * the current map; a plain LOADED is accepted only for the current map file, so loads for a
     * map that is no longer current are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        private static final String TAG = "AudioCacheService.AudioCacheLoaderReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("org.velreria.app07.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra(FILENAME);
                if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0))
                {
                    // Set only on loads requested by mergeAndDeleteAudioCacheMapFile, which never
                    // records mAudioCacheLoaderFilename, so these results are not matched against
                    // it.
                    boolean mergeAndDeleteFile = intent.getBooleanExtra(MERGE_AND_DELETE, false);

                    if (mergeAndDeleteFile)
                    {
                        boolean success = mergeAndDeleteLoadedMap(audioCacheFilename);
                        if (success)
                        {
                            onChanged();
                            broadcastLoaded(audioCacheFilename);
                        }
                    }
                    else
                    {
                        // Matched against the current map file rather than the loader filename, so
                        // a LOADED for the current map is merged even if another load was
                        // requested meanwhile.
                        if (audioCacheFilename.equals(mAudioCacheFile))
                        {
                            // switchToMap with merge finds the map registered under this name and,
                            // when it is another object than the current one, copies the current
                            // entries into it and adopts it.
                            mergeToMap(audioCacheFilename);

                            if (audioCacheFilename.equals(mNextAudioCacheFile))
                            {
                                mNextAudioCacheFile = "";
                            }
                            onChanged();

                            broadcastLoaded(audioCacheFilename);
                            mAudioCacheLoaderFilename = "";
                        }
                    }
                }
            }
            else if ("org.velreria.app07.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // CANCELLED, FILE_NOT_FOUND and ERROR for normal loads act only when they match
                // the load in flight, and then clear it.
                String audioCacheFilename = intent.getStringExtra(FILENAME);
                if ((audioCacheFilename != null) && audioCacheFilename.equals(mAudioCacheLoaderFilename))
                {
                    broadcastCancelled(audioCacheFilename);
                    mAudioCacheLoaderFilename = "";
                }
            }
            else if ("org.velreria.app07.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra(FILENAME);
                boolean mergeAndDeleteFile = intent.getBooleanExtra(MERGE_AND_DELETE, false);

                if (mergeAndDeleteFile)
                {
                    // A missing merge source is remembered so it is never requested again; no
                    // error broadcast is sent for it.
                    rememberFileNotFound(AudioCacheService.this, audioCacheFilename);
                }
                else
                {
                    if ((audioCacheFilename != null) && audioCacheFilename.equals(mAudioCacheLoaderFilename))
                    {
                        broadcastError();
                        mAudioCacheLoaderFilename = "";
                    }
                }
            }
            else if ("org.velreria.app07.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra(FILENAME);
                boolean mergeAndDeleteFile = intent.getBooleanExtra(MERGE_AND_DELETE, false);

                if (mergeAndDeleteFile)
                {
                    // errors on files to merge are ignored
                }
                else
                {
                    if ((audioCacheFilename != null) && audioCacheFilename.equals(mAudioCacheLoaderFilename))
                    {
                        broadcastError();
                        mAudioCacheLoaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which writes a finished download into a map other
     * than the current one. Any of its results counts the foreground down once for a key still in
     * the downloading set; a key already cleared by FileDownloaderReceiver is not counted again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        private static final String TAG = "AudioCacheService.AudioCacheUpdaterReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // SAVED also fires the autoplay pending intent found in its extras and sends
            // DOWNLOADED whether or not the key was still counted.
            if ("org.velreria.app07.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(KEY);
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("org.velreria.app07.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent intentStart = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (intentStart != null)
                        {
                            try
                            {
                                intentStart.send();
                            }
                            catch (PendingIntent.CanceledException ce)
                            {
                            }
                        }
                    }

                    if (isDownloading(key))
                    {
                        removeIsDownloading(key);
                        broadcastDownloaded(key, path);

                        stopForegroundRefCounted(true);
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("org.velreria.app07.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(KEY);
                if ((key != null) && (key.length() > 0))
                {
                    if (isDownloading(key))
                    {
                        removeIsDownloading(key);

                        stopForegroundRefCounted(true);
                    }
                }
            }
            else if ("org.velreria.app07.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(KEY);
                if ((key != null) && (key.length() > 0))
                {
                    if (isDownloading(key))
                    {
                        removeIsDownloading(key);

                        stopForegroundRefCounted(true);
                    }
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when the path has no '/'. For
     * example "/music/ep1.mp3" gives "ep1.mp3", and "ep1.mp3" is returned as it is.
     */
    private String getFilenameFromPath(String path)
    {
        if (path == null) return "";
        int pathSeparator = path.lastIndexOf('/');
        if (pathSeparator < 0)
        {
            pathSeparator = path.lastIndexOf('\\');
        }

        return (pathSeparator >= 0) ? path.substring(pathSeparator + 1) : path;
    }

    /**
     * Built once and reused, so each caller sets the content text it needs; downloadAndAddToCache
     * resets it to an empty text before entering the foreground.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (mNotificationBuilder == null)
        {
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    /**
     * Pairs with startForegroundRefCounted. With two downloads running the count is 2; the first
     * end drops it to 1 and nothing else happens, the second drops it to 0, saves the map if it
     * changed and leaves the foreground.
     */
    private void stopForegroundRefCounted(boolean removeNotification)
    {
        refCountForeground--;
        if (refCountForeground <= 0)
        {
            refCountForeground = 0;

            // save cache when stopping foreground
            saveAudioCacheIfChanged();

            // The flag decides whether the ongoing download notification is removed too.
            stopForeground(removeNotification);
        }
    }

    /**
     * Every call re-posts the foreground notification under the same id, so several downloads
     * share one notification while the count records how many ends are still due.
     */
    private void startForegroundRefCounted(int id, Notification notification)
    {
        refCountForeground++;
        startForeground(id, notification);
    }

    /**
     * Null-safe, so it works before any download started and after the set was dropped.
     */
    boolean isDownloading(String fromUri)
    {
        return ((downloading != null) && (fromUri != null) && (downloading.contains(fromUri)));
    }

    private void removeIsDownloading(String fromUri)
    {
        if (downloading != null)
        {
            downloading.remove(fromUri);

            // The empty set is replaced by null, which isDownloading and setIsDownloading both
            // expect.
            if (downloading.isEmpty())
            {
                downloading = null;
            }
        }
    }

    /**
     * ArraySet keeps one entry per key, so marking a key twice does not need two removals.
     */
    private void setIsDownloading(String fromUri)
    {
        if (downloading == null)
        {
            downloading = new ArraySet<>();
        }

        downloading.add(fromUri);
    }

    /**
     * True when the map changed after the start of the last successful save. For example a change
     * at 1050 during a save started at 1000 leaves lastSaveTimestamp at 1000 after SAVED, so
     * hasChanged stays true and the change is written by the next save.
     */
    private boolean hasChanged()
    {
        return (lastChangeTimestamp > lastSaveTimestamp);
    }

    private void onChanged()
    {
        lastChangeTimestamp = System.currentTimeMillis();
    }

    private void onSaved()
    {
        lastSaveTimestamp = saveStartTimestamp;
    }

    /**
     * Describes the age of the last save and change and their difference, formatted by
     * millisToString.
     */
    private String getTimestampsForLog()
    {
        long now = System.currentTimeMillis();

        StringBuilder builder = new StringBuilder("lastSaved: ");
        builder.append(millisToString(now - lastSaveTimestamp));
        builder.append(" ago\r\nlastChanged: ");
        builder.append(millisToString(now - lastChangeTimestamp));

        if (hasChanged())
        {
            builder.append(" ago\r\nhasChanged: true, difference: +");
            builder.append(millisToString(lastChangeTimestamp - lastSaveTimestamp));
        }
        else
        {
            builder.append(" ago\r\nhasChanged: false, difference: -");
            builder.append(millisToString(lastSaveTimestamp - lastChangeTimestamp));
        }

        return builder.toString();
    }

    /**
     * Shows hours only when non-zero and minutes only when non-zero; days are dropped by the
     * modulo. For example 3723456 ms gives "01:02:03.456", and 5432 ms gives "05.432".
     */
    private static String millisToString(long millis)
    {
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        if (hours > 0)
        {
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis % 1000);
        }
        if (minutes > 0)
        {
            return String.format("%02d:%02d.%03d", minutes, seconds, millis % 1000);
        }
        return String.format("%02d.%03d", seconds, millis % 1000);
    }

    /**
     * The key goes in the FILE extra and the status as its enum name, which a receiver turns back
     * with CacheItem.Status.valueOf.
     */
    void broadcastStatusChange(String key, CacheItem.Status status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FILE, key);
        broadcastIntent.putExtra(STATUS, status.name());

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String audioCacheFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, audioCacheFilename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String audioCacheFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FILENAME, audioCacheFilename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String audioCacheFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FILENAME, audioCacheFilename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * No key is known here, so FILE carries an empty text.
     */
    void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError(String key)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for file delete failures, where both the key and a readable message are known.
     */
    void broadcastError(String key, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(ERROR_MESSAGE, message);
        broadcastIntent.putExtra(FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastAlreadyInCache(String fromUri, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.putExtra(TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes a map file current. An empty name is ignored, and so is the current name. When the
     * current map has no file name yet, its entries are merged into the named map without saving.
     * Otherwise the current map is saved under its own name first so its entries are not lost,
     * then the named map is adopted.
     */
    public void setCurrentMapFile(String audioCacheFile)
    {
        if ((audioCacheFile == null) || (audioCacheFile.length() <= 0))
        {
            return;
        }

        if (mAudioCache != null)
        {
            if (audioCacheFile.equals(mAudioCacheFile))
            {
                return;
            }
            // empty audio cache file means the mAudioCache is loaded from another map or a new instance
            if ((mAudioCacheFile == null) || (mAudioCacheFile.length() <= 0))
            {
                // The unnamed map's entries are kept by copying them into the named map, and no
                // save is started for a map without a file.
                mergeToMap(audioCacheFile);
                return;
            }

            saveCurrentMap();
        }
        switchToMap(audioCacheFile);
    }

    /**
     * Both helpers forward to switchToMap, whose merge flag decides whether the current entries
     * are copied into the map being adopted.
     */
    private void mergeToMap(String audioCacheFile)
    {
        switchToMap(audioCacheFile, true);
    }

    private void switchToMap(String audioCacheFile)
    {
        switchToMap(audioCacheFile, false);
    }

    /**
     * If no map for the file is in the static table yet, a new one (empty, or with merge holding
     * the current entries) is registered and made current at once, and an asynchronous load is
     * started. The loaded data comes back through the LOADED broadcast as a merge.
     * mAudioCacheFile is set last, and that broadcast compares the filename against it.
     */
    private void switchToMap(String audioCacheFile, boolean merge)
    {
        AudioCacheMap cache = getCacheMap(audioCacheFile);
        if (cache == null)
        {
            // Kept so a merge can copy its entries into the new map after mAudioCache has already
            // been replaced.
            AudioCacheMap current = mAudioCache;
            mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
            if (merge && (current != null))
            {
                mAudioCache.putAll(current);
            }
            mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);
            // Registered before the load starts, so the map is found by name even before the
            // loader answers.
            setCacheMap(audioCacheFile, mAudioCache);

            loadAudioCache(audioCacheFile);
        }
        else
        {
            // A map from the static table may still carry the listeners of an earlier service
            // instance, so both are attached to this one before it becomes current.
            cache.setLruDeletedListener(lruDeletedListener);
            cache.setOnStatusChangeListener(onStatusChangeForwarder);

            // Skipped when the stored map is already the current object, since copying a map into
            // itself adds nothing.
            if (merge && (mAudioCache != null) && (cache != mAudioCache))
            {
                cache.putAll(mAudioCache);
            }
            mAudioCache = cache;
        }

        mAudioCacheFile = audioCacheFile;
    }

    /**
     * Registers the current map under its own name and starts an asynchronous save; with an empty
     * name both calls return without doing anything.
     */
    private void saveCurrentMap()
    {
        setCacheMap(mAudioCacheFile, mAudioCache);
        saveAudioCache(mAudioCacheFile);
    }

    /**
     * Creates the low-importance, silent download channel on API 26 and later, where a
     * notification needs a channel, then registers the four local receivers that carry results
     * from the helper services.
     */
    @Override
    public void onCreate()
    {
        // Set up the service as foreground when needed, that is, when downloading

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel downloadChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(downloadChannel);
        }

        // The field initializer normally has already created a map; this only replaces a null or
        // the shared empty map.
        if ((mAudioCache == null) || (mAudioCache == AudioCacheMap.EMPTY_ITEM))
        {
            mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
        }
        mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);

        // Registration also resets the loader and saver filenames, so no stale in-flight request
        // blocks a new one.
        registerFileDownloaderReceiver();
        registerAudioCacheSaverReceiver();
        registerAudioCacheLoaderReceiver();
        registerAudioCacheUpdaterReceiver();
    }


    /**
     * Commands come from other components and from the static saveAudioCacheIfChanged. With
     * START_NOT_STICKY the system does not recreate the service with a null intent after killing
     * it, so the intent and its action are read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // Without a FILENAME extra the current map file is used, which is how the static
            // saveAudioCacheIfChanged sends its request.
            String audioCacheFile = intent.getStringExtra(FILENAME);
            if ((audioCacheFile == null) || (audioCacheFile.length() == 0))
            {
                if ((mAudioCacheFile != null) && (mAudioCacheFile.length() > 0))
                {
                    audioCacheFile = mAudioCacheFile;
                }
            }

            // With ONLY_IF_CHANGED the save is skipped unless the map changed since the last
            // successful save started.
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            if (onlyIfChanged)
            {
                if (hasChanged())
                {
                    saveAudioCache(audioCacheFile);
                }
            }
            else
            {
                saveAudioCache(audioCacheFile);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback to the current map file as for SAVE_CACHE; with neither name,
            // loadAudioCache returns at once.
            String audioCacheFile = intent.getStringExtra(FILENAME);

            if ((audioCacheFile == null) || (audioCacheFile.length() == 0))
            {
                if ((mAudioCacheFile != null) && (mAudioCacheFile.length() > 0))
                {
                    audioCacheFile = mAudioCacheFile;
                }
            }

            loadAudioCache(audioCacheFile);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // A missing AUTOPLAY_INTENT arrives as null and is simply not passed on to the
            // downloader.
            String fromUri = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            PendingIntent startIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);

            downloadAndAddToCache(fromUri, overwrite, autoplay, startIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(FROM_URI);

            deleteAndRemoveFromCache(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // The receivers are removed first; unregistering the saver clears
        // mAudioCacheSaverFilename, so the save below is not skipped as a duplicate of one still
        // in flight.
        unregisterFileDownloaderReceiver();
        unregisterAudioCacheSaverReceiver();
        unregisterAudioCacheLoaderReceiver();
        unregisterAudioCacheUpdaterReceiver();

        saveAudioCacheIfChanged();

        // Listeners are detached because the map object lives on in the static table and must not
        // call back into this destroyed instance.
        if (mAudioCache != null)
        {
            mAudioCache.setOnStatusChangeListener(null);
            mAudioCache.setLruDeletedListener(null);
        }
        mAudioCache = null;

        super.onDestroy();
    }

    /**
     * LocalBinder gives bound clients this instance so they can call the AudioCache methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Saves the current map under its own name; nothing happens while that name is empty.
     */
    public void saveAudioCache()
    {
        saveAudioCache(mAudioCacheFile, mAudioCache);
    }

    private void saveAudioCache(String audioCacheFile)
    {
        saveAudioCache(audioCacheFile, mAudioCache);
    }

    /**
     * Starts the saver service for one map. Does nothing for an empty name, a null map, or a file
     * whose save is already in flight. The map is put in the static table under the name before
     * the saver starts, and the start time is recorded for onSaved.
     */
    void saveAudioCache(String audioCacheFile, AudioCacheMap cache)
    {
        if ((audioCacheFile == null) || (audioCacheFile.length() <= 0))
        {
            return;
        }

        if (cache == null)
        {
            return;
        }

        // already saving this file
        if (audioCacheFile.equals(mAudioCacheSaverFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        setCacheMap(audioCacheFile, cache);
        intent.putExtra(FILENAME, audioCacheFile);
        // Set before the start so the SAVED, CANCELLED or ERROR broadcast for this file can be
        // matched to it.
        mAudioCacheSaverFilename = audioCacheFile;
        // A change made while this save runs is newer than it, so it is saved again.
        saveStartTimestamp = System.currentTimeMillis();

        // On API 26 and later this starts the saver as a foreground service, otherwise as a normal
        // one.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Save for the current map only when it changed; called when the foreground count reaches zero
     * and on destroy.
     */
    public void saveAudioCacheIfChanged()
    {
        if (hasChanged())
        {
            saveAudioCache();
        }
    }

    /**
     * Lets code that may not be bound save changes: a bound instance saves directly, otherwise a
     * SAVE_CACHE command is sent that starts the service if needed.
     */
    static void saveAudioCacheIfChanged(Context context, AudioCacheService service)
    {
        if (context == null)
        {
            return;
        }

        if (service != null)
        {
            service.saveAudioCacheIfChanged();
            return;
        }

        // no bound service available, ask the service to save
        Intent intent = new Intent(ACTION_SAVE_CACHE,
                null,
                context.getApplicationContext(),
                AudioCacheService.class);
        // No FILENAME is put, so onStartCommand falls back to the map file current in that service
        // instance.
        intent.putExtra(ONLY_IF_CHANGED, true);

        context.startService(intent);
    }

    /**
     * Starts the loader for a map file, skipping an empty name and a load of the same file already
     * in flight. Its result comes back through AudioCacheLoaderReceiver.
     */
    void loadAudioCache(String audioCacheFile)
    {
        if ((audioCacheFile == null) || (audioCacheFile.length() <= 0))
        {
            return;
        }

        // already loading this file
        if (audioCacheFile.equals(mAudioCacheLoaderFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(FILENAME, audioCacheFile);
        // Set before the start so the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts can
        // be matched to this request.
        mAudioCacheLoaderFilename = audioCacheFile;

        startService(intent);

        // A pending next file that is being loaded now no longer needs loading after a save.
        if (audioCacheFile.equals(mNextAudioCacheFile))
        {
            mNextAudioCacheFile = "";
        }
    }

    /**
     * Asks the loader to read an old map file so its entries can be folded into the current map
     * and the file deleted. Names recorded as missing and the current map file are skipped; the
     * result arrives as a LOADED broadcast with MERGE_AND_DELETE.
     */
    public void mergeAndDeleteAudioCacheMapFile(String audioCacheFile)
    {
        if ((audioCacheFile == null) || (audioCacheFile.length() <= 0) || checkFileNotFound(this, audioCacheFile))
        {
            return;
        }

        // ignore our current map
        if (audioCacheFile.equals(mAudioCacheFile))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(FILENAME, audioCacheFile);
        // No loader filename is recorded, so this load never blocks or replaces a normal load.
        intent.putExtra(MERGE_AND_DELETE, true);

        startService(intent);
    }

    /**
     * Completes a merge-and-delete after its LOADED broadcast. Returns true only when the loaded
     * map is found in the static table under that name and is not the current file. The old map
     * becomes the base, the current entries are put over it, the file is deleted and marked
     * missing, and its table entry is dropped.
     */
    private boolean mergeAndDeleteLoadedMap(String audioCacheFile)
    {
        boolean result = false;

        if ((audioCacheFile != null) && (audioCacheFile.length() > 0))
        {
            if (!audioCacheFile.equals(mAudioCacheFile))
            {
                AudioCacheMap cache = getCacheMap(audioCacheFile);
                if (cache != null)
                {
                    // prepend registers the merged map under the current file name, so the shared
                    // table stays consistent with mAudioCache.
                    prepend(cache);

                    // getFileStreamPath resolves the name in the app's private files directory,
                    // where the map files live.
                    final File cacheFile = getFileStreamPath(audioCacheFile);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists())
                    {
                        new DeleteFileTask(
                                new DeleteFileTask.OnCompletedListener()
                                {
                                    @Override
                                    public void onCompleted(boolean deleted)
                                    {
                                    }
                                }
                        ).execute(path);
                    }

                    // Marked missing right away, so a repeat merge request for this file is
                    // skipped even while the delete task runs.
                    rememberFileNotFound(this, audioCacheFile);
                    removeCacheMap(audioCacheFile);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Same as the four-argument form with no pending intent to start playback.
     */
    public boolean downloadAndAddToCache(String fromUri, boolean overwrite, boolean autoplay)
    {
        return downloadAndAddToCache(fromUri, overwrite, autoplay, null);
    }

    /**
     * Returns true when the key is already downloading, already cached with an existing file, or a
     * download was started; false when the key is empty, there is no map, or external storage is
     * not writable. Each path that starts no download counts the foreground back down before
     * returning.
     */
    public boolean downloadAndAddToCache(String fromUri, boolean overwrite, boolean autoplay, PendingIntent startIntent)
    {
        // Checked before entering the foreground, so a repeat request adds nothing to the count
        // that its single end could not remove.
        if (isDownloading(fromUri))
        {
            return true;
        }

        // This enters the foreground before any check below. Each download that is started is
        // later counted down by its DOWNLOADED, CANCELLED or ERROR handling; a request that starts
        // none is counted down before it returns.
        startForegroundRefCounted(NOTIFICATION_ID_DOWNLOAD, getDownloadNotificationBuilder().setContentText("").build());

        if ((mAudioCache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            // With overwrite the cache check is skipped and the file is downloaded again; a cached
            // entry whose file is gone is downloaded too.
            if (!overwrite)
            {
                if (mAudioCache.isCached(fromUri))
                {
                    String path = mAudioCache.getCacheFilePath(fromUri);

                    if (new File(path).exists())
                    {
                        mAudioCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        stopForegroundRefCounted(true);

                        return true;
                    }
                }
            }

            if (FileUtils.isExternalStorageWriteable())
            {
                // QUEUED also goes through onStatusChangeForwarder, which marks the map changed
                // and broadcasts the status.
                mAudioCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                File dir = new File(mAudioCache.getCacheFolder());
                dir.mkdirs();

                // The unique name is recorded in the entry before the request, so TO_PATH below is
                // built from it.
                String filename = mAudioCache.getUniqueCacheFilename(fromUri);
                mAudioCache.setCacheFile(fromUri, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI, fromUri);
                intent.putExtra(TO_PATH, mAudioCache.getCacheFilePath(fromUri));
                intent.putExtra("org.velreria.app07.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AUTOPLAY, autoplay);
                // Lets FileDownloaderReceiver tell whether the result belongs to the map that was
                // current when the download started.
                intent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
                intent.putExtra("org.velreria.app07.extra.TIMESTAMP", System.currentTimeMillis());
                if (startIntent != null)
                {
                    intent.putExtra(AUTOPLAY_INTENT, startIntent);
                }

                // The downloader always gets false here; the overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra(OVERWRITE, false);

                // A download whose content type is text/html is refused, which catches a web page
                // returned in place of an audio file.
                ArrayList<String> mimetypes = new ArrayList<String>();
                mimetypes.add("text/html");
                intent.putStringArrayListExtra("org.velreria.app07.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

                startService(intent);
                // Marked after the request is sent; the foreground count was raised earlier and is
                // lowered by the matching end broadcast.
                setIsDownloading(fromUri);

                return true;
            }
        }

        stopForegroundRefCounted(true);
        return false;
    }

    /**
     * Hands a finished download that belongs to another map file to the updater service. Returns
     * without doing anything unless the map name, key and path are all present.
     */
    private void updateDownloadStatusInBackground(String audioCacheFile, String key, String path, Intent originalIntent)
    {
        if ((audioCacheFile == null) || audioCacheFile.isEmpty() || (key == null) || key.isEmpty() || (path == null) || path.isEmpty())
        {
            return;
        }

        Intent intent = new Intent("org.velreria.app07.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);

        // Copies every extra of the downloader's broadcast, such as autoplay and its pending
        // intent, before the three keys below are set over them.
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(AUDIO_CACHE_FILENAME, audioCacheFile);
        intent.putExtra(KEY, key);
        intent.putExtra("org.velreria.app07.extra.PATH", path);

        // The updater's result returns through AudioCacheUpdaterReceiver, which counts the
        // foreground down for this key if it is still marked downloading.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sends a cancel request only for keys that are QUEUED or DOWNLOADING in the current map; the
     * downloader's CANCELLED broadcast then sets the status and counts the foreground down.
     */
    public void cancelDownload(String fromUri)
    {
        if ((mAudioCache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            CacheItem.Status status = mAudioCache.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
            {
                // Inform the FileDownloader service to stop downloading this key
                Intent intent = new Intent("org.velreria.app07.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);

                intent.putExtra(FROM_URI, fromUri);
                intent.putExtra("org.velreria.app07.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);

                startService(intent);
            }
        }
    }

    /**
     * The AudioCache methods below delegate to the current map and fall back to false, -1, empty
     * text, NONE or the empty item once onDestroy has cleared it.
     */
    @Override
    public boolean isCached(String fromUri)
    {
        return (mAudioCache != null) ? mAudioCache.isCached(fromUri) : false;
    }

    @Override
    public int getSeek(String fromUri)
    {
        return (mAudioCache != null) ? mAudioCache.getSeek(fromUri) : -1;
    }

    @Override
    public void setIsCached(String fromUri, boolean isCached)
    {
        if (mAudioCache != null)
        {
            mAudioCache.setIsCached(fromUri, isCached);
        }
    }

    @Override
    public void setCacheFile(String fromUri, String filename)
    {
        if (mAudioCache != null)
        {
            mAudioCache.setCacheFile(fromUri, filename);
        }
    }

    public void setCacheFileFromPath(String fromUri, String path)
    {
        if (mAudioCache != null)
        {
            mAudioCache.setCacheFileFromPath(fromUri, path);
        }
    }

    @Override
    public String getNearestFilePath(String currentUri)
    {
        return (mAudioCache != null) ? mAudioCache.getNearestFilePath(currentUri) : "";
    }

    @Override
    public void setSeek(String fromUri, int seek)
    {
        if (mAudioCache != null)
        {
            mAudioCache.setSeek(fromUri, seek);
        }
    }

    @Override
    public void setSeekAndStatus(String fromUri, int seek, CacheItem.Status status)
    {
        if (mAudioCache != null)
        {
            mAudioCache.setSeekAndStatus(fromUri, seek, status);
        }
    }

    @Override
    public CacheItem.Status getStatus(String fromUri)
    {
        return (mAudioCache != null) ? mAudioCache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status)
    {
        if (mAudioCache != null)
        {
            mAudioCache.setStatus(fromUri, status);
        }
    }

    @Override
    public String getUniqueCacheFilename(String fromUri)
    {
        return (mAudioCache != null) ? mAudioCache.getUniqueCacheFilename(fromUri) : "";
    }

    /**
     * Registered with the local broadcast manager, so only broadcasts sent inside this process
     * arrive. Each register method does nothing if its receiver already exists.
     */
    private void registerAudioCacheLoaderReceiver()
    {
        if (mAudioCacheLoaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app07.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("org.velreria.app07.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("org.velreria.app07.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app07.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mAudioCacheLoaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(mAudioCacheLoaderReceiver, intentFilter);
                // A fresh receiver has no load to match, so the in-flight name is reset.
                mAudioCacheLoaderFilename = "";
            }
        }
    }

    /**
     * Listens for the saver's results; the in-flight save name is reset for the same reason as the
     * loader's.
     */
    private void registerAudioCacheSaverReceiver()
    {
        if (mAudioCacheSaverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("org.velreria.app07.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("org.velreria.app07.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("org.velreria.app07.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();
            if (mAudioCacheSaverReceiver != null)
            {
                localBroadcastManager.registerReceiver(mAudioCacheSaverReceiver, saverIntentFilter);
                mAudioCacheSaverFilename = "";
            }
        }
    }

    /**
     * Listens for the updater's results on downloads that finished under another map.
     */
    private void registerAudioCacheUpdaterReceiver()
    {
        if (mAudioCacheUpdaterReceiver == null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter("org.velreria.app07.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("org.velreria.app07.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("org.velreria.app07.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mAudioCacheUpdaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(mAudioCacheUpdaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Listens for all five download broadcasts, including progress for the notification.
     */
    private void registerFileDownloaderReceiver()
    {
        if (mFileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app07.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("org.velreria.app07.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("org.velreria.app07.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("org.velreria.app07.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app07.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mFileDownloaderReceiver = new FileDownloaderReceiver();
            if (mFileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(mFileDownloaderReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregister methods also clear the in-flight names, so a save started in onDestroy is not
     * taken for a duplicate.
     */
    private void unregisterAudioCacheLoaderReceiver()
    {
        if (mAudioCacheLoaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mAudioCacheLoaderReceiver);
            mAudioCacheLoaderReceiver = null;
            mAudioCacheLoaderFilename = "";
        }
    }

    private void unregisterAudioCacheSaverReceiver()
    {
        if (mAudioCacheSaverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mAudioCacheSaverReceiver);
            mAudioCacheSaverReceiver = null;
            mAudioCacheSaverFilename = "";
        }
    }

    private void unregisterAudioCacheUpdaterReceiver()
    {
        if (mAudioCacheUpdaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mAudioCacheUpdaterReceiver);
            mAudioCacheUpdaterReceiver = null;
        }
    }

    private void unregisterFileDownloaderReceiver()
    {
        if (mFileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
            mFileDownloaderReceiver = null;
        }
    }

    /**
     * Looks the map up by file name and prepends it; an unknown name does nothing.
     */
    private void prepend(String audioCacheFile)
    {
        AudioCacheMap cache = getCacheMap(audioCacheFile);

        prepend(cache);
    }

    /**
     * Adopts the given map as current with the current entries put on top of its own, so for a key
     * present in both the current entry is the one kept. The result is registered under the
     * current map file name.
     */
    private void prepend(AudioCacheMap cache)
    {
        if (cache == null)
        {
            return;
        }

        cache.setLruDeletedListener(lruDeletedListener);
        cache.setOnStatusChangeListener(onStatusChangeForwarder);

        // Skipped when the map already is the current one, or when there is no current map to copy
        // from.
        if ((cache != mAudioCache) && (mAudioCache != null))
        {
            cache.putAll(mAudioCache);
        }
        mAudioCache = cache;
        setCacheMap(mAudioCacheFile, mAudioCache);
    }

    /**
     * Returns null for an empty name or while no map has ever been stored.
     */
    public static AudioCacheMap getCacheMap(String audioCacheFilename)
    {
        if ((audioCacheFilename == null) || (audioCacheFilename.length() <= 0) || (caches == null))
        {
            return null;
        }

        return caches.get(audioCacheFilename);
    }

    /**
     * Stores a map in the static table under a file name, or removes the name when the map is
     * null. An empty name is ignored.
     */
    public static void setCacheMap(String audioCacheFilename, AudioCacheMap cache)
    {
        if ((audioCacheFilename == null) || (audioCacheFilename.length() <= 0))
        {
            return;
        }

        // A concurrent map, because loader, saver and updater code may reach the table from
        // threads other than the main one.
        if (caches == null)
        {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (caches == null)
        {
            return;
        }

        if (cache != null)
        {
            caches.put(audioCacheFilename, cache);
        }
        else
        {
            caches.remove(audioCacheFilename);
        }
    }

    /**
     * Drops a map from the static table; used after a merge-and-delete has consumed it.
     */
    private static void removeCacheMap(String audioCacheFilename)
    {
        if ((audioCacheFilename == null) || (audioCacheFilename.length() <= 0) || (caches == null))
        {
            return;
        }

        caches.remove(audioCacheFilename);
    }

    private void dumpCacheMap(String audioCacheFilename)
    {
        if (caches != null)
        {
            for (Map.Entry<String, AudioCacheMap> entry : caches.entrySet())
            {
            }
        }
    }

    /**
     * These delegates answer for the current map only; maps of other files are reached through
     * getCacheMap.
     */
    @Override
    public String getCacheFile(String fromUri)
    {
        return (mAudioCache != null) ? mAudioCache.getCacheFile(fromUri) : "";
    }

    @Override
    public String getCacheFilePath(String fromUri)
    {
        return (mAudioCache != null) ? mAudioCache.getCacheFilePath(fromUri) : "";
    }

    @Override
    public String getCacheFileUri(String fromUri)
    {
        return (mAudioCache != null) ? mAudioCache.getCacheFileUri(fromUri) : "";
    }

    @Override
    public String getCacheFolder()
    {
        return (mAudioCache != null) ? mAudioCache.getCacheFolder() : "";
    }

    @Override
    public CacheItem get(String key)
    {
        return (mAudioCache != null) ? mAudioCache.get(key) : CacheItem.emptyItem();
    }

    @Override
    public boolean containsKey(String key)
    {
        return (mAudioCache != null) ? mAudioCache.containsKey(key) : false;
    }

    /**
     * Only one external listener is kept; a new one replaces the old, and null stops forwarding.
     */
    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener)
    {
        mOnStatusChangeListener = listener;
    }
}
