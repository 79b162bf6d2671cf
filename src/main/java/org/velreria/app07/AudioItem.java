package org.velreria.app07;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: its file, title, description and track type. An item is
 * immutable; {@link Builder} makes a changed copy. Items travel in intents and saved instance
 * state, so they are Parcelable.
 *
 * The file is a name inside the playlist's asset folder for an asset track, a local path for an
 * external track, and a URL for a remote one.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track's file lives. In the track type arrays a type is written as the constant's name
     * in any case ("asset", "uri", ...). An empty or unknown type is told from the file: a URL
     * with another scheme gives URI, a path, file or content URL gives EXTERNAL, anything else is
     * an asset.
     */
    public enum TrackType {
        ASSET,      // a file in the playlist's asset folder
        EXTERNAL,   // a file on the device's storage
        URI,        // a remote file, streamed or downloaded
        SHOUTCAST;  // a remote live stream with a shoutcast status page

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }

        /**
         * Reads a track type as written in the track type arrays. Never returns null.
         */
        static TrackType fromString(String type, String file) {
            if (type != null) {
                for (TrackType trackType : values()) {
                    if (trackType.name().equalsIgnoreCase(type.trim())) {
                        return trackType;
                    }
                }
            }
            if (file == null || file.length() == 0) {
                return URI;
            }
            if (file.startsWith("/") || file.startsWith("file:") || file.startsWith("content:")) {
                return EXTERNAL;
            }
            if (file.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*")) {
                return URI;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY_ITEM = new Builder().setFile("").setTitle("")
            .setDescription("").build();

    private final String mFile;
    private final String mTitle;
    private final String mDescription;
    private final TrackType mTrackType;

    private AudioItem(Builder builder) {
        mFile = builder.mFile;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mTrackType = builder.mTrackType != null ? builder.mTrackType
                : TrackType.fromString(null, builder.mFile);
    }

    private AudioItem(Parcel in) {
        mFile = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mTrackType = TrackType.valueOf(in.readString());
    }

    /**
     * The one empty item: no file, so it shares its file with no real item. Callers compare
     * against it by identity.
     */
    public static AudioItem emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Drops every trailing '/' so that ".../stream/" and ".../stream" compare equal. Null stays
     * null.
     */
    public static String trimTrailingSlash(String file) {
        if (file == null) {
            return null;
        }
        int end = file.length();
        while (end > 0 && file.charAt(end - 1) == '/') {
            end--;
        }
        return file.substring(0, end);
    }

    /**
     * True when both items exist and name the same non-empty file, trailing slashes ignored.
     */
    public static boolean haveSameFile(AudioItem item1, AudioItem item2) {
        return item1 != null && item1.hasSameFileAs(item2);
    }

    public boolean hasSameFileAs(AudioItem other) {
        if (other == null || mFile == null || mFile.length() == 0 || other.mFile == null) {
            return false;
        }
        return trimTrailingSlash(mFile).equals(trimTrailingSlash(other.mFile));
    }

    public String getFile() {
        return mFile;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public TrackType getTrackType() {
        return mTrackType;
    }

    /**
     * Null: the track arrays give no artist, album or date, so an item has none.
     */
    public String getArtist() {
        return null;
    }

    public String getAlbum() {
        return null;
    }

    public String getDate() {
        return null;
    }

    public boolean isAsset() {
        return mTrackType == TrackType.ASSET;
    }

    public boolean isExternal() {
        return mTrackType == TrackType.EXTERNAL;
    }

    /**
     * Remote items (URI and SHOUTCAST) are streamed from the network unless cached.
     */
    public boolean isStreaming() {
        return mTrackType == TrackType.URI || mTrackType == TrackType.SHOUTCAST;
    }

    public boolean isShoutcast() {
        return mTrackType.isShoutcast();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.areEqual(mFile, other.mFile)
                && EqualityUtils.areEqual(mTitle, other.mTitle)
                && EqualityUtils.areEqual(mDescription, other.mDescription)
                && mTrackType == other.mTrackType;
    }

    @Override
    public int hashCode() {
        int hash = mFile != null ? mFile.hashCode() : 0;
        hash = 31 * hash + (mTitle != null ? mTitle.hashCode() : 0);
        hash = 31 * hash + mTrackType.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return mTrackType + " " + mFile + " \"" + mTitle + "\"";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFile);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mTrackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Builds an item. Started from an existing item (which may be null), it copies all its fields
     * first. Without a track type, the type is told from the file.
     */
    public static class Builder {
        private String mFile;
        private String mTitle;
        private String mDescription;
        private TrackType mTrackType;

        public Builder() {
        }

        public Builder(AudioItem item) {
            if (item != null) {
                mFile = item.mFile;
                mTitle = item.mTitle;
                mDescription = item.mDescription;
                mTrackType = item.mTrackType;
            }
        }

        public Builder setFile(String file) {
            mFile = file;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setTrackType(TrackType trackType) {
            mTrackType = trackType;
            return this;
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
