/*
 * Stand-in for the Google API client's JSON error under its shortened name
 * (com.google.a.a.a.a.a), with its error item a_2, written from the YouTube connector, which reads
 * the reason of each item in errors. Filled from the "error" object of an error response.
 */
package com.google.a.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class a {
    public String message;
    public List<a_2> errors = new ArrayList<>();

    /**
     * One error item: its reason (e.g. keyInvalid, quotaExceeded).
     */
    public static class a_2 {
        public String reason;
    }
}
