/*
 * Checks a proposed favorite, watched or progress edit, an intent JSON, against the local library
 * data and rebuilds the changes that edit should produce. derive checks the intent's shape, its
 * guard rows and its item_state and file_state edits. It then rebuilds the state the intent was
 * written against by reverting the intent's changes on a copy, and checks the read-table digests
 * there. The edit is replayed twice: onto that rebuilt copy to confirm the intent's own change
 * list, and onto local data with merges for concurrent edits. archive and the Checkpoints index
 * add history and checkpoint rows to both copies, and mismatches throw E2eeLibraryData.Conflict.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeStateFields {
    /**
     * Guard tables are preconditions: their rows must appear in an intent unchanged, with before
     * equal to after, and derive compares them with local rows.
     */
    private static final Set<String> GUARDS = Set.of("profiles", "items", "files", "item_access");
    private static final Set<String> HISTORY = Set.of("file_state_history", "playback_state_checkpoints");
    /**
     * derive requires an intent to carry exactly these keys, checked through
     * E2eeLibraryData.exact.
     */
    static final Set<String> INTENT_FIELDS = Set.of("id", "action", "actor_profile_id", "reset_generations",
            "changes", "assets", "assets_before", "conflict", "read_tables");

    private E2eeStateFields() {
    }

    /**
     * Rejections in this class go through here, so callers see one IOException subtype for a
     * mismatch.
     */
    private static IOException conflict() {
        return new E2eeLibraryData.Conflict();
    }

    /**
     * Returns a canonical copy, passing a bound of 64 MiB (67,108,864) to canonicalCopy.
     */
    static JSONObject copy(JSONObject value) throws IOException {
        return E2eeJson.canonicalCopy(value, 64 * 1024 * 1024);
    }

    /**
     * digest uses this to hash each row's values, so rows with equal canonical content hash
     * equally.
     */
    static String hash(Object value) throws IOException {
        return E2eeLocalStore.hex(E2eeJson.canonicalDigest(value));
    }

    private static boolean same(Object left, Object right) throws IOException {
        return E2eeJson.sameCanonical(left, right);
    }

    /**
     * Builds the string that names one row throughout the class, the table plus the canonical JSON
     * of its key; it is used for duplicate checks and set comparisons.
     */
    private static String identity(String table, List<String> key) throws IOException {
        return table + ":" + E2eeJson.canonical(new JSONArray(key));
    }

    /**
     * Turns a change's before or after array into an ordered column-to-value map aligned with
     * data.columns(table). A JSON null side stands for an absent row and returns null, a null cell
     * becomes a Java null, and a wrong length or a non-string cell is a conflict.
     */
    private static Map<String, String> fields(E2eeLibraryData data, String table, Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (!(value instanceof JSONArray values) || values.length() != data.columns(table).size()) throw conflict();
        Map<String, String> result = new LinkedHashMap<>();
        List<String> columns = data.columns(table);
        for (int i = 0; i < columns.size(); i++) {
            Object cell = values.get(i);
            if (cell != JSONObject.NULL && !(cell instanceof String)) throw conflict();
            result.put(columns.get(i), cell == JSONObject.NULL ? null : (String) cell);
        }
        return result;
    }

    /**
     * Current local row as a field map, or null when data holds no row under key.
     */
    private static Map<String, String> row(E2eeLibraryData data, String table, List<String> key) throws Exception {
        E2eeLibraryData.Row row = data.find(table, key);
        return row == null ? null : E2eeHistory.fields(row, data, table);
    }

    /**
     * Row that a missing entry is treated as: the table's fresh field values, with the primary-key
     * columns filled from key in order. A key whose length differs from the primary key is a
     * conflict.
     */
    private static Map<String, String> defaults(E2eeLibraryData data, String table, List<String> key) throws Exception {
        Map<String, String> result = E2eeHistory.fresh(data, table);
        List<String> names = data.primaryKey(table);
        if (names.size() != key.size()) throw conflict();
        for (int i = 0; i < names.size(); i++) result.put(names.get(i), key.get(i));
        return result;
    }

    /**
     * Order-independent table fingerprint: each row is hashed, the hashes are sorted and joined by
     * newlines, then digested, so two stores holding the same rows in a different order agree.
     */
    private static String digest(E2eeLibraryData data, String table) throws Exception {
        List<String> hashes = new ArrayList<>();
        for (E2eeLibraryData.Row row : data.rows(table)) hashes.add(hash(row.values()));
        Collections.sort(hashes);
        return E2eeLocalStore.digest(String.join("\n", hashes).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Indexes change objects by identity in a TreeMap so that two lists can be compared key by
     * key; a repeated identity is a conflict.
     */
    private static Map<String, JSONObject> indexed(JSONArray changes) throws Exception {
        Map<String, JSONObject> result = new TreeMap<>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            if (result.put(identity(change.getString("table"),
                    E2eeLibraryData.strings(change.getJSONArray("key"))), change) != null) throw conflict();
        }
        return result;
    }

    /**
     * Natural key of a checkpoint row, apart from its id; two checkpoints for the same profile,
     * source, path, minute and event kind collide here.
     */
    private static Map<String, String> checkpointKey(Map<String, String> row) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String field : List.of("profile_id", "source_id", "path_hash", "snapshot_minute", "event_kind"))
            result.put(field, row.get(field));
        return result;
    }

    /**
     * Converts a timestamp string to its snapshot minute by integral division by 60, so a parsed
     * value of 125 gives "2", as 179 does. Null or negative values are conflicts, and a
     * non-numeric string fails in the BigDecimal constructor.
     */
    private static String minute(String value) throws Exception {
        if (value == null || new BigDecimal(value).signum() < 0) throw conflict();
        return E2eeHistory.number(value).divideToIntegralValue(BigDecimal.valueOf(60)).toBigIntegerExact().toString();
    }

    /**
     * Writes the actor's current playback and item state for file into file_state_history and a
     * playback_state_checkpoints row of updated, and keeps checkpoints in step. idSeed is the id
     * used when no checkpoint for this minute is indexed; with neither, it is a conflict.
     */
    private static void archive(E2eeLibraryData updated, Checkpoints checkpoints, E2eeLibraryData.Row file,
            String actorId, String updatedAt, String idSeed) throws Exception {
        String hash = E2eeHistory.pathHash(file.get("relative_path"));
        // The candidate reads file_state and item_state from updated, so callers must put those
        // rows first, as derive does.
        Map<String, String> candidate = E2eeHistory.fresh(updated, "file_state_history");
        candidate.putAll(Map.of("profile_id", actorId, "source_id", file.get("source_id"),
                "path_hash", hash, "relative_path", file.get("relative_path"), "updated_at", updatedAt));
        E2eeLibraryData.Row playback = updated.find("file_state", List.of(updated.household, actorId, file.get("id")));
        E2eeLibraryData.Row itemState = updated.find("item_state",
                List.of(updated.household, actorId, file.get("item_id")));
        if (playback != null) for (String field : List.of("position_ms", "duration_ms", "watched", "last_played_at"))
            candidate.put(field, playback.get(field));
        if (itemState != null) {
            candidate.put("favorite", itemState.get("favorite"));
            candidate.put("item_watched", itemState.get("watched"));
            candidate.put("item_last_played_at", itemState.get("last_played_at"));
        }
        E2eeLibraryData.Row oldHistory = updated.find("file_state_history",
                List.of(updated.household, actorId, file.get("source_id"), hash));
        // When a history row exists it is merged, not overwritten: duration uses
        // E2eeHistory.maximum, both last-played values use latestRaw, and position and watched
        // follow the side played later.
        Map<String, String> merged = new LinkedHashMap<>(candidate);
        if (oldHistory != null) {
            if (E2eeHistory.number(candidate.get("last_played_at"))
                    .compareTo(E2eeHistory.number(oldHistory.get("last_played_at"))) >= 0) {
                // The incoming playback position wins only with equal-or-newer last-play activity.
            } else {
                // Example: old last_played_at 500 against candidate 400 keeps the old position and
                // watched flag, while duration still takes the maximum.
                merged.put("position_ms", oldHistory.get("position_ms"));
                merged.put("watched", oldHistory.get("watched"));
            }
            merged.put("duration_ms", E2eeHistory.maximum(oldHistory.get("duration_ms"),
                    candidate.get("duration_ms")));
            merged.put("last_played_at", E2eeHistory.latestRaw(oldHistory.get("last_played_at"),
                    candidate.get("last_played_at")));
            merged.put("item_last_played_at", E2eeHistory.latestRaw(oldHistory.get("item_last_played_at"),
                    candidate.get("item_last_played_at")));
        }
        updated.put("file_state_history", merged);
        E2eeLibraryData.Row existing = checkpoints.get(Map.of("profile_id", actorId,
                "source_id", file.get("source_id"), "path_hash", hash, "event_kind", "state",
                "snapshot_minute", minute(updatedAt)));
        // A checkpoint already indexed for this minute keeps its id, so repeated updates within
        // one minute rewrite a single row.
        String checkpointId = existing == null ? idSeed : existing.get("id");
        if (checkpointId == null) throw conflict();
        E2eeLibraryData.Row byId = updated.find("playback_state_checkpoints", List.of(checkpointId));
        // The chosen id must not already belong to a different checkpoint row, or two natural keys
        // would share one id.
        if (byId != null && (existing == null || !byId.get("id").equals(existing.get("id")))) throw conflict();
        Map<String, String> checkpoint = E2eeHistory.fresh(updated, "playback_state_checkpoints");
        // The checkpoint copies from the unmerged candidate, so it records this snapshot rather
        // than the merged history.
        for (String field : checkpoint.keySet()) if (candidate.containsKey(field)) checkpoint.put(field, candidate.get(field));
        checkpoint.putAll(Map.of("id", checkpointId, "event_kind", "state", "snapshot_minute", minute(updatedAt),
                "captured_at", updatedAt));
        if (existing != null) checkpoint.put("duration_ms", E2eeHistory.maximum(existing.get("duration_ms"),
                checkpoint.get("duration_ms")));
        updated.put("playback_state_checkpoints", checkpoint);
        // requireAbsent false replaces the indexed entry for this natural key with the row just
        // written.
        checkpoints.put(updated, updated.find("playback_state_checkpoints", List.of(checkpointId)), false);
    }

    /**
     * Returns a copy of intent whose changes are the edits as applied locally, with conflict set
     * to false and read_tables holding local digests; any mismatch throws a conflict.
     */
    static JSONObject derive(E2eeLibraryData data, JSONObject intent) throws Exception {
        E2eeLibraryData.exact(intent, INTENT_FIELDS);
        String action = E2eeJson.string(intent, "action");
        String actor = E2eeJson.string(intent, "actor_profile_id");
        // Only the three actions pass; assets must be null, conflict a boolean, id 32 lowercase
        // hex characters and assets_before 64.
        if (!Set.of("favorite", "watched", "progress").contains(action) || !intent.isNull("assets")
                || !(intent.opt("conflict") instanceof Boolean) || !E2eeJson.string(intent, "id").matches("[0-9a-f]{32}")
                || !E2eeJson.string(intent, "assets_before").matches("[0-9a-f]{64}")) throw conflict();
        // reset_generations must name only the actor, with the generation that local data holds
        // for that actor, so an intent made before a reset is rejected.
        E2eeLibraryData.exact(intent.getJSONObject("reset_generations"), Set.of(actor));
        if (!data.resetGeneration(actor).equals(E2eeJson.string(intent.getJSONObject("reset_generations"), actor)))
            throw conflict();

        List<Change> changes = new ArrayList<>();
        Set<String> changedIdentities = new HashSet<>();
        Map<String, Change> byIdentity = new HashMap<>();
        Map<Map<String, String>, Change> checkpointChanges = new HashMap<>();
        JSONArray rawChanges = intent.getJSONArray("changes");
        Map<String, JSONObject> rawGuards = new HashMap<>();
        for (int i = 0; i < rawChanges.length(); i++) {
            JSONObject raw = rawChanges.getJSONObject(i);
            E2eeLibraryData.exact(raw, Set.of("table", "key", "before", "after"));
            String table = raw.getString("table");
            List<String> key = E2eeLibraryData.strings(raw.getJSONArray("key"));
            // Allowed tables are the guards, the two history tables and three state tables; any
            // other is a conflict.
            if (!GUARDS.contains(table) && !HISTORY.contains(table)
                    && !Set.of("item_state", "file_state", "home_dismissals").contains(table)) throw conflict();
            Change change = new Change(table, key, fields(data, table, raw.get("before")),
                    fields(data, table, raw.get("after")), copy(raw), identity(table, key));
            // Each row may appear once per intent.
            if (!changedIdentities.add(change.identity())) throw conflict();
            changes.add(change);
            byIdentity.put(change.identity(), change);
            if (table.equals("playback_state_checkpoints")) {
                // Checkpoint changes must leave a row, and no two may share a natural key, because
                // checkpointChanges is looked up by that key for each file later.
                if (change.after == null || checkpointChanges.put(checkpointKey(change.after), change) != null)
                    throw conflict();
            }
            // Both sides of every change must belong to this household and hold the change's own
            // key in their primary-key columns. Where a side has profile_id, it must be the actor.
            for (Map<String, String> side : Arrays.asList(change.before, change.after)) {
                if (side == null) continue;
                if (!Objects.equals(data.household, side.get("household_id"))) throw conflict();
                if (!key.equals(data.primaryKey(table).stream().map(side::get).collect(Collectors.toList())))
                    throw conflict();
                if (side.containsKey("profile_id") && !actor.equals(side.get("profile_id"))) throw conflict();
            }
            if (GUARDS.contains(table)) {
                if (!Objects.equals(change.before, change.after)) throw conflict();
                Map<String, String> localCurrent = row(data, table, key);
                JSONObject guard = copy(raw);
                // A guard that no longer matches local data is a conflict, except for items and
                // files, whose guard copy is passed to E2eeImageRebase.originalGuard.
                if (!Objects.equals(localCurrent, change.before)) {
                    // Only items and files may differ locally; their guard is rebased instead of rejected.
                    if (!Set.of("items", "files").contains(table)) throw conflict();
                    E2eeImageRebase.originalGuard(data, guard);
                }
                // Below, only the keys of rawGuards are read, to check that the required guards
                // are present.
                rawGuards.put(change.identity(), guard);
            }
        }
        List<Change> itemStates = changes.stream().filter(change -> change.table.equals("item_state"))
                .collect(Collectors.toList());
        // Exactly one item_state change with an after row drives the whole edit; its item_id picks
        // the guards and files checked next.
        if (itemStates.size() != 1) throw conflict();
        Change itemChange = itemStates.get(0);
        if (itemChange.after == null) throw conflict();
        String itemId = itemChange.after.get("item_id");
        List<String> itemAccessKey = List.of(data.household, actor, itemId);
        Set<String> requiredChanged = new HashSet<>(List.of(identity("profiles", List.of(data.household, actor)),
                identity("items", List.of(data.household, itemId)), identity("item_access", itemAccessKey)));
        // The profile, item and item_access rows for this actor and item must each be present as
        // guards.
        if (!rawGuards.keySet().containsAll(requiredChanged)) throw conflict();
        for (String guardTable : List.of("profiles", "items")) {
            Change guard = byIdentity.get(identity(guardTable,
                    List.of(data.household, guardTable.equals("profiles") ? actor : itemId)));
            // Profile and item guards must describe a row that exists both in the intent and
            // locally.
            if (guard.before == null || data.find(guardTable, guard.key) == null) throw conflict();
        }

        Map<String, String> previousItem = itemChange.before == null
                ? defaults(data, "item_state", itemAccessKey) : itemChange.before;
        // actionField is the only item_state column the edit may change: favorite or watched by
        // name, last_played_at for progress.
        String actionField = action.equals("progress") ? "last_played_at" : action;
        // Compared with its before row, or with the defaults when the row is new, the intent's
        // item_state may differ only in actionField.
        for (String field : previousItem.keySet()) if (!field.equals(actionField)
                && !Objects.equals(previousItem.get(field), itemChange.after.get(field))) throw conflict();
        if (!action.equals("progress") && !"0".equals(itemChange.after.get(actionField))
                && !"1".equals(itemChange.after.get(actionField))) throw conflict();
        Map<String, String> currentItem = row(data, "item_state", itemAccessKey);
        // A before row that local data lacks means the intent rests on state this store never had.
        if (currentItem == null && itemChange.before != null) throw conflict();
        Map<String, String> mergeBase = currentItem == null
                ? defaults(data, "item_state", itemAccessKey) : currentItem;
        // Fields the action does not own may have drifted through other edits and are kept:
        // favorite ignores watched and last_played_at, progress ignores favorite and watched, and
        // watched ignores favorite. The remaining non-action fields must still match the intent's
        // previous values.
        Set<String> ignoredItemFields = action.equals("favorite")
                ? Set.of("watched", "last_played_at")
                : action.equals("progress") ? Set.of("favorite", "watched") : Set.of("favorite");
        for (String field : previousItem.keySet()) if (!ignoredItemFields.contains(field) && !field.equals(actionField)
                && !Objects.equals(previousItem.get(field), mergeBase.get(field))) throw conflict();
        // For favorite and watched, the local flag must equal either the old or the new value; a
        // third value means a competing edit.
        if (!action.equals("progress") && !Objects.equals(mergeBase.get(actionField), previousItem.get(actionField))
                && !Objects.equals(mergeBase.get(actionField), itemChange.after.get(actionField))) throw conflict();
        // Starts from the local row so that drifted fields survive. Example: for progress, a local
        // last_played_at of 200 against an incoming 150 keeps 200, while favorite and watched take
        // the incoming value.
        Map<String, String> updatedItem = new LinkedHashMap<>(mergeBase);
        // Numeric comparison keeps the newer of the local and incoming last-played values.
        updatedItem.put(actionField,
                action.equals("progress")
                        && E2eeHistory.number(mergeBase.get(actionField))
                        .compareTo(E2eeHistory.number(itemChange.after.get(actionField))) >= 0
                        && mergeBase.get(actionField) != null
                ? mergeBase.get(actionField) : itemChange.after.get(actionField));

        JSONObject readTables = intent.getJSONObject("read_tables");
        Set<String> readNames = new HashSet<>();
        readTables.keys().forEachRemaining(readNames::add);
        // A favorite intent may read files or nothing, watched must read exactly files, and
        // progress must read nothing.
        boolean knownFavoriteReadSet = action.equals("favorite")
                && readNames.equals(Set.of("files"));
        if (!readNames.equals(!action.equals("watched") && !knownFavoriteReadSet ? Set.of() : Set.of("files")))
            throw conflict();
        Map<String, E2eeLibraryData.Row> files = new LinkedHashMap<>();
        // For progress, each files change must be an existing local file of this item, listed
        // once. Exactly one is allowed, and it becomes required.
        if (action.equals("progress")) for (Change change : changes) if (change.table.equals("files")) {
            E2eeLibraryData.Row file = data.find("files", change.key);
            if (file == null || !itemId.equals(file.get("item_id")) || files.put(file.get("id"), file) != null)
                throw conflict();
            requiredChanged.add(change.identity());
        }
        if (action.equals("progress") && files.size() != 1) throw conflict();
        // watched, and favorite with a files read, cover every local file of the item, so each of
        // those files needs a file_state entry.
        if (action.equals("watched") || knownFavoriteReadSet) for (E2eeLibraryData.Row file : data.rows("files"))
            if (itemId.equals(file.get("item_id"))) files.put(file.get("id"), file);
        if (!action.equals("favorite") || knownFavoriteReadSet) {
            requiredChanged.add(itemChange.identity());
            for (String fileId : files.keySet()) requiredChanged.add(identity("file_state",
                    List.of(data.household, actor, fileId)));
        }
        // The intent's changes must be exactly the required rows plus the rows it really modifies.
        // An unchanged row that isn't required is a conflict, and so is a missing required one.
        Set<String> allowedChanged = new HashSet<>();
        for (Change change : changes) if (!Objects.equals(change.before, change.after)) allowedChanged.add(change.identity());
        Set<String> expectedChanged = new HashSet<>(requiredChanged);
        expectedChanged.addAll(allowedChanged);
        if (!changedIdentities.equals(expectedChanged)) throw conflict();

        // previous rebuilds the state the intent was written against by reverting each change to
        // its before row.
        E2eeLibraryData previous = data.copy();
        Checkpoints previousCheckpoints = checkpointChanges.isEmpty() ? null : new Checkpoints(data);
        // A new checkpoint in the intent takes the place of any local checkpoint with the same
        // natural key, so that local row is removed from previous too. previousCheckpoints is
        // non-null here because this loop acts only on entries of checkpointChanges.
        for (Change change : changes) if (change.table.equals("playback_state_checkpoints") && change.before == null) {
            E2eeLibraryData.Row duplicate = previousCheckpoints.get(checkpointKey(change.after));
            if (duplicate != null) previous.delete(change.table, List.of(duplicate.get("id")));
        }
        for (Change change : changes) {
            if (change.before == null) previous.delete(change.table, change.key);
            else previous.put(change.table, change.before);
        }
        // The read tables must hash, in previous, to the digests the intent recorded.
        for (String table : readNames) if (!digest(previous, table).equals(readTables.getString(table)))
            throw conflict();

        // stored replays the intent's item_state after row on previous, while full applies the
        // merged updatedItem to local data; both advance in step below.
        E2eeLibraryData stored = previous.copy();
        stored.put("item_state", itemChange.after);
        E2eeLibraryData full = data.copy();
        full.put("item_state", updatedItem);
        // projectionChanged tracks whether the local view changes, and it gates archiving into
        // full.
        boolean projectionChanged = !Objects.equals(currentItem, updatedItem);
        for (Change change : changes) {
            boolean connectionProjectionChanged;
            if (change.table.equals("file_state")) {
                // key.get(2) is the file id in a file_state key, and it must be one of the files
                // selected above.
                if (!files.containsKey(change.key.get(2))) throw conflict();
                // Favorite leaves playback alone, so its file_state entries must be unchanged.
                if (action.equals("favorite")) {
                    if (!Objects.equals(change.before, change.after)) throw conflict();
                    continue;
                }
                if (change.after == null) throw conflict();
                Map<String, String> basePlayback = change.before == null
                        ? defaults(previous, change.table, change.key) : change.before;
                // For watched the after row is fully determined: the base row with the item's
                // watched flag, and position reset when unwatching. Example: base position 3000
                // with watched set to 0 expects position_ms 0.
                if (action.equals("watched")) {
                    Map<String, String> expected = new LinkedHashMap<>(basePlayback);
                    expected.put("watched", itemChange.after.get("watched"));
                    if (expected.get("watched").equals("0")) expected.put("position_ms", "0");
                    if (!expected.equals(change.after)) throw conflict();
                } else {
                    // For progress only the four playback columns may change, and the file's
                    // last_played_at must equal the item's.
                    for (String field : basePlayback.keySet()) if (!Set.of("position_ms", "duration_ms",
                            "watched", "last_played_at").contains(field)
                            && !Objects.equals(basePlayback.get(field), change.after.get(field))) throw conflict();
                    if (!Objects.equals(itemChange.after.get("last_played_at"),
                            change.after.get("last_played_at"))) throw conflict();
                }
                Map<String, String> localPlayback = row(data, change.table, change.key);
                Map<String, String> updatedPlayback = change.after;
                if (!Objects.equals(localPlayback, change.before) && !Objects.equals(localPlayback, change.after)) {
                    // The row changed concurrently: keep whichever row was played later and mark it
                    // watched only when this edit set the watched flag.
                    if (!action.equals("progress") || localPlayback == null) throw conflict();
                    // Ties keep the local row, since the comparison is strict. Example: local at
                    // 300 and incoming at 250, with this edit moving watched from 0 to 1, keeps
                    // the local position but stores watched 1.
                    Map<String, String> newerPlayback = E2eeHistory.number(change.after.get("last_played_at"))
                            .compareTo(E2eeHistory.number(localPlayback.get("last_played_at"))) > 0
                            ? change.after : localPlayback;
                    boolean explicitWatched = "1".equals(change.after.get("watched"))
                            && (change.before == null || !"1".equals(change.before.get("watched")));
                    Map<String, String> mergedPlayback = new LinkedHashMap<>(newerPlayback);
                    mergedPlayback.put("watched", explicitWatched ? "1" : localPlayback.get("watched"));
                    updatedPlayback = mergedPlayback;
                }
                // stored takes the intent's row as sent, and full takes the possibly merged row.
                stored.put(change.table, change.after);
                full.put(change.table, updatedPlayback);
                projectionChanged |= !Objects.equals(localPlayback, updatedPlayback);
                continue;
            }
            if (change.table.equals("home_dismissals")) {
                // Only progress may touch home_dismissals, and only by deleting this item's
                // dismissal; local data must lack it or hold the same row.
                if (!action.equals("progress") || change.before == null || change.after != null
                        || !itemId.equals(change.before.get("item_id"))) throw conflict();
                Map<String, String> currentDismissal = row(data, change.table, change.key);
                if (currentDismissal != null && !currentDismissal.equals(change.before)) throw conflict();
                stored.delete(change.table, change.key);
                full.delete(change.table, change.key);
                projectionChanged |= currentDismissal != null;
            }
        }
        // Checkpoint indexes are built only when files were selected, which is the only case in
        // which the loop below runs and reads them.
        Checkpoints storedCheckpoints = files.isEmpty() ? null : new Checkpoints(previous);
        Checkpoints archiveStored = files.isEmpty() ? null : new Checkpoints(stored);
        // full gets history only when the edit changes the local view and isn't a favorite.
        Checkpoints archiveFull = files.isEmpty() || action.equals("favorite") || !projectionChanged
                ? null : new Checkpoints(full);
        String updatedAt = null;
        for (E2eeLibraryData.Row file : files.values()) {
            List<String> historyKey = List.of(data.household, actor, file.get("source_id"),
                    E2eeHistory.pathHash(file.get("relative_path")));
            Change historyChange = byIdentity.get(identity("file_state_history", historyKey));
            Map<String, String> history = historyChange == null ? null : historyChange.after;
            // History comes from the intent's history change, or else from previous; without
            // either, the file can't be archived.
            if (history == null) history = row(previous, "file_state_history", historyKey);
            if (history == null) throw conflict();
            String fileUpdatedAt = history.get("updated_at");
            // All files must share one updated_at, which dates their checkpoints.
            if (updatedAt != null && !updatedAt.equals(fileUpdatedAt)) throw conflict();
            Map<String, String> checkpointKey = Map.of("profile_id", actor, "source_id", file.get("source_id"),
                    "path_hash", historyKey.get(3), "event_kind", "state", "snapshot_minute", minute(fileUpdatedAt));
            Change checkpointChange = checkpointChanges.get(checkpointKey);
            String archiveId = null;
            // A checkpoint sent in the intent must be captured at that time and supplies its id;
            // otherwise one in previous for the same minute does. With neither, archive reuses
            // only a checkpoint it finds indexed for that minute and otherwise rejects the null
            // id.
            if (checkpointChange != null) {
                if (!fileUpdatedAt.equals(checkpointChange.after.get("captured_at"))) throw conflict();
                archiveId = checkpointChange.after.get("id");
            }
            if (archiveId == null) {
                E2eeLibraryData.Row oldCheckpoint = storedCheckpoints.get(checkpointKey);
                if (oldCheckpoint != null) archiveId = oldCheckpoint.get("id");
            }
            // Both copies are archived with the same id, so stored and full name the same
            // checkpoint row.
            archive(stored, archiveStored, file, actor, fileUpdatedAt, archiveId);
            if (archiveFull != null) archive(full, archiveFull, file, actor, fileUpdatedAt, archiveId);
            updatedAt = fileUpdatedAt;
        }

        JSONArray applied = new JSONArray();
        // applied holds the intent's raw entries that modify a row.
        for (Change change : changes) if (!Objects.equals(change.before, change.after)) applied.put(change.raw);
        // Re-deriving stored from previous must produce exactly those entries, with the same
        // identities and canonically equal content.
        Map<String, JSONObject> expectedApplied = indexed(stored.changesFrom(previous));
        Map<String, JSONObject> actualApplied = indexed(applied);
        if (!expectedApplied.keySet().equals(actualApplied.keySet())) throw conflict();
        for (String identityName : expectedApplied.keySet()) if (!same(expectedApplied.get(identityName),
                actualApplied.get(identityName))) throw conflict();

        // The result lists how full differs from local data, that is, the changes this store
        // applies.
        JSONArray universal = full.changesFrom(data);
        Set<String> universalIdentities = indexed(universal).keySet();
        // Required rows that didn't change locally are still listed, through data.change with an
        // empty field map and a flag that is true when the row is absent locally.
        for (Change change : changes) if (requiredChanged.contains(change.identity())
                && !universalIdentities.contains(change.identity()))
            universal.put(data.change(change.table, change.key, Map.of(),
                    data.find(change.table, change.key) == null));

        JSONObject result = copy(intent);
        result.put("changes", universal);
        // The derived changes passed every check above, so the result is marked conflict-free.
        result.put("conflict", false);
        JSONObject results = new JSONObject();
        // Digests are recomputed from local data for the same tables the intent read.
        for (String table : readNames) results.put(table, digest(data, table));
        result.put("read_tables", results);
        return result;
    }

    /**
     * One parsed intent entry: table and key, the before and after rows as field maps (null for an
     * absent row), the raw JSON copy and its identity.
     */
    private record Change(String table, List<String> key, Map<String, String> before, Map<String, String> after,
            JSONObject raw, String identity) {
    }

    /**
     * Index of checkpoint rows by natural key, built from one store and updated by archive as it
     * writes.
     */
    private static final class Checkpoints {
        private final Map<Map<String, String>, E2eeLibraryData.Row> rows = new HashMap<>();

        /**
         * A source holding two checkpoints with the same natural key is a conflict.
         */
        Checkpoints(E2eeLibraryData source) throws Exception {
            for (E2eeLibraryData.Row row : source.rows("playback_state_checkpoints")) put(source, row, true);
        }

        E2eeLibraryData.Row get(Map<String, String> key) { return rows.get(key); }

        /**
         * requireAbsent true rejects a second row for a key; false replaces the indexed row.
         */
        void put(E2eeLibraryData source, E2eeLibraryData.Row row, boolean requireAbsent) throws Exception {
            Map<String, String> key = checkpointKey(E2eeHistory.fields(row, source,
                    "playback_state_checkpoints"));
            E2eeLibraryData.Row previous = rows.put(key, row);
            if (requireAbsent && previous != null) throw conflict();
        }

        void remove(Map<String, String> key) { rows.remove(key); }
    }
}
