/*
 * Validates a newline-delimited JSON export of a private library that must contain no rows, and
 * turns it into a graph document built from the schema's table declarations. feed checks the
 * header line, then one table line per entry of the schema's table_order, in that order, then an
 * end line whose row and asset counts must all be "0". Only after every check passes does it store
 * the export's digest and the document. finish hands the document out only when a caller-supplied
 * digest equals the stored one, and read runs feed then finish.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class E2eeExport {
    private final String household;
    private final String migrationId;
    private final JSONObject schema;
    /**
     * Both stay null until feed succeeds, and a non-null document makes any later feed fail, so
     * each instance accepts at most one export.
     */
    private E2eeGraph.Document document;
    private String digest;

    E2eeExport(String household, String migrationId, JSONObject schema) throws IOException {
        // The migration id must be exactly 32 lowercase hex characters; null or uppercase input is
        // rejected before any field is set.
        if (migrationId == null || !migrationId.matches("[0-9a-f]{32}")) {
            throw E2eeJson.invalid();
        }
        this.household = household;
        this.migrationId = migrationId;
        this.schema = schema;
    }

    E2eeGraph.Document read(byte[] export, String storedDigest) throws IOException {
        feed(export);
        return finish(storedDigest);
    }

    void feed(byte[] export) throws IOException {
        // The export must be non-empty, at most 524288 bytes and end with a newline; the loop
        // below parses only up to newlines, so without this check trailing bytes would be ignored.
        if (document != null || export == null || export.length == 0 || export.length > 512 * 1024 || export[export.length - 1] != '\n') {
            throw E2eeJson.invalid();
        }
        try {
            List<String> tables = E2eeLibraryData.strings(schema.getJSONArray("table_order"));
            // One header line, one line per table and one end line, each terminated by a newline.
            List<JSONObject> lines = new ArrayList<>();
            int start = 0;
            for (int index = 0; index < export.length; index++) {
                if (export[index] == '\n') {
                    // Checked before adding, so parsing stops at the first excess line: with 2
                    // tables, a newline seen while 4 lines are already held throws, and each
                    // line's bytes (index - start) may not exceed 32768.
                    if (lines.size() > tables.size() + 1 || index - start > 32 * 1024) {
                        throw E2eeJson.invalid();
                    }
                    lines.add(E2eeJson.object(Arrays.copyOfRange(export, start, index), 32 * 1024));
                    start = index + 1;
                }
            }
            // Too few lines fail here: 2 tables need exactly 4 lines, header plus tables plus end.
            if (lines.size() != tables.size() + 2) {
                throw E2eeJson.invalid();
            }
            JSONObject header = lines.get(0);
            E2eeLibraryData.exact(header, Set.of("type", "schema", "household_id", "migration_id",
                    "schema_fingerprint", "image_policy"));
            // Besides the fixed constants, the header must name this instance's household and
            // migration id, so an export made for another household or migration is rejected.
            if (!"header".equals(header.optString("type")) || !"ck-private-library-1".equals(header.optString("schema"))
                    || !household.equals(header.optString("household_id"))
                    || !migrationId.equals(header.optString("migration_id"))
                    || !"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53"
                    .equals(header.optString("schema_fingerprint"))
                    || !"central-images-1".equals(header.optString("image_policy"))) {
                throw E2eeJson.invalid();
            }
            E2eeLibraryData library = new E2eeLibraryData(household, schema);
            for (int index = 0; index < tables.size(); index++) {
                JSONObject line = lines.get(1 + index);
                // The line at position 1 + index is compared with the table declared at the same
                // index, so the export must list tables in table_order.
                JSONObject declared = schema.getJSONObject("tables").getJSONObject(tables.get(index));
                E2eeLibraryData.exact(line, Set.of("type", "name", "columns", "primary_key"));
                // Declared column objects are reduced to their names, e.g.
                // [{"name":"id"},{"name":"title"}] becomes ["id","title"], and compared in
                // canonical form with the line's columns.
                JSONArray columns = new JSONArray();
                for (int position = 0; position < declared.getJSONArray("columns").length(); position++) {
                    columns.put(declared.getJSONArray("columns").getJSONObject(position).getString("name"));
                }
                if (!"table".equals(line.optString("type")) || !tables.get(index).equals(line.optString("name"))
                        || !E2eeJson.canonical(columns).equals(E2eeJson.canonical(line.getJSONArray("columns")))
                        || !E2eeJson.canonical(declared.getJSONArray("primary_key"))
                        .equals(E2eeJson.canonical(line.getJSONArray("primary_key")))) {
                    throw E2eeJson.invalid();
                }
                // Each table adds a snapshot part with an empty rows array.
                library.addSnapshotPart(Json.object(
                        "schema", "ck-private-library-1",
                        "kind", "table",
                        "table", tables.get(index),
                        "columns", columns,
                        "primary_key", line.getJSONArray("primary_key"),
                        "rows", new JSONArray()));
            }
            JSONObject end = lines.get(lines.size() - 1);
            E2eeLibraryData.exact(end, Set.of("type", "rows", "assets"));
            if (!"end".equals(end.optString("type")) || !"0".equals(E2eeJson.string(end, "assets"))) {
                throw E2eeJson.invalid();
            }
            // Only empty exports are accepted: every table must report zero rows.
            JSONObject rowCounts = end.getJSONObject("rows");
            // The keys of rows are checked against exactly the table names, and each count must
            // read as the string "0".
            E2eeLibraryData.exact(rowCounts, new HashSet<>(tables));
            for (String table : tables) {
                if (!"0".equals(E2eeJson.string(rowCounts, table))) {
                    throw E2eeJson.invalid();
                }
            }
            library.finishSnapshot();
            if (!library.writable()) {
                throw E2eeJson.invalid();
            }
            // The digest covers the raw bytes and is stored only after all checks, so a failed
            // feed leaves the instance unchanged.
            String exportDigest = E2eeLocalStore.digest(export);
            digest = exportDigest;
            document = new E2eeGraph.Document(library, Collections.emptyList());
        } catch (JSONException error) {
            throw E2eeJson.invalid();
        }
    }

    E2eeGraph.Document finish(String storedDigest) throws IOException {
        // Fails if feed has not succeeded or the stored digest differs; Objects.equals also
        // handles a null storedDigest.
        if (document == null || !Objects.equals(digest, storedDigest)) {
            throw E2eeJson.invalid();
        }
        return document;
    }
}
