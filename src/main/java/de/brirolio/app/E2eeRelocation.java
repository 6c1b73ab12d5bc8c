/*
 * Relocates the stored file record of a movie to a different movie source or relative path, in
 * three calls: preview, prepare and commit. Selections hash the item, all its files, the movie
 * sources and the NAS settings, so later calls can detect changes made in the meantime. prepare
 * checks the client's revision and the target, then stores a short-lived ticket bound to the
 * session in the in-memory tickets map. commit checks the confirmation and the client's file-check
 * report against that ticket, rebuilds the selection inside a write, and rewrites the file row. It
 * also deletes stale missing-file markers, adds a repair journal asset and rotates the relocation
 * revision setting.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeRelocation {
  /**
   * Snapshot of one movie file: the item, the chosen file, all files of the item sorted by id, the
   * movie sources keyed by id, the normalized relative path and three hashes (revision, identity
   * and the write hash chained to the stored relocation revision).
   */
  record Selection(E2eeLibraryData.Row item, E2eeLibraryData.Row file,
                   List<E2eeLibraryData.Row> files,
                   Map<String, E2eeLibraryData.Row> sources, String relative,
                   String revision, String identity, String write) {}

  private final E2eeDomain domain;
  /**
   * Pending verification tickets keyed by token, in insertion order so prepare can evict the
   * oldest; only the synchronized prepare and commit touch it.
   */
  private final LinkedHashMap<String, Ticket> tickets = new LinkedHashMap<>();

  E2eeRelocation(E2eeDomain domain) { this.domain = domain; }

  /**
   * Returned rather than thrown so callers write "throw fail(...)"; every failure carries
   * "refresh" as its third value.
   */
  static MovieRelocation.Failure fail(String code, String message) {
    return new MovieRelocation.Failure(code, message, "refresh");
  }

  /**
   * Hashes the canonical JSON form, so values with the same canonical serialization always give
   * the same hash.
   */
  static String hash(Object value) throws Exception {
    return E2eeLocalStore.digest(
        E2eeJson.canonical(value).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * domain.now() is parsed as a decimal and truncated, e.g. "1000.9" gives 1000; ticket expiry is
   * counted in these units.
   */
  private long clock() { return new BigDecimal(domain.now()).longValue(); }

  /**
   * Builds a Windows-style location: trailing slashes and backslashes are trimmed from the root
   * and forward slashes in the relative part become backslashes, e.g. root D:\Filme\ and A/b.mkv
   * give D:\Filme\A\b.mkv.
   */
  static JSONObject location(E2eeLibraryData.Row source, String relative) {
    var root = source.get("windows_path");
    return Json.object("source_id", source.get("id"), "relative_path", relative,
            "root", root,
            "path", root.replaceAll("[\\\\/]+$", "") + "\\"
                + relative.replace('/', '\\'),
            "source", source.get("name"));
  }

  /**
   * Comparison key for paths: separators become '/', trailing slashes go and everything is
   * lowercased, so D:\Filme\ with A\B.MKV and d:/filme with a/b.mkv both give d:/filme/a/b.mkv.
   */
  static String full(String root, String relative) {
    return (root.replace('\\', '/').replaceAll("/+$", "") + "/"
            + relative.replace('\\', '/'))
        .toLowerCase(Locale.ROOT);
  }

  /**
   * Reduces file metadata before hashing so the listed probe fields do not affect identity or
   * revision; nested objects and arrays among them are kept.
   */
  static Object searchMetadata(String text) throws Exception {
    JSONObject source;
    try {
      // 64 * 1024 * 1024 = 67108864 is the size limit handed to the parser.
      source = E2eeJson.object(text, 64 * 1024 * 1024);
    } catch (IOException ignored) {
      // When parsing throws IOException the raw text is hashed unchanged.
      return text;
    }
    // Top-level probe keys are dropped only when scalar; a JSON null is not an object or array, so
    // it is dropped too.
    for (var key : List.of("technical_probe_version", "probe_engine",
             "duration_ms", "container_title", "probe_error")) {
      if (source.has(key) && !(source.opt(key) instanceof JSONObject) &&
        !(source.opt(key) instanceof JSONArray))
        source.remove(key);
    }
    for (var entry : Map.of("video",
             List.of("codec", "profile", "width", "height", "pix_fmt", "hdr"),
             "audio_tracks",
             List.of("codec", "profile", "channels", "channel_layout",
                 "language", "title"),
             "subtitle_tracks",
             List.of("format", "language", "title", "forced", "default"))
                                 .entrySet()) {
      var section = entry.getKey();
      if (!source.has(section)) continue;
      var value = source.get(section);
      // video holds one value and is wrapped as a single track; audio and subtitle sections that
      // are not arrays are left as they are.
      var tracks = section.equals("video") ? new JSONArray().put(value)
                                           : value instanceof JSONArray array
            ? array : null;
      if (tracks == null) continue;
      var result = new JSONObject();
      for (var i = 0; i < tracks.length(); i++) {
        var raw = tracks.get(i);
        var out = raw instanceof JSONObject original ? original : null;
        if (out != null) {
          for (var field : entry.getValue()) {
            var current = out.opt(field);
            var scalar = !(current instanceof JSONObject) &&
              !(current instanceof JSONArray);
            // An hdr array made only of strings counts as scalar and is removed; an empty array
            // also counts, since the loop never clears the flag.
            if (field.equals("hdr") && current instanceof JSONArray array) {
              scalar = true;
              for (var element = 0; element < array.length(); element++)
                if (!(array.opt(element) instanceof String)) scalar = false;
            }
            // The has check is needed because opt returns null for absent fields, which would
            // otherwise pass as scalar.
            if (out.has(field) && scalar) out.remove(field);
          }
        }
        // Emptied tracks are dropped but the rest keep their original index, e.g. [{codec:"aac"},
        // {codec:"ac3", id:2}] becomes {"1": {id:2}}; non-object entries are kept as is.
        if (out == null || out.length() > 0)
          result.put(Integer.toString(i), out == null ? raw : out);
      }
      if (result.length() == 0)
        source.remove(section);
      else
        source.put(section, result);
    }
    return source;
  }

  /**
   * Loads and checks the item and file, then builds the hashes that later calls compare; item and
   * file must exist in this household, belong together and be a movie.
   */
  static Selection selection(E2eeLibraryData data, String itemId, String fileId)
      throws Exception {
    // Both ids pass through E2eeFileOperations.id before any lookup; its return value is not used
    // here.
    E2eeFileOperations.id(itemId);
    E2eeFileOperations.id(fileId);
    var item = data.find("items", List.of(data.household, itemId));
    var file = data.find("files", List.of(data.household, fileId));
    if (item == null || file == null || !itemId.equals(file.get("item_id")))
      throw fail("not_found", "Die Filmdatei ist nicht mehr vorhanden.");
    if (!"movie".equals(item.get("kind")))
      throw fail("invalid_request",
          "Diese Aktion ist nur für Filme verfügbar.");
    // The TreeMap orders the movie sources by id, so sourceFields and nas are hashed in a stable
    // order.
    var sources = new TreeMap<String, E2eeLibraryData.Row>();
    for (var row : data.rows("sources"))
      if ("movie".equals(row.get("kind"))) sources.put(row.get("id"), row);
    var source = sources.get(file.get("source_id"));
    if (source == null || source.get("windows_path").isBlank())
      throw fail("movie_source_required",
          "Die bisherige Datei muss zu einer eingerichteten Filmquelle gehören.");
    // Every file of the item takes part, sorted by id, so a change to any sibling file also
    // changes the hashes.
    var files = new ArrayList<E2eeLibraryData.Row>();
    for (var candidate : data.rows("files"))
      if (itemId.equals(candidate.get("item_id"))) files.add(candidate);
    files.sort(Comparator.comparing(row -> row.get("id")));
    var itemField = item.fields();
    // updated_at is left out of the hashed item fields.
    itemField.remove("updated_at");
    var fileFields = new JSONArray();
    var sourceFields = new JSONArray();
    var locations = new JSONObject();
    var nas = new JSONObject();
    for (var candidate : files) {
      var fields = candidate.fields();
      fields.put("metadata", searchMetadata(candidate.get("metadata")));
      fileFields.put(fields);
      // The owning source is looked up among all sources, not only movie ones; a missing owner is
      // recorded as JSON null.
      var owner = data.find("sources",
          List.of(data.household, candidate.get("source_id")));
      locations.put(
          candidate.get("source_id"), owner == null ? JSONObject.NULL : owner.fields());
    }
    for (var currentSource : sources.values()) {
      sourceFields.put(currentSource.fields());
      // Only a hash of each NAS connection value enters the revision; an absent setting counts as
      // null.
      var setting = data.find("settings",
          List.of(data.household, "nas_connection:" + currentSource.get("id")));
      nas.put(currentSource.get("id"),
          setting == null ? JSONObject.NULL : hash(setting.get("setting_value")));
    }
    // identity covers the file id, item and files; revision adds locations, sources and NAS
    // hashes, and the leading labels keep the two hash inputs distinct.
    var identity = hash(new JSONArray(List.of(
        "movie-location-identity-v1", fileId, itemField, fileFields)));
    var revision = hash(new JSONArray(List.of("movie-location-selection-v2",
        fileId, itemField, fileFields, locations, sourceFields, nas)));
    var revisionSetting = data.find(
        "settings", List.of(data.household, "movie_relocation_revision"));
    // Chains the selection hash with the stored movie_relocation_revision. Commit overwrites that
    // setting with a fresh id, so every selection confirmed before a commit stops matching
    // afterwards.
    var write = hash(new JSONArray().put("movie-location-confirmation-v2")
            .put(revision)
            .put(revisionSetting == null ? JSONObject.NULL
                                         : revisionSetting.get("setting_value")));
    // Backslashes become '/' before RelocationFiles.relative normalizes the stored path.
    return new Selection(item, file, files, sources,
        RelocationFiles.relative(
            file.get("relative_path").replace('\\', '/')),
        revision, identity, write);
  }

  /**
   * Current location of the selected file plus its id and the stored size and mtime strings parsed
   * as numbers.
   */
  static JSONObject old(Selection selection) throws Exception {
    var result = location(selection.sources().get(selection.file().get("source_id")),
        selection.relative());
    result.put("id", selection.file().get("id"))
        .put("size", new BigInteger(selection.file().get("size")))
        .put("mtime", new BigDecimal(selection.file().get("mtime")));
    return result;
  }

  /**
   * A null or malformed value (anything but 64 lowercase hex characters) fails as invalid_request
   * before it is compared.
   */
  static void revision(Selection selection, String expected) throws Exception {
    if (expected == null || !expected.matches("[0-9a-f]{64}"))
      throw fail("invalid_request", "Bitte die Filmdatei erneut auswählen.");
    if (!selection.revision().equals(expected))
      throw fail("selection_changed",
          "Filmdatei oder Medienquellen wurden inzwischen geändert. Bitte erneut suchen.");
  }

  /**
   * Checks the requested target: its source must be among the movie sources, it must differ from
   * the current location when compared case- and separator-insensitively, and no file row may
   * already occupy it.
   */
  static JSONObject target(E2eeLibraryData data, Selection selection, JSONObject source)
      throws Exception {
    if (source == null)
      throw fail("invalid_request", "Bitte einen neuen Speicherort auswählen.");
    var sourceId = E2eeFileOperations.id(E2eeJson.string(source, "source_id"));
    var relative = RelocationFiles.relative(E2eeJson.string(source, "relative_path"));
    var destination = selection.sources().get(sourceId);
    if (destination == null || destination.get("windows_path").isBlank())
      throw fail("movie_source_required",
          "Bitte eine eingerichtete Filmquelle auswählen.");
    var newFull = full(destination.get("windows_path"), relative);
    var newHash = E2eeHistory.pathHash(relative);
    var old = old(selection);
    if (newFull.equals(full(old.getString("root"), old.getString("relative_path"))))
      throw fail("same_location", "Bitte einen anderen Speicherort auswählen.");
    // Every file row is scanned, across all items: a row conflicts when it is on the same source
    // and its stored path hash or the hash of its relative path matches, or when any owning
    // source's full path matches.
    for (var file : data.rows("files")) {
      var owner = data.find("sources", List.of(data.household, file.get("source_id")));
      if ((sourceId.equals(file.get("source_id")) && (
        newHash.equals(file.get("path_hash")) ||
          newHash.equals(E2eeHistory.pathHash(file.get("relative_path"))))) ||
        (owner != null && newFull.equals(
                              full(owner.get("windows_path"), file.get("relative_path")))))
        throw fail("target_conflict",
            "Diese Zieldatei ist bereits in der Bibliothek zugeordnet. Bitte die Bibliothek neu laden.");
    }
    return location(destination, relative);
  }

  /**
   * Read-only view for choosing a target; the returned revision is what prepare later expects
   * back.
   */
  JSONObject preview(String session, String itemId, String fileId)
      throws Exception {
    return domain.read(session, true, (data, admin) -> {
      var selection = selection(data, itemId, fileId);
      var sources = new JSONArray();
      for (var source : selection.sources().values())
        sources.put(Json.object("id", source.get("id"), "name",
            source.get("name"), "kind", source.get("kind"), "windows_path",
            source.get("windows_path")));
      return Json.object("ok", true, "item_id", itemId, "file_id", fileId,
          "title", selection.item().get("title"), "year",
          selection.item().get("parsed_year") == null ? JSONObject.NULL
                                                      : Long.valueOf(E2eeLibraryView.integer(selection.item().get("parsed_year"))),
          "revision", selection.revision(), "identity_revision", selection.identity(),
          "file", old(selection), "sources", sources);
    });
  }

  /**
   * Synchronized with commit because both change tickets.
   */
  synchronized JSONObject prepare(String session, JSONObject source)
      throws Exception {
    return domain.read(session, true, (data, admin) -> {
      var selection =
          selection(data, E2eeJson.string(source, "item_id"), E2eeJson.string(source, "file_id"));
      revision(selection, E2eeJson.string(source, "revision"));
      var target = target(data, selection, source.optJSONObject("target"));
      // The token is two object ids concatenated.
      var token = E2eeObjects.id() + E2eeObjects.id();
      // The ticket lasts 120 clock units, e.g. from 1000 it expires at 1120.
      var expires = clock() + 120;
      tickets.put(token,
          new Ticket(session, selection, new JSONObject(target.toString()), expires));
      // Keep at most 128 pending tickets, dropping the oldest first.
      while (tickets.size() > 128) tickets.remove(tickets.keySet().iterator().next());
      return Json.object("ok", true, "item_id", selection.item().get("id"),
          "file_id", selection.file().get("id"), "revision", selection.revision(),
          "verification_token", token, "expires_at", expires, "old", old(selection),
          "target", target);
    });
  }

  /**
   * Unknown tokens and tokens from another session fail the same way; expired tickets are rejected
   * but not removed here.
   */
  private Ticket ticket(String session, String token) throws Exception {
    var result = tickets.get(token);
    if (result == null || !result.session().equals(session))
      throw fail("invalid_verification_token",
          "Der Prüfauftrag gehört nicht zu dieser Anmeldung. Bitte erneut suchen.");
    // Expiry is inclusive: a ticket with expires 1120 already fails when the clock reads 1120.
    if (result.expires() <= clock())
      throw fail("verification_expired",
          "Die Dateiprüfung ist abgelaufen. Bitte erneut prüfen.");
    return result;
  }

  /**
   * Checks the client's file-check report against the ticket: both entries must name the same file
   * and locations, the old file must be reported missing and the target present.
   */
  static JSONObject report(Selection selection, JSONObject selectedTarget,
      JSONObject source) throws Exception {
    var oldReport = source == null ? null : source.optJSONObject("old");
    var targetReport = source == null ? null : source.optJSONObject("target");
    if (oldReport == null || targetReport == null)
      throw fail("invalid_request", "Bitte beide Speicherorte erneut prüfen.");
    if (!selection.file().get("id").equals(oldReport.opt("file_id")))
      throw fail("verification_mismatch", "Die Prüfung gehört zu einer anderen Datei.");
    for (var field : List.of("source_id", "relative_path"))
      if (!old(selection).getString(field).equals(oldReport.opt(field)) ||
          !selectedTarget.getString(field).equals(targetReport.opt(field)))
        throw fail("verification_mismatch",
            "Die Prüfung gehört zu einem anderen Speicherort.");
    var oldStatus = oldReport.optString("status");
    var targetStatus = targetReport.optString("status");
    // A status of "present" yields old_present; any other value, including an absent status,
    // yields old_unverifiable.
    if (!oldStatus.equals("missing"))
      throw fail(oldStatus.equals("present") ? "old_present" : "old_unverifiable",
          "Die bisherige Datei ist vorhanden oder nicht sicher prüfbar.");
    if (!targetStatus.equals("present"))
      throw fail(targetStatus.equals("missing") ? "target_missing" : "target_unverifiable",
          "Die Zieldatei ist nicht sicher verfügbar.");
    var size =
        new BigInteger(E2eeInventory.size(targetReport.opt("size")));
    var mtime = E2eeInventory.decimal(targetReport.opt("mtime"));
    // Size must be at least 1, and both size and mtime at most 9007199254740991 (2^53 - 1), the
    // largest integer a double holds exactly.
    if (size.signum() <= 0 || size.compareTo(BigInteger.valueOf(
                                   9_007_199_254_740_991L)) > 0 ||
      mtime.compareTo(new BigDecimal(9_007_199_254_740_991L)) > 0)
      throw fail("invalid_request", "Die Angaben zur Zieldatei sind unvollständig.");
    return Json.object("size", size, "mtime", mtime);
  }

  /**
   * Order matters: the confirmation, ticket and report are checked before the write, then
   * everything that prepare saw is checked again against current data inside it.
   */
  synchronized JSONObject commit(String session, JSONObject source)
      throws Exception {
    // Only a JSON boolean true counts; a string "true" is rejected.
    if (!Boolean.TRUE.equals(source.opt("confirmed")))
      throw fail("invalid_request",
          "Bitte den neuen Speicherort ausdrücklich bestätigen.");
    var token = E2eeJson.string(source, "verification_token");
    var ticket = ticket(session, token);
    var verified = report(ticket.selected(), ticket.target(), source.optJSONObject("verification"));
    var response = domain.perform(session, "movie_relocate", true,
        (data, admin, reads) -> {
          // Checked again inside the write callback, so expiry and session are judged when the
          // write runs.
          ticket(session, token);
          var selection = selection(data, ticket.selected().item().get("id"),
              ticket.selected().file().get("id"));
          revision(selection, ticket.selected().revision());
          // The write hash includes the stored movie_relocation_revision, so a commit made since
          // prepare fails here even when the revision still matches.
          if (!selection.write().equals(ticket.selected().write()))
            throw fail("selection_changed",
                "Die bestätigte Auswahl wurde geändert. Bitte erneut prüfen.");
          // Running the target check on current data catches conflicts that appeared after
          // prepare.
          var target = target(data, selection, ticket.target());
          var relative = target.getString("relative_path");
          var sourceId = target.getString("source_id");
          var newFields = new LinkedHashMap<String, String>();
          newFields.put("source_id", sourceId);
          newFields.put("relative_path", relative);
          newFields.put("path_hash", E2eeHistory.pathHash(relative));
          // Text after the last '/', or the whole path when there is none, since lastIndexOf gives
          // -1, e.g. Filme/A.mkv gives A.mkv.
          newFields.put("filename",
              relative.substring(relative.lastIndexOf('/') + 1));
          // Size and mtime come from the verified report, not from the stored row.
          newFields.put("size", verified.get("size").toString());
          newFields.put("mtime", verified.get("mtime").toString());
          var missing = new JSONArray();
          // Marker keys for the old stored hash, the old normalized path and the new path; the set
          // drops a repeated key when the first two hashes are equal.
          var missingKeys = new LinkedHashSet<List<String>>();
          missingKeys.add(List.of(
              data.household, selection.file().get("source_id"),
              selection.file().get("path_hash")));
          missingKeys.add(List.of(
              data.household, selection.file().get("source_id"),
              E2eeHistory.pathHash(selection.relative())));
          missingKeys.add(List.of(data.household, sourceId, newFields.get("path_hash")));
          for (var key : missingKeys) {
            // Each key goes to reads.guard before the lookup, whether or not a marker row exists.
            reads.guard("inventory_missing_files", key);
            var existing = data.find("inventory_missing_files", key);
            if (existing == null) continue;
            missing.put(existing.fields());
            data.delete("inventory_missing_files", key);
          }
          reads.tables.add("files");
          reads.tables.add("sources");
          reads.guard("items", selection.item());
          for (var currentSource : selection.sources().values())
            reads.guard("settings",
                List.of(data.household, "nas_connection:" + currentSource.get("id")));
          reads.guard(
              "settings", List.of(data.household, "movie_relocation_revision"));
          var old = new JSONObject();
          var after = new JSONObject();
          // The journal records before and after values only for these six fields; household_id
          // and id are added later.
          for (var entry : newFields.entrySet()) {
            old.put(entry.getKey(), selection.file().get(entry.getKey()));
            after.put(entry.getKey(), entry.getValue());
          }
          var journal = Json.object("format", 1, "event",
              "before_movie_relocation", "created_at", domain.now(),
              "household_id", data.household, "admin_profile_id",
              admin.get("id"), "item_id", selection.item().get("id"), "file_id",
              selection.file().get("id"), "revision", selection.revision(), "before", old, "after",
              after, "missing_markers", missing);
          // The new repair_journal asset is appended to the current asset list under
          // movie-relocations/<id>.json.
          var replacement = new ArrayList<>(domain.assets());
          var journalId = E2eeObjects.id();
          replacement.add(new E2eeAssets.Asset(journalId, "repair_journal",
              "movie-relocations/" + journalId + ".json", "application/json",
              E2eeSnapshot.bytes(journal)));
          reads.replacementAssets = replacement;
          // The row written carries the household and the same id as the selected file.
          newFields.put("household_id", data.household);
          newFields.put("id", selection.file().get("id"));
          data.put("files", newFields);
          // Rotating this setting changes every later write hash, so other pending tickets fail
          // their commit.
          data.put("settings",
              Map.of("household_id", data.household, "setting_key",
                  "movie_relocation_revision", "setting_value", E2eeObjects.id()));
          return Json.object("ok", true, "item_id", selection.item().get("id"), "file_id",
              selection.file().get("id"), "relocated", true, "file",
              new JSONObject(target.toString())
                  .put("id", selection.file().get("id"))
                  .put("size", verified.get("size"))
                  .put("mtime", verified.get("mtime")));
        });
    // Removed only after perform returns; when it throws, the ticket stays until it expires or is
    // evicted.
    tickets.remove(token);
    return response;
  }

  /**
   * Bound to the preparing session; expires uses the same units as clock().
   */
  private record Ticket(String session, Selection selected, JSONObject target,
      long expires) {}
}
