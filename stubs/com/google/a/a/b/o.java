/*
 * Stand-in for the Google API client's HTTP request under its shortened name (com.google.a.a.b.o),
 * written from the YouTube connector's request initializer. One GET request over a real
 * HttpURLConnection, made by the transport com.google.a.a.b.a.e.
 */
package com.google.a.a.b;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class o {

    private final HttpURLConnection mConnection;

    public o(HttpURLConnection connection) {
        mConnection = connection;
    }

    /**
     * Sends the request.
     *
     * @param userAgent Application name sent as the User-Agent header, or null.
     * @return HTTP status code of the response.
     */
    public int a(String userAgent) throws IOException {
        if (userAgent != null) {
            mConnection.setRequestProperty("User-Agent", userAgent);
        }
        return mConnection.getResponseCode();
    }

    /**
     * Reads the whole response body (the error body for an error status) as UTF-8 text.
     *
     * @return Body text, empty when there is none.
     */
    public String b() throws IOException {
        InputStream in = mConnection.getResponseCode() >= 400
                ? mConnection.getErrorStream() : mConnection.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
            mConnection.disconnect();
        }
    }
}
