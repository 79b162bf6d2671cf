/*
 * Stand-in for the Google API client's JSON error response exception under its shortened name
 * (com.google.a.a.a.a.b), written from the YouTube connector, which catches it and reads a.errors.
 * Thrown by the YouTube client's requests when the server answers with an error status and a
 * JSON error body.
 */
package com.google.a.a.a.a;

import java.io.IOException;

public class b extends IOException {

    /**
     * The error parsed from the response body.
     */
    public final a a;

    public b(int statusCode, a details) {
        super(statusCode + " " + details.message);
        a = details;
    }
}
