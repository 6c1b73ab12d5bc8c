/*
 * Repairs a movie relocation whose target path is already taken by a second library entry for the
 * same film. It checks that the occupying item and file are a removable duplicate, then moves the
 * original file onto that path and deletes the duplicate. prepare runs inside domain.read, builds
 * every check through selection, and stores a Ticket under a fresh verification token in the
 * shared tickets map. commit must follow with that token, the same session and explicit
 * confirmations, and it re-runs selection inside domain.perform so that any change since prepare
 * is rejected. Revision hashes over normalized reference rows tie the two calls together. With
 * state transfer, plan merges the duplicate's per-profile item and file state into the original
 * before deletion, and a journal asset records both entries as they were before the change.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * prepare and commit are synchronized on this instance, which serializes their use of the shared
 * tickets map.
 */
final class E2eeRepair {
  private final E2eeDomain domain;

  /**
   * Pending repairs keyed by verification token, in insertion order. prepare evicts from the front
   * once more than 128 are held. commit removes its entry only after domain.perform returns
   * normally, so a failed commit leaves the ticket usable until it expires.
   */
  private final LinkedHashMap<String, Ticket> tickets = new LinkedHashMap<>();

  E2eeRepair(E2eeDomain domain) {
    this.domain = domain;
  }

  /**
   * Truncates domain.now() to a long through BigDecimal.longValue, so a value of 12.9 gives 12.
   * Ticket expiry is stored and compared in these same units.
   */
  private long clock() {
    return new java.math.BigDecimal(domain.now())
        .longValue();
  }

  /**
   * General refusal, used whenever the occupied entry, its metadata or its references are not in a
   * shape this class can remove.
   */
  private static MovieRelocation.Failure unavailable() {
    return E2eeRelocation.fail("repair_not_available",
        "Die belegende Zuordnung lässt sich nicht sicher entfernen. Bitte einen anderen Treffer wählen.");
  }

  private static MovieRelocation.Failure changed() {
    return E2eeRelocation.fail("repair_changed",
        "Die Zuordnungen oder persönlichen Daten wurden inzwischen geändert. Bitte erneut prüfen und bestätigen.");
  }

  private static MovieRelocation.Failure unsupported() {
    return E2eeRelocation.fail("repair_state_unsupported",
        "Die zweite Zuordnung enthält persönliche Angaben, die nicht eindeutig übernommen werden können. Es wurde nichts geändert.");
  }

  /**
   * repair_version must equal Integer 1 or the request fails, and the result tells whether state
   * transfer was asked for. Integer.equals also compares type, so a string "1" or a Long 1 is
   * rejected. A missing state_transfer_version returns false. A state_transfer_version that is
   * present but is not 1 fails rather than turning transfer off.
   */
  private static boolean version(JSONObject request) throws Exception {
    if (!Integer.valueOf(1)
        .equals(request.opt("repair_version"))) {
      throw E2eeRelocation.fail("repair_opt_in_required", "Bitte die Reparatur ausdrücklich auswählen.");
    }
    if (!request.has("state_transfer_version")) {
      return false;
    }
    if (!Integer.valueOf(1)
        .equals(request.opt("state_transfer_version"))) {
      throw E2eeRelocation.fail("repair_state_opt_in_required",
          "Bitte den Erhalt persönlicher Daten ausdrücklich unterstützen.");
    }
    return true;
  }

  /**
   * Checks that the occupied item's metadata (technical false) or file's metadata (technical true)
   * holds only known keys in the expected shapes, and throws unavailable otherwise. Item metadata
   * may be either the flat object or a catalog_ref wrapper, whose private_overrides are then
   * checked the same way.
   */
  private static void metadata(String encoded, boolean technical) throws Exception {
    final JSONObject root;
    try {
      // Parse failures reported as IOException, with the bound 67108864 that E2eeJson.object
      // takes, become unavailable instead of propagating.
      root = E2eeJson.object(encoded, 67108864);
    } catch (IOException exception) {
      throw unavailable();
    }
    final JSONObject values;
    // Only item metadata may use the wrapper form. File metadata with a catalog_ref key falls to
    // the else branch and then fails the key allowlist below.
    if (!technical && root.has("catalog_ref")) {
      try {
        E2eeLibraryData.exact(root, Set.of("catalog_ref", "private_overrides"));
        final JSONObject reference = root.getJSONObject("catalog_ref");
        E2eeLibraryData.exact(reference, Set.of("provider", "media_type", "provider_id", "language",
            "revision"));
        // The reference must name provider "tmdb" and media type "movie" and carry a revision of
        // exactly 64 lowercase hex characters. optString yields "" for a missing key, which also
        // fails these tests.
        if (!"tmdb".equals(reference.optString("provider"))
            || !"movie".equals(reference.optString("media_type"))
            || !reference.optString("revision")
                .matches("[0-9a-f]{64}")) {
          throw unavailable();
        }
        // Called for its checks only. An IOException or JSONException raised by it or by the
        // getters is turned into unavailable by the catch below.
        E2eeCatalog.identity(
            reference.getString("media_type"), reference.getString("provider_id"),
            reference.getString("language"));
        values = root.getJSONObject("private_overrides");
      } catch (IOException | JSONException exception) {
        throw unavailable();
      }
    } else {
      values = root;
    }
    // Allowlisted scalar keys. Their values may be strings, numbers, booleans or null, but an
    // array or object is refused.
    final java.util.Set<String> topLevel =
        technical
            ? Set.of("technical_probe_version", "probe_engine", "duration_ms",
                "container_title", "probe_error")
            : Set.of(new String[] {
          "display_title", "overview", "tagline", "rating", "votes", "release_date", "year",
          "runtime", "poster", "backdrop", "trailer", "age_rating", "status", "total_seasons",
          "total_episodes", "matching_parser_version", "automatic_match_score",
          "automatic_kind_corrected", "auto_match_attempted"
        });
    // Keys whose values are rows of objects, mapped to the keys each row may hold. For example, an
    // audio_tracks row with a bitrate key is refused.
    final java.util.Map<String, java.util.Set<String>> nested =
        technical
            ? java.util.Map.of("video",
                java.util.Set.of("codec", "profile", "width", "height", "pix_fmt", "hdr"),
                "audio_tracks",
                java.util.Set.of("codec", "profile", "channels", "channel_layout", "language",
                    "title"),
                "subtitle_tracks",
                java.util.Set.of("format", "language", "title", "forced", "default"))
            : java.util.Map.of("cast",
                java.util.Set.of("name", "character", "photo"), "crew",
                java.util.Set.of("director", "writer"));
    // Each key must fall into one of the scalar, string-array or nested-row groups. Any other key,
    // such as an unknown "notes" entry, makes the whole metadata unacceptable.
    final Iterator<String> iterator = values.keys();
    while (iterator.hasNext()) {
      final String key = iterator.next();
      final Object value = values.get(key);
      if (topLevel.contains(key)) {
        if (value instanceof JSONArray || value instanceof JSONObject) {
          throw unavailable();
        }
      } else if (!technical && java.util.Set.of("genres", "auto_match_query")
          .contains(key)) {
        strings(value);
      } else if (nested.containsKey(key)) {
        // video and crew hold a single object, so it is wrapped in a one-element array to share
        // the row loop. The other nested keys must already be arrays. An array given for video
        // fails, because the wrapped element is not a JSONObject.
        final JSONArray rows = java.util.Set.of("video", "crew")
            .contains(key)
                ? new JSONArray()
                    .put(value)
                : value instanceof JSONArray jsonArray ? jsonArray : null;
        if (rows == null) {
          throw unavailable();
        }
        for (int index = 0; index < rows.length(); index++) {
          final JSONObject row = rows.optJSONObject(index);
          if (row == null) {
            throw unavailable();
          }
          final Iterator<String> rowKeys = row.keys();
          while (rowKeys.hasNext()) {
            final String rowKey = rowKeys.next();
            final Object rowValue = row.get(rowKey);
            if (!nested.get(key)
                .contains(rowKey)) {
              throw unavailable();
            }
            // Inside a row, hdr, director and writer are lists of strings; every other row value
            // must be a scalar.
            if (java.util.Set.of("hdr", "director", "writer")
                .contains(rowKey)) {
              strings(rowValue);
            } else if (rowValue instanceof JSONObject || rowValue instanceof JSONArray) {
              throw unavailable();
            }
          }
        }
      } else {
        throw unavailable();
      }
    }
  }

  /**
   * Accepts only a JSONArray whose elements are all Strings. An empty array passes, while null,
   * JSON null, an object or a single string fails with unavailable.
   */
  private static void strings(Object value) throws Exception {
    if (!(value instanceof JSONArray rows)) {
      throw unavailable();
    }
    for (int index = 0; index < rows.length(); index++) {
      if (!(rows.get(index) instanceof String)) {
        throw unavailable();
      }
    }
  }

  /**
   * Searches a JSON value depth-first for either id as a substring of any string, object keys
   * included. Numbers, booleans and null never match. Because this is a substring test, an id "7"
   * also matches "17".
   */
  private static boolean contains(Object value, String rawId, String canonicalId) throws Exception {
    if (value instanceof String text) {
      return text.contains(rawId) || text.contains(canonicalId);
    }
    if (value instanceof JSONObject object) {
      final Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        final String key = keys.next();
        if (contains(key, rawId, canonicalId) || contains(object.get(key), rawId, canonicalId)) {
          return true;
        }
      }
    } else if (value instanceof JSONArray values) {
      for (int index = 0; index < values.length(); index++) {
        if (contains(values.get(index), rawId, canonicalId)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean referenced(String encoded, String rawId, String canonicalId)
      throws Exception {
    if (contains(encoded, rawId, canonicalId)) {
      return true;
    }
    final Object envelopeValue;
    try {
      envelopeValue = E2eeJson.object(
              "{\"v\":" + encoded + "}",
              67108864)
          .get("v");
    } catch (IOException exception) {
      return false;
    }
    return contains(envelopeValue, rawId, canonicalId);
  }

  /**
   * Sorts the given list in place by the string form of each row's values and returns their field
   * objects in that order. The JSON built from them, and the hashes taken over it, therefore do
   * not depend on storage order.
   */
  private static JSONArray sorted(List<E2eeLibraryData.Row> rows) throws Exception {
    rows.sort(
        Comparator.comparing(
            row -> row.values()
                .toString()));
    final JSONArray output = new JSONArray();
    for (E2eeLibraryData.Row row : rows) {
      output.put(row.fields());
    }
    return output;
  }

  /**
   * Collects every row that refers to the selection: item-level tables filtered by item_id, plus a
   * files object keyed by file id. For each file, that object holds its file_state rows and the
   * history, checkpoint and missing-file rows found at its location. The result feeds revision
   * hashes, the journal and plan.
   */
  private static JSONObject references(E2eeLibraryData data, E2eeRelocation.Selection selection)
      throws Exception {
    final JSONObject output = new JSONObject();
    for (String table :
        List.of("item_state", "item_access", "home_dismissals", "season_playback_settings")) {
      final List<E2eeLibraryData.Row> rows = new ArrayList<>();
      for (E2eeLibraryData.Row row : data.rows(table)) {
        if (selection.item()
            .get("id")
            .equals(row.get("item_id"))) {
          rows.add(row);
        }
      }
      output.put(table, sorted(rows));
    }
    final JSONObject files = new JSONObject();
    for (E2eeLibraryData.Row file : selection.files()) {
      final JSONObject fileOutput = new JSONObject();
      for (String table :
          List.of(
              "file_state",
              "file_state_history",
              "playback_state_checkpoints",
              "inventory_missing_files")) {
        final List<E2eeLibraryData.Row> rows = new ArrayList<>();
        // The hash is recomputed from the file's current relative path, so rows keyed by either
        // the stored path_hash or a freshly computed one are found.
        final String pathHash = E2eeHistory.pathHash(file.get("relative_path"));
        for (E2eeLibraryData.Row row : data.rows(table)) {
          final boolean match;
          if (table.equals("file_state")) {
            match = file.get("id")
                .equals(row.get("file_id"));
          } else {
            // Rows other than file_state are tied to a location, not a file id. A row matches when
            // its source is the same and either its path_hash equals the stored or recomputed
            // hash, or its own relative_path hashes to the recomputed value.
            match =
                file.get("source_id")
                        .equals(row.get("source_id"))
                    && (file.get("path_hash")
                            .equals(row.get("path_hash"))
                        || pathHash.equals(row.get("path_hash"))
                        || row.get("relative_path") != null
                            && pathHash.equals(
                                E2eeHistory.pathHash(row.get("relative_path"))));
          }
          if (match) {
            rows.add(row);
          }
        }
        fileOutput.put(table, sorted(rows));
      }
      files.put(file.get("id"), fileOutput);
    }
    output.put("files", files);
    return output;
  }

  /**
   * Parses a decimal string and requires it to lie between 0 and 9007199254740991 (2^53 − 1).
   * null, text such as "12a" or a negative value fails with unsupported. identity also uses this
   * method, so a malformed tmdb_id or size there reports repair_state_unsupported rather than an
   * identity mismatch.
   */
  private static BigDecimal numeric(String value) throws Exception {
    try {
      final BigDecimal parsed = new BigDecimal(value);
      if (parsed.signum() < 0 || parsed.compareTo(new BigDecimal("9007199254740991")) > 0) {
        throw unsupported();
      }
      return parsed;
    } catch (NumberFormatException | NullPointerException exception) {
      throw unsupported();
    }
  }

  /**
   * Multiplies a time value by 1000 and rounds half up to a whole number: "12.3456" becomes
   * 12345.6 and then 12346. The input must be positive and at most 9007199254740, so the result
   * stays at or below 9007199254740000. Zero fails with unavailable, while a negative value
   * already fails inside numeric with unsupported.
   */
  private static BigInteger millis(String value) throws Exception {
    final BigDecimal parsed = numeric(value);
    if (parsed.signum() <= 0 || parsed.compareTo(new BigDecimal("9007199254740")) > 0) {
      throw unavailable();
    }
    return parsed.movePointRight(3)
        .setScale(0, java.math.RoundingMode.HALF_UP)
        .toBigIntegerExact();
  }

  /**
   * Throws repair_identity_mismatch unless both entries describe the same movie file. The checks
   * are: different item and file ids; both items matched to one positive tmdb_id; the same parsed
   * year within 1888 to 2200; the same filename, both as derived from the path and as stored in
   * the row; the same positive size; mtimes equal after millis rounding; and no season or episode
   * on either file.
   */
  private static void identity(
      E2eeRelocation.Selection original, E2eeRelocation.Selection occupied) throws Exception {
    final E2eeLibraryData.Row item = original.item();
    final E2eeLibraryData.Row targetItem = occupied.item();
    final E2eeLibraryData.Row file = original.file();
    final E2eeLibraryData.Row targetFile = occupied.file();
    // The filename is the part after the last '/', so "Films/A.mkv" gives "A.mkv". With no slash,
    // lastIndexOf returns −1 and the whole path is used.
    final String filename =
        original.relative()
            .substring(original.relative()
                .lastIndexOf('/') + 1);
    final String targetFilename =
        occupied.relative()
            .substring(occupied.relative()
                .lastIndexOf('/') + 1);
    final long year = E2eeLibraryView.integer(item.get("parsed_year"));
    // The tests short-circuit from left to right, so numeric and millis only see values whose
    // earlier checks passed. Either of them may still throw its own failure instead of the
    // mismatch below.
    if (item.get("id")
            .equals(targetItem.get("id"))
        || file.get("id")
            .equals(targetFile.get("id"))
        || !"1".equals(item.get("matched"))
        || !"1".equals(targetItem.get("matched"))
        || numeric(item.get("tmdb_id")).signum() <= 0
        || !Objects.equals(item.get("tmdb_id"), targetItem.get("tmdb_id"))
        || year < 1888
        || year > 2200
        || year != E2eeLibraryView.integer(targetItem.get("parsed_year"))
        || !filename.equals(targetFilename)
        || !filename.equals(file.get("filename"))
        || !targetFilename.equals(targetFile.get("filename"))
        || numeric(file.get("size")).signum() <= 0
        || numeric(file.get("size")).compareTo(numeric(targetFile.get("size"))) != 0
        || !millis(file.get("mtime")).equals(millis(targetFile.get("mtime")))
        || file.get("season") != null
        || file.get("episode") != null
        || targetFile.get("season") != null
        || targetFile.get("episode") != null) {
      throw E2eeRelocation.fail(
          "repair_identity_mismatch",
          "Die belegende Datei passt nicht eindeutig zum ursprünglichen Film.");
    }
  }

  /**
   * Returns a normalized deep copy of a references object for hashing. Each top-level table array,
   * and each per-file table array under files, is replaced by its normalized form; the caller's
   * object is left unchanged.
   */
  private static JSONObject referenceRevision(JSONObject source) throws Exception {
    final JSONObject normalized = new JSONObject(source.toString());
    final Iterator<String> tables = normalized.keys();
    while (tables.hasNext()) {
      final String table = tables.next();
      if (table.equals("files")) {
        final JSONObject files = normalized.getJSONObject(table);
        final Iterator<String> fileIds = files.keys();
        while (fileIds.hasNext()) {
          final JSONObject fileTables = files.getJSONObject(fileIds.next());
          final Iterator<String> fileTableNames = fileTables.keys();
          while (fileTableNames.hasNext()) {
            final String fileTable = fileTableNames.next();
            fileTables.put(fileTable, normalized(fileTable, fileTables.getJSONArray(fileTable)));
          }
        }
      } else {
        normalized.put(table, normalized(table, normalized.getJSONArray(table)));
      }
    }
    return normalized;
  }

  /**
   * Rewrites a table's rows into a canonical form so that equal data yields equal hashes. Integer
   * columns lose leading zeros, timestamp columns lose trailing fractional zeros, and
   * inventory_missing_files drops its counters. Rows are then sorted by their canonical JSON
   * string. Tables not named in the switch keep their integers as stored.
   */
  private static JSONArray normalized(String table, JSONArray source) throws Exception {
    final java.util.Set<String> integers =
        switch (table) {
          case "item_state" -> Set.of("favorite", "watched");
          case "item_access" -> Set.of("allowed");
          case "file_state_history", "playback_state_checkpoints" ->
              Set.of("position_ms", "duration_ms", "watched", "favorite", "item_watched",
                  "snapshot_minute");
          case "season_playback_settings" -> Set.of("season", "end_offset_seconds");
          case "file_state" -> Set.of("position_ms", "duration_ms", "watched");
          default -> java.util.Set.of();
        };
    final List<String> output = new ArrayList<>();
    for (int index = 0; index < source.length(); index++) {
      final JSONObject row = new JSONObject(source.getJSONObject(index)
          .toString());
      for (String column : integers) {
        if (row.has(column) && !row.isNull(column)) {
          final String value = row.getString(column);
          // Only plain integer strings are rewritten: "007" becomes "7" and "-0" becomes "0".
          // Other text is left as it is rather than rejected.
          if (value.matches("-?[0-9]+")) {
            row.put(column, new BigInteger(value).toString());
          }
        }
      }
      for (String column :
          List.of(
              "last_played_at",
              "item_last_played_at",
              "updated_at",
              "captured_at",
              "dismissed_at")) {
        // Timestamps are compared by value, so "12.500" becomes "12.5". toPlainString keeps "100"
        // as "100" instead of the 1E+2 that stripTrailingZeros alone prints. A non-numeric
        // timestamp throws NumberFormatException out of this method.
        if (row.has(column) && !row.isNull(column)) {
          row.put(
              column,
              new BigDecimal(row.getString(column))
                  .stripTrailingZeros()
                  .toPlainString());
        }
      }
      // miss_count and the two missing-at times are removed before hashing. Changes limited to
      // these three columns between prepare and commit therefore do not alter the revision.
      if (table.equals("inventory_missing_files")) {
        for (String column : List.of("miss_count", "first_missing_at", "last_missing_at")) {
          row.remove(column);
        }
      }
      output.add(E2eeJson.canonical(row));
    }
    // Sorting the canonical strings makes the array independent of row order. Two identical rows
    // both remain.
    java.util.Collections.sort(output);
    final JSONArray result = new JSONArray();
    for (String row : output) {
      result.put(new JSONObject(row));
    }
    return result;
  }

  /**
   * Validates one item_state or file_state row and returns its normalized form, throwing
   * unsupported on any deviation. The key set must match exactly, household_id must be this
   * household, and profile_id must be 1 to 40 letters, digits, '_' or '-'.
   */
  private static JSONObject stateRow(E2eeLibraryData data, String table, JSONObject source)
      throws Exception {
    final java.util.Set<String> fields =
        table.equals("item_state")
            ? Set.of("favorite", "watched")
            : Set.of("position_ms", "duration_ms", "watched");
    final String subject = table.equals("item_state") ? "item_id" : "file_id";
    final java.util.Set<String> expected = new HashSet<>(fields);
    expected.addAll(Set.of("household_id", "profile_id", subject, "last_played_at"));
    try {
      E2eeLibraryData.exact(source, expected);
    } catch (IOException exception) {
      throw unsupported();
    }
    if (!data.household.equals(source.optString("household_id"))
        || !source.optString("profile_id")
            .matches("[A-Za-z0-9_-]{1,40}")) {
      throw unsupported();
    }
    for (String field : fields) {
      final String value = source.optString(field);
      // Each state field must be a string of digits only. favorite and watched may be at most 1,
      // and position_ms and duration_ms at most 2^53 − 1, so "2" for watched or "" for any field
      // is refused.
      if (!value.matches("[0-9]+")
          || numeric(value).compareTo(
                  BigDecimal.valueOf(Set.of("favorite", "watched").contains(field) ? 1 : 9007199254740991L))
              > 0) {
        throw unsupported();
      }
    }
    // last_played_at may be null. Otherwise it must be a non-negative number no larger than
    // 9007199254740, the same ceiling that millis applies.
    if (!source.isNull("last_played_at")
        && numeric(source.getString("last_played_at"))
                .compareTo(new BigDecimal("9007199254740"))
            > 0) {
      throw unsupported();
    }
    // Normalizing through a one-row array applies the same integer and timestamp rewriting used
    // for revisions, so the canonical strings of source and target rows can be compared directly.
    return normalized(table, new JSONArray().put(source))
        .getJSONObject(0);
  }

  /**
   * The four ids the client must echo back unchanged in commit. This object is also part of the
   * state-transfer revision hash.
   */
  private static JSONObject confirmation(
      E2eeRelocation.Selection original, E2eeRelocation.Selection occupied) {
    return Json.object(
        "original_item_id",
        original.item()
            .get("id"),
        "original_file_id",
        original.file()
            .get("id"),
        "occupied_item_id",
        occupied.item()
            .get("id"),
        "occupied_file_id",
        occupied.file()
            .get("id"));
  }

  /**
   * Builds the state transfer for a repair. It refuses an occupied entry that has item_access,
   * home_dismissals or season_playback_settings rows, then matches the occupied item_state and
   * file_state rows profile by profile against the original's. Rows for profiles the original
   * lacks become inserts retargeted to the original ids, identical rows are counted, and differing
   * rows abort with repair_state_conflict.
   */
  private static Plan plan(
      E2eeLibraryData data,
      E2eeRelocation.Selection original,
      E2eeRelocation.Selection occupied,
      JSONObject originalReferences,
      JSONObject occupiedReferences)
      throws Exception {
    for (String table : List.of("item_access", "home_dismissals", "season_playback_settings")) {
      if (occupiedReferences.getJSONArray(table)
              .length()
          > 0) {
        throw unsupported();
      }
    }
    final JSONObject sourceFileRefs =
        originalReferences
            .getJSONObject("files")
            .getJSONObject(
                original.file()
                    .get("id"));
    final JSONObject targetFileRefs =
        occupiedReferences
            .getJSONObject("files")
            .getJSONObject(
                occupied.file()
                    .get("id"));
    // Personal data is any occupied item_state, file_state, history or checkpoint row.
    // inventory_missing_files rows do not count.
    final boolean personalData =
        occupiedReferences.getJSONArray("item_state").length()
                + targetFileRefs.getJSONArray("file_state").length()
                + targetFileRefs.getJSONArray("file_state_history").length()
                + targetFileRefs.getJSONArray("playback_state_checkpoints").length()
            > 0;
    // When personal data is present, the original must have exactly one file, because file rows
    // are compared only against the file in original.file().
    if (personalData && original.files()
            .size()
        != 1) {
      throw unsupported();
    }
    // History and checkpoint rows are counted as preserved but not copied. commit leaves them in
    // place, and references matches them by source and path hash, so they belong to the original
    // file once it takes over the target path.
    final JSONObject summary =
        Json.object(
            "version",
            1,
            "has_personal_data",
            personalData,
            "transferred_item_states",
            0,
            "transferred_file_states",
            0,
            "identical_item_states",
            0,
            "identical_file_states",
            0,
            "preserved_history_rows",
            targetFileRefs.getJSONArray("file_state_history")
                .length(),
            "preserved_checkpoint_rows",
            targetFileRefs
                .getJSONArray("playback_state_checkpoints")
                .length());
    final java.util.Map<String, List<JSONObject>> inserts = new LinkedHashMap<>();
    for (String table : List.of("item_state", "file_state")) {
      final boolean itemState = table.equals("item_state");
      final JSONArray sourceRows =
          itemState ? originalReferences.getJSONArray(table) : sourceFileRefs.getJSONArray(table);
      final JSONArray targetRows =
          itemState ? occupiedReferences.getJSONArray(table) : targetFileRefs.getJSONArray(table);
      // sourceKeys maps each profile to the canonical string of its normalized original row. A
      // second row for the same profile is refused as unsupported.
      final Map<String, String> sourceKeys = new HashMap<>();
      final java.util.Set<String> targetProfiles = new HashSet<>();
      final List<JSONObject> newRows = new ArrayList<>();
      for (int index = 0; index < sourceRows.length(); index++) {
        final JSONObject sourceRow = sourceRows.getJSONObject(index);
        if (sourceKeys.put(
                sourceRow.getString("profile_id"),
                E2eeJson.canonical(stateRow(data, table, sourceRow)))
            != null) {
          throw unsupported();
        }
      }
      int identical = 0;
      for (int index = 0; index < targetRows.length(); index++) {
        // The target row is copied and validated as stored. Its profile must be unique among the
        // target rows and must exist in this household's profiles table.
        final JSONObject normalized = new JSONObject(targetRows.getJSONObject(index).toString());
        stateRow(data, table, normalized);
        final String profileId = normalized.getString("profile_id");
        if (!targetProfiles.add(profileId)
            || data.find("profiles", java.util.List.of(data.household, profileId)) == null) {
          throw unsupported();
        }
        // The copy is pointed at the original item or file id before comparison, so a row that
        // differs only in its subject id counts as identical. For example, profile p1 with
        // watched=1 on both sides gives identical 1, while p2 present only on the target becomes
        // one transferred row.
        normalized.put(itemState ? "item_id" : "file_id",
            (itemState ? original.item() : original.file()).get("id"));
        final String comparison = E2eeJson.canonical(stateRow(data, table, normalized));
        if (sourceKeys.containsKey(profileId)) {
          if (!sourceKeys.get(profileId).equals(comparison)) {
            throw E2eeRelocation.fail(
                "repair_state_conflict",
                "Beide Zuordnungen besitzen unterschiedliche persönliche Angaben für dasselbe Profil. Es wurde nichts geändert.");
          }
          identical++;
        } else {
          newRows.add(normalized);
        }
      }
      inserts.put(table, newRows);
      final String kind = itemState ? "item_states" : "file_states";
      summary.put("transferred_" + kind, newRows.size());
      summary.put("identical_" + kind, identical);
    }
    // The revision hashes the confirmation ids, both normalized reference sets, and a copy of the
    // summary taken before this key exists. The client's state_transfer_revision in commit
    // therefore binds it to exactly these counts and rows.
    summary.put(
        "revision",
        E2eeRelocation.hash(
            new JSONArray()
                .put("compatible-personal-state-v1")
                .put(confirmation(original, occupied))
                .put(referenceRevision(originalReferences))
                .put(referenceRevision(occupiedReferences))
                .put(new JSONObject(summary.toString()))));
    return new Plan(summary, inserts);
  }

  /**
   * Resolves and checks the occupied target for a repair request and returns every value that
   * prepare and commit need. It checks the requested location against the original, then finds
   * exactly one file already at that location that belongs to another item. It runs identity,
   * metadata and reference checks on that file, and any setting that mentions the occupied ids
   * also blocks the repair. Finally it hashes the gathered state into a consent value and a
   * confirmation value; only the confirmation also covers the movie_relocation_revision setting.
   */
  private static Selection selection(
      E2eeLibraryData data,
      E2eeRelocation.Selection original,
      JSONObject request,
      boolean transfer)
      throws Exception {
    // request here is the target object. A missing target or read-only data fails.
    if (!data.writable() || request == null) {
      throw unavailable();
    }
    final String sourceId =
        E2eeFileOperations.id(E2eeJson.string(request, "source_id"));
    final String relative =
        RelocationFiles.relative(E2eeJson.string(request, "relative_path"));
    // The target source must be one of the sources of the original selection and must have a
    // non-blank windows_path.
    final E2eeLibraryData.Row source = original.sources()
        .get(sourceId);
    if (source == null || source.get("windows_path")
        .isBlank()) {
      throw unavailable();
    }
    final JSONObject location = E2eeRelocation.location(source, relative);
    final JSONObject currentLocation = E2eeRelocation.old(original);
    final String targetFull =
        E2eeRelocation.full(
            source.get("windows_path"), relative);
    final String originalFull =
        E2eeRelocation.full(
            currentLocation.getString("root"), currentLocation.getString("relative_path"));
    final String hash = E2eeHistory.pathHash(relative);
    // Targeting the original's own full path is rejected with same_location before any search for
    // an occupant.
    if (targetFull.equals(originalFull)) {
      throw E2eeRelocation.fail("same_location", "Bitte einen anderen Speicherort auswählen.");
    }
    // A target path that also begins with another non-blank source root, such as a root nested
    // inside the chosen one, is refused.
    for (E2eeLibraryData.Row candidate : original.sources()
        .values()) {
      if (!sourceId.equals(candidate.get("id"))
          && !candidate.get("windows_path")
              .isBlank()
          && targetFull.startsWith(
              E2eeRelocation.full(
                  candidate.get("windows_path"), ""))) {
        throw unavailable();
      }
    }
    // Scans all files once. Any other file that already sits at the original's full path aborts
    // the repair. Every file that matches the target, either by source and path hash (stored or
    // recomputed) or by full path, is collected.
    List<E2eeLibraryData.Row> matches = new ArrayList<>();
    for (E2eeLibraryData.Row file : data.rows("files")) {
      final E2eeLibraryData.Row fileSource =
          data.find("sources", java.util.List.of(data.household, file.get("source_id")));
      final String fileFull;
      // A file whose source row is missing gets no full path, so it can match only through source
      // id and hash.
      if (fileSource == null) {
        fileFull = null;
      } else {
        fileFull =
            E2eeRelocation.full(
                fileSource.get("windows_path"), file.get("relative_path"));
      }
      if (!file.get("id")
              .equals(original.file()
                  .get("id"))
          && originalFull.equals(fileFull)) {
        throw unavailable();
      }
      final boolean sameSourceAndHash =
          sourceId.equals(file.get("source_id"))
              && (hash.equals(file.get("path_hash"))
                  || hash.equals(
                      E2eeHistory.pathHash(file.get("relative_path"))));
      if (sameSourceAndHash || targetFull.equals(fileFull)) {
        matches.add(file);
      }
    }
    // Exactly one occupant is required. None means nothing occupies the path; two or more make the
    // choice ambiguous.
    if (matches.size() != 1) {
      throw unavailable();
    }
    final E2eeLibraryData.Row target = matches.get(0);
    // The single match must agree exactly on source, relative path and stored hash, and must
    // belong to a different item than the original.
    if (!sourceId.equals(target.get("source_id"))
        || !relative.equals(target.get("relative_path"))
        || !hash.equals(target.get("path_hash"))
        || original.item()
            .get("id")
            .equals(target.get("item_id"))) {
      throw unavailable();
    }
    // The occupying item must have this file as its only file, so deleting both the item and the
    // file later removes no other file.
    final E2eeRelocation.Selection occupied =
        E2eeRelocation.selection(data, target.get("item_id"), target.get("id"));
    if (occupied.files()
            .size()
        != 1) {
      throw unavailable();
    }
    identity(original, occupied);
    metadata(occupied.item().get("metadata"), false);
    metadata(occupied.file().get("metadata"), true);
    final JSONObject originalReferences = references(data, original);
    final JSONObject occupiedReferences = references(data, occupied);
    // Without state transfer, the occupied entry must carry no item or file references at all,
    // apart from inventory_missing_files rows, which commit clears.
    if (!transfer) {
      for (String table : List.of("item_state", "item_access", "home_dismissals", "season_playback_settings")) {
        if (occupiedReferences.getJSONArray(table).length() > 0) {
          throw unavailable();
        }
      }
      final JSONObject occupiedFiles = occupiedReferences.getJSONObject("files")
          .getJSONObject(target.get("id"));
      for (String table : List.of("file_state", "file_state_history", "playback_state_checkpoints")) {
        if (occupiedFiles.getJSONArray(table).length() > 0) {
          throw unavailable();
        }
      }
    }
    E2eeLibraryData.Row headers = null;
    for (E2eeLibraryData.Row row : data.rows("settings")) {
      // Any setting value that names the occupied item id or target file id, even as a substring,
      // blocks the repair. collection_headers is also read through E2eeDomain.value and must yield
      // an object or array; that row is kept for the hash and the journal.
      if (referenced(
          row.get("setting_value"),
          occupied.item().get("id"),
          target.get("id"))) {
        throw unavailable();
      }
      if ("collection_headers".equals(row.get("setting_key"))) {
        try {
          final Object headersList =
              E2eeDomain.value(data, "collection_headers", null);
          if (!(headersList instanceof JSONObject)
              && !(headersList instanceof JSONArray)) {
            throw unavailable();
          }
        } catch (IOException exception) {
          throw unavailable();
        }
        headers = row;
      }
    }
    final Plan plan =
        transfer
            ? plan(data, original, occupied, originalReferences, occupiedReferences)
            : null;
    // Payload covering both selection revisions, both normalized reference sets, the
    // collection_headers row and, with transfer, the plan summary including its revision.
    final JSONArray revisionPayload =
        new JSONArray()
            .put(original.revision())
            .put(occupied.revision())
            .put(referenceRevision(originalReferences))
            .put(referenceRevision(occupiedReferences))
            .put(headers == null ? JSONObject.NULL : headers.fields());
    if (plan != null) {
      revisionPayload.put(plan.summary());
    }
    // consent leaves out the movie_relocation_revision setting and confirmation adds it, so only
    // the confirmation value changes when a commit rewrites that setting.
    final String consent =
        E2eeRelocation.hash(
            new JSONArray()
                .put("movie-repair-consent-v1")
                .put(revisionPayload));
    final E2eeLibraryData.Row revision =
        data.find("settings", java.util.List.of(data.household, "movie_relocation_revision"));
    final Object revisionValue =
        revision == null ? JSONObject.NULL : revision.get("setting_value");
    final String confirmation =
        E2eeRelocation.hash(
            new JSONArray()
                .put("movie-repair-confirmation-v2")
                .put(revisionPayload)
                .put(revisionValue));
    // The confirmation hash is stored in the record's revision field. commit compares this value
    // after re-running selection.
    return new Selection(
        original,
        occupied,
        originalReferences,
        occupiedReferences,
        headers,
        location,
        plan,
        consent,
        confirmation);
  }

  /**
   * Checks a repair request inside domain.read and issues a short-lived ticket. The original item,
   * file and client revision are resolved first, then selection checks the target. The
   * verification_token, the confirmation object and, with transfer, the state_transfer revision
   * are what commit expects back.
   */
  synchronized JSONObject prepare(String sessionToken, JSONObject request) throws Exception {
    final boolean transfer = version(request);
    return domain.read(
        sessionToken,
        true,
        (data, administrator) -> {
          final E2eeRelocation.Selection original =
              E2eeRelocation.selection(
                  data, E2eeJson.string(request, "item_id"), E2eeJson.string(request, "file_id"));
          E2eeRelocation.revision(original, E2eeJson.string(request, "revision"));
          final Selection selection =
              selection(
                  data,
                  original,
                  request.optJSONObject("target"),
                  transfer);
          // The token is two concatenated E2eeObjects.id values. The ticket binds it to this
          // session token and keeps the whole Selection so that commit can compare against it.
          final String verificationToken = E2eeObjects.id() + E2eeObjects.id();
          // The ticket expires 120 clock units after now. ticket() treats it as expired once the
          // clock reaches that value.
          final long expiresAt = clock() + 120;
          tickets.put(
              verificationToken,
              new Ticket(sessionToken, selection, expiresAt));
          // Caps the map at 128 entries by removing the oldest tickets first, so many prepares can
          // push out earlier tokens that have not yet expired.
          while (tickets.size() > 128) {
            tickets.remove(
                tickets.keySet()
                    .iterator()
                    .next());
          }
          // The target description is extended with the occupant's size as an integer and its
          // mtime as a decimal, both parsed from their stored strings.
          final JSONObject target =
              new JSONObject(selection.target().toString())
                  .put(
                          "size",
                          new BigInteger(selection.occupied()
                              .file()
                              .get("size")))
                  .put(
                          "mtime",
                          new BigDecimal(selection.occupied()
                              .file()
                              .get("mtime")));
          final JSONObject output =
              Json.object(
                  "ok",
                  true,
                  "repair_version",
                  1,
                  "requires_repair_confirmation",
                  true,
                  "item_id",
                  selection.original()
                      .item()
                      .get("id"),
                  "file_id",
                  selection.original()
                      .file()
                      .get("id"),
                  "revision",
                  selection.original()
                      .revision(),
                  "repair_revision",
                  selection.revision(),
                  "consent_revision",
                  selection.consent(),
                  "verification_token",
                  verificationToken,
                  "expires_at",
                  expiresAt,
                  "original",
                  description(selection.original(), false),
                  "occupied",
                  description(selection.occupied(), true),
                  "old",
                  E2eeRelocation.old(selection.original()),
                  "target",
                  target,
                  "confirmation",
                  confirmation(selection.original(), selection.occupied()),
                  "effect",
                  Json.object(
                      "removed_items",
                      1,
                      "removed_files",
                      1,
                      "original_preserved",
                      true,
                      "media_files_changed",
                      false));
          // A transfer response adds a copy of the plan summary. Its revision field must come back
          // from the client as state_transfer_revision.
          if (transfer) {
            output.put("state_transfer_version", 1)
                .put(
                    "state_transfer",
                    new JSONObject(selection.plan()
                        .summary()
                        .toString()));
            output.getJSONObject("effect")
                .put("personal_state_preserved", true);
          }
          return output;
        });
  }

  /**
   * Short view of a selection. year becomes JSON null when parsed_year is absent. The occupied
   * side reports file_count 1, which selection has already enforced.
   */
  private static JSONObject description(E2eeRelocation.Selection selection, boolean includeFileCount)
      throws Exception {
    final JSONObject output =
        Json.object(
            "item_id",
            selection.item().get("id"),
            "file_id",
            selection.file().get("id"),
            "title",
            selection.item().get("title"),
            "year",
            selection.item().get("parsed_year") == null
                ? JSONObject.NULL
                : E2eeLibraryView.integer(selection.item().get("parsed_year")));
    if (includeFileCount) {
      output.put("file_count", 1);
    }
    return output;
  }

  /**
   * Looks up a pending ticket and checks that it belongs to the same session and has not expired.
   * A missing ticket and a session mismatch produce the same error. This method leaves expired
   * tickets in the map.
   */
  private Ticket ticket(String sessionToken, String token) throws Exception {
    final Ticket ticket = tickets.get(token);
    if (ticket == null || !ticket.token.equals(sessionToken)) {
      throw E2eeRelocation.fail(
          "invalid_verification_token", "Der Prüfauftrag gehört nicht zu dieser Anmeldung.");
    }
    if (ticket.expires <= clock()) {
      throw E2eeRelocation.fail(
          "verification_expired", "Die Dateiprüfung ist abgelaufen. Bitte erneut prüfen.");
    }
    return ticket;
  }

  /**
   * Applies a prepared repair. Outside the write it checks the ticket, checks that transfer
   * matches whether prepare built a plan, and checks the explicit confirmations;
   * E2eeRelocation.report then builds a local preview from the client's verification. Inside
   * domain.perform it checks everything again against current data. It then rewrites the original
   * file row onto the target location, deletes the occupied item and file, and stores a journal
   * asset.
   */
  synchronized JSONObject commit(String sessionToken, JSONObject request) throws Exception {
    final boolean transfer = version(request);
    final String token = E2eeJson.string(request, "verification_token");
    final Selection preparedSelection = ticket(sessionToken, token).selection;
    // A ticket prepared with state transfer cannot be committed without it, and a ticket prepared
    // without it cannot be committed with it.
    if (transfer != (preparedSelection.plan() != null)) {
      throw E2eeRelocation.fail(
          "invalid_verification_token", "Dieser Auftrag gehört nicht zu dieser Reparatur.");
    }
    // Transfer needs state_transfer_confirmed set to true and the exact revision string from the
    // prepared summary.
    if (transfer
        && (!Boolean.TRUE.equals(request.opt("state_transfer_confirmed"))
            || !preparedSelection
                .plan()
                .summary()
                .getString("revision")
                .equals(request.opt("state_transfer_revision")))) {
      throw E2eeRelocation.fail(
          "repair_state_confirmation_required",
          "Bitte den Erhalt genau dieser persönlichen Daten bestätigen.");
    }
    // confirmed and repair_confirmed must both be Boolean true. The confirmation object must equal
    // the four prepared ids after canonical serialization, so its key order does not matter.
    if (!Boolean.TRUE.equals(request.opt("confirmed"))
        || !Boolean.TRUE.equals(request.opt("repair_confirmed"))
        || !E2eeJson.canonical(
                confirmation(preparedSelection.original(), preparedSelection.occupied()))
            .equals(E2eeJson.canonical(request.optJSONObject("confirmation")))) {
      throw E2eeRelocation.fail(
          "repair_confirmation_required",
          "Bitte das Entfernen genau dieser überflüssigen Zuordnung bestätigen.");
    }
    // The preview's size and mtime, not those of the stored occupant row, become the file's new
    // size and mtime.
    final JSONObject verification = request.optJSONObject("verification");
    final JSONObject localPreview =
        E2eeRelocation.report(
            preparedSelection.original(),
            preparedSelection.target(),
            verification);
    final JSONObject output =
        domain.perform(
            sessionToken,
            "movie_repair",
            true,
            (data, administrator, read) -> {
              // The ticket is checked again here and once more before returning, so a ticket that
              // expires during these steps ends the callback with an error.
              ticket(sessionToken, token);
              final Selection selection;
              // selection is rebuilt from current data with the prepared target. Any relocation
              // failure raised there, an identity mismatch included, is reported as
              // repair_changed.
              try {
                selection =
                    selection(
                        data,
                        E2eeRelocation.selection(
                            data,
                            preparedSelection.original().item().get("id"),
                            preparedSelection.original()
                                .file()
                                .get("id")),
                        preparedSelection.target(),
                        transfer);
              } catch (MovieRelocation.Failure failure) {
                throw changed();
              }
              // Equal revisions mean the occupant, both reference sets, the headers row, the plan
              // summary and the movie_relocation_revision setting are unchanged since prepare.
              if (!preparedSelection
                      .revision()
                      .equals(selection.revision())
                  || !preparedSelection
                      .original()
                      .revision()
                      .equals(
                          selection.original()
                              .revision())) {
                throw changed();
              }
              final E2eeRelocation.Selection original = selection.original();
              final E2eeRelocation.Selection occupied = selection.occupied();
              final E2eeLibraryData.Row originalFile = original.file();
              // The locally checked file must still have the occupant's size and, after millis
              // rounding, its mtime; otherwise the verified file does not match the row that was
              // checked.
              if (new BigInteger(localPreview.get("size")
                              .toString())
                          .compareTo(new BigInteger(occupied.file().get("size")))
                      != 0
                  || !millis(
                          localPreview.get("mtime")
                              .toString())
                      .equals(millis(occupied.file().get("mtime")))) {
                throw E2eeRelocation.fail(
                    "repair_identity_mismatch",
                    "Die aktuell geprüfte Zieldatei stimmt nicht mehr mit der Vorschau überein.");
              }
              final String relative = selection.target().getString("relative_path");
              final String sourceId = selection.target().getString("source_id");
              // New location fields for the original file. The Map.of result is copied into a
              // LinkedHashMap because household_id and id are added later.
              final java.util.Map<String, String> afterFields =
                  new LinkedHashMap<>(
                      java.util.Map.of(
                          "source_id",
                          sourceId,
                          "relative_path",
                          relative,
                          "path_hash",
                          E2eeHistory.pathHash(relative),
                          "filename",
                          relative.substring(relative.lastIndexOf('/') + 1),
                          "size",
                          localPreview.get("size")
                              .toString(),
                          "mtime",
                          localPreview.get("mtime")
                              .toString()));
              // Lists on read.tables every table this callback reads or changes.
              read.tables.addAll(
                  java.util.Set.of(
                      "items",
                      "files",
                      "sources",
                      "profiles",
                      "settings",
                      "item_state",
                      "file_state",
                      "item_access",
                      "home_dismissals",
                      "season_playback_settings",
                      "file_state_history",
                      "playback_state_checkpoints",
                      "inventory_missing_files"));
              // The journal records both full entries, their references, the headers row and both
              // locations before anything is changed. Its format is 3 with transfer and 2 without.
              final JSONObject journal =
                  Json.object(
                      "format",
                      transfer ? 3 : 2,
                      "event",
                      transfer
                          ? "before_state_preserving_target_repair"
                          : "before_empty_target_repair",
                      "created_at",
                      domain.now(),
                      "household_id",
                      data.household,
                      "admin_profile_id",
                      administrator.get("id"),
                      "repair_revision",
                      selection.revision(),
                      "original",
                      Json.object(
                          "item",
                          original.item()
                              .fields(),
                          "files",
                          rows(original.files()),
                          "references",
                          selection.originalRefs()),
                      "occupied",
                      Json.object(
                          "item",
                          occupied.item()
                              .fields(),
                          "files",
                          rows(occupied.files()),
                          "references",
                          selection.occupiedRefs()),
                      "collection_headers",
                      selection.headers() == null
                          ? JSONObject.NULL
                          : selection.headers()
                              .fields(),
                      "old_location",
                      E2eeRelocation.old(original),
                      "new_location",
                      selection.target(),
                      "after",
                      new JSONObject(afterFields));
              // With transfer, the journal also stores the summary and the exact rows about to be
              // inserted.
              if (transfer) {
                final JSONObject insert = new JSONObject();
                for (java.util.Map.Entry<String, List<JSONObject>> entry :
                    selection.plan().inserts().entrySet()) {
                  insert.put(entry.getKey(), new JSONArray(entry.getValue()));
                }
                journal.put(
                    "state_transfer",
                    Json.object(
                        "summary",
                        selection.plan().summary(),
                        "insert",
                        insert));
                // Insert the planned state rows for the original entry, then drop the occupied entry's rows.
                for (String table : java.util.List.of("item_state", "file_state")) {
                  // Each planned row is written with exactly the table's columns, and JSON null
                  // becomes a Java null. org.json's isNull is also true for an absent key, so a
                  // column missing from the row is written as null too.
                  for (JSONObject merged : selection.plan().inserts().get(table)) {
                    final java.util.Map<String, String> values = new LinkedHashMap<>();
                    for (String column : data.columns(table)) {
                      values.put(column, merged.isNull(column) ? null : merged.getString(column));
                    }
                    data.put(table, values);
                  }
                  // Rows the plan counted as identical are dropped here as well, because the
                  // original already has an equal row for that profile.
                  final String staleId =
                      (table.equals("item_state") ? occupied.item() : occupied.file()).get("id");
                  final String staleColumn = table.equals("item_state") ? "item_id" : "file_id";
                  for (E2eeLibraryData.Row stale : data.rows(table)) {
                    if (staleId.equals(stale.get(staleColumn))) {
                      data.delete(table, stale.key(data.primaryKey(table)));
                    }
                  }
                }
              }
              // The occupant file and item are deleted before the original file row is put, so the
              // old occupant no longer holds that source and path when the row takes them over.
              data.delete("files", java.util.List.of(data.household, occupied.file().get("id")));
              data.delete("items", java.util.List.of(data.household, occupied.item().get("id")));
              // The rewritten row keeps the original file id, so the row stored is the original
              // file at its new location.
              afterFields.put("household_id", data.household);
              afterFields.put("id", originalFile.get("id"));
              data.put("files", afterFields);
              // Clears missing-file markers for the original's old location, under both its stored
              // and its recomputed hash, and for the new location. The set drops duplicate keys
              // when these hashes coincide.
              final java.util.Set<java.util.List<String>> rescanKeys = new java.util.HashSet<>();
              rescanKeys.add(java.util.List.of(data.household, originalFile.get("source_id"), originalFile.get("path_hash")));
              rescanKeys.add(java.util.List.of(data.household, originalFile.get("source_id"), E2eeHistory.pathHash(originalFile.get("relative_path"))));
              rescanKeys.add(java.util.List.of(data.household, sourceId, afterFields.get("path_hash")));
              for (java.util.List<String> key : rescanKeys) {
                data.delete("inventory_missing_files", key);
              }
              // A fresh movie_relocation_revision changes the confirmation hash that selection
              // computes, so every other pending ticket fails the revision comparison in its
              // commit.
              data.put(
                  "settings",
                  java.util.Map.of(
                      "household_id",
                      data.household,
                      "setting_key",
                      "movie_relocation_revision",
                      "setting_value",
                      E2eeObjects.id()));
              // The journal is appended as a new JSON asset under movie-relocations/ with its own
              // id. It is handed back through read.replacementAssets together with all existing
              // assets.
              final java.util.List<E2eeAssets.Asset> nextAssets = new ArrayList<>(domain.assets());
              final String assetId = E2eeObjects.id();
              nextAssets.add(
                  new E2eeAssets.Asset(
                      assetId,
                      "repair_journal",
                      "movie-relocations/" + assetId + ".json",
                      "application/json",
                      journal.toString()
                          .getBytes(StandardCharsets.UTF_8)));
              read.replacementAssets = nextAssets;
              final JSONObject result =
                  Json.object(
                      "ok",
                      true,
                      "repair_version",
                      1,
                      "item_id",
                      original.item().get("id"),
                      "file_id",
                      originalFile.get("id"),
                      "relocated",
                      true,
                      "repaired",
                      true,
                      "removed_item_id",
                      occupied.item().get("id"),
                      "removed_file_id",
                      occupied.file().get("id"),
                      "file",
                      new JSONObject(selection.target().toString())
                          .put("id", originalFile.get("id"))
                          .put("size", localPreview.get("size"))
                          .put("mtime", localPreview.get("mtime")));
              if (transfer) {
                result.put("state_transfer_version", 1)
                    .put(
                        "state_transfer",
                        new JSONObject(
                            selection.plan()
                                .summary()
                                .toString()));
              }
              ticket(sessionToken, token);
              return result;
            });
    // The ticket is removed only after domain.perform returns, so a failed commit can be retried
    // with the same token until the ticket expires or is evicted.
    tickets.remove(token);
    return output;
  }

  /**
   * Field objects of the rows in list order, without the sorting that sorted applies.
   */
  private static org.json.JSONArray rows(List<E2eeLibraryData.Row> list) throws Exception {
    final JSONArray output = new JSONArray();
    for (E2eeLibraryData.Row row : list) {
      output.put(row.fields());
    }
    return output;
  }

  /**
   * token holds the session token the ticket was issued to, which ticket() checks. expires is in
   * clock() units.
   */
  private record Ticket(
      String token, Selection selection, long expires) {}

  /**
   * revision holds the confirmation hash, and consent holds the hash without the relocation
   * setting. plan is null when state transfer was not requested.
   */
  private record Selection(
      E2eeRelocation.Selection original,
      E2eeRelocation.Selection occupied,
      JSONObject originalRefs,
      JSONObject occupiedRefs,
      E2eeLibraryData.Row headers,
      JSONObject target,
      Plan plan,
      String consent,
      String revision) {}

  /**
   * summary holds the counts reported to the client plus their revision. inserts maps item_state
   * and file_state to the retargeted rows to add.
   */
  private record Plan(
      JSONObject summary,
      java.util.Map<String, List<JSONObject>> inserts) {}
}
