/*
 * Tests Playlist's track stepping on its own, with no service involved. The playlist helper builds
 * a number of tracks named track0.wav onward, used as both files and titles, under the given
 * playback, playlist and repeat modes. The tests cover how a finished track follows the repeat and
 * playback modes, how manual next and previous wrap around, and how a shuffled order is copied to
 * a second playlist and walked so each track plays once per round.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import org.velreria.app07.Playlist.AdvanceType;
import org.velreria.app07.Playlist.PlaybackMode;
import org.velreria.app07.Playlist.PlaylistMode;
import org.velreria.app07.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size, PlaybackMode playbackMode, PlaylistMode playlistMode,
                                     RepeatMode repeatMode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            // For example, size 3 gives track0.wav, track1.wav and track2.wav.
            files[i] = "track" + i + ".wav";
        }
        return new Playlist.Builder("Audio24906", "org.velreria.app07.Audio24906")
                .setFolder("Audio24906/playlist_241716_57219_24906")
                .setPlaybackMode(playbackMode).setPlaylistMode(playlistMode).setRepeatMode(repeatMode)
                .setItems(files, files, new String[size], new String[size]).build();
    }

    @Test
    public void finishedTrackFollowsRepeatMode() {
        Playlist one = playlist(3, PlaybackMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps track 1 after it finishes, while a manual advance still moves on to
        // track 2.
        one.setCurrentTrack(1);
        assertTrue(one.onTrackFinished());
        assertEquals(1, one.getCurrentTrack());
        one.advanceToNextTrack(AdvanceType.MANUAL);
        assertEquals(2, one.getCurrentTrack());

        Playlist manualPlayback = playlist(3, PlaybackMode.MANUAL, PlaylistMode.SEQUENTIAL, RepeatMode.ALL_TRACKS);
        manualPlayback.setCurrentTrack(0);
        // In MANUAL playback a finished track returns false and does not move, even with
        // ALL_TRACKS repeat.
        assertFalse(manualPlayback.onTrackFinished());
        assertEquals(0, manualPlayback.getCurrentTrack());
    }

    @Test
    public void manualMovesWrapAround() {
        Playlist playlist = playlist(3, PlaybackMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        // The first manual advance on a new playlist lands on track 0; from 0, previous wraps to
        // 2, the last of three, and next wraps back to 0.
        assertTrue(playlist.advanceToNextTrack(AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentTrack());
        playlist.goToPreviousTrack();
        assertEquals(2, playlist.getCurrentTrack());
        assertTrue(playlist.advanceToNextTrack(AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentTrack());
    }

    @Test
    public void shuffleRoundPlaysEveryTrackOnceInTheSharedOrder() {
        Playlist playlist = playlist(6, PlaybackMode.AUTOMATIC, PlaylistMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        Playlist servicePlaylist = playlist(6, PlaybackMode.AUTOMATIC, PlaylistMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        playlist.setCurrentTrack(4);
        servicePlaylist.setCurrentTrack(4);
        // Only the first playlist is shuffled; copySequence gives the second the same order and
        // returns true here, where both hold six tracks.
        playlist.shuffleSequence();
        assertTrue(servicePlaylist.copySequence(playlist));

        Set<Integer> played = new HashSet<>();
        played.add(4);
        // Five finishes from track 4 must each land on a track not yet in the set, and the copy's
        // manual advance must land on the same track each time.
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.onTrackFinished());
            servicePlaylist.advanceToNextTrack(AdvanceType.MANUAL);
            assertEquals(playlist.getCurrentTrack(), servicePlaylist.getCurrentTrack());
            assertTrue(played.add(playlist.getCurrentTrack()));
        }
        // With ALL_TRACKS, the sixth finish starts the next round back on track 4.
        assertTrue(playlist.onTrackFinished());
        assertEquals(4, playlist.getCurrentTrack());
        servicePlaylist.advanceToNextTrack(AdvanceType.MANUAL);
        // After the copy has also advanced, previous on both must leave them on the same track.
        playlist.goToPreviousTrack();
        servicePlaylist.goToPreviousTrack();
        assertEquals(servicePlaylist.getCurrentTrack(), playlist.getCurrentTrack());
        Playlist shorter = playlist(5, PlaybackMode.AUTOMATIC, PlaylistMode.SHUFFLE, RepeatMode.OFF);
        shorter.shuffleSequence();
        // A five-track sequence cannot be copied into the six-track playlist, so copySequence
        // returns false.
        assertFalse(servicePlaylist.copySequence(shorter));
    }
}
