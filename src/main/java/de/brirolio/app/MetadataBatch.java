/*
 * Refreshes metadata for every file of the movie items in the library, or of all items when
 * includeAllItems is set, and returns one result row per file. The library is first flattened into
 * a list of file entries, each tagged with its title and its part number. A list with an empty,
 * duplicate or foreign file id aborts the run before any refresh starts. Each file then goes
 * through gateway.refresh, and its status is normalised to current, updated, incomplete or
 * unavailable. A details object holding running counts, the current title and the problem rows is
 * sent to progress after every step. Calls to gateway.check and progress.check between steps let
 * cancellation end the run by throwing.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MetadataBatch {
    interface Gateway {
        void check() throws Exception;

        String refresh(JSONObject file) throws Exception;

        JSONArray library() throws Exception;
    }

    /**
     * Defaults to movie items only.
     */
    static JSONArray run(Gateway gateway, FileCheckJobs.Progress progress) throws Exception {
        return run(gateway, progress, false);
    }

    static JSONArray run(Gateway gateway, FileCheckJobs.Progress progress, boolean includeAllItems)
            throws Exception {
        gateway.check();
        JSONArray library = gateway.library();
        gateway.check();
        List<JSONObject> files = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        JSONArray results = new JSONArray();
        int titles = 0;
        for (int itemIndex = 0; itemIndex < library.length(); itemIndex++) {
            JSONObject item = library.getJSONObject(itemIndex);
            // optString gives "" for a missing type, so an item without a type is skipped unless
            // includeAllItems is true.
            if (!includeAllItems && !"movie".equals(item.optString("type"))) continue;
            titles++;
            JSONArray entries = item.getJSONArray("files");
            if (entries.length() == 0) {
                // A title without files is reported explicitly instead of being skipped.
                results.put(Json.object("item_id", item.getString("id"), "file_id", "",
                        "title", item.optString("title", "Film"), "part", 0, "parts", 0,
                        "status", "no_file",
                        "error", "Diesem Film ist keine Datei zugeordnet. Bitte die Dateizuordnung prüfen."));
            }
            for (int fileIndex = 0; fileIndex < entries.length(); fileIndex++) {
                // The batch_ keys are put on an object parsed from the entry's text, not on the
                // element inside the library array.
                JSONObject entry = Json.parse(entries.getJSONObject(fileIndex).toString());
                // A file id must be non-empty, must name this item, and must be unique across the
                // whole batch. Any violation fails the run before the first refresh.
                if (entry.optString("id").isEmpty()
                        || !item.getString("id").equals(entry.optString("item_id"))
                        || !seen.add(entry.getString("id"))) {
                    throw new IOException("Die Filmliste ist nicht eindeutig. Bitte die Bibliothek erneut laden.");
                }
                entry.put("batch_title", item.optString("title", "Film"));
                // An item with three files gives parts 1, 2 and 3, each with batch_parts 3.
                entry.put("batch_part", fileIndex + 1);
                entry.put("batch_parts", entries.length());
                files.add(entry);
            }
        }
        JSONObject counts = Json.object("current", 0, "updated", 0, "incomplete", 0, "unavailable", 0);
        // At this point results holds only the no_file rows. Issues starts as a copy of them, and
        // empty_titles is their count.
        JSONArray issues = new JSONArray(results.toString());
        JSONObject details = Json.object("counts", counts, "title", "",
                "titles", titles, "empty_titles", results.length(),
                "issues", issues);
        int done = 0;
        // The progress total counts files, not titles.
        progress.update(done, files.size());
        progress.details(details);
        for (JSONObject file : files) {
            gateway.check();
            progress.check();
            // The same details instance is changed in place and sent again, so the counts and
            // issues it carries stay current.
            progress.details(details.put("title", file.getString("batch_title")));
            JSONObject result = Json.object("item_id", file.getString("item_id"),
                    "file_id", file.getString("id"),
                    "title", file.getString("batch_title"),
                    "relative_path", file.optString("relative_path"),
                    "part", file.getInt("batch_part"), "parts", file.getInt("batch_parts"));
            String status;
            try {
                status = gateway.refresh(file);
                // Any other string from refresh is handled as a failure.
                if (!Set.of("current", "updated").contains(status)) {
                    throw new IOException("Unbestätigte Analyse.");
                }
            } catch (Exception failure) {
                // These checks run before the failure becomes a result, so a cancellation is
                // thrown rather than recorded as unavailable.
                gateway.check();
                progress.check();
                if (failure instanceof MetadataFailure metadata) {
                    status = metadata.status;
                    result.put("error", metadata.getMessage());
                    if (metadata.diagnostic != null) result.put("diagnostic", metadata.diagnostic);
                } else {
                    result.put("error", "Die Datei oder ihre aktuellen Angaben konnten nicht zuverlässig geprüft werden. Bitte Verbindung und Medienquelle prüfen.");
                    status = "unavailable";
                }
                // A failure can never count as success. For example, a MetadataFailure whose
                // status is current is recorded as unavailable.
                if (!Set.of("incomplete", "unavailable").contains(status)) status = "unavailable";
            }
            results.put(result.put("status", status));
            // The same result object sits in both results and issues.
            if (!Set.of("current", "updated").contains(status)) issues.put(result);
            counts.put(status, counts.getInt(status) + 1);
            progress.update(++done, files.size());
            progress.details(details.put("title", ""));
        }
        gateway.check();
        progress.check();
        return results;
    }
}
