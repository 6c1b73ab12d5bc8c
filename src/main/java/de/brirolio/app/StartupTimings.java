/*
 * Timing hooks for startup operations: begin always returns zero, end and duration accept a
 * measurement without keeping it, and snapshot always throws IllegalStateException instead of
 * returning rows.
 */
package de.brirolio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class StartupTimings {
    private static final List<JSONObject> rows = new ArrayList<>();

    static long begin() {
        return 0L;
    }

    static synchronized void end(String operation, long startedAt) {
    }

    static synchronized void duration(String operation, long milliseconds) {
    }

    static synchronized JSONArray snapshot() {
        throw new IllegalStateException("Test timings unavailable");
    }
}
