/*
 * Merges matched series items that share a TMDB id into one keeper item and repoints their
 * references to it. merge groups candidate rows by tmdb_id, picks a keeper, and checks state
 * tables, profile permissions, extra item columns, settings and metadata for conflicts. Any
 * conflict leaves that whole group untouched. For a clean group it first appends a before-merge
 * journal asset to reads.replacementAssets, then rewrites reference and file rows to the keeper,
 * deletes the duplicates, and updates the keeper row and collection headers.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deterministic series duplicate merging and reference remapping. */
final class E2eeSeriesMerge {
    /**
     * Tables whose rows point at an item through item_id; they are compared across the group
     * before merging and copied to the keeper afterwards.
     */
    private static final List<String> REFS = List.of("item_state", "item_access", "home_dismissals", "season_playback_settings");
    /**
     * Item columns that may differ between duplicates; any other column must equal the keeper's
     * value or the group is a conflict.
     */
    private static final Set<String> KNOWN = Set.of("household_id", "id", "kind", "parsed_title", "parsed_year", "title", "sort_title", "tmdb_id", "matched", "metadata", "added_at", "updated_at");

    /**
     * Parses an added_at value as a decimal number; null or unparseable text counts as zero, so
     * "abc" orders before "1700000000".
     */
    private static BigDecimal stamp(String value) { try { return new BigDecimal(value); } catch (Exception ignored) { return BigDecimal.ZERO; } }
    /**
     * Rows of table whose key column equals value; equals is called on value, so it must not be
     * null.
     */
    private static List<E2eeLibraryData.Row> rows(E2eeLibraryData data, String table, String key, String value) throws IOException { return data.rows(table).stream().filter(r -> value.equals(r.get(key))).toList(); }
    private static JSONArray json(List<E2eeLibraryData.Row> rows) throws Exception { JSONArray a = new JSONArray(); for (E2eeLibraryData.Row r : rows) a.put(r.fields()); return a; }

    /**
     * Null, JSON null, the empty string and an empty array count as absent; an empty JSONObject
     * does not.
     */
    private static boolean empty(Object v) { return v == null || v == JSONObject.NULL || v.equals("") || (v instanceof JSONArray a && a.length() == 0); }

    /**
     * Merges src into target in place: absent or empty target keys take the source value. It keeps
     * filling after a disagreement and only reports it through the false result. Nested
     * private_overrides merge recursively, catalog_ref objects must agree on provider, media_type,
     * provider_id and language, and other keys must be canonically equal unless the source value
     * is empty.
     */
    private static boolean fill(JSONObject target, JSONObject src) throws Exception {
        boolean ok = true;
        Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object s = src.get(k), t = target.opt(k);
            if (!target.has(k) || empty(t)) { target.put(k, s); continue; }
            if (k.equals("private_overrides") && t instanceof JSONObject ti && s instanceof JSONObject si) { ok &= fill(ti, si); continue; }
            if (k.equals("catalog_ref") && t instanceof JSONObject ti && s instanceof JSONObject si) { for (String f : List.of("provider", "media_type", "provider_id", "language")) ok &= Objects.equals(ti.opt(f), si.opt(f)); continue; }
            if (!empty(s) && !E2eeInventoryValues.canonical(new JSONArray().put(t)).equals(E2eeInventoryValues.canonical(new JSONArray().put(s)))) ok = false;
        }
        return ok;
    }

    /**
     * Reports whether any id occurs as a substring of a string, of an object key or value, or of
     * an array element, searching nested values recursively; numbers and other values never match.
     */
    private static boolean contains(Object v, Set<String> ids) throws Exception {
        if (v instanceof String s) for (String id : ids) if (s.contains(id)) return true;
        if (v instanceof JSONObject o) { Iterator<String> it = o.keys(); while (it.hasNext()) { String k = it.next(); if (contains(k, ids) || contains(o.get(k), ids)) return true; } }
        else if (v instanceof JSONArray a) for (int i = 0; i < a.length(); i++) if (contains(a.get(i), ids)) return true;
        return false;
    }

    /**
     * True when the item id equals the first 32 characters of the digest of some attached file's
     * source_id joined by "|" to the lower-cased parsed_title; an item without files is never
     * canonical.
     */
    private static boolean canonical(E2eeLibraryData data, E2eeLibraryData.Row item) throws Exception {
        for (E2eeLibraryData.Row f : rows(data, "files", "item_id", item.get("id"))) {
            String legacy = E2eeLocalStore.digest((f.get("source_id") + "|" + item.get("parsed_title").toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
            if (item.get("id").equals(legacy)) return true;
        }
        return false;
    }

    /**
     * Returns merged (duplicate items removed), conflicts (sorted id arrays of skipped groups) and
     * mapping (removed id to keeper id). A non-null tmdbId limits the run to that single group.
     */
    static JSONObject merge(E2eeDomain domain, E2eeLibraryData data, E2eeLibraryData.Row admin, E2eeDomain.Reads reads, String tmdbId) throws Exception {
        Map<String, List<E2eeLibraryData.Row>> groups = new TreeMap<>();
        // Only matched series with a positive integer tmdb_id without leading zeros qualify, so
        // "603" does but "0603" does not; the TreeMap visits groups in tmdb_id string order.
        for (E2eeLibraryData.Row item : data.rows("items")) if ("series".equals(item.get("kind")) && "1".equals(item.get("matched")) && item.get("tmdb_id") != null && item.get("tmdb_id").matches("[1-9][0-9]*") && (tmdbId == null || tmdbId.equals(item.get("tmdb_id")))) groups.computeIfAbsent(item.get("tmdb_id"), k -> new ArrayList<>()).add(item);
        JSONArray conflicts = new JSONArray(); JSONObject mapping = new JSONObject(); int merged = 0;
        for (List<E2eeLibraryData.Row> group : groups.values()) {
            if (group.size() < 2) continue;
            // The read tables are recorded even for groups that later turn out to conflict.
            reads.tables.addAll(Set.of("items", "files", "profiles", "settings", "file_state", "item_state", "item_access", "home_dismissals", "season_playback_settings"));
            group.sort(Comparator.comparing(r -> r.get("id")));
            E2eeLibraryData.Row keeper = group.get(0);
            for (E2eeLibraryData.Row candidate : group) {
                boolean candidateCanonical = canonical(data, candidate), keeperCanonical = canonical(data, keeper);
                int candidateFiles = rows(data, "files", "item_id", candidate.get("id")).size(), keeperFiles = rows(data, "files", "item_id", keeper.get("id")).size();
                // Keeper preference is a canonical id, then more files, then a strictly earlier
                // added_at; full ties leave the lower id from the sort in place. Example: neither
                // canonical, a has 2 files and b has 3, so b wins.
                if ((candidateCanonical && !keeperCanonical) || (candidateCanonical == keeperCanonical && (candidateFiles > keeperFiles || (candidateFiles == keeperFiles && stamp(candidate.get("added_at")).compareTo(stamp(keeper.get("added_at"))) < 0)))) keeper = candidate;
            }
            String keepId = keeper.get("id");
            Set<String> ids = new TreeSet<>(); group.forEach(r -> ids.add(r.get("id")));
            boolean conflict = false; JSONObject beforeState = new JSONObject();
            // Each member's rows in each table, rewritten to the keeper id and sorted, must match
            // every other member's; a row that one member has and another lacks is a conflict.
            for (String table : REFS) {
                JSONArray stateRows = new JSONArray(); List<String> expected = null;
                for (E2eeLibraryData.Row r : group) {
                    List<String> values = new ArrayList<>();
                    for (E2eeLibraryData.Row stateRow : rows(data, table, "item_id", r.get("id"))) { stateRows.put(stateRow.fields()); values.add(E2eeJson.canonical(stateRow.fields().put("item_id", keepId))); }
                    Collections.sort(values); if (expected == null) expected = values; else if (!expected.equals(values)) conflict = true;
                } beforeState.put(table, stateRows);
            }
            // Each profile must be permitted either every group member or none.
            for (E2eeLibraryData.Row prof : data.rows("profiles")) { boolean first = E2eeProfiles.permitted(data, prof, keeper); for (E2eeLibraryData.Row r : group) if (first != E2eeProfiles.permitted(data, prof, r)) conflict = true; }
            for (E2eeLibraryData.Row r : group) for (String c : data.columns("items")) if (!KNOWN.contains(c) && !Objects.equals(r.get(c), keeper.get(c))) conflict = true;
            // Non-header settings that mention a group id, as raw text or inside the value parsed
            // as JSON, block the merge because they are not rewritten; values that fail to parse
            // are checked as text only.
            for (E2eeLibraryData.Row s : data.rows("settings")) if (!"collection_headers".equals(s.get("setting_key"))) { String raw = s.get("setting_value"); if (contains(raw, ids)) conflict = true; try { if (contains(E2eeJson.object("{\"v\":" + raw + "}", 67108864).get("v"), ids)) conflict = true; } catch (IOException ignored) {} }
            // The keeper's metadata is filled from the other members in id order, and this merged
            // object is stored on the keeper below.
            JSONObject metadata = E2eeJson.object(keeper.get("metadata"), 67108864);
            for (E2eeLibraryData.Row r : group) if (!keepId.equals(r.get("id")) && !fill(metadata, E2eeJson.object(r.get("metadata"), 67108864))) conflict = true;
            // A conflict skips every write for the group and reports its sorted ids.
            if (conflict) { conflicts.put(new JSONArray(ids)); continue; }
            List<E2eeLibraryData.Row> allFiles = new ArrayList<>(), allStates = new ArrayList<>();
            for (String id : ids) allFiles.addAll(rows(data, "files", "item_id", id));
            for (E2eeLibraryData.Row f : allFiles) allStates.addAll(rows(data, "file_state", "file_id", f.get("id")));
            // The journal holds items, files, reference rows and file_state rows as they were, so
            // it is built before any of the writes below.
            JSONObject journal = Json.object("format", 1, "event", "before_series_merge", "household_id", data.household, "admin_profile_id", admin.get("id"), "items", json(group), "files", json(allFiles), "state", beforeState, "file_state", json(allStates), "created_at", domain.now(), "target_id", keepId);
            // Starts from earlier replacement assets, so journals from several groups in one run
            // accumulate.
            String journalId = E2eeObjects.id(); List<E2eeAssets.Asset> assets = new ArrayList<>(reads.replacementAssets == null ? domain.assets() : reads.replacementAssets); assets.add(new E2eeAssets.Asset(journalId, "repair_journal", "series-merge/" + journalId + ".json", "application/json", E2eeSnapshot.bytes(journal))); reads.replacementAssets = assets;
            // Reference rows are copied with item_id set to the keeper before the duplicates' rows
            // are deleted below.
            for (String table : REFS) for (E2eeLibraryData.Row old : group) for (E2eeLibraryData.Row source : rows(data, table, "item_id", old.get("id"))) { Map<String, String> values = E2eeHistory.fields(source, data, table); values.put("item_id", keepId); data.put(table, values); }
            for (E2eeLibraryData.Row file : allFiles) data.put("files", Map.of("household_id", data.household, "id", file.get("id"), "item_id", keepId));
            // Rows still listed under a duplicate's id are removed, then the duplicate item; each
            // duplicate adds one to merged and one mapping entry.
            for (E2eeLibraryData.Row old : group) if (!keepId.equals(old.get("id"))) { for (String table : REFS) for (E2eeLibraryData.Row ref : rows(data, table, "item_id", old.get("id"))) data.delete(table, ref.key(data.primaryKey(table))); data.delete("items", old.key(data.primaryKey("items"))); mapping.put(old.get("id"), keepId); merged++; }
            // The keeper takes the group's earliest added_at, with unparseable values counting as
            // zero.
            String added = group.stream().min(Comparator.comparing((E2eeLibraryData.Row r) -> stamp(r.get("added_at")))).get().get("added_at");
            // Only household_id, id, metadata, updated_at and added_at are written for the keeper.
            Map<String, String> item = new LinkedHashMap<>(); item.put("household_id", data.household); item.put("id", keepId); item.put("metadata", metadata.toString()); item.put("updated_at", domain.now()); item.put("added_at", added); data.put("items", item);
            Object headerValue = E2eeDomain.value(data, "collection_headers", new JSONObject());
            // Header values naming a removed duplicate are redirected to the keeper, and the
            // setting is written back only if one changed.
            if (headerValue instanceof JSONObject headers) { boolean changed = false; Iterator<String> it = headers.keys(); while (it.hasNext()) { String k = it.next(); Object v = headers.opt(k); if (v instanceof String s && ids.contains(s) && !s.equals(keepId)) { headers.put(k, keepId); changed = true; } } if (changed) E2eeDomain.setting(data, "collection_headers", headers); }
        }
        return Json.object("merged", merged, "conflicts", conflicts, "mapping", mapping);
    }
}
