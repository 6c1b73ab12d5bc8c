/*
 * Finds movie files whose names end in " - Remux" before a video extension and renames them
 * without that suffix as a two-step batch. begin scans the library, sets aside conflicting
 * candidates and stores one in-memory Ticket holding the proposed entries, a hash of the library
 * state they depend on, and an expiry. verify and commit check that ticket against the session,
 * the token, the clock and a freshly computed revision hash. commit then rewrites file rows,
 * removes matching missing-file markers, writes an undo journal asset and replaces the revision
 * setting. The entry points are synchronized because they share the single ticket field, so each
 * begin replaces any earlier pending batch.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeMovieRenames {
    /**
     * Caps both the number of accepted entries in begin and the length of the verified array that
     * commit accepts.
     */
    static final int LIMIT = 2000;
    private final E2eeDomain domain;
    /**
     * Holds at most one pending batch per instance: begin overwrites it and commit clears it once
     * perform has returned.
     */
    private Ticket ticket;

    E2eeMovieRenames(E2eeDomain domain) {
        this.domain = domain;
    }

    /**
     * Returns the normalized relative path with " - Remux" removed from the file stem, or null
     * when the path is not such a video file. Backslashes become slashes before normalizing, and
     * the extension test ignores case, so "Films/Heat - Remux.MKV" yields "Films/Heat.MKV".
     */
    static String renamed(String path) throws IOException {
        String normalized = RelocationFiles.relative(path.replace('\\', '/'));
        int dot = normalized.lastIndexOf('.');
        int separator = normalized.lastIndexOf('/');
        // A dot at or before the last slash means the name has no extension of its own, which also
        // covers the case where neither character occurs (-1 against -1).
        if (dot <= separator || !normalized.substring(dot).matches("(?i)\\.(mkv|mp4|avi|mov|m4v|wmv|ts|m2ts)")) {
            return null;
        }
        String stem = normalized.substring(0, dot);
        // Rejects a stem that consists of the suffix alone. For example, "Films/ - Remux.mkv" has
        // stem length 14, and 14 − 8 = 6 is not greater than separator + 1 = 6, so no empty file
        // name is ever produced.
        if (!stem.endsWith(" - Remux") || stem.length() - " - Remux".length() <= separator + 1) {
            return null;
        }
        return RelocationFiles.relative(stem.substring(0, stem.length() - " - Remux".length()) + normalized.substring(dot));
    }

    /**
     * Hashes exactly the data a batch depends on: chosen columns of every file row, the items
     * owning at least one rename candidate, every source with its NAS connection setting, and the
     * relocation revision setting. Any change to these between begin and commit makes the hashes
     * differ. The leading tag string is part of the hashed array.
     */
    static String revision(E2eeLibraryData data) throws Exception {
        JSONArray files = new JSONArray();
        JSONArray sources = new JSONArray();
        JSONArray items = new JSONArray();
        JSONArray sourceSettings = new JSONArray();
        Set<String> movieItems = new HashSet<>();
        for (E2eeLibraryData.Row file : data.rows("files")) {
            JSONObject value = new JSONObject();
            for (String key : List.of("id", "item_id", "source_id", "relative_path", "path_hash", "size")) {
                value.put(key, file.get(key));
            }
            files.put(value);
            try {
                // Only items that own a candidate are hashed, so edits to unrelated items do not
                // invalidate a pending batch.
                if (renamed(file.get("relative_path")) != null) {
                    movieItems.add(file.get("item_id"));
                }
            } catch (IOException ignored) {
                // Paths that cannot be normalized are not rename candidates.
            }
        }
        for (E2eeLibraryData.Row item : data.rows("items")) {
            if (movieItems.contains(item.get("id"))) {
                JSONObject value = new JSONObject();
                for (String key : List.of("id", "kind", "title", "parsed_year")) {
                    // JSONObject.put with a Java null removes the key, so JSONObject.NULL is
                    // stored instead to keep every item's key set the same in the hash input.
                    value.put(key, item.get(key) == null ? JSONObject.NULL : item.get(key));
                }
                items.put(value);
            }
        }
        for (E2eeLibraryData.Row source : data.rows("sources")) {
            sources.put(source.fields());
            E2eeLibraryData.Row setting = data.find("settings", List.of(data.household, "nas_connection:" + source.get("id")));
            // A missing setting enters as JSON null, so adding or removing a connection setting
            // still changes the hash.
            sourceSettings.put(setting == null ? JSONObject.NULL : setting.fields());
        }
        E2eeLibraryData.Row revision = data.find("settings", List.of(data.household, "movie_relocation_revision"));
        return E2eeRelocation.hash(new JSONArray()
                .put("movie-renames-v1")
                .put(files)
                .put(sources)
                .put(items)
                .put(sourceSettings)
                .put(revision == null ? JSONObject.NULL : revision.fields()));
    }

    /**
     * Collects the full paths, built with E2eeRelocation.full, of every file whose source row
     * exists for the household; these are the targets already assigned to some file row.
     */
    private static Set<String> occupied(E2eeLibraryData data) throws IOException {
        Set<String> paths = new HashSet<>();
        for (E2eeLibraryData.Row file : data.rows("files")) {
            E2eeLibraryData.Row source = data.find("sources", List.of(data.household, file.get("source_id")));
            if (source != null) {
                paths.add(E2eeRelocation.full(source.get("windows_path"), file.get("relative_path")));
            }
        }
        return paths;
    }

    /**
     * Runs under domain.read. A file qualifies only when both its item and its source have kind
     * "movie" and renamed yields a target. A candidate is excluded when its full target path is
     * already occupied or its stored size is not positive. Otherwise it is grouped by full target
     * path.
     */
    synchronized JSONObject begin(String session) throws Exception {
        return domain.read(session, true, (data, actor) -> {
            JSONArray entries = new JSONArray();
            JSONArray excluded = new JSONArray();
            Set<String> taken = occupied(data);
            Map<String, List<JSONObject>> targets = new HashMap<>();
            for (E2eeLibraryData.Row file : data.rows("files")) {
                E2eeLibraryData.Row item = data.find("items", List.of(data.household, file.get("item_id")));
                E2eeLibraryData.Row source = data.find("sources", List.of(data.household, file.get("source_id")));
                if (item == null || source == null || !"movie".equals(item.get("kind")) || !"movie".equals(source.get("kind"))) {
                    continue;
                }
                String target;
                try {
                    target = renamed(file.get("relative_path"));
                } catch (IOException ignored) {
                    continue;
                }
                if (target == null) {
                    continue;
                }
                JSONObject entry = Json.object("item_id", item.get("id"), "file_id", file.get("id"),
                        "title", item.get("title"), "source_id", source.get("id"),
                        "relative_path", file.get("relative_path").replace('\\', '/'),
                        "target_path", target, "size", new java.math.BigInteger(file.get("size")));
                String targetPath = E2eeRelocation.full(source.get("windows_path"), target);
                if (taken.contains(targetPath)) {
                    excluded.put(new JSONObject(entry.toString()).put("reason", "Zieldatei ist bereits in der Bibliothek zugeordnet."));
                } else if (new java.math.BigInteger(file.get("size")).signum() <= 0) {
                    excluded.put(new JSONObject(entry.toString()).put("reason", "Die bisherige Dateigröße ist unbekannt."));
                } else {
                    targets.computeIfAbsent(targetPath, ignored -> new ArrayList<>()).add(entry);
                }
            }
            // Groups are judged only after all files are seen, so the outcome does not depend on
            // row order: two files that both map to "Films/Heat.mkv" are both excluded, not just
            // the second.
            for (List<JSONObject> group : targets.values()) {
                for (JSONObject entry : group) {
                    if (group.size() == 1) {
                        entries.put(entry);
                    } else {
                        excluded.put(new JSONObject(entry.toString()).put("reason", "Mehrere Einträge beanspruchen dieselbe Zieldatei."));
                    }
                }
            }
            // Fails the whole search instead of truncating it; because this throws before the
            // assignment below, the previous ticket stays in place.
            if (entries.length() > LIMIT) {
                throw new IOException("Zu viele Umbenennungen für eine gemeinsame Prüfung. Bitte die Medienquellen einzeln prüfen.");
            }
            // Two random ids concatenated give a 64-character token.
            String id = E2eeObjects.id() + E2eeObjects.id();
            // Expiry is the current domain time, read as a decimal and truncated to a long, plus
            // 3600.
            ticket = new Ticket(id, session, revision(data), entries, new BigDecimal(domain.now()).longValue() + 3600);
            // Returns a parsed copy of entries, so changes the caller makes to the response cannot
            // reach the ticket's entries.
            return Json.object("ok", true, "batch_token", id, "entries", new JSONArray(entries.toString()),
                    "excluded", excluded, "sources", E2eeAdmin.sources(data));
        });
    }

    /**
     * Accepts only the stored ticket, for the same token and the same session, while it has not
     * expired. Expiry is reached at equality: expires == now is rejected.
     */
    private Ticket require(String session, String id) throws Exception {
        if (ticket == null || !ticket.id.equals(id) || !ticket.session.equals(session)
                || ticket.expires <= new BigDecimal(domain.now()).longValue()) {
            throw new IOException("Die Sammelprüfung ist abgelaufen. Bitte erneut suchen.");
        }
        return ticket;
    }

    /**
     * A read-only pre-check that lets a client learn whether the library changed since begin,
     * without performing anything.
     */
    synchronized JSONObject verify(String session, JSONObject request) throws Exception {
        return domain.read(session, true, (data, actor) -> {
            Ticket current = require(session, E2eeJson.string(request, "batch_token"));
            if (!current.revision.equals(revision(data))) {
                throw new IOException("Die Bibliothek oder Medienquellen wurden geändert. Bitte die Sammelsuche erneut starten.");
            }
            return Json.ok();
        });
    }

    /**
     * The client must confirm and send one proof per file: the old path missing, the target
     * present, the target path, the source, and the observed size and mtime. Ticket entries are
     * indexed by file id so proofs can be matched.
     */
    synchronized JSONObject commit(String session, JSONObject request) throws Exception {
        if (!Boolean.TRUE.equals(request.opt("confirmed"))) {
            throw new IOException("Bitte die angezeigten Umbenennungen bestätigen.");
        }
        String batch = E2eeJson.string(request, "batch_token");
        Ticket current = require(session, batch);
        JSONArray verified = request.optJSONArray("verified");
        if (verified == null || verified.length() == 0 || verified.length() > LIMIT) {
            throw E2eeJson.invalid();
        }
        Map<String, JSONObject> targets = new HashMap<>();
        for (int i = 0; i < current.entries.length(); i++) {
            JSONObject entry = current.entries.getJSONObject(i);
            targets.put(entry.getString("file_id"), entry);
        }
        JSONObject result = domain.perform(session, "movie_relocate", true, (data, actor, plan) -> {
            // The ticket and revision are checked again inside perform, against the data perform
            // supplies, because time may pass and the library may change after the checks above.
            require(session, batch);
            if (!current.revision.equals(revision(data))) {
                throw new IOException("Die Bibliothek oder Medienquellen wurden geändert. Bitte erneut suchen.");
            }
            Set<String> seen = new HashSet<>();
            Set<String> taken = occupied(data);
            JSONArray renamed = new JSONArray();
            JSONArray undo = new JSONArray();
            for (int i = 0; i < verified.length(); i++) {
                JSONObject proof = verified.getJSONObject(i);
                String fileId = E2eeJson.string(proof, "file_id");
                JSONObject target = targets.get(fileId);
                // Each proof must name a ticket entry, no file id may appear twice, and the client
                // must report the old file missing and the target present.
                if (target == null || !seen.add(fileId)
                        || !"missing".equals(proof.optString("old_status"))
                        || !"present".equals(proof.optString("target_status"))) {
                    throw E2eeJson.invalid();
                }
                E2eeLibraryData.Row file = data.find("files", List.of(data.household, fileId));
                E2eeLibraryData.Row source = data.find("sources", List.of(data.household, file.get("source_id")));
                String targetPath = target.getString("target_path");
                // The target must agree three ways: with the ticket, with the proof, and with a
                // recomputation from the file's current relative path.
                if (!targetPath.equals(proof.optString("target_path"))
                        || !file.get("source_id").equals(proof.optString("source_id"))
                        || !targetPath.equals(renamed(file.get("relative_path")))) {
                    throw E2eeJson.invalid();
                }
                String size = E2eeInventory.size(proof.opt("size"));
                BigDecimal mtime = E2eeInventory.decimal(proof.opt("mtime"));
                java.math.BigInteger parsedSize = new java.math.BigInteger(size);
                // 9007199254740991 is the largest integer a double represents exactly.
                if (!parsedSize.equals(new java.math.BigInteger(file.get("size")))
                        || new java.math.BigInteger(size).signum() <= 0
                        || new java.math.BigInteger(size).compareTo(java.math.BigInteger.valueOf(9007199254740991L)) > 0
                        || mtime.signum() < 0
                        || mtime.compareTo(BigDecimal.valueOf(9007199254740991L)) > 0) {
                    throw E2eeJson.invalid();
                }
                // taken starts with all occupied paths and grows with each target claimed in this
                // loop, so a clash with an existing row or an earlier proof aborts the whole
                // perform.
                if (!taken.add(E2eeRelocation.full(source.get("windows_path"), targetPath))) {
                    throw new IOException("Eine Zieldatei ist bereits zugeordnet. Bitte erneut suchen.");
                }
                Map<String, String> update = new LinkedHashMap<>();
                update.put("household_id", data.household);
                update.put("id", fileId);
                update.put("relative_path", targetPath);
                update.put("path_hash", E2eeHistory.pathHash(targetPath));
                update.put("filename", targetPath.substring(targetPath.lastIndexOf('/') + 1));
                update.put("size", size);
                update.put("mtime", mtime.toPlainString());
                JSONArray markers = new JSONArray();
                // The LinkedHashSet drops duplicate hashes while keeping their order, so a marker
                // stored under the old hash, the old path's hash or the new hash is looked up
                // once.
                for (String hash : new LinkedHashSet<>(List.of(file.get("path_hash"),
                        E2eeHistory.pathHash(file.get("relative_path")), update.get("path_hash"))))
                {
                    List<String> key = List.of(data.household, file.get("source_id"), hash);
                    // Each key is guarded whether or not a marker exists, so the plan covers both
                    // the rows it deletes and the rows it found absent.
                    plan.guard("inventory_missing_files", key);
                    E2eeLibraryData.Row marker = data.find("inventory_missing_files", key);
                    if (marker != null) {
                        markers.put(marker.fields());
                        data.delete("inventory_missing_files", key);
                    }
                }
                // The undo record keeps the full row before the change, the update applied, and
                // every removed marker, which is enough to restore the file row and its markers.
                undo.put(Json.object("file_id", fileId, "item_id", file.get("item_id"),
                        "before", file.fields(), "after", new JSONObject(update), "missing_markers", markers));
                plan.guard("items", List.of(data.household, file.get("item_id")));
                data.put("files", update);
                renamed.put(Json.object("file_id", fileId, "item_id", file.get("item_id"),
                        "path", E2eeRelocation.location(source, targetPath).getString("path")));
            }
            // Guards the settings that revision() reads, alongside the items and markers guarded
            // above.
            plan.tables.add("movie_renames_v1");
            for (E2eeLibraryData.Row source : data.rows("sources")) {
                plan.guard("settings", List.of(data.household, "nas_connection:" + source.get("id")));
            }
            plan.guard("settings", List.of(data.household, "movie_relocation_revision"));
            String journalId = E2eeObjects.id();
            // The journal is appended to the domain's current asset list, and the combined list
            // becomes the plan's replacement assets.
            List<E2eeAssets.Asset> assets = new ArrayList<>(domain.assets());
            String journalPath = "movie-relocations/" + journalId + ".json";
            assets.add(new E2eeAssets.Asset(journalId, "repair_journal", journalPath, "application/json",
                    E2eeSnapshot.bytes(Json.object("format", 1, "event", "before_movie_renames",
                            "created_at", domain.now(), "household_id", data.household,
                            "admin_profile_id", actor.get("id"), "files", undo))));
            plan.replacementAssets = assets;
            // A fresh random value changes revision() output, so any revision hash computed before
            // this commit no longer matches.
            data.put("settings", Map.of("household_id", data.household,
                    "setting_key", "movie_relocation_revision", "setting_value", E2eeObjects.id()));
            return Json.object("ok", true, "renamed", renamed);
        });
        // Cleared only after perform returns; if perform throws, the ticket stays and the batch
        // can be retried until it expires.
        ticket = null;
        return result;
    }

    /**
     * Immutable batch state: token, owning session, revision hash at begin, proposed entries, and
     * the expiry instant.
     */
    private record Ticket(String id, String session, String revision, JSONArray entries, long expires) {
    }
}
