package org.velreria.app07;

/**
 * Receives, on the main thread, the tags read by a MediaMetadataTask or AssetMediaMetadataTask.
 */
public interface MediaMetadataTaskCompletedListener {
    /**
     * @param data the tags read, or MediaMetadata.emptyItem() if none could be read
     */
    void onCompleted(MediaMetadata data);
}
