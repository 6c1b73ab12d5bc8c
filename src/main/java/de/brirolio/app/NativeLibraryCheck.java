/*
 * Connects library check jobs to the app: it gates steps on the owner's session, calls the server
 * API, refreshes NAS connections, runs encrypted matching and publishing, and verifies files on
 * media sources. check validates the session and records the owner for the current thread, which
 * open needs later; beginMatching records the progress; endMatching cancels matching and clears
 * that per-thread state. Calls such as get, post, prepare and connections check the session before
 * and after their work, so a profile switch, going offline or a child profile ends the job with an
 * IOException.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLibraryCheck
    implements LibraryCheck.Gateway {
  private final BrirolioApp app;
  /**
   * One field shared by all threads, unlike the thread-local state; set by beginMatching and
   * cleared by endMatching.
   */
  private E2eeMatching.Work matching;
  // Created lazily per thread, after the constructor has assigned app.
  private final ThreadLocal<PlaybackInventoryEvidence> sourceEvidence =
      ThreadLocal.withInitial(() -> new PlaybackInventoryEvidence(appPriority()));
  /**
   * Set by check and read by open, which refuses to run without it.
   */
  private final ThreadLocal<FileCheckJobs.Owner> sourceOwner =
      new ThreadLocal<>();
  private final ThreadLocal<FileCheckJobs.Progress> sourceProgress =
      new ThreadLocal<>();

  NativeLibraryCheck(BrirolioApp app) {
    this.app = app;
  }

  private PlaybackPriority appPriority() {
    return app.playbackPriority;
  }

  /**
   * Throws unless scanIdentityAllowed accepts the profile and generation, the session is online
   * and the active profile is not a child; only then is the owner recorded for this thread.
   */
  @Override
  public void check(FileCheckJobs.Owner owner)
      throws Exception {
    new MovieFileCheck(app)
        .session(owner.token(), owner.generation());
    if (!app.scanIdentityAllowed(owner.profile(), owner.generation())
        || app.offlineSession
        || app.activeProfileData.optBoolean("is_child"))
      throw new IOException("Bitte die Wiedergabe beenden und das Verwaltungsprofil online öffnen.");
    sourceOwner.set(owner);
  }

  @Override
  public void awaitIdle(FileCheckJobs.Owner owner, PlaybackPriority.Check current)
      throws IOException {
    app.playbackPriority.awaitIdle(current);
    sourceEvidence.get().check(current);
  }

  /**
   * Closes inventory and metadata jobs, then waits up to 70 seconds each for a no-op task on the
   * scanner and the metadata worker; if one is not run in time, get throws TimeoutException. The
   * session is checked again because it may have changed while waiting.
   */
  @Override
  public void prepare(FileCheckJobs.Owner owner)
      throws Exception {
    check(owner);
    app.inventoryJobs.close();
    app.metadata.close();
    app.scanner.submit(() -> {}).get(70, TimeUnit.SECONDS);
    app.metadataWorker.submit(() -> {}).get(70, TimeUnit.SECONDS);
    check(owner);
  }

  @Override
  public void connections(FileCheckJobs.Owner owner)
      throws Exception {
    check(owner);
    app.nas.refresh();
    check(owner);
  }

  @Override
  public void beginMatching(FileCheckJobs.Owner owner, FileCheckJobs.Progress progress)
      throws Exception {
    progress.check();
    sourceProgress.set(progress);
    matching = app.encrypted.beginMatching(owner.token(),
        progress::checkCancelled);
  }

  @Override
  public void awaitMatching(FileCheckJobs.Owner owner, FileCheckJobs.Progress progress)
      throws Exception {
    progress.check();
    var current = matching;
    if (current != null) current.awaitAll(progress);
    progress.check();
  }

  /**
   * The thread-locals are cleared only for the calling thread.
   */
  @Override
  public void endMatching(FileCheckJobs.Owner owner) {
    var current = matching;
    if (current != null) current.cancel();
    matching = null;
    sourceOwner.remove();
    sourceProgress.remove();
    sourceEvidence.remove();
  }

  /**
   * The session is checked on both sides of the request, so a response arriving after a switch
   * ends in an exception instead of being returned.
   */
  @Override
  public JSONObject get(String path, FileCheckJobs.Owner owner)
      throws Exception {
    check(owner);
    var response = app.api.require(path, owner.token());
    check(owner);
    return response;
  }

  @Override
  public JSONObject post(String path, JSONObject payload, FileCheckJobs.Owner owner)
      throws Exception {
    check(owner);
    var response =
        MovieRelocation.apiResult(app.api.post(path,
            payload, owner.token()));
    check(owner);
    return response;
  }

  /**
   * Opens through this thread's evidence object with a guard that checks cancellation and the
   * session; non-IO failures from the guard are wrapped in IOException.
   */
  @Override
  public MovieRelocation.Source open(JSONObject source)
      throws Exception {
    var owner = sourceOwner.get();
    var progress = sourceProgress.get();
    if (owner == null) throw new IOException("Prüfsitzung beendet.");
    return sourceEvidence.get().open(
        () -> MovieRelocation.openSource(app, source),
        () -> {
          try {
            if (progress != null) progress.checkCancelled();
            check(owner);
          } catch (IOException exception) {
            throw exception;
          } catch (Exception exception) {
            throw new IOException(exception);
          }
        });
  }

  /**
   * Each verifier check runs the progress check first, then the session check.
   */
  private InventoryVerifier verifier(FileCheckJobs.Owner owner, FileCheckJobs.Progress progress) {
    return new InventoryVerifier(new InventoryVerifier.Access() {
      @Override
      public void check() throws Exception {
        progress.check();
        NativeLibraryCheck.this.check(owner);
      }

      @Override
      public MovieRelocation.Source open(JSONObject source)
          throws Exception {
        return NativeLibraryCheck.this.open(source);
      }
    });
  }

  /**
   * get and post check progress and session here, and the outer get and post check the session
   * again before and after the request.
   */
  private InventoryBatch.Gateway batch(FileCheckJobs.Owner owner,
      InventoryVerifier network, FileCheckJobs.Progress progress) {
    return new InventoryBatch.Gateway() {
      @Override
      public void check() throws Exception {
        progress.check();
        NativeLibraryCheck.this.check(owner);
      }

      @Override
      public JSONObject get(String path) throws Exception {
        check();
        return NativeLibraryCheck.this.get(path, owner);
      }

      @Override
      public JSONObject post(String path, JSONObject payload)
          throws Exception {
        check();
        return NativeLibraryCheck.this.post(path, payload, owner);
      }

      @Override
      public JSONObject verify(JSONObject source)
          throws Exception {
        return network.verify(source);
      }

      @Override
      public void startVerification() throws Exception {
        check();
        network.close();
      }

      @Override
      public void finishVerification(JSONArray results)
          throws Exception {
        network.finish(results);
      }
    };
  }

  /**
   * The verifier is closed in finally, even when the batch fails.
   */
  @Override
  public JSONObject inventory(FileCheckJobs.Owner owner, FileCheckJobs.Progress progress)
      throws Exception {
    InventoryVerifier network =
        verifier(owner, progress);
    try {
      return InventoryBatch.begin(batch(owner,
          network, progress));
    } finally {
      network.close();
    }
  }

  @Override
  public InventoryRun.Outcome reconcile(JSONObject command,
      List<InventoryRun.Snapshot> sourceSnapshots, FileCheckJobs.Owner owner,
      FileCheckJobs.Progress progress)
      throws Exception {
    InventoryVerifier network =
        verifier(owner, progress);
    try {
      return InventoryBatch.reconcile(command,
          sourceSnapshots, batch(owner,
              network, progress));
    } finally {
      network.close();
    }
  }

  @Override
  public JSONArray library(FileCheckJobs.Owner owner)
      throws Exception {
    return get("/api/library", owner)
        .getJSONArray("items");
  }

  @Override
  public Set<String> pending(FileCheckJobs.Owner owner)
      throws Exception {
    check(owner);
    return app.encrypted.pendingIds();
  }

  /**
   * Counts how often each id appears in the result of dropParked(null); TreeMap keeps the ids
   * sorted.
   */
  @Override
  public Map<String, Integer> healParked(
      FileCheckJobs.Owner owner)
      throws Exception {
    check(owner);
    var result = new TreeMap<String, Integer>();
    for (var id : app.encrypted.dropParked(null)) {
      result.merge(id, 1, Integer::sum);
    }
    return result;
  }

  /**
   * Result is "published" when every pending id left after synchronize is in expected, "conflict"
   * when some extra ids are dropped as parked, and otherwise "pending:" with the synchronize
   * outcome. For example, an IOException from synchronize plus one unexpected id that dropParked
   * does not return gives "pending:offline"; without an exception it gives "pending:blocked".
   */
  @Override
  public String publish(FileCheckJobs.Owner owner, Set<String> expected)
      throws Exception {
    check(owner);
    String blocked = null;
    try {
      app.encrypted.synchronize();
    } catch (java.io.IOException exception) {
      blocked = "offline";
    } catch (Exception exception) {
      blocked = "error";
    }
    check(owner);
    var remaining = new java.util.LinkedHashSet<>(app.encrypted.pendingIds());
    remaining.removeAll(expected);
    if (remaining.isEmpty()) return "published";
    if (!app.encrypted.dropParked(remaining).isEmpty()) return "conflict";
    return "pending:" + (blocked == null ? "blocked" : blocked);
  }

  /**
   * Prepares the replacement on the server, verifies the old and target file of every returned
   * check, records the results with the verifier and commits with the ticket. The commit must
   * report ok and a replaced count equal to the number of pairs; with 3 pairs and replaced 2 it
   * throws.
   */
  @Override
  public void replace(JSONArray pairs, FileCheckJobs.Owner owner, FileCheckJobs.Progress progress)
      throws Exception {
    connections(owner);
    var prepared = post(
        "/api/device/series-replacement/prepare",
        Json.object("pairs", pairs), owner);
    var checks = prepared.getJSONArray("checks");
    var verification = new JSONArray();
    try (InventoryVerifier network = verifier(owner, progress)) {
      for (int index = 0; index < checks.length(); index++) {
        var check = checks.getJSONObject(index);
        var entry = new JSONObject();
        // Each side's observed result is tagged with its source_id and relative_path before being
        // stored under "old" or "target".
        for (var side : List.of("old", "target")) {
          var source = check.getJSONObject(side);
          var observed =
              network.verify(source);
          entry.put(side, observed
              .put("source_id", source.getString("source_id"))
              .put("relative_path", source.getString("relative_path")));
        }
        verification.put(entry);
      }
      network.finish(verification);
      // The session is checked again after verification, before the commit is sent.
      check(owner);
      var completed = post(
          "/api/device/series-replacement/commit",
          Json.object("ticket", prepared.getString("ticket"),
              "confirmed", true,
              "verification", verification),
          owner);
      if (!completed.optBoolean("ok")
          || completed.optInt("replaced") != pairs.length()) {
        throw new IOException("Die Übernahme wurde nicht bestätigt. Bitte die Bibliothek erneut laden.");
      }
    }
  }

  /**
   * Verifies one physical file on the source whose id matches its source_id, using that source's
   * windows_path as root; if no listed source matches, an IOException is thrown.
   */
  @Override
  public JSONObject presence(JSONObject physical, FileCheckJobs.Owner owner,
      FileCheckJobs.Progress progress)
      throws Exception {
    connections(owner);
    var sources = get("/api/device/inventory-config", owner)
        .getJSONArray("sources");
    for (int index = 0; index < sources.length(); index++) {
      var source = sources.getJSONObject(index);
      if (!source.getString("id").equals(physical.optString("source_id"))) continue;
      try (InventoryVerifier network =
          verifier(owner, progress)) {
        var observed = network.verify(Json.object(
            "source_id", source.getString("id"),
            "root", source.getString("windows_path"),
            "relative_path", physical.getString("relative_path")));
        // A copy is tagged with the source id and recorded as both old and target, since only one
        // file is checked.
        var result = new JSONObject(observed.toString())
            .put("source_id", source.getString("id"));
        network.finish(new JSONArray().put(Json.object(
            "old", result, "target", result)));
        return result;
      }
    }
    throw new IOException("Die Medienquelle wurde geändert. Bitte die Bibliothek erneut prüfen.");
  }

  /**
   * Runs MetadataRefresh with an adapter from app.metadata bound to this owner and progress.
   */
  @Override
  public void metadata(JSONObject job, FileCheckJobs.Owner owner,
      FileCheckJobs.Progress progress) throws Exception {
    MetadataRefresh.run(job,
        app.metadata.adapter(owner, true, progress));
  }
}
