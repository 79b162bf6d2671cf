/*
 * Reads a cache map file on the IntentService worker thread, one request at a time, and reports
 * the outcome as a local broadcast. handleLoad checks the filename, reads into a new AudioCacheMap
 * sized by AudioCacheService.getMaxSize(), and sends exactly one of ERROR, FILE_NOT_FOUND,
 * CANCELLED or LOADED for each request. The running read's canceller is shared with onDestroy
 * through a volatile field that is set only while the read runs.
 */
package org.velreria.app07;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service to read a cache map file in the background.
 *
 * The map read from FILENAME is put in AudioCacheService's table under that name before
 * LOADED is broadcast, so the receiver finds it there. Every broadcast carries the request's
 * extras (FILENAME and MERGE_AND_DELETE) back.
 */

public class AudioCacheLoader extends IntentService {
    /* Broadcasts */

    public static final String BROADCAST_LOADED = "org.velreria.app07.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "org.velreria.app07.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_FILE_NOT_FOUND = "org.velreria.app07.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "org.velreria.app07.AudioCacheLoader.broadcast.ERROR";

    /* Extras */

    public static final String FILENAME = "org.velreria.app07.extra.FILENAME";

    private volatile Cancellable mCanceller;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String action, Intent intent) {
        localBroadcastManager.sendBroadcast(FileDownloader.newBroadcast(action, intent));
    }

    private void handleLoad(Intent intent) {
        String audioCacheFilename = intent.getStringExtra(FILENAME);
        // A null or empty filename is reported as ERROR, and no read is tried.
        if ((audioCacheFilename == null) || (audioCacheFilename.length() <= 0)) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }

        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        Cancellable canceller = new SimpleCanceller();
        // Published so that onDestroy on the main thread can cancel this read, while the local
        // copy stays usable after the field is cleared.
        mCanceller = canceller;
        try {
            audioCacheMap.readFromFile(this, audioCacheFilename, canceller);
        } catch (FileNotFoundException fnfe) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
            return;
        } finally {
            // Cleared on every exit path, so a later onDestroy does not cancel a read that has
            // already ended.
            mCanceller = null;
        }

        // Checked after a normal return, so a map whose read was cancelled is reported as
        // CANCELLED and never stored.
        if (canceller.isCancelled()) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        AudioCacheService.setCacheMap(audioCacheFilename, audioCacheMap);
        broadcast(BROADCAST_LOADED, intent);
    }

    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An unfinished read is cancelled when the service is destroyed.
     */
    public void onDestroy() {
        // Copied to a local first, since the worker thread may set the field to null between the
        // check and the call.
        Cancellable canceller = mCanceller;
        if (canceller != null)
            canceller.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null)
            handleLoad(intent);
    }
}
