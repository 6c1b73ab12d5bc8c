/*
 * Runs one library sync through a Gateway and reports each step to an InventoryJobs.Job. Sources
 * are read one by one into Snapshots, and a failed or null read becomes a warning instead of
 * aborting the run. All snapshots then go to reconcile, whose accepted ids are checked against the
 * complete ones before counts are recorded and metadata is fetched for the accepted sources.
 * gateway.check is called between steps so that a cancellation ends the run with an exception.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class InventoryRun {
    interface Gateway {
        JSONObject config() throws Exception;

        void refresh() throws Exception;

        JSONArray read(
            JSONObject source,
            long minimumFileBytes,
            SmbAccess.InventoryProgress progress
        ) throws Exception;

        Outcome reconcile(JSONObject config, List<Snapshot> snapshots) throws Exception;

        void metadata(JSONObject source, JSONArray discoveredFiles) throws Exception;

        void check() throws Exception;
    }

    /**
     * files is null when the source could not be read fully, and error then holds the warning.
     */
    record Snapshot(JSONObject source, JSONArray files, String error) {
        boolean complete() { return files != null; }
    }

    record Outcome(Set<String> accepted, List<String> warnings, int deferred) {
        Outcome(Set<String> accepted, List<String> warnings) { this(accepted, warnings, 0); }
    }

    static void run(InventoryJobs.Job job, Gateway gateway) throws Exception {
        gateway.check();
        JSONObject config = gateway.config();
        JSONArray sources = config.optJSONArray("sources");
        if (sources == null) throw new IOException("Medienquellen fehlen in der Antwort.");
        gateway.refresh();
        gateway.check();
        job.total(sources.length());
        List<Snapshot> snapshots = new ArrayList<>();
        for (int index = 0; index < sources.length(); index++) {
            gateway.check();
            JSONObject source = sources.getJSONObject(index);
            String sourceName = source.optString("name", "Medienquelle");
            job.progress(sourceName, 0);
            JSONArray discovered = null;
            String warning = null;
            try {
                // min_size_mb is converted to bytes, so the default of 50 gives 52,428,800.
                JSONArray read = gateway.read(
                    source,
                    config.optLong("min_size_mb", 50L) * 1_048_576L,
                    count -> {
                        gatewayCheck(gateway);
                        job.progress(sourceName, count);
                    }
                );
                if (read == null) {
                    throw new IOException("Keine vollständige Ordnerliste erhalten.");
                }
                gateway.check();
                discovered = read;
            } catch (Exception error) {
                // Checking first lets a cancellation propagate instead of being logged as an
                // unreachable source.
                gateway.check();
                warning = "Nicht vollständig erreichbar. Bitte Verbindung und "
                    + "NAS-Anmeldung prüfen.";
            }
            snapshots.add(new Snapshot(source, discovered, warning));
            job.collected(sourceName, discovered == null ? 0 : discovered.length(), warning);
        }
        // With no sources nothing is reconciled, and the job ends with a total of 0.
        if (!snapshots.isEmpty()) {
            gateway.check();
            job.applying();
            Outcome outcome = gateway.reconcile(config, List.copyOf(snapshots));
            gateway.check();
            if (outcome == null) throw new IOException("Abgleich vom Server nicht bestätigt.");
            Set<String> complete = new HashSet<>();
            for (Snapshot snapshot : snapshots) {
                if (snapshot.complete()) complete.add(snapshot.source().getString("id"));
            }
            // If the server accepts a source whose read was incomplete, the whole run fails
            // instead of recording that source.
            if (!complete.containsAll(outcome.accepted())) {
                throw new IOException("Unvollständige Quelle wurde als abgeglichen gemeldet.");
            }
            // Every snapshot that is not accepted counts as failed: 3 sources with 2 accepted give
            // 2 succeeded and 1 failed.
            job.reconciled(
                outcome.accepted().size(),
                snapshots.size() - outcome.accepted().size(),
                outcome.warnings(),
                outcome.deferred()
            );
            for (Snapshot snapshot : snapshots) {
                gateway.check();
                if (!outcome.accepted().contains(snapshot.source().getString("id"))) continue;
                try {
                    gateway.metadata(snapshot.source(), snapshot.files());
                } catch (Exception ignored) {
                    // Metadata failures leave the reconciled inventory untouched.
                }
            }
        }
    }

    /**
     * Lets the progress callback report cancellation as an IOException, wrapping any other
     * exception type.
     */
    private static void gatewayCheck(Gateway gateway) throws IOException {
        try {
            gateway.check();
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Abgleich abgebrochen.", error);
        }
    }
}
