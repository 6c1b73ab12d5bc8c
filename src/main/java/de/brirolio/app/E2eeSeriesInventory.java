/*
 * Reconciles a complete file listing for one series source with the stored library inside a single
 * `domain.perform` transaction. The listing is validated and keyed by path hash, then compared
 * with the source's stored files. Disappeared paths are paired with new ones as renames (same size
 * and mtime), as moves from or to other series sources (same filename and size), or are
 * quarantined and eventually deleted. Surviving paths are refreshed, and the remaining new paths
 * become files attached to a series item that is found or created. Orphaned playback history is
 * then rehomed, colliding episode numbers are repaired, and a repair journal and status setting
 * are written. When a matching helper is present, later steps retry auto-matching and merge
 * duplicate series.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the two collaborators, so one instance can serve repeated `reconcile`
 * calls.
 */
final class E2eeSeriesInventory {
    /**
     * Per-item tables besides `item_state` whose rows `adoptItem` copies onto a target item; only
     * the key set is read, while the key columns come from `data.primaryKey`.
     */
    private static final Map<String,List<String>> ITEM_KEYS = Map.of(
        "item_access", List.of("profile_id"),
        "home_dismissals", List.of("profile_id","section"),
        "season_playback_settings", List.of("season")
    );
    /**
     * Matches a whole folder name such as "Staffel 02", "Season_1" or "s3" and captures up to two
     * digits after any leading zeros, so "Staffel 02" yields season 2.
     */
    private static final java.util.regex.Pattern SEASON_FOLDER = java.util.regex.Pattern.compile(
        "(?i)^(?:staffel|season|s)[ ._-]*0*(\\d{1,2})$");
    private final E2eeDomain domain;
    /**
     * May be null; `reconcile` then skips the auto-match and duplicate-merge steps after the main
     * transaction.
     */
    private final E2eeMatching matching;

    E2eeSeriesInventory(E2eeDomain domain) { this(domain, null); }
    E2eeSeriesInventory(E2eeDomain domain, E2eeMatching matching) {
        this.domain = domain; this.matching = matching;
    }

    /**
     * Builds a comparison key that ignores formatting differences: size is normalized through
     * `BigInteger` and mtime is rounded to three decimals HALF_UP. For example, size "0012" and
     * mtime "1700.12351" give "12|1700.124". Non-numeric input throws `NumberFormatException`.
     */
    private static String signature(String size, String mtime) {
        return new BigInteger(size) + "|" + new BigDecimal(mtime).setScale(3, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Signature of an incoming listing entry; uses the same key format as the row overload so that
     * new and stored files can be compared.
     */
    private static String signature(JSONObject file) throws Exception {
        return signature(file.get("size").toString(), file.get("mtime").toString());
    }

    /**
     * Signature of a stored file row; it must stay in step with the JSON overload because rename
     * pairing compares the two.
     */
    private static String signature(E2eeLibraryData.Row row) {
        return signature(row.get("size"), row.get("mtime"));
    }

    /**
     * Settings key that remembers which item a (source, case-insensitive title) pair belongs to.
     * It hashes the same "source|lowercased title" string that `item` uses for its candidate id.
     */
    private static String identity(String sourceId, String title) throws IOException {
        return "series_inventory_identity:" + E2eeLocalStore.digest((sourceId + "|"
            + title.toLowerCase(java.util.Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Multimap append: creates the list on the first hash for a key and keeps insertion order
     * within it.
     */
    private static void group(Map<String,List<String>> out, String key, String hash) {
        out.computeIfAbsent(key, ignored -> new ArrayList<>()).add(hash);
    }

    /**
     * Parses and validates `body.files` into a map from path hash to a normalized file object, in
     * listing order. Any invalid entry rejects the whole listing, so nothing is reconciled from
     * partial input.
     */
    private static Map<String,JSONObject> entries(JSONObject body) throws Exception {
        JSONArray files = body.optJSONArray("files");
        // A missing array or one with more than 100000 entries is rejected before any entry is
        // read.
        if (files == null || files.length() > 100000) throw E2eeJson.invalid();
        Map<String,JSONObject> out = new LinkedHashMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject raw = files.optJSONObject(i);
            if (raw == null) throw E2eeJson.invalid();
            // Path normalization happens before hashing, so two spellings that normalize to the
            // same path collide as duplicates below.
            String relative = RelocationFiles.relative(E2eeJson.string(raw, "relative_path"));
            // An absent metadata field defaults to an empty object.
            Object metadata = raw.has("metadata") ? raw.get("metadata") : new JSONObject();
            // Accepts either an object or an empty array as metadata; anything else, or a
            // serialized size above 20000 UTF-8 bytes, is rejected. Because `&&` binds tighter
            // than `||`, the size limit also applies to objects.
            if (!(metadata instanceof JSONObject)
                && (!(metadata instanceof JSONArray array) || array.length() != 0)
                || metadata.toString().getBytes(StandardCharsets.UTF_8).length > 20000) {
                throw E2eeJson.invalid();
            }
            // Starts from `E2eeInventoryValues.stat(raw)`, which supplies the stat fields read
            // later (size, mtime), and adds the normalized path, the derived filename and the
            // checked metadata.
            JSONObject file = E2eeInventoryValues.stat(raw)
                .put("relative_path", relative)
                .put("filename", E2eeInventoryValues.name(relative))
                .put("metadata", metadata);
            // Two entries whose normalized paths hash alike abort the reconcile instead of
            // silently keeping one of them.
            if (out.put(E2eeHistory.pathHash(relative), file) != null) {
                throw new IOException("Die vollständige Serien-Dateiliste enthält doppelte Speicherorte.");
            }
        }
        return out;
    }

    /**
     * Rewrites an existing file row under its own id with new location and stat columns.
     * `resetMetadata` is passed to `E2eeMovieInventory.metadata` together with the stored and
     * incoming metadata, so that helper decides how the two combine.
     */
    private static void putFile(
        E2eeLibraryData data,
        E2eeLibraryData.Row existing,
        JSONObject file,
        String pathHash,
        boolean resetMetadata
    ) throws Exception {
        // Only these columns are supplied; `source_id` and `item_id` are not written here.
        Map<String,String> values = new LinkedHashMap<>();
        values.put("household_id", data.household);
        values.put("id", existing.get("id"));
        for (String name : List.of("relative_path","filename","size","mtime")) {
            values.put(name, file.get(name).toString());
        }
        values.put("path_hash", pathHash);
        values.put("metadata", E2eeMovieInventory.metadata(
            existing.get("metadata"), file.get("metadata"), resetMetadata));
        data.put("files", values);
    }

    /**
     * Resolves the series item for a newly listed path. The title comes from the first path
     * segment, or from the file name when the path is top-level. Lookup tries, in order: an item
     * whose id is the title digest, the item remembered under `identity`, then a single series
     * item with that title among this source's files. Only if all three fail is a new item
     * created.
     */
    private static String item(E2eeLibraryData data, String sourceId, String relativePath, String now) throws Exception {
        String first = relativePath.contains("/")
            ? relativePath.substring(0, relativePath.indexOf('/')) : E2eeInventoryValues.name(relativePath);
        // Cleaning can leave nothing, for example when a folder name consists only of noise, so a
        // fixed fallback title keeps the id derivation defined.
        String title = E2eeMatching.clean(first); if (title.isEmpty()) title = "Unbekannter Titel";
        String id = E2eeLocalStore.digest((sourceId + "|" + title.toLowerCase(java.util.Locale.ROOT))
            .getBytes(StandardCharsets.UTF_8)).substring(0, 32);
        E2eeLibraryData.Row direct = data.find("items", List.of(data.household, id));
        // A row with the digest id that is not a series is ignored, and the search continues.
        if (direct != null && "series".equals(direct.get("kind"))) return id;
        // The remembered id is accepted only when it still names a series item with the same title
        // compared case-insensitively; a stale setting falls through to the scan.
        Object rememberedValue = E2eeDomain.value(data, identity(sourceId, title), null);
        if (rememberedValue instanceof String remembered) {
            E2eeLibraryData.Row row = data.find("items", List.of(data.household, remembered));
            if (row != null && "series".equals(row.get("kind"))
                && title.equalsIgnoreCase(row.get("parsed_title"))) return remembered;
        }
        Set<String> existing = new LinkedHashSet<>();
        for (E2eeLibraryData.Row file : data.rows("files")) {
            if (!sourceId.equals(file.get("source_id"))) continue;
            E2eeLibraryData.Row row = data.find("items", List.of(data.household, file.get("item_id")));
            if (row != null && "series".equals(row.get("kind"))
                && title.equalsIgnoreCase(row.get("parsed_title"))) existing.add(row.get("id"));
        }
        // Zero or several distinct candidate items leave the choice open, so a new item is created
        // rather than guessing between existing ones.
        if (existing.size() == 1) return existing.iterator().next();
        // The digest id may already be taken, for example by a non-series item, so `unused`
        // supplies a free id derived from it.
        id = E2eeInventoryValues.unused(data, "items", id);
        Map<String,String> item = E2eeHistory.fresh(data, "items");
        item.putAll(Map.of("id", id, "kind", "series", "parsed_title", title, "title", title,
            "sort_title", title, "matched", "0", "metadata", "{}",
            "added_at", now, "updated_at", now));
        data.put("items", item);
        return id;
    }

    /**
     * Move key made of the lowercased file name and the normalized size; the path's folders are
     * ignored. For example, "Show/S01/Ep1.MKV" with size "0500" gives "ep1.mkv|500". Closeness of
     * mtime is checked separately by `closeInTime`.
     */
    private static String moveKey(String relativePath, String size, String mtime) {
        return E2eeInventoryValues.name(relativePath).toLowerCase(java.util.Locale.ROOT)
            + "|" + new BigInteger(size);
    }

    /**
     * Collects the missing-file markers as "source\npath_hash" strings for quick membership tests
     * in `others`.
     */
    private static Set<String> markers(E2eeLibraryData data) throws IOException {
        Set<String> out = new HashSet<>();
        for (E2eeLibraryData.Row row : data.rows("inventory_missing_files")) {
            out.add(row.get("source_id") + "\n" + row.get("path_hash"));
        }
        return out;
    }

    /**
     * Indexes the files of other series sources that belong to series items, grouped by `moveKey`.
     * Only files whose marker state equals `marked` are kept: marked files are candidates for
     * moving into this source, and unmarked ones for duplicates of files missing here.
     */
    private static Map<String,List<E2eeLibraryData.Row>> others(
        E2eeLibraryData data,
        String sourceId,
        Set<String> markers,
        boolean marked
    ) throws IOException {
        Set<String> seriesSources = new HashSet<>();
        for (E2eeLibraryData.Row source : data.rows("sources")) {
            if ("series".equals(source.get("kind"))) seriesSources.add(source.get("id"));
        }
        Map<String,List<E2eeLibraryData.Row>> out = new HashMap<>();
        for (E2eeLibraryData.Row file : data.rows("files")) {
            String fileSource = file.get("source_id");
            if (fileSource.equals(sourceId) || !seriesSources.contains(fileSource)) continue;
            E2eeLibraryData.Row item = data.find("items", List.of(
                data.household, file.get("item_id")));
            // A file counts as marked if a marker exists under either its stored `path_hash` or
            // the hash recomputed from its `relative_path`, so markers written under either form
            // are recognized.
            if (item != null && "series".equals(item.get("kind"))
                && (markers.contains(fileSource + "\n" + file.get("path_hash"))
                || markers.contains(fileSource + "\n"
                    + E2eeHistory.pathHash(file.get("relative_path")))) == marked) {
                out.computeIfAbsent(moveKey(file.get("relative_path"), file.get("size"),
                    file.get("mtime")), ignored -> new ArrayList<>()).add(file);
            }
        }
        return out;
    }

    /**
     * Null, blank and exactly "{}" (ignoring outer whitespace) count as no metadata; "{ }" with an
     * inner space does not.
     */
    private static boolean hasMetadata(String metadata) {
        return metadata != null && !metadata.isBlank() && !metadata.trim().equals("{}");
    }

    // Moves the per-item state onto the target item once no file refers to the old item anymore.
    private static void adoptItem(E2eeLibraryData data, String oldItemId, String targetId) throws IOException {
        // Adopting an item into itself must be a no-op; otherwise the deletes below would remove
        // the item's own state.
        if (oldItemId.equals(targetId)) return;
        boolean hasOtherFile = false;
        for (E2eeLibraryData.Row row : data.rows("files")) {
            if (oldItemId.equals(row.get("item_id"))) { hasOtherFile = true; break; }
        }
        if (!hasOtherFile) {
            // Per-profile state is merged. Without a target row the old row is copied with the new
            // `item_id`. With a target row, the target's fields are kept, but `favorite` becomes
            // the maximum and `last_played_at` the later of the two values.
            for (E2eeLibraryData.Row row : data.rows("item_state")) {
                if (!oldItemId.equals(row.get("item_id"))) continue;
                E2eeLibraryData.Row target = data.find("item_state", List.of(
                    data.household, row.get("profile_id"), targetId));
                Map<String,String> values = target == null
                    ? E2eeHistory.fields(row, data, "item_state")
                    : E2eeHistory.fields(target, data, "item_state");
                if (target == null) {
                    values.put("item_id", targetId);
                } else {
                    values.put("favorite", E2eeHistory.maximum(
                        target.get("favorite"), row.get("favorite")));
                    values.put("last_played_at", E2eeHistory.latestRaw(
                        target.get("last_played_at"), row.get("last_played_at")));
                }
                data.put("item_state", values);
            }
            // For the other per-item tables the target's row wins: an old row is copied only when
            // no row with the same key under the target item exists.
            for (String table : ITEM_KEYS.keySet()) {
                for (E2eeLibraryData.Row row : data.rows(table)) {
                    if (!oldItemId.equals(row.get("item_id"))) continue;
                    List<String> key = new ArrayList<>();
                    for (String column : data.primaryKey(table)) {
                        // The key is the table's own primary key with `item_id` swapped for the
                        // target, so the lookup checks exactly the slot the copy would occupy.
                        key.add(column.equals("item_id") ? targetId : row.get(column));
                    }
                    if (data.find(table, key) != null) continue;
                    Map<String,String> values = E2eeHistory.fields(row, data, table);
                    values.put("item_id", targetId);
                    data.put(table, values);
                }
            }
            // Once everything is copied or merged, every old row in the four per-item tables is
            // deleted, and then the item itself.
            for (String table : List.of("item_state", "item_access",
                "home_dismissals", "season_playback_settings")) {
                for (E2eeLibraryData.Row row : data.rows(table)) {
                    if (oldItemId.equals(row.get("item_id"))) {
                        data.delete(table, row.key(data.primaryKey(table)));
                    }
                }
            }
            data.delete("items", List.of(data.household, oldItemId));
        }
    }

    /**
     * Reassigns a file row that another series source has marked missing to this source at the new
     * path. The row keeps its id, so file state attached to that id stays with it. History is
     * archived before and after the change, and markers are cleared at both the old and new
     * locations.
     */
    private static void relocate(
        E2eeLibraryData data, E2eeLibraryData.Row row, String sourceId,
        String pathHash, JSONObject file, String now, JSONArray events
    ) throws Exception {
        E2eeHistory.archive(data, row, now, "source_move", null);
        E2eeMovieInventory.clearMarkers(data, row.get("source_id"),
            row.get("relative_path"), row.get("path_hash"));
        Map<String,String> values = new LinkedHashMap<>();
        values.put("household_id", data.household); values.put("id", row.get("id"));
        values.put("source_id", sourceId);
        for (String column : List.of("relative_path","filename","size","mtime")) {
            values.put(column, file.get(column).toString());
        }
        values.put("path_hash", pathHash);
        // Metadata is merged without reset because the file is treated as the same content moved
        // elsewhere.
        values.put("metadata", E2eeMovieInventory.metadata(
            row.get("metadata"), file.get("metadata"), false));
        data.put("files", values);
        // The row is reread after `put` so the archive and the event record the stored state
        // rather than the input map.
        E2eeLibraryData.Row moved = data.find("files", List.of(data.household, row.get("id")));
        E2eeHistory.archive(data, moved, now, "source_move", null);
        E2eeMovieInventory.clearMarkers(data, sourceId,
            file.getString("relative_path"), pathHash);
        events.put(Json.object("event","source_move",
            "before",row.fields(), "after",moved.fields()));
    }

    /**
     * Handles a file missing from this source that reappears unmarked in another series source.
     * The missing row (`target`) keeps its id but takes over the other row's location, and the
     * other row (`source`) is deleted. Per-profile file state, metadata and finally the other
     * file's item are folded into the target.
     */
    private static void absorb(
        E2eeLibraryData data, E2eeLibraryData.Row target,
        E2eeLibraryData.Row source, String now, JSONArray events
    ) throws Exception {
        E2eeHistory.archive(data, target, now, "source_move", null);
        for (E2eeLibraryData.Row state : data.rows("file_state")) {
            if (!source.get("id").equals(state.get("file_id"))) continue;
            E2eeLibraryData.Row current = data.find("file_state", List.of(
                data.household, state.get("profile_id"), target.get("id")));
            // Per profile, the other file's state replaces the target's only when the target has
            // none or the other one was played strictly later; on a tie the target's state stays.
            // The other file's state row is deleted in every case.
            if (current == null || E2eeHistory.number(state.get("last_played_at"))
                .compareTo(E2eeHistory.number(current.get("last_played_at"))) > 0) {
                Map<String,String> values = E2eeHistory.fields(state, data, "file_state");
                values.put("file_id", target.get("id"));
                data.put("file_state", values);
            }
            data.delete("file_state", state.key(data.primaryKey("file_state")));
        }
        E2eeMovieInventory.clearMarkers(data, target.get("source_id"),
            target.get("relative_path"), target.get("path_hash"));
        E2eeMovieInventory.clearMarkers(data, source.get("source_id"),
            source.get("relative_path"), source.get("path_hash"));
        // The other file row is removed before the target is rewritten and before `adoptItem`, so
        // the file scan in `adoptItem` no longer counts it as a reference to its old item.
        data.delete("files", List.of(data.household, source.get("id")));
        Map<String,String> values = new LinkedHashMap<>();
        values.put("household_id", data.household); values.put("id", target.get("id"));
        for (String column : List.of("source_id","relative_path","filename","path_hash","size","mtime")) {
            values.put(column, source.get(column));
        }
        // The target's own metadata is kept unless it is empty and the other file has some.
        if (!hasMetadata(target.get("metadata")) && hasMetadata(source.get("metadata"))) {
            values.put("metadata", source.get("metadata"));
        }
        data.put("files", values);
        E2eeLibraryData.Row merged = data.find("files", List.of(data.household, target.get("id")));
        // Restoring history for the merged row lets it rejoin state archived under its new
        // location.
        E2eeHistory.restore(data, merged);
        E2eeHistory.archive(data, merged, now, "source_move", null);
        events.put(Json.object("event", "source_move_duplicate", "before", target.fields(),
            "duplicate", source.fields(), "after", merged.fields()));
        // Merges the other file's item into the target's item; this only happens when no file
        // refers to that item anymore.
        adoptItem(data, source.get("item_id"), target.get("item_id"));
    }

    /**
     * Returns true only if every other series source has a stored status whose "at" is numerically
     * at or after `missingSince`. A missing status, a missing "at" or a non-numeric value returns
     * false. With no other series sources the result is true.
     */
    private static boolean peersListedSince(E2eeLibraryData data, String sourceId, String missingSince) throws IOException {
        for (E2eeLibraryData.Row source : data.rows("sources")) {
            if (!"series".equals(source.get("kind")) || sourceId.equals(source.get("id"))) continue;
            Object value = E2eeDomain.value(data, "inventory_status_" + source.get("id"), null);
            if (!(value instanceof JSONObject status) || !status.has("at")) return false;
            try {
                if (new BigDecimal(status.get("at").toString())
                    .compareTo(new BigDecimal(missingSince)) < 0) return false;
            } catch (NumberFormatException | JSONException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds `file_state_history` rows of other series sources whose location matches no current
     * file, and attaches them to files of this source with the same path or, failing that, the
     * same file name. Rows of unknown sources count as series because of the `getOrDefault`
     * default. Returns the total reported by `E2eeHistory.restore` for the files that received
     * history.
     */
    private static int rehomeHistory(
        E2eeLibraryData data, String sourceId, Set<List<String>> freshItemStates
    ) throws IOException {
        Map<String,String> kinds = new HashMap<>();
        for (E2eeLibraryData.Row source : data.rows("sources")) kinds.put(source.get("id"), source.get("kind"));
        Set<String> knownPaths = new HashSet<>();
        List<E2eeLibraryData.Row> currentFiles = new ArrayList<>();
        for (E2eeLibraryData.Row file : data.rows("files")) {
            // Both the stored hash and the hash recomputed from the path are recorded, so history
            // written under either form counts as still attached.
            knownPaths.add(file.get("source_id") + "\n" + file.get("path_hash"));
            knownPaths.add(file.get("source_id") + "\n"
                + E2eeHistory.pathHash(file.get("relative_path")));
            if (sourceId.equals(file.get("source_id"))) currentFiles.add(file);
        }
        Map<String,List<E2eeLibraryData.Row>> orphans = new LinkedHashMap<>();
        for (E2eeLibraryData.Row state : data.rows("file_state_history")) {
            String hash = state.get("source_id") + "\n" + state.get("path_hash");
            if (sourceId.equals(state.get("source_id")) || knownPaths.contains(hash)
                || !"series".equals(kinds.getOrDefault(state.get("source_id"), "series"))) continue;
            orphans.computeIfAbsent(hash, ignored -> new ArrayList<>()).add(state);
        }
        if (orphans.isEmpty()) return 0;
        Map<String,List<String>> pathIndex = new HashMap<>();
        Map<String,List<String>> nameIndex = new HashMap<>();
        for (Map.Entry<String,List<E2eeLibraryData.Row>> entry : orphans.entrySet()) {
            // Orphans are indexed by their lowercased, slash-normalized path and by their last
            // path segment, using the first history row of each group as representative.
            String path = entry.getValue().get(0).get("relative_path").replace('\\', '/').toLowerCase(Locale.ROOT);
            pathIndex.computeIfAbsent(path, ignored -> new ArrayList<>()).add(entry.getKey());
            String name = path.substring(path.lastIndexOf('/') + 1);
            nameIndex.computeIfAbsent(name, ignored -> new ArrayList<>()).add(entry.getKey());
        }
        // Counts file names among this source's files so the name fallback can be limited to names
        // that occur exactly once.
        Map<String,Integer> currentNames = new HashMap<>();
        for (E2eeLibraryData.Row file : currentFiles) {
            String path = file.get("relative_path").replace('\\', '/').toLowerCase(Locale.ROOT);
            currentNames.merge(path.substring(path.lastIndexOf('/') + 1), 1, Integer::sum);
        }
        int migrated = 0;
        for (E2eeLibraryData.Row record : currentFiles) {
            String path = record.get("relative_path").replace('\\', '/').toLowerCase(Locale.ROOT);
            String name = path.substring(path.lastIndexOf('/') + 1);
            List<String> matches = pathIndex.getOrDefault(path, List.of());
            // Fall back to the file name only when it is unique among this source's files.
            if (matches.size() != 1 && matches.isEmpty() && currentNames.getOrDefault(name, 0) == 1) {
                matches = nameIndex.getOrDefault(name, List.of());
            }
            // Ambiguous matches, where several orphan groups share the path or name, are skipped
            // rather than guessed.
            if (matches.size() != 1) continue;
            // Removing the group ensures each orphan group is given to at most one file, even if a
            // later file matches it too.
            List<E2eeLibraryData.Row> states = orphans.remove(matches.get(0));
            if (states == null) continue;
            String targetHash = E2eeHistory.pathHash(record.get("relative_path"));
            boolean changed = false;
            for (E2eeLibraryData.Row state : states) {
                // A profile that already has history at the target location keeps it, and the
                // orphan row for that profile stays where it was.
                if (data.find("file_state_history", List.of(data.household,
                    state.get("profile_id"), sourceId, targetHash)) != null) continue;
                data.delete("file_state_history", state.key(data.primaryKey("file_state_history")));
                Map<String,String> values = E2eeHistory.fields(state, data, "file_state_history");
                values.put("source_id", sourceId); values.put("path_hash", targetHash);
                values.put("relative_path", record.get("relative_path"));
                data.put("file_state_history", values);
                changed = true;
            }
            // Only files that actually received rows are restored, and `restore` records into
            // `freshItemStates`, shared with the inserts in `reconcile`.
            if (changed) migrated += E2eeHistory.restore(data, record, freshItemStates);
        }
        return migrated;
    }

    /**
     * Derives a [season, episode] pair from a path, or returns null. It tries an "S01E02" tag in
     * the file name first, then a single "1x02" form in the base name, then a season folder
     * combined with either a fused number or a "Folge"/"Episode" word. For example, "Show/Staffel
     * 2/Show 203 1080p.mkv" gives [2, 3].
     */
    static int[] episodeNumbers(String relativePath) {
        String[] parts = relativePath.replace('\\', '/').split("/");
        String filename = parts[parts.length - 1];
        int extension = filename.lastIndexOf('.');
        // Only a dot after the first character marks an extension, so a name like ".hidden" keeps
        // its full text as the base.
        String base = extension > 0 ? filename.substring(0, extension) : filename;
        var compact = java.util.regex.Pattern.compile("S(\\d{1,2})E(\\d{1,3})", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(filename);
        if (compact.find()) return new int[] { Integer.parseInt(compact.group(1)), Integer.parseInt(compact.group(2)) };
        var separated = java.util.regex.Pattern.compile("(?<![0-9a-zA-Z])(\\d{1,2})[xX](\\d{2,3})(?![0-9])").matcher(base);
        int separatedCount = 0; int[] separatedResult = null;
        // Every "NxNN" occurrence is counted; two or more are treated as ambiguous and this form
        // is skipped.
        while (separated.find()) { separatedCount++; separatedResult = new int[] { Integer.parseInt(separated.group(1)), Integer.parseInt(separated.group(2)) }; }
        if (separatedCount == 1) return separatedResult;
        Integer season = null;
        // Parent folders are checked from the innermost outward, and the first folder that matches
        // sets the season.
        for (int i = parts.length - 2; i >= 0 && season == null; i--) {
            var folder = SEASON_FOLDER.matcher(parts[i].trim()); if (folder.matches()) season = Integer.parseInt(folder.group(1));
        }
        if (season == null) return null;
        String expected = Integer.toString(season);
        var digits = java.util.regex.Pattern.compile("\\d+").matcher(base);
        // Last digit run that is not a resolution ("1080p", "x264") and may hold season and episode fused, e.g. "203".
        String fused = null;
        while (digits.find()) {
            // The character after each digit run and the one before it are checked; runs followed
            // by "p" or "i" or preceded by "x" or "h" are skipped, so "1080p" and "x264" are never
            // taken as episode numbers.
            String following = digits.end() < base.length() ? base.substring(digits.end(), digits.end() + 1).toLowerCase(java.util.Locale.ROOT) : "";
            String preceding = digits.start() > 0 ? base.substring(digits.start() - 1, digits.start()).toLowerCase(java.util.Locale.ROOT) : "";
            if (!following.equals("p") && !following.equals("i") && !preceding.equals("x") && !preceding.equals("h")) fused = digits.group();
        }
        // The fused run must be exactly the season's digits plus two more, with a nonzero tail.
        // Season 12 needs a run like "1205", which gives episode 5; "1200" is rejected.
        if (fused != null && fused.length() == expected.length() + 2 && fused.startsWith(expected)
            && Integer.parseInt(fused.substring(expected.length())) > 0) {
            return new int[] { season, Integer.parseInt(fused.substring(expected.length())) };
        }
        // Fallback for names like "Folge 7" or "episode_12"; up to three digits are taken, and the
        // lookahead rejects a fourth.
        var lexical = java.util.regex.Pattern.compile("(?i)(?:folge|episode)[ ._-]*(\\d{1,3})(?!\\d)").matcher(base);
        if (lexical.find() && Integer.parseInt(lexical.group(1)) > 0) return new int[] { season, Integer.parseInt(lexical.group(1)) };
        return null;
    }

    /**
     * Fixes duplicate or missing season/episode numbers on this source's files, item by item.
     * Pairs are counted across all of an item's files from every source, but only this source's
     * files are changed. Returns how many rows were renumbered.
     */
    private static int repairNumbers(E2eeLibraryData data, String sourceId) throws IOException {
        Map<String,List<E2eeLibraryData.Row>> byItem = new HashMap<>();
        Set<String> sourceItems = new HashSet<>();
        for (E2eeLibraryData.Row file : data.rows("files")) {
            byItem.computeIfAbsent(file.get("item_id"), ignored -> new ArrayList<>()).add(file);
            if (sourceId.equals(file.get("source_id"))) sourceItems.add(file.get("item_id"));
        }
        int changed = 0;
        for (String itemId : sourceItems) {
            List<E2eeLibraryData.Row> files = byItem.get(itemId);
            Map<String,Integer> counts = new HashMap<>();
            for (E2eeLibraryData.Row file : files) {
                if (file.get("season") == null || file.get("episode") == null) continue;
                counts.merge(file.get("season") + "|" + file.get("episode"), 1, Integer::sum);
            }
            List<E2eeLibraryData.Row> collisions = new ArrayList<>();
            for (E2eeLibraryData.Row file : files) {
                if (!sourceId.equals(file.get("source_id"))) continue;
                // A file is a collision when it lacks a number or shares its pair with another
                // file of the same item; `counts.get` is reached only when both values are
                // present, so it is never null there.
                if (file.get("season") == null || file.get("episode") == null
                    || counts.get(file.get("season") + "|" + file.get("episode")) > 1) collisions.add(file);
            }
            if (collisions.isEmpty()) continue;
            // Pairs held by non-colliding files are off limits for any proposal.
            Set<String> occupied = new HashSet<>();
            for (E2eeLibraryData.Row file : files) {
                if (!collisions.contains(file) && file.get("season") != null && file.get("episode") != null) {
                    occupied.add(file.get("season") + "|" + file.get("episode"));
                }
            }
            Map<String,String> proposed = new HashMap<>();
            Map<String,Integer> proposedCounts = new HashMap<>();
            for (E2eeLibraryData.Row file : collisions) {
                int[] candidate = episodeNumbers(file.get("relative_path"));
                if (candidate == null) continue;
                String key = candidate[0] + "|" + candidate[1];
                proposed.put(file.get("id"), key); proposedCounts.merge(key, 1, Integer::sum);
            }
            for (E2eeLibraryData.Row file : collisions) {
                String key = proposed.get(file.get("id"));
                // A proposal is applied only if no other collision proposes the same pair, no
                // settled file holds it, and it differs from the current value. For two files both
                // at 1|1 whose paths give 1|1 and 1|2, the first is skipped as unchanged and the
                // second becomes 1|2.
                if (key == null || proposedCounts.get(key) != 1 || occupied.contains(key)
                    || key.equals(file.get("season") + "|" + file.get("episode"))) continue;
                String[] numbers = key.split("\\|");
                data.put("files", Map.of("household_id", data.household, "id", file.get("id"),
                    "season", numbers[0], "episode", numbers[1])); changed++;
            }
        }
        return changed;
    }

    /**
     * Parses and validates the listing before opening the transaction, so malformed input fails
     * without touching the store.
     */
    JSONObject reconcile(String token, JSONObject body) throws Exception {
        String sourceId = E2eeFileOperations.id(E2eeJson.string(body, "source_id"));
        Map<String,JSONObject> incoming = entries(body);
        JSONObject response = domain.perform(token, "inventory", true, (data, admin, access) -> {
            E2eeLibraryData.Row source = data.find("sources", List.of(data.household, sourceId));
            if (source == null) throw new IOException("Medienquelle unbekannt.");
            // Non-series sources are rejected with the "inventory_upgrade_required" code.
            if (!"series".equals(source.get("kind"))) {
                throw E2eeRelocation.fail("inventory_upgrade_required",
                    "Bitte den gemeinsamen Filmabgleich verwenden.");
            }
            // Declares to `access` the tables this callback reads or writes, including those
            // touched by the helpers it calls.
            access.tables.addAll(Set.of("items", "files", "sources", "settings", "profiles",
                "file_state", "item_state", "item_access", "home_dismissals",
                "season_playback_settings", "file_state_history", "playback_state_checkpoints",
                "inventory_missing_files"));
            String now = domain.now();
            BigDecimal nowValue = new BigDecimal(now);
            // The deletion grace is configured in seconds with a default of 21600 and raised to at
            // least 300, so a setting of 60 becomes 300. A non-numeric setting aborts the
            // reconcile.
            Object configuredGrace = E2eeDomain.value(data, "inventory_delete_grace_seconds", 21600);
            if (!(configuredGrace instanceof Number graceValue)) throw E2eeJson.invalid();
            BigDecimal deleteGrace = new BigDecimal(graceValue.toString()).max(new BigDecimal(300));
            Map<String,E2eeLibraryData.Row> existing = new LinkedHashMap<>();
            for (E2eeLibraryData.Row file : data.rows("files")) {
                if (!sourceId.equals(file.get("source_id"))) continue;
                // Stored files are keyed by the hash recomputed from `relative_path`, which is the
                // same keying `entries` uses. Two rows at one location stop the reconcile before
                // anything is changed.
                if (existing.put(E2eeHistory.pathHash(file.get("relative_path")), file) != null) {
                    throw new IOException("Serien-Dateien sind diesem Speicherort mehrfach zugeordnet. Bitte zuerst die Zuordnung prüfen.");
                }
            }
            Map<String,Set<String>> identityItemIds = new HashMap<>();
            for (E2eeLibraryData.Row file : existing.values()) {
                E2eeLibraryData.Row item = data.find("items", List.of(data.household, file.get("item_id")));
                if (item == null || !"series".equals(item.get("kind"))
                    || item.get("parsed_title") == null || item.get("parsed_title").isEmpty()) continue;
                identityItemIds.computeIfAbsent(identity(sourceId, item.get("parsed_title")),
                    ignored -> new LinkedHashSet<>()).add(item.get("id"));
            }
            // Remembers the item under its identity key only when the title maps to exactly one
            // item, which `item` later trusts for new files with that title.
            for (Map.Entry<String,Set<String>> entry : identityItemIds.entrySet()) {
                if (entry.getValue().size() == 1) {
                    E2eeDomain.setting(data, entry.getKey(), entry.getValue().iterator().next());
                }
            }
            // `missing` holds stored paths absent from the listing and `added` holds listed paths
            // not yet stored; both shrink as later steps pair them up.
            Map<String,E2eeLibraryData.Row> missing = new LinkedHashMap<>(existing);
            missing.keySet().removeAll(incoming.keySet());
            Map<String,JSONObject> added = new LinkedHashMap<>(incoming);
            added.keySet().removeAll(existing.keySet());
            Map<String,List<String>> missingBySignature = new HashMap<>();
            Map<String,List<String>> addedBySignature = new HashMap<>();
            for (var entry : missing.entrySet()) {
                group(missingBySignature, signature(entry.getValue()), entry.getKey());
            }
            for (var entry : added.entrySet()) {
                group(addedBySignature, signature(entry.getValue()), entry.getKey());
            }
            JSONArray events = new JSONArray();
            int renamed = 0;
            for (var group : missingBySignature.entrySet()) {
                var oldHashes = group.getValue();
                var newHashes = addedBySignature.getOrDefault(group.getKey(), List.of());
                // A rename is assumed only for a one-to-one signature match; several files with
                // equal size and mtime stay unpaired.
                if (oldHashes.size() != 1 || newHashes.size() != 1) continue;
                String oldHash = oldHashes.get(0); String newHash = newHashes.get(0);
                E2eeLibraryData.Row file = missing.get(oldHash); JSONObject replacement = added.get(newHash);
                String episode = E2eeSeriesReplacement.episode(replacement.getString("relative_path"));
                // When both sides carry an episode tag, the rename is rejected if the tags differ
                // or the files are in different folders; if either tag is empty, the signature
                // alone decides.
                if (!episode.isEmpty() && !E2eeSeriesReplacement.episode(file).isEmpty()
                    && (!episode.equals(E2eeSeriesReplacement.episode(file))
                    || !E2eeSeriesReplacement.sameFolder(file.get("relative_path"),
                    replacement.getString("relative_path")))) continue;
                missing.remove(oldHash); added.remove(newHash);
                E2eeHistory.archive(data, file, now, "inventory_rename", null);
                putFile(data, file, replacement, newHash, false);
                E2eeLibraryData.Row current = data.find("files", List.of(data.household, file.get("id")));
                E2eeHistory.archive(data, current, now, "inventory_rename", null);
                events.put(Json.object("event","rename","before",file.fields(),
                    "after",current.fields()));
                E2eeMovieInventory.clearMarkers(data, sourceId,
                    file.get("relative_path"), file.get("path_hash"));
                E2eeMovieInventory.clearMarkers(data, sourceId,
                    replacement.getString("relative_path"), newHash);
                renamed++;
            }
            // Computed after renames, so only still-unpaired new paths look for files that other
            // series sources have marked missing.
            Map<String,List<E2eeLibraryData.Row>> markedMissingElsewhere = added.isEmpty()
                ? Map.of() : others(data, sourceId, markers(data), true);
            Map<String,List<String>> addedMoveGroups = new HashMap<>();
            for (var entry : added.entrySet()) {
                addedMoveGroups.computeIfAbsent(moveKey(entry.getValue().getString("relative_path"),
                    entry.getValue().get("size").toString(), entry.getValue().get("mtime").toString()),
                    ignored -> new ArrayList<>()).add(entry.getKey());
            }
            int moved = 0;
            for (var entry : addedMoveGroups.entrySet()) {
                var candidates = markedMissingElsewhere.getOrDefault(entry.getKey(), List.of());
                // A move needs a unique new path and a unique candidate under the same filename
                // and size, plus `closeInTime` on their mtimes.
                if (entry.getValue().size() == 1 && candidates.size() == 1
                    && E2eeInventoryValues.closeInTime(candidates.get(0).get("mtime"),
                    added.get(entry.getValue().get(0)).get("mtime").toString())) {
                    String newHash = entry.getValue().get(0);
                    relocate(data, candidates.get(0), sourceId, newHash, added.remove(newHash),
                        now, events); moved++;
                }
            }
            // Markers are re-read because `relocate` may have cleared some. Missing files here are
            // then paired with unmarked files elsewhere, which are still present there.
            Map<String,List<E2eeLibraryData.Row>> unmarkedElsewhere = missing.isEmpty()
                ? Map.of() : others(data, sourceId, markers(data), false);
            Map<String,List<String>> missingMoveGroups = new HashMap<>();
            for (var entry : missing.entrySet()) {
                missingMoveGroups.computeIfAbsent(moveKey(entry.getValue().get("relative_path"),
                    entry.getValue().get("size"), entry.getValue().get("mtime")),
                    ignored -> new ArrayList<>()).add(entry.getKey());
            }
            int duplicates = 0;
            for (var entry : missingMoveGroups.entrySet()) {
                var candidates = unmarkedElsewhere.getOrDefault(entry.getKey(), List.of());
                if (entry.getValue().size() == 1 && candidates.size() == 1
                    && E2eeInventoryValues.closeInTime(missing.get(entry.getValue().get(0)).get("mtime"),
                    candidates.get(0).get("mtime"))) {
                    E2eeLibraryData.Row target = missing.remove(entry.getValue().get(0));
                    absorb(data, target, candidates.get(0), now, events); duplicates++;
                }
            }
            for (var entry : incoming.entrySet()) {
                E2eeLibraryData.Row old = existing.get(entry.getKey());
                if (old == null) continue;
                JSONObject file = entry.getValue();
                // A file counts as changed when its size differs or its mtime differs by 0.01 or
                // more; for example, 100.000 against 100.005 is unchanged. A changed file passes
                // `true` to `putFile`.
                boolean changed = new BigInteger(old.get("size")).compareTo(new BigInteger(file.get("size").toString())) != 0
                    || new BigDecimal(old.get("mtime")).subtract(new BigDecimal(file.get("mtime").toString())).abs()
                    .compareTo(new BigDecimal(".01")) >= 0;
                putFile(data, old, file, entry.getKey(), changed);
                // Passes the metadata as it stands after `putFile` to the metadata history, reread
                // from the store.
                E2eeMetadataHistory.preserve(domain, data, admin, access, old,
                    data.find("files", List.of(data.household, old.get("id"))).get("metadata"));
                E2eeMovieInventory.clearMarkers(data, sourceId, old.get("relative_path"), old.get("path_hash"));
            }
            int deleted = 0; int quarantined = 0;
            for (var entry : missing.entrySet()) {
                String hash = entry.getKey(); E2eeLibraryData.Row old = entry.getValue();
                E2eeHistory.archive(data, old, now, "inventory_missing", null);
                E2eeLibraryData.Row markerRow = data.find("inventory_missing_files",
                    List.of(data.household, sourceId, hash));
                // Each reconcile that misses the path raises `miss_count` by one while
                // `first_missing_at` keeps its first value; `Math.addExact` throws instead of
                // wrapping on overflow.
                int count = markerRow == null ? 1 : Math.addExact(
                    Integer.parseInt(markerRow.get("miss_count")), 1);
                String firstMissing = markerRow == null ? now : markerRow.get("first_missing_at");
                data.put("inventory_missing_files", Map.of("household_id", data.household,
                    "source_id", sourceId, "path_hash", hash, "relative_path", old.get("relative_path"),
                    "miss_count", Integer.toString(count), "first_missing_at", firstMissing, "last_missing_at", now));
                String missingEpisode = E2eeSeriesReplacement.episode(old);
                // A missing file is protected while any listed file in the same folder carries the
                // same episode tag; in that case it is only quarantined.
                boolean protectedReplacement = !missingEpisode.isEmpty() && incoming.values().stream().anyMatch(
                    candidate -> missingEpisode.equals(E2eeSeriesReplacement.episode(
                        candidate.optString("relative_path")))
                        && E2eeSeriesReplacement.sameFolder(old.get("relative_path"),
                        candidate.optString("relative_path")));
                // Delete only after repeated misses, an elapsed grace period and fresh listings of all other series sources.
                if (protectedReplacement || count < 3 || nowValue.subtract(new BigDecimal(firstMissing))
                    .compareTo(deleteGrace) < 0 || !peersListedSince(data, sourceId, firstMissing)) {
                    // For example, with grace 21600, a first miss at 1000 and now at 23000, the
                    // elapsed 22000 allows deletion from the third miss on, provided the peers
                    // have been listed since 1000.
                    quarantined++; continue;
                }
                // The file's state rows are copied into the journal event before they and the file
                // row are deleted.
                JSONArray states = new JSONArray();
                for (E2eeLibraryData.Row state : data.rows("file_state")) {
                    if (!old.get("id").equals(state.get("file_id"))) continue;
                    states.put(state.fields());
                    data.delete("file_state", state.key(data.primaryKey("file_state")));
                }
                events.put(Json.object("event","missing","file",old.fields(),"file_state",states,
                    "marker",data.find("inventory_missing_files", List.of(data.household, sourceId, hash)).fields()));
                data.delete("files", List.of(data.household, old.get("id")));
                E2eeMovieInventory.clearMarkers(data, sourceId, old.get("relative_path"), old.get("path_hash"));
                deleted++;
            }
            Set<List<String>> freshItemStates = new HashSet<>();
            int rejoinedHistory = 0;
            for (var entry : added.entrySet()) {
                String hash = entry.getKey(); JSONObject file = entry.getValue();
                String itemId = item(data, sourceId, file.getString("relative_path"), now);
                // The file id is the first 32 characters of the digest of "source|hash", replaced
                // by a free id if that one is already taken.
                String fileId = E2eeInventoryValues.unused(data, "files",
                    E2eeLocalStore.digest((sourceId + "|" + hash).getBytes(StandardCharsets.UTF_8)).substring(0, 32));
                Map<String,String> values = E2eeHistory.fresh(data, "files");
                values.putAll(Map.of("id",fileId,"item_id",itemId,"source_id",sourceId,
                    "relative_path",file.getString("relative_path"),"path_hash",hash,
                    "filename",file.getString("filename"),"size",file.get("size").toString(),
                    "mtime",file.get("mtime").toString(),
                    "metadata",E2eeMovieInventory.metadata("{}",
                        file.get("metadata"),false)));
                int[] identifiers = episodeNumbers(file.getString("relative_path"));
                if (identifiers != null) {
                    values.put("season", Integer.toString(identifiers[0]));
                    values.put("episode", Integer.toString(identifiers[1]));
                }
                data.put("files", values);
                E2eeLibraryData.Row record = data.find("files", List.of(data.household, fileId));
                // Restoring right after insertion reattaches history archived for this location;
                // `freshItemStates` collects what these calls record for the later steps.
                rejoinedHistory += E2eeHistory.restore(data, record, freshItemStates);
                E2eeMovieInventory.clearMarkers(data, sourceId, file.getString("relative_path"), hash);
            }
            // Runs after all new files are inserted so that they can receive orphaned history.
            // freshItemStates is the same set the restore calls above filled.
            rejoinedHistory += rehomeHistory(data, sourceId, freshItemStates);
            // Renumbering runs last, after renames, moves and inserts have settled which files
            // each item holds.
            int renumbered = repairNumbers(data, sourceId);
            if (events.length() > 0) {
                // Appends to the replacement list when one is already pending, so assets staged
                // earlier in this transaction are kept.
                List<E2eeAssets.Asset> next = new ArrayList<>(access.replacementAssets == null
                    ? domain.assets() : access.replacementAssets);
                String id = E2eeObjects.id();
                next.add(new E2eeAssets.Asset(id, "repair_journal", "series-inventory/" + id + ".json",
                    "application/json", Json.object("format", 1, "household_id", data.household,
                        "admin_profile_id", admin.get("id"), "created_at", now,
                        "events", events).toString().getBytes(StandardCharsets.UTF_8)));
                access.replacementAssets = next;
            }
            // "matched" and "duplicates_merged" start at 0 and are filled in by the follow-up
            // steps when matching is configured.
            JSONObject result = Json.object("source_id", sourceId, "files", incoming.size(),
                "added", added.size(), "removed", deleted, "quarantined", quarantined,
                "renamed", renamed, "moved", moved, "moved_duplicates", duplicates,
                "renumbered", renumbered, "restored_states", rejoinedHistory,
                "matched", 0, "duplicates_merged", 0, "at", nowValue);
            // The status setting also carries the "at" time that `peersListedSince` compares when
            // other sources reconcile.
            data.put("settings", Map.of("household_id", data.household, "setting_key",
                "inventory_status_" + sourceId, "setting_value", E2eeInventoryValues.canonical(result)));
            return Json.object("ok", true, "result", result);
        });
        if (matching != null) {
            JSONObject result = response.getJSONObject("result");
            // Snapshot of the stored status, used later to detect whether another reconcile has
            // overwritten it in the meantime.
            String expected = E2eeInventoryValues.canonical(result);
            // Collects, sorted and deduplicated, the unmatched items of this source that have no
            // "auto_match_attempted" flag. The flag is read from "private_overrides" when present,
            // otherwise from the top-level metadata.
            List<String> candidates = domain.read(token, true, (data, admin) -> {
                Set<String> ids = new TreeSet<>();
                for (E2eeLibraryData.Row file : data.rows("files")) {
                    if (!sourceId.equals(file.get("source_id"))) continue;
                    E2eeLibraryData.Row item = data.find("items", List.of(
                        data.household, file.get("item_id")));
                    if (item != null && !E2eeProfiles.flag(item.get("matched"))) {
                        JSONObject metadata = E2eeJson.object(item.get("metadata"),
                            64 * 1024 * 1024);
                        JSONObject flagSource = metadata.optJSONObject("private_overrides");
                        if (flagSource == null) {
                            flagSource = metadata;
                        }
                        if (!flagSource.optBoolean("auto_match_attempted")) {
                            ids.add(item.get("id"));
                        }
                    }
                }
                return new ArrayList<>(ids);
            });
            // Writes into the same `result` object held by `response`, so the returned response
            // shows the counts whether or not the status is updated below.
            result.put("matched", matching.retry(token, candidates, false));
            domain.perform(token, "inventory", true, (data, admin, access) -> {
                JSONObject merge = E2eeSeriesMerge.merge(domain, data, admin, access, null);
                result.put("duplicates_merged", merge.getInt("merged"))
                    .put("merge_conflicts", merge.getJSONArray("conflicts").length());
                String completedKey = "inventory_status_" + sourceId;
                String current = E2eeInventoryValues.canonical(
                    E2eeDomain.value(data, completedKey, JSONObject.NULL));
                // If the status no longer equals the snapshot, it is left unchanged instead of
                // being replaced with this run's result.
                if (!expected.equals(current)) return Json.ok();
                // Claims the settings row in `access` before writing the completed status.
                access.guard("settings", List.of(data.household, completedKey));
                data.put("settings", Map.of("household_id", data.household,
                    "setting_key", completedKey, "setting_value", E2eeInventoryValues.canonical(result)));
                return Json.ok();
            });
        }
        return response;
    }
}
