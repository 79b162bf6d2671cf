package org.velreria.app07;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service to download a file over HTTP into the audio cache folder.
 *
 * IntentService downloads one file at a time on a worker thread, in the order the requests
 * came. ACTION_CANCEL is handled in onStartCommand, on the main thread, so it reaches the
 * download that is running. A cancel also stops a download of the same address that is still
 * queued, when that request is older than the cancel (by their TIMESTAMP extras). A cancel
 * for an address neither running nor queued is answered at once.
 */

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "org.velreria.app07.FileDownloader.action.CANCEL";

    /* Broadcasts */

    public static final String BROADCAST_DOWNLOADING = "org.velreria.app07.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "org.velreria.app07.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "org.velreria.app07.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "org.velreria.app07.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.velreria.app07.FileDownloader.broadcast.ERROR";

    /* Extras */

    public static final String FROM_URI = "org.velreria.app07.extra.FROM_URI";
    public static final String TO_PATH = "org.velreria.app07.extra.TO_PATH";
    public static final String ACCEPT_HEADER = "org.velreria.app07.extra.ACCEPT_HEADER";
    public static final String UNACCEPTABLE_MIME_TYPES = "org.velreria.app07.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String OVERWRITE = "org.velreria.app07.extra.OVERWRITE";
    public static final String TIMESTAMP = "org.velreria.app07.extra.TIMESTAMP";
    public static final String PROGRESS_BYTES = "org.velreria.app07.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "org.velreria.app07.extra.TOTAL_BYTES";
    public static final String ERROR_MESSAGE = "org.velreria.app07.extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    private static final String PART_SUFFIX = ".part";

    /**
     * Cancel times by address, set on the main thread and used up by the worker.
     */
    private final Map<String, Long> mCancelTimestamps = new ConcurrentHashMap<String, Long>();
    /**
     * Addresses of the requests queued and not yet started.
     */
    private final List<String> mQueued = Collections.synchronizedList(new ArrayList<String>());
    private volatile String mCurrentUri;
    private volatile Cancellable mCanceller;
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /*
     * Helper functions
     */

    /**
     * A broadcast of action that carries the request's extras, so receivers get back the address,
     * path, map file name and autoplay extras they sent. AudioCacheLoader and SetRingtoneService
     * answer their requests the same way.
     */
    static Intent newBroadcast(String action, Intent intent) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(action);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((intent != null) && (intent.getExtras() != null))
            statusIntent.putExtras(intent.getExtras());
        return statusIntent;
    }

    private void broadcast(String action, Intent intent) {
        localBroadcastManager.sendBroadcast(newBroadcast(action, intent));
    }

    private void broadcastProgress(Intent intent, long progressBytes, long totalBytes) {
        Intent statusIntent = newBroadcast(BROADCAST_PROGRESS, intent);
        statusIntent.putExtra(PROGRESS_BYTES, progressBytes);
        statusIntent.putExtra(TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastError(Intent intent, String message) {
        Intent statusIntent = newBroadcast(BROADCAST_ERROR, intent);
        statusIntent.putExtra(ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * True, and the cancel used up, when a cancel for the address came at or after the request.
     */
    private boolean takeCancel(String fromUri, long timestamp) {
        Long cancelled = mCancelTimestamps.get(fromUri);
        if ((cancelled != null) && (cancelled >= timestamp)) {
            mCancelTimestamps.remove(fromUri);
            return true;
        }
        return false;
    }

    /**
     * True when the response's content type starts with one of the unacceptable types.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if ((contentType == null) || (unacceptable == null))
            return false;
        String type = contentType.toLowerCase();
        for (String mimeType : unacceptable) {
            if ((mimeType != null) && (mimeType.length() > 0) && type.startsWith(mimeType.toLowerCase()))
                return true;
        }
        return false;
    }

    /*
     * Handlers
     */

    private void handleDownload(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        String toPath = intent.getStringExtra(TO_PATH);
        long timestamp = intent.getLongExtra(TIMESTAMP, 0);

        if ((fromUri == null) || (fromUri.length() <= 0) || (toPath == null) || (toPath.length() <= 0)) {
            broadcastError(intent, getString(R.string.download_error_no_file));
            return;
        }

        // The running address is set before it leaves the queue, so a cancel always finds it in
        // one of the two.
        Cancellable canceller = new SimpleCanceller();
        mCanceller = canceller;
        mCurrentUri = fromUri;
        mQueued.remove(fromUri);
        try {
            if (takeCancel(fromUri, timestamp)) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }

            // A finished download is only ever found at toPath (it is written to a part file
            // first), so an existing file there is complete.
            File target = new File(toPath);
            if (!intent.getBooleanExtra(OVERWRITE, false) && target.exists()) {
                broadcast(BROADCAST_DOWNLOADED, intent);
                return;
            }

            broadcast(BROADCAST_DOWNLOADING, intent);
            download(intent, fromUri, target, canceller);
        } finally {
            mCurrentUri = null;
            mCanceller = null;
        }
    }

    private void download(Intent intent, String fromUri, File target, Cancellable canceller) {
        File part = new File(target.getPath() + PART_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(ACCEPT_HEADER);
            if ((accept != null) && (accept.length() > 0))
                connection.setRequestProperty("Accept", accept);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, responseCode));
                return;
            }

            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(intent, getString(R.string.download_error_type, contentType));
                return;
            }

            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgress = 0;

            File folder = target.getParentFile();
            if (folder != null)
                folder.mkdirs();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (canceller.isCancelled())
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (canceller.isCancelled()) {
                part.delete();
                mCancelTimestamps.remove(fromUri);
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }

            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, getString(R.string.download_error, target.getPath()));
                return;
            }

            broadcastProgress(intent, progressBytes, totalBytes);
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch (IOException ioe) {
            part.delete();
            String message = ioe.getMessage();
            broadcastError(intent, getString(R.string.download_error, (message != null) ? message : ioe.getClass().getSimpleName()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The running download of the address is stopped; a queued one is stopped when its turn
     * comes. An address neither running nor queued has a status left from an earlier run: it is
     * reported as cancelled without the map file name, so the cache service sets the status but
     * counts no download down.
     */
    private void handleCancel(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        if (fromUri == null)
            return;

        // The time is kept in every case: a download that was just leaving the queue still finds
        // it. The worker sets the canceller before the running address, so it is read after it.
        mCancelTimestamps.put(fromUri, intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
        String currentUri = mCurrentUri;
        Cancellable canceller = mCanceller;
        if ((canceller != null) && fromUri.equals(currentUri)) {
            canceller.cancel();
        } else if (!mQueued.contains(fromUri)) {
            Intent statusIntent = newBroadcast(BROADCAST_CANCELLED, null);
            statusIntent.putExtra(FROM_URI, fromUri);
            localBroadcastManager.sendBroadcast(statusIntent);
        }
    }

    /*
     * Service lifecycle
     */

    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running download is cancelled so the worker stops when the service is destroyed.
     */
    public void onDestroy() {
        Cancellable canceller = mCanceller;
        if (canceller != null)
            canceller.cancel();
        super.onDestroy();
    }

    /**
     * A cancel was handled in onStartCommand; it reaches here only so that the service stops once
     * its queue is empty.
     */
    protected void onHandleIntent(Intent intent) {
        if ((intent != null) && !ACTION_CANCEL.equals(intent.getAction()))
            handleDownload(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                handleCancel(intent);
            } else {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null)
                    mQueued.add(fromUri);
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startID);
    }
}
