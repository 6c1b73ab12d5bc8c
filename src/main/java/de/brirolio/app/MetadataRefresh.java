/*
 * Refreshes the metadata of one file. It reloads the file and checks its identity, and returns
 * current when no analysis is needed. Otherwise it opens a lease on the media source, stamps and
 * analyses the file, and then re-reads the file, the source and the stamp just before writing. The
 * merged metadata is posted only if all of these are unchanged, and the write counts only when the
 * response confirms exactly one update. A Paused exception restarts the whole attempt, except
 * during the post. The lease is closed whatever the outcome.
 */
package de.brirolio.app;

import java.io.IOException;

import org.json.JSONObject;

final class MetadataRefresh {
    interface Lease extends AutoCloseable {
        JSONObject stamp() throws Exception;
        JSONObject analyse() throws Exception;
        @Override void close();
    }

    interface Gateway {
        void check() throws Exception;

        JSONObject file(JSONObject expected) throws Exception;
        JSONObject source(String sourceId) throws Exception;
        default void validateCurrent(JSONObject file) throws Exception {}
        Lease open(JSONObject source, JSONObject file) throws Exception;
        JSONObject post(JSONObject source, JSONObject payload) throws Exception;
    }

    /**
     * Loops until attempt returns or throws something other than Paused. The gateway.check at the
     * top of each round is how a cancelled loop ends.
     */
    static String run(JSONObject expected, Gateway gateway) throws Exception {
        while (true) {
            gateway.check();
            try {
                return attempt(expected, gateway);
            } catch (PlaybackPriority.Paused ignored) {
                // A paused attempt starts over.
            }
        }
    }

    private static String attempt(JSONObject expected, Gateway gateway) throws Exception {
        gateway.check();
        JSONObject current = gateway.file(expected);
        identity(expected, current);
        if (MediaMetadata.current(current)) {
            gateway.validateCurrent(current);
            gateway.check();
            return "current";
        }
        JSONObject sourceAtOpen = gateway.source(current.getString("source_id"));
        // The lease is opened before the try, so a failed open leaves nothing to close.
        Lease lease = gateway.open(sourceAtOpen, current);
        JSONObject analysis;
        JSONObject before;
        try {
            gateway.check();
            before = lease.stamp();
            // The stamp taken through the lease must match the loaded file record before the
            // analysis is spent.
            if (!MediaMetadata.same(current, before)) {
                throw new IOException("Die Datei wird noch geändert. Bitte nach dem Bibliotheksabgleich erneut versuchen.");
            }
            analysis = lease.analyse();
            gateway.check();
            if (!MediaMetadata.complete(analysis)) {
                // This status is kept by MetadataBatch, unlike a plain IOException, which it
                // records as unavailable.
                throw new MetadataFailure("incomplete", MediaMetadata.incompleteMessage(analysis));
            }
            // The file and the source are read again just before writing. The source must match
            // its first reading as serialized text, so any change to any field aborts.
            JSONObject currentAtWrite = gateway.file(expected);
            identity(current, currentAtWrite);
            JSONObject sourceBeforeWrite = gateway.source(current.getString("source_id"));
            if (!sourceAtOpen.toString().equals(sourceBeforeWrite.toString())) {
                throw new IOException("Die Medienquelle wurde geändert. Bitte erneut versuchen.");
            }
            JSONObject afterBeforeWrite = lease.stamp();
            // The second stamp must equal the first exactly. The size and mtime written below come
            // from the first stamp.
            if (!before.toString().equals(afterBeforeWrite.toString())) {
                throw new IOException("Die Datei wird noch geändert. Bitte nach dem Kopieren erneut versuchen.");
            }
            // Merges into the metadata of the latest file record, not the one read at the start.
            JSONObject merged = MediaMetadata.merge(currentAtWrite.optJSONObject("metadata"), analysis);
            merged.put("technical_probe_file", Json.object("size", before.getLong("size"),
                    "mtime", before.getDouble("mtime")));
            JSONObject payload = Json.object("relative_path", currentAtWrite.getString("relative_path"),
                    "size", before.getLong("size"), "mtime", before.getDouble("mtime"),
                    "metadata", merged);
            gateway.check();
            JSONObject response;
            try {
                response = gateway.post(sourceAtOpen, payload);
            } catch (PlaybackPriority.Paused control) {
                throw new IOException("Der Speicherausgang muss erneut geprüft werden.", control);
            }
            JSONObject result = response.optJSONObject("result");
            // The response must be ok, must name the same source id, and must report updated 1 and
            // ignored 0. A missing count defaults to -1 and fails.
            if (!response.optBoolean("ok") || result == null
                    || !sourceAtOpen.getString("id").equals(result.optString("source_id"))
                    || result.optInt("updated", -1) != 1 || result.optInt("ignored", -1) != 0) {
                throw new IOException("Die Mediendaten wurden nicht bestätigt. Bitte den Titel erneut öffnen und nach dem Bibliotheksabgleich erneut versuchen.");
            }
        } finally {
            // A failing close must not replace the outcome of the attempt.
            try { lease.close(); } catch (RuntimeException ignored) { }
        }
        return "updated";
    }

    /**
     * Compares four keys as strings. A key missing on both sides matches, because optString gives
     * "" for each. The records must then also pass MediaMetadata.same.
     */
    static void identity(JSONObject expected, JSONObject current) throws IOException {
        if (current == null) throw new IOException("Die Datei ist nicht mehr diesem Titel zugeordnet.");
        for (String key : new String[]{"id", "item_id", "source_id", "relative_path"}) {
            if (!expected.optString(key).equals(current.optString(key))) {
                throw new IOException("Die Dateizuordnung wurde geändert. Bitte den Titel neu öffnen.");
            }
        }
        if (!MediaMetadata.same(expected, current)) {
            throw new IOException("Die Datei wurde verändert. Bitte nach dem Bibliotheksabgleich erneut versuchen.");
        }
    }
}
