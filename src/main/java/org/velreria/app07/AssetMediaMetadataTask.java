/*
 * Reads the tags of an asset in the background and hands them to the listener. doInBackground
 * points a MediaMetadataRetriever at the descriptor, lets MediaMetadataTask.read build the result,
 * and returns an empty item on a runtime error. The retriever and descriptor are released in the
 * finally block. onPostExecute passes the result on when a listener was given.
 */
package org.velreria.app07;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given by its AssetFileDescriptor, in the background. The
 * descriptor is closed when done.
 */
public class AssetMediaMetadataTask extends CancellableTask<AssetFileDescriptor, MediaMetadata> {
    private final MediaMetadataTaskCompletedListener mListener;

    public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's region of the file behind the
            // descriptor.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return MediaMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MediaMetadata.emptyItem();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The descriptor has its own try, so a failing release still lets it close.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata data) {
        if (mListener != null) {
            mListener.onCompleted(data);
        }
    }
}
