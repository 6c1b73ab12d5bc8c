/*
 * Replaces the file behind series episodes in two steps. prepare checks each pair of an existing
 * library file and a target path, returns a preview and stores a ticket holding hashes of that
 * snapshot. commit takes the ticket back with client verification. It rebuilds the same snapshot
 * and checks it against those hashes. It then rewrites each old file row in place, moves playback
 * states over from any file already at the target, and writes a repair journal asset. Both entry
 * points are synchronized because they share the ticket map.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeSeriesReplacement
{
    private final E2eeDomain domain;
    /**
     * Insertion order makes the first key the oldest ticket, which the eviction loop in prepare
     * relies on.
     */
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();

    /**
     * token binds the ticket to the requester; revision hashes the full selection, pairRevision
     * hashes its pairOnly view; expires is domain.now() truncated plus 120.
     */
    private record Ticket(String token, String revision, String pairRevision, JSONArray pairs, long expires)
    {
    }

    E2eeSeriesReplacement(E2eeDomain domain)
    {
        this.domain = domain;
    }

    // "season:episode" for a single SxxEyy marker in the file name; empty for bare Exx or multiple markers
    static String episode(String path)
    {
        var name = E2eeInventoryValues.name(path);
        // A bare episode marker not glued to a letter or digit rejects the whole name. For example
        // "Show E05.mkv" gives empty, while the E in "S01E05" is preceded by a digit and passes.
        if (Pattern.compile("(?i)(?<![a-z0-9])E\\d{1,3}(?!\\d)").matcher(name).find()) return "";
        // The lookahead rejects a second episode right after the first, such as "S01E05E06",
        // "S01E05-06" or "S01E05_E06".
        var match = Pattern.compile("(?i)(?<![a-z0-9])S(\\d{1,2})E(\\d{1,3})(?!\\d|E\\d|[-_]?E?\\d)").matcher(name);
        if (!match.find()) return "";
        var episode = Integer.parseInt(match.group(2));
        var value = Integer.parseInt(match.group(1)) + ":" + episode;
        // A second find means another SxxEyy elsewhere in the name, so it is ambiguous; episode 0
        // is refused. Example: "Show.S02E07.mkv" gives "2:7", since parseInt drops leading zeros.
        return episode < 1 || match.find() ? "" : value;
    }

    static String episode(E2eeLibraryData.Row file)
    {
        try
        {
            // A missing or non-numeric season or episode throws, and the catch turns that into
            // empty. Season 0 is accepted, but the episode must be at least 1.
            var season = Integer.parseInt(file.get("season"));
            var episode = Integer.parseInt(file.get("episode"));
            return season < 0 || episode <= 0 ? "" : season + ":" + episode;
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    static boolean sameSeriesPath(E2eeLibraryData.Row item, String path)
    {
        // Only the first path segment is compared, after clean(), with the item's parsed_title
        // ignoring case. A path with no folder, or one starting with a slash, gives false.
        var normalized = path.replace('\\', '/');
        var slash = normalized.indexOf('/');
        return slash > 0 && E2eeMatching.clean(normalized.substring(0, slash)).equalsIgnoreCase(item.get("parsed_title"));
    }

    static boolean sameFolder(String left, String right)
    {
        // Example: "Show/S01/a.mkv" and "show\S02\b.mkv" share the top folder "Show"/"show" and
        // give true; a bare file name on either side gives false.
        var leftPath = left.replace('\\', '/');
        var rightPath = right.replace('\\', '/');
        return leftPath.contains("/") && rightPath.contains("/")
            && leftPath.substring(0, leftPath.indexOf('/')).equalsIgnoreCase(rightPath.substring(0, rightPath.indexOf('/')));
    }

    private static IOException changed()
    {
        return new IOException("Die Folge oder ihre Wiedergabestände wurden inzwischen geändert. Bitte erneut prüfen.");
    }

    private static E2eeLibraryData.Row file(E2eeLibraryData data, String id) throws Exception
    {
        // A row that is not found is reported as a concurrent change rather than as invalid input.
        var row = data.find("files", List.of(data.household, E2eeFileOperations.id(id)));
        if (row == null) throw changed();
        return row;
    }

    private static JSONObject selection(E2eeLibraryData data, JSONArray pairs) throws Exception
    {
        // One to fifty pairs are allowed; anything else, including null, is invalid input.
        if (pairs == null || pairs.length() == 0 || pairs.length() > 50) throw E2eeJson.invalid();
        var entries = new JSONArray();
        var oldFiles = new HashSet<String>();
        var targets = new HashSet<String>();
        var ids = new HashSet<String>();
        // Duplicate file ids in the request are rejected before any row lookup.
        for (var i = 0; i < pairs.length(); i++) if (!ids.add(pairs.getJSONObject(i).getString("file_id"))) throw E2eeJson.invalid();
        for (var i = 0; i < pairs.length(); i++)
        {
            var pair = pairs.getJSONObject(i);
            var target = pair.getJSONObject("target");
            var old = file(data, pair.getString("file_id"));
            var item = data.find("items", List.of(data.household, old.get("item_id")));
            // The old file must belong to a series item, and its stored id may appear only once.
            if (item == null || !"series".equals(item.get("kind")) || !oldFiles.add(old.get("id"))) throw E2eeJson.invalid();
            var sourceId = E2eeFileOperations.id(target.getString("source_id"));
            var targetPath = RelocationFiles.relative(target.getString("relative_path"));
            var targetHash = E2eeHistory.pathHash(targetPath);
            var source = data.find("sources", List.of(data.household, sourceId));
            var oldSource = data.find("sources", List.of(data.household, old.get("source_id")));
            // The target must lie on a series source, and each source plus path hash may be
            // targeted only once across all pairs.
            if (source == null || oldSource == null || !"series".equals(source.get("kind")) || !targets.add(sourceId + ":" + targetHash)) throw E2eeJson.invalid();
            // A pair whose target is the old file's own source and path is invalid.
            if (old.get("source_id").equals(sourceId) && targetHash.equals(E2eeHistory.pathHash(old.get("relative_path")))) throw E2eeJson.invalid();
            // an existing library file at the target path; more than one is ambiguous
            E2eeLibraryData.Row other = null;
            for (var candidate : data.rows("files"))
                if (sourceId.equals(candidate.get("source_id")) && targetHash.equals(E2eeHistory.pathHash(candidate.get("relative_path"))))
                {
                    // Two library rows at the same target path count as a changed state, not as a
                    // choice.
                    if (other != null) throw changed();
                    other = candidate;
                }
            var oldEpisode = episode(old);
            // Example: stored season 2 episode 7 gives "2:7"; a target "Show/S02E07.mkv" also
            // gives "2:7" and passes.
            if (oldEpisode.isEmpty() || !oldEpisode.equals(episode(targetPath))) throw new IOException("Die gewählte Datei ist nicht eindeutig derselben Staffel und Folge zugeordnet.");
            // With no file at the target, it must stay on the old source and either sit under the
            // series title folder or share the old top folder. With an existing target file, that
            // file must not be in this request, must be the same item and episode, and must match
            // its stored size and mtime.
            if (other == null)
            {
                if (!sourceId.equals(old.get("source_id")) || !sameSeriesPath(item, targetPath) && !sameFolder(old.get("relative_path"), targetPath))
                    throw new IOException("Die gewählte Datei ist nicht eindeutig derselben Serie zugeordnet.");
            }
            else if (ids.contains(other.get("id")) || !other.get("item_id").equals(old.get("item_id")) || !oldEpisode.equals(episode(other))
                || !signature(other).equals(signature(target))) throw changed();
            E2eeInventoryValues.stat(target);
            var states = new JSONArray();
            // States of both files go into the snapshot, so a playback change between prepare and
            // commit alters the revision hash.
            for (var state : data.rows("file_state")) if (state.get("file_id").equals(old.get("id"))
                || other != null && state.get("file_id").equals(other.get("id"))) states.put(state.fields());
            var connections = new JSONArray();
            // Settings are looked up for the old source first, then the target source; a NULL
            // keeps both positions when a setting is absent.
            for (var connectionSourceId : List.of(oldSource.get("id"), sourceId))
            {
                var settings = data.find("settings", List.of(data.household, "nas_connection:" + connectionSourceId));
                connections.put(settings == null ? JSONObject.NULL : settings.fields());
            }
            entries.put(Json.object("old", old.fields(), "other", other == null ? JSONObject.NULL : other.fields(), "item", item.fields(),
                "source", source.fields(), "old_source", oldSource.fields(), "connections", connections, "states", states, "target", target));
        }
        return Json.object("entries", entries);
    }

    // selection without item data and without states of entries that have no existing target file
    private static JSONObject pairOnly(JSONObject selection) throws Exception
    {
        // The string round trip makes a deep copy, so removing keys leaves the selection itself
        // untouched.
        var view = new JSONObject(selection.toString());
        var entries = view.getJSONArray("entries");
        for (var i = 0; i < entries.length(); i++)
        {
            var entry = entries.getJSONObject(i);
            entry.remove("item");
            if (entry.isNull("other")) entry.remove("states");
        }
        return view;
    }

    private static String signature(E2eeLibraryData.Row file)
    {
        // Trailing zeros are stripped so "12.50" and "12.5" compare equal; the size goes through
        // BigInteger so both signature forms print integers the same way.
        return new BigInteger(file.get("size")) + "|" + new BigDecimal(file.get("mtime")).stripTrailingZeros();
    }

    private static String signature(JSONObject file) throws Exception
    {
        // This version reads size and mtime from a live stat of the path, not from stored values.
        var actual = E2eeInventoryValues.stat(file);
        return actual.get("size") + "|" + new BigDecimal(actual.get("mtime").toString()).stripTrailingZeros();
    }

    synchronized JSONObject prepare(String token, JSONObject payload) throws Exception
    {
        return domain.read(token, true, (data, requester) -> {
            // The pairs are copied so the ticket is not affected if the caller's payload changes
            // later.
            var pairs = new JSONArray(payload.getJSONArray("pairs").toString());
            var selection = selection(data, pairs);
            var preview = new JSONArray();
            for (var i = 0; i < selection.getJSONArray("entries").length(); i++)
            {
                var entry = selection.getJSONArray("entries").getJSONObject(i);
                preview.put(Json.object("old", location(entry.getJSONObject("old_source"), entry.getJSONObject("old").getString("relative_path")),
                    "target", location(entry.getJSONObject("source"), entry.getJSONObject("target").getString("relative_path"))
                        .put("size", entry.getJSONObject("target").get("size")).put("mtime", entry.getJSONObject("target").get("mtime"))));
            }
            var ticket = E2eeObjects.id();
            tickets.put(ticket, new Ticket(token, E2eeInventoryValues.hash(selection), E2eeInventoryValues.hash(pairOnly(selection)),
                pairs, new BigDecimal(domain.now()).longValue() + 120));
            // keep at most 16 open tickets, dropping the oldest
            while (tickets.size() > 16) tickets.remove(tickets.keySet().iterator().next());
            return Json.object("ok", true, "ticket", ticket, "checks", preview);
        });
    }

    private static JSONObject location(JSONObject source, String path)
    {
        return Json.object("source_id", source.optString("id"), "root", source.optString("windows_path"), "relative_path", path);
    }

    synchronized JSONObject commit(String token, JSONObject payload) throws Exception
    {
        var ticketId = payload.getString("ticket");
        var ticket = tickets.get(ticketId);
        // A missing ticket, a different token or confirmed not being exactly true all fail the
        // same way, and nothing is written.
        if (ticket == null || !ticket.token.equals(token) || !Boolean.TRUE.equals(payload.opt("confirmed"))) throw changed();
        var result = domain.perform(token, "inventory", true, (data, requester, requirements) -> {
            // Expiry is checked inside perform, against the same clock prepare used to set it.
            if (new BigDecimal(domain.now()).longValue() >= ticket.expires) throw changed();
            var selection = selection(data, ticket.pairs);
            // Commit goes on if either hash still matches. The full snapshot may be unchanged, or
            // only the pair view may be unchanged, which leaves out item data and the states of
            // entries with no existing target.
            if (!ticket.revision.equals(E2eeInventoryValues.hash(selection)) && !ticket.pairRevision.equals(E2eeInventoryValues.hash(pairOnly(selection)))) throw changed();
            var entries = selection.getJSONArray("entries");
            var proof = payload.getJSONArray("verification");
            // Verification results are matched to entries by position, so there must be exactly
            // one per entry.
            if (entries.length() != proof.length()) throw E2eeJson.invalid();
            requirements.tables.addAll(Set.of("items", "files", "sources", "settings", "profiles", "file_state", "item_state",
                "file_state_history", "playback_state_checkpoints", "inventory_missing_files"));
            var moved = domain.now();
            var changedEntries = new JSONArray();
            var aliases = new LinkedHashMap<String, String>();
            var affected = new HashSet<String>();
            for (var i = 0; i < entries.length(); i++)
            {
                var entry = entries.getJSONObject(i);
                var target = entry.getJSONObject("target");
                var verified = proof.getJSONObject(i);
                var old = file(data, entry.getJSONObject("old").getString("id"));
                // Each verification must echo the source and path of both the old file and the
                // target, or it belongs to another selection.
                for (var part : List.of("old", "target"))
                {
                    var original = verified.getJSONObject(part);
                    var expected = part.equals("old") ? entry.getJSONObject("old") : target;
                    for (var field : List.of("source_id", "relative_path"))
                        if (!expected.getString(field).equals(original.optString(field))) throw changed();
                }
                // The old path must be reported missing and the target present, and the reported
                // target must match a fresh stat of it.
                if (!verified.getJSONObject("old").optString("status").equals("missing")
                    || !verified.getJSONObject("target").optString("status").equals("present")
                    || !signature(target).equals(signature(verified.getJSONObject("target"))))
                    throw new IOException("Der alte Pfad fehlt nicht eindeutig oder die Ersatzdatei wurde verändert. Es wurde nichts übernommen.");
                var other = entry.isNull("other") ? null : file(data, entry.getJSONObject("other").getString("id"));
                // All conflicts for this entry are checked before any of its writes. A state only
                // conflicts when both its raw JSON and its canonical form differ from the kept
                // file's state for the same profile.
                if (other != null) for (var state : data.rows("file_state")) if (other.get("id").equals(state.get("file_id")))
                {
                    var keeperRow = data.find("file_state", List.of(data.household, state.get("profile_id"), old.get("id")));
                    var movedRow = E2eeHistory.fields(state, data, "file_state");
                    movedRow.put("file_id", old.get("id"));
                    if (keeperRow != null && !keeperRow.fields().toString().equals(new JSONObject(movedRow).toString())
                        && !E2eeInventoryValues.canonical(keeperRow.fields()).equals(E2eeInventoryValues.canonical(new JSONObject(movedRow))))
                        throw new IOException("Beide Fassungen haben unterschiedliche Wiedergabestände. Die Zuordnungen bleiben erhalten; es wurde nichts übernommen.");
                }
                // Both rows are archived in their current form before they change; the kept row is
                // archived again after the update.
                E2eeHistory.archive(data, old, moved, "episode_replacement", null);
                if (other != null) E2eeHistory.archive(data, other, moved, "episode_replacement", null);
                // The journal copy leaves out the connection settings.
                var change = new JSONObject(entry.toString());
                change.remove("connections");
                changedEntries.put(change);
                var updated = new LinkedHashMap<String, String>();
                updated.put("household_id", data.household);
                // The old id is kept, so references to the episode's file stay valid while its
                // location, size and mtime take the target's values.
                updated.put("id", old.get("id"));
                updated.put("source_id", target.getString("source_id"));
                for (var field : List.of("relative_path", "size", "mtime")) updated.put(field, target.get(field).toString());
                updated.put("filename", E2eeInventoryValues.name(target.getString("relative_path")));
                updated.put("path_hash", E2eeHistory.pathHash(target.getString("relative_path")));
                updated.put("metadata", E2eeMovieInventory.metadata(old.get("metadata"), new JSONObject(), true));
                data.put("files", updated);
                if (other != null)
                {
                    // move the playback states of the replaced target file onto the kept file
                    for (var state : data.rows("file_state")) if (other.get("id").equals(state.get("file_id")))
                    {
                        var movedState = E2eeHistory.fields(state, data, "file_state");
                        movedState.put("file_id", old.get("id"));
                        data.put("file_state", movedState);
                        // Each state is written under the kept file id before the original row
                        // under the replaced file's id is deleted.
                        data.delete("file_state", state.key(data.primaryKey("file_state")));
                    }
                    data.delete("files", other.key(data.primaryKey("files")));
                    // Each alias maps the deleted file's id to the kept id; they are applied
                    // together once the loop ends.
                    aliases.put(other.get("id"), old.get("id"));
                }
                affected.add(old.get("id"));
                // Markers are cleared for both the old location and the new one.
                E2eeMovieInventory.clearMarkers(data, old.get("source_id"), old.get("relative_path"), old.get("path_hash"));
                E2eeMovieInventory.clearMarkers(data, updated.get("source_id"), updated.get("relative_path"), updated.get("path_hash"));
                E2eeHistory.archive(data, file(data, old.get("id")), moved, "episode_replacement", null);
            }
            E2eeFileAliases.update(data, aliases, affected);
            var journalId = E2eeObjects.id();
            // If an earlier step in this operation already set replacement assets, the journal is
            // added to those rather than to the domain's current list.
            var updatedAssets = new ArrayList<>(requirements.replacementAssets == null ? domain.assets() : requirements.replacementAssets);
            var journal = Json.object("format", 1, "household_id", data.household, "admin_profile_id", requester.get("id"), "created_at", moved,
                "entries", changedEntries, "file_aliases", E2eeFileAliases.read(data));
            // The journal is stored as canonical UTF-8 JSON under episode-replacement/ with its
            // own id.
            updatedAssets.add(new E2eeAssets.Asset(journalId, "repair_journal", "episode-replacement/" + journalId + ".json",
                "application/json", E2eeInventoryValues.canonical(journal).getBytes(StandardCharsets.UTF_8)));
            requirements.replacementAssets = updatedAssets;
            return Json.object("ok", true, "replaced", entries.length());
        });
        // The ticket is dropped only after perform returns normally; if perform throws, it stays
        // until expiry or eviction.
        tickets.remove(ticketId);
        return result;
    }
}
