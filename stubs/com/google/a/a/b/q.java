/*
 * Stand-in for the Google API client's HTTP request initializer under its shortened name
 * (com.google.a.a.b.q), written from the YouTube connector, which passes one to the YouTube client
 * builder. The client hands it each request before sending it.
 */
package com.google.a.a.b;

public interface q {

    /**
     * Called with each request before it is sent.
     *
     * @param request The request about to be sent.
     */
    void initialize(o request);
}
