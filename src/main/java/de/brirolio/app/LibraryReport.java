/*
 * Builds a paged library report from category-tagged entries. `episodeKey` and `row` turn an item
 * and one of its files into a key or entry fields, and `attach` groups entries by `groupId`, sorts
 * the groups and pages them. It then writes the groups, per-category counts and the issue total
 * into the report. `uniqueReplacement` checks an entry's single replacement target against every
 * entry, not just its own group. The `ui` object picks the group page and, for one named group,
 * its entry page.
 */
package de.brirolio.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LibraryReport {
    /**
     * Fixes the group order in `attach`; a category not listed here sorts after all listed ones.
     */
    private static final List<String> ORDER = List.of("unreachable", "metadata", "missing", "replacement", "ambiguous", "unmatched", "added");

    static String episodeKey(JSONObject item, JSONObject file) {
        // Returns "" unless the item is a matched series and the file has a numeric season ≥ 0 and
        // episode ≥ 1; non-numeric values are rejected before `optInt` could coerce them.
        if (!item.optString("type").equals("series") || !item.optBoolean("matched") || !(file.opt("season") instanceof Number) || !(file.opt("episode") instanceof Number) || file.optInt("season") < 0 || file.optInt("episode") < 1) return "";
        // Encoded as a JSON array string, so id "a", season 1, episode 2 gives ["a",1,2]; a comma
        // inside the id cannot merge two keys.
        return new JSONArray().put(item.optString("id")).put(file.optInt("season")).put(file.optInt("episode")).toString();
    }

    static JSONObject row(JSONObject item, JSONObject file) throws JSONException {
        // `getString` makes a missing item or file id throw, while the other fields default to
        // empty strings.
        JSONObject row = Json.object("item_id", item.getString("id"), "file_id", file.getString("id"), "source_id", file.optString("source_id"), "relative_path", file.optString("relative_path"), "title", item.optString("title"), "kind", item.optString("type"));
        // Season and episode are copied only when numeric, so later `optInt(..., -1)` and
        // `optInt(..., MAX_VALUE)` defaults apply to non-episode rows.
        for (String key : List.of("season", "episode")) if (file.opt(key) instanceof Number) row.put(key, file.opt(key));
        return row;
    }

    /**
     * Every category except "added" counts as an issue.
     */
    static int issues(List<JSONObject> entries) { return (int) entries.stream().filter(entry -> !entry.optString("category").equals("added")).count();
    }

    static String groupId(JSONObject entry) {
        // Falls back to source_id when there is no item_id, and uses season -1 when it is absent,
        // so all seasons of one title form separate groups.
        return new JSONArray().put(entry.optString("category")).put(entry.optString("item_id", entry.optString("source_id"))).put(entry.optString("title")).put(entry.optInt("season", -1)).toString();
    }

    /**
     * True only if the entry lists exactly one target and that source_id and path pair appears
     * exactly once across all candidate lists. The entry's own list counts too, so any other entry
     * naming the same file makes it false.
     */
    static boolean uniqueReplacement(List<JSONObject> all, JSONObject entry) {
        JSONArray targets = entry.optJSONArray("replacement_targets");
        if (targets == null || targets.length() != 1) return false;
        JSONObject target = targets.optJSONObject(0); int matches = 0;
        for (JSONObject other : all) {
            JSONArray candidates = other.optJSONArray("replacement_targets");
            if (candidates == null) continue;
            for (int i = 0; i < candidates.length(); i++) {
                JSONObject candidate = candidates.optJSONObject(i);
                if (candidate != null && target.optString("source_id").equals(candidate.optString("source_id")) && target.optString("relative_path").equals(candidate.optString("relative_path"))) matches++;
            }
        }
        return matches == 1;
    }

    static void attach(JSONObject report, List<JSONObject> entries, JSONObject ui) throws JSONException {
        Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject entry : entries) {
            // Counts include every entry, not only those on the returned page.
            counts.merge(entry.optString("category"), 1, Integer::sum);
            grouped.computeIfAbsent(groupId(entry), ignored -> new ArrayList<>()).add(entry);
        }
        List<String> groupIds = new ArrayList<>(grouped.keySet());
        // Sorts by category rank, then case-insensitive title, then season. The first entry of a
        // group stands for the whole group, since all its entries share those fields through
        // `groupId`.
        groupIds.sort(Comparator.comparingInt(id -> { int rank = ORDER.indexOf(grouped.get(id).get(0).optString("category")); return rank < 0 ? ORDER.size() : rank; }).thenComparing(id -> grouped.get(id).get(0).optString("title"), String.CASE_INSENSITIVE_ORDER).thenComparingInt(id -> grouped.get(id).get(0).optInt("season", -1)));
        // 12 groups per page, rounded up with at least one page. With 25 groups there are 3 pages,
        // and a requested page 5 is clamped to 2, which shows group 24 only.
        int pageCount = Math.max(1, (groupIds.size() + 12 - 1) / 12); int page = Math.min(Math.max(0, ui.optInt("page")), pageCount - 1); JSONArray out = new JSONArray();
        for (String id : groupIds.subList(page * 12, Math.min(groupIds.size(), (page + 1) * 12))) {
            // Entries without an episode sort last, and ties are broken by path.
            List<JSONObject> groupEntries = new ArrayList<>(grouped.get(id)); groupEntries.sort(Comparator.comparingInt((JSONObject entry) -> entry.optInt("episode", Integer.MAX_VALUE)).thenComparing(entry -> entry.optString("relative_path"), String.CASE_INSENSITIVE_ORDER));
            // The requested entry page applies only to the group whose id matches ui "group";
            // every other group shows its first 10 entries.
            int entryPageCount = Math.max(1, (groupEntries.size() + 10 - 1) / 10); int entryPage = id.equals(ui.optString("group")) ? Math.min(Math.max(0, ui.optInt("group_page")), entryPageCount - 1) : 0; JSONObject first = groupEntries.get(0); JSONArray pageEntries = new JSONArray();
            // Entries are re-parsed from text, so the report holds separate objects from the input
            // list.
            for (JSONObject entry : groupEntries.subList(entryPage * 10, Math.min(groupEntries.size(), (entryPage + 1) * 10))) pageEntries.put(new JSONObject(entry.toString()));
            // Both counts cover the whole group, not just the current page. Retryable entries need
            // a file_id and one of three categories.
            long replaceable = groupEntries.stream().filter(entry -> uniqueReplacement(entries, entry)).count(); long retryable = groupEntries.stream().filter(entry -> !entry.optString("file_id").isEmpty() && Set.of("metadata", "missing", "ambiguous").contains(entry.optString("category"))).count();
            out.put(Json.object("id", id, "category", first.optString("category"), "title", first.optString("title"), "season", first.optInt("season", -1), "count", groupEntries.size(), "replaceable_count", replaceable, "retryable_count", retryable, "entries", pageEntries, "page", entryPage, "pages", entryPageCount));
        }
        report.put("groups", out).put("page", page).put("pages", pageCount).put("group_count", groupIds.size()).put("report_counts", new JSONObject(counts)).put("issues", issues(entries));
    }

}
