/*
 * Provides value helpers for inventory matching: canonical JSON text and its digest, and file
 * identity by name, size and mtime. It also guesses titles and years from paths, finds unused ids,
 * and validates reported size and mtime. parse ranks cleaned path segments to pick a title and
 * lists the other candidates. plausibleTitle turns the file name, or parse's title when that name
 * is generic, into a compact key through titleKey.
 */
package de.brirolio.app;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeInventoryValues {
  /**
   * Largest mtime difference, inclusive, that closeInTime still treats as the same file.
   */
  static final BigDecimal MTIME_TOLERANCE = new BigDecimal(2);

  record Parsed(String title, Integer year, List<String> candidates) {}

  static String canonical(Object value) throws Exception {
    return canonical(value, 0);
  }

  /**
   * Nesting deeper than 64 levels is rejected. Numbers are normalized, so 1.50 and 1.5 both give
   * "1.5" and 100 gives "100". Object keys are sorted, so key order does not change the text or
   * its hash.
   */
  private static String canonical(Object value, int depth) throws Exception {
    if (depth > 64) throw E2eeJson.invalid();
    if (value instanceof Number number) {
      if (!Double.isFinite(number.doubleValue())) throw E2eeJson.invalid();
      return new BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
    }
    if (value instanceof JSONObject object) {
      List<String> keys = new ArrayList<>();
      object.keys().forEachRemaining(keys::add);
      Collections.sort(keys);
      List<String> parts = new ArrayList<>();
      for (String key : keys)
        parts.add(E2eeJson.canonical(key) + ":" + canonical(object.get(key), depth + 1));
      return "{" + String.join(",", parts) + "}";
    }
    if (value instanceof JSONArray array) {
      List<String> parts = new ArrayList<>();
      for (int index = 0; index < array.length(); index += 1)
        parts.add(canonical(array.get(index), depth + 1));
      return "[" + String.join(",", parts) + "]";
    }
    return E2eeJson.canonical(value);
  }

  static String hash(Object value) throws Exception {
    return E2eeLocalStore.digest(canonical(value).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Both separators are honored, so "a\\b/c.mkv" yields "c.mkv". Without a separator, lastIndexOf
   * gives -1 and the whole string is returned.
   */
  static String name(String path) {
    String normalized = path.replace('\\', '/');
    return normalized.substring(normalized.lastIndexOf('/') + 1);
  }

  static boolean sameFile(String left, String leftSize, String leftTime, String right,
      String rightSize, String rightTime) {
    return name(left).toLowerCase(Locale.ROOT).equals(name(right).toLowerCase(Locale.ROOT))
        && new BigInteger(leftSize).equals(new BigInteger(rightSize))
        && closeInTime(leftTime, rightTime);
  }

  static boolean closeInTime(String leftTime, String rightTime) {
    return new BigDecimal(leftTime).subtract(new BigDecimal(rightTime)).abs()
        .compareTo(MTIME_TOLERANCE) <= 0;
  }

  /**
   * For example, "Dir/Movie.MKV", "100", "12.34567" gives "movie.mkv|100|12.346".
   */
  static String signature(String path, String size, String time) {
    return name(path).toLowerCase(Locale.ROOT) + "|" + new BigInteger(size) + "|"
        + new BigDecimal(time).setScale(3, RoundingMode.HALF_UP).toPlainString();
  }

  /**
   * Cuts from a resolution token to the end, lowercases, then drops everything but letters and
   * digits. For example, "The Film 1080p x264" becomes "thefilm".
   */
  static String titleKey(String value) {
    return value.replaceFirst("(?iu)\\b(?:2160|1080|720|576|480)\\s*p\\b.*$", "")
        .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
  }

  static Parsed parse(String path) {
    String[] parts = path.replace('\\', '/').split("/");
    int max = LocalDate.now().getYear() + 3;
    Pattern pattern = Pattern.compile("(?<!\\d)((?:18|19|20|21)\\d{2})(?!\\d)");
    Integer year = null;
    // Segments are scanned from the last one backwards, and the first four-digit run between 1888
    // and the current year plus 3 wins. The lookarounds stop matches inside longer digit runs.
    for (int index = parts.length - 1; year == null && index >= 0; index -= 1) {
      Matcher matcher = pattern.matcher(parts[index]);
      while (matcher.find()) {
        int parsed = Integer.parseInt(matcher.group(1));
        if (parsed >= 1888 && parsed <= max) {
          year = parsed;
          break;
        }
      }
    }
    Map<String, String> titles = new LinkedHashMap<>();
    Map<String, Integer> ranks = new HashMap<>();
    for (int index = 0; index < parts.length; index += 1) {
      String cleaned = E2eeMatching.clean(parts[index]);
      if (cleaned.isEmpty() || E2eeMatching.generic(cleaned)) continue;
      String key = E2eeMatching.identity(cleaned);
      // Deeper path segments rank higher; numbered and multi-word titles get a bonus
      int rank = (index == parts.length - 1 ? 30
          : Math.max(16, 48 - (parts.length - 2 - index) * 9)) + Math.min(24, key.length());
      if (cleaned.matches("(?iu).*(?:^|\\s)(?:\\d{1,2}|[IVX]{1,5})(?:\\s|$).*"))
        rank += 22;
      if (key.split(" ").length >= 2) rank += 8;
      // When the same identity appears again, the higher-ranked cleaned text replaces the earlier
      // one.
      if (!ranks.containsKey(key) || ranks.get(key) < rank) {
        ranks.put(key, rank);
        titles.put(key, cleaned);
      }
    }
    List<String> keys = new ArrayList<>(titles.keySet());
    // The stable sort keeps insertion order, shallower segments first, for equal ranks.
    keys.sort(Comparator.comparingInt((String item) -> ranks.get(item)).reversed());
    List<String> candidates = keys.stream().map(titles::get).toList();
    String title = candidates.isEmpty() ? E2eeMatching.clean(name(path)) : candidates.get(0);
    return new Parsed(title.isEmpty() ? "Unbekannter Titel" : title, year, candidates);
  }

  static String plausibleTitle(String relativePath) {
    String cleaned = E2eeMatching.clean(name(relativePath));
    return titleKey(E2eeMatching.generic(cleaned) ? parse(relativePath).title : cleaned);
  }

  /**
   * New ids are drawn until one is not yet used in this household's table.
   */
  static String unused(E2eeLibraryData data, String table, String id) throws Exception {
    while (data.find(table, List.of(data.household, id)) != null) id = E2eeObjects.id();
    return id;
  }

  static JSONObject stat(JSONObject body) throws Exception {
    String size = E2eeInventory.size(body.opt("size"));
    BigDecimal mtime = E2eeInventory.decimal(body.opt("mtime"));
    // Size must be positive, and both size and mtime at most 9007199254740991, the largest integer
    // a JavaScript number holds exactly. decimal already rejects a negative mtime.
    if (new BigInteger(size).signum() <= 0
        || new BigInteger(size).compareTo(
            BigInteger.valueOf(9007199254740991L)) > 0
        || mtime.compareTo(new BigDecimal("9007199254740991"))
            > 0)
      throw E2eeRelocation.fail("invalid_request",
          "Dateigröße oder Änderungsdatum sind ungültig.");
    return Json.object("size", new BigInteger(size), "mtime", mtime);
  }
}
