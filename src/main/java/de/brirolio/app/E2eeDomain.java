/*
 * Serves one household's private library to sessions: logins, profile lists, library views,
 * playback and profile administration, all serialized on one lock object. A live instance reads
 * the current sync projection on every access. An instance made by summarySnapshot instead holds a
 * copy of the data, the resolved actor row and its token; it answers require and visibleItem from
 * that copy. Every write goes through perform. perform waits for the sync checkpoint, copies the
 * projection and runs a Mutation against the copy. It then diffs the copy, merges the rows the
 * mutation guarded, attaches profile reset generations and queues the result, optionally inside a
 * write window that withWindow installed on the same thread.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeDomain {
  /**
   * Per-thread write-window frame, set only inside withWindow and read by perform to decide
   * whether the queued write needs a lease from the frame's gate.
   */
  private final ThreadLocal<E2eeReadWindow.Frame> writeWindow = new ThreadLocal<>();

  interface WindowCall<T> {
    T run() throws Exception;
  }

  <T> T withWindow(E2eeReadWindow.Frame frame, WindowCall<T> call) throws Exception {
    // A second withWindow on a thread that already holds a frame throws before replacing it, so
    // the outer frame is never overwritten or removed early.
    if (writeWindow.get() != null) throw new IllegalStateException("Nested state write");
    writeWindow.set(frame);
    try {
      return call.run();
    } finally {
      // Removing in finally means a failing call cannot leave its frame behind for later perform
      // calls on the same thread.
      writeWindow.remove();
    }
  }

  private final E2eeSync sync;
  private final E2eeProfiles profiles;
  private final E2eeLibraryView view;
  private final E2eeLibraryView.Catalog catalog;
  private final LongSupplier clock;
  /**
   * The sync object for live instances and the instance itself for snapshots; every method that
   * touches data synchronizes on it, so live instances built over the same sync exclude each
   * other.
   */
  private final Object readLock;
  /**
   * Non-null only in snapshot instances; require and visibleItem test it to choose between
   * snapshot and live behaviour.
   */
  private E2eeLibraryData snapshotData;
  private E2eeLibraryData.Row snapshotActor;
  private String snapshotToken;
  /**
   * No-op for live instances; snapshots hold the caller's check, which runs on each snapshot
   * require.
   */
  private E2eeLibraryView.SnapshotCheck snapshotCheck = () -> {};

  /**
   * Pairs the projection that was read with a snapshot domain over a copy of its data and the
   * actor resolved from the token.
   */
  record SummarySnapshot(E2eeGraph.Document source, E2eeDomain domain,
      E2eeLibraryData.Row actor) {}
  E2eeDomain(E2eeSync sync, E2eeProfiles.AttemptStore attempts,
      E2eeLibraryView.Catalog catalog) {
    this(sync, attempts, catalog, System::currentTimeMillis);
  }

  /**
   * Waits for the sync checkpoint, then resolves the token against live data and runs the caller's
   * check before building anything, so a failed check produces no snapshot. The snapshot domain
   * reads only the result of data().copy(), not the live projection.
   */
  SummarySnapshot summarySnapshot(String token,
      E2eeLibraryView.SnapshotCheck snapshot) throws Exception {
    synchronized (readLock) {
      sync.awaitCheckpoint();
      var source = sync.projection();
      var actor = profiles.require(token, false);
      snapshot.check();
      return new SummarySnapshot(source, new E2eeDomain(source.data().copy(),
          actor, token, catalog, clock, snapshot), actor);
    }
  }

  /**
   * Snapshot constructor: sync and profiles stay null, the lock is the instance itself, and the
   * view is built over the fixed data, actor and check.
   */
  private E2eeDomain(E2eeLibraryData data, E2eeLibraryData.Row actor,
      String token, E2eeLibraryView.Catalog catalog, LongSupplier clock,
      E2eeLibraryView.SnapshotCheck check) {
    this.sync = null;
    this.readLock = this;
    this.catalog = catalog;
    this.clock = clock;
    profiles = null;
    snapshotData = data;
    snapshotActor = actor;
    snapshotToken = token;
    snapshotCheck = check;
    view = new E2eeLibraryView(data, actor, catalog, check);
  }

  /**
   * Used as a supplier by profiles and view. Checked failures from the projection are rethrown
   * unchecked so that it fits that role.
   */
  private E2eeLibraryData dataUnchecked() {
    if (snapshotData != null) return snapshotData;
    try {
      return sync.projection().data();
    } catch (Exception e) {
      throw new IllegalStateException(
          "Die private Bibliothek konnte nicht geöffnet werden.", e);
    }
  }

  void summaryReads(E2eeSummaryReads<?> sink) {
    profiles.summaryReads(sink);
  }

  /**
   * Live constructor: the lock is the sync object itself, so callers synchronizing on sync share
   * this domain's mutual exclusion.
   */
  E2eeDomain(E2eeSync sync, E2eeProfiles.AttemptStore attempts,
      E2eeLibraryView.Catalog catalog, LongSupplier clock) {
    this.sync = sync;
    this.readLock = sync;
    this.catalog = catalog;
    this.clock = clock;
    // Passing a method reference rather than data lets profiles and the view see whatever
    // projection is current at each call.
    profiles = new E2eeProfiles(this::dataUnchecked, attempts);
    view = new E2eeLibraryView(this::dataUnchecked, profiles, catalog);
  }

  JSONObject login(String id, String pin) throws Exception {
    synchronized (readLock) {
      return profiles.login(id, pin);
    }
  }

  JSONArray profiles() throws Exception {
    synchronized (readLock) {
      return profiles.list();
    }
  }

  void logout(String token) {
    synchronized (readLock) {
      profiles.logout(token);
    }
  }

  JSONArray library(String token, String itemId, boolean overviewOnly) throws Exception {
    synchronized (readLock) {
    return view.library(token, itemId, overviewOnly);
    }
  }

  /**
   * Snapshot path: the check runs first, then the token must equal the snapshot's token. An admin
   * request also needs is_admin set and is_child unset. For example, an actor row with is_admin
   * "1" and is_child "1" fails an admin require with the re-login message.
   */
  E2eeLibraryData.Row require(String token, boolean admin) throws Exception {
    synchronized (readLock) {
      if (snapshotData == null) return profiles.require(token, admin);
      snapshotCheck.check();
      if (!Objects.equals(snapshotToken, token)
          || (admin && (!E2eeProfiles.flag(snapshotActor.get("is_admin"))
                  || E2eeProfiles.flag(snapshotActor.get("is_child")))))
        throw new IOException("Bitte erneut anmelden.");
      return snapshotActor;
    }
  }

  E2eeLibraryData.Row visibleItem(String token, String id) throws Exception {
    synchronized (readLock) {
      // Snapshot path: the session is checked through require, which also runs the snapshot check.
      // A missing item and a forbidden item raise the same message, so the caller cannot tell them
      // apart.
      if (snapshotData == null) return profiles.visibleItem(token, id);
      var profile = require(token, false);
      var item = snapshotData.find("items", List.of(snapshotData.household, id));
      if (item == null || !E2eeProfiles.permitted(snapshotData, profile, item))
        throw new IOException("Titel nicht verfügbar.");
      return item;
    }
  }

  /** Row for a profile-image response. A nonempty token requires a
   * valid session. */
  E2eeLibraryData.Row imageProfile(String token, String id) throws Exception {
    synchronized (readLock) {
      // A null or empty token skips the session check entirely; the row always comes from the live
      // projection, looked up by household and id.
      if (token != null && !token.isEmpty()) profiles.require(token, false);
      var data = sync.projection().data();
      var row = data.find("profiles", java.util.List.of(data.household, id));
      if (row == null) throw new IOException("Profil nicht verfügbar.");
      return row;
    }
  }

  List<E2eeAssets.Asset> assets() throws Exception {
    synchronized (readLock) {
      return sync.projection().assets();
    }
  }

  interface Read<T> {
    T run(E2eeLibraryData data, E2eeLibraryData.Row profile) throws Exception;
  }

  <T> T read(String token, boolean admin, Read<T> operation) throws Exception {
    synchronized (readLock) {
      var profile = require(token, admin);
      return operation.run(dataUnchecked(), profile);
    }
  }

  boolean configured() throws Exception {
    synchronized (readLock) {
      // True once at least one profile row exists, which is also the condition that makes setup
      // refuse.
      return !sync.projection().data().rows("profiles").isEmpty();
    }
  }

  /**
   * First-run creation of an adult administrator profile. It returns an already_configured result
   * instead of throwing when profiles exist. An absent pin becomes "". The change is queued with
   * the new id as actor, a reset generation of "0" for it and the profiles table declared. The
   * method then logs in with that same pin.
   */
  JSONObject setup(JSONObject body) throws Exception {
    synchronized (readLock) {
    sync.awaitCheckpoint();
    var document = sync.projection();
    if (!document.data().rows("profiles").isEmpty())
      return Json.object("ok", false, "code", "already_configured", "error",
          "Dein Haushalt wurde bereits eingerichtet. " + "Bitte wähle dein Profil.");
    var name = label(body, "name", 40);
    var pin = body.has("pin") ? E2eeJson.string(body, "pin") : "";
    // The id is the first 16 characters of a generated object id; unlike createProfile there is no
    // collision loop, since no profiles exist yet.
    var id = E2eeObjects.id().substring(0, 16);
    var pinFields = E2eeProfiles.pinValues(pin);
    var data = document.data().copy();
    var fields = E2eeHistory.fresh(data, "profiles");
    fields.put("id", id);
    fields.put("name", name);
    fields.put("avatar", "blue");
    fields.put("is_admin", "1");
    fields.put("is_child", "0");
    fields.put("age_limit", null);
    fields.put("created_at", now());
    fields.put("window_mode", "fullscreen");
    fields.put("player_mode", "fullscreen");
    fields.put("child_access_mode", "fsk");
    fields.put("autoplay_episodes", "0");
    fields.put("audio_language", "system");
    fields.put("subtitle_preference", "forced");
    // Copies the derived salt and hash, turning JSON null into a Java null column value.
    for (var key : List.of("pin_salt", "pin_hash"))
      fields.put(key, pinFields.isNull(key) ? null : pinFields.getString(key));
    data.put("profiles", fields);
    sync.queue("setup", id, data.changesFrom(document.data()),
        Json.object(id, "0"), null, Set.of("profiles"));
    return profiles.login(id, pin);
    }
  }

  void clearSessions() {
    synchronized (readLock) {
      profiles.clear();
    }
  }

  /**
   * Clock milliseconds rendered as seconds with exactly three decimals, for example 12345 becomes
   * "12.345".
   */
  String now() {
    return BigDecimal.valueOf(clock.getAsLong(), 3).toPlainString();
  }

  JSONObject metadata(E2eeLibraryData.Row item) throws IOException {
    return view.metadata(item);
  }

  /**
   * Settings store canonical JSON text. Wrapping it as the value of an object lets scalars parse
   * too: a stored "true" parses as {"value":true} and yields Boolean.TRUE. A missing settings row
   * returns defaultValue.
   */
  static Object value(
      E2eeLibraryData data, String key, Object defaultValue) throws IOException {
    var row = data.find("settings", List.of(data.household, key));
    if (row == null) return defaultValue;
    return E2eeJson.object(
             "{\"value\":" + row.get("setting_value") + "}",
             67108864)
        .opt("value");
  }

  /**
   * Edits the data copy in place, registers rows and tables it depended on in reads, and returns
   * the response that perform hands back.
   */
  interface Mutation {
    JSONObject run(E2eeLibraryData data, E2eeLibraryData.Row actor, Reads reads)
        throws Exception;
  }

  /**
   * Collects the reads a mutation depended on. Guarded rows are queued alongside the real changes
   * even when unchanged. Tables names whole tables the mutation scanned. A non-null
   * replacementAssets asks perform to queue a replacement asset list.
   */
  static final class Reads {
    final Map<String, JSONObject> rows = new LinkedHashMap<>();
    final Set<String> tables = new HashSet<>();
    List<E2eeAssets.Asset> replacementAssets;
    private final E2eeLibraryData base;

    Reads(E2eeLibraryData base) {
      this.base = base;
    }

    /**
     * Identifies a row as table plus ":" plus the canonical JSON of its key. It records an empty
     * change for it, flagged by whether the row is absent from the base. putIfAbsent keeps the
     * first guard for each key.
     */
    void guard(String table, List<String> key) throws Exception {
      var id = table + ":" + E2eeJson.canonical(new JSONArray(key));
      rows.putIfAbsent(id, base.change(
          table, key, Map.of(), base.find(table, key) == null));
    }

    /**
     * The key is taken from the row's own values in the table's primary-key column order.
     */
    void guard(String table, E2eeLibraryData.Row row) throws Exception {
      guard(table, row.key(base.primaryKey(table)));
    }

    /**
     * Guards whose table and key already appear as a real change are skipped, so the real change
     * wins. For example, a change on items ["h","x"] suppresses a guard on the same key. The
     * mutation array is extended in place and returned.
     */
    JSONArray merge(JSONArray mutation) throws Exception {
      var present = new HashSet<String>();
      for (var i = 0; i < mutation.length(); i++) {
        JSONObject change = mutation.getJSONObject(i);
        present.add(change.getString("table") + ":"
            + E2eeJson.canonical(change.getJSONArray("key")));
      }
      for (var entry : rows.entrySet())
        if (!present.contains(entry.getKey())) mutation.put(entry.getValue());
      return mutation;
    }
  }

  /**
   * The mutation runs on a copy of the projection while reads is built over the unmodified base,
   * so changesFrom and the guards both compare against the state the actor saw.
   */
  JSONObject perform(
      String token, String operation, boolean admin, Mutation mutation)
      throws Exception {
    synchronized (readLock) {
    sync.awaitCheckpoint();
    var actor = profiles.require(token, admin);
    var document = sync.projection();
    var data = document.data().copy();
    var reads = new Reads(document.data());
    var response = mutation.run(data, actor, reads);
    var changes = data.changesFrom(document.data());
    // Without changes or an asset replacement nothing is queued, so guards alone never cause a
    // write.
    if (changes.length() == 0 && reads.replacementAssets == null) return response;
    changes = reads.merge(changes);
    // Maps each affected profile id to its reset generation in the base data. The actor is always
    // included, and so is every profile_id found in the before or after key of any change. A
    // file_state change whose after array holds "p2" in the profile_id column adds p2.
    var resets = new JSONObject();
    resets.put(actor.get("id"), document.data().resetGeneration(actor.get("id")));
    for (var changeIndex = 0; changeIndex < changes.length(); changeIndex++) {
      var change = changes.getJSONObject(changeIndex);
      // The before/after arrays are indexed by the table's column position; tables without a
      // profile_id column contribute nothing.
      var owner = document.data().columns(change.getString("table")).indexOf("profile_id");
      if (owner < 0) continue;
      for (var side : List.of("before", "after")) {
        var key = change.optJSONArray(side);
        if (key != null && !key.isNull(owner)) {
          var id = key.getString(owner);
          resets.put(id, document.data().resetGeneration(id));
        }
      }
    }
    // The session is validated again just before queueing; if it fails here, nothing is queued and
    // no lease is opened.
    profiles.require(token, admin);
    var frame = writeWindow.get();
    // Without a window frame the lease is a no-op. With one, the gate receives the full change set
    // and whether assets are being replaced.
    var lease = frame == null ? (E2eeReadWindow.Lease) () -> {} : frame.gate.begin(
        frame, sync, document, actor, operation, changes,
        reads.replacementAssets != null);
    try {
      sync.queue(
          operation, actor.get("id"), changes, resets,
          reads.replacementAssets, reads.tables);
      // Hands over the actor's row as it stands in the mutated copy, which is null if the mutation
      // removed it.
      profiles.adoptOwnChange(token, actor,
          data.find("profiles", List.of(data.household, actor.get("id"))));
    } catch (Throwable t) {
      try {
        if (lease != null) lease.close();
      } catch (Throwable c) {
        t.addSuppressed(c);
      }
      throw t;
    }
    if (lease != null) lease.close();
    return response;
    }
  }

  /**
   * Visibility is enforced through profiles for the token. The item row and the actor's
   * item_access row are guarded, the latter even when absent, because the visibility decision
   * depends on both.
   */
  private E2eeLibraryData.Row item(
      E2eeLibraryData data, String token, String id, Reads reads)
      throws Exception {
    var row = profiles.visibleItem(token, id);
    reads.guard("items", row);
    reads.guard("item_access",
        List.of(data.household, profiles.require(token, false).get("id"), id));
    return row;
  }

  private E2eeLibraryData.Row file(
      E2eeLibraryData data, String token, String id, Reads reads)
      throws Exception {
    // Unknown files are rejected before visibility is checked; the owning item must be visible to
    // the token, and the file row itself is guarded too.
    var row = data.find("files", List.of(data.household, id));
    if (row == null) throw new IOException("Datei unbekannt.");
    item(data, token, row.get("item_id"), reads);
    reads.guard("files", row);
    return row;
  }

  /**
   * Returns editable fields of the existing row, or fresh defaults when it is missing. The
   * primary-key columns are then overwritten from key, whose order must match primaryKey(table).
   */
  private static Map<String, String> state(
      E2eeLibraryData data, String table, List<String> key) throws IOException {
    var row = data.find(table, key);
    var fields = row == null ? E2eeHistory.fresh(data, table)
        : E2eeHistory.fields(row, data, table);
    var primary = data.primaryKey(table);
    for (var i = 0; i < primary.size(); i++) fields.put(primary.get(i), key.get(i));
    return fields;
  }

  /**
   * Accepts only JSON integers from 0 to Long.MAX_VALUE, and an absent key counts as 0. Strings,
   * decimals, JSON null, negative values and larger integers are all rejected as invalid.
   */
  private static long positive(JSONObject source, String key)
      throws IOException {
    var value = source.has(key) ? source.opt(key) : 0;
    if (!(value instanceof Integer) && !(value instanceof Long)
        && !(value instanceof BigInteger))
      throw E2eeJson.invalid();
    var exact = new BigInteger(value.toString());
    if (exact.signum() < 0 || exact.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0)
      throw E2eeJson.invalid();
    return exact.longValue();
  }

  /**
   * An absent key yields the fallback; a present value that is not a JSON boolean, including null,
   * is invalid.
   */
  private static boolean bool(
      JSONObject source, String key, boolean fallback) throws IOException {
    var value = source.has(key) ? source.opt(key) : fallback;
    if (!(value instanceof Boolean)) throw E2eeJson.invalid();
    return (boolean) value;
  }

  /**
   * Guards the actor's file and item state rows before archiving, since the history entry is
   * derived from them.
   */
  private static void archive(
      E2eeLibraryData data, E2eeLibraryData.Row file, String now,
      String profileId, Reads reads) throws Exception {
    reads.guard("file_state", List.of(data.household, profileId, file.get("id")));
    reads.guard("item_state", List.of(data.household, profileId, file.get("item_id")));
    E2eeHistory.archive(data, file, now, "state", profileId);
  }

  /**
   * Records playback for the actor's own state rows and archives the file's history. It also
   * deletes any home dismissal of that item by the actor, in every section.
   */
  JSONObject progress(String token, JSONObject request) throws Exception {
    return perform(token, "progress", false, (data, actor, reads) -> {
      var file = file(data, token, E2eeJson.string(request, "file_id"), reads);
      var position = positive(request, "position_ms");
      var duration = positive(request, "duration_ms");
      var fields = state(data, "file_state", List.of(data.household, actor.get("id"), file.get("id")));
      // Watched when the client says completed, or when duration is at least 60 s and position
      // reaches 92 %. BigInteger keeps position*100 from overflowing. For duration 100000 and
      // position 92000, 9200000 >= 9200000 gives watched; a 50000 ms file needs the explicit flag.
      var crossed = bool(request, "completed", false)
          || (duration >= 60_000 && BigInteger.valueOf(position).multiply(BigInteger.valueOf(100))
                  .compareTo(BigInteger.valueOf(duration).multiply(BigInteger.valueOf(92))) >= 0);
      // Once stored as watched, a file stays watched through later progress reports; only the
      // watched endpoint or a replay clears it.
      var watched = crossed || E2eeProfiles.flag(fields.get("watched"));
      var now = now();
      fields.put("position_ms", Long.toString(position));
      fields.put("duration_ms", Long.toString(duration));
      fields.put("watched", watched ? "1" : "0");
      fields.put("last_played_at", now);
      data.put("file_state", fields);
      var itemFields = state(data, "item_state", List.of(data.household, actor.get("id"), file.get("item_id")));
      itemFields.put("last_played_at", now);
      data.put("item_state", itemFields);
      archive(data, file, now, actor.get("id"), reads);
      for (var dismissal : data.rows("home_dismissals"))
        if (actor.get("id").equals(dismissal.get("profile_id"))
            && file.get("item_id").equals(dismissal.get("item_id")))
          data.delete("home_dismissals",
              dismissal.key(data.primaryKey("home_dismissals")));
      return Json.object("ok", true, "watched", watched,
          "position_ms", position, "duration_ms", duration);
    });
  }

  /**
   * Field names outside watched and favorite are rejected before any lock is taken.
   */
  JSONObject state(String token, JSONObject request, String field) throws Exception {
    if (!Set.of("watched", "favorite").contains(field)) throw E2eeJson.invalid();
    return perform(token, field, false, (data, actor, reads) -> {
      var item = item(data, token, E2eeJson.string(request, "item_id"), reads);
      var value = bool(request, "value", false);
      var fields = state(data, "item_state", List.of(data.household, actor.get("id"), item.get("id")));
      fields.put(field, value ? "1" : "0");
      data.put("item_state", fields);
      // favorite only flips the item flag; watched continues below to every file of the item.
      if (field.equals("favorite")) return Json.ok();
      var now = now();
      // Declares the whole files table because the loop scans all file rows to find the item's
      // files.
      reads.tables.add("files");
      for (var file : data.rows("files"))
        if (item.get("id").equals(file.get("item_id"))) {
          if (field.equals("watched")) {
            var progress = state(data, "file_state", List.of(data.household, actor.get("id"), file.get("id")));
            progress.put("watched", value ? "1" : "0");
            // Marking unwatched also rewinds each file to position 0; marking watched keeps the
            // stored position.
            if (!value) progress.put("position_ms", "0");
            data.put("file_state", progress);
          }
          archive(data, file, now, actor.get("id"), reads);
        }
      return Json.object("ok", true);
    });
  }

  JSONObject dismiss(String token, JSONObject request) throws Exception {
    return perform(token, "home_dismiss", false, (data, actor, reads) -> {
      var item = item(data, token, E2eeJson.string(request, "item_id"), reads);
      var section = E2eeJson.string(request, "section");
      // Only the sections recent and continue are accepted; the row records the actor, item,
      // section and current time.
      if (!Set.of("recent", "continue").contains(section)) throw E2eeJson.invalid();
      data.put("home_dismissals", Map.of(
          "household_id", data.household, "profile_id", actor.get("id"),
          "item_id", item.get("id"), "section", section, "dismissed_at", now()));
      return Json.object("ok", true);
    });
  }

  /**
   * Clears the actor's viewing history. Each history row is checkpointed as before_reset, then the
   * actor's file_state, history and dismissal rows are deleted. item_state rows are kept, with
   * watched 0 and last_played_at cleared, so favorites survive. The reset generation setting is
   * then raised by one.
   */
  JSONObject resetHistory(String token) throws Exception {
    return perform(token, "history_reset", false, (data, actor, reads) -> {
      var profileId = actor.get("id");
      var now = now();
      // Whole tables are declared because the rows are found by scanning rather than by key, so no
      // row guards are added.
      reads.tables.addAll(Set.of("file_state", "item_state",
          "file_state_history", "playback_state_checkpoints", "home_dismissals"));
      for (var history : data.rows("file_state_history"))
        if (profileId.equals(history.get("profile_id")))
          E2eeHistory.checkpoint(data, E2eeHistory.fields(
              history, data, "file_state_history"), "before_reset", now, true);
      for (var table : List.of("file_state", "file_state_history", "home_dismissals"))
        for (var row : data.rows(table))
          if (profileId.equals(row.get("profile_id")))
            data.delete(table, row.key(data.primaryKey(table)));
      for (var row : data.rows("item_state"))
        if (profileId.equals(row.get("profile_id"))) {
          var fields = E2eeHistory.fields(row, data, "item_state");
          fields.put("watched", "0");
          fields.put("last_played_at", null);
          data.put("item_state", fields);
        }
      // Read from the copy before the setting is rewritten, for example "4" becomes "5". perform
      // still reports the base generation in its resets map.
      var generation = Long.parseLong(data.resetGeneration(profileId)) + 1;
      if (generation > 9_007_199_254_740_991L) throw E2eeJson.invalid();
      setting(data, "history_reset_generation:" + profileId,
          Long.toString(generation));
      return Json.object("ok", true);
    });
  }

  JSONObject me(String token) throws Exception {
    synchronized (readLock) {
      // Reads the live projection rather than a copy, under the same lock as writes.
      return Json.object("ok", true, "profile",
          E2eeProfiles.publicProfile(sync.projection().data(),
              profiles.require(token, false)));
    }
  }

  JSONObject preferences(String token, JSONObject request, String scope)
      throws Exception {
    // Invalid scopes are rejected before perform, so no checkpoint wait or session check happens
    // for them.
    if (!Set.of("home_preferences", "playback_preferences", "profile_update").contains(scope))
      throw E2eeJson.invalid();
    return perform(token, scope, false, (data, actor, reads) -> {
      // Home preferences are validated, then stored as the setting home_preferences:<actor id>
      // rather than in the profile row.
      if (scope.equals("home_preferences")) {
        var homePreferences = HomePreferences.validate(request.optJSONObject("home_preferences"));
        setting(data, "home_preferences:" + actor.get("id"), homePreferences);
        return Json.object("ok", true, "home_preferences", homePreferences);
      }
      // The remaining scopes edit only the actor's own profile row; name, avatar and pin are
      // accepted only under profile_update.
      var fields = E2eeHistory.fields(actor, data, "profiles");
      updatePreferences(fields, request);
      if (scope.equals("profile_update")) {
        for (var key : List.of("name", "avatar"))
          if (request.has(key)) fields.put(key, label(request, key, 40));
        if (request.has("pin")) pin(fields, E2eeJson.string(request, "pin").trim());
      }
      data.put("profiles", fields);
      return Json.object("ok", true, "profile",
          E2eeProfiles.publicProfile(data,
              data.find("profiles",
                  List.of(data.household, actor.get("id")))));
    });
  }

  /**
   * Trims, then requires 1 to maximumLength code points and no character below 32 or equal to 127.
   * "A\tB" is rejected, while a trailing newline is trimmed away first. Counting code points lets
   * a surrogate pair count as one, and surrogate units pass the control check.
   */
  private static String label(JSONObject request, String key, int maximumLength)
      throws IOException {
    var value = E2eeJson.string(request, key).trim();
    if (value.isEmpty() || value.codePointCount(0, value.length()) > maximumLength
        || value.chars().anyMatch(code -> code < 32 || code == 127))
      throw new IOException("Bitte einen gültigen Namen eingeben.");
    return value;
  }

  /**
   * The candidate goes through pinValues, and a null result for salt or hash is stored as null.
   */
  private static void pin(
      Map<String, String> fields, String candidate) throws IOException {
    var values = E2eeProfiles.pinValues(candidate);
    for (var key : List.of("pin_salt", "pin_hash"))
      fields.put(key, values.isNull(key) ? null : values.optString(key));
  }

  /**
   * Only keys present in the request are changed; each must be in its allowed set or the whole
   * update fails. autoplay_episodes must be a JSON boolean.
   */
  private static void updatePreferences(
      Map<String, String> fields, JSONObject request) throws IOException {
    for (var choice : Map.of(
        "window_mode", Set.of("fullscreen", "window"),
        "player_mode", Set.of("fullscreen", "compact"),
        "audio_language", Set.of("system", "first", "de", "en", "fr", "es", "it", "pt", "nl", "pl"),
        "subtitle_preference", Set.of("forced", "off", "de", "en", "fr", "es", "it", "pt", "nl", "pl"))
        .entrySet())
      if (request.has(choice.getKey())) {
        var value = E2eeJson.string(request, choice.getKey());
        if (!choice.getValue().contains(value))
          throw new IOException("Ungültige Wiedergabeeinstellung.");
        fields.put(choice.getKey(), value);
      }
    if (request.has("autoplay_episodes"))
      fields.put("autoplay_episodes", bool(request, "autoplay_episodes", false) ? "1" : "0");
  }

  /**
   * Absent is_child or is_admin keep the row's current flags, and the combined result is then
   * checked. Setting is_child true on an admin without also sending is_admin false is rejected.
   * age_limit applies only to children: absent keeps it, null clears it, and otherwise it must be
   * 0 to 99. Non-children always get null.
   */
  private static void roles(
      Map<String, String> fields, JSONObject request) throws IOException {
    var child = bool(request, "is_child", E2eeProfiles.flag(fields.get("is_child")));
    var admin = bool(request, "is_admin", E2eeProfiles.flag(fields.get("is_admin")));
    if (child && admin) throw new IOException("Ein Kinderprofil kann kein Administrator sein.");
    fields.put("is_admin", admin ? "1" : "0");
    fields.put("is_child", child ? "1" : "0");
    if (child) {
      if (request.has("age_limit")) {
        if (request.isNull("age_limit")) fields.put("age_limit", null);
        else {
          var age = positive(request, "age_limit");
          if (age > 99) throw E2eeJson.invalid();
          fields.put("age_limit", Long.toString(age));
        }
      }
    }
    else fields.put("age_limit", null);
    // The access mode falls back to the stored value, and that value must also be fsk or manual.
    var access = request.has("child_access_mode") ? E2eeJson.string(request, "child_access_mode") : fields.get("child_access_mode");
    if (!Set.of("fsk", "manual").contains(access)) throw E2eeJson.invalid();
    fields.put("child_access_mode", access);
  }

  /**
   * Passes only if some profile is an admin without the child flag; it is run after edits so a
   * change that removes the last one fails the whole mutation.
   */
  private static void keepAdministrator(E2eeLibraryData data) throws IOException {
    for (var candidate : data.rows("profiles"))
      if (E2eeProfiles.flag(candidate.get("is_admin"))
          && !E2eeProfiles.flag(candidate.get("is_child"))) return;
    throw new IOException("Mindestens ein Administrator muss erhalten bleiben.");
  }

  JSONObject createProfile(String token, JSONObject request) throws Exception {
    return perform(token, "profile_create", true, (data, actor, reads) -> {
      String id;
      // Generated ids are retried until none collides with an existing profile in this household.
      do id = E2eeObjects.id().substring(0, 16);
      while (data.find("profiles", List.of(data.household, id)) != null);
      var fields = E2eeHistory.fresh(data, "profiles");
      fields.put("id", id);
      fields.put("name", label(request, "name", 40));
      fields.put("avatar", request.has("avatar") ? label(request, "avatar", 40) : "blue");
      fields.put("created_at", now());
      fields.put("window_mode", "fullscreen");
      fields.put("player_mode", "fullscreen");
      fields.put("child_access_mode", "fsk");
      fields.put("autoplay_episodes", "0");
      fields.put("audio_language", "system");
      fields.put("subtitle_preference", "forced");
      // Defaults are written first, so roles and updatePreferences overlay only what the request
      // supplies; an absent pin becomes "".
      roles(fields, request);
      updatePreferences(fields, request);
      pin(fields, request.has("pin") ? E2eeJson.string(request, "pin").trim() : "");
      data.put("profiles", fields);
      return Json.object("ok", true, "id", id);
    });
  }

  JSONObject updateProfile(String token, JSONObject request) throws Exception {
    return perform(token, "profile_update", true, (data, actor, reads) -> {
      var id = E2eeJson.string(request, "id");
      var row = data.find("profiles", List.of(data.household, id));
      if (row == null) throw new IOException("Profil unbekannt.");
      // Declares profiles as a whole table because keepAdministrator below depends on every
      // profile row.
      reads.tables.add("profiles");
      var fields = E2eeHistory.fields(row, data, "profiles");
      for (var key : List.of("name", "avatar"))
        if (request.has(key)) fields.put(key, label(request, key, 40));
      roles(fields, request);
      updatePreferences(fields, request);
      // clear_pin wins over pin, and a blank pin leaves the stored pin unchanged.
      if (bool(request, "clear_pin", false)) pin(fields, "");
      else if (request.has("pin") && !E2eeJson.string(request, "pin").trim().isEmpty())
        pin(fields, E2eeJson.string(request, "pin").trim());
      data.put("profiles", fields);
      keepAdministrator(data);
      return Json.object("ok", true, "profile",
          E2eeProfiles.publicProfile(data,
              data.find("profiles", List.of(data.household, id))));
    });
  }

  JSONObject deleteProfile(String token, JSONObject request) throws Exception {
    return perform(token, "profile_delete", true, (data, actor, reads) -> {
      var id = E2eeJson.string(request, "id");
      // The acting profile cannot delete itself, so perform can still resolve and adopt the actor
      // afterwards.
      if (id.equals(actor.get("id"))) throw new IOException("Das gerade verwendete Profil kann nicht gelöscht werden.");
      var row = data.find("profiles", List.of(data.household, id));
      if (row == null) throw new IOException("Profil unbekannt.");
      reads.tables.addAll(Set.of("profiles", "file_state", "item_state",
          "file_state_history", "item_access", "home_dismissals", "settings"));
      // All per-profile rows are removed by scanning for profile_id, plus the profile's home
      // preferences setting.
      for (var table : List.of("file_state", "item_state",
          "file_state_history", "item_access", "home_dismissals"))
        for (var candidate : data.rows(table))
          if (id.equals(candidate.get("profile_id")))
            data.delete(table, candidate.key(data.primaryKey(table)));
      data.delete("profiles", List.of(data.household, id));
      data.delete("settings", List.of(data.household, "home_preferences:" + id));
      keepAdministrator(data);
      // A profile with an avatar image gets a replacement asset list taken from the live
      // projection, minus that image's profile_image entry.
      if (row.get("avatar_image") != null) {
        var assets = new ArrayList<>(sync.projection().assets());
        assets.removeIf(a -> a.category().equals("profile_image")
            && a.path().equals("profile_images/" + row.get("avatar_image")));
        reads.replacementAssets = assets;
      }
      return Json.object("ok", true);
    });
  }

  JSONObject access(String token, JSONObject request) throws Exception {
    return perform(token, "access", true, (data, actor, reads) -> {
      var id = E2eeJson.string(request, "profile_id");
      var itemId = E2eeJson.string(request, "item_id");
      var child = data.find("profiles", List.of(data.household, id));
      // Only child profiles take per-item grants; the item must also be visible to the acting
      // admin.
      if (child == null || !E2eeProfiles.flag(child.get("is_child")))
        throw new IOException("Kinderprofil nicht gefunden.");
      item(data, token, itemId, reads);
      // The child row is guarded because the grant was decided on its is_child flag.
      reads.guard("profiles", child);
      var key = List.of(data.household, id, itemId);
      // allowed true writes a grant row with allowed "1"; false deletes the row, and deleting an
      // absent grant is part of the same path.
      if (bool(request, "allowed", false))
        data.put("item_access", Map.of(
            "household_id", data.household, "profile_id", id,
            "item_id", itemId, "allowed", "1"));
      else
        data.delete("item_access", key);
      return Json.object("ok", true);
    });
  }

  /**
   * Stores a per-season end offset for a series. A season of 0, including an absent one, or above
   * Integer.MAX_VALUE is rejected, as is an offset above 3600. An offset of 0 removes the setting.
   * The response lists all remaining offsets for the item, keyed by season text, such as {"2":90}.
   */
  JSONObject season(String token, JSONObject request) throws Exception {
    return perform(token, "season_playback", true, (data, actor, reads) -> {
      var itemId = E2eeJson.string(request, "item_id");
      var item = item(data, token, itemId, reads);
      if (!item.get("kind").equals("series"))
        throw new IOException("Serie nicht gefunden.");
      var season = positive(request, "season");
      var offset = positive(request, "end_offset_seconds");
      if (season < 1 || season > Integer.MAX_VALUE || offset > 3_600)
        throw new IOException("Bitte einen Wert zwischen 0 und 3600 Sekunden eingeben.");
      var key = List.of(data.household, itemId, Long.toString(season));
      if (offset == 0) data.delete("season_playback_settings", key);
      else
        data.put("season_playback_settings", Map.of("household_id",
            data.household, "item_id", itemId,
            "season", Long.toString(season),
            "end_offset_seconds", Long.toString(offset)));
      var offsets = new JSONObject();
      for (var settings : data.rows("season_playback_settings"))
        if (itemId.equals(settings.get("item_id")))
          offsets.put(settings.get("season"),
              Long.parseLong(settings.get("end_offset_seconds")));
      return Json.object("ok", true, "season_end_offsets", offsets);
    });
  }

  /**
   * Resolves the requested id through the alias table, checks visibility and builds the player
   * response. A completed file is reset for replay through perform; perform locks the same
   * monitor, which is allowed because Java monitors are reentrant.
   */
  JSONObject play(String token, String fileId) throws Exception {
    synchronized (readLock) {
      var data = sync.projection().data();
      // These reads are never queued; they only satisfy file(), which requires a Reads to record
      // guards.
      var reads = new Reads(data);
      var actor = profiles.require(token, false);
      var selected = E2eeFileAliases.canonicalForRead(data, fileId);
      var file = file(data, token, selected, reads);
      var item = data.find("items", List.of(data.household, file.get("item_id")));
      var source = data.find("sources", List.of(data.household, file.get("source_id")));
      if (source == null) throw new IOException("Quelle nicht gefunden.");
      var progress = data.find("file_state", List.of(data.household, actor.get("id"), selected));
      var completed = progress != null && E2eeProfiles.flag(progress.get("watched"));
      var previous = "";
      var next = "";
      var title = item.get("title");
      var series = "series".equals(item.get("kind"));
      List<E2eeLibraryData.Row> episodes = new ArrayList<>();
      for (var candidate : data.rows("files"))
        if (item.get("id").equals(candidate.get("item_id"))) episodes.add(candidate);
      // Episodes sort by season (missing counts as 1), then episode number, then filename.
      // Neighbours are found with the order without filename, so a file with the same season and
      // episode as the current one is neither previous nor next.
      Comparator<E2eeLibraryData.Row> order = Comparator
          .comparingLong((E2eeLibraryData.Row episode) -> season(episode))
          .thenComparingLong(episode -> E2eeLibraryView.integer(episode.get("episode")));
      episodes.sort(order.thenComparing(episode -> episode.get("filename")));
      if (series) {
        for (var episode : episodes) {
          var sequence = order.compare(episode, file);
          // previous ends up as the last episode before the current one and next as the first
          // after it; both stay "" at the ends of the list.
          if (sequence < 0) previous = episode.get("id");
          else if (sequence > 0 && next.isEmpty()) next = episode.get("id");
        }
        if (file.get("season") != null) title += " · Staffel " + file.get("season");
        if (file.get("episode") != null) title += " · Folge " + file.get("episode");
      } else {
        var metadata = view.item(token, item.get("id"));
        if (!metadata.isNull("year")) title += " (" + metadata.opt("year") + ")";
      }
      var seasonOffset = data.find("season_playback_settings", List.of(data.household, item.get("id"), Long.toString(season(file))));
      // Trailing slashes and backslashes are stripped from the source path and forward slashes in
      // the relative path become backslashes. "D:\Media\" plus "Shows/A/e1.mkv" gives
      // "D:\Media\Shows\A\e1.mkv".
      var path = source.get("windows_path").replaceAll("[\\\\/]+$", "") + "\\" +
          file.get("relative_path").replace('/', '\\');
      // Built before any replay reset, so a completed file reports replay_started true with
      // resume_ms 0.
      var response = Json.object("ok", true, "file_id", selected, "path", path,
          "player_title", title, "resume_ms",
          completed || progress == null ? 0 : Long.parseLong(progress.get("position_ms")),
          "replay_started", completed, "profile_id", actor.get("id"), "is_series", series,
          "previous_file_id", previous, "next_file_id", next,
          "autoplay_episodes", E2eeProfiles.flag(actor.get("autoplay_episodes")),
          "season_end_offset_seconds", seasonOffset == null ? 0 :
              Long.parseLong(seasonOffset.get("end_offset_seconds")));
      if (!completed) return response;
      // The replay write sets the file back to unwatched at position 0. It clears watched on an
      // existing item state without creating one, and archives the file's history.
      return perform(token, "replay", false, (mutable, replay, writeReads) -> {
        var replayFile = file(mutable, token, selected, writeReads);
        var fields = state(mutable, "file_state",
            List.of(mutable.household, replay.get("id"), selected));
        fields.put("position_ms", "0");
        fields.put("watched", "0");
        fields.put("last_played_at", now());
        mutable.put("file_state", fields);
        var aggregate = mutable.find("item_state",
            List.of(mutable.household, replay.get("id"),
                replayFile.get("item_id")));
        if (aggregate != null) {
          var itemState = E2eeHistory.fields(aggregate, mutable, "item_state");
          itemState.put("watched", "0");
          mutable.put("item_state", itemState);
        }
        archive(mutable, replayFile, now(), replay.get("id"), writeReads);
        return response;
      });
    }
  }

  /**
   * A file without a season number counts as season 1, both for ordering and for picking the
   * season end offset.
   */
  private static long season(E2eeLibraryData.Row file) {
    return file.get("season") == null
        ? 1 : E2eeLibraryView.integer(file.get("season"));
  }

  /**
   * Stores the value as canonical JSON text under household and key; value() parses that text
   * back.
   */
  static void setting(
      E2eeLibraryData data, String key, Object value) throws IOException {
    data.put("settings", Map.of(
        "household_id", data.household, "setting_key", key,
        "setting_value", E2eeJson.canonical(value)));
  }
}
