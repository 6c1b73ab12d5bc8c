/*
 * Routes each call from the app's web layer to a local handler, a native UI action or the central
 * API; a call is a JSON object with path, method, optional token and body. request wraps
 * performRequest: startup and update-required failures become StartupFailure responses, and a
 * pruned-history startup failure gets one automatic re-anchor and replay. performRequest matches
 * paths in a fixed order and takes the first match. Local "/api/local/..." endpoints run in place
 * or go to the helper objects built in the constructor; "/api/central/..." paths are rewritten to
 * "/api/...", screened, forwarded and post-processed. State-changing steps snapshot the household
 * generation, active token and active profile, then compare them again under app.householdLock. A
 * household switch or profile change in between ends the call with an IOException instead of
 * writing stale data.
 */
package de.brirolio.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the activity, the application and four session-holding helpers. Logout, activation and
 * each successful login or setup close all four together.
 */
final class Bridge {
  final BrirolioApp app;
  final TransientExtras extras;
  final FileCheckJobs fileChecks;
  final MovieRelocation relocation;
  final MovieRenames renames;
  /**
   * Set before the first re-anchor attempt and never cleared in this class, so the automatic
   * re-anchor and replay happen at most once per Bridge.
   */
  private volatile boolean reanchorTried;
  /**
   * Timing records are written by the login, library-cache and UI-sort paths. They are volatile so
   * that a reader on another thread sees the last completed record.
   */
  volatile LoginTiming lastLoginTiming;
  volatile LibraryTiming lastLibraryTiming;
  volatile SortTiming lastSortTiming;
  final MainActivity activity;
  /**
   * FileCheckJobs receives only the application's requests component; the other helpers receive
   * the whole application.
   */
  Bridge(MainActivity activity, BrirolioApp application) { this.activity = activity; app=application; extras = new TransientExtras(application); fileChecks = new FileCheckJobs(application.requests); relocation = new MovieRelocation(application); renames = new MovieRenames(application); }

  /**
   * Returns performRequest's response, or a StartupFailure form of it. Failures are converted to
   * responses only for startup calls or update-required errors; every other exception reaches the
   * caller.
   */
  JSONObject request(JSONObject call) throws Exception {
    String path = call.optString("path");
    String method = call.optString("method", "GET");
    // Decided before the call because the catch block below also needs it.
    boolean startup = StartupFailure.accepts(path, method);
    try {
      JSONObject response = performRequest(call);
      // && binds tighter than ||: every response of a startup call is converted, while any other
      // call is converted only when it is not ok and its code is client_update_required.
      return startup || !response.optBoolean("ok")
          && "client_update_required".equals(response.optString("code"))
          ? StartupFailure.response(response) : response;
    } catch (Exception failure) {
      // Only a startup call whose failure StartupFailure reports as pruned history gets this. The
      // flag is set before trying, so the recursive request below cannot re-enter this branch.
      if (startup && StartupFailure.historyPruned(failure) && !reanchorTried) {
        reanchorTried = true;
        try {
          // The whole call is replayed only when autoReanchor returns true. A false result or an
          // exception falls through, and the original failure is reported.
          if (app.encrypted.autoReanchor()) return request(call);
        } catch (Exception ignored) {
          // Preserve the original startup failure below.
        }
      }
      // A startup failure or an update-required failure is turned into a normal response; the web
      // layer never sees these as exceptions.
      if (startup || StartupFailure.requiresUpdate(failure)) return StartupFailure.response(failure);
      throw failure;
    }
  }

  /** Must hold the household lock; only stores the summary for the active token. */
  private void rememberLibrarySummary(JSONObject response, String dataToken, long observed,
      long cancellationToken) throws Exception {
    // Checked at run time; both callers invoke this inside synchronized (app.householdLock), after
    // their own generation check.
    if (!Thread.holdsLock(app.householdLock)) throw new IllegalStateException("Household lock required");
    // An empty token, or one that is no longer the active token, means the summary belongs to an
    // earlier session. It is dropped so that offline data and summaries follow only the current
    // profile.
    if (dataToken.isEmpty() || !dataToken.equals(app.activeToken)) return;
    // The items array and file_aliases object are read with opt, so either may be null when passed
    // on.
    app.offline.reconcileLibrary(app.activeProfile, response.optJSONArray("items"), observed,
        response.optJSONObject("file_aliases"));
    // The cancellation token was drawn from librarySummaries.next() before the network call and is
    // handed over unchanged with the token.
    app.librarySummaries.offer(response, dataToken, cancellationToken);
  }

  /**
   * The route order matters because the first match wins. For example, POST
   * /api/central/me/home-preferences is taken by HomePreferences, while a GET on the same path
   * reaches the generic central branch.
   */
  private JSONObject performRequest(JSONObject call) throws Exception {
    // path is mandatory, since getString throws when it is missing; method defaults to GET.
    String path = call.getString("path"), method = call.optString("method", "GET");
    String token = call.optString("token");
    JSONObject bodyOrNull = call.optJSONObject("body");
    // A missing or non-object body becomes an empty object, so the later has, opt and length
    // checks never see null.
    final JSONObject body = bodyOrNull == null ? new JSONObject() : bodyOrNull;

    // Token, profile and generation are captured once here; each locked step below compares
    // against them and throws if any of them changed.
    if (path.equals("/api/local/ui-sorts")) {
      long begin = System.nanoTime();
      long sortPhase = begin;
      String sortToken = app.activeToken;
      String sortProfile = app.activeProfile;
      long sortGeneration = app.householdGeneration;
      // Starts from a mutable copy of the basic collections; authenticated sessions add
      // "collection:<name>" keys below.
      Set<String> collections = new HashSet<>(PrivateSorts.BASIC);
      // Fast path for GET when the active profile is authenticated with the active token and a
      // stored basic set exists. It still confirms through /api/me that the token belongs to this
      // profile before returning anything.
      if (method.equals("GET") && !sortToken.isEmpty() && !sortProfile.isEmpty()
          && sortToken.equals(app.authenticatedProfiles.get(sortProfile))
          && PrivateSorts.basicRead(app.store) != null) {
        JSONObject me = app.api.require("/api/me", sortToken).optJSONObject("profile");
        if (me == null || !sortProfile.equals(me.optString("id")))
          throw new IOException("Bitte dein Profil erneut öffnen.");
        // keysMs for the fast path spans the /api/me check; storeMs spans the locked read.
        sortPhase = System.nanoTime();
        synchronized (app.householdLock) {
          if (app.householdChanging || sortGeneration != app.householdGeneration
              || !sortToken.equals(app.activeToken) || !sortProfile.equals(app.activeProfile))
            throw new IOException("Bitte dein Profil erneut öffnen.");
          // Read again under the lock; if the stored set disappeared after the unlocked check,
          // control falls through to the full path below.
          JSONObject basic = PrivateSorts.basicRead(app.store);
          if (basic != null) {
            lastSortTiming = new SortTiming((sortPhase - begin) / 1_000_000d,
                (System.nanoTime() - sortPhase) / 1_000_000d);
            return basic;
          }
        }
      }
      // Without an authenticated session, only the basic collections are allowed. Non-string
      // entries in collection_names are skipped.
      if (!sortToken.isEmpty() && !sortProfile.isEmpty()
          && sortToken.equals(app.authenticatedProfiles.get(sortProfile))) {
        JSONObject server = app.api.require("/api/ui-sort-keys", sortToken);
        JSONArray names = server.optJSONArray("collection_names");
        if (names != null) for (int i = 0; i < names.length(); i++) {
          Object name = names.opt(i); if (name instanceof String) collections.add("collection:" + name);
        }
      }
      // Reset here, so keysMs covers the ui-sort-keys fetch and storeMs covers the locked
      // PrivateSorts work.
      sortPhase = System.nanoTime();
      synchronized (app.householdLock) {
        if (sortGeneration != app.householdGeneration || !sortToken.equals(app.activeToken)
            || !sortProfile.equals(app.activeProfile))
          throw new IOException("Bitte dein Profil erneut öffnen.");
        // PrivateSorts.request serves both reads and writes, limited to the collection set built
        // above.
        JSONObject response = PrivateSorts.request(app.store, method, body, collections);
        lastSortTiming = new SortTiming((sortPhase - begin) / 1_000_000d,
            (System.nanoTime() - sortPhase) / 1_000_000d);
        return response;
      }
    }
    if (path.equals("/api/local/encryption")) {
      // Any method other than POST is refused before the UI is touched.
      if (!method.equals("POST")) throw new IOException("Diese Anfrage ist nicht verfügbar.");
      // The household settings ask for a key rotation with {action:"rotation"}; E2eeUi then has
      // an admin profile confirmed first.
      if (body.optString("action").equals("rotation"))
        return activity.ui(() -> { activity.encryptedUi.maintenance(false); return Json.ok(); });
      // Any other action value, including a missing one, opens the encrypted setup UI; activity.ui
      // returns the lambda's JSON.
      return activity.ui(() -> { activity.encryptedUi.show(); return Json.ok(); });
    }
    if (path.equals("/api/local/recovery-code")) {
      if (!method.equals("POST")) throw new IOException("Diese Anfrage ist nicht verfügbar.");
      return activity.ui(() -> { activity.encryptedUi.showCode(); return Json.ok(); });
    }
    if (path.equals("/api/local/library-entry")) {
      if (!method.equals("GET")) throw new IOException("Diese Anfrage ist nicht verfügbar.");
      // Phase takes precedence over mode. Phase rotation with mode legacy gives "unlock"; an empty
      // phase with mode cipher_verified gives "setup"; anything else gives "none".
      JSONObject status = app.encrypted.entryState();
      String phase = status.optString("phase"), mode = status.optString("mode");
      String action = Set.of("key_required", "recovery_required", "rotation").contains(phase)
          ? "unlock" : Set.of("legacy","legacy_frozen","cipher_verified").contains(mode)
          ? "setup" : "none";
      return Json.object("ok", true, "action", action);
    }
    if (path.equals("/api/local/image-cache")) {
      // Checks the caller's session at once and keeps the snapshot, so it can be checked again
      // under the lock just before any write.
      DeviceAccess access = deviceAccess(token);
      if (!Set.of("GET", "POST").contains(method)) throw new IOException("Diese Anfrage ist nicht verfügbar.");
      // GET must carry no fields at all; POST may carry only days and clear.
      if (method.equals("GET") && body.length() != 0) throw new IOException("Ungültige Cacheanfrage.");
      if (method.equals("POST")) {
        for (Iterator<String> parts = body.keys(); parts.hasNext();)
          if (!Set.of("days", "clear").contains(parts.next()))
            throw new IOException("Ungültige Cacheanfrage.");
        // days must be a JSON integer equal to 0, 30 or 90. A quoted value such as "30" fails the
        // instanceof check and is rejected.
        if (body.has("days") && (!(body.opt("days") instanceof Integer)
            || !Set.of(0, 30, 90).contains(body.getInt("days"))))
          throw new IOException("Ungültige Cachefrist.");
        if (body.has("clear") && !(body.opt("clear") instanceof Boolean))
          throw new IOException("Ungültige Cacheanfrage.");
      }
      synchronized (app.householdLock) {
        checkDeviceAccess(access);
        if (method.equals("POST")) {
          // Cover loading is paused whenever the request clears the cache or sets days to 0,
          // before the cache configuration changes.
          if (body.optBoolean("clear") || body.has("days") && body.getInt("days") == 0)
            app.encrypted.pauseCovers();
          if (body.has("days")) {
            int days = body.getInt("days");
            if (!Set.of(0, 30, 90).contains(days)) throw new IOException("Ungültige Cachefrist.");
            app.displayImages.configure(days);
            // The lifetime is stored as text, for example "90", under image_cache_days.
            app.store.put("image_cache_days", Integer.toString(days));
          }
          if (body.optBoolean("clear")) app.displayImages.clear();
          // Covers are woken only when the request does not clear and app.imageCacheDays() is
          // positive, so a clear leaves them paused.
          if (!body.optBoolean("clear") && app.imageCacheDays() > 0) app.encrypted.wakeCovers();
        } else if (!method.equals("GET")) {
          throw new IOException("Diese Anfrage ist nicht verfügbar.");
        }
        // The current lifetime is applied again on every call, GET included, before the summary is
        // returned.
        app.displayImages.configure(app.imageCacheDays());
        return app.displayImages.summary();
      }
    }
    if (path.equals("/api/local/cover-preload")) {
      DeviceAccess access = deviceAccess(token);
      // GET counts as a status query and must have an empty body; POST must name start or cancel.
      String action = method.equals("GET") ? "status" : body.optString("action");
      if (method.equals("GET") ? body.length() != 0
          : !method.equals("POST") || !Set.of("start","cancel").contains(action))
        throw new IOException("Ungültige Coveranfrage.");
      // Start may carry only action; cancel may also carry job_id, and the next line requires
      // job_id to be a string.
      if (method.equals("POST")) E2eeLibraryData.exact(body, action.equals("start")
          ? Set.of("action") : Set.of("action", "job_id"));
      if (method.equals("POST") && action.equals("cancel")) E2eeJson.string(body, "job_id");
      final E2eeRuntime preloadEngine;
      // The engine is captured under the lock after the session check. The same reference is
      // compared after the call to detect that the household changed meanwhile.
      synchronized (app.householdLock) { checkDeviceAccess(access); preloadEngine = app.encrypted; }
      // Only a start waits for idle playback; cancel and status do not.
      if (action.equals("start")) app.playbackPriority.requireIdle();
      // The background task is registered before the engine call, so the catch below can mark it
      // failed if the call throws.
      BackgroundJobs.Task preloadJob = action.equals("start")
          ? app.backgroundJobs.begin("covers", "Bilder laden",
              new FileCheckJobs.Owner(token, app.activeProfile, app.householdGeneration), false) : null;
      JSONObject response;
      try {
      response = preloadEngine.coverPreload(token, action, body.optString("job_id"));
      if (preloadJob != null) {
        // Progress polls status for this run id. working is true while the same id reports state
        // running, and the phase reads, for example, "12 / 40 Bilder". Cancellation runs on the
        // coverCancellation executor, which swallows its errors.
        String runId = response.getJSONObject("job").getString("id");
        preloadJob.bind(() -> {
          JSONObject state = preloadEngine.coverPreload(token, "status", runId)
              .getJSONObject("job");
          return Json.object("working", runId.equals(state.optString("id"))
                  && state.optString("state").equals("running"), "phase",
                  state.optInt("completed") + " / " + state.optInt("total") + " Bilder");
        }, () -> app.coverCancellation.execute(
            () -> { try { preloadEngine.coverPreload(token, "cancel", runId); } catch (Exception ignored) {} }));
      }
      } catch (Exception failure) {
        if (preloadJob != null) preloadJob.failed();
        throw failure;
      }
      // If the session or engine changed during the call, the response is withheld with an
      // IOException, although the engine call has already been made.
      synchronized (app.householdLock) {
        checkDeviceAccess(access);
        if (preloadEngine != app.encrypted) throw new IOException("Bitte dein Profil erneut öffnen.");
      }
      return response;
    }
    if (path.equals("/api/local/library-check")) {
      if (!method.equals("POST")) return Json.error("Diese Anfrage ist nicht verfügbar.");
      // The owner ties the run to the caller's token, the active profile and the current
      // generation; libraryCheck uses it for every later status or cancel.
      FileCheckJobs.Owner owner = new FileCheckJobs.Owner(token, app.activeProfile, app.householdGeneration);
      // The action defaults to start. Every action except status and cancel requires idle playback
      // first.
      String action = body.optString("action", "start");
      if (!Set.of("status", "cancel").contains(action)) app.playbackPriority.requireIdle();
      // Only actions that begin or resume work register a background task. It is bound to the
      // run_id and background_generation returned in the result.
      BackgroundJobs.Task libraryTask = Set.of("start", "retry", "replace", "confirm", "continue").contains(action)
          ? app.backgroundJobs.begin("library", "Bibliotheksprüfung", owner, true) : null;
      JSONObject result;
      try {
        result = app.libraryCheck.request(body, owner);
        if (libraryTask != null) {
          String runId = result.getString("run_id");
          long transferGeneration = result.getLong("background_generation");
          libraryTask.bind(() -> app.libraryCheck.backgroundState(owner, runId, transferGeneration),
              () -> app.libraryCheck.cancelRun(owner, runId, transferGeneration));
        }
      } catch (Exception failure) { if (libraryTask != null) libraryTask.failed(); throw failure; }
      // While playback is busy, a running check is reported as paused; only the response text
      // changes here.
      if (result.optBoolean("working") && app.playbackPriority.busy())
        result.put("phase", "Pausiert während der Wiedergabe").put("paused", true);
      // Unlike the default above, this check uses no default value, so only an explicit "start"
      // cancels discovery and records the attempt for the inventory owner.
      if (body.optString("action").equals("start")) { app.discovery.cancel(); app.discovery.attempted(app.inventoryOwner()); }
      return result;
    }
    if (path.equals("/api/local/library-discovery")) {
      // Accepts only a POST with an empty body.
      if (!method.equals("POST") || body.length() != 0)
        throw new IOException("Diese Anfrage ist nicht verfügbar.");
      synchronized (app.householdLock) {
        // The caller must be the active token, and that token must be the one stored for the
        // active profile.
        if (token.isEmpty() || !token.equals(app.activeToken)
            || !token.equals(app.authenticatedProfiles.get(app.activeProfile)))
          throw new IOException("Bitte zuerst dein Profil anmelden.");
        app.discovery.ready(app.inventoryOwner());
        return Json.ok();
      }
    }
    if (path.equals("/api/local/metadata-refresh")) {
      // Refused while a library check is busy, before the method is even checked.
      if (app.libraryCheck.busy()) return Json.error("Bitte die gemeinsame Bibliotheksprüfung zuerst beenden.");
      if (!method.equals("POST")) return Json.error("Diese Anfrage ist nicht verfügbar.");
      FileCheckJobs.Owner owner = new FileCheckJobs.Owner(token, app.activeProfile, app.householdGeneration);
      // A request without check_id begins a new run and registers a background task; a request
      // with check_id refers to an existing run and registers none.
      BackgroundJobs.Task metadataTask = body.optString("check_id").isEmpty() ? app.backgroundJobs.begin(
          "metadata", "Mediendaten prüfen", owner, true) : null;
      try { JSONObject result = app.metadata.request(body, owner);
        if (metadataTask != null) { String checkId = result.getString("check_id");
          metadataTask.bind(() -> app.metadata.jobs.backgroundState(owner, checkId),
              () -> app.metadata.jobs.cancelRun(owner, checkId)); }
        // An incomplete metadata run during playback is reported as paused.
        if (!result.optBoolean("complete") && app.playbackPriority.busy())
          result.put("paused", true).put("phase", "Pausiert während der Wiedergabe");
        return result;
      } catch (Exception failure) { if (metadataTask != null) metadataTask.failed(); throw failure; }
    }

    // TransientExtras decides for itself which paths it handles. The routes above it take
    // precedence.
    if (TransientExtras.accepts(path)) return extras.fetch(call);

    if (path.equals("/api/local/movie-renames")) {
      if (!method.equals("POST")) return Json.error("Diese Anfrage ist nicht verfügbar.");
      // The owner snapshot binds rename work to the caller's token, profile and generation.
      return renames.request(body, new FileCheckJobs.Owner(token, app.activeProfile, app.householdGeneration));
    }

    if (List.of("/api/local/movie-relocation/search", "/api/local/movie-relocation/prepare",
        "/api/local/movie-relocation/refresh", "/api/local/movie-relocation/confirm",
        "/api/local/movie-relocation/repair-prepare", "/api/local/movie-relocation/repair-confirm",
        "/api/local/movie-relocation/discard").contains(path)) {
      if (!method.equals("POST")) return Json.error("Diese Anfrage ist nicht verfügbar.");
      // The last path segment, for example repair-confirm, selects the operation.
      // MovieRelocation.Failure becomes a response; other exceptions propagate.
      try { return relocation.request(path.substring(path.lastIndexOf('/') + 1), body,
          new FileCheckJobs.Owner(token, app.activeProfile, app.householdGeneration)); }
      catch (MovieRelocation.Failure failure) { return failure.response(); }
    }

    if (List.of("/api/local/check-files", "/api/local/movie-removal", "/api/local/movie-remove").contains(path)) {
      if (!method.equals("POST")) return Json.error("Diese Anfrage ist nicht verfügbar.");
      if (path.equals("/api/local/check-files")) {
        long generation = app.householdGeneration;
        // Opening a session here first makes an invalid token or an old generation fail the
        // request at once, before any job is queued.
        new MovieFileCheck(app).session(token, generation);
        return fileChecks.request(new FileCheckJobs.Owner(token, app.activeProfile, generation),
            body, reporter -> {
              MovieFileCheck check = new MovieFileCheck(app);
              check.progress = reporter;
              check.session(token, generation);
              return check.request("check-files", new JSONObject(), token).getJSONArray("entries");
            });
      }
      // movie-removal and movie-remove pass the segment name and the caller's body straight to
      // MovieFileCheck.
      return new MovieFileCheck(app).request(path.substring(path.lastIndexOf('/') + 1),
          body, token);
    }

    if (path.equals("/api/local/home-preferences")) {
      // GET and POST are handled locally; any other method gets an error response.
      if (method.equals("GET")) return HomePreferences.state(app, token);
      if (method.equals("POST")) return HomePreferences.saveLocal(app, token, body);
      return Json.error("Diese Anfrage ist nicht verfügbar.");
    }
    if (path.equals("/api/central/me/home-preferences") && method.equals("POST"))
      return HomePreferences.saveServer(app, token, body);

    if (path.startsWith("/api/central/")) {
      // The generation is captured first; every later locked step compares against it.
      long generation = app.householdGeneration;
      if (app.householdChanging) throw new IOException("Der Haushalt wird gerade gewechselt.");
      // Only the first occurrence is replaced. For example, "/api/central/library?summary=1"
      // becomes "/api/library?summary=1".
      String requested = path.replaceFirst("/api/central/", "/api/");
      E2eeRouter.bridge(requested);
      // Screening uses the path without its query, percent-decoded up to three times, so "%252F"
      // becomes "%2F" and then "/".
      String protectedPart = requested.split("\\?", 2)[0];
      for (int i = 0; i < 3 && protectedPart.contains("%"); i++)
        protectedPart = URLDecoder.decode(protectedPart, "UTF-8");
      // Repeated slashes are merged and dot segments removed, so "/api//library/./movie-remove" is
      // screened as "/api/library/movie-remove".
      String centralPath = URI.create(protectedPart
          .replaceAll("/+", "/")).normalize().getPath();
      // These checks are case-insensitive. They block NAS connection paths anywhere in the path,
      // the movie inventory endpoints, and library removal, relocation and file-check calls, which
      // must use the local routes instead.
      if (centralPath.toLowerCase(Locale.ROOT).contains("/device/nas-connections"))
        throw new IOException("Interner Gerätezugriff.");
      if (centralPath.toLowerCase(Locale.ROOT).matches("/api/device/movie-inventory(?:/(?:prepare|commit))?"))
        throw new IOException("Bitte Bibliothek aktualisieren verwenden.");
      if (centralPath.toLowerCase(Locale.ROOT).startsWith("/api/library/movie-relocation/")
          || List.of("/api/library/movie-remove", "/api/library/movie-removal", "/api/library/file-check",
              "/api/library/movie-relocation", "/api/library/movie-relocate")
              .contains(centralPath.toLowerCase(Locale.ROOT)))
        throw new IOException("Bitte zuerst die Dateien prüfen.");
      if (centralPath.equals("/api/scan/status")) {
        // The session check runs before the admin check, and a child profile is refused even when
        // it is an admin.
        new MovieFileCheck(app).session(token, generation);
        if (!app.activeAdmin || app.activeProfileData.optBoolean("is_child"))
          throw new IOException("Nur für Administratoren.");
        // run_id comes from the query of the requested path and is an empty string when it is
        // absent.
        return app.inventoryJobs.status(app.inventoryOwner(),
            Uri.parse(requested).getQueryParameter("run_id") == null ? "" : Uri.parse(requested).getQueryParameter("run_id"));
      }
      // The comparison includes the query, so "/api/scan?x" is not taken here and is forwarded
      // like any other central call.
      if (requested.equals("/api/scan") && method.equals("POST")) {
        // The /api/me admin check makes a network call outside the lock; the session check and
        // startScan run under it.
        requireAdmin(token);
        synchronized (app.householdLock) {
          new MovieFileCheck(app).session(token, generation);
          return app.startScan(true);
        }
      }
      // Used both for the startup preview below and for the offline fallback.
      boolean setupFailureFallback = requested.equals("/api/setup/status");
      long libraryObserved = System.currentTimeMillis();
      // Drawn before the network call, so a request started later always carries a newer
      // cancellation token.
      long cancellationToken = app.librarySummaries.next();
      long routeStart = System.nanoTime();
      JSONObject response = null;
      try {
        // The preview callback may fire later. It posts to the UI thread and injects script only
        // while the activity lives, the household and generation are unchanged and no profile is
        // signed in. The id is quoted with JSONObject.quote, and the preview is inserted as given.
        if (setupFailureFallback && method.equals("GET")) {
          final String profileId = call.optString("id");
          final E2eeRuntime startupTransport = app.encrypted;
          // Shows the profile preview in the WebView while no profile is signed in.
          response = startupTransport.startup(preview -> {
            if (activity == null || profileId.isEmpty()) return;
            activity.runOnUiThread(() -> {
              if (activity.isDestroyed() || app.householdChanging || generation != app.householdGeneration
                  || !app.activeToken.isEmpty()) return;
              activity.web.evaluateJavascript("window.androidProfilePreview?.("
                  + JSONObject.quote(profileId) + "," + preview + ")", null);
            });
          });
        }
        // A null result from startup, or any other path, leads to the regular API call; GET sends
        // no body.
        if (response == null) response = app.api.call(requested, method, method.equals("GET") ? null : body, token);
      } catch (ApiClient.NetworkUnavailable | E2eeWire.Unavailable e) {
        // The offline fallback applies only if the household did not change during the call.
        if (app.householdChanging || generation != app.householdGeneration) throw e;
        JSONArray offlineProfiles = app.offline.profiles();
        // Both fallbacks need a stored device_token and at least one offline profile. setup/status
        // then reports a configured offline household, and /api/profiles returns the offline
        // profiles, each marked offline.
        if (setupFailureFallback && method.equals("GET")
            && !app.store.get("device_token", "").isEmpty() && offlineProfiles.length() > 0)
          return Json.object("ok", true, "configured", true, "offline", true);
        if (requested.equals("/api/profiles") && method.equals("GET")
            && !app.store.get("device_token", "").isEmpty() && offlineProfiles.length() > 0) {
          for (int i = 0; i < offlineProfiles.length(); i++)
            offlineProfiles.getJSONObject(i).put("offline", true);
          return Json.object(
              "ok", true, "profiles", offlineProfiles, "offline", true);
        }
        throw e;
      }
      // centralPath has no query, while requested keeps it, so only "/api/library" with summary=1
      // in the query and an ok response is stored.
      boolean indexable = centralPath.equals("/api/library") && requested.contains("summary=1")
          && response.optBoolean("ok");
      boolean showEncryptedSetup = false;
      synchronized (app.householdLock) {
        // Post-processing is dropped if the household changed while the request was on the
        // network.
        if (app.householdChanging || generation != app.householdGeneration)
          throw new IOException("Der Haushalt wurde gewechselt. Bitte erneut versuchen.");
        if (requested.equals("/api/setup")
            && response.optString("code").equals("encrypted_setup_required"))
          showEncryptedSetup = activity != null;
        // Order on a successful login or setup: local tokens with the prefix "ck-local-" are
        // verified first, then all helper sessions are closed, then the offline login record (with
        // the pin, or an empty string when no pin was sent) is stored before app.login.
        if ((requested.equals("/api/login") || requested.equals("/api/setup")) && response.optBoolean("ok")) {
          long loginAfterNetwork = System.nanoTime();
          if (response.optString("token").startsWith("ck-local-"))
            app.encrypted.verifyLogin(response.getString("token"));
          extras.close();
          fileChecks.close();
          relocation.close();
          renames.close();
          long loginAfterSession = System.nanoTime();
          app.offline.rememberLogin(response.getJSONObject("profile"),
              response.getString("token"), body.optString("pin"));
          long loginAfterOffline = System.nanoTime();
          app.login(response.getJSONObject("profile"), response.getString("token"));
          // routeMs is measured from routeStart and so includes the network call. guardMs covers
          // verification and session closing, offlineMs the offline login record, and sessionMs
          // app.login.
          lastLoginTiming = new LoginTiming(
              (loginAfterNetwork - routeStart) / 1_000_000d,
              (loginAfterSession - loginAfterNetwork) / 1_000_000d,
              (loginAfterOffline - loginAfterSession) / 1_000_000d,
              (System.nanoTime() - loginAfterOffline) / 1_000_000d);
        }
        // Profile lists from either /api/profiles or /api/setup/status refresh the offline profile
        // records.
        if (requested.equals("/api/profiles") && response.optBoolean("ok")
            && response.optJSONArray("profiles") != null)
          app.offline.reconcileProfiles(response.getJSONArray("profiles"));
        if (requested.equals("/api/setup/status") && response.optBoolean("ok")
            && response.optJSONArray("profiles") != null)
          app.offline.reconcileProfiles(response.getJSONArray("profiles"));
        // A successful POST to /api/me that carries a pin refreshes the offline login for the
        // caller's token.
        if (requested.equals("/api/me") && method.equals("POST") && response.optBoolean("ok")
            && body.has("pin")) app.offline.rememberLogin(response.getJSONObject("profile"), token, body.getString("pin"));
        if (indexable) rememberLibrarySummary(response, token, libraryObserved, cancellationToken);
      }
      if (showEncryptedSetup) activity.ui(() -> { activity.encryptedUi.show(); return Json.ok(); });
      return response;
    }

    // Matches only when a query follows. profile_id must be the active profile, and that profile
    // must be signed in with the active token.
    if (path.startsWith("/api/local/library-cache?")) {
      long begin = System.nanoTime();
      String profileId = Uri.parse(path).getQueryParameter("profile_id");
      final String cacheToken; final long cacheGeneration;
      synchronized (app.householdLock) {
        if (!method.equals("GET") || profileId == null || !profileId.equals(app.activeProfile)
            || app.activeToken.isEmpty() || !app.activeToken.equals(app.authenticatedProfiles.get(profileId)))
          return Json.error("Bitte zuerst dein Profil anmelden.");
        cacheToken = app.activeToken;
        cacheGeneration = app.householdGeneration;
      }
      long accessed = System.nanoTime();
      long cacheObserved = System.currentTimeMillis();
      // Drawn before routing, as in the central branch.
      long cancellationToken = app.librarySummaries.next();
      // Without a native router, response stays null and the stored "library:" data for the
      // profile is returned. The default is ok false and cached false.
      JSONObject response = app.api.nativeRouter != null
          ? app.api.nativeRouter.route("/api/library?summary=1", "GET", null, cacheToken) : null;
      long projectionEnd = System.nanoTime();
      synchronized (app.householdLock) {
        // The session must be unchanged across the routing step; otherwise the result is
        // discarded.
        if (app.householdChanging || cacheGeneration != app.householdGeneration
            || !profileId.equals(app.activeProfile) || !cacheToken.equals(app.activeToken))
          throw new IOException("Bitte dein Profil erneut anmelden.");
        if (response == null) {
          response = Json.parse(app.profileData("library:", profileId,
              "{\"ok\":false,\"cached\":false}")); response.remove("native_current"); return response;
        }
        // native_current is stripped from any response and set to true only on an ok native result
        // that has just been stored, so callers can tell fresh data from cached data.
        response.remove("native_current");
        if (response.optBoolean("ok")) {
          rememberLibrarySummary(response, cacheToken, cacheObserved, cancellationToken);
          response.put("native_current", true);
        }
        long end = System.nanoTime();
        // For example, accessed 2 ms, projectionEnd 50 ms and end 53 ms after begin give 2, 48, 3
        // and 53 ms.
        lastLibraryTiming = new LibraryTiming((accessed - begin) / 1_000_000d,
            (projectionEnd - accessed) / 1_000_000d,
            (end - projectionEnd) / 1_000_000d, (end - begin) / 1_000_000d);
        return response;
      }
    }

    switch (path) {
      case "/api/local/activation":
        // Helper sessions are closed before the household is activated with the given code. Other
        // methods report activated when a device_token is stored.
        if (method.equals("POST")) {
          extras.close();
          fileChecks.close();
          relocation.close();
          renames.close();
          return app.activateHousehold(body.optString("code"));
        }
        return Json.object("ok", true, "activated", !app.store.get("device_token", "").isEmpty(),
            "version", "1.0.82", "server_url", "https://www.sofaklub.example");
      case "/api/local/config":
        // Audio keys are checked before anything is stored: the session first, then the audio_mode
        // value, and only then the locked write. audio_bitstream_codecs is stored as
        // String.valueOf of its value.
        if (method.equals("POST") && (body.has("audio_mode")
            || body.has("audio_bitstream_codecs"))) {
          DeviceAccess access = deviceAccess(token);
          // Fail closed before any part of an impossible request can be saved.
          if (body.has("audio_mode")) audioMode(body.get("audio_mode"));
          synchronized (app.householdLock) {
            checkDeviceAccess(access);
            // Only the two audio policy keys are stored here.
            for (String key : new String[] { "audio_mode", "audio_bitstream_codecs" })
              if (body.has(key)) app.store.put(key, String.valueOf(body.get(key)));
          }
        }
        if (method.equals("POST")) {
          Map<String, String> updates = new LinkedHashMap<>();
          // Only values that differ from the stored ones are collected, and they are written in
          // one putAll; an unchanged request writes nothing.
          for (String key : new String[] { "window_mode", "last_profile_id" })
            if (body.has(key)) {
              String value = String.valueOf(body.get(key));
              if (!value.equals(app.store.get(key, ""))) updates.put(key, value);
            }
          if (!updates.isEmpty()) app.store.putAll(updates);
          // A request that touched audio keys gets the full config back; otherwise it gets a plain
          // ok.
          if (body.has("audio_mode") || body.has("audio_bitstream_codecs"))
            return config();
          return Json.ok();
        }
        return config();
      case "/api/local/device-audio": {
        DeviceAccess access = deviceAccess(token);
        if (!method.equals("GET") && !method.equals("POST"))
          throw new IOException("Diese Anfrage ist nicht verfügbar.");
        // GET with any field is rejected, and POST may carry only audio_mode. A POST without
        // audio_mode also fails, because audioMode(null) throws.
        for (Iterator<String> fields = body.keys(); fields.hasNext();)
          if (!method.equals("POST") || !fields.next().equals("audio_mode"))
            throw new IOException("Ungültige Audio-Einstellung.");
        String submittedMode = method.equals("POST") ? audioMode(body.opt("audio_mode")) : null;
        synchronized (app.householdLock) {
          checkDeviceAccess(access);
          // A GET stores nothing and only reports the current audio state.
          if (submittedMode != null) app.store.put("audio_mode", submittedMode);
          return deviceAudio();
        }
      }
      // Player status is read on the UI thread.
      case "/api/local/player": return activity.ui(activity::playerStatus);
      case "/api/local/logout":
        // Every helper session is closed before the app logs out.
        extras.close();
        fileChecks.close();
        relocation.close();
        renames.close();
        app.logout();
        return Json.ok();
      case "/api/local/offline": {
        // Without an action the request means status. The profile and open actions come before the
        // sign-in check, so they work without an active profile.
        String action = body.optString("action", "status");
        if (action.equals("profile")) {
          String selected = body.optString("profile_id");
          activity.ui(() -> { activity.offlineUi.openProfile(selected); return true; });
          return Json.ok();
        }
        if (action.equals("open")) {
          activity.ui(() -> { activity.offlineUi.open(token); return true; });
          return Json.ok();
        }
        if (token.isEmpty() || !token.equals(app.activeToken) || app.activeProfile.isEmpty())
          throw new IOException("Bitte zuerst dein Profil anmelden.");
        if (action.equals("status")) return Json.object("ok", true,
            "items", app.offline.list(app.activeProfile));
        if (action.equals("remove") || action.equals("remove_season")) {
          // Removal needs a confirmed POST. The id must be 1 to 80 letters, digits, underscores or
          // hyphens, and remove_season also needs a season from 1 to 10000.
          if (!method.equals("POST") || !body.optBoolean("confirmed"))
            throw new IOException("Bitte das Entfernen zuerst bestätigen.");
          boolean series = action.equals("remove_season");
          String itemId = body.optString(series ? "item_id" : "file_id");
          int season = body.optInt("season", -1);
          if (!itemId.matches("[A-Za-z0-9_-]{1,80}")
              || series && (season < 1 || season > 10000))
            throw new IOException("Ungültiger Download.");
          // The preparingSeason flag is shared with season preparation. A removal is refused while
          // it is set and releases it in the finally block.
          if (!app.offline.preparingSeason.compareAndSet(false, true))
            throw new IOException("Eine Staffel wird noch vorbereitet. Bitte kurz warten und erneut versuchen.");
          try {
            // A single removal passes the file id and an empty series id; a season removal passes
            // the reverse.
            int removed = app.offline.removeDownloads(app.activeProfile, app.offline.household(), token,
                series ? "" : itemId, series ? itemId : "", season);
            return Json.object("ok", true, "removed", removed, "message",
                series ? "Lokale Downloads dieser Staffel entfernt." : "Lokaler Download entfernt.");
          } finally { app.offline.preparingSeason.set(false); }
        }
        if (action.equals("download_season")) {
          // Download notifications are offered on the UI thread without waiting for the result.
          activity.runOnUiThread(activity::offerDownloadNotifications);
          return new SeasonDownloads(app).enqueue(body, token);
        }
        if (!action.equals("download")) throw new IOException("Unbekannte Download-Aktion.");
        activity.runOnUiThread(activity::offerDownloadNotifications);
        // The profile comes from /api/me. After the download-info and target lookups, which are
        // network calls, the token and profile must still be active.
        JSONObject me = app.api.require("/api/me", token);
        JSONObject selectedProfile = me.getJSONObject("profile");
        String fileId = body.optString("file_id");
        JSONObject info = app.api.downloadInfo(fileId, token);
        NasConnections.Target target = app.resolvePlaybackTarget(
            fileId, info.getString("path"), token);
        if (!token.equals(app.activeToken) || !selectedProfile.getString("id").equals(app.activeProfile))
          throw new IOException("Das Profil wurde gewechselt. Bitte erneut versuchen.");
        // A target whose path and scope have no configured SMB access is refused before anything
        // is queued.
        if (!app.smb.configured(target.path(), target.scope()))
          throw new IOException("Bitte den Admin um die NAS-Anmeldung bitten.");
        app.offline.enqueue(info, selectedProfile, target.path(), target.scope());
        return Json.object("ok", true, "message", "Download gestartet. Fortschritt unter Profil → Downloads.");
      }
      case "/api/local/play": {
        if (!method.equals("POST")) return Json.error("Diese Funktion ist nicht verfügbar: " + path);
        String fileId = body.optString("file_id");
        // Playback starts on the UI thread, and the lambda's result is returned.
        return activity.ui(() -> activity.playbackLaunch.begin(fileId, token));
      }
      case "/api/local/select-folder":
      case "/api/local/network": {
        // Both routes require an admin profile from /api/me whose stored token equals the caller's
        // token.
        JSONObject me = app.api.require("/api/me", token);
        JSONObject profile = me.getJSONObject("profile");
        if (!profile.optBoolean("is_admin")) throw new IOException("Nur Administratoren können NAS-Anmeldungen verwalten.");
        String profileId = profile.getString("id");
        if (!token.equals(app.authenticatedProfiles.get(profileId)))
          throw new IOException("Bitte dein Profil erneut anmelden.");
        if (path.equals("/api/local/select-folder")) return activity.selectNetworkPath(body.optString("initial_path"));
        app.nas.refresh();
        // The inventory configuration is fetched with an empty token. An empty source id leads to
        // the chooser, and an empty choice means the user cancelled.
        JSONArray sources = app.api.require("/api/device/inventory-config", "").getJSONArray("sources");
        String source = body.optString("source_id");
        if (source.isEmpty()) source = activity.chooseNetworkSource(sources, profileId);
        if (source.isEmpty()) return Json.object("ok", true, "cancelled", true);
        for (int i = 0; i < sources.length(); i++) {
          JSONObject candidate = sources.getJSONObject(i);
          if (source.equals(candidate.getString("id"))) {
            String network;
            try {
              // The UNC path comes from sourcePath; an IllegalArgumentException falls back to the
              // source's windows_path field.
              network = app.sourcePath(candidate, profileId).unc();
            } catch (IllegalArgumentException ignored) {
              network = candidate.optString("windows_path");
            }
            return activity.networkDialog(network, source,
                profileId, profile.optString("name"));
          }
        }
        // Reached when no source in the list has the chosen id.
        throw new IOException("Diese Medienquelle ist nicht verfügbar.");
      }
      case "/api/local/quit":
        activity.runOnUiThread(activity::finish);
        return Json.ok();
      case "/api/local/audio-settings":
      case "/api/local/audio-test": {
        // Both actions accept only a POST with an empty body.
        if (!method.equals("POST") || body.length() != 0)
          throw new IOException("Ungültige Audio-Anfrage.");
        // The device access is checked again on the main thread right before the side effect.
        DeviceAccess access = deviceAccess(token);
        return activity.ui(() -> {
          synchronized (app.householdLock) {
            checkDeviceAccess(access);
            if (path.equals("/api/local/audio-settings")) {
              try { activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS)); }
              catch (Exception ignored) { return Json.error("Die Android-Toneinstellungen konnten nicht geöffnet werden."); }
              return Json.ok();
            }
            ToneGenerator generator = null;
            try {
              // A beep at volume 70 for 600 ms. The generator is released 900 ms later on the main
              // looper, after the tone ends, or at once on failure. A false return from startTone
              // is treated as a failure.
              generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
              if (!generator.startTone(ToneGenerator.TONE_PROP_BEEP, 600)) throw new IOException();
              new Handler(Looper.getMainLooper()).postDelayed(generator::release, 900);
              return Json.object("ok", true, "test_ok", true, "message", "Testton über den aktuellen Android-Ausgang gestartet.");
            } catch (Exception ignored) {
              if (generator != null) generator.release();
              return Json.error("Der Testton konnte nicht gestartet werden.");
            }
          }
        });
      }
      case "/api/local/update":
        // Update requests are passed to the activity's update handler unchanged.
        return activity.updates.request(body);
      case "/api/local/player-test":
      case "/api/local/player-setup":
      case "/api/local/player-configure":
        // The player routes always answer with the same fixed ready state.
        return Json.object("ok", true, "found", true, "bundled", true,
            "player_version", "Android · VLC 3.7.6",
            "message", "Der integrierte Sofaklub Player ist bereit.");
      case "/api/local/player-install-help":
        activity.runOnUiThread(() -> activity.openExternal(Uri.parse("https://www.sofaklub.example/download")));
        return Json.ok();
      case "/api/local/autoplay": {
        String action = body.optString("action");
        // Only the action continue counts as yes; nothing happens when no player exists.
        return activity.ui(() -> { if (activity.player != null) activity.player.autoplayChoice(action.equals("continue")); return Json.ok(); });
      }
      // An unknown local path gets an error response rather than an exception.
      default: return Json.error("Diese Funktion ist nicht verfügbar: " + path);
    }
  }

  /**
   * A network call to /api/me; a missing profile object makes getJSONObject throw.
   */
  void requireAdmin(String token) throws Exception {
    if (!app.api.require("/api/me", token).getJSONObject("profile").optBoolean("is_admin"))
      throw new IOException("Nur für Administratoren.");
  }

  /**
   * Snapshots the caller's token with the active profile and generation, validates it at once, and
   * returns it so the caller can check it again under the lock.
   */
  private DeviceAccess deviceAccess(String callerToken) throws IOException {
    DeviceAccess access = new DeviceAccess(callerToken, app.activeProfile, app.householdGeneration);
    checkDeviceAccess(access);
    return access;
  }

  /**
   * Fails while the household is changing, when the generation differs, when the token or profile
   * is empty or no longer active, or when the token is not the one stored for that profile.
   */
  private void checkDeviceAccess(DeviceAccess access) throws IOException {
    if (app.householdChanging || access.generation() != app.householdGeneration
        || access.token().isEmpty() || access.profile().isEmpty()
        || !access.token().equals(app.activeToken)
        || !access.profile().equals(app.activeProfile)
        || !access.token().equals(app.authenticatedProfiles.get(access.profile())))
      throw new IOException("Bitte dein Profil erneut öffnen.");
  }

  /**
   * Only the three listed strings pass; null and non-string values throw.
   */
  private static String audioMode(Object value) throws IOException {
    if (value instanceof String && Set.of("auto", "pcm", "passthrough").contains((String) value))
      return (String) value;
    throw new IOException("Ungültiger Audio-Modus.");
  }

  /**
   * The stored audio_mode is checked again, so an invalid stored value makes this method throw.
   */
  private JSONObject deviceAudio() throws Exception {
    JSONObject base = config();
    return Json.object("ok", true,
        "audio_mode", audioMode(base.get("audio_mode")),
        "audio_device", base.getJSONObject("audio_device"));
  }

  /**
   * The label becomes the product name of the last output device that is a sink, or the default
   * label when there is none. All other fields are fixed except audio_mode, which defaults to
   * auto.
   */
  JSONObject config() {
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    String label = "Android-Audioausgang";
    for (AudioDeviceInfo output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
      if (output.isSink()) label = output.getProductName().toString();
    return Json.object("ok", true, "version", "1.0.82", "platform", "android",
        "server_url", "https://www.sofaklub.example", "window_mode", "fullscreen", "player_detected", true,
        "player_version", "Android · VLC 3.7.6",
        "audio_mode", app.store.get("audio_mode", "auto"), "audio_bitstream_codecs", new JSONArray(),
        "audio_effective_mode", "auto", "audio_device", Json.object("available", true, "name", label),
        "audio_recommendation", "Android und der angeschlossene Ausgang bestimmen die verfügbaren Tonformate.",
        "player_configured", true, "player_config_message", "Wiedergabeeinstellungen gespeichert.",
        "message", "Testton wurde ausgegeben.");
  }

  private record DeviceAccess(String token, String profile, long generation) { }

  /** Phases of a library cache request; all values are milliseconds. */
  static record LibraryTiming(
      double accessMs, double projectionMs, double persistenceMs,
      double totalMs) { }

  static record LoginTiming(
      double routeMs, double guardMs, double offlineMs, double sessionMs) { }

  /**
   * keysMs covers the /api/me or ui-sort-keys fetch; storeMs covers the locked PrivateSorts work.
   */
  static record SortTiming(double keysMs, double storeMs) { }
}
