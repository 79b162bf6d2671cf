/*
 * Drives AudioService and its SoundboardService subclass by calling onStartCommand with play,
 * pause and stop intents, over Robolectric's MediaPlayer with three known 1000 ms files. setUp
 * registers those files and a local receiver that records each state, track and error broadcast as
 * one short string, so both the order and the content of broadcasts can be compared. start builds
 * a service and gives it a playlist directly. play idles the main looper after each command so
 * prepare callbacks run. finishTrack moves the fake clock past a track's end so completion fires.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService driven by their intents, over Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The paths only need to match the data sources registered in setUp; no file is read.
     */
    private static final String[] FILES = {"/sdcard/a.mp3", "/sdcard/b.mp3", "/sdcard/c.mp3"};
    /**
     * In milliseconds; finishTrack idles 10 ms past this so the completion callback fires.
     */
    private static final int DURATION = 1000;

    /**
     * Each entry reads action suffix, state extra, track extra, with null for a missing state and
     * -9 for a missing track index, e.g. "STATE_CHANGED Playing -9".
     */
    private final List<String> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        for (String file : FILES) {
            // MediaInfo(DURATION, 0) gives each file its length and no preparation delay, so
            // prepare completes on the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists that category
        // as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the action's last dot, so a full action name ending in
                // .TRACK_CHANGED becomes TRACK_CHANGED.
                mBroadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(AudioService.STATE) + " "
                        + intent.getIntExtra(AudioService.TRACK_INDEX, -9));
            }
        }, filter);
    }

    /**
     * Three tracks titled A, B and C, all of type external and with no descriptions; only the
     * playlist and repeat modes vary between tests.
     */
    private static Playlist playlist(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        return new Playlist.Builder("test", HomeActivity.class.getName())
                .setItems(FILES, new String[]{"A", "B", "C"}, new String[3],
                        new String[]{"external", "external", "external"})
                .setPlaylistMode(mode).setRepeatMode(repeat).build();
    }

    /**
     * Setting the playlist directly bypasses the screens and playlist managers.
     */
    private static <T extends AudioService> T start(Class<T> serviceClass, Playlist playlist) {
        T service = Robolectric.buildService(serviceClass).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    private static void play(AudioService service, String action, int track) {
        // Every command uses startId 1, and within a test the same service instance receives every
        // command.
        service.onStartCommand(new Intent(action).putExtra(AudioService.TRACK_INDEX, track), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private static void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    @Test
    public void aPlayIntentPlaysThePlaylistTrackAndBroadcastsIt() {
        AudioService service = start(AudioService.class,
                playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        play(service, AudioService.ACTION_PLAY, 1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isPlaying());
        assertEquals(FILES[1], service.getCurrentItem().getFile());
        // Order matters: the track change is announced before preparing, state broadcasts carry no
        // track index, and the track broadcast carries no state.
        assertEquals("[TRACK_CHANGED null 1, STATE_CHANGED Preparing -9, STATE_CHANGED Playing -9]",
                mBroadcasts.toString());
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        play(service, AudioService.ACTION_PAUSE, -1);
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void aCallPausesPlaybackUntilFocusComesBack() {
        AudioService service = start(AudioService.class,
                playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        play(service, AudioService.ACTION_PLAY, 0);
        // The listener is taken from the last audio focus request the service made, which happened
        // when it started playing.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient loss, as during a call, pauses; regaining focus resumes without a new play
        // intent.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionStopsAtTheEndOrRepeatsAllTracks() {
        AudioService service = start(AudioService.class,
                playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        // Track 2 is the last of three, so with repeat off its completion stops playback.
        play(service, AudioService.ACTION_PLAY, 2);
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());

        service = start(AudioService.class,
                playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS));
        // With ALL_TRACKS the same completion wraps round to track 0 and playback goes on.
        play(service, AudioService.ACTION_PLAY, 2);
        finishTrack();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getCurrentTrack());
        assertEquals(FILES[0], service.getCurrentItem().getFile());
    }

    @Test
    public void shufflePlaysEveryOtherTrackBeforeRepeating() {
        AudioService service = start(AudioService.class,
                playlist(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS));
        // Starting at track 1, three completions must visit 0 and 2 in some order and then return
        // to 1, so each track plays once per shuffled round.
        play(service, AudioService.ACTION_PLAY, 1);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            finishTrack();
            assertEquals(AudioService.State.Playing, service.getState());
            played.add(service.getCurrentTrack());
        }
        assertTrue(played.contains(0) && played.contains(2));
        assertEquals(1, (int) played.get(2));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // Opening FILES[0] throws, so the service never reaches Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[0]), new IOException("unreadable"));
        AudioService service = start(AudioService.class,
                playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        play(service, AudioService.ACTION_PLAY, 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The error broadcast carries neither a state nor a track index.
        assertTrue(mBroadcasts.contains("ERROR null -9"));
    }

    @Test
    public void theSoundboardAnswersItsOwnActions() {
        SoundboardService service = start(SoundboardService.class,
                playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        play(service, SoundboardService.ACTION_PLAY, 0);
        assertEquals(AudioService.State.Playing, service.getState());

        // The plain AudioService stop action leaves the soundboard playing; only
        // SoundboardService's own stop action stops it.
        play(service, AudioService.ACTION_STOP, -1);
        assertEquals(AudioService.State.Playing, service.getState());

        play(service, SoundboardService.ACTION_STOP, -1);
        assertEquals(AudioService.State.Stopped, service.getState());
    }
}
