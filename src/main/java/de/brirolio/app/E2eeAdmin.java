/*
 * Handles household administration requests for library settings, media sources, network share
 * connections and movie collections on top of E2eeDomain. Each request method makes its changes
 * inside domain.perform under an operation name, and its callback gets the library data, the actor
 * and a reads record to which it adds table names or guarded rows. Text input passes through text,
 * which trims and bounds it, and invalid input ends the request with E2eeJson.invalid. Changes to
 * sources, the size threshold or a share connection write a fresh movie_relocation_revision.
 * Collection names are kept in natural order, and collection headers are pruned to movies that
 * still belong to their collection.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeAdmin {
    private final E2eeDomain domain;

    E2eeAdmin(E2eeDomain domain) {
        this.domain = domain;
    }

    /**
     * Splits both strings into runs of digits and non-digits and compares them pair by pair: two
     * digit runs by numeric value, a digit run before text, and text ignoring case. "Teil 2" comes
     * before "Teil 10" because 2 < 10.
     */
    private static int natural(String a, String b) {
        var token = Pattern.compile("[0-9]+|[^0-9]+");
        var first = token.matcher(a);
        var second = token.matcher(b);
        boolean leftFound;
        boolean rightFound;
        while (true) {
            // Both matchers advance together, also when one of them is exhausted.
            leftFound = first.find();
            rightFound = second.find();
            if (!leftFound || !rightFound) break;
            String left = first.group();
            String right = second.group();
            boolean leftNumber = left.matches("[0-9]+");
            boolean rightNumber = right.matches("[0-9]+");
            int comparison = leftNumber && rightNumber ? new BigInteger(left).compareTo(new BigInteger(right))
                : leftNumber ? -1
                : rightNumber ? 1
                : left.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT)
                    .compareTo(right.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT));
            if (comparison != 0) return comparison;
        }
        // If one string runs out first, the longer one sorts after; if every run matched, as with
        // "Teil 01" and "teil 1", plain String order decides, so only equal strings compare as 0
        // and TreeSets keep the others apart.
        return leftFound ? 1 : rightFound ? -1 : a.compareTo(b);
    }

    /**
     * A missing key takes the fallback, while a present value must be a String, so numbers and
     * JSON null are rejected. After trimming, it may hold at most maximum code points and no
     * control characters, so tabs and line breaks are refused.
     */
    private static String text(JSONObject request, String name, String fallback, int maximum)
            throws IOException {
        var object = request.has(name) ? request.opt(name) : fallback;
        if (!(object instanceof String string)) throw E2eeJson.invalid();
        String value = string.trim();
        if (value.codePointCount(0, value.length()) > maximum
                || value.chars().anyMatch(character -> character < 32 || character == 127))
            throw E2eeJson.invalid();
        return value;
    }

    /**
     * Sorts by numeric sort_order and then by name ignoring case, and returns only id, name, kind
     * and windows_path.
     */
    static JSONArray sources(E2eeLibraryData data) throws IOException {
        var rows = data.rows("sources");
        rows.sort(Comparator
            .comparingLong((E2eeLibraryData.Row row) -> E2eeLibraryView.integer(row.get("sort_order")))
            .thenComparing(row -> row.get("name"), String.CASE_INSENSITIVE_ORDER));
        var result = new JSONArray();
        for (var row : rows) result.put(Json.object(
            "id", row.get("id"), "name", row.get("name"),
            "kind", row.get("kind"), "windows_path", row.get("windows_path")));
        return result;
    }

    JSONObject settings(String token, JSONObject request) throws Exception {
        return domain.perform(token, "settings", true, (data, actor, reads) -> {
            // Snapshots taken before any change, so the end of the callback can tell whether
            // sources or the threshold really changed.
            String previousSources = E2eeJson.canonical(sources(data));
            Object previousThreshold = E2eeDomain.value(data, "min_size_mb", 50);
            if (request.has("language")) {
                String language = text(request, "language", "de-DE", 16);
                // Accepts two lower-case letters with an optional upper-case region, such as "de"
                // or "de-DE".
                if (!language.matches("[a-z]{2}(?:-[A-Z]{2})?")) throw E2eeJson.invalid();
                E2eeDomain.setting(data, "language", language);
            }
            if (request.has("min_size_mb")) {
                var value = request.opt("min_size_mb");
                // Only integral JSON numbers pass, so 50.0 or "50" is rejected.
                if (!(value instanceof Integer) && !(value instanceof Long))
                    throw E2eeJson.invalid();
                long number = ((Number) value).longValue();
                if (number < 0 || number > 1_048_576) throw E2eeJson.invalid();
                E2eeDomain.setting(data, "min_size_mb", value);
            }
            if (request.has("sources")) {
                var submitted = request.optJSONArray("sources");
                if (submitted == null) throw E2eeJson.invalid();
                // The submitted array replaces the whole source list; these tables are added to
                // reads before any row is read or rewritten.
                reads.tables.addAll(java.util.Set.of(
                    "sources", "files", "profiles", "file_state", "item_state",
                    "file_state_history", "playback_state_checkpoints",
                    "inventory_missing_files"));
                Set<String> kept = new HashSet<>();
                var existing = data.rows("sources");
                for (int index = 0; index < submitted.length(); index++) {
                    var source = submitted.optJSONObject(index);
                    if (source == null) throw E2eeJson.invalid();
                    String path = text(source, "windows_path", "", 32_767);
                    // Blank paths are skipped, but sort_order still takes the array index, so
                    // entries kept at index 0 and 2 get "0" and "2".
                    if (path.isEmpty()) continue;
                    String id = text(source, "id", "", 40);
                    // Without an id, the first 20 characters of the path's digest become the id,
                    // so the same path gets the same id each time.
                    if (id.isEmpty())
                        id = E2eeLocalStore.digest(path.getBytes(StandardCharsets.UTF_8)).substring(0, 20);
                    // An id repeated within one request makes kept.add fail, and the request is
                    // rejected.
                    if (!id.matches("[A-Za-z0-9_-]{1,40}") || !kept.add(id))
                        throw E2eeJson.invalid();
                    String kind = text(source, "kind", "movie", 10);
                    if (!java.util.Set.of("movie", "series").contains(kind))
                        throw E2eeJson.invalid();
                    data.put("sources", Map.of(
                        "household_id", data.household, "id", id,
                        "name", text(source, "name", id, 120), "kind", kind,
                        "windows_path", path, "sort_order", Integer.toString(index)));
                }
                // Each existing source that was not resubmitted loses its files, each archived
                // with reason source_removed before its file_state rows and the file row are
                // deleted, then its inventory_missing_files rows, and last the source itself.
                for (var source : existing) if (!kept.contains(source.get("id"))) {
                    for (var file : data.rows("files")) if (source.get("id").equals(file.get("source_id"))) {
                        E2eeHistory.archive(data, file, domain.now(), "source_removed", null);
                        for (var state : data.rows("file_state")) if (file.get("id").equals(state.get("file_id")))
                            data.delete("file_state", state.key(data.primaryKey("file_state")));
                        data.delete("files", java.util.List.of(data.household, file.get("id")));
                    }
                    for (var missing : data.rows("inventory_missing_files")) if (source.get("id").equals(missing.get("source_id")))
                        data.delete("inventory_missing_files", missing.key(data.primaryKey("inventory_missing_files")));
                    data.delete("sources", java.util.List.of(data.household, source.get("id")));
                }
            }
            // Canonical JSON comparison means resubmitting identical sources and the same
            // threshold keeps the revision.
            if (!previousSources.equals(E2eeJson.canonical(sources(data)))
                    || !Objects.equals(previousThreshold, E2eeDomain.value(data, "min_size_mb", 50)))
                E2eeDomain.setting(data, "movie_relocation_revision", E2eeObjects.id());
            return Json.object("ok", true, "sources", sources(data));
        });
    }

    JSONObject nas(String token, JSONObject request) throws Exception {
        return domain.perform(token, "nas_connection", true, (data, actor, reads) -> {
            String sourceId = E2eeJson.string(request, "source_id");
            var source = data.find("sources", java.util.List.of(data.household, sourceId));
            if (source == null) throw new IOException("Bitte die Medienquelle zuerst speichern.");
            reads.guard("sources", source);
            String key = "nas_connection:" + sourceId;
            String operation = text(request, "operation", "save", 20);
            if (operation.equals("remove"))
                data.delete("settings", java.util.List.of(data.household, key));
            else if (operation.equals("save")) {
                var connection = request.optJSONObject("connection");
                if (connection == null) throw E2eeJson.invalid();
                String path = text(connection, "path", "", 32_767);
                // The path must parse as an SMB path; a parse failure becomes a user-facing
                // message.
                try { SmbPath.parse(path); } catch (IllegalArgumentException exception) {
                    throw new IOException("Bitte einen gültigen Netzwerkpfad eingeben.");
                }
                var storedConnection = Json.object("path", path);
                for (String name : java.util.List.of("username", "password", "domain")) {
                    var value = connection.has(name) ? connection.opt(name) : "";
                    // Missing credential fields become empty strings; each must be a string
                    // without NUL, up to 4096 UTF-16 units for password and 256 for the others.
                    if (!(value instanceof String string) || string.length()
                            > (name.equals("password") ? 4096 : 256) || string.indexOf('\0') >= 0)
                        throw E2eeJson.invalid();
                    storedConnection.put(name, string);
                }
                E2eeDomain.setting(data, key, Json.object(
                    "household", data.household, "source", sourceId,
                    "connection", storedConnection));
            } else throw E2eeJson.invalid();
            // Runs after both save and remove, so any connection change bumps the revision.
            E2eeDomain.setting(data, "movie_relocation_revision", E2eeObjects.id());
            return Json.object("ok", true);
        });
    }

    /**
     * Applies removals before changes, so a key in both ends with the new value, then writes the
     * whole item row back with updated_at. Items with a catalog_ref keep their metadata as is:
     * edits go into private_overrides, which is created when absent or not an object, and removed
     * names are stored there as JSON null.
     */
    static void editMetadata(
            E2eeLibraryData data, E2eeLibraryData.Row item,
            Map<String, Object> changes, Set<String> removals, String now) throws Exception {
        var metadata = E2eeJson.object(item.get("metadata"), 67108864);
        var target = metadata.has("catalog_ref") ? metadata.optJSONObject("private_overrides") : null;
        if (target == null) {
            target = metadata;
            if (metadata.has("catalog_ref"))
                metadata.put("private_overrides", target = new JSONObject());
        }
        for (String name : removals) if (metadata.has("catalog_ref")) target.put(name, JSONObject.NULL);
        else target.remove(name);
        for (var change : changes.entrySet()) target.put(change.getKey(), change.getValue());
        data.put("items", Map.of(
            "household_id", data.household, "id", item.get("id"),
            "metadata", metadata.toString(), "updated_at", now));
    }

    /**
     * collections_cleared hides any collection; otherwise a non-empty custom_collection wins over
     * collection, and JSON null counts as empty.
     */
    String collection(E2eeLibraryData.Row item) throws IOException {
        var metadata = domain.metadata(item);
        if (metadata.optBoolean("collections_cleared")) return "";
        String value = metadata.isNull("custom_collection")
            ? "" : metadata.optString("custom_collection", "").trim();
        if (!value.isEmpty()) return value;
        return metadata.isNull("collection") ? "" : metadata.optString("collection", "").trim();
    }

    /**
     * Gathers the collection of each movie, or of all movies when itemIds is null, into a
     * naturally ordered set, so duplicates collapse. With includeEmpty the stored
     * empty_collections names are merged in. A stored header survives only if its movie was
     * scanned and belongs to exactly that collection.
     */
    JSONObject collections(E2eeLibraryData data, Set<String> itemIds, boolean includeEmpty)
            throws Exception {
        Set<String> values = new TreeSet<>(E2eeAdmin::natural);
        Map<String, String> collectionByItem = new HashMap<>();
        for (var item : data.rows("items")) if (item.get("kind").equals("movie")
                && (itemIds == null || itemIds.contains(item.get("id")))) {
            String value = collection(item);
            if (!value.isEmpty()) {
                values.add(value);
                collectionByItem.put(item.get("id"), value);
            }
        }
        var empty = E2eeDomain.value(data, "empty_collections", new JSONArray());
        if (includeEmpty && empty instanceof JSONArray rows) for (int i = 0; i < rows.length(); i++) {
            String value = rows.optString(i, "").trim();
            if (!value.isEmpty()) values.add(value);
        }
        var rawHeaders = E2eeDomain.value(data, "collection_headers", new JSONObject());
        var headers = new JSONObject();
        if (rawHeaders instanceof JSONObject object) for (var names = object.keys(); names.hasNext();) {
            String name = names.next();
            Object item = object.opt(name);
            if (item instanceof String id && name.equals(collectionByItem.get(id))) headers.put(name, id);
        }
        return Json.object("collections", new JSONArray(values), "collection_headers", headers);
    }

    JSONObject collection(String token, String operation, JSONObject request) throws Exception {
        if (!java.util.Set.of(
                "collection", "collection_header", "collection_manage", "collection_reset")
                .contains(operation)) throw E2eeJson.invalid();
        return domain.perform(token, operation, true, (data, actor, reads) -> {
            reads.tables.addAll(java.util.Set.of("items", "settings"));
            var rawHeaders = E2eeDomain.value(data, "collection_headers", new JSONObject());
            var headers = rawHeaders instanceof JSONObject object ? object : new JSONObject();
            String now = domain.now();
            if (operation.equals("collection")) {
                String id = text(request, "item_id", "", 64);
                String name = text(request, "name", "", 100);
                var item = data.find("items", java.util.List.of(data.household, id));
                if (item == null || !item.get("kind").equals("movie"))
                    throw new IOException("Film nicht gefunden.");
                // Read before the edit, so a movie leaving a collection it headed also loses that
                // header.
                String previous = collection(item);
                // An empty name clears the movie: collections_cleared is set and both collection
                // fields are removed.
                editMetadata(data, item,
                    name.isEmpty() ? Map.of("collections_cleared", true)
                        : Map.of("custom_collection", name, "collections_cleared", false),
                    name.isEmpty() ? java.util.Set.of("collection", "custom_collection")
                        : Collections.emptySet(), now);
                if (!previous.equals(name) && id.equals(headers.opt(previous)))
                    headers.remove(previous);
                E2eeDomain.setting(data, "collection_headers", headers);
                return Json.object("ok", true);
            }
            if (operation.equals("collection_header")) {
                String name = text(request, "name", "", 100);
                String id = text(request, "item_id", "", 64);
                boolean exists = false;
                // The name must be among all collections, empty ones included; an empty item_id
                // unsets the header.
                var current = collections(data, null, true).getJSONArray("collections");
                for (int i = 0; i < current.length(); i++)
                    if (name.equals(current.getString(i))) exists = true;
                if (!exists || name.isEmpty()) throw new IOException("Filmreihe nicht gefunden.");
                if (id.isEmpty()) headers.remove(name);
                else {
                    var item = data.find("items", java.util.List.of(data.household, id));
                    if (item == null || !item.get("kind").equals("movie") || !name.equals(collection(item)))
                        throw new IOException("Der Film gehört nicht zu dieser Filmreihe.");
                    headers.put(name, id);
                }
                E2eeDomain.setting(data, "collection_headers", headers);
                return Json.object("ok", true, "collection_headers", collections(data, null, true)
                    .getJSONObject("collection_headers"));
            }
            if (operation.equals("collection_reset")) {
                int changed = 0;
                // changed counts only movies that had a collection, but every movie is rewritten
                // as cleared.
                for (var item : data.rows("items")) if (item.get("kind").equals("movie")) {
                    if (!collection(item).isEmpty()) changed++;
                    editMetadata(data, item, Map.of("collections_cleared", true),
                        java.util.Set.of("collection", "custom_collection"), now);
                }
                E2eeDomain.setting(data, "empty_collections", new JSONArray());
                E2eeDomain.setting(data, "collection_headers", new JSONObject());
                return Json.object("ok", true, "changed", changed);
            }
            // The remaining operation, collection_manage, applies create, rename or delete to the
            // stored empty_collections list.
            String action = text(request, "operation", "", 20);
            String name = text(request, "name", "", 100);
            String oldName = text(request, "old_name", "", 100);
            Set<String> names = new TreeSet<>(E2eeAdmin::natural);
            var rawCollections = E2eeDomain.value(data, "empty_collections", new JSONArray());
            if (rawCollections instanceof JSONArray rows) for (int i = 0; i < rows.length(); i++)
                if (!rows.optString(i, "").isBlank()) names.add(rows.optString(i));
            // A create with an empty name falls through to the else branch and is refused as an
            // unknown action.
            if (action.equals("create") && !name.isEmpty()) names.add(name);
            else {
                if (!java.util.Set.of("rename", "delete").contains(action)
                        || oldName.isEmpty()
                        || name.isEmpty() && !action.equals("delete"))
                    throw new IOException("Unbekannte Filmreihen-Aktion.");
                // Only movies whose custom_collection equals oldName change: rename moves them to
                // the new name, and delete marks them cleared.
                for (var item : data.rows("items")) if (item.get("kind").equals("movie")
                        && oldName.equals(domain.metadata(item).optString("custom_collection", "")))
                    editMetadata(data, item,
                        action.equals("rename") ? Map.of("custom_collection", name, "collections_cleared", false)
                            : Map.of("collections_cleared", true),
                        java.util.Set.of("custom_collection", "collection"), now);
                names.remove(oldName);
                if (action.equals("rename")) names.add(name);
                // A rename carries the header over unless the new name already has one; the old
                // name's header is dropped either way.
                if (headers.has(oldName)) {
                    if (action.equals("rename") && !headers.has(name)) headers.put(name, headers.opt(oldName));
                    headers.remove(oldName);
                }
            }
            // The stored list may also name collections that movies carry; collections merges both
            // into one set.
            E2eeDomain.setting(data, "empty_collections", new JSONArray(names));
            E2eeDomain.setting(data, "collection_headers", headers);
            var result = collections(data, null, true);
            result.put("ok", true);
            return result;
        });
    }

}
