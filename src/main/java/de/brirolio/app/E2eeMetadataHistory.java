/*
 * Journals a file's old metadata before a replacement that would lose or change part of it.
 * preserve parses the row's current metadata and the replacement, and asks retained whether every
 * existing value survives. If any value does not survive, it appends a repair_journal asset to
 * reads.replacementAssets. That asset is a JSON snapshot of the file row together with the new
 * metadata. The list is seeded from domain.assets() on first use, so later changes made through
 * the same Reads accumulate.
 */
package de.brirolio.app;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeMetadataHistory {
    private E2eeMetadataHistory() {
    }

    static void preserve(
            E2eeDomain domain,
            E2eeLibraryData data,
            E2eeLibraryData.Row admin,
            E2eeDomain.Reads reads,
            E2eeLibraryData.Row row,
            String replacement) throws Exception {
        var oldText = row.get("metadata");
        if (oldText == null || oldText.isEmpty())
            return;
        var current = E2eeJson.object(oldText, 64 * 1024 * 1024);
        var desired = E2eeJson.object(replacement, 64 * 1024 * 1024);
        // For example, current {"a":1} with replacement {"a":1,"b":2} is retained and skipped,
        // while replacement {"a":2} or {"b":2} adds a journal entry.
        if (retained(current, desired))
            return;
        var id = E2eeObjects.id();
        var items = new ArrayList<>(reads.replacementAssets == null
                ? domain.assets()
                : reads.replacementAssets);
        items.add(new E2eeAssets.Asset(id, "repair_journal",
                "file-metadata/" + id + ".json", "application/json",
                E2eeSnapshot.bytes(Json.object(
                        "format", 1,
                        "event", "before_file_metadata_change",
                        "household_id", data.household,
                        "admin_profile_id", admin.get("id"),
                        "created_at", domain.now(),
                        "file", row.fields(),
                        "replacement_metadata", replacement))));
        reads.replacementAssets = items;
    }

    /**
     * True when current is structurally contained in replacement. Objects may gain keys, but each
     * old key must remain with a retained value. Arrays must keep their length and retain each
     * element at the same index. Any other values must match by Objects.equals.
     */
    private static boolean retained(Object current, Object replacement)
            throws Exception {
        if (current instanceof JSONObject source
                && replacement instanceof JSONObject target) {
            var keys = source.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                if (!target.has(key)
                        || !retained(source.get(key), target.get(key)))
                    return false;
            }
            return true;
        }
        if (current instanceof JSONArray source
                && replacement instanceof JSONArray target) {
            if (source.length() != target.length())
                return false;
            for (var index = 0; index < source.length(); index++)
                if (!retained(source.get(index), target.get(index)))
                    return false;
            return true;
        }
        return Objects.equals(current, replacement);
    }
}
