/*
 * Declares the contract for an audio cache keyed by string id, covering each entry's status,
 * cached flag, seek position and file locations, the setters for these, and a listener for status
 * changes.
 */
package org.velreria.app07;

public interface AudioCache
{
    interface OnStatusChangeListener {
        /**
         * Receives the id of the entry together with its new status.
         */
        void onStatusChange(String id, CacheItem.Status status);
    }

    CacheItem.Status getStatus(String id);
    void setStatus(String id, CacheItem.Status status);
    boolean isCached(String id);
    void setIsCached(String id, boolean isCached);
    boolean containsKey(String id);
    void setSeek(String id, int seek);
    int getSeek(String id);
    /**
     * Takes the seek position and the status together in one call.
     */
    void setSeekAndStatus(String id, int seek, CacheItem.Status status);
    CacheItem get(String id);
    String getCacheFolder();
    String getUniqueCacheFilename(String id);
    String getCacheFile(String id);
    String getCacheFilePath(String id);
    void setCacheFile(String id, String value);
    String getCacheFileUri(String id);
    String getNearestFilePath(String filename);
    void setOnStatusChangeListener(OnStatusChangeListener listener);
}
