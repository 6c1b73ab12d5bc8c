/*
 * Keeps per-profile playback progress tied to a file's source and normalized path, so it can be
 * put back onto file and item state rows even when the file row's id changes. archive copies a
 * file's current file_state and item_state for each profile into file_state_history and records a
 * checkpoint. restore later finds history rows with the same source_id and path hash and merges
 * them into the file's current rows. Both directions merge rather than overwrite: durations take
 * the maximum, timestamps the latest value, and position and watched move together with the newer
 * last_played_at.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class E2eeHistory {
    private E2eeHistory() {}

    /**
     * Copies the table's columns from the row in column order, so data.put receives every column
     * the table declares.
     */
    static Map<String, String> fields(E2eeLibraryData.Row row, E2eeLibraryData data, String table) throws IOException {
        var values = new LinkedHashMap<String, String>();
        for (String column : data.columns(table)) values.put(column, row.get(column));
        return values;
    }

    /**
     * Builds an empty row: household_id comes from the data set, the five counter and flag columns
     * start at "0", and every other column is null.
     */
    static Map<String, String> fresh(E2eeLibraryData data, String table) throws IOException {
        var values = new LinkedHashMap<String, String>();
        for (String column : data.columns(table)) {
            values.put(column, column.equals("household_id") ? data.household
                    : Set.of("position_ms", "duration_ms", "watched", "favorite", "item_watched").contains(column)
                    ? "0" : null);
        }
        return values;
    }

    /**
     * A null value counts as zero, so missing numbers take part in comparisons; a non-numeric
     * string makes the BigDecimal constructor throw NumberFormatException.
     */
    static BigDecimal number(String value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /**
     * Compares numerically but returns a plain decimal string, e.g. maximum("1500", null) gives
     * "1500" and maximum(null, null) gives "0".
     */
    static String maximum(String left, String right) {
        return number(left).max(number(right)).toPlainString();
    }

    /**
     * Keeps the current string unless the candidate is strictly larger, so ties and null
     * candidates leave current unchanged; latestRaw(null, "5") gives "5", while latestRaw(null,
     * "0") keeps null.
     */
    static String latestRaw(String current, String candidate) {
        return number(candidate).compareTo(number(current)) > 0 ? candidate : current;
    }

    /**
     * Strips leading and trailing spaces, slashes and backslashes, turns backslashes into slashes
     * and lower-cases, so " Movies\A.mkv/" and "movies/a.mkv" hash the same.
     */
    static String pathHash(String relativePath) throws IOException {
        return E2eeLocalStore.digest(relativePath.replaceAll("^[ /\\\\]+|[ /\\\\]+$", "")
                .replace('\\', '/').toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses a new set, so only item states created within this one call are treated as fresh.
     */
    static int restore(E2eeLibraryData data, E2eeLibraryData.Row file) throws IOException {
        return restore(data, file, new HashSet<>());
    }

    /**
     * The caller-supplied set lets several restore calls share one notion of "created during this
     * restore", e.g. for several files of the same item. Returns how many history rows were
     * applied.
     */
    static int restore(E2eeLibraryData data, E2eeLibraryData.Row file, Set<List<String>> freshItemStates)
            throws IOException {
        String hash = pathHash(file.get("relative_path"));
        int count = 0;
        for (var history : data.rows("file_state_history")) {
            // Only history rows with the same source and normalized path are applied; other rows
            // are skipped.
            if (!file.get("source_id").equals(history.get("source_id")) || !hash.equals(history.get("path_hash"))) continue;
            String profile = history.get("profile_id");
            // History of profiles that no longer exist is skipped.
            if (data.find("profiles", List.of(data.household, profile)) == null) continue;

            // Rows are keyed by household, profile and the file's current id, so history keyed by
            // path lands on whatever id the file has now.
            var fileKey = List.of(data.household, profile, file.get("id"));
            var fileState = data.find("file_state", fileKey);
            var values = fileState == null ? fresh(data, "file_state") : fields(fileState, data, "file_state");
            values.put("profile_id", profile);
            values.put("file_id", file.get("id"));
            // Newer playback wins as a whole instead of mixing positions and watched flags.
            if (fileState == null || number(history.get("last_played_at")).compareTo(number(fileState.get("last_played_at"))) > 0) {
                values.put("position_ms", history.get("position_ms"));
                values.put("watched", history.get("watched"));
            }
            values.put("duration_ms", maximum(values.get("duration_ms"), history.get("duration_ms")));
            values.put("last_played_at", latestRaw(values.get("last_played_at"), history.get("last_played_at")));
            data.put("file_state", values);

            var itemKey = List.of(data.household, profile, file.get("item_id"));
            var itemState = data.find("item_state", itemKey);
            var item = itemState == null ? fresh(data, "item_state") : fields(itemState, data, "item_state");
            item.put("profile_id", profile);
            item.put("item_id", file.get("item_id"));
            // The key is remembered before the put, so later history rows for the same item still
            // count as fresh even though find now returns a row.
            if (itemState == null) freshItemStates.add(itemKey);
            // Favorite and watched flags are restored only into item states created during this restore.
            if (freshItemStates.contains(itemKey)) {
                item.put("favorite", maximum(item.get("favorite"), history.get("favorite")));
                item.put("watched", maximum(item.get("watched"), history.get("item_watched")));
            }
            // The item's last played time is merged whether or not the item state is fresh.
            item.put("last_played_at", latestRaw(item.get("last_played_at"), history.get("item_last_played_at")));
            data.put("item_state", item);
            count++;
        }
        return count;
    }

    /**
     * Linear scan that returns the first row whose listed columns equal the criteria values, null
     * included via Objects.equals. Empty criteria match the first row. Returns null when nothing
     * matches.
     */
    static E2eeLibraryData.Row find(E2eeLibraryData data, String table, Map<String, String> criteria) throws IOException {
        for (var row : data.rows(table)) {
            boolean matches = true;
            for (var entry : criteria.entrySet()) matches = matches && Objects.equals(row.get(entry.getKey()), entry.getValue());
            if (matches) return row;
        }
        return null;
    }

    static void checkpoint(E2eeLibraryData data, Map<String, String> identity, String eventKind,
            String capturedAt, boolean stateMarker) throws IOException {
        // Divides capturedAt by 60 and drops the fraction, e.g. "125" gives "2", so captures
        // within the same 60 units share one checkpoint bucket.
        final String minute = number(capturedAt).divideToIntegralValue(BigDecimal.valueOf(60L))
                .toBigIntegerExact().toString();
        // Map.of rejects null values, so identity must carry profile_id, source_id and path_hash.
        var criteria = Map.of("profile_id", identity.get("profile_id"), "source_id", identity.get("source_id"),
                "path_hash", identity.get("path_hash"), "event_kind", eventKind, "snapshot_minute", minute);
        E2eeLibraryData.Row existing = find(data, "playback_state_checkpoints", criteria);
        // A state marker on an existing bucket only refreshes captured_at and keeps the stored
        // values.
        if (existing != null && stateMarker) {
            var values = fields(existing, data, "playback_state_checkpoints");
            values.put("captured_at", capturedAt);
            data.put("playback_state_checkpoints", values);
            return;
        }
        String id = existing == null ? null : existing.get("id");
        var random = new SecureRandom();
        // An existing row keeps its id. Otherwise a random positive long is drawn and redrawn
        // while that id is already taken. The mask clears the sign bit, and the value > 0 check
        // rejects zero.
        while (id == null || data.find("playback_state_checkpoints", List.of(id)) != null && existing == null) {
            long value = random.nextLong() & Long.MAX_VALUE;
            if (value > 0) id = Long.toString(value);
        }
        var values = fresh(data, "playback_state_checkpoints");
        // Only identity entries that are columns of the checkpoint table are copied; other keys
        // are ignored.
        for (String column : values.keySet()) {
            if (identity.containsKey(column)) values.put(column, identity.get(column));
        }
        values.put("id", id);
        values.put("event_kind", eventKind);
        values.put("snapshot_minute", minute);
        values.put("captured_at", capturedAt);
        // When the bucket already exists, its duration is kept if larger than the new one.
        if (existing != null) values.put("duration_ms", maximum(existing.get("duration_ms"), values.get("duration_ms")));
        data.put("playback_state_checkpoints", values);
    }

    static void archive(E2eeLibraryData data, E2eeLibraryData.Row file, String updatedAt) throws IOException {
        // Archives every profile and records the checkpoints with event kind "state".
        archive(data, file, updatedAt, "state", null);
    }

    /**
     * A non-null checkpointProfileId restricts archiving to that profile. Profiles with neither a
     * file_state nor an item_state for this file are skipped.
     */
    static void archive(E2eeLibraryData data, E2eeLibraryData.Row file, String updatedAt,
            String checkpointEventKind, String checkpointProfileId) throws IOException {
        for (var profile : data.rows("profiles")) {
            if (checkpointProfileId != null && !checkpointProfileId.equals(profile.get("id"))) continue;
            String profileId = profile.get("id");
            var fileState = data.find("file_state", List.of(data.household, profileId, file.get("id")));
            var itemState = data.find("item_state", List.of(data.household, profileId, file.get("item_id")));
            if (fileState == null && itemState == null) continue;

            var values = fresh(data, "file_state_history");
            values.put("profile_id", profileId);
            values.put("source_id", file.get("source_id"));
            values.put("path_hash", pathHash(file.get("relative_path")));
            values.put("relative_path", file.get("relative_path"));
            values.put("updated_at", updatedAt);
            // Without a file_state, these columns keep the defaults from fresh: "0" for position,
            // duration and watched, null for last_played_at.
            if (fileState != null) {
                for (String column : List.of("position_ms", "duration_ms", "watched", "last_played_at")) {
                    values.put(column, fileState.get(column));
                }
            }
            if (itemState != null) {
                values.put("favorite", itemState.get("favorite"));
                values.put("item_watched", itemState.get("watched"));
                values.put("item_last_played_at", itemState.get("last_played_at"));
            }

            var existing = data.find("file_state_history", List.of(data.household, profileId,
                    file.get("source_id"), values.get("path_hash")));
            var archived = new LinkedHashMap<>(values);
            if (existing != null) {
                // Older information cannot replace newer playback.
                if (number(values.get("last_played_at")).compareTo(number(existing.get("last_played_at"))) < 0) {
                    archived.put("position_ms", existing.get("position_ms"));
                    archived.put("watched", existing.get("watched"));
                }
                archived.put("duration_ms", maximum(existing.get("duration_ms"), values.get("duration_ms")));
                // Without an item_state, the stored favorite and item_watched are kept instead of
                // the "0" defaults.
                if (itemState == null) {
                    archived.put("favorite", existing.get("favorite"));
                    archived.put("item_watched", existing.get("item_watched"));
                }
                for (String column : List.of("last_played_at", "item_last_played_at")) {
                    archived.put(column, latestRaw(existing.get(column), values.get(column)));
                }
            }
            data.put("file_state_history", archived);
            // The checkpoint receives the unmerged snapshot, not the merged history row.
            checkpoint(data, values, checkpointEventKind, updatedAt, false);
        }
    }
}
