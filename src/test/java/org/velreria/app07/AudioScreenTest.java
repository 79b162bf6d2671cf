/*
 * Robolectric tests that drive the four audio screens together with a real AudioService they bind
 * to. setUp creates the service and registers its binder, so a screen's bindService reaches this
 * same instance. open builds a screen and drains the services it started, running each playlist
 * manager's onHandleIntent and idling the main looper, so the track list is filled before any
 * check. list forces measure and layout so the RecyclerView has rows to read or click. The tests
 * act through clicks and menu or context items, then check started intents, toasts, dialogs,
 * service state and the files the managers write.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The audio screens as the home screen opens them: their own track lists (through their
 * playlist managers), a tap handed to AudioService, the repeat and shuffle controls, track info,
 * up to the home screen, and share.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Created fresh before each test; tests read its play action, playlist, state and current item
     * after a screen has talked to it.
     */
    private AudioService mService;

    /** The screens bind to a real AudioService. */
    @Before
    public void setUp() {
        // Registering the binder under AudioService's component makes every bindService call from
        // a screen connect to this instance, so whatever the screen hands the service is visible
        // through mService.
        mService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                mService.onBind(new Intent()));
    }

    /** Runs the playlist manager intents the screen starts, until it starts no more. */
    private static void runPlaylistManagers() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once nothing new
        // has been started; the queue is read again after each idle because the screen may react
        // to a manager's broadcast by starting the next manager intent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // Other started services, such as AudioService intents, are taken off the queue here
            // without being run.
            if (serviceClass.getSimpleName().endsWith("_PlaylistManager")) {
                android.app.IntentService manager = (android.app.IntentService) Robolectric
                        .buildService(serviceClass.asSubclass(android.app.IntentService.class), intent)
                        .create().get();
                // onHandleIntent is protected, so it is called reflectively; the manager's work
                // therefore runs synchronously on the test thread.
                serviceClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
            }
            // Idling delivers what the manager posted to the main looper, such as its local
            // broadcasts, to the screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns a screen that has been created, started, resumed and made visible, with its playlist
     * already handled by the drained managers.
     */
    private static <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        runPlaylistManagers();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A RecyclerView creates no item views until it is measured and laid out; the fixed
        // 480x800 bounds leave room for the first rows that getChildAt(0) and getChildAt(2) rely
        // on.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    @Test
    public void eachScreenListsItsOwnTracksAndSavesThem() throws Exception {
        // screens and titleArrays are parallel: index i of one must belong to index i of the
        // other.
        Class<?>[] screens = {Audio24906.class, Audio25108.class, Audio25109.class, Audio25110.class};
        int[] titleArrays = {R.array.Audio24906_track_titles, R.array.Audio25108_track_titles,
                R.array.Audio25109_track_titles, R.array.Audio25110_track_titles};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = open(screens[i].asSubclass(Activity.class));
            String[] titles = activity.getResources().getStringArray(titleArrays[i]);
            RecyclerView recycler = list(activity);
            // The row count must equal the length of this screen's own titles resource, and row 0
            // must show its first title.
            assertEquals(titles.length, recycler.getAdapter().getItemCount());
            TextView firstTitle = recycler.getChildAt(0).findViewById(R.id.title);
            assertEquals(titles[0], firstTitle.getText().toString());
            // The saved file name is the screen's simple class name plus _playlist.json, e.g.
            // Audio25108_playlist.json in the app's files dir.
            assertTrue(new File(activity.getFilesDir(),
                    screens[i].getSimpleName() + "_playlist.json").exists());
        }
    }

    @Test
    public void aTapPlaysTheTrackThroughTheService() throws Exception {
        Audio24906 activity = open(Audio24906.class);
        String[] files = activity.getResources().getStringArray(R.array.Audio24906_track_files);

        // Clicking the third row, index 2, should send a play intent for track 2.
        list(activity).getChildAt(2).performClick();

        // The startService call is only recorded by the shadow; the intent reaches the service
        // below, when onStartCommand is called by hand.
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals(mService.getPlayAction(), play.getAction());
        assertEquals(2, play.getIntExtra(AudioService.TRACK_INDEX, -1));
        // The bound service already holds the screen's playlist, and its item 2 matches index 2 of
        // the files resource.
        assertEquals(files[2], mService.getPlaylist().getItem(2).getFile());

        // Every data source reports a 1000 ms duration and no preparation delay, so the player can
        // prepare whatever path the track file resolves to.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        mService.onStartCommand(play, 0, 1);
        // Idling runs the queued prepare callbacks that take the service to Playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(files[2], mService.getCurrentItem().getFile());
    }

    @Test
    public void repeatAndShuffleCycleAndPersist() throws Exception {
        // The controller is kept rather than calling open, so this screen can be torn down and a
        // second one opened afterward.
        ActivityController<Audio25110> controller = Robolectric.buildActivity(Audio25110.class).setup();
        runPlaylistManagers();
        Audio25110 activity = controller.get();

        // Each tap on the repeat indicator moves to the next mode and toasts it: the first tap
        // gives current song, the second all songs.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The second screen is opened without the first one's instance state, so the modes it
        // shows can only come from what the first one stored.
        controller.pause().stop().destroy();

        Audio25110 again = open(Audio25110.class);
        // The options menu is prepared again so that its checked items reflect the restored repeat
        // and shuffle modes.
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // One more tap from all songs turns repeat off, so the cycle runs off, current song, all
        // songs, off.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The item id carries the track index; the group id picks the track info action.
     */
    private static RoboMenuItem trackInfo(int track) {
        RoboMenuItem trackInfo = new RoboMenuItem(track);
        trackInfo.setGroupId(6); // the screens' ID_CONTEXT_MENU_TRACK_INFO
        return trackInfo;
    }

    /** Idles the main looper until the track info dialog shows. */
    private static View awaitTrackInfo() throws InterruptedException {
        // Polls at most 100 times at 20 ms each, about two seconds; returns null if no dialog with
        // the scroll view appears in time, which makes the caller fail on a null view.
        View info = null;
        for (int i = 0; i < 100 && info == null; i++) {
            // The sleep lets work that runs outside the main looper finish and post its result
            // before the next idle.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // A dialog without the scroll view, such as a progress dialog, leaves info null and
            // the loop goes on.
            Dialog dialog = ShadowDialog.getLatestDialog();
            info = dialog == null ? null : dialog.findViewById(R.id.scrollview);
        }
        return info;
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescription() throws Exception {
        Audio25110 activity = open(Audio25110.class);
        String[] titles = activity.getResources().getStringArray(R.array.Audio25110_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio25110_track_descriptions);

        // The info for track 2 must match index 2 of both the titles and descriptions arrays.
        activity.onContextItemSelected(trackInfo(2));
        View info = awaitTrackInfo();
        assertEquals(titles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(descriptions[2], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // For this track the artist heading is GONE rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void assetTrackInfoGoesOnWhenTheScreenIsRecreatedWhileItsPlaylistLoads() throws Exception {
        ActivityController<Audio25110> controller = Robolectric.buildActivity(Audio25110.class).setup();
        runPlaylistManagers();
        String title = controller.get().getResources().getStringArray(R.array.Audio25110_track_titles)[0];
        // Track info is requested for track 0, and the screen is then destroyed before the info
        // can appear, with its instance state saved to the Bundle.
        controller.get().onContextItemSelected(trackInfo(0));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();

        // The playlist load the new screen starts is not run yet. The platform then restores the
        // managed progress dialog (DIALOG_GETTING_TRACK_INFO), which Robolectric does not save.
        Robolectric.buildActivity(Audio25110.class).setup(state).get().showDialog(3);
        // The recreated screen must still show track 0's title, although its own playlist load has
        // not run.
        View info = awaitTrackInfo();
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        Audio25109 activity = open(Audio25109.class);
        // DISPLAY_HOME_AS_UP is one bit of the display options mask, so it is tested with a
        // bitwise and rather than equality.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the id the platform gives the up button; selecting it must start
        // HomeActivity and finish this screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheScreenTitle() throws Exception {
        Audio25108 activity = open(Audio25108.class);
        MenuItem share = new RoboMenuItem(R.id.share);

        // Before any track has been chosen, the shared text falls back to the screen's title.
        activity.onOptionsItemSelected(share);
        // getNextStartedActivity takes each intent off the queue, so the second share below is
        // read as a new entry.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + activity.getString(R.string.Audio25108_activity_title),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        String firstTitle = activity.getResources().getStringArray(R.array.Audio25108_track_titles)[0];
        // Once a tap has chosen track 0, the same share item sends that track's title instead.
        list(activity).getChildAt(0).performClick();
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to " + firstTitle,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
