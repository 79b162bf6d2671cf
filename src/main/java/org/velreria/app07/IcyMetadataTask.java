package org.velreria.app07;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the current stream title of an ICY (SHOUTcast/Icecast) stream in the background: it asks
 * for in-stream metadata (Icy-MetaData: 1), skips icy-metaint bytes of audio and reads the
 * metadata block that follows, "StreamTitle='...';StreamUrl='...';". Empty blocks are skipped
 * until the maximum search time has passed.
 */
public class IcyMetadataTask extends CancellableTask<String, String[]> {

    public interface OnCompletedListener {
        /**
         * @param streamTitle the StreamTitle, or null if none was found
         * @param streamUrl the StreamUrl, or null if none was found
         */
        void onCompleted(String streamTitle, String streamUrl);
    }

    private static final int TIMEOUT_MILLISECS = 15000;

    private volatile OnCompletedListener mListener;
    private final long mMaxSearchTime;
    private volatile String mSpec;

    /**
     * @param listener told the result on the main thread
     * @param maxSearchTime how long, in milliseconds, to read the stream looking for metadata
     */
    public IcyMetadataTask(OnCompletedListener listener, long maxSearchTime) {
        mListener = listener;
        mMaxSearchTime = maxSearchTime;
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
        mListener = listener;
    }

    /**
     * @param specs the stream URL
     */
    @Override
    public void execute(String... specs) {
        mSpec = specs[0];
        super.execute(specs);
    }

    /**
     * @return the stream URL this task was started with
     */
    public String getSpec() {
        return mSpec;
    }

    @Override
    protected String[] doInBackground(String... specs) {
        String[] result = new String[2];
        long deadline = System.currentTimeMillis() + mMaxSearchTime;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(specs[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("Icy-MetaData", "1");
            int metaInt = connection.getHeaderFieldInt("icy-metaint", -1);
            if (metaInt <= 0) {
                return result; // the stream carries no metadata
            }
            InputStream in = connection.getInputStream();
            byte[] audio = new byte[8192];
            while (!isCancelled() && System.currentTimeMillis() < deadline) {
                // skip the audio up to the metadata block
                int toSkip = metaInt;
                while (toSkip > 0) {
                    int count = in.read(audio, 0, Math.min(toSkip, audio.length));
                    if (count == -1) {
                        return result;
                    }
                    toSkip -= count;
                }
                int length = in.read();
                if (length == -1) {
                    return result;
                }
                length *= 16;
                if (length > 0) {
                    byte[] block = new byte[length];
                    int read = 0;
                    while (read < length) {
                        int count = in.read(block, read, length - read);
                        if (count == -1) {
                            break;
                        }
                        read += count;
                    }
                    String metadata = new String(block, 0, read, "UTF-8");
                    result[0] = getField(metadata, "StreamTitle");
                    result[1] = getField(metadata, "StreamUrl");
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads a field of the form Name='value'; from a metadata block.
     * @return the value, or null if the block has no such field
     */
    static String getField(String metadata, String name) {
        String key = name + "='";
        int start = metadata.indexOf(key);
        if (start == -1) {
            return null;
        }
        start += key.length();
        // The value may hold quotes itself; it ends at the quote before ';'
        int end = metadata.indexOf("';", start);
        if (end == -1) {
            end = metadata.lastIndexOf('\'');
            if (end < start) {
                end = metadata.indexOf('\0', start);
                if (end == -1) {
                    end = metadata.length();
                }
            }
        }
        return metadata.substring(start, end);
    }

    @Override
    protected void onPostExecute(String[] result) {
        OnCompletedListener listener = mListener;
        if (listener != null) {
            listener.onCompleted(result[0], result[1]);
        }
    }
}
