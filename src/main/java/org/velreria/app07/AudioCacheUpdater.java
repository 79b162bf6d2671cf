/*
 * Records a finished download in a cache map kept in a file, working on the IntentService worker
 * thread. For a SET_DOWNLOADED request it reads the map, marks the key as downloaded at the given
 * path and writes the map back. It reports each outcome as a local broadcast that carries a copy
 * of the request's extras. A CANCEL request arrives through onStartCommand on the main thread and
 * trips whichever canceller the worker stored in mCanceller; onDestroy does the same. On Android O
 * and later each started intent also runs the service in the foreground with a low-importance
 * notification.
 */
package org.velreria.app07;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service to update the cache map whenever an episode is downloaded.
 */

public class AudioCacheUpdater extends IntentService {
    private static final String TAG = "AudioCacheUpdater";

    /**
     * SET_DOWNLOADED needs the AUDIO_CACHE_FILENAME, KEY and PATH extras, each non-empty, or
     * BROADCAST_ERROR is sent and the map is left untouched.
     */
    public static final String ACTION_SET_DOWNLOADED = "org.velreria.app07.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "org.velreria.app07.AudioCacheUpdater.action.CANCEL";

    /* Broadcasts */

    public static final String BROADCAST_SAVED = "org.velreria.app07.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.velreria.app07.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.velreria.app07.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_MAP_NOT_FOUND = "org.velreria.app07.AudioCacheUpdater.broadcast.MAP_NOT_FOUND";

    /* Extras */

    public static final String AUDIO_CACHE_FILENAME = "org.velreria.app07.extra.AUDIO_CACHE_FILENAME";
    public static final String KEY = "org.velreria.app07.extra.KEY";
    public static final String PATH = "org.velreria.app07.extra.PATH";

    // Internal objects
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; null means no read or write is in progress.
     */
    private volatile Cancellable mCanceller;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set just before startForeground and cleared on every path that calls stopForeground.
     */
    private boolean isForeground;

    /*
     * Constructor
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /*
     * Helper functions
     */

    private void broadcastCancelled(String audioCacheFilename, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_CANCELLED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request, including KEY and PATH, lets a receiver match this
        // status to the request that caused it.
        if(intent != null)
            statusIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(statusIntent);
    }
    private void broadcastError(String audioCacheFilename, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            statusIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(statusIntent);
    }
    private void broadcastSaved(String audioCacheFilename, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            statusIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * With no canceller stored, no operation is running, so this reports false.
     */
    private boolean isCancelled() { return (mCanceller != null) && mCanceller.isCancelled(); }

    private void saveAudioCache(AudioCacheMap audioCacheMap, String audioCacheFilename, Intent intent) {
        try {
            // A null map or an empty filename ends the call with an error broadcast before any
            // file access.
            if ((audioCacheMap == null) || (audioCacheFilename == null) || (audioCacheFilename.length() <= 0)) {
                broadcastError((audioCacheFilename == null) ? "<null>" : audioCacheFilename, intent);
                return;
            }
            // Each write gets a fresh canceller, so a cancel aimed at an earlier step does not
            // stop it. The local copy stays valid when onDestroy clears the field.
            Cancellable canceller = new SimpleCanceller();
            mCanceller = canceller;
            audioCacheMap.writeToFile(this, audioCacheFilename, canceller);
            // The canceller's state, not an exception, decides between CANCELLED and SAVED after
            // writeToFile returns.
            if(canceller.isCancelled())
                broadcastCancelled(audioCacheFilename, intent);
            else {
                mCanceller = null;
                broadcastSaved(audioCacheFilename, intent);
            }
        }
        catch (IOException ioe) {
            // Any IOException from the write becomes an error broadcast, so the sender still gets
            // exactly one status.
            ioe.printStackTrace();
            broadcastError(audioCacheFilename, intent);
        }
    }

    /*
     * Handlers - set functions
     */

    private void handleSet(Intent intent) {
        return;
    }

    private void handleSetDownloaded(Intent intent) {
        // The extras are checked in order: filename, key, path. A missing filename is reported as
        // "<null>", and the first failing check returns before the others run.
        String audioCacheFilename = intent.getStringExtra(AUDIO_CACHE_FILENAME);

        if ((audioCacheFilename == null) || (audioCacheFilename.length() <= 0)) {
            broadcastError((audioCacheFilename == null) ? "<null>" : audioCacheFilename, intent);
            return;
        }

        String cacheKey = intent.getStringExtra(KEY);
        if (cacheKey == null || cacheKey.length() <= 0) {
            broadcastError(audioCacheFilename, intent);
            return;
        }

        String cacheFilePath = intent.getStringExtra(PATH);
        if (cacheFilePath == null || cacheFilePath.length() <= 0) {
            broadcastError(audioCacheFilename, intent);
            return;
        }

        // Read...

        AudioCacheMap audioCacheMap = new AudioCacheMap();
        // The read gets its own canceller, so a cancel that arrives during the read stops only the
        // read.
        Cancellable canceller = new SimpleCanceller();
        mCanceller = canceller;

        // A missing map file is not an error: FileNotFoundException leaves the new empty map, so
        // the first download creates the file holding this single entry.
        try {
            audioCacheMap.readFromFile(this, audioCacheFilename, canceller);
            // A cancelled read returns before the update, so the stored map is not rewritten from
            // a partly read copy.
            if (canceller.isCancelled()) {
                broadcastCancelled(audioCacheFilename, intent);
                mCanceller = null;
                return;
            }
            mCanceller = null;

        } catch (FileNotFoundException fnfe) {
            // do nothing
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(audioCacheFilename, intent);
            mCanceller = null;
            return;
        }

        // Update...

        audioCacheMap.setCacheFileFromPath(cacheKey, cacheFilePath);
        // The three setters all act on cacheKey, so the entry gets its path, its cached flag and
        // DOWNLOADED before the single write.
        audioCacheMap.setIsCached(cacheKey, true);
        audioCacheMap.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);

        // Write...

        saveAudioCache(audioCacheMap, audioCacheFilename, intent);
    }

    /*
     * Handlers - set status functions
     */

    private void handleSetStatus(Intent intent) {
        return;
    }

    /*
     * Service lifecycle
     */

    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so it must be set before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from O, and the service enters the foreground only on
        // those versions, so earlier versions need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void onDestroy() {
        // Reading the volatile field once into a local avoids a null between the check and
        // cancel() if the worker clears the field at the same moment.
        Cancellable canceller = mCanceller;
        if(canceller != null) {
            canceller.cancel();
            mCanceller = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so queued requests are handled one at a time in arrival
     * order.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action))
                handleSetDownloaded(intent);
            if (ACTION_CANCEL.equals(action)) {
                ;
            }
        }
        // Leaves the foreground after each intent, so the notification is removed once this intent
        // has been handled.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, which is what
     * lets a cancel reach an operation already running on the worker.
     */
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            // A cancel trips the running operation's canceller, drops the notification and stops
            // the service, which triggers onDestroy.
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                Cancellable canceller = mCanceller;
                if(canceller != null)
                    canceller.cancel();
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent, the cancel intent included, for onHandleIntent and
        // returns its restart mode.
        return super.onStartCommand(intent, flags, startID);
    }
}
