package org.velreria.app07;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Gets true when the file was deleted, false when it could not be.
     */
    public interface OnCompletedListener {
        void onCompleted(boolean deleted);
    }

    private final OnCompletedListener mListener;

    public DeleteFileTask(OnCompletedListener listener) {
        mListener = listener;
    }

    /**
     * Only the first path is deleted. A null or empty path counts as not deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if ((paths == null) || (paths.length < 1) || (paths[0] == null) || (paths[0].length() <= 0)) {
            return false;
        }
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (mListener != null) {
            mListener.onCompleted((deleted != null) && deleted);
        }
    }
}
