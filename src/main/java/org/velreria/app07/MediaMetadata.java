package org.velreria.app07;

/**
 * The tags of an audio file. Missing tags read as "".
 */
public class MediaMetadata {
    private static final MediaMetadata EMPTY_ITEM = new MediaMetadata(null, null, null, null);

    private final String mTitle;
    private final String mArtist;
    private final String mAlbum;
    private final String mYear;

    public MediaMetadata(String title, String artist, String album, String year) {
        mTitle = title != null ? title : "";
        mArtist = artist != null ? artist : "";
        mAlbum = album != null ? album : "";
        mYear = year != null ? year : "";
    }

    /**
     * The single instance standing for "no metadata"; callers compare by identity.
     */
    public static MediaMetadata emptyItem() {
        return EMPTY_ITEM;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getYear() {
        return mYear;
    }
}
