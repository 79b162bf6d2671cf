package org.velreria.app07;

/**
 * One entry of the audio cache map: the name of the file the remote audio is downloaded to
 * (inside the cache folder), whether that file is complete, the item's status, and the position
 * playback was left at.
 */
public class CacheItem {
    /**
     * Where an item stands in the download and playback cycle. The name is what is broadcast and
     * written to the map file.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private String mCacheFile = "";
    private boolean mIsCached;
    private Status mStatus = Status.NONE;
    private int mSeek;

    /**
     * A new item with no file, not cached, status NONE and seek 0. It is handed out for keys the
     * map does not hold, so callers never get null.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }

    public String getCacheFile() {
        return mCacheFile;
    }

    /**
     * A null name is stored as "".
     */
    public void setCacheFile(String cacheFile) {
        mCacheFile = (cacheFile != null) ? cacheFile : "";
    }

    public boolean isCached() {
        return mIsCached;
    }

    public void setIsCached(boolean isCached) {
        mIsCached = isCached;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * A null status is stored as NONE.
     */
    public void setStatus(Status status) {
        mStatus = (status != null) ? status : Status.NONE;
    }

    public int getSeek() {
        return mSeek;
    }

    public void setSeek(int seek) {
        mSeek = seek;
    }
}
