/*
 * Runs a three-step, admin-only protocol that reconciles stored movie file records with a listing
 * of movie sources scanned by the client. begin fingerprints the library into a revision hash and
 * hands out a long-lived inventory ticket together with the current sources and files. prepare
 * checks that the revision is unchanged, normalizes the submitted snapshot, computes a plan of
 * updates, new records and candidate relocations, and issues a short plan ticket bound to the
 * snapshot's hash. commit recomputes the same plan from the same snapshot, applies only those
 * relocations that the client's on-disk checks confirm, marks the plan as used, and writes a
 * journal of the moves. Tickets live in an in-memory, insertion-ordered map shared by the
 * synchronized entry points.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verifies admin-selected movie source snapshots and applies verified file
 * relocations, file updates or new movie records without touching source contents.
 */
final class E2eeMovieInventory {
  private final E2eeDomain dom;
  private final E2eeMatching matching;
  /**
   * Maps a random ticket key to its ticket; insertion order is what lets the oldest entry be
   * evicted once more than 128 are held.
   */
  private final LinkedHashMap<String, Ticket> tickets = new LinkedHashMap<>();

  E2eeMovieInventory(E2eeDomain dom) {
    // Without a matching service, commit skips the retry for newly added items.
    this(dom, null);
  }

  E2eeMovieInventory(E2eeDomain dom, E2eeMatching matching) {
    this.dom = dom;
    this.matching = matching;
  }

  /**
   * Parses the domain clock as a decimal and truncates it toward zero, so "12.75" becomes 12;
   * ticket expiry and used-marker pruning compare against this whole number.
   */
  private long now() {
    return new BigDecimal(dom.now()).longValue();
  }

  private static MovieRelocation.Failure invalid() {
    return E2eeRelocation.fail("invalid_request", "Bitte alle Filmquellen vollständig und eindeutig prüfen.");
  }

  private static MovieRelocation.Failure changed() {
    return E2eeRelocation.fail(
        "selection_changed", "Bibliothek oder Medienquellen wurden inzwischen geändert. Bitte erneut aktualisieren.");
  }

  /**
   * Builds the library fingerprint. Sources are keyed by id in a TreeMap and files are sorted by
   * id, so the hash does not depend on row order. Only movie sources contribute connections and
   * files, and connection settings enter only as hashes. The revision is the hash of [sources,
   * files, connections, revision setting or null, minimum], so a change to any of these makes
   * later ticket checks fail.
   */
  private static State state(E2eeLibraryData data) throws Exception {
    Map<String, E2eeLibraryData.Row> sources = new TreeMap<>();
    Map<String, E2eeLibraryData.Row> movies = new TreeMap<>();
    JSONArray sourceArray = new JSONArray();
    JSONArray files = new JSONArray();
    JSONObject connections = new JSONObject();
    // A repeated source id keeps the last row read.
    for (var row : data.rows("sources")) sources.put(row.get("id"), row);
    for (var row : sources.values()) {
      sourceArray.put(row.fields());
      if ("movie".equals(row.get("kind"))) {
        movies.put(row.get("id"), row);
        // A movie source without a stored connection contributes JSON null, so adding or removing
        // a connection also changes the revision.
        var connection = data.find("settings", List.of(data.household, "nas_connection:" + row.get("id")));
        connections.put(
            row.get("id"), connection == null ? JSONObject.NULL : E2eeRelocation.hash(connection.get("setting_value")));
      }
    }
    var sourceFiles = data.rows("files");
    // The sorted list keeps rows of every source kind; only the hashed array below is limited to
    // movie sources, and plan relies on the full list for its physical-path collisions.
    sourceFiles.sort(Comparator.comparing(r -> r.get("id")));
    for (var row : sourceFiles) {
      if (!movies.containsKey(row.get("source_id"))) continue;
      JSONObject file = new JSONObject();
      for (String name : List.of("id", "item_id", "source_id", "relative_path", "path_hash", "size", "mtime"))
        file.put(name, row.get(name));
      var item = data.find("items", List.of(data.household, row.get("item_id")));
      // A movie-source file whose item row is missing makes the whole request invalid, which later
      // lets plan read that item without a null check.
      if (item == null) throw E2eeJson.invalid();
      for (String name : List.of("parsed_title", "parsed_year", "title"))
        file.put(name, item.get(name) == null ? JSONObject.NULL : item.get(name));
      file.put("item_kind", item.get("kind"));
      files.put(file);
    }
    Object threshold = E2eeDomain.value(data, "min_size_mb", 50);
    // The size threshold must be a non-negative number, with 50 passed as the fallback; for
    // example -1 or a string throws.
    if (!(threshold instanceof Number number) || number.longValue() < 0) throw E2eeJson.invalid();
    long minimum = number.longValue();
    // commit replaces this setting whenever it changes data, which changes the hash even when
    // nothing else differs.
    var revision = data.find("settings", List.of(data.household, "movie_relocation_revision"));
    String value = E2eeRelocation.hash(new JSONArray()
        .put(sourceArray)
        .put(files)
        .put(connections)
        .put(revision == null ? JSONObject.NULL : revision.get("setting_value"))
        .put(minimum));
    return new State(sources, movies, sourceFiles, minimum, value);
  }

  /**
   * Looks up an issued ticket and requires that it belongs to the same login token and to the
   * expected purpose. Expiry is inclusive: a ticket issued at 1000 for 120 seconds expires at 1120
   * and is rejected from 1120 on.
   */
  private Ticket ticket(String token, String key, String purpose) throws Exception {
    Ticket ticket = tickets.get(key);
    if (ticket == null
        || !ticket.token.equals(token)
        || !ticket.purpose.equals(purpose)) {
      throw E2eeRelocation.fail("invalid_verification_token", "Der Aktualisierungsauftrag gehört nicht zu dieser Anmeldung.");
    }
    if (ticket.expires <= now()) {
      throw E2eeRelocation.fail("verification_expired", "Die Aktualisierung ist abgelaufen. Bitte erneut prüfen.");
    }
    return ticket;
  }

  /**
   * Issues a ticket under a key built from two random ids and gives it a third id as its nonce,
   * which commit uses as its single-use marker. Inventory tickets pass a null snapshot; plan
   * tickets carry the snapshot hash.
   */
  private String ticket(
      String token, String purpose, State state, String snapshot, long seconds) {
    String key = E2eeObjects.id() + E2eeObjects.id();
    tickets.put(
        key,
        new Ticket(token, purpose, state.revision, snapshot, E2eeObjects.id(), now() + seconds));
    while (tickets.size() > 128) tickets.remove(tickets.keySet().iterator().next());
    return key;
  }

  /**
   * Normalizes the client snapshot into a canonical form. Every movie source must appear exactly
   * once, with status "complete" or "unverifiable", and an unverifiable source must list no files.
   * Paths go through RelocationFiles.relative, files are keyed by path hash, and sources by id, so
   * the same content in any order yields identical JSON and therefore the same hash in prepare and
   * commit.
   */
  private static JSONObject snapshot(State state, JSONObject request) throws Exception {
    JSONArray sources = request == null ? null : request.optJSONArray("sources");
    if (sources == null) throw invalid();
    var result = new TreeMap<String, JSONObject>();
    int count = 0;
    for (int index = 0; index < sources.length(); index++) {
      JSONObject source = sources.optJSONObject(index);
      if (source == null) throw invalid();
      String id = E2eeFileOperations.id(E2eeJson.string(source, "source_id"));
      String status = source.optString("status");
      JSONArray files = source.optJSONArray("files");
      if (!state.movies.containsKey(id)
          || result.containsKey(id)
          || !Set.of("complete", "unverifiable").contains(status)
          || files == null
          || status.equals("unverifiable") && files.length() > 0) {
        throw invalid();
      }
      var byPath = new TreeMap<String, JSONObject>();
      for (int row = 0; row < files.length(); row++) {
        JSONObject file = files.optJSONObject(row);
        // The counter runs across all sources, so the 100,001st file in total is rejected.
        if (file == null || ++count > 100_000) throw invalid();
        String relative = RelocationFiles.relative(E2eeJson.string(file, "relative_path"));
        String key = E2eeHistory.pathHash(relative);
        // Missing metadata defaults to an empty object; otherwise it must be an object or an array
        // of at most 20,000 UTF-8 bytes.
        Object metadata = file.has("metadata") ? file.get("metadata") : new JSONObject();
        if ((!(metadata instanceof JSONObject)
                && !(metadata instanceof JSONArray))
            || metadata.toString().getBytes(StandardCharsets.UTF_8).length > 20_000) {
          throw invalid();
        }
        var item = E2eeInventoryValues.stat(file)
            .put("relative_path", relative)
            .put("metadata", metadata);
        // Two paths that normalize to the same hash within one source are rejected rather than one
        // silently replacing the other.
        if (byPath.put(key, item) != null) throw invalid();
      }
      result.put(id, Json.object("source_id", id, "status", status, "files", new JSONArray(byPath.values())));
    }
    // Unknown and repeated ids were rejected above, so an equal count means no movie source was
    // left out.
    if (result.size() != state.movies.size()) throw invalid();
    return Json.object("sources", new JSONArray(result.values()));
  }

  private static <T> void add(Map<String, List<T>> map, String key, T value) {
    map.computeIfAbsent(key, unused -> new ArrayList<>()).add(value);
  }

  /**
   * Keys a file by source id plus path hash, so equal relative paths in different sources stay
   * separate.
   */
  private static String pathKey(String source, String relative) throws Exception {
    return source + "|" + E2eeHistory.pathHash(relative);
  }

  /**
   * Resolves a file to the full path under its source's root, so files from different sources
   * whose roots overlap can collide here even when their keys differ.
   */
  private static String physical(State state, String source, String relative) {
    return E2eeRelocation.full(state.sources.get(source).get("windows_path"), relative);
  }

  /**
   * Both overloads feed the same signature helper, so a stored row and a snapshot entry can be
   * compared directly.
   */
  private static String signature(E2eeLibraryData.Row file) {
    return E2eeInventoryValues.signature(file.get("relative_path"), file.get("size"), file.get("mtime"));
  }

  private static String signature(JSONObject file) throws Exception {
    return E2eeInventoryValues.signature(
        file.getString("relative_path"),
        file.get("size").toString(),
        file.get("mtime").toString());
  }

  /**
   * Classifies each snapshot entry as an update, a new record, a candidate relocation or deferred,
   * and counts missing records. A relocation is proposed only when a single old record and a
   * single target match unambiguously, either by file name or, when no name matches, by size and
   * close modification time. Every proposed move also emits a check that the client must confirm
   * on disk before commit applies it.
   */
  private static Plan plan(E2eeLibraryData data, State state, JSONObject snapshot) throws Exception {
    var oldByKey = new LinkedHashMap<String, List<E2eeLibraryData.Row>>();
    var oldByPhysical = new HashMap<String, List<E2eeLibraryData.Row>>();
    var oldByName = new HashMap<String, List<E2eeLibraryData.Row>>();
    var oldTitles = new HashSet<String>();
    var oldRenamedPhysical = new HashSet<String>();
    var statusBySource = new HashMap<String, String>();
    var snapshotByKey = new LinkedHashMap<String, JSONObject>();
    var snapshotByName = new HashMap<String, List<String>>();
    var snapshotByTitle = new HashMap<String, List<String>>();
    var snapshotByPhysical = new HashMap<String, List<String>>();
    for (var row : state.files) {
      String source = row.get("source_id");
      String relative = row.get("relative_path");
      // Rows whose source no longer exists are ignored entirely.
      if (!state.sources.containsKey(source)) continue;
      // The physical index is filled before the movie-source filter, so a target that collides
      // with a file of any source kind is deferred later.
      add(oldByPhysical, physical(state, source, relative), row);
      if (!state.movies.containsKey(source)) continue;
      try {
        String renamed = E2eeMovieRenames.renamed(relative);
        // The renamed form of each existing path is recorded so a snapshot entry at that location
        // is deferred; a path the renamer cannot handle contributes nothing.
        if (renamed != null) oldRenamedPhysical.add(physical(state, source, renamed));
      } catch (IOException ignored) {
      }
      add(oldByKey, pathKey(source, relative), row);
      add(oldByName, E2eeInventoryValues.name(relative).toLowerCase(Locale.ROOT), row);
      oldTitles.add(E2eeInventoryValues.plausibleTitle(relative));
      // state has already rejected movie-source files without an item, so item is non-null here.
      var item = data.find("items", List.of(data.household, row.get("item_id")));
      for (String field : List.of("parsed_title", "title")) {
        oldTitles.add(E2eeInventoryValues.titleKey(item.get(field) == null ? "" : item.get(field)));
      }
    }
    JSONArray snapshotSources = snapshot.getJSONArray("sources");
    for (int source = 0; source < snapshotSources.length(); source++) {
      JSONObject sourceInfo = snapshotSources.getJSONObject(source);
      String sourceId = sourceInfo.getString("source_id");
      statusBySource.put(sourceId, sourceInfo.getString("status"));
      JSONArray files = sourceInfo.getJSONArray("files");
      for (int row = 0; row < files.length(); row++) {
        // Works on a copy so that adding source_id does not alter the snapshot, whose hash prepare
        // computes only after planning.
        JSONObject file = new JSONObject(files.getJSONObject(row).toString())
            .put("source_id", sourceId);
        String relative = file.getString("relative_path");
        String key = pathKey(sourceId, relative);
        snapshotByKey.put(key, file);
        add(snapshotByName, E2eeInventoryValues.name(relative).toLowerCase(Locale.ROOT), key);
        add(snapshotByTitle, E2eeInventoryValues.plausibleTitle(relative), key);
        add(snapshotByPhysical, physical(state, sourceId, relative), key);
      }
    }
    var updates = new ArrayList<Move>();
    var adds = new ArrayList<JSONObject>();
    var moves = new ArrayList<Move>();
    var checks = new JSONArray();
    int unverifiable = 0;
    for (String status : statusBySource.values()) {
      if (status.equals("unverifiable")) unverifiable++;
    }
    int missing = 0;
    // Counts old rows absent from the snapshot only for sources scanned as complete; each row
    // sharing a key counts separately, and rows in unverifiable sources are never counted as
    // missing.
    for (var path : oldByKey.entrySet()) {
      for (var old : path.getValue()) {
        if (!snapshotByKey.containsKey(path.getKey())
            && "complete".equals(statusBySource.get(old.get("source_id")))) missing++;
      }
    }
    // Collects size-match candidates: an old key absent from the snapshot with exactly one row, a
    // complete source and a movie item. Sizes pass through BigInteger so "007" and "7" land in the
    // same bucket.
    var oldBySize = new HashMap<String, List<E2eeLibraryData.Row>>();
    for (var path : oldByKey.entrySet()) {
      if (!snapshotByKey.containsKey(path.getKey()) && path.getValue().size() == 1) {
        var old = path.getValue().get(0);
        var item = data.find("items", List.of(data.household, old.get("item_id")));
        if ("complete".equals(statusBySource.get(old.get("source_id")))
            && item != null
            && "movie".equals(item.get("kind"))) {
          add(oldBySize, new BigInteger(old.get("size")).toString(), old);
        }
      }
    }
    // Snapshot entries without an existing record at the same key, bucketed by normalized size;
    // the entry being matched is itself one of them.
    var unmatchedBySize = new HashMap<String, List<JSONObject>>();
    for (var entry : snapshotByKey.entrySet()) {
      if (!oldByKey.containsKey(entry.getKey())) {
        add(unmatchedBySize, new BigInteger(entry.getValue().get("size").toString()).toString(),
            entry.getValue());
      }
    }
    int deferred = 0;
    for (var changed : snapshotByKey.entrySet()) {
      String key = changed.getKey();
      JSONObject file = changed.getValue();
      String path = file.getString("relative_path");
      String changedSource = file.getString("source_id");
      String changedPhysical = physical(state, changedSource, path);
      if (oldByKey.containsKey(key)) {
        var current = oldByKey.get(key);
        // Exactly one record at the same key becomes an in-place update; several records sharing a
        // key are deferred.
        if (current.size() == 1) updates.add(new Move(current.get(0), file));
        else deferred++;
        continue;
      }
      // Defer targets that match the renamed form of an existing record.
      if (oldRenamedPhysical.contains(changedPhysical)) {
        deferred++;
        continue;
      }
      // Defers a target whose physical path already belongs to a stored file or that two snapshot
      // entries resolve to through overlapping roots.
      if (oldByPhysical.containsKey(changedPhysical) || snapshotByPhysical.get(changedPhysical).size() != 1) {
        deferred++;
        continue;
      }
      String fileName = E2eeInventoryValues.name(path).toLowerCase(Locale.ROOT);
      var candidates = oldByName.getOrDefault(fileName, List.of());
      // A name match needs exactly one old record and exactly one snapshot entry with that
      // lowercase file name.
      if (candidates.size() == 1 && snapshotByName.get(fileName).size() == 1) {
        var old = candidates.get(0);
        var oldItem = data.find("items", List.of(data.household, old.get("item_id")));
        String oldPath = old.get("relative_path");
        String oldSource = old.get("source_id");
        // The old record must be a movie, its source complete, its own path absent from the
        // snapshot and its physical path unique, and sameFile must accept the pair; otherwise
        // matching falls through to the later branches.
        if ("movie".equals(oldItem.get("kind"))
            && "complete".equals(statusBySource.get(oldSource))
            && !snapshotByKey.containsKey(pathKey(oldSource, oldPath))
            && oldByPhysical.get(physical(state, oldSource, oldPath)).size() == 1
            && E2eeInventoryValues.sameFile(
                old.get("relative_path"),
                old.get("size"),
                old.get("mtime"),
                file.getString("relative_path"),
                file.get("size").toString(),
                file.get("mtime").toString())) {
          String oldRelative;
          try {
            // Stored paths may use backslashes; a path that cannot be normalized defers the entry
            // instead of failing the whole plan.
            oldRelative = RelocationFiles.relative(oldPath.replace('\\', '/'));
          } catch (IOException ignored) {
            deferred++;
            continue;
          }
          moves.add(new Move(old, file));
          // The check gives the client both the old and the target location plus the expected size
          // and mtime to confirm directly.
          checks.put(Json.object(
              "file_id", old.get("id"),
              "item_id", old.get("item_id"),
              "old", E2eeRelocation.location(state.sources.get(oldSource), oldRelative),
              "target", E2eeRelocation.location(state.sources.get(changedSource), path)
                  .put("size", file.get("size"))
                  .put("mtime", file.get("mtime"))));
          continue;
        }
      }
      // Size matching is tried only when no old record shares the file name.
      if (candidates.isEmpty()) {
        String size = new BigInteger(file.get("size").toString()).toString();
        String targetTime = file.get("mtime").toString();
        var sizeCandidates = new ArrayList<E2eeLibraryData.Row>();
        for (var old : oldBySize.getOrDefault(size, List.of())) {
          if (E2eeInventoryValues.closeInTime(old.get("mtime"), targetTime)) sizeCandidates.add(old);
        }
        int unmatchedSizeCount = 0;
        for (var target : unmatchedBySize.getOrDefault(size, List.of())) {
          if (E2eeInventoryValues.closeInTime(target.get("mtime").toString(), targetTime)) unmatchedSizeCount++;
        }
        // Needs one old candidate and one unmatched target of that size close in time, and the old
        // file's name must not appear anywhere in the snapshot, so a file still present under its
        // name is never claimed.
        if (sizeCandidates.size() == 1
            && unmatchedSizeCount == 1
            && !snapshotByName.containsKey(E2eeInventoryValues.name(sizeCandidates.get(0).get("relative_path"))
                .toLowerCase(Locale.ROOT))) {
          var old = sizeCandidates.get(0);
          String oldPath = old.get("relative_path");
          String oldSource = old.get("source_id");
          if (oldByPhysical.get(physical(state, oldSource, oldPath)).size() == 1) {
            String oldRelative;
            try {
              oldRelative = RelocationFiles.relative(oldPath.replace('\\', '/'));
            } catch (IOException ignored) {
              deferred++;
              continue;
            }
            moves.add(new Move(old, file));
            checks.put(Json.object(
                "file_id", old.get("id"),
                "item_id", old.get("item_id"),
                "old", E2eeRelocation.location(state.sources.get(oldSource), oldRelative),
                "target", E2eeRelocation.location(state.sources.get(changedSource), path)
                    .put("size", file.get("size"))
                    .put("mtime", file.get("mtime"))));
            continue;
          }
        }
      }
      // Remaining entries become new records only when no old record shares the name, the
      // plausible title is new to the library, and both title and name are unique within the
      // snapshot.
      String candidateTitle = E2eeInventoryValues.plausibleTitle(path);
      boolean ambiguous = !candidates.isEmpty()
          || oldTitles.contains(candidateTitle)
          || snapshotByTitle.get(candidateTitle).size() > 1
          || snapshotByName.get(fileName).size() > 1;
      if (ambiguous) {
        deferred++;
      } else {
        adds.add(file);
      }
    }
    // These counts reflect the plan before verification; commit corrects relocated, deferred and
    // missing once checks are known.
    var summary = Json.object(
        "files", snapshotByKey.size(),
        "added", adds.size(),
        "updated", updates.size(),
        "relocated", moves.size(),
        "missing", missing,
        "deferred", deferred,
        "unverifiable_sources", unverifiable);
    return new Plan(updates, adds, moves, checks, summary);
  }

  /**
   * Starts an inventory by fingerprinting the library and issuing an inventory ticket valid for
   * 7,200 seconds. It returns only movie sources and their files, with paths using forward slashes
   * and size and mtime as numbers, for the client to scan against.
   */
  synchronized JSONObject begin(String token) throws Exception {
    return dom.read(token, true, (data, admin) -> {
      var libraryState = state(data);
      String inventoryToken = ticket(token, "inventory", libraryState, null, 7_200);
      JSONArray sources = new JSONArray();
      JSONArray files = new JSONArray();
      for (var source : libraryState.movies.values()) {
        sources.put(Json.object(
            "id", source.get("id"),
            "name", source.get("name"),
            "kind", source.get("kind"),
            "windows_path", source.get("windows_path")));
      }
      for (var file : libraryState.files) {
        if (!libraryState.movies.containsKey(file.get("source_id"))) continue;
        files.put(Json.object(
            "id", file.get("id"),
            "item_id", file.get("item_id"),
            "source_id", file.get("source_id"),
            "relative_path", file.get("relative_path").replace('\\', '/'),
            "size", new BigInteger(file.get("size")),
            "mtime", new BigDecimal(file.get("mtime"))));
      }
      return Json.object(
          "ok", true,
          "protocol", 2,
          "inventory_token", inventoryToken,
          "expires_at", tickets.get(inventoryToken).expires,
          "revision", libraryState.revision,
          "min_size_mb", libraryState.minimum,
          "sources", sources,
          "files", files);
    });
  }

  /**
   * Accepts the client's scan under a valid inventory ticket, rejects it if the library changed
   * since begin, and returns the proposed checks and summary. The plan ticket lasts 120 seconds
   * and records the snapshot hash, so commit must submit the same snapshot; the inventory ticket
   * stays valid for further attempts.
   */
  synchronized JSONObject prepare(String token, JSONObject request) throws Exception {
    return dom.read(token, true, (data, admin) -> {
      Ticket inventory = ticket(token, E2eeJson.string(request, "inventory_token"), "inventory");
      State libraryState = state(data);
      if (!inventory.revision.equals(libraryState.revision)) throw changed();
      JSONObject snapshot = snapshot(libraryState, request.optJSONObject("snapshot"));
      Plan plan = plan(data, libraryState, snapshot);
      String planToken = ticket(token, "plan", libraryState, E2eeInventoryValues.hash(snapshot), 120);
      return Json.object(
          "ok", true,
          "protocol", 2,
          "plan_token", planToken,
          "expires_at", tickets.get(planToken).expires,
          "revision", libraryState.revision,
          "checks", plan.checks,
          "summary", plan.summary);
    });
  }

  /**
   * Matches the client's verification rows one-to-one with the plan's checks by file id, requiring
   * both sides to name the same source and path. A move counts as verified only when the old
   * location is missing and the target is present with a stat that sameFile accepts against the
   * planned size and mtime. For example, old "present" with target "present" is silently left
   * unverified rather than rejected.
   */
  private static Map<String, JSONObject> reports(Plan plan, JSONArray rows) throws Exception {
    if (rows == null || rows.length() != plan.checks.length()) {
      throw E2eeRelocation.fail("verification_mismatch", "Bitte alle vorgeschlagenen Speicherorte direkt prüfen.");
    }
    var reports = new HashMap<String, JSONObject>();
    var result = new LinkedHashMap<String, JSONObject>();
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      Object fileId = row == null ? null : row.opt("file_id");
      if (!(fileId instanceof String text) || reports.put(text, row) != null) throw invalid();
    }
    for (int index = 0; index < plan.checks.length(); index++) {
      JSONObject check = plan.checks.getJSONObject(index);
      JSONObject row = reports.get(check.getString("file_id"));
      if (row == null) {
        throw invalid();
      }
      for (String side : List.of("old", "target")) {
        JSONObject report = row.optJSONObject(side);
        if (report == null || !Set.of("missing", "present", "unverifiable").contains(report.optString("status"))) {
          throw invalid();
        }
        for (String field : List.of("source_id", "relative_path")) {
          if (!check.getJSONObject(side).getString(field).equals(report.opt(field))) {
            throw E2eeRelocation.fail("verification_mismatch", "Die Prüfung gehört zu einem anderen Speicherort.");
          }
        }
      }
      JSONObject target = row.getJSONObject("target");
      JSONObject targetState = target.getString("status").equals("present")
          ? E2eeInventoryValues.stat(target)
          : null;
      if (row.getJSONObject("old").getString("status").equals("missing")
          && targetState != null
          && E2eeInventoryValues.sameFile(
              check.getJSONObject("target").getString("relative_path"),
              targetState.get("size").toString(),
              targetState.get("mtime").toString(),
              check.getJSONObject("target").getString("relative_path"),
              check.getJSONObject("target").get("size").toString(),
              check.getJSONObject("target").get("mtime").toString())) {
        result.put(check.getString("file_id"), targetState);
      }
    }
    return result;
  }

  /**
   * Gathers the missing-file marker rows for a path's hash and for a stored file hash; when both
   * hashes are equal the set keeps one lookup.
   */
  static JSONArray markers(
      E2eeLibraryData data, String source, String relative, String fileHash) throws Exception {
    var hashes = new LinkedHashSet<String>();
    hashes.add(E2eeHistory.pathHash(relative));
    if (fileHash != null) hashes.add(fileHash);
    JSONArray result = new JSONArray();
    for (String hash : hashes) {
      var row = data.find("inventory_missing_files", List.of(data.household, source, hash));
      if (row != null) result.put(row.fields());
    }
    return result;
  }

  /**
   * Removes both possible markers for a location; deleting the same key twice needs no guard here.
   */
  static void clearMarkers(
      E2eeLibraryData data, String source, String relative, String fileHash) throws Exception {
    data.delete("inventory_missing_files", List.of(data.household, source, E2eeHistory.pathHash(relative)));
    if (fileHash != null) {
      data.delete("inventory_missing_files", List.of(data.household, source, fileHash));
    }
  }

  /**
   * Builds the relocated row with size and mtime taken from the client's verified stat rather than
   * from the plan; Map.of rejects null values, so every field must be present.
   */
  private static Map<String, String> moved(
      E2eeLibraryData.Row old, JSONObject target, JSONObject verified) throws Exception {
    return new LinkedHashMap<>(Map.of(
        "household_id", old.get("household_id"),
        "id", old.get("id"),
        "source_id", target.getString("source_id"),
        "relative_path", target.getString("relative_path"),
        "path_hash", E2eeHistory.pathHash(target.getString("relative_path")),
        "filename", E2eeInventoryValues.name(target.getString("relative_path")),
        "size", verified.get("size").toString(),
        "mtime", verified.get("mtime").toString()));
  }

  /**
   * Applies a prepared plan. The plan ticket is checked before the transaction, again inside it
   * and once more at the end, so a ticket expiring during the work aborts it. A used-plan marker
   * keyed by the ticket nonce is stored in settings, so replaying the same plan fails even though
   * tickets live only in memory.
   */
  synchronized JSONObject commit(String token, JSONObject body) throws Exception {
    String planToken = E2eeJson.string(body, "plan_token");
    Ticket planTicket = ticket(token, planToken, "plan");
    var added = new ArrayList<String>();
    var result = dom.perform(token, "inventory", true, (data, admin, reads) -> {
      ticket(token, planToken, "plan");
      State libraryState = state(data);
      if (!planTicket.revision.equals(libraryState.revision)) throw changed();
      String usedKey = "movie_inventory_used:" + planTicket.nonce;
      if (data.find("settings", List.of(data.household, usedKey)) != null) throw changed();
      JSONObject snapshot = snapshot(libraryState, body.optJSONObject("snapshot"));
      // Recomputing the plan from an identical snapshot and unchanged revision reproduces the
      // checks that prepare handed out.
      if (!planTicket.snapshot.equals(E2eeInventoryValues.hash(snapshot))) {
        throw E2eeRelocation.fail("verification_mismatch", "Der Dateibestand wurde seit der Prüfung verändert.");
      }
      Plan plan = plan(data, libraryState, snapshot);
      Map<String, JSONObject> verified = reports(plan, body.optJSONArray("verification"));
      // Example: 3 proposed moves with 2 verified and 4 deferred gives relocated 2, deferred 5,
      // and missing reduced by 2.
      var summary = new JSONObject(plan.summary.toString())
          .put("relocated", verified.size())
          .put("deferred", plan.summary.getInt("deferred") + plan.moves.size() - verified.size())
          .put("missing", plan.summary.getInt("missing") - verified.size())
          .put("removed", 0)
          .put("at", new BigDecimal(dom.now()));
      var moved = new JSONArray();
      reads.tables.addAll(Set.of("items", "files", "sources", "settings", "inventory_missing_files"));
      // Starts true when any move or addition applies; updates add to it below only when content
      // changed.
      boolean changed = !verified.isEmpty() || !plan.adds.isEmpty();
      // Unverified moves are skipped. For the rest, field values before and after, plus markers
      // from both the old and new locations, go into the journal before the row is rewritten and
      // the markers cleared.
      for (var move : plan.moves) {
        var old = move.old;
        JSONObject target = verified.get(old.get("id"));
        if (target == null) continue;
        var after = moved(old, move.target, target);
        JSONObject before = new JSONObject();
        JSONObject current = new JSONObject();
        for (var field : after.entrySet()) {
          if (Set.of("id", "household_id").contains(field.getKey())) continue;
          before.put(field.getKey(), old.get(field.getKey()));
          current.put(field.getKey(), field.getValue());
        }
        JSONArray oldMarkers = markers(data, old.get("source_id"), old.get("relative_path"), old.get("path_hash"));
        JSONArray newMarkers = markers(data, after.get("source_id"), after.get("relative_path"), after.get("path_hash"));
        for (int row = 0; row < newMarkers.length(); row++) oldMarkers.put(newMarkers.get(row));
        moved.put(Json.object(
            "item_id", old.get("item_id"),
            "file_id", old.get("id"),
            "before", before,
            "after", current,
            "missing_markers", oldMarkers));
        data.put("files", after);
        clearMarkers(data, old.get("source_id"), old.get("relative_path"), old.get("path_hash"));
        clearMarkers(data, after.get("source_id"), after.get("relative_path"), after.get("path_hash"));
      }
      for (var move : plan.updates) {
        var old = move.old;
        JSONObject target = move.target;
        // Sizes compare as integers; mtimes count as stale only when they differ by at least 0.01,
        // so 100.000 against 100.005 keeps probe data.
        boolean sizeChanged = new BigInteger(old.get("size")).compareTo(
            new BigInteger(target.get("size").toString()))
            != 0;
        boolean contentChanged = sizeChanged
            || !signature(old).equals(signature(target));
        boolean probeStale = sizeChanged
            || new BigDecimal(old.get("mtime")).subtract(
                    new BigDecimal(target.get("mtime").toString()))
                    .abs()
                    .compareTo(new BigDecimal(".01"))
                >= 0;
        changed |= contentChanged;
        // When the probe is stale, technical probe keys are dropped before the snapshot metadata
        // is merged in.
        String metadata = metadata(old.get("metadata"), target.get("metadata"), probeStale);
        // Called before the row is overwritten, while it still holds the old values.
        E2eeMetadataHistory.preserve(dom, data, admin, reads, old, metadata);
        data.put("files", Map.of(
            "household_id", data.household,
            "id", old.get("id"),
            "size", target.get("size").toString(),
            "mtime", contentChanged ? target.get("mtime").toString() : old.get("mtime"),
            "metadata", metadata));
        clearMarkers(data, old.get("source_id"), old.get("relative_path"), old.get("path_hash"));
      }
      for (var file : plan.adds) {
        String source = file.getString("source_id");
        String relative = file.getString("relative_path");
        String pathHash = E2eeHistory.pathHash(relative);
        // The base id derives from source and path hash, so re-adding the same file starts from
        // the same candidate before unused chooses the id actually written.
        String stable = E2eeLocalStore.digest((source + "|" + pathHash).getBytes(StandardCharsets.UTF_8))
            .substring(0, 32);
        String itemId = E2eeInventoryValues.unused(data, "items", stable);
        String fileId = E2eeInventoryValues.unused(data, "files", stable);
        var parsed = E2eeInventoryValues.parse(relative);
        var item = E2eeHistory.fresh(data, "items");
        item.putAll(Map.of(
            "id", itemId,
            "kind", "movie",
            "parsed_title", parsed.title(),
            "title", parsed.title(),
            "sort_title", parsed.title(),
            "matched", "0",
            "metadata", Json.object("matching_parser_version", E2eeMatching.PARSER_VERSION).toString(),
            "added_at", dom.now(),
            "updated_at", dom.now()));
        // Nullable values are set separately because Map.of rejects nulls.
        item.put("parsed_year", parsed.year() == null ? null : parsed.year().toString());
        item.put("tmdb_id", null);
        data.put("items", item);
        // Collected so matching can be retried for the new items after the transaction.
        added.add(itemId);
        var row = E2eeHistory.fresh(data, "files");
        row.putAll(Map.of(
            "id", fileId,
            "item_id", itemId,
            "source_id", source,
            "relative_path", relative,
            "path_hash", pathHash,
            "filename", E2eeInventoryValues.name(relative),
            "size", file.get("size").toString(),
            "mtime", file.get("mtime").toString(),
            "metadata", metadata("{}", file.get("metadata"), false)));
        row.put("season", null);
        row.put("episode", null);
        data.put("files", row);
        clearMarkers(data, source, relative, pathHash);
      }
      // Replacing the revision setting changes the fingerprint, so every outstanding ticket fails
      // its revision check after a commit that changed data.
      if (changed) {
        data.put("settings", Map.of(
            "household_id", data.household,
            "setting_key", "movie_relocation_revision",
            "setting_value", E2eeObjects.id()));
      }
      // The marker stores the plan ticket's expiry; after that moment the ticket itself is
      // rejected, so pruning the marker then cannot allow a replay.
      data.put("settings", Map.of(
          "household_id", data.household,
          "setting_key", usedKey,
          "setting_value", Long.toString(planTicket.expires)));
      for (var old : data.rows("settings")) {
        if (!old.get("setting_key").startsWith("movie_inventory_used:")) continue;
        try {
          var expires = new BigDecimal(old.get("setting_value"));
          // Markers expire inclusively, matching the ticket check; a value that is not a number
          // stays.
          if (expires.compareTo(BigDecimal.valueOf(now())) <= 0) {
            data.delete("settings", old.key(data.primaryKey("settings")));
          }
        } catch (NumberFormatException ignored) {
          // Leave an unrecognized marker untouched.
        }
      }
      if (moved.length() > 0) {
        // Appends a journal asset to any list already replaced in this transaction, otherwise to
        // the current assets.
        var assets = new ArrayList<>(reads.replacementAssets == null ? dom.assets() : reads.replacementAssets);
        String assetId = E2eeObjects.id();
        JSONObject snapshotDocument = Json.object(
            "format", 2,
            "event", "before_inventory_relocation",
            "created_at", dom.now(),
            "household_id", data.household,
            "admin_profile_id", admin.get("id"),
            "moves", moved);
        assets.add(new E2eeAssets.Asset(
            assetId,
            "repair_journal",
            "movie-relocations/" + assetId + ".json",
            "application/json",
            E2eeSnapshot.bytes(snapshotDocument)));
        reads.replacementAssets = assets;
      }
      ticket(token, planToken, "plan");
      return Json.object("ok", true, "protocol", 2, "result", summary);
    });
    // Reached only when perform returned, so a failed commit leaves the plan ticket usable until
    // it expires.
    tickets.remove(planToken);
    if (matching != null) matching.retry(token, added, false);
    return result;
  }

  /**
   * Parses current metadata, treating null or empty as "{}", with a 64 MiB limit. Example: current
   * {"a":1,"video":{}}, target {"b":2}, stale true gives {"a":1,"b":2}; target keys always
   * override current ones.
   */
  static String metadata(String current, Object target, boolean stale) throws Exception {
    var result = E2eeJson.object(
        current == null || current.isEmpty() ? "{}" : current, 64 * 1024 * 1024);
    if (stale) {
      for (String key : List.of(
          "technical_probe_version",
          "probe_engine",
          "duration_ms",
          "container_title",
          "probe_error",
          "video",
          "audio_tracks",
          "subtitle_tracks")) {
        result.remove(key);
      }
    }
    if (target instanceof JSONObject object) {
      for (var keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        result.put(key, object.get(key));
      }
    } else {
      if (!(target instanceof JSONArray array) || array.length() > 0) {
        throw invalid();
      }
    }
    return result.toString();
  }

  /**
   * Holds all sources by id, the movie subset, every file row sorted by id, the size threshold and
   * the revision hash.
   */
  private record State(
      Map<String, E2eeLibraryData.Row> sources,
      Map<String, E2eeLibraryData.Row> movies,
      List<E2eeLibraryData.Row> files,
      long minimum,
      String revision) {}

  /**
   * Binds a ticket to a login token, a purpose and a revision; snapshot is the snapshot hash for
   * plan tickets and null for inventory tickets.
   */
  private record Ticket(
      String token,
      String purpose,
      String revision,
      String snapshot,
      String nonce,
      long expires) {}

  /**
   * Pairs an existing row with the snapshot entry it is updated or relocated to.
   */
  private record Move(E2eeLibraryData.Row old, JSONObject target) {}

  /**
   * Holds the classified work; checks align one-to-one with moves.
   */
  private record Plan(
      List<Move> updates,
      List<JSONObject> adds,
      List<Move> moves,
      JSONArray checks,
      JSONObject summary) {}
}
