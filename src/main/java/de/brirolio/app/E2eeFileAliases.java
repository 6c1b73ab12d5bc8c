/*
 * Keeps a household setting that maps ids of files that no longer exist to a stored snapshot of a
 * replacement file: its id, item, source, path, size and mtime. read parses and checks the setting
 * under KEY and returns only the inner alias map. update merges new mappings, re-snapshots aliases
 * whose chain ends at a file in removedTargetIds, checks the result again and writes it back.
 * canonicalForRead and visible follow a missing id through the chain with target and accept the
 * file it reaches only when matches finds the snapshot still equal to that file. Because update
 * runs parse before writing, it never stores a setting that parse would reject on reading.
 */
package de.brirolio.app;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeFileAliases {
    /**
     * The stored value is a JSON object with exactly the keys version, which must be 1, and
     * aliases, which maps each missing file id to one snapshot.
     */
    static final String KEY = "series_file_aliases_v1";
    /**
     * Exact key set of each alias entry; parse rejects an entry with a missing or extra key, or
     * with any value that is not a string.
     */
    private static final Set<String> FIELDS = Set.of("file_id", "item_id", "source_id", "relative_path", "size", "mtime");

    /**
     * Copies the key names into a new list, so callers can iterate over them while putting into
     * the same object.
     */
    private static List<String> keys(JSONObject object) {
        List<String> result = new ArrayList<>();
        object.keys().forEachRemaining(result::add);
        return result;
    }

    /**
     * An absent setting gives an empty object, so callers can look up ids without a null check.
     */
    static JSONObject read(E2eeLibraryData data) throws Exception {
        return parse(E2eeDomain.value(data, KEY, null));
    }

    private static JSONObject parse(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return new JSONObject();
        // The outer object must have exactly version and aliases; version must be an Integer or
        // Long equal to 1, so a Double 1.0 fails; aliases must be an object with at most 10,000
        // entries.
        if (!(value instanceof JSONObject aliases) || !new HashSet<>(keys(aliases)).equals(Set.of("version", "aliases"))
                || !(aliases.opt("version") instanceof Integer || aliases.opt("version") instanceof Long)
                || ((Number) aliases.opt("version")).longValue() != 1 || !(aliases.opt("aliases") instanceof JSONObject values)
                || values.length() > 10_000) {
            throw E2eeJson.invalid();
        }
        // Each key must pass the id format check (1 to 40 letters, digits, '_' or '-'), otherwise
        // id throws an IOException.
        for (String missingId : keys(values)) {
            E2eeFileOperations.id(missingId);
            JSONObject alias = values.getJSONObject(missingId);
            Set<String> names = new HashSet<>(keys(alias));
            if (!names.equals(FIELDS)) throw E2eeJson.invalid();
            for (String field : FIELDS) {
                if (!(alias.opt(field) instanceof String)) throw E2eeJson.invalid();
            }
            for (String field : List.of("file_id", "item_id", "source_id")) {
                E2eeFileOperations.id(alias.getString(field));
            }
            String path = alias.getString("relative_path");
            // The path must be non-empty and at most 4096 code points long. size must be a whole
            // number that is not negative: "12.0" passes toBigIntegerExact, while "12.5" throws an
            // ArithmeticException. mtime may be any decimal that is not negative. Text that is not
            // a number throws a NumberFormatException instead of the invalid error.
            if (path.isEmpty() || path.codePointCount(0, path.length()) > 4096
                    || new BigDecimal(alias.getString("size")).toBigIntegerExact().signum() < 0
                    || new BigDecimal(alias.getString("mtime")).signum() < 0) {
                throw E2eeJson.invalid();
            }
        }
        // Rebuilding the object from its text gives the caller a new object, separate from the one
        // parsed from the setting.
        return new JSONObject(values.toString());
    }

    // Follows the alias chain until an existing file is found; cycles or item/source changes end it.
    private static E2eeLibraryData.Row target(E2eeLibraryData data, JSONObject aliases, String missingId) throws Exception {
        JSONObject first = null;
        Set<String> visited = new HashSet<>();
        // Stops after 32 hops, and a longer chain resolves to null.
        for (int depth = 0; depth < 32; depth++) {
            // Seeing an id a second time means the chain loops back on itself.
            if (!visited.add(missingId)) return null;
            E2eeLibraryData.Row current = data.find("files", List.of(data.household, missingId));
            if (current != null) return current;
            JSONObject alias = aliases.optJSONObject(missingId);
            if (alias == null) return null;
            // The first alias fixes the item_id and source_id that every later hop must share.
            if (first == null) first = alias; else {
                for (String field : List.of("item_id", "source_id")) {
                    if (!first.getString(field).equals(alias.getString(field))) return null;
                }
            }
            // Checking the next id right away returns it without another loop pass; for example,
            // with A aliased to B and B present, depth 0 adds A, misses A, reads A's alias and
            // returns B.
            missingId = alias.getString("file_id");
            current = data.find("files", List.of(data.household, missingId));
            if (current != null) return current;
        }
        return null;
    }

    /**
     * Builds a snapshot of a file row in exactly the FIELDS shape, so parse accepts it; all values
     * are the row's strings.
     */
    private static JSONObject fields(E2eeLibraryData.Row file) {
        return Json.object("file_id", file.get("id"), "item_id", file.get("item_id"), "source_id", file.get("source_id"),
                "relative_path", file.get("relative_path"), "size", file.get("size"), "mtime", file.get("mtime"));
    }

    /**
     * aliases maps each missing id to the id of an existing file. A key that still exists as a
     * file, or a target that is missing, is rejected. A stored alias that points to a different
     * file raises the conflict error, while the same target only refreshes its snapshot.
     */
    static void update(E2eeLibraryData data, Map<String, String> aliases, Set<String> removedTargetIds) throws Exception {
        JSONObject stored = read(data);
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            if (data.find("files", List.of(data.household, entry.getKey())) != null) throw E2eeJson.invalid();
            E2eeLibraryData.Row target = data.find("files", List.of(data.household, entry.getValue()));
            if (target == null) throw E2eeJson.invalid();
            JSONObject current = stored.optJSONObject(entry.getKey());
            if (current != null && !current.getString("file_id").equals(entry.getValue())) {
                throw new java.io.IOException("Für diese Datei besteht bereits eine andere Ersatzzuordnung.");
            }
            stored.put(entry.getKey(), fields(target));
        }
        // Second pass over every stored alias, including the ones just added. When its chain ends
        // at a file listed in removedTargetIds, that file's item and source must equal the
        // snapshot; the alias is then pointed straight at the file with its current values.
        for (String missingId : keys(stored)) {
            if (data.find("files", List.of(data.household, missingId)) != null) continue;
            E2eeLibraryData.Row target = target(data, stored, missingId);
            if (target != null && removedTargetIds.contains(target.get("id"))) {
                for (String field : List.of("item_id", "source_id")) {
                    if (!stored.getJSONObject(missingId).getString(field).equals(target.get(field))) throw E2eeJson.invalid();
                }
                stored.put(missingId, fields(target));
            }
        }
        // When no aliases exist, either read or added, nothing is written.
        if (stored.length() == 0) return;
        JSONObject canonical = Json.object("version", 1, "aliases", stored);
        // Runs the read-side checks again, so a write obeys the same limits as a read, such as
        // 10,000 entries and the id formats.
        parse(canonical);
        String text = canonical.toString();
        // The serialized setting may be at most 1,048,576 bytes of UTF-8; a larger one throws an
        // IOException.
        if (text.getBytes(StandardCharsets.UTF_8).length > 1_048_576) {
            throw new java.io.IOException("Die Ersatzzuordnungen sind zu umfangreich. Die Dateien bleiben erhalten.");
        }
        data.put("settings", Map.of("household_id", data.household, "setting_key", KEY, "setting_value", text));
    }

    /**
     * item_id, source_id and relative_path are compared as text. size and mtime are compared as
     * numbers, so "10" and "10.0" count as equal.
     */
    private static boolean matches(JSONObject alias, E2eeLibraryData.Row target) throws Exception {
        for (String field : List.of("item_id", "source_id", "relative_path")) {
            if (!alias.getString(field).equals(target.get(field))) return false;
        }
        return new BigDecimal(alias.getString("size")).compareTo(new BigDecimal(target.get("size"))) == 0
                && new BigDecimal(alias.getString("mtime")).compareTo(new BigDecimal(target.get("mtime"))) == 0;
    }

    /**
     * An id that exists is returned as it is. A missing id is swapped for its resolved target only
     * when the snapshot still matches that file; otherwise the original id is returned.
     */
    static String canonicalForRead(E2eeLibraryData data, String fileId) throws Exception {
        if (data.find("files", List.of(data.household, fileId)) != null) return fileId;
        JSONObject aliases = read(data);
        JSONObject alias = aliases.optJSONObject(fileId);
        if (alias == null) return fileId;
        E2eeLibraryData.Row target = target(data, aliases, fileId);
        return target != null && matches(alias, target) ? target.get("id") : fileId;
    }

    /**
     * items is an array of objects, each with a files array of objects that have an id. An alias
     * appears in the result only when its resolved target is one of those files and still matches
     * its snapshot.
     */
    static JSONObject visible(E2eeLibraryData data, JSONArray items) throws Exception {
        JSONObject aliases = read(data);
        JSONObject result = new JSONObject();
        // Returns before scanning items when there are no aliases.
        if (aliases.length() == 0) return result;
        Set<String> existingIds = new HashSet<>();
        for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
            JSONArray files = items.getJSONObject(itemIndex).getJSONArray("files");
            for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) existingIds.add(files.getJSONObject(fileIndex).getString("id"));
        }
        for (String missingId : keys(aliases)) {
            if (data.find("files", List.of(data.household, missingId)) != null) continue;
            E2eeLibraryData.Row target = target(data, aliases, missingId);
            if (target != null && existingIds.contains(target.get("id")) && matches(aliases.getJSONObject(missingId), target)) {
                result.put(missingId, fields(target));
            }
        }
        return result;
    }
}
