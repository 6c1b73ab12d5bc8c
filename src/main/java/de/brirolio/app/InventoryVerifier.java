/*
 * Checks whether files named in relocation results still exist on their sources. Each source is
 * opened at most once, and its connection and directory snapshot are cached by source_id. A source
 * that throws once is marked failed, and every later verify for it reports unverifiable. finish
 * then probes the root of each opened source, downgrades any result side whose source failed, and
 * closes all connections.
 */
package de.brirolio.app;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class InventoryVerifier implements AutoCloseable {
    interface Access {
        MovieRelocation.Source open(JSONObject source) throws Exception;

        void check() throws Exception;
    }

    record Source(
        MovieRelocation.Source connection,
        RelocationFiles.Snapshot snapshot
    ) {}

    final Access access;
    final Map<String, Source> sources = new LinkedHashMap<>();
    final Set<String> failed = new HashSet<>();

    InventoryVerifier(Access access) {
        this.access = access;
    }

    /**
     * Calling access.check both before the work and inside the catch lets cancellation escape,
     * while any other error fails the whole source.
     */
    JSONObject verify(JSONObject source) throws Exception {
        access.check();
        String sourceId = source.getString("source_id");
        try {
            if (failed.contains(sourceId)) {
                return Json.object("status", "unverifiable");
            }
            Source state = sources.get(sourceId);
            if (state == null) {
                MovieRelocation.Source connection = access.open(source);
                state = new Source(
                    connection,
                    new RelocationFiles.Snapshot(directory -> {
                        access.check();
                        List<RelocationFiles.Entry> entries =
                            connection.directory().list(directory);
                        access.check();
                        return entries;
                    })
                );
                sources.put(sourceId, state);
            }
            RelocationFiles.Entry entry = state.snapshot().stat(
                state.connection().root(),
                source.getString("relative_path")
            );
            access.check();
            // A file found in the listing is checked again through readable, and a null result
            // reports it as missing.
            if (entry != null) {
                entry = state.connection().readable(source.getString("relative_path"));
            }
            access.check();
            return entry == null
                ? Json.object("status", "missing")
                : Json.object(
                    "status", "present",
                    "size", entry.size(),
                    "mtime", entry.mtime()
                );
        } catch (Exception error) {
            access.check();
            failed.add(sourceId);
            return Json.object("status", "unverifiable");
        }
    }

    void finish(JSONArray results) throws Exception {
        try {
            for (Map.Entry<String, Source> entry : sources.entrySet()) {
                access.check();
                try {
                    RelocationFiles.root(
                        entry.getValue().connection().directory(),
                        entry.getValue().connection().root()
                    );
                } catch (Exception error) {
                    access.check();
                    failed.add(entry.getKey());
                }
            }
            // Each result holds an old and a target side. A side whose source failed loses size
            // and mtime, even if verify reported it present earlier.
            for (int index = 0; index < results.length(); index++) {
                for (String side : List.of("old", "target")) {
                    JSONObject state = results.getJSONObject(index).getJSONObject(side);
                    if (failed.contains(state.getString("source_id"))) {
                        state.put("status", "unverifiable");
                        state.remove("size");
                        state.remove("mtime");
                    }
                }
            }
            access.check();
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        // Close errors are ignored so the loop still reaches every connection, and clearing both
        // collections leaves no cached sources or failures behind.
        for (Source source : sources.values()) {
            try { source.connection().close(); } catch (Exception ignored) {}
        }
        sources.clear();
        failed.clear();
    }
}
