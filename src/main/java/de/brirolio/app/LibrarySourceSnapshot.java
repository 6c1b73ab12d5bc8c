/*
 * Takes a recursive inventory of one mounted source. It records every non-excluded entry under its
 * lower-cased relative path and lists settled video files as media. `read` walks the tree once,
 * sharing directory and file counters with `Progress` and aborting with an `IOException` on
 * limits, links, duplicate paths or bad file data. A snapshot from `unavailable` instead carries
 * an error message, which makes `complete` false.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibrarySourceSnapshot {
    /** Minimum age difference before a media file counts as completely copied. */
    static final double COPY_SETTLE_SECONDS = 120;
    final JSONObject source;
    final String binding;
    final String location;
    final Map<String, RelocationFiles.Entry> entries;
    final JSONArray media;
    final String error;

    /**
     * Uses the absolute difference, so an mtime 120 s in the future also counts. At now 1100 an
     * mtime of 1000 is not settled, but 980 is.
     */
    static boolean settled(double mtime, double now) {
        return Math.abs(now - mtime) >= COPY_SETTLE_SECONDS;
    }

    LibrarySourceSnapshot(JSONObject source, String binding, String location, Map<String, RelocationFiles.Entry> entries, JSONArray media, String error) {
        this.source = source; this.binding = binding; this.location = location; this.entries = entries; this.media = media; this.error = error;
    }

    boolean complete() { return error.isEmpty(); }
    static boolean covered(String relative) {
        // Backslashes are normalised first, and one excluded segment anywhere in the path excludes
        // the whole path.
        for (String part : relative.replace('\\', '/').split("/")) if (SmbAccess.inventoryExcluded(part)) return false;
        return true;
    }
    boolean sameSource(JSONObject current) {
        // Only id, kind and windows_path decide identity; other source fields may change.
        for (String key : List.of("id", "kind", "windows_path")) if (!source.optString(key).equals(current.optString(key))) return false;
        return true;
    }
    static LibrarySourceSnapshot unavailable(JSONObject source) {
        return new LibrarySourceSnapshot(source, "", "", Collections.emptyMap(), new JSONArray(), "Quelle nicht vollständig erreichbar. Bitte Verbindung und NAS-Anmeldung prüfen.");
    }

    static LibrarySourceSnapshot read(JSONObject source, MovieRelocation.Source mount, long minimumSize, Progress progress) throws Exception {
        RelocationFiles.Snapshot opened = new RelocationFiles.Snapshot(mount.directory()); opened.root(mount.root());
        LinkedHashMap<String, RelocationFiles.Entry> entries = new LinkedHashMap<>(); JSONArray media = new JSONArray();
        // Holds the directory count and the file count, shared by all recursion levels.
        int[] counts = {0, 0};
        walk(opened, mount.root(), "", 0, entries, media, minimumSize, counts, progress);
        // `Map.copyOf` gives an unmodifiable map, and the media array keeps walk order.
        return new LibrarySourceSnapshot(source, mount.binding(), mount.location(), Map.copyOf(entries), media, "");
    }

    /**
     * Limits are depth 64 and 20,000 directories. Each directory visit, including the root, raises
     * the first counter before its listing is read.
     */
    private static void walk(RelocationFiles.Snapshot opened, String root, String relativeDir, int depth, Map<String, RelocationFiles.Entry> entries, JSONArray media, long minimumSize, int[] counts, Progress progress) throws Exception { if (depth > 64 || ++counts[0] > 20_000) throw new IOException("Quelle zu groß für eine vollständige Prüfung."); progress.update(counts[0], counts[1]);
        // Maps forward slashes back to backslashes and joins onto root; the root itself is listed
        // when relativeDir is empty.
        for (RelocationFiles.Entry entry : opened.entries(relativeDir.isEmpty() ? root : (root.isEmpty() ? "" : root + "\\") + relativeDir.replace('/', '\\')).values()) {
            if (SmbAccess.inventoryExcluded(entry.name())) continue; if (entry.link()) throw new IOException("Verknüpfte Pfade verhindern eine vollständige Prüfung.");
            String relative = RelocationFiles.relative(relativeDir.isEmpty() ? entry.name() : relativeDir + "/" + entry.name());
            // Keys are case-insensitive, so two names differing only by case make the inventory
            // ambiguous and abort it.
            if (entries.put(relative.toLowerCase(Locale.ROOT), entry) != null) throw new IOException("Mehrdeutiger Dateipfad.");
            if (entry.directory()) walk(opened, root, relative, depth + 1, entries, media, minimumSize, counts, progress);
            else { if (++counts[1] > 150_000) throw new IOException("Quelle zu groß für eine vollständige Prüfung."); progress.update(counts[0], counts[1]); String lower = entry.name().toLowerCase(Locale.ROOT); if (!lower.matches(".*\\.(mkv|mp4|avi|mov|m4v|wmv|ts|m2ts)$") || lower.contains("sample") || lower.contains("trailer") || entry.size() < minimumSize) continue; if (entry.size() <= 0 || entry.size() > 9_007_199_254_740_991L || !Double.isFinite(entry.mtime()) || entry.mtime() < 0) throw new IOException("Ungültige Dateiangaben."); if (!settled(entry.mtime(), System.currentTimeMillis() / 1000.0)) continue; media.put(Json.object("relative_path", relative, "size", entry.size(), "mtime", entry.mtime())); }
        }
    }

    interface Progress { void update(int directories, int files) throws Exception; }
}
