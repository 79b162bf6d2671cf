package org.velreria.app07;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the player state shown for it and the
 * playback, playlist (shuffle) and repeat modes. A playlist is named by two ids: its playlist id
 * and the class name of the activity that shows it. Asset items are files in its folder under
 * the app's assets.
 *
 * Moving between tracks follows the play order: the items' own order, or in SHUFFLE mode the
 * shuffle sequence. A MANUAL advance or a step back always wraps around the ends. An AUTOMATIC
 * advance (a track finished) stays on the track when repeating ONE_TRACK, wraps at the end only
 * when repeating ALL_TRACKS, and otherwise stops there, leaving no current track (-1).
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * AUTOMATIC goes on to the next track when one finishes; MANUAL stops after each track.
     */
    public enum PlaybackMode {
        AUTOMATIC,
        MANUAL
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track finished.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    private final String mPlaylistId;
    private final String mActivityClassName;
    private final String mFolder;
    private final PlaybackMode mPlaybackMode;
    private PlaylistMode mPlaylistMode;
    private RepeatMode mRepeatMode;
    private final List<AudioItem> mItems;
    private int mCurrentTrack = -1;
    private AudioService.State mPlayerState = AudioService.State.Stopped;
    /**
     * The play order in SHUFFLE mode, made on first need. Null until then.
     */
    private int[] mSequence;
    private final Random mRandom = new Random();

    private Playlist(Builder builder, List<AudioItem> items) {
        mPlaylistId = builder.mPlaylistId;
        mActivityClassName = builder.mActivityClassName;
        mFolder = builder.mFolder;
        mPlaybackMode = builder.mPlaybackMode;
        mPlaylistMode = builder.mPlaylistMode;
        mRepeatMode = builder.mRepeatMode;
        mItems = Collections.unmodifiableList(items);
    }

    /**
     * True when the track arrays hold a remote track, which makes the screen's playlist one that
     * its playlist manager expands and saves.
     */
    static boolean arrayContainsExpandableItems(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            String trackType = i < trackTypes.length ? trackTypes[i] : null;
            AudioItem.TrackType type = AudioItem.TrackType.fromString(trackType, files[i]);
            if (type == AudioItem.TrackType.URI || type == AudioItem.TrackType.SHOUTCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes both playlists to the debug log.
     */
    static void logOutGuts(Playlist playlist1, Playlist playlist2) {
        Log.d(TAG, "playlist 1: " + playlist1);
        Log.d(TAG, "playlist 2: " + playlist2);
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public String getActivityClassName() {
        return mActivityClassName;
    }

    public String getFolder() {
        return mFolder;
    }

    public PlaybackMode getPlaybackMode() {
        return mPlaybackMode;
    }

    public PlaylistMode getPlaylistMode() {
        return mPlaylistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        mPlaylistMode = playlistMode;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    public AudioService.State getPlayerState() {
        return mPlayerState;
    }

    public void setPlayerState(AudioService.State playerState) {
        mPlayerState = playerState;
    }

    public int size() {
        return mItems.size();
    }

    public boolean isValidTrack(int track) {
        return track >= 0 && track < mItems.size();
    }

    /**
     * Null for an index outside the playlist.
     */
    public AudioItem getItem(int track) {
        return isValidTrack(track) ? mItems.get(track) : null;
    }

    public String getFile(int track) {
        AudioItem item = getItem(track);
        return item != null ? item.getFile() : null;
    }

    /**
     * -1 when there is no current track; AudioService sets -2 while it plays a URL that is not
     * in the playlist.
     */
    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    public void setCurrentTrack(int track) {
        mCurrentTrack = track;
    }

    public boolean isCurrentTrack(int track) {
        return track == mCurrentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(mCurrentTrack);
    }

    /**
     * The index of the first item equal to the given one, or -1.
     */
    public int find(AudioItem item) {
        return item != null ? mItems.indexOf(item) : -1;
    }

    /**
     * The index of the first item with the given file (trailing slashes ignored), or -1.
     */
    public int findByFile(String file) {
        if (file == null) {
            return -1;
        }
        String trimmed = AudioItem.trimTrailingSlash(file);
        for (int i = 0; i < mItems.size(); i++) {
            if (trimmed.equals(AudioItem.trimTrailingSlash(mItems.get(i).getFile()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both the playlist id and the activity class name match.
     */
    public boolean hasSameIds(Playlist other) {
        return hasSamePlaylistId(other)
                && EqualityUtils.areEqual(mActivityClassName, other.mActivityClassName);
    }

    public boolean hasSamePlaylistId(Playlist other) {
        return other != null && EqualityUtils.areEqual(mPlaylistId, other.mPlaylistId);
    }

    /**
     * Same ids, folder, modes, items and current track; the player state is not compared.
     */
    public boolean equalsIgnorePlayerState(Playlist other) {
        return hasSameIds(other) && EqualityUtils.areEqual(mFolder, other.mFolder)
                && mPlaybackMode == other.mPlaybackMode && mPlaylistMode == other.mPlaylistMode
                && mRepeatMode == other.mRepeatMode && mCurrentTrack == other.mCurrentTrack
                && mItems.equals(other.mItems);
    }

    /**
     * Makes a new shuffle sequence. The current track, if any, comes first in it, so a whole
     * round plays every other track after it.
     */
    public void shuffleSequence() {
        int size = mItems.size();
        int[] sequence = new int[size];
        for (int i = 0; i < size; i++) {
            sequence[i] = i;
        }
        for (int i = size - 1; i > 0; i--) {
            int j = mRandom.nextInt(i + 1);
            int swap = sequence[i];
            sequence[i] = sequence[j];
            sequence[j] = swap;
        }
        if (isValidTrack(mCurrentTrack)) {
            for (int i = 0; i < size; i++) {
                if (sequence[i] == mCurrentTrack) {
                    sequence[i] = sequence[0];
                    sequence[0] = mCurrentTrack;
                    break;
                }
            }
        }
        mSequence = sequence;
    }

    /**
     * Takes over the shuffle sequence of a playlist of the same size. False when there is none to
     * take.
     */
    public boolean copySequence(Playlist other) {
        if (other == null || other.mSequence == null || other.mSequence.length != mItems.size()) {
            return false;
        }
        mSequence = other.mSequence.clone();
        return true;
    }

    /**
     * Moves to the next track in play order. From no current track it goes to the first one.
     *
     * @return false when no track follows: an empty playlist, or an AUTOMATIC advance past the
     * end without repeat, which leaves no current track.
     */
    public boolean advanceToNextTrack(AdvanceType advanceType) {
        int size = mItems.size();
        if (size == 0) {
            mCurrentTrack = -1;
            return false;
        }
        if (!isValidTrack(mCurrentTrack)) {
            mCurrentTrack = trackAt(0);
            return true;
        }
        if (advanceType == AdvanceType.AUTOMATIC && mRepeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(mCurrentTrack) + 1;
        if (position < size) {
            mCurrentTrack = trackAt(position);
            return true;
        }
        if (advanceType == AdvanceType.MANUAL || mRepeatMode == RepeatMode.ALL_TRACKS) {
            mCurrentTrack = trackAt(0);
            return true;
        }
        mCurrentTrack = -1;
        return false;
    }

    /**
     * Moves to the previous track in play order, from the first to the last. From no current
     * track it goes to the first one.
     */
    public void goToPreviousTrack() {
        int size = mItems.size();
        if (size == 0) {
            mCurrentTrack = -1;
            return;
        }
        if (!isValidTrack(mCurrentTrack)) {
            mCurrentTrack = trackAt(0);
            return;
        }
        int position = positionOf(mCurrentTrack) - 1;
        if (position < 0) {
            position = size - 1;
        }
        mCurrentTrack = trackAt(position);
    }

    /**
     * Called when the current track has played to its end.
     *
     * @return true when another track (or the same one again) is to be played.
     */
    public boolean onTrackFinished() {
        if (mPlaybackMode == PlaybackMode.MANUAL) {
            return false;
        }
        return advanceToNextTrack(AdvanceType.AUTOMATIC);
    }

    private int positionOf(int track) {
        if (mPlaylistMode == PlaylistMode.SHUFFLE) {
            int[] sequence = getSequence();
            for (int i = 0; i < sequence.length; i++) {
                if (sequence[i] == track) {
                    return i;
                }
            }
        }
        return track;
    }

    private int trackAt(int position) {
        if (mPlaylistMode == PlaylistMode.SHUFFLE) {
            return getSequence()[position];
        }
        return position;
    }

    private int[] getSequence() {
        if (mSequence == null || mSequence.length != mItems.size()) {
            shuffleSequence();
        }
        return mSequence;
    }

    @Override
    public String toString() {
        return "Playlist{id=" + mPlaylistId + ", activity=" + mActivityClassName + ", folder="
                + mFolder + ", " + mPlaybackMode + ", " + mPlaylistMode + ", " + mRepeatMode
                + ", current=" + mCurrentTrack + ", state=" + mPlayerState + ", items=" + mItems + "}";
    }

    /**
     * Pending until started, running while it works, finished after; it may be cancelled from
     * another thread while running.
     */
    abstract static class Job {
        private enum Status { PENDING, RUNNING, FINISHED }

        private volatile Status mStatus = Status.PENDING;
        private volatile boolean mCancelled;

        public boolean isPending() {
            return mStatus == Status.PENDING;
        }

        public boolean isRunning() {
            return mStatus == Status.RUNNING;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void cancel() {
            mCancelled = true;
        }

        void started() {
            mStatus = Status.RUNNING;
        }

        void finished() {
            mStatus = Status.FINISHED;
        }
    }

    /**
     * Builds a playlist. A screen starts from itself: its class name becomes the playlist id and
     * the activity class name until setActivityClassName changes the latter. The playlist managers
     * start from the ids of the playlist they expand. Items come from the four track arrays (files,
     * titles, descriptions and track types, by index). build() may be cancelled from another
     * thread, and then returns null.
     */
    public static class Builder extends Job {
        private final String mPlaylistId;
        private String mActivityClassName;
        private String mFolder = "";
        private PlaybackMode mPlaybackMode = PlaybackMode.AUTOMATIC;
        private PlaylistMode mPlaylistMode = PlaylistMode.SEQUENTIAL;
        private RepeatMode mRepeatMode = RepeatMode.OFF;
        private String[] mFiles = new String[0];
        private String[] mTitles = new String[0];
        private String[] mDescriptions = new String[0];
        private String[] mTrackTypes = new String[0];
        private List<AudioItem> mItems;

        public Builder(Context context) {
            this(context.getClass().getName(), context.getClass().getName());
        }

        public Builder(String playlistId, String activityClassName) {
            mPlaylistId = playlistId;
            mActivityClassName = activityClassName;
        }

        public Builder setActivityClassName(String activityClassName) {
            mActivityClassName = activityClassName;
            return this;
        }

        public Builder setFolder(String folder) {
            mFolder = folder;
            return this;
        }

        public Builder setPlaybackMode(PlaybackMode playbackMode) {
            mPlaybackMode = playbackMode;
            return this;
        }

        public Builder setPlaylistMode(PlaylistMode playlistMode) {
            mPlaylistMode = playlistMode;
            return this;
        }

        public Builder setRepeatMode(RepeatMode repeatMode) {
            mRepeatMode = repeatMode;
            return this;
        }

        public Builder setItems(Context context, int filesResId, int titlesResId,
                                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return setItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public Builder setItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            mFiles = files;
            mTitles = titles;
            mDescriptions = descriptions;
            mTrackTypes = trackTypes;
            mItems = null;
            return this;
        }

        private Builder setItems(List<AudioItem> items) {
            mItems = items;
            return this;
        }

        public Playlist build() {
            started();
            try {
                List<AudioItem> items = mItems;
                if (items == null) {
                    items = new ArrayList<>(mFiles.length);
                    for (int i = 0; i < mFiles.length; i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        String trackType = i < mTrackTypes.length ? mTrackTypes[i] : null;
                        items.add(new AudioItem.Builder()
                                .setFile(mFiles[i])
                                .setTitle(i < mTitles.length ? mTitles[i] : "")
                                .setDescription(i < mDescriptions.length ? mDescriptions[i] : "")
                                .setTrackType(AudioItem.TrackType.fromString(trackType, mFiles[i]))
                                .build());
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                return new Playlist(this, new ArrayList<>(items));
            } finally {
                finished();
            }
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's files directory, stamped with the time of
     * writing, and reads it back. A missing file throws FileNotFoundException and a failed read
     * or write IOException; a file that is not a saved playlist leaves isError() true.
     */
    public static class Serializer extends Job {
        private final Playlist mPlaylist;
        private long mTimestamp;
        private volatile boolean mError;
        private Builder mReadBuilder;

        /**
         * For reading a saved playlist.
         */
        public Serializer() {
            mPlaylist = null;
        }

        /**
         * For saving the given playlist.
         */
        public Serializer(Playlist playlist) {
            mPlaylist = playlist;
        }

        public boolean isError() {
            return mError;
        }

        /**
         * The time (System.currentTimeMillis) at which the file read was written.
         */
        public long getTimestamp() {
            return mTimestamp;
        }

        public void writeToFile(Context context, String filename) throws IOException {
            started();
            try {
                if (mPlaylist == null || isCancelled()) {
                    return;
                }
                String text;
                try {
                    text = toJson(mPlaylist, System.currentTimeMillis()).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                finished();
            }
        }

        public void readFromFile(Context context, String filename) throws IOException {
            started();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                }
                try {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    mTimestamp = json.getLong("timestamp");
                    mReadBuilder = fromJson(json);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.w(TAG, "Not a saved playlist: " + filename, e);
                    mError = true;
                }
            } finally {
                finished();
            }
        }

        /**
         * The playlist last read, or null if none was read.
         */
        public Playlist createPlaylist(Context context) {
            return mReadBuilder != null ? mReadBuilder.build() : null;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("playlistId", playlist.mPlaylistId);
            json.put("activityClassName", playlist.mActivityClassName);
            json.put("folder", playlist.mFolder);
            json.put("playbackMode", playlist.mPlaybackMode.name());
            json.put("playlistMode", playlist.mPlaylistMode.name());
            json.put("repeatMode", playlist.mRepeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.mItems) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("file", item.getFile());
                jsonItem.put("title", item.getTitle());
                jsonItem.put("description", item.getDescription());
                jsonItem.put("trackType", item.getTrackType().name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Builder fromJson(JSONObject json) throws JSONException {
            JSONArray jsonItems = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>(jsonItems.length());
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                items.add(new AudioItem.Builder()
                        .setFile(jsonItem.getString("file"))
                        .setTitle(jsonItem.optString("title", ""))
                        .setDescription(jsonItem.optString("description", ""))
                        .setTrackType(AudioItem.TrackType.valueOf(jsonItem.getString("trackType")))
                        .build());
            }
            return new Builder(json.getString("playlistId"), json.getString("activityClassName"))
                    .setFolder(json.optString("folder", ""))
                    .setPlaybackMode(PlaybackMode.valueOf(json.getString("playbackMode")))
                    .setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")))
                    .setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")))
                    .setItems(items);
        }
    }
}
