/*
 * Stand-in for the Google API client's HTTP transport under its shortened name
 * (com.google.a.a.b.a.e), written from the YouTube connector, which passes one to the YouTube
 * client builder. Makes GET requests over java.net.HttpURLConnection.
 */
package com.google.a.a.b.a;

import com.google.a.a.b.o;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class e {

    private static final int TIMEOUT_MS = 20000;

    /**
     * Builds a GET request for the URL; nothing is sent yet.
     *
     * @param url Full request URL.
     * @return The request.
     */
    public o a(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        return new o(connection);
    }
}
