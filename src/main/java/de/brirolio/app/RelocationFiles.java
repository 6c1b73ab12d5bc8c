/*
 * Validates paths and remote directory listings in order to stat a file, or to search for
 * candidates, when relocating a media file. The source is addressed with backslash-joined
 * directory names built from the names the listings return. relative() rejects anything that is
 * not a plain forward-slash relative path of ordinary Windows-safe names, and listing() applies it
 * to every entry and rejects case-insensitive duplicates. stat() and search() first call root() to
 * confirm that each component of the media root exists as a directory. Snapshot repeats this with
 * cached listings, so repeated lookups list each directory only once.
 */
package de.brirolio.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Defensive validation of remote directory listings for file relocation. */
final class RelocationFiles {
  /**
   * list receives "" for the top level and backslash-joined names below it; returned entries may
   * include "." and "..", which callers skip.
   */
  interface Directory { List<Entry> list(String dir) throws Exception; }
  interface Progress { void update(int directories, int files) throws Exception; }

  /**
   * Entries flagged as links make find, Snapshot.child and walk throw.
   */
  record Entry(String name, boolean directory, boolean link, long size, double mtime) {}
  record Match(String path, long size, double mtime, String reason) {}

  /**
   * Returns its input unchanged. Limits: at most 1800 UTF-8 bytes and 255 characters per part; no
   * empty, "." or ".." parts; no trailing dot or space; no reserved or control characters; no
   * device names even with an extension, e.g. "nul.txt" or "COM1.mkv".
   */
  static String relative(String raw) throws IOException {
    if (raw == null || raw.isEmpty() || raw.getBytes(StandardCharsets.UTF_8).length > 1800) throw new IOException("Ungültiger Dateipfad.");
    // The -1 limit keeps trailing empty parts, so "a/" and "a//b" fail.
    for (String part : raw.split("/", -1)) {
      if (part.isEmpty() || part.length() > 255 || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ") ||
          part.matches(".*[\\\\:<>\"|?*\\p{Cntrl}].*") ||
          part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9¹²³]|LPT[1-9¹²³])(?:\\..*)?"))
        throw new IOException("Dateipfad ist nicht sicher prüfbar.");
    }
    return raw;
  }

  static List<Entry> listing(Directory source, String directory) throws Exception {
    List<Entry> entries = source.list(directory); if (entries == null) throw new IOException("Ordnerliste unvollständig.");
    Set<String> names = new HashSet<>();
    for (Entry entry : entries) {
      if (entry.name().equals(".") || entry.name().equals("..")) continue;
      // Names are compared lowercased because lookups are case-insensitive: "Film.mkv" and
      // "film.MKV" in one folder make the listing ambiguous.
      relative(entry.name()); if (entry.name().contains("/") || !names.add(entry.name().toLowerCase(Locale.ROOT))) throw new IOException("Ordner nicht eindeutig prüfbar.");
    }
    return entries;
  }

  /**
   * Case-insensitive, and unique because listing() rejected duplicates; null when absent.
   */
  static Entry find(List<Entry> entries, String name) throws IOException {
    for (Entry entry : entries) if (entry.name().equalsIgnoreCase(name)) {
      if (entry.link()) throw new IOException("Verknüpfte Pfade sind nicht sicher prüfbar.");
      return entry;
    }
    return null;
  }

  /**
   * Backslashes are turned into slashes before validation, and each next listing uses the entry's
   * own spelling; for "Media\Filme" it lists "", "Media" and "Media\Filme". An empty path lists
   * only the top level.
   */
  static void root(Directory source, String path) throws Exception {
    String consumed = ""; List<Entry> entries = listing(source, "");
    if (!path.isEmpty()) for (String part : relative(path.replace('\\','/')).split("/")) {
      Entry match = find(entries, part); if (match == null || !match.directory()) throw new IOException("Medienquelle nicht erreichbar.");
      consumed = consumed.isEmpty() ? match.name() : consumed + "\\" + match.name(); entries = listing(source, consumed);
    }
  }

  static Entry stat(Directory source, String root, String remote) throws Exception {
    root(source, root); String[] parts = relative(remote).split("/"); String directory = root;
    for (int index = 0; index < parts.length; index++) {
      Entry match = find(listing(source, directory), parts[index]);
      // A missing component lists the root once more and then returns null.
      if (match == null) { listing(source, root); return null; }
      if (index == parts.length - 1) {
        // The file must be a non-directory with a size from 1 to 2^53−1 and a finite, non-negative
        // mtime.
        if (match.directory() || match.size() <= 0 || match.size() > 9007199254740991L || !Double.isFinite(match.mtime()) || match.mtime() < 0)
          throw new IOException("Datei nicht sicher prüfbar.");
        return match;
      }
      if (!match.directory()) throw new IOException("Dateipfad nicht vollständig prüfbar.");
      directory = directory.isEmpty() ? match.name() : directory + "\\" + match.name();
    }
    throw new IOException("Dateipfad fehlt.");
  }

  /**
   * fileName is the part of oldPath after its last "/"; counts holds directories and files seen,
   * shared across the recursion.
   */
  static List<Match> search(Directory source, String root, String oldPath, long expectedSize, String title, Progress progress) throws Exception {
    root(source, root); List<Match> out = new ArrayList<>(); String fileName = oldPath.substring(oldPath.lastIndexOf('/') + 1);
    walk(source, root, "", fileName, expectedSize, title, 0, new int[]{0,0}, out, progress); return out;
  }

  /**
   * Lowercases and strips everything but letters and digits: "Der Film (2)" becomes "derfilm2".
   */
  private static String words(String text) { return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""); }

  private static void walk(Directory source, String root, String directory, String name, long size, String title, int depth, int[] counts, List<Match> out, Progress progress) throws Exception {
    // Depth over 64, more than 20000 directories or more than 150000 files abort the search with
    // an error instead of returning partial results.
    if (depth > 64 || ++counts[0] > 20000) throw new IOException("Quelle zu groß für eine vollständige Suche.");
    progress.update(counts[0], counts[1]);
    // directory is the slash form used in results; the source gets root plus the backslash form.
    String absolute = directory.isEmpty() ? root : (root.isEmpty() ? "" : root + "\\") + directory.replace('/', '\\');
    for (Entry entry : listing(source, absolute)) {
      if (entry.name().equals(".") || entry.name().equals("..")) continue;
      // One link anywhere aborts the whole search, because the result could not be complete.
      if (entry.link()) throw new IOException("Verknüpfte Pfade verhindern eine vollständige Suche.");
      // Re-validating the joined path applies the 1800-byte limit to the full relative path.
      String relativePath = relative(directory.isEmpty() ? entry.name() : directory + "/" + entry.name());
      if (entry.directory()) walk(source, root, relativePath, name, size, title, depth + 1, counts, out, progress);
      else {
        if (++counts[1] > 150000) throw new IOException("Quelle zu groß für eine vollständige Suche.");
        // Progress is reported every 100 files, as well as at the start and end of each directory.
        if (counts[1] % 100 == 0) progress.update(counts[0], counts[1]);
        // Only video extensions with a positive size are considered.
        if (!entry.name().matches("(?i).*\\.(mkv|mp4|avi|mov|m4v|wmv|ts|m2ts)$") || entry.size() <= 0) continue;
        // First match wins: same file name, then normalised title contained in the name (only for
        // titles of 4 or more characters, so "Up" is never used), then equal size when an expected
        // size is given.
        String reason = entry.name().equalsIgnoreCase(name) ? "Gleicher Dateiname" :
          (words(title).length() >= 4 && words(entry.name()).contains(words(title))) ? "Ähnlicher Filmtitel" :
          (size > 0 && entry.size() == size) ? "Gleiche Dateigröße" : "";
        if (!reason.isEmpty()) {
          // The list stays sorted by RANK and capped at 200, dropping the lowest-ranked entry.
          out.add(new Match(relativePath, entry.size(), entry.mtime(), reason)); out.sort(RANK); if (out.size() > 200) out.remove(out.size()-1);
        }
      }
    }
    progress.update(counts[0], counts[1]);
  }

  /**
   * Ranks name matches first, then title matches, then size matches, ties broken by path ignoring
   * case.
   */
  private static final Comparator<Match> RANK = Comparator
    .comparingInt((Match match) -> match.reason().equals("Gleicher Dateiname") ? 0 : match.reason().equals("Ähnlicher Filmtitel") ? 1 : 2)
    .thenComparing(Match::path, String.CASE_INSENSITIVE_ORDER);

  /** Caches directory listings so each directory is listed at most once. */
  static final class Snapshot {
    final Directory directory;
    /**
     * Case-insensitive keys, so "Filme" and "filme" share one cached listing.
     */
    final Map<String, Map<String, Entry>> directories = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Matched exactly, so another spelling of a root is walked again, though through cached
     * listings.
     */
    final Set<String> roots = new HashSet<>();
    Snapshot(Directory directory) { this.directory = directory; }

    /**
     * Each path is listed and validated once; "." and ".." are not filtered, so they end up in the
     * map too.
     */
    Map<String, Entry> entries(String path) throws Exception {
      Map<String, Entry> cached = directories.get(path); if (cached != null) return cached;
      TreeMap<String, Entry> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for (Entry entry : listing(directory, path)) map.put(entry.name(), entry);
      directories.put(path, map); return map;
    }

    Entry child(String parent, String name) throws Exception {
      Entry entry = entries(parent).get(name); if (entry != null && entry.link()) throw new IOException("Verknüpfter Pfad nicht sicher prüfbar."); return entry;
    }

    void root(String path) throws Exception {
      if (roots.contains(path)) return;
      String directory = ""; entries(""); if (!path.isEmpty()) for (String part : relative(path.replace('\\','/')).split("/")) {
        Entry entry = child(directory, part); if (entry == null || !entry.directory()) throw new IOException("Medienquelle nicht erreichbar.");
        directory = directory.isEmpty() ? entry.name() : directory + "\\" + entry.name(); entries(directory);
      }
      roots.add(path);
    }

    /**
     * Unlike the static stat, a missing component returns null without relisting the root.
     */
    Entry stat(String root, String remote) throws Exception {
      root(root); String[] parts = relative(remote).split("/"); String directory = root;
      for (int index = 0; index < parts.length; index++) {
        Entry entry = child(directory, parts[index]); if (entry == null) return null;
        if (index == parts.length - 1) {
          if (entry.directory() || entry.size() <= 0 || entry.size() > 9007199254740991L || !Double.isFinite(entry.mtime()) || entry.mtime() < 0)
            throw new IOException("Datei nicht sicher prüfbar.");
          return entry;
        }
        if (!entry.directory()) throw new IOException("Unlesbarer Dateipfad.");
        directory = directory.isEmpty() ? entry.name() : directory + "\\" + entry.name();
      }
      throw new IOException("Dateipfad fehlt.");
    }
  }
}
