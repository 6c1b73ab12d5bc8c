/*
 * Reads technical media facts (duration, video, audio and subtitle tracks) for library files kept
 * on a NAS, and either repairs them in the background or runs them as manual admin jobs. A source
 * scan and a manual request both pass an Adapter to MetadataRefresh or MetadataBatch, and those
 * call back into it to re-read the server record, resolve the source, open the file over SMB and
 * post the result. A successful open returns a lease whose stamp reads file identity and whose
 * analyse runs the libVLC probe chain on a media-server URI for the leased path. Nearly every step
 * first runs checkAccess, directly or through playbackPriority, so work stops once the owner's
 * token or profile generation changes, the session goes offline or a child profile becomes active.
 * The instance keeps a short-lived library cache and retry bookkeeping that are shared between
 * scans.
 */
package de.brirolio.app;

import android.content.Context;
import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;

final class MetadataProbe {
  /**
   * scan must claim a retry under the key token:generation before it probes a file, and a refused
   * claim skips that file.
   */
  final MediaMetadata.Retries retries = new MediaMetadata.Retries();
  /**
   * Holds the manual jobs started through request; its busy state also makes automatic work give
   * way in checkAccess.
   */
  final FileCheckJobs jobs;
  /**
   * Valid only together with libraryOwner and libraryAt: library() reuses it for the same
   * token:generation key for at most 30 seconds.
   */
  private JSONArray libraryCache;
final BrirolioApp app;
  /**
   * Every key built by library() contains ':', so this empty start value never matches and the
   * first call always loads.
   */
  private String libraryOwner = "";
  /**
   * System.nanoTime() reading taken after the last load finished; it is only used for differences,
   * never as wall time.
   */
  private long libraryAt;

  MetadataProbe(BrirolioApp app) {
    this.app = app;
    jobs = new FileCheckJobs(app.metadataWorker, "Die Mediendaten konnten nicht aktualisiert werden. Bitte Verbindung und Verwaltungsprofil prüfen und erneut versuchen.");
  }

  /**
   * Dropping the cache means a later library() call reloads from the server instead of serving
   * stale items.
   */
  void close() {
    jobs.close();
    libraryCache = null;
  }

  /**
   * Returns the cached item array itself, not a copy, so changes a caller makes are seen by later
   * callers within the same 30-second window. Example: a call 10 s after a load with the same key
   * reuses it, while a call 31 s after, or one with a new generation, reloads.
   */
  JSONArray library(FileCheckJobs.Owner owner) throws Exception {
    var key = owner.token() + ':' + owner.generation();
    var now = System.nanoTime();
    if (libraryCache == null || !libraryOwner.equals(key)
        || now - libraryAt > TimeUnit.SECONDS.toNanos(30)) {
      var loaded = app.api.require("/api/library", owner.token()).getJSONArray("items");
      // The access check runs after the network call and before the cache is written, so a load
      // that ends after the owner lost access throws instead of filling the cache.
      check(owner, false, null);
      libraryCache = loaded;
      libraryOwner = key;
      libraryAt = System.nanoTime();
    }
    return libraryCache;
  }

  void check(FileCheckJobs.Owner owner, boolean manual, FileCheckJobs.Progress progress)
      throws IOException {
    // checkAccess itself is passed to app.playbackPriority.awaitIdle rather than called directly,
    // so the access rules are checked under the playback priority's control.
    app.playbackPriority.awaitIdle(() -> checkAccess(owner, manual, progress));
  }

  void checkAccess(FileCheckJobs.Owner owner, boolean manual, FileCheckJobs.Progress progress)
      throws IOException {
    // Cancellation is tested first, so a cancelled job reports its cancellation rather than an
    // access error.
    if (progress != null) {
      progress.checkCancelled();
    }
    // Work is refused when the owner's token is no longer the active one, when its profile and
    // generation are no longer allowed to scan, when the session is offline, or when the active
    // profile is a child profile.
    if (!owner.token().equals(app.activeToken) || !app.scanIdentityAllowed(owner.profile(), owner.generation())
        || app.offlineSession || app.activeProfileData.optBoolean("is_child")) {
      throw new IOException("Bitte das Verwaltungsprofil online öffnen und die Wiedergabe beenden.");
    }
    // Only automatic work gives way to a busy manual job queue or library check; manual runs skip
    // this test.
    if (!manual && (jobs.busy() || app.libraryCheck.busy())) {
      throw new IOException("Manuelle Prüfung hat Vorrang.");
    }
  }

  static String encode(String id) throws UnsupportedEncodingException {
    // Uses form encoding, so for example "a b/c" becomes "a+b%2Fc" in the query string.
    return URLEncoder.encode(id, "UTF-8");
  }

  JSONObject item(String id, FileCheckJobs.Owner owner) throws Exception {
    return app.api.require("/api/library/item?item_id=" + encode(id), owner.token()).getJSONObject("item");
  }

  Adapter adapter(FileCheckJobs.Owner owner, boolean manual, FileCheckJobs.Progress progress) {
    return new Adapter(owner, manual, progress);
  }

  static String openFailure(Exception error) {
    // The status is matched by its name text; String.valueOf turns a null status into "null",
    // which falls through to the generic message, as does every non-SMB exception.
    if (error instanceof SMBApiException api) {
      var status = String.valueOf(api.getStatus());
      if (status.contains("SHARING_VIOLATION")) {
        return "Die Datei ist durch einen anderen Zugriff gesperrt. Bitte nach dessen Abschluss erneut versuchen.";
      }
      if (status.contains("ACCESS_DENIED")) {
        return "Die Datei darf nicht gelesen werden. Bitte die NAS-Leserechte prüfen.";
      }
      if (status.contains("OBJECT_NAME_NOT_FOUND") || status.contains("OBJECT_PATH_NOT_FOUND")) {
        return "Die Datei wurde am gespeicherten Ort nicht gefunden. Bitte die Dateizuordnung prüfen.";
      }
    }
    return "Die Datei konnte nicht geöffnet werden. Bitte Verbindung, Dateizuordnung und Leserechte prüfen.";
  }

  static JSONObject parse(Context context, String mediaUri, Cancellation cancellation) throws Exception {
    // Without a read status there is no read-failure abort and no request or byte counters in the
    // diagnostic.
    return parse(context, mediaUri, cancellation, null);
  }

  /** Probes with the standard parser, then the avformat demuxer, then the native supplement. */
  static JSONObject parse(
      Context context,
      String mediaUri,
      Cancellation cancellation,
      MediaServer.ReadStatus readStatus)
      throws Exception {
    // A fresh LibVLC instance serves all attempts of this call and is released in the finally
    // block even when a MetadataFailure is thrown.
    var library = new LibVLC(context, new ArrayList<>(List.of("--no-video-title-show")));
    try {
      // One 32-second deadline covers all stages; the standard attempt asks libVLC for up to 30 s,
      // which leaves room for later stages only if it finishes early.
      var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(32);
      var attempt = attempt(library, mediaUri, cancellation, readStatus, "standard", deadline, 30_000);
      var attempts = new JSONArray().put(attempt.diagnostic());
      var result = attempt.metadata();
      var authoritative = attempt;
      // The avformat retry runs only when the standard parse reached the done status but left
      // facts missing; a standard parse that timed out is not retried with avformat.
      if (attempt.done() && !MediaMetadata.complete(result)
          && (readStatus == null || !readStatus.failed) && System.nanoTime() < deadline) {
        cancellation.check();
        authoritative = attempt(library, mediaUri, cancellation, readStatus, "avformat", deadline, 15_000);
        attempts.put(authoritative.diagnostic());
        if (authoritative.done()) {
          result = MediaMetadata.supplement(result, authoritative.metadata());
        }
      }
      // The native supplement runs whenever facts are still missing, whether or not avformat ran,
      // and is told to look for a duration when the merged result has no positive duration_ms.
      if (!MediaMetadata.complete(result)
          && (readStatus == null || !readStatus.failed) && System.nanoTime() < deadline) {
        var native_ = NativeMetadataSupplement.read(
            mediaUri,
            cancellation,
            deadline,
            !MediaMetadata.positive(result.opt("duration_ms")));
        attempts.put(native_.diagnostic());
        result = MediaMetadata.supplement(result, native_.facts());
      }
      cancellation.check();
      // The standard attempt's diagnostic is copied through a JSON round trip so adding attempts
      // and facts does not change the object already stored in the attempts array.
      var diagnostic = Json.parse(attempt.diagnostic().toString());
      diagnostic.put("attempts", attempts).put("facts", result);
      if (readStatus != null) {
        diagnostic.put("requests", readStatus.requests.get())
            .put("range_requests", readStatus.ranges.get())
            .put("bytes_read", readStatus.bytesRead.get())
            .put("read_failed", readStatus.failed);
      }
      // A read failure wins over any result: even fully complete facts are rejected when the NAS
      // read failed during analysis.
      if (readStatus != null && readStatus.failed) {
        throw new MetadataFailure("unavailable",
            "Die Datei konnte während der Analyse nicht zuverlässig vom NAS gelesen werden. "
                + "Bitte Verbindung und Leserechte prüfen.", diagnostic);
      }
      if (!MediaMetadata.complete(result)) {
        // If avformat never ran, authoritative is the same object as attempt, so this branch means
        // the standard parse did not finish, as after a 30 s timeout, and the generic retry
        // message is used instead of naming missing facts.
        if (!attempt.done() && !authoritative.done()) {
          throw new MetadataFailure("incomplete",
              "Die Analyse konnte nicht abgeschlossen werden. Bitte erneut versuchen.", diagnostic);
        }
        throw new MetadataFailure("incomplete", MediaMetadata.incompleteMessage(result), diagnostic);
      }
      // When the standard parse was incomplete but the avformat parse finished with a video track
      // and a positive duration, its duration replaces whatever the merge produced. Example:
      // standard reports 0 ms, avformat reports 5400000 ms, so the returned duration_ms is
      // 5400000.
      if (!MediaMetadata.complete(attempt.metadata()) && authoritative != attempt
          && authoritative.done()
          && MediaMetadata.video(authoritative.metadata().optJSONObject("video"))
          && MediaMetadata.positive(authoritative.metadata().opt("duration_ms"))) {
        result.put("duration_ms", authoritative.metadata().get("duration_ms"));
      }
      return result;
    } finally {
      library.release();
    }
  }

  /**
   * Runs one libVLC parse and snapshots the read counters first, so the diagnostic reports only
   * the requests and bytes used by this attempt.
   */
  private static ProbeAttempt attempt(
      LibVLC library,
      String mediaUri,
      Cancellation cancellation,
      MediaServer.ReadStatus status,
      String demux,
      long deadline,
      int requestedTimeoutMs)
      throws Exception {
    cancellation.check();
    var media = new Media(library, Uri.parse(mediaUri));
    var startedAt = System.nanoTime();
    var startedBytes = status == null ? 0L : status.bytesRead.get();
    var startedRequests = status == null ? 0 : status.requests.get();
    var startedRanges = status == null ? 0 : status.ranges.get();
    try {
      if (demux.equals("avformat")) {
        media.addOption(":demux=avformat");
      }
      var finished = new CountDownLatch(1);
      var finalStatus = new AtomicInteger();
      // Only the parsed-changed event is handled; it records the final parse status and releases
      // the waiting loop.
      media.setEventListener(event -> {
        // 3: parsed-changed event
        if (event.type == 3) {
          finalStatus.set(event.getParsedStatus());
          finished.countDown();
        }
      });
      // The libVLC timeout is the requested time capped by what is left of the deadline, and never
      // below 1 ms. Example: 15000 requested with 4.2 s left gives 4200; a deadline already passed
      // gives 1.
      var timeoutMs = (int) Math.max(1, Math.min(
          requestedTimeoutMs,
          TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
      // Waiting stops one second after the libVLC timeout, so a late status event can still
      // arrive, but never after the overall deadline.
      var waitUntil = Math.min(
          deadline,
          System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs + 1_000L));
      // When parseAsync refuses the request, the loop is skipped and the status stays 0, so the
      // attempt never counts as done.
      if (media.parseAsync(1, timeoutMs)) {
        // Polling every 100 ms lets cancellation throw and a failed read or passed wait limit end
        // the wait without waiting for libVLC.
        while (!finished.await(100, TimeUnit.MILLISECONDS)) {
          cancellation.check();
          if (status != null && status.failed) {
            break;
          }
          if (System.nanoTime() >= waitUntil) {
            break;
          }
        }
      }
      cancellation.check();
      var diagnostic = diagnostic(media, finalStatus.get(), status);
      diagnostic.put("method", demux)
          .put("elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt));
      if (status != null) {
        diagnostic.put("requests", status.requests.get() - startedRequests)
            .put("range_requests", status.ranges.get() - startedRanges)
            .put("bytes_read", status.bytesRead.get() - startedBytes);
      }
      // Tracks are described even when the parse did not finish, so a timed-out attempt can still
      // contribute partial facts.
      return new ProbeAttempt(finalStatus.get(), describe(media), diagnostic);
    } finally {
      // Both steps are in finally, so the listener is detached and the media released on timeouts
      // and exceptions too.
      media.setEventListener(null);
      media.release();
    }
  }

  /**
   * Counts tracks by kind without reading their details; tracks of other kinds or null entries are
   * counted nowhere, and a negative duration is reported as 0.
   */
  static JSONObject diagnostic(IMedia media, int finalStatus, MediaServer.ReadStatus status) {
    var videoTracks = 0;
    var audioTracks = 0;
    var subtitleTracks = 0;
    for (var index = 0; index < media.getTrackCount(); ++index) {
      var track = media.getTrack(index);
      if (track instanceof IMedia.VideoTrack) {
        videoTracks++;
      } else if (track instanceof IMedia.AudioTrack) {
        audioTracks++;
      } else if (track instanceof IMedia.SubtitleTrack) {
        subtitleTracks++;
      }
    }
    return Json.object(
        "parser_status", finalStatus,
        "duration_ms", Math.max(0L, media.getDuration()),
        "video_tracks", videoTracks,
        "audio_tracks", audioTracks,
        "subtitle_tracks", subtitleTracks,
        "requests", status == null ? 0 : status.requests.get(),
        "range_requests", status == null ? 0 : status.ranges.get(),
        "bytes_read", status == null ? 0L : status.bytesRead.get(),
        "read_failed", status != null && status.failed);
  }

  private record ProbeAttempt(int status, JSONObject metadata, JSONObject diagnostic) {
    /**
     * Only parsed status 4 counts; the 0 left when no event arrived and every other status do not.
     */
    boolean done() {
      // 4: parsed status "done"
      return status == 4;
    }
  }

  /**
   * Background repair for one source after a scan: every exception, including an access check that
   * fails because a manual job started, silently ends or skips the work.
   */
  void scan(JSONObject target, JSONArray files, String profile, long generation) {
    var owner = new FileCheckJobs.Owner(app.activeToken, profile, generation);
    try {
      check(owner, false, null);
      var items = library(owner);
      var known = new HashMap<String, JSONObject>();
      for (var i = 0; i < items.length(); ++i) {
        var entries = items.getJSONObject(i).getJSONArray("files");
        for (var j = 0; j < entries.length(); ++j) {
          var entry = entries.getJSONObject(j);
          if (entry.optString("source_id").equals(target.optString("id"))) {
            // Paths are matched case-insensitively by lowering them with Locale.ROOT; when two
            // server entries differ only in case, the later one wins.
            known.put(entry.getString("relative_path").toLowerCase(Locale.ROOT), entry);
          }
        }
      }
      var probed = 0;
      // Only files that pass needsProbe and win a retry claim count toward the limit of 20;
      // skipped files do not use it up.
      for (var i = 0; i < files.length() && probed < 20; ++i) {
        // Checking before every file lets a newly started manual job or an owner change abort the
        // loop through the outer catch.
        check(owner, false, null);
        var discovered = files.getJSONObject(i);
        var local = known.get(discovered.getString("relative_path").toLowerCase(Locale.ROOT));
        // A source scan probes at most 20 files automatically.
        if (local != null && needsProbe(target, discovered, local)
            && retries.claim(owner.token() + ':' + generation, local, System.currentTimeMillis())) {
          probed++;
          try {
            MetadataRefresh.run(local, adapter(owner, false, null));
          } catch (Exception ignored) {
            // A failed file does not stop the remaining probes.
          }
        }
      }
    } catch (Exception ignored) {
      // Background metadata repair failures are ignored.
    }
  }

  /**
   * Entry for manual checks: scope must be "item" with an item_id of 1 to 80 characters, or
   * "movies" with no item_id at all; anything else is refused before a job is queued.
   */
  JSONObject request(JSONObject body, FileCheckJobs.Owner owner) throws Exception {
    checkAccess(owner, true, null);
    // A request without a check_id must find playback idle right away instead of waiting for it.
    if (body.optString("check_id").isEmpty()) {
      app.playbackPriority.requireIdle();
    }
    var itemScope = "item".equals(body.optString("scope"))
        ? body.optString("item_id")
        : null;
    if (itemScope != null && (itemScope.isEmpty() || itemScope.length() > 80)) {
      throw new IOException("Bitte einen Film oder eine Serie auswählen.");
    }
    if (itemScope == null
        && (!"movies".equals(body.optString("scope")) || body.has("item_id"))) {
      throw new IOException("Bitte die Mediendatenprüfung in der Bibliotheksverwaltung starten.");
    }
    // Jobs are keyed as "movies" or "item:<id>", so each item scope gets its own key, separate
    // from the movies scope.
    return jobs.request(
        owner,
        body,
        itemScope == null ? "movies" : "item:" + itemScope,
        progress -> {
          check(owner, true, progress);
          // Admin rights are re-read from the server inside the job, because they can change
          // between the request and the job's start.
          var me = app.api.require("/api/me", owner.token()).getJSONObject("profile");
          if (!me.optBoolean("is_admin") || me.optBoolean("is_child")) {
            throw new IOException("Nur für Administratoren.");
          }
          var worker = adapter(owner, true, progress);
          var sources = app.api.require("/api/device/inventory-config", "").getJSONArray("sources");
          app.nas.refresh();
          check(owner, true, progress);
          // Source connections are resolved once per job, and the refresh of current files below
          // uses this snapshot instead of calling source() for each file.
          var connections = new HashMap<String, JSONObject>();
          for (var index = 0; index < sources.length(); ++index) {
            var source = sources.getJSONObject(index);
            connections.put(source.getString("id"), Json.object(
                "id", source.getString("id"),
                "windows_path", source.getString("windows_path"),
                "connection", app.nas.connection(source)));
          }
          return MetadataBatch.run(new MetadataBatch.Gateway() {
            @Override
            public void check() throws Exception {
              MetadataProbe.this.check(owner, true, progress);
            }

            @Override
            public JSONArray library() throws Exception {
              check();
              // In item scope the batch sees a one-element library, and a reply whose id differs
              // from the requested one means the title is gone.
              if (itemScope != null) {
                var selected = item(itemScope, owner);
                if (!itemScope.equals(selected.optString("id"))) {
                  throw new IOException("Dieser Titel ist nicht mehr verfügbar.");
                }
                return new JSONArray().put(selected);
              }
              return app.api.require("/api/library", owner.token()).getJSONArray("items");
            }

            @Override
            public String refresh(JSONObject file) throws Exception {
              // Files whose stored facts are already current are not reprobed; they are only
              // checked against the NAS size and mtime and reported as "current".
              if (MediaMetadata.current(file)) {
                var source = connections.get(file.getString("source_id"));
                if (source == null) {
                  throw new MetadataFailure("unavailable", "Die Medienquelle ist nicht mehr vorhanden.");
                }
                worker.validateCurrent(file, source);
                return "current";
              }
              return MetadataRefresh.run(file, worker);
            }
          }, progress, itemScope != null);
        });
  }

  /**
   * A local entry is probed when the discovered file is not the same physical file or its stored
   * facts are not current; a file unknown to the server is never probed.
   */
  static boolean needsProbe(JSONObject source, JSONObject discovered, JSONObject local) {
    if (local == null) {
      return false;
    }
    var samePhysicalFile = MediaMetadata.same(local, discovered);
    return !samePhysicalFile || !MediaMetadata.current(local);
  }

  /**
   * Builds the fact object from the media's tracks; when there are several video tracks,
   * MediaMetadata.selectVideo decides which one is kept.
   */
  static JSONObject describe(IMedia media) {
    var probe = Json.object("probe_engine", "libvlc-android", "duration_ms",
        Math.max(0L, media.getDuration()));
    var audios = new JSONArray();
    var subtitles = new JSONArray();
    for (var index = 0; index < media.getTrackCount(); ++index) {
      var track = media.getTrack(index);
      if (track == null) {
        continue;
      }
      try {
        if (track instanceof IMedia.VideoTrack video) {
          probe.put("video", MediaMetadata.selectVideo(probe.optJSONObject("video"), Json.object(
              "codec", track.codec, "width", video.width, "height", video.height,
              "profile", track.profile, "bitrate", track.bitrate,
              "frame_rate", video.frameRateDen > 0
                  ? (double) video.frameRateNum / video.frameRateDen
                  : 0.0)));
        }
        if (track instanceof IMedia.AudioTrack audio) {
          audios.put(Json.object("codec", track.codec, "channels", audio.channels,
              "sample_rate", audio.rate, "bitrate", track.bitrate, "profile", track.profile,
              "language", track.language == null ? "und" : track.language,
              "title", track.description == null ? "" : track.description));
        }
      } catch (JSONException ignored) {
        // The track is left out of the probe.
      }
      // A subtitle counts as forced when its title contains "forced" or "erzwungen" in any case,
      // so "English (Forced)" gives true.
      if (track instanceof IMedia.SubtitleTrack) {
        var title = track.description == null ? "" : track.description;
        subtitles.put(Json.object("format", track.codec,
            "language", track.language == null ? "und" : track.language,
            "title", title,
            "forced", title.toLowerCase(Locale.ROOT).matches(".*(forced|erzwungen).*")));
      }
    }
    try {
      probe.put("audio_tracks", audios).put("subtitle_tracks", subtitles);
    } catch (JSONException ignored) {
      // Track lists stay absent.
    }
    // The version marker is added only to complete facts.
    if (MediaMetadata.complete(probe)) {
      try {
        probe.put("technical_probe_version", 1);
      } catch (JSONException ignored) {
        // Cannot fail for a constant key and value.
      }
    }
    return probe;
  }

  /**
   * Implementations abort work by throwing; parse calls it between stages and while waiting.
   */
  interface Cancellation {
    void check() throws Exception;
  }

  /**
   * Gateway bound to one owner and one mode (manual or automatic); leased and leaseRevision are
   * set by open and change how check behaves until the lease is closed.
   */
  final class Adapter implements MetadataRefresh.Gateway {
    final FileCheckJobs.Owner owner;
    final boolean manual;
    final FileCheckJobs.Progress progress;
    // Playback revision taken before the leased file is opened.
    long leaseRevision;
    boolean leased;

    Adapter(FileCheckJobs.Owner owner, boolean manual, FileCheckJobs.Progress progress) {
      this.owner = owner;
      this.manual = manual;
      this.progress = progress;
    }

    @Override
    public void check() throws Exception {
      if (leased) {
        // While a file is leased, only a change of the playback revision interrupts.
        app.playbackPriority.requireIdle(leaseRevision);
        // The access rules still apply while leased, but without going through awaitIdle.
        checkAccess(owner, manual, progress);
      } else {
        MetadataProbe.this.check(owner, manual, progress);
      }
    }

    @Override
    public JSONObject file(JSONObject discovered) throws Exception {
      check();
      var refreshed = item(discovered.getString("item_id"), owner);
      var files = refreshed.getJSONArray("files");
      check();
      for (var index = 0; index < files.length(); ++index) {
        if (files.getJSONObject(index).getString("id").equals(discovered.getString("id"))) {
          return files.getJSONObject(index);
        }
      }
      throw new IOException("Die Datei ist nicht mehr diesem Titel zugeordnet.");
    }

    @Override
    public JSONObject source(String id) throws Exception {
      check();
      var sources = app.api.require("/api/device/inventory-config", "").getJSONArray("sources");
      app.nas.refresh();
      check();
      for (var index = 0; index < sources.length(); ++index) {
        if (sources.getJSONObject(index).getString("id").equals(id)) {
          return Json.object(
              "id", id,
              "windows_path", sources.getJSONObject(index).getString("windows_path"),
              "connection", app.nas.connection(sources.getJSONObject(index)));
        }
      }
      throw new IOException("Die Medienquelle ist nicht mehr vorhanden.");
    }

    @Override
    public void validateCurrent(JSONObject discovered) throws Exception {
      var target = source(discovered.getString("source_id"));
      validateCurrent(discovered, target);
      JSONObject server = file(discovered);
      MetadataRefresh.identity(discovered, server);
      if (!MediaMetadata.current(server)) {
        throw new MetadataFailure("incomplete",
            "Die gespeicherten Angaben haben sich während der Prüfung geändert. Bitte erneut prüfen.");
      }
    }

    /**
     * Compares size and last-write time in seconds with fractions, for example 1700000000123 ms
     * becomes 1700000000.123; any open or stat error becomes an unavailable failure with an
     * openFailure message.
     */
    void validateCurrent(JSONObject discovered, JSONObject target) throws Exception {
      check();
      var binding = app.nas.target(target);
      var child = binding.path().child(discovered.getString("relative_path"));
      JSONObject current;
      try (var file = app.smb.open(child, binding.scope())) {
        var information = file.share.getFileInformation(child.path);
        current = Json.object(
            "size", information.getStandardInformation().getEndOfFile(),
            "mtime", information.getBasicInformation().getLastWriteTime()
                .toEpochMillis() / 1000.0);
      } catch (Exception error) {
        throw new MetadataFailure("unavailable", openFailure(error));
      }
      check();
      if (!MediaMetadata.same(discovered, current)) {
        throw new MetadataFailure("incomplete",
            "Die Datei wurde verändert. Bitte zuerst die Bibliothek aktualisieren und danach die Mediendaten erneut prüfen.");
      }
    }

    @Override
    public MetadataRefresh.Lease open(JSONObject target, JSONObject discovered) throws Exception {
      check();
      var binding = app.nas.target(target);
      var child = binding.path().child(discovered.getString("relative_path"));
      leaseRevision = app.playbackPriority.revision();
      app.playbackPriority.requireIdle(leaseRevision);
      var connection = app.smb.open(child, binding.scope());
      File file;
      // FILE_SHARE_READ lets other clients open the file for reading only while the handle stays
      // open.
      try {
        // Read-only handle that shares only reading, held for the whole analysis.
        file = connection.share.openFile(child.path,
            EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_ATTRIBUTES),
            EnumSet.noneOf(FileAttributes.class),
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_OPEN,
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
      } catch (Exception error) {
        // On failure the connection is closed and playback is checked again before the open error
        // is reported.
        connection.close();
        app.playbackPriority.requireIdle(leaseRevision);
        throw new MetadataFailure("unavailable", openFailure(error));
      }
      // leased is set only after the handle exists; from here the connection belongs to the
      // returned lease, whose close releases it.
      leased = true;
      return new MetadataRefresh.Lease() {
        @Override
        public JSONObject stamp() throws Exception {
          Adapter.this.check();
          var information = file.getFileInformation();
          var timestamps = information.getBasicInformation();
          return Json.object(
              "size", information.getStandardInformation().getEndOfFile(),
              "mtime", timestamps.getLastWriteTime().toEpochMillis() / 1000.0,
              "write", timestamps.getLastWriteTime().toString(),
              "change", timestamps.getChangeTime().toString(),
              "created", timestamps.getCreationTime().toString());
        }

        @Override
        public JSONObject analyse() throws Exception {
          Adapter.this.check();
          // The read status ties media-server reads for this URI to the playback priority and
          // records failures that make parse reject the result.
          var read = new MediaServer.ReadStatus(app.playbackPriority);
          var mediaUri = app.media.register(child, binding.scope(), read);
          try {
            // The cancellation passed to parse admits further reads and re-applies the access
            // rules on every check.
            return parse(app, mediaUri, () -> {
              read.admit();
              checkAccess(owner, manual, progress);
            }, read);
          } finally {
            // The URI is revoked even when parsing throws, so it serves no reads after analyse
            // returns.
            app.media.revoke(mediaUri);
          }
        }

        @Override
        public void close() {
          // Nested finally blocks close the handle, then the connection, and clear leased even if
          // an earlier close throws.
          try {
            file.close();
          } finally {
            try {
              connection.close();
            } finally {
              leased = false;
            }
          }
        }
      };
    }

    @Override
    public JSONObject post(JSONObject target, JSONObject metadata) throws Exception {
      checkAccess(owner, manual, progress);
      var me = app.api.require("/api/me", owner.token()).getJSONObject("profile");
      if (!me.optBoolean("is_admin") || me.optBoolean("is_child")) {
        throw new IOException("Nur für Administratoren.");
      }
      checkAccess(owner, manual, progress);
      var response = app.api.post("/api/device/file-metadata", Json.object(
          "source_id", target.getString("id"),
          "files", new JSONArray().put(metadata)), owner.token());
      checkAccess(owner, manual, progress);
      return response;
    }
  }
}
