/*
 * Lists, previews and removes movie entries together with their files. check lists every item with
 * its files and Windows-style paths. preview builds a Selection for one movie, including a
 * revision digest over the item, its files sorted by id, and their sources. remove needs the
 * client to send that revision back, confirm, and name every file id; inside domain.perform it
 * registers read guards, records the rows it deletes in a journal event attached as a replacement
 * asset, clears header references and finally deletes the files and the item. Because of the
 * revision, any change to the item, its files or its sources between preview and remove makes the
 * removal fail.
 */
package de.brirolio.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeFileOperations {
    /**
     * Holds the item, its files sorted by id, its sources keyed by source id in sorted order (null
     * where no source row exists) and the revision digest.
     */
    private record Selection(E2eeLibraryData.Row item, List<E2eeLibraryData.Row> files,
            Map<String, E2eeLibraryData.Row> sources, String revision) {}

    private final E2eeDomain domain;
    E2eeFileOperations(E2eeDomain domain) { this.domain = domain; }

    /**
     * Accepts 1 to 40 letters, digits, '_' or '-'. A null value or any other value throws an
     * IOException. It checks item ids here and alias ids in E2eeFileAliases.
     */
    static String id(String value) throws java.io.IOException {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,40}")) {
            throw new java.io.IOException("Ungültiger Filmeintrag.");
        }
        return value;
    }

    private static JSONObject fields(E2eeLibraryData.Row row) throws org.json.JSONException {
        return row == null ? null : row.fields();
    }

    /**
     * Throws an IOException when the item is absent or is not of kind "movie".
     */
    private static Selection selection(E2eeLibraryData data, String itemId) throws Exception {
        E2eeLibraryData.Row item = data.find("items", List.of(data.household, id(itemId)));
        if (item == null) throw new java.io.IOException("Der Filmeintrag ist nicht mehr vorhanden.");
        if (!item.get("kind").equals("movie")) throw new java.io.IOException("Diese Aktion ist nur für Filme verfügbar.");
        List<E2eeLibraryData.Row> files = new ArrayList<>();
        Map<String, E2eeLibraryData.Row> sources = new TreeMap<>();
        JSONArray fieldList = new JSONArray();
        // Files are picked by item_id and sorted by id, and sources go into a TreeMap, so the
        // order of the hashed JSON does not depend on the order of the rows.
        for (E2eeLibraryData.Row file : data.rows("files")) if (itemId.equals(file.get("item_id"))) files.add(file);
        files.sort(Comparator.comparing(file -> file.get("id")));
        for (E2eeLibraryData.Row file : files) {
            fieldList.put(fields(file));
            // A source id with no row is kept with a null value and is hashed as JSON null.
            sources.put(file.get("source_id"), data.find("sources", List.of(data.household, file.get("source_id"))));
        }
        JSONObject sourceObject = new JSONObject();
        for (Map.Entry<String, E2eeLibraryData.Row> entry : sources.entrySet()) {
            sourceObject.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : fields(entry.getValue()));
        }
        String revision = E2eeLocalStore.digest(E2eeSnapshot.bytes(
                Json.object("item", fields(item), "files", fieldList, "sources", sourceObject)));
        return new Selection(item, files, sources, revision);
    }

    /**
     * The source's windows_path loses its trailing slashes and backslashes, and forward slashes in
     * the relative path become backslashes. For example, root "D:\Filme\" and relative path
     * "A/b.mkv" give "D:\Filme\A\b.mkv". With no source row or an empty root, the relative path is
     * used as it is.
     */
    private static JSONArray paths(List<E2eeLibraryData.Row> files, Map<String, E2eeLibraryData.Row> sources) {
        JSONArray result = new JSONArray();
        for (E2eeLibraryData.Row file : files) {
            E2eeLibraryData.Row source = sources.get(file.get("source_id"));
            String sourcePath = source == null ? "" : source.get("windows_path");
            String relativePath = file.get("relative_path");
            result.put(Json.object("id", file.get("id"), "source_id", file.get("source_id"), "root", sourcePath,
                    "relative_path", relativePath, "source", source == null ? "" : source.get("name"),
                    "path", sourcePath.isEmpty() ? relativePath
                    : sourcePath.replaceAll("[\\\\/]+$", "") + "\\" + relativePath.replace('/', '\\')));
        }
        return result;
    }

    /**
     * Lists all items sorted by title, then by id, each with its files sorted by id. A missing
     * parsed_year becomes JSON null.
     */
    JSONObject check(String token) throws Exception {
        return domain.read(token, true, (data, profile) -> {
            Map<String, E2eeLibraryData.Row> sources = new HashMap<>();
            for (E2eeLibraryData.Row source : data.rows("sources")) sources.put(source.get("id"), source);
            Map<String, List<E2eeLibraryData.Row>> filesByItem = new HashMap<>();
            for (E2eeLibraryData.Row file : data.rows("files")) {
                filesByItem.computeIfAbsent(file.get("item_id"), ignored -> new ArrayList<>()).add(file);
            }
            List<E2eeLibraryData.Row> items = data.rows("items");
            items.sort(Comparator.comparing((E2eeLibraryData.Row item) -> item.get("title"))
                    .thenComparing(item -> item.get("id")));
            JSONArray entries = new JSONArray();
            for (E2eeLibraryData.Row item : items) {
                // An item without files gets an empty list and an empty files array.
                List<E2eeLibraryData.Row> files = filesByItem.getOrDefault(item.get("id"), new ArrayList<>());
                files.sort(Comparator.comparing(file -> file.get("id")));
                entries.put(Json.object("item_id", item.get("id"), "title", item.get("title"),
                        "type", item.get("kind"), "year", item.get("parsed_year") == null ? JSONObject.NULL : E2eeLibraryView.integer(item.get("parsed_year")),
                        "files", paths(files, sources)));
            }
            return Json.object("ok", true, "entries", entries);
        });
    }

    /**
     * The revision returned here is the value that remove requires in its body.
     */
    JSONObject preview(String token, String itemId) throws Exception {
        return domain.read(token, true, (data, profile) -> {
            Selection selected = selection(data, itemId);
            return Json.object("ok", true, "item_id", itemId, "title", selected.item().get("title"),
                    "year", selected.item().get("parsed_year") == null ? JSONObject.NULL : E2eeLibraryView.integer(selected.item().get("parsed_year")),
                    "files", paths(selected.files(), selected.sources()), "revision", selected.revision());
        });
    }

    JSONObject remove(String token, JSONObject body) throws Exception {
        String itemId = id(E2eeJson.string(body, "item_id"));
        String revision = E2eeJson.string(body, "revision");
        // confirmed must be the Boolean true, so the string "true" fails. The revision must be 64
        // lowercase hex characters before any data is read.
        if (!Boolean.TRUE.equals(body.opt("confirmed")) || !revision.matches("[a-f0-9]{64}")) {
            throw new java.io.IOException("Bitte den ausgewählten Filmeintrag zuerst bestätigen.");
        }
        return domain.perform(token, "movie_remove", true, (data, profile, reads) -> {
            Selection selected = selection(data, itemId);
            // A different digest means the item, its files or their sources have changed since the
            // preview.
            if (!selected.revision().equals(revision)) {
                throw new java.io.IOException("Der Eintrag wurde inzwischen geändert. Bitte erneut prüfen.");
            }
            List<String> requestedMissingIds = E2eeLibraryData.strings(body.getJSONArray("missing_file_ids"));
            List<String> selectedFileIds = new ArrayList<>();
            for (E2eeLibraryData.Row file : selected.files()) selectedFileIds.add(file.get("id"));
            // Sorting both lists makes the comparison ignore order: ["b","a"] equals ["a","b"]
            // once sorted. A duplicate or missing id makes the lists differ. An item without files
            // can never be removed here.
            Collections.sort(requestedMissingIds);
            Collections.sort(selectedFileIds);
            if (selectedFileIds.isEmpty() || !requestedMissingIds.equals(selectedFileIds)) {
                throw new java.io.IOException("Nicht alle Dateien wurden als fehlend bestätigt.");
            }
            // Registers guards on every source, on each file's inventory_missing_files row and on
            // the collection_headers setting.
            for (Map.Entry<String, E2eeLibraryData.Row> source : selected.sources().entrySet()) {
                reads.guard("sources", List.of(data.household, source.getKey()));
            }
            for (E2eeLibraryData.Row file : selected.files()) {
                reads.guard("inventory_missing_files", List.of(data.household, file.get("source_id"), file.get("path_hash")));
            }
            reads.guard("settings", List.of(data.household, "collection_headers"));
            // The journal event records the item, files, sources and revision. The loop below adds
            // every row it deletes and the headers setting before any change, so the event holds
            // the state from before the removal.
            JSONObject event = Json.object("format", 1, "event", "before_movie_removal", "created_at", domain.now(),
                    "household_id", data.household, "admin_profile_id", profile.get("id"), "selection",
                    Json.object("item", fields(selected.item()), "files", new JSONArray(), "sources", new JSONObject(),
                            "revision", revision), "state", new JSONObject());
            for (E2eeLibraryData.Row file : selected.files()) event.getJSONObject("selection").getJSONArray("files").put(fields(file));
            for (Map.Entry<String, E2eeLibraryData.Row> source : selected.sources().entrySet()) {
                event.getJSONObject("selection").getJSONObject("sources").put(source.getKey(),
                        source.getValue() == null ? JSONObject.NULL : fields(source.getValue()));
            }
            Set<String> fileIds = new HashSet<>(selectedFileIds);
            // file_state rows match by file_id, inventory_missing_files rows match a selected
            // file's source_id and path_hash, and every other table matches by item_id. Each
            // matching row is copied into the event before it is deleted.
            for (String table : List.of("item_state", "item_access", "home_dismissals", "season_playback_settings",
                    "file_state", "inventory_missing_files")) {
                JSONArray stored = new JSONArray();
                for (E2eeLibraryData.Row row : data.rows(table)) {
                    boolean affected = table.equals("file_state") ? fileIds.contains(row.get("file_id"))
                            : table.equals("inventory_missing_files") ? selected.files().stream().anyMatch(file ->
                            Objects.equals(file.get("source_id"), row.get("source_id")) && Objects.equals(file.get("path_hash"), row.get("path_hash")))
                            : itemId.equals(row.get("item_id"));
                    if (affected) {
                        stored.put(fields(row));
                        data.delete(table, row.key(data.primaryKey(table)));
                    }
                }
                event.getJSONObject("state").put(table, stored);
            }
            // The headers row is stored in the event before it is changed.
            E2eeLibraryData.Row collectionHeaders = data.find("settings", List.of(data.household, "collection_headers"));
            event.getJSONObject("state").put("collection_headers", collectionHeaders == null ? JSONObject.NULL : fields(collectionHeaders));
            if (collectionHeaders != null) {
                Object headersObject = E2eeDomain.value(data, "collection_headers", new JSONObject());
                if (!(headersObject instanceof JSONObject headers)) throw new java.io.IOException("Filmreihen-Einstellungen konnten nicht gelesen werden.");
                List<String> keys = new ArrayList<>();
                headers.keys().forEachRemaining(keys::add);
                boolean changed = false;
                // Removes every header entry whose value is this item id. The keys were copied
                // first, so removing entries does not disturb the loop. The setting is rewritten
                // only if an entry was removed.
                for (String key : keys) if (itemId.equals(headers.optString(key))) { headers.remove(key); changed = true; }
                if (changed) E2eeDomain.setting(data, "collection_headers", headers);
            }
            // The journal becomes one more asset, "movie-removals/<id>.json", added to a copy of
            // the current asset list and handed to reads.replacementAssets.
            List<E2eeAssets.Asset> replacementAssets = new ArrayList<>(domain.assets());
            String repairId = E2eeObjects.id();
            replacementAssets.add(new E2eeAssets.Asset(repairId, "repair_journal",
                    "movie-removals/" + repairId + ".json", "application/json", E2eeSnapshot.bytes(event)));
            reads.replacementAssets = replacementAssets;
            // Files and the item are deleted last, after the event has been built from their rows.
            for (E2eeLibraryData.Row file : selected.files()) data.delete("files", List.of(data.household, file.get("id")));
            data.delete("items", List.of(data.household, itemId));
            return Json.object("ok", true, "item_id", itemId, "removed_files", selected.files().size());
        });
    }
}
