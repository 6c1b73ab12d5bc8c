/*
 * Builds the per-profile JSON library listing from a table snapshot. library() first indexes
 * sources, the acting profile's item and file state, files by item, home dismissals and season
 * offsets, then walks the items sorted by sort title. For each item it filters by the requested id
 * and by visibility, and assembles the result from metadata(), file() and continueFile(). In token
 * mode the actor and visibility come from E2eeProfiles on every call; in snapshot mode a fixed
 * actor row is checked with E2eeProfiles.permitted against the snapshot. The SnapshotCheck hook
 * runs before, during and after the walk, so the caller can abort a listing whose snapshot went
 * stale.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeLibraryView {
    /**
     * Invoked repeatedly inside library(); any IOException it throws aborts the listing. In token
     * mode it stays the no-op default.
     */
    interface SnapshotCheck { void check() throws IOException; }

    private final Supplier<E2eeLibraryData> source;
    private final E2eeProfiles profiles;
    private final Catalog catalog;
    /**
     * Non-null only in snapshot mode, where it selects every snapshot branch in library() in place
     * of the token lookups.
     */
    private E2eeLibraryData.Row snapshotActor;
    private SnapshotCheck snapshotCheck = () -> {};

    E2eeLibraryView(Supplier<E2eeLibraryData> source, E2eeProfiles profiles, Catalog catalog) {
        this.source = source;
        this.profiles = profiles;
        this.catalog = catalog;
    }

    /**
     * Snapshot constructor: profiles is null here, so actor must be non-null, because the token
     * branches in library() would otherwise dereference profiles.
     */
    E2eeLibraryView(E2eeLibraryData data, E2eeLibraryData.Row actor, Catalog catalog,
                    SnapshotCheck check) {
        this(() -> data, null, catalog);
        this.snapshotActor = actor;
        snapshotCheck = check;
    }

    /**
     * Returns one object per visible item, or, when itemId is non-null, zero or one object for
     * that id. overviewOnly trims metadata to summary() and files to their playback fields.
     */
    JSONArray library(String token, String itemId, boolean overviewOnly) throws IOException {
        E2eeLibraryData data = source.get();
        // A null snapshot means no library key has been taken over yet, so nothing can be read.
        if (data == null) throw new IOException("Bitte den Bibliotheksschlüssel übernehmen.");
        snapshotCheck.check();
        E2eeLibraryData.Row actor = snapshotActor != null
                ? snapshotActor : profiles.require(token, false);
        String userId = actor.get("id");
        // On duplicate ids the later row replaces the earlier one, as in every index map built
        // here.
        Map<String, E2eeLibraryData.Row> sources = index(data.rows("sources"), "id");
        // Only rows whose profile_id equals the actor's id are kept, keyed by item_id here and
        // file_id below.
        Map<String, E2eeLibraryData.Row> itemState =
                profileIndex(data.rows("item_state"), userId, "item_id");
        Map<String, E2eeLibraryData.Row> fileState =
                profileIndex(data.rows("file_state"), userId, "file_id");
        Map<String, List<E2eeLibraryData.Row>> filesByItem = new HashMap<>();
        for (E2eeLibraryData.Row row : data.rows("files")) {
            filesByItem.computeIfAbsent(row.get("item_id"), ignored -> new ArrayList<>()).add(row);
        }
        Set<String> dismissed = new HashSet<>();
        for (E2eeLibraryData.Row row : data.rows("home_dismissals")) {
            // The key joins item id and section, e.g. "42|recent", and is matched later for the
            // home_hidden_recent and home_hidden_continue flags.
            if (userId.equals(row.get("profile_id"))) dismissed.add(row.get("item_id") + "|" + row.get("section"));
        }
        Map<String, JSONObject> seasonOffsets = new HashMap<>();
        try {
            // Each item gets an object mapping season to end offset; a malformed offset becomes 0
            // through integer(), and JSON errors turn into E2eeJson.invalid().
            for (E2eeLibraryData.Row row : data.rows("season_playback_settings")) {
                seasonOffsets.computeIfAbsent(row.get("item_id"), ignored -> new JSONObject())
                        .put(row.get("season"), integer(row.get("end_offset_seconds")));
            }
        } catch (org.json.JSONException exception) { throw E2eeJson.invalid(); }
        List<E2eeLibraryData.Row> items = data.rows("items");
        // Null sort titles count as empty, so those items sort first; the comparison ignores case.
        items.sort(Comparator.comparing(item -> text(item.get("sort_title")), String.CASE_INSENSITIVE_ORDER));
        JSONArray output = new JSONArray();
        for (E2eeLibraryData.Row item : items) {
            // Checked once per item so a long listing stops soon after the snapshot becomes
            // invalid.
            snapshotCheck.check();
            String itemIdValue = item.get("id");
            if (itemId != null && !itemIdValue.equals(itemId)) continue;
            // Snapshot mode asks permitted() against the snapshot actor; token mode asks
            // profiles.visible() for the token.
            if (snapshotActor != null
                    ? !E2eeProfiles.permitted(data, snapshotActor, item) : !profiles.visible(token, item)) continue;
            // Preparing a catalog reference may take a while. In token mode the item is read again
            // afterwards and its metadata compared, so an edit made in the meantime fails the call
            // instead of mixing old and new metadata.
            if (itemId != null) {
                // Null or empty metadata parses as "{}"; the 64 * 1024 * 1024 value is the size
                // limit handed to E2eeJson.object.
                JSONObject metadata = E2eeJson.object(text(item.get("metadata")).isEmpty()
                        ? "{}" : item.get("metadata"), 64 * 1024 * 1024);
                JSONObject catalogReference = metadata.optJSONObject("catalog_ref");
                if (catalogReference != null) {
                    catalog.prepare(catalogReference);
                    // In snapshot mode the item is compared with itself, so the check cannot fail;
                    // only token mode re-reads the row through visibleItem().
                    E2eeLibraryData.Row verified = snapshotActor != null
                            ? item : profiles.visibleItem(token, itemIdValue);
                    if (!Objects.equals(item.get("metadata"), verified.get("metadata"))) {
                        throw new IOException("Die Titelangaben wurden inzwischen geändert. Bitte erneut öffnen.");
                    }
                }
            }
            // metadata() parses the stored metadata again and layers catalog data into it.
            JSONObject detail = metadata(item);
            if (overviewOnly) detail = summary(detail);
            List<E2eeLibraryData.Row> rows = new ArrayList<>(filesByItem.getOrDefault(itemIdValue, List.of()));
            // Order is season, episode, then filename; a missing or unparsable season or episode
            // counts as 0, so extras with season 0 precede S1E1.
            rows.sort(Comparator.comparingLong((E2eeLibraryData.Row row) -> integer(row.get("season")))
                    .thenComparingLong(row -> integer(row.get("episode")))
                    .thenComparing(row -> text(row.get("filename")), String.CASE_INSENSITIVE_ORDER));
            JSONArray files = new JSONArray();
            // Starts true only when files exist and is ANDed with each file's flag, so one
            // unwatched file makes the whole item unwatched.
            boolean watched = !rows.isEmpty();
            double lastPlayed = 0;
            for (E2eeLibraryData.Row row : rows) {
                JSONObject file = file(row, fileState.get(row.get("id")), sources, overviewOnly);
                files.put(file);
                watched &= file.optBoolean("watched");
                // Files without a play time contribute 0 through the optDouble default.
                lastPlayed = Math.max(lastPlayed, file.optDouble("last_played_at", 0));
            }
            // Works on the built file objects, so it sees their watched, progress_ms and
            // last_played_at values.
            JSONObject nextFile = continueFile(files, "series".equals(item.get("kind")));
            E2eeLibraryData.Row state = itemState.get(itemIdValue);
            // Items without files take watched from the item-level state alone.
            if (rows.isEmpty()) watched = state != null && E2eeProfiles.flag(state.get("watched"));
            // The item-level play time can raise the maximum from the files but never lower it.
            if (state != null) lastPlayed = Math.max(lastPlayed, decimal(state.get("last_played_at")));
            // First path segment of the first sorted file, e.g. "Show/S01/e1.mkv" gives "Show";
            // items without files fall back to parsed_title.
            String folder = rows.isEmpty() ? item.get("parsed_title") : rows.get(0).get("relative_path").split("/", 2)[0];
            try {
                // Title falls back from the stored title to the metadata title and then to
                // parsed_title.
                detail.put("id", itemIdValue).put("type", item.get("kind"))
                    .put("title", text(item.get("title")).isEmpty()
                            ? detail.optString("title", item.get("parsed_title")) : item.get("title"))
                    .put("sort_title", item.get("sort_title"));
                // A year from metadata wins; otherwise parsed_year is used, where an unparsable
                // value becomes 0.
                if (!detail.has("year")) {
                    detail.put("year", item.get("parsed_year") == null
                            ? org.json.JSONObject.NULL : integer(item.get("parsed_year")));
                }
                // tmdb_id is kept as a BigInteger so large ids are not truncated; a non-numeric
                // value throws NumberFormatException out of library().
                detail.put("tmdb_id", item.get("tmdb_id") == null
                        ? org.json.JSONObject.NULL : new java.math.BigInteger(item.get("tmdb_id")))
                    .put("matched", E2eeProfiles.flag(item.get("matched")))
                    .put("added_at", decimal(item.get("added_at")))
                    .put("updated_at", decimal(item.get("updated_at")))
                    .put("files", files).put("folder", folder)
                    .put("source_id", rows.isEmpty() ? "" : rows.get(0).get("source_id"))
                    .put("parsed_title", item.get("parsed_title"))
                    .put("favorite", state != null && E2eeProfiles.flag(state.get("favorite")))
                    .put("watched", watched)
                    .put("last_played_at", lastPlayed == 0 ? org.json.JSONObject.NULL : lastPlayed)
                    .put("next_file", nextFile == null
                            ? org.json.JSONObject.NULL : nextFile)
                    .put("home_hidden_recent", dismissed.contains(itemIdValue + "|recent"))
                    .put("home_hidden_continue", dismissed.contains(itemIdValue + "|continue"))
                    .put("season_end_offsets", seasonOffsets.containsKey(itemIdValue)
                            ? seasonOffsets.get(itemIdValue) : new JSONArray());
            } catch (org.json.JSONException exception) { throw E2eeJson.invalid(); }
            output.put(detail);
        }
        // Token mode re-checks the session after the walk, so a session ended mid-listing fails
        // the whole call.
        if (snapshotActor == null) {
            profiles.require(token, false);
        }
        snapshotCheck.check();
        return output;
    }

    // Picks the file to resume: the most recently played one if unfinished, otherwise the
    // following episode of a series, otherwise the first started or unwatched file.
    static JSONObject continueFile(JSONArray files, boolean series) {
        int activeIndex = -1;
        double latest = 0;
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            double played = file.optDouble("last_played_at", 0);
            // The >= means that among equal timestamps the later file wins; files with a zero or
            // missing time are never picked.
            if (played > 0 && played >= latest) {
                latest = played;
                activeIndex = index;
            }
        }
        if (activeIndex >= 0) {
            JSONObject active = files.optJSONObject(activeIndex);
            if (!active.optBoolean("watched")) return active;
            if (series) {
                // Episode identity is the "season/episode" pair, e.g. "1/3". The loop skips
                // further files of the same episode and returns the first file with a different
                // pair without checking its watched flag; with no later file, control falls
                // through to the scans below.
                String currentEpisode = active.opt("season") + "/" + active.opt("episode");
                for (int offset = activeIndex + 1; offset < files.length(); offset++) {
                    JSONObject next = files.optJSONObject(offset);
                    if (!currentEpisode.equals(next.opt("season") + "/" + next.opt("episode"))) {
                        return next;
                    }
                }
            }
        }
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            // A file counts as started once its progress exceeds 5000 ms.
            if (file.optLong("progress_ms") > 5000 && !file.optBoolean("watched")) return file;
        }
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            if (!file.optBoolean("watched")) return file;
        }
        // When every file is watched, the first file is returned; an empty array yields null.
        return files.length() > 0 ? files.optJSONObject(0) : null;
    }

    /**
     * Exactly one result is required, so an unknown id and an item hidden from the profile raise
     * the same error.
     */
    JSONObject item(String token, String itemId) throws IOException {
        JSONArray result = library(token, itemId, false);
        if (result.length() != 1) {
            throw new IOException("Dieser Titel ist für dein Profil nicht freigegeben.");
        }
        return result.optJSONObject(0);
    }

    /**
     * Layers metadata from lowest to highest priority: catalog data, stored keys other than
     * catalog_ref and private_overrides, then private_overrides. If the catalog title is "A", the
     * stored title "B" and the override title "C", the result is "C". collections_cleared drops
     * both collection keys after all layers merge, even ones set by overrides.
     */
    JSONObject metadata(E2eeLibraryData.Row item) throws IOException {
        JSONObject stored = E2eeJson.object(text(item.get("metadata")).isEmpty()
                ? "{}" : item.get("metadata"), 64 * 1024 * 1024);
        JSONObject metadata = new JSONObject();
        JSONObject catalogReference = stored.optJSONObject("catalog_ref");
        if (catalogReference != null) {
            JSONObject catalogMetadata = catalog.metadata(catalogReference);
            if (catalogMetadata != null) merge(metadata, catalogMetadata);
        }
        for (java.util.Iterator<String> keys = stored.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!Set.of("catalog_ref", "private_overrides").contains(key)) {
                put(metadata, key, stored.opt(key));
            }
        }
        JSONObject overrides = stored.optJSONObject("private_overrides");
        if (overrides != null) merge(metadata, overrides);
        if (metadata.optBoolean("collections_cleared")) {
            metadata.remove("custom_collection");
            metadata.remove("collection");
        }
        return metadata;
    }

    /**
     * Copies only the listed fields that are present and reduces cast to trimmed names, dropping
     * entries without one; cast is always present, possibly empty.
     */
    private static JSONObject summary(JSONObject metadata) throws IOException {
        JSONObject result = new JSONObject();
        for (String field : List.of("year", "rating", "age_rating", "genres", "poster",
                "backdrop", "overview", "custom_collection", "collection", "total_seasons")) {
            if (metadata.has(field)) put(result, field, metadata.opt(field));
        }
        JSONArray cast = metadata.optJSONArray("cast"), actors = new JSONArray();
        if (cast != null) {
            for (int index = 0; index < cast.length(); index++) {
                JSONObject actor = cast.optJSONObject(index);
                if (actor != null && !actor.optString("name").trim().isEmpty()) {
                    actors.put(Json.object("name", actor.optString("name").trim()));
                }
            }
        }
        put(result, "cast", actors);
        return result;
    }

    /**
     * Progress and duration come from the profile's state row; duration falls back to the file
     * metadata's duration_ms when there is no state or it is 0.
     */
    private static JSONObject file(E2eeLibraryData.Row row, E2eeLibraryData.Row state,
                                   Map<String, E2eeLibraryData.Row> sources, boolean overviewOnly)
            throws IOException {
        JSONObject metadata = E2eeJson.object(text(row.get("metadata")).isEmpty()
                ? "{}" : row.get("metadata"), 64 * 1024 * 1024);
        long progress = state == null ? 0 : integer(state.get("position_ms"));
        long duration = state == null ? 0 : integer(state.get("duration_ms"));
        if (duration == 0) duration = metadata.optLong("duration_ms");
        final JSONObject file = Json.object("id", row.get("id"), "item_id", row.get("item_id"),
                "relative_path", row.get("relative_path"),
                "season", row.get("season") == null ? org.json.JSONObject.NULL : integer(row.get("season")),
                "episode", row.get("episode") == null ? org.json.JSONObject.NULL : integer(row.get("episode")),
                "progress_ms", state == null ? 0 : progress, "duration_ms", duration,
                "watched", state != null && E2eeProfiles.flag(state.get("watched")),
                "last_played_at", state == null || state.get("last_played_at") == null
                        ? org.json.JSONObject.NULL : decimal(state.get("last_played_at")));
        // Overview mode stops before paths, size, mtime and metadata.
        if (overviewOnly) return file;
        E2eeLibraryData.Row source = sources.get(row.get("source_id"));
        String fullPath = row.get("relative_path");
        if (source != null) {
            // Builds a backslash path: trailing slashes are stripped from the source path and
            // forward slashes converted, so "D:\Media\" plus "Show/e1.mkv" gives
            // "D:\Media\Show\e1.mkv". An unknown source keeps the relative path.
            fullPath = source.get("windows_path").replaceAll("[\\\\/]+$", "")
                    + "\\" + fullPath.replace('/', '\\');
        }
        put(file, "source_id", row.get("source_id"));
        put(file, "filename", row.get("filename"));
        put(file, "full_path", fullPath);
        // Size stays a BigInteger; a non-numeric size becomes E2eeJson.invalid().
        try { put(file, "size", new java.math.BigInteger(row.get("size"))); }
        catch (NumberFormatException exception) { throw E2eeJson.invalid(); }
        put(file, "mtime", decimal(row.get("mtime")));
        put(file, "metadata", metadata);
        return file;
    }

    private static Map<String, E2eeLibraryData.Row> index(List<E2eeLibraryData.Row> rows, String key) {
        Map<String, E2eeLibraryData.Row> output = new HashMap<>();
        for (E2eeLibraryData.Row row : rows) output.put(row.get(key), row);
        return output;
    }

    private static Map<String, E2eeLibraryData.Row> profileIndex(
            List<E2eeLibraryData.Row> rows, String userId, String key) {
        Map<String, E2eeLibraryData.Row> output = new HashMap<>();
        for (E2eeLibraryData.Row row : rows) {
            if (userId.equals(row.get("profile_id"))) output.put(row.get(key), row);
        }
        return output;
    }

    private static void merge(JSONObject target, JSONObject source) throws IOException {
        for (java.util.Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next(); put(target, key, source.opt(key));
        }
    }

    static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null or unparsable input becomes 0, so "1.5" yields 0 as well.
     */
    static long integer(String value) {
        if (value == null) return 0;
        try { return Long.parseLong(value); } catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Null, unparsable, NaN and infinite values all become 0.
     */
    static double decimal(String value) {
        try {
            double number = value == null ? 0 : Double.parseDouble(value);
            if (Double.isFinite(number)) return number;
        } catch (NumberFormatException ignored) { }
        return 0;
    }

    /**
     * A null value is stored as JSONObject.NULL so the key stays present in the output.
     */
    private static void put(JSONObject target, String key, Object value) throws IOException {
        try { target.put(key, value == null ? org.json.JSONObject.NULL : value); }
        catch (org.json.JSONException exception) { throw E2eeJson.invalid(); }
    }

    /**
     * prepare() defaults to doing nothing; metadata() may return null, which skips the catalog
     * layer in metadata().
     */
    interface Catalog {
        default void prepare(JSONObject reference) throws IOException { }
        JSONObject metadata(JSONObject reference) throws IOException;
    }
}
