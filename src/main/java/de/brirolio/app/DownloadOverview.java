/*
 * Turns a JSON array of offline download rows into sorted, pageable entries. entries keeps either
 * only ready rows or only unfinished ones, can narrow the list to one expanded series season, and
 * merges rows that share a key into one Entry. Each Entry takes its title and sort fields from its
 * first row and collects all merged rows in files. group builds the series-season key that drives
 * both the merging and the expansion filter, rank orders unfinished rows, and page cuts the sorted
 * list into slices of PAGE_SIZE.
 */
package de.brirolio.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadOverview {
    static final int PAGE_SIZE = 8;

    /**
     * Only series rows with a non-empty item_id get a key: item_id, a colon and the season, which
     * defaults to 1, so item "x" without a season gives "x:1"; any other row gets "", which
     * entries treats as ungrouped.
     */
    static String group(JSONObject item) {
        return item.optString("type").equals("series") && !item.optString("item_id").isEmpty()
            ? item.optString("item_id") + ":" + item.optInt("season", 1) : "";
    }

    static List<Entry> entries(JSONArray rows, boolean ready, String expandedGroup) {
        LinkedHashMap<String, Entry> grouped = new LinkedHashMap<>();
        for (int index = 0; index < rows.length(); index++) {
            var item = rows.optJSONObject(index);
            if (item == null || item.optString("state").equals("ready") != ready) continue;
            String groupKey = group(item);
            // With a group expanded, rows of other groups and ungrouped rows drop out.
            if (!expandedGroup.isEmpty() && !expandedGroup.equals(groupKey)) continue;
            // Only ready rows in the collapsed view fold into one entry per series season;
            // otherwise each file_id is its own entry, and a repeated file_id joins that entry's
            // files.
            String key = ready && expandedGroup.isEmpty() && !groupKey.isEmpty()
                    ? "group:" + groupKey : "file:" + item.optString("file_id");
            var entry = grouped.get(key);
            if (entry == null) grouped.put(key, new Entry(key, item));
            else entry.files.add(item);
        }
        var entries = new ArrayList<>(grouped.values());
        // Unfinished entries go downloading, then queued, then the rest; ties and all ready
        // entries go by title lower-cased under German rules, then by key.
        entries.sort(Comparator.comparingInt((Entry entry) -> ready ? 0 : rank(entry.item.optString("state")))
                .thenComparing(entry -> entry.title().toLowerCase(Locale.GERMANY))
                .thenComparing(entry -> entry.key));
        // An expanded season is re-sorted by episode (0 when missing), then title; List.sort is
        // stable, so full ties keep the earlier order.
        if (!expandedGroup.isEmpty()) entries.sort(Comparator.comparingInt(
            (Entry entry) -> entry.item.optInt("episode")).thenComparing(Entry::title));
        return entries;
    }

    static int rank(String state) {
        return state.equals("downloading") ? 0 : state.equals("queued") ? 1 : 2;
    }

    static List<Entry> page(List<Entry> entries, int requestedPage) {
        // Negative pages clamp to the first page, and pages past the end give an empty slice; 20
        // entries at page 2 give start 16 and end min(24, 20), so four entries, returned as a
        // subList view of entries.
        int start = Math.min(entries.size(), Math.max(0, requestedPage) * PAGE_SIZE);
        return entries.subList(start, Math.min(start + PAGE_SIZE, entries.size()));
    }

    static final class Entry {
        final String key;
        final JSONObject item;
        final List<JSONObject> files = new ArrayList<>();
        Entry(String key, JSONObject item) { this.key = key; this.item = item; files.add(item); }
        boolean grouped() { return key.startsWith("group:"); }
        /**
         * Grouped entries use item_title, or the part of title before " · Staffel ", then append
         * the season, which defaults to 1.
         */
        String title() {
            return grouped()
                ? (item.optString("item_title").isEmpty()
                    ? item.optString("title").split(" · Staffel ")[0] : item.optString("item_title"))
                    + " · Staffel " + item.optInt("season", 1)
                : item.optString("title");
        }
        long bytes() { long total = 0; for (var file : files) total += file.optLong("bytes"); return total; }
        /**
         * Latest is the row with positive progress_ms and the greatest last_played_at, and the
         * earlier row wins ties; 3 files with 2 known and 1 watched read "1 von 3 Folgen gesehen ·
         * 1 unbekannt".
         */
        String playbackSummary() {
            int known = 0; int watched = 0; JSONObject latest = null;
            for (var file : files) {
                if (file.optBoolean("progress_known")) known++;
                if (file.optBoolean("watched")) watched++;
                if (file.optLong("progress_ms") > 0
                        && (latest == null || file.optLong("last_played_at") > latest.optLong("last_played_at")))
                    latest = file;
            }
            if (known == 0) return "Wiedergabestand unbekannt";
            String summary = watched + " von " + files.size() + " Folgen gesehen"
                + (known < files.size() ? " · " + (files.size() - known) + " unbekannt" : "");
            return latest == null ? summary
                : summary + "\nZuletzt: Folge " + latest.optInt("episode") + " · "
                    + OfflinePlayback.label(latest);
        }
    }
}
