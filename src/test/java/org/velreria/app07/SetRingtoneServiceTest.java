/*
 * Robolectric tests for SetRingtoneService. One test drives the Audio25109 screen from a long
 * press, through the write-settings and storage-permission prompts, to the service. The other
 * calls the service directly with a remote track. MediaProvider is registered under
 * MediaStore.AUTHORITY and records what the service inserts. setUp also registers a local receiver
 * that collects every RINGTONE_SET and ERROR intent into mBroadcasts, which the assertions then
 * read.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Stands in for the media store: keeps the rows inserted and answers their MIME type.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read rows recorded by the provider instance Robolectric creates.
         * The list outlives each test instance, which is why setUp clears it.
         */
        static final List<ContentValues> ROWS = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            ROWS.add(values);
            // Ids are 1-based positions in ROWS. The first insert returns uri/1, the second uri/2,
            // and so on.
            return ContentUris.withAppendedId(uri, ROWS.size());
        }
        @Override public String getType(Uri uri) {
            // Undoes the numbering used by insert: uri .../2 reads ROWS.get(1). An id of 0, or one
            // above ROWS.size(), throws, so only ids this provider handed out work.
            return ROWS.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * The remaining operations report no rows and no changes; the tests only insert rows and
         * ask for their types.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Every broadcast received, in arrival order. set() expects exactly one per call.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        MediaProvider.ROWS.clear();
        // Reports external storage as mounted so the service can write its copy under the public
        // directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds the provider to the media store authority, so the service's inserts into
        // MediaStore URIs reach MediaProvider.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter matches only if it lists every category the broadcast carries, so this lets
        // intents marked with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so mBroadcasts fills only after that
        // looper is idled.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { mBroadcasts.add(intent); }
        }, filter);
    }

    /**
     * Runs the service synchronously for one item and ringtone type, asserts that exactly one
     * broadcast came back, and returns it. The folder extra is the same for every call.
     */
    private Intent set(AudioItem item, int type) {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        request.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        request.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio25108/playlist_241716_57219_25108");
        request.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calling onHandleIntent directly does the work on the test thread instead of a worker
        // thread.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(request);
        // Delivers the broadcast the service queued; without this, the size check below sees zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mBroadcasts.size());
        return mBroadcasts.get(0);
    }

    /**
     * A long press on a local track of Audio25109 offers the three sounds; the alarm sound goes
     * through the write-settings screen and the storage permission to SetRingtoneService.
     */
    @Test
    public void theScreensContextMenuSetsTheDefaultAlarmSound() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check fail, so picking the alarm sound has to pass
        // through the settings screen first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Binding to AudioService hands back the binder of a real service instance, so the screen
        // can connect under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        Audio25109 screen = Robolectric.buildActivity(Audio25109.class).setup().get();
        Intent started;
        // Drains every service the screen started. Only the playlist manager is run, because its
        // results fill the list; the others are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(Audio25109_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio25109_PlaylistManager.class, started).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The RecyclerView creates children only after measure and layout. Without them,
        // getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) menu.getItemAtPosition(i)).getTitle()));
        }
        // Only the ringtone and notification entries are checked here. The alarm entry is found
        // with indexOf below, which yields -1 if it is missing.
        assertTrue(titles.containsAll(Arrays.asList(app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound))));

        shadowOf(menu).performItemClick(titles.indexOf(app.getString(R.string.audio_context_menu_alarm_sound)));
        // Lets the dialog that follows the click appear; its positive button is pressed next.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Accepting the dialog must open the system screen for managing write-settings access.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so the screen finds access granted
        // when it comes back and moves on to the storage permission request.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // The permission is granted in the shadow application as well as reported in the results
        // array, so later permission checks also pass.
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The service request the screen started is run by hand, the same way the playlist manager
        // was.
        Intent request = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SetRingtoneService.RINGTONE_SET, mBroadcasts.get(0).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The URI in the broadcast must be the one now stored as the system's default alarm sound.
        assertEquals(mBroadcasts.get(0).getStringExtra(SetRingtoneService.RINGTONE_URI), uri.toString());
        ContentValues row = MediaProvider.ROWS.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The DATA column holds the path of the copied file. It must sit in the public Alarms
        // directory, be named chime_e.wav and be non-empty.
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime_e.wav"), copy);
        assertTrue(copy.length() > 0);
    }

    @Test
    public void aRemoteTrackNotDownloadedReportsAnError() {
        // A URI track whose file was never cached, so the service has nothing local to copy.
        AudioItem item = new AudioItem.Builder().setFile("http://localhost/not_cached.mp3")
                .setTrackType(AudioItem.TrackType.URI).build();

        Intent result = set(item, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ERROR, result.getAction());
        // The error text is formatted with the localised name of the requested sound type, here
        // the notification sound.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ringtone_error_not_downloaded,
                RuntimeEnvironment.getApplication().getString(R.string.notification_sound)),
                result.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // A failed request must not insert any media row.
        assertTrue(MediaProvider.ROWS.isEmpty());
    }
}
