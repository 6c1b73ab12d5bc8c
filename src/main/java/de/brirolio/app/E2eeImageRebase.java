/*
 * Checks that an edit request for the items or files table still applies to the stored row. It
 * tolerates drift only in image fields and in equivalent metadata JSON. originalGuard compares the
 * request's before values with the stored row, column by column. Differences that pass are
 * absorbed by overwriting the request's before and after arrays with the stored values. The
 * columns' original before values are returned as a map. equivalent walks two parsed metadata
 * trees recursively, and same compares canonical serializations through E2eeJson.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeImageRebase {
  /**
   * Keys treated as image fields, both as top-level columns in originalGuard and as keys inside
   * nested metadata objects in equivalent.
   */
  private static final Set<String> FIELDS =
      Set.of("poster", "backdrop", "photo", "poster_url", "backdrop_url", "photo_url",
          "image_url", "poster_path", "backdrop_path", "profile_path");

  private static boolean same(Object left, Object right) throws IOException {
    return E2eeJson.canonical(left).equals(E2eeJson.canonical(right));
  }

  private static boolean image(Object value) {
    return value == JSONObject.NULL || value instanceof String;
  }

  /**
   * Canonically identical values match at once. Objects must have exactly the same key sets, and
   * arrays the same length, before their children are compared recursively. Any other pair that is
   * not canonically equal, such as a number and a string, is not equivalent.
   */
  private static boolean equivalent(Object left, Object right) throws Exception {
    if (same(left, right)) return true;
    if (left instanceof JSONObject leftObject && right instanceof JSONObject rightObject) {
      Set<String> leftKeys = new HashSet<>();
      leftObject.keys().forEachRemaining(leftKeys::add);
      Set<String> rightKeys = new HashSet<>();
      rightObject.keys().forEachRemaining(rightKeys::add);
      if (!leftKeys.equals(rightKeys)) return false;
      for (String key : leftKeys) {
        Object leftValue = leftObject.get(key);
        Object rightValue = rightObject.get(key);
        // Image fields may differ freely as long as both sides hold an image value
        if (FIELDS.contains(key) && image(leftValue) && image(rightValue)) continue;
        if (!equivalent(leftValue, rightValue)) return false;
      }
      return true;
    }
    if (left instanceof JSONArray leftArray && right instanceof JSONArray rightArray) {
      if (leftArray.length() != rightArray.length()) return false;
      for (int i = 0; i < leftArray.length(); i += 1)
        if (!equivalent(leftArray.get(i), rightArray.get(i))) return false;
      return true;
    }
    return false;
  }

  /**
   * Before and after must be canonically identical, so the request asserts no change, and they
   * must have one entry per column of the table. A missing row is a Conflict, while malformed
   * input is invalid.
   */
  static Map<String, String> originalGuard(E2eeLibraryData data, JSONObject request)
      throws Exception {
    String table = request.getString("table");
    if (!Set.of("items", "files").contains(table)) throw E2eeJson.invalid();
    JSONArray before = request.optJSONArray("before");
    JSONArray after = request.optJSONArray("after");
    if (before == null || after == null || !same(before, after)) throw E2eeJson.invalid();
    if (before.length() != data.columns(table).size()) throw E2eeJson.invalid();
    E2eeLibraryData.Row row = data.find(table, E2eeLibraryData.strings(request.getJSONArray("key")));
    if (row == null) throw new E2eeLibraryData.Conflict();
    Map<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i < before.length(); i += 1) {
      String column = data.columns(table).get(i);
      Object beforeValue = before.get(i);
      // A SQL-style null from the row becomes JSONObject.NULL so it compares like a JSON null in
      // before.
      Object currentValue = row.get(column) == null ? JSONObject.NULL : row.get(column);
      // Recorded before the difference check, so the map holds every column's before value, with
      // null for a JSON null. before.getString throws if the entry is a non-null, non-string
      // value.
      map.put(column, beforeValue == JSONObject.NULL ? null : before.getString(i));
      if (same(beforeValue, currentValue)) continue;
      // For metadata stored as text on both sides, both texts are parsed with a 32 * 1048576 limit
      // argument and compared with equivalent. For example, only a changed poster inside the
      // metadata still passes.
      if (column.equals("metadata") && beforeValue instanceof String beforeText
          && currentValue instanceof String currentText) {
        if (!equivalent(E2eeJson.object(beforeText, 32 * 1048576),
            E2eeJson.object(currentText, 32 * 1048576)))
          throw new E2eeLibraryData.Conflict();
      } else if (FIELDS.contains(column)) {
        // For an image column, any mix of string and null passes, such as before "a.jpg" and
        // stored null. A non-image value on either side is invalid rather than a Conflict.
        if (!image(beforeValue) || !image(currentValue)) throw E2eeJson.invalid();
      } else {
        throw new E2eeLibraryData.Conflict();
      }
    }
    // The request now guards against the stored values, so the drift accepted above no longer
    // fails the caller's later before/after check.
    request.put("before", row.values());
    request.put("after", row.values());
    return map;
  }

  private E2eeImageRebase() {}
}
