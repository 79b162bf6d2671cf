/*
 * Writes an in-memory audio cache map to the app's private file on a background worker thread and
 * reports the outcome by local broadcast. Each start intent first passes through onStartCommand,
 * which on Android O and later posts the notification on the channel made in onCreate. It then
 * reaches handleSave on the worker thread, which looks the map up, writes it with a fresh
 * canceller and sends exactly one of SAVED, CANCELLED or ERROR. onDestroy shares the running
 * canceller with that thread, so it can stop a write still in progress.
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

import java.io.IOException;

/*
 * Service to write a cache map file in the background.
 *
 * The map to write is the one AudioCacheService put in its table under FILENAME; only the
 * name travels in the intent. The service is started as a foreground service, so on Android O
 * and later each intent puts it in the foreground while it is handled. Every broadcast
 * carries FILENAME back.
 */

public class AudioCacheSaver extends IntentService {
    /* Broadcasts */

    public static final String BROADCAST_SAVED = "org.velreria.app07.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.velreria.app07.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.velreria.app07.AudioCacheSaver.broadcast.ERROR";

    /* Extras */

    public static final String FILENAME = "org.velreria.app07.extra.FILENAME";

    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = R.id.audio_cache_saver_notification;
    /**
     * Non-null only while a write runs. It is volatile because onDestroy reads it on the main
     * thread while handleSave sets and clears it on the worker thread.
     */
    private volatile Cancellable mCanceller;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only when startForeground was called, so onDestroy removes the notification just in that
     * case.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get it.
     */
    private void broadcast(String action, String audioCacheFilename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(action);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(FILENAME, audioCacheFilename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void handleSave(Intent intent) {
        String audioCacheFilename = intent.getStringExtra(FILENAME);
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(audioCacheFilename);
        // No map is registered under that name, so nothing is written and the sender still gets an
        // ERROR for the name.
        if (audioCacheMap == null) {
            broadcast(BROADCAST_ERROR, audioCacheFilename);
            return;
        }

        // A new canceller per intent keeps a cancel aimed at one write from affecting the next
        // one.
        Cancellable canceller = new SimpleCanceller();
        mCanceller = canceller;
        try {
            audioCacheMap.writeToFile(this, audioCacheFilename, canceller);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcast(BROADCAST_ERROR, audioCacheFilename);
            return;
        } finally {
            // Cleared even on failure, so a later onDestroy cannot cancel a write that has already
            // finished.
            mCanceller = null;
        }

        // writeToFile returns normally when cancelled, so the outcome comes from the canceller and
        // not from an exception. For example, if onDestroy cancels mid-loop, the old file stays in
        // place and CANCELLED is sent.
        broadcast(canceller.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, audioCacheFilename);
    }

    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // startForeground on O and later needs this channel, so it is created before any intent
        // arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * An unfinished write is cancelled when the service is destroyed.
     */
    public void onDestroy() {
        // Read into a local once, because the worker thread may set the field to null between the
        // check and the cancel.
        Cancellable canceller = mCanceller;
        if (canceller != null)
            canceller.cancel();
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null)
            handleSave(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startID) {
        // Runs on the main thread before super queues the intent for the worker, so the service is
        // already in the foreground when handleSave starts. A null intent skips this, and
        // onHandleIntent ignores it.
        if ((intent != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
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
        return super.onStartCommand(intent, flags, startID);
    }
}
