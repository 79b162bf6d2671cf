package org.velreria.app07;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the "7.html" status page of a SHOUTcast server, given the URL of one of its streams, in
 * the background. The listener's onError is called on the worker thread; onCompleted then follows
 * on the main thread with SevenData.emptyItem().
 */
public class SevenTask extends CancellableTask<String, SevenData> {

    /** The stream URL cannot be turned into a 7.html address: don't try it again. */
    public static final int ERROR_MALFORMED_URL = -1;
    /** The server could not be reached or read: it may be tried again. */
    public static final int ERROR_CONNECTION = -2;
    /** The server has no usable 7.html page: don't try it again. */
    public static final int ERROR_NO_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLISECS = 15000;

    // The page is one short line. A server that answers with its stream instead is not read on.
    private static final int MAX_PAGE_LENGTH = 4096;

    public interface Listener {
        void onCompleted(SevenData data);

        void onError(String spec, int errorCode);
    }

    private final Listener mListener;
    private volatile String mSpec;

    public SevenTask(Listener listener) {
        mListener = listener;
    }

    /**
     * @param specs the stream URL whose server is queried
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
    protected SevenData doInBackground(String... specs) {
        String spec = specs[0];
        URL url;
        try {
            URL streamUrl = new URL(spec);
            url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            reportError(spec, ERROR_MALFORMED_URL);
            return SevenData.emptyItem();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // SHOUTcast serves its status pages to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                reportError(spec, ERROR_NO_STATUS_PAGE);
                return SevenData.emptyItem();
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_LENGTH && !isCancelled() && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            SevenData data = SevenData.parse(page.toString());
            if (data == null) {
                reportError(spec, ERROR_NO_STATUS_PAGE);
                return SevenData.emptyItem();
            }
            return data;
        } catch (IOException e) {
            reportError(spec, ERROR_CONNECTION);
            return SevenData.emptyItem();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportError(String spec, int errorCode) {
        if (mListener != null && !isCancelled()) {
            mListener.onError(spec, errorCode);
        }
    }

    @Override
    protected void onPostExecute(SevenData data) {
        if (mListener != null) {
            mListener.onCompleted(data);
        }
    }
}
