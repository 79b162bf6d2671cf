package org.velreria.app07;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Service to set a track as the ringtone, notification sound or alarm sound.
 */

public class SetRingtoneService extends IntentService {
    /**
     * The track's audio (an asset in the playlist folder, a file on the device, or the cached
     * download of a remote track) is copied to the shared Ringtones, Notifications or Alarms
     * folder, added to the media store as that kind of sound and made the default of that type.
     * The outcome is broadcast as RINGTONE_SET, or ERROR with ERROR_MESSAGE; both carry the
     * request's extras back.
     */
    private static final String TAG = "SetRingtoneService";

    /* Extras */

    public static final String AUDIO_ITEM = "org.velreria.app07.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "org.velreria.app07.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "org.velreria.app07.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_URI = "org.velreria.app07.SetRingtoneService.RINGTONE_URI";
    public static final String ERROR_MESSAGE = "org.velreria.app07.SetRingtoneService.ERROR_MESSAGE";

    /* Broadcasts */

    public static final String RINGTONE_SET = "org.velreria.app07.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "org.velreria.app07.SetRingtoneService.ERROR";

    /**
     * The cache map file the audio screens use; a remote track is set from its download there.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

    private LocalBroadcastManager localBroadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /*
     * Helper functions
     */

    private void broadcastSet(Intent intent, Uri uri) {
        Intent statusIntent = FileDownloader.newBroadcast(RINGTONE_SET, intent);
        statusIntent.putExtra(RINGTONE_URI, uri.toString());
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastError(Intent intent, String message) {
        Intent statusIntent = FileDownloader.newBroadcast(ERROR, intent);
        statusIntent.putExtra(ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The word for the type ("ringtone", "notification sound", "alarm sound"), null for any
     * other type.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return null;
        }
    }

    private static String getPublicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The cached download of a remote track, or null when it has none. The cache service's map
     * is used while it is loaded, otherwise the map file is read.
     */
    private File getCachedFile(String fromUri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map == null) {
            map = new AudioCacheMap(0, null);
            try {
                map.readFromFile(this, CACHE_FILENAME, null);
            } catch (IOException ioe) {
                return null;
            }
        }
        // The nearest copy is the address itself unless a downloaded file of it exists.
        String path = map.getNearestFilePath(fromUri);
        return !path.equals(fromUri) ? new File(path) : null;
    }

    /**
     * Opens the track's audio: an asset under the playlist folder, a file or content URL on the
     * device, or the cached download of a remote track. Null when a remote track is not cached.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        String file = item.getFile();
        if (item.isAsset()) {
            if ((folder != null) && (folder.length() > 0))
                file = folder + "/" + file;
            return getAssets().open(file);
        }
        if (item.isExternal()) {
            if (file.startsWith("content:"))
                return getContentResolver().openInputStream(Uri.parse(file));
            if (file.startsWith("file:"))
                file = Uri.parse(file).getPath();
            return new FileInputStream(file);
        }
        File cached = getCachedFile(file);
        return (cached != null) ? new FileInputStream(cached) : null;
    }

    /**
     * The last segment of the track's file, with characters other than letters, digits, '.', '-'
     * and '_' turned into '_'.
     */
    private static String getTargetName(AudioItem item) {
        String name = Uri.parse(item.getFile()).getLastPathSegment();
        if ((name == null) || (name.length() <= 0))
            name = "sound";
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String mimeType = (dot >= 0)
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase())
                : null;
        return (mimeType != null) ? mimeType : DEFAULT_MIME_TYPE;
    }

    /**
     * Closes in also when target can't be opened.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Adds the copied file to the media store as a sound of the type only, in place of any entry
     * already there for the same path.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null)
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        String title = item.getTitle();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, ((title != null) && (title.length() > 0)) ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return resolver.insert(contentUri, values);
    }

    /*
     * Handlers
     */

    private void handleSetRingtone(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String typeName = getTypeName(type);
        if (typeName == null) {
            broadcastError(intent, getString(R.string.ringtone_error, String.valueOf(type), "?"));
            return;
        }
        if ((item == null) || (item.getFile() == null) || (item.getFile().length() <= 0)) {
            broadcastError(intent, getString(R.string.ringtone_error, typeName, getString(R.string.error_could_not_get_selected_item)));
            return;
        }

        try {
            InputStream in = openAudio(item, folder);
            if (in == null) {
                broadcastError(intent, getString(R.string.ringtone_error_not_downloaded, typeName));
                return;
            }

            File directory = Environment.getExternalStoragePublicDirectory(getPublicDirectory(type));
            directory.mkdirs();
            File target = new File(directory, getTargetName(item));
            copy(in, target);

            Uri uri = addToMediaStore(target, item, type);
            if (uri == null) {
                broadcastError(intent, getString(R.string.ringtone_error, typeName, target.getName()));
                return;
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                broadcastError(intent, getString(R.string.ringtone_error, typeName, uri.toString()));
                return;
            }

            broadcastSet(intent, uri);
        } catch (IOException | SecurityException e) {
            // A SecurityException comes when the system settings may not be written.
            String message = e.getMessage();
            broadcastError(intent, getString(R.string.ringtone_error, typeName, (message != null) ? message : e.getClass().getSimpleName()));
        }
    }

    /*
     * Service lifecycle
     */

    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null)
            handleSetRingtone(intent);
    }
}
