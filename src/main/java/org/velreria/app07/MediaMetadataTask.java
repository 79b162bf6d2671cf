/*
 * Reads the title, artist, album and year tags of one path in the background and hands them to the
 * listener. doInBackground opens a retriever on the path, reads the tags with read() and releases
 * the retriever whatever happens; onPostExecute then passes the result on.
 */
package org.velreria.app07;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote (http) file in the background.
 */
public class MediaMetadataTask extends CancellableTask<String, MediaMetadata> {
    private final MediaMetadataTaskCompletedListener mListener;

    public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String file = files[0];
            // A path containing "://" is opened as a remote source with an empty header map;
            // anything else is opened as a local file path.
            if (file.contains("://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any failure yields the shared empty instance, which listeners compare by identity.
            return MediaMetadata.emptyItem();
        } finally {
            try {
                // The exception from release is only logged, so it cannot replace the value
                // already being returned.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata data) {
        // Without a listener the result is dropped.
        if (mListener != null) {
            mListener.onCompleted(data);
        }
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static MediaMetadata read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, and MediaMetadata stores that tag as "".
        return new MediaMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
