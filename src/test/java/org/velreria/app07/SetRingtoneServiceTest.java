package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Stands in for the media store: keeps the rows inserted and answers their MIME type.
     */
    public static class MediaProvider extends ContentProvider {
        static final List<ContentValues> ROWS = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            ROWS.add(values);
            return ContentUris.withAppendedId(uri, ROWS.size());
        }
        @Override public String getType(Uri uri) {
            return ROWS.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<Intent> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        MediaProvider.ROWS.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        f.a(RuntimeEnvironment.getApplication()).a(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { mBroadcasts.add(intent); }
        }, filter);
    }

    private Intent set(AudioItem item, int type) {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        request.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        request.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio25108/playlist_241716_57219_25108");
        request.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mBroadcasts.size());
        return mBroadcasts.get(0);
    }

    @Test
    public void aLocalTrackBecomesTheDefaultAlarmSound() {
        AudioItem item = new AudioItem.Builder().setFile("chime_c.wav").setTitle("Chime")
                .setTrackType(AudioItem.TrackType.ASSET).build();

        Intent result = set(item, RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM);
        assertEquals(result.getStringExtra(SetRingtoneService.RINGTONE_URI), uri.toString());
        ContentValues row = MediaProvider.ROWS.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
        assertTrue(copy.length() > 0);
    }

    @Test
    public void aRemoteTrackNotDownloadedReportsAnError() {
        AudioItem item = new AudioItem.Builder().setFile("http://localhost/not_cached.mp3")
                .setTrackType(AudioItem.TrackType.URI).build();

        Intent result = set(item, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ringtone_error_not_downloaded,
                RuntimeEnvironment.getApplication().getString(R.string.notification_sound)),
                result.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertTrue(MediaProvider.ROWS.isEmpty());
    }
}
