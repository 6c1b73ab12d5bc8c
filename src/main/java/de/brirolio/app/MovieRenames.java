/*
 * Runs a batch search that checks server-proposed movie renames against the files actually on each
 * media source, then lets the user confirm and commit the verified ones. request is the single
 * entry point: a start action creates a Run and hands search to the executor, while cancel, status
 * and confirm act on that same Run, and confirm hands re-verification and the commit to the
 * executor. search and confirm write progress into the Run's volatile fields, and the request
 * thread reads them through Run.snapshot. Server calls, directory listings and loop steps go
 * through a check that aborts on cancellation or when the owner's admin session is no longer
 * valid.
 */
package de.brirolio.app;

import com.hierynomus.protocol.transport.TransportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps at most one Run in run; request and close lock this object, while handoffs between the
 * request thread and a worker lock the Run itself.
 */
final class MovieRenames {
    /**
     * Wraps the server API, NAS connections and source access, so the run logic can also be driven
     * by another implementation through the second constructor.
     */
    interface Gateway {
        /**
         * Opens the source only to compare its current binding with expected, closing it again
         * afterwards; any difference, including a null current binding, fails with an IOException.
         */
        default void binding(JSONObject source, String expected) throws Exception {
            try (MovieRelocation.Source open = open(source);) {
                if (!expected.equals(open.binding()))
                    throw new IOException("Die NAS-Verbindung wurde geändert. Bitte erneut suchen.");
            }
        }

        void check(FileCheckJobs.Owner owner) throws Exception;

        void connections(FileCheckJobs.Owner owner) throws Exception;

        JSONObject get(String path, FileCheckJobs.Owner owner) throws Exception;

        MovieRelocation.Source open(JSONObject source) throws Exception;

        JSONObject post(
                String path,
                JSONObject body,
                FileCheckJobs.Owner owner) throws Exception;

        /**
         * Returning null makes search walk the source directory itself instead of using a prebuilt
         * snapshot.
         */
        default LibrarySourceSnapshot snapshot(JSONObject source) throws Exception {
            return null;
        }
    }

    /**
     * The latest run; it is replaced on each start unless the previous one is still working, and
     * it is kept after it ends so its status can still be read.
     */
    private Run run;
    private final Executor executor;
    private final Gateway gateway;

    MovieRenames(BrirolioApp app) {
        // Default gateway backed by the app; get and post surround each API call with session
        // checks, so a profile switch during a slow request still fails the step.
        this(new Gateway() {
            @Override
            public void check(FileCheckJobs.Owner owner) throws Exception {
                new MovieFileCheck(app).session(owner.token(), owner.generation());
                // Besides a valid session, the owner's profile must still be the active one and
                // must be an admin that is not a child profile.
                if (!owner.profile().equals(app.activeProfile)
                        || !app.activeAdmin || app.activeProfileData.optBoolean("is_child"))
                    throw new IOException("Bitte dein Verwaltungsprofil erneut anmelden.");
            }

            @Override
            public void connections(FileCheckJobs.Owner owner) throws Exception {
                // Checking on both sides of the NAS refresh catches a session change that happens
                // while the refresh runs.
                check(owner);
                app.nas.refresh();
                check(owner);
            }

            @Override
            public JSONObject get(String path, FileCheckJobs.Owner owner) throws Exception {
                check(owner);
                JSONObject result = MovieRelocation.apiResult(
                        app.api.get(path, owner.token()));
                check(owner);
                return result;
            }

            @Override
            public JSONObject post(
                    String path,
                    JSONObject body,
                    FileCheckJobs.Owner owner) throws Exception {
                check(owner);
                JSONObject result = MovieRelocation.apiResult(
                        app.api.post(path, body, owner.token()));
                check(owner);
                return result;
            }

            @Override
            public MovieRelocation.Source open(JSONObject source) throws Exception {
                return MovieRelocation.openSource(app, source);
            }

        }, app.requests);
    }

    MovieRenames(Gateway gateway, Executor executor) {
        this.gateway = gateway;
        this.executor = executor;
    }

    /**
     * Marks the current run cancelled unless it has started committing, so a commit already sent
     * is never reported as cancelled; workers notice the flag at their next check.
     */
    synchronized void close() {
        Run active = run;
        if (active != null) synchronized (active) {
            if (!active.committing) active.cancelled = true;
        }
    }

    /**
     * Cancellation is tested before the gateway's session check, so a cancelled run stops with its
     * own message.
     */
    private void check(Run active) throws Exception {
        if (active.cancelled) throw new IOException("Sammelsuche abgebrochen.");
        gateway.check(active.owner);
    }

    /**
     * Worker body for a confirm action: repeats the file checks for the accepted entries right
     * before committing, because files may have changed since search. It posts verify, refreshes
     * connections, re-lists each source, rechecks every binding, and only then sends the commit
     * with the per-file facts it has just seen.
     */
    private void confirm(Run active) {
        try {
            try {
                check(active);
                gateway.post("/api/device/movie-renames/verify",
                        Json.object("batch_token", active.token), active.owner);
                gateway.connections(active.owner);
                JSONArray verified = new JSONArray();
                // Entries are regrouped by source in first-seen order, so each source is opened
                // only once.
                Map<String, List<JSONObject>> grouped = new LinkedHashMap<>(); for (int i = 0;
                        i < active.entries.length(); i++) {
                    JSONObject entry =
                            active.entries.getJSONObject(i);
                    grouped.computeIfAbsent(entry.getString("source_id"),
                            key -> new ArrayList<>()).add(entry);
                }
                for (Map.Entry<String, List<JSONObject>> group : grouped.entrySet()) {
                    check(active);
                    try (MovieRelocation.Source source =
                                 gateway.open(active.sources.get(group.getKey()))) {
                        // A binding that differs from the one recorded during search means the
                        // source now points elsewhere, so its paths cannot be compared.
                        if (!source.binding().equals(active.bindings.get(group.getKey()))) {
                            throw new IOException("Die NAS-Verbindung wurde geändert. Bitte erneut suchen.");
                        }
                        // Lists directories lazily through the open source and checks for
                        // cancellation around each listing.
                        RelocationFiles.Snapshot files = new RelocationFiles.Snapshot
                                (path -> {
                                    check(active);
                                    List<RelocationFiles.Entry> entries = source.directory()
                                            .list(path);
                                    check(active);
                                    return entries;
                                });
                        for (JSONObject entry : group.getValue()) {
                            check(active);
                            String oldPath = entry.getString("relative_path");
                            String target = entry.getString("target_path");
                            // The renamed-away file must be gone; finding it again means the old
                            // name exists once more.
                            RelocationFiles.Entry old = files.stat(source.root(), oldPath);
                            if (old != null) {
                                throw new IOException("Eine bisherige Datei ist wieder vorhanden. Bitte erneut suchen.");
                            }
                            RelocationFiles.Entry destination = files.stat(source.root(), target);
                            // The target must still exist with exactly the size from the entry and
                            // the mtime recorded during search.
                            if (destination == null ||
                                    destination.size() != entry.getLong("size") ||
                                    Double.compare(destination.mtime(), entry.getDouble("mtime")) != 0) {
                                throw new IOException("Eine Zieldatei wurde geändert. Bitte erneut suchen.");
                            }
                            // Reads the target's facts directly as a second view next to the
                            // listing; a mismatch between the two views also aborts.
                            RelocationFiles.Entry facts = source.readable(target);
                            check(active);
                            if (facts.size() != destination.size() ||
                                    Double.compare(facts.mtime(), destination.mtime()) != 0)
                                throw new IOException("Eine Zieldatei wurde geändert. Bitte erneut suchen.");
                            // Each confirmed file is reported with the facts observed now, not the
                            // ones from search.
                            verified.put(Json.object("file_id", entry.getString("file_id"),
                                    "source_id", group.getKey(), "target_path", target,
                                    "old_status", "missing", "target_status", "present",
                                    "size", destination.size(), "mtime", destination.mtime()));
                            active.checked++;
                        }
                    }
                }
                // A final binding pass just before commit narrows the window in which a source
                // could be rebound after its files were checked.
                for (String sourceId : grouped.keySet()) {
                    check(active);
                    gateway.binding(active.sources.get(sourceId),
                            active.bindings.get(sourceId));
                }
                // Checking and setting committing under the Run's lock orders this step with
                // cancel: a cancel that takes the lock first makes check throw here, and one that
                // comes later sees committing and is ignored.
                synchronized (active) {
                    check(active);
                    active.committing = true;
                    active.phase = "Zuordnungen werden gespeichert …";
                }
                // Once committing is set, the commit decides the run: success stores the server
                // result and marks it complete.
                active.result = gateway.post("/api/device/movie-renames/commit",
                        Json.object("batch_token", active.token,
                                "confirmed", true, "verified", verified), active.owner);
                active.complete = true;
                active.phase = "Zuordnungen aktualisiert.";
            } catch (Exception exception) {
                String error = safe(exception);
                // A failed commit leaves the server state unknown, so the run is closed for good.
                if (active.committing) {
                    active.complete = true;
                    error = "Der Ausgang konnte nicht bestätigt werden. Bitte die Bibliothek neu laden und Dateien erneut prüfen, bevor du eine neue Sammelsuche startest.";
                } else if (active.cancelled) return;
                active.error = error;
            } finally {
                // Clearing committing lets a later cancel take effect again, and clearing working
                // lets request start a new run or show the outcome.
                active.committing = false;
                active.working = false;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Dispatches one client action after checking the caller's session. Actions other than start
     * must name the current run's id and come from its owner; confirm also needs confirmed set to
     * true.
     */
    synchronized JSONObject request(JSONObject body, FileCheckJobs.Owner owner) throws Exception {
        gateway.check(owner);
        String action = body.optString("action", "start");
        if (action.equals("start")) {
            // A run that is still working blocks a new start; a finished or failed run is simply
            // replaced.
            if (run != null && run.working)
                throw new IOException("Die vorherige Prüfung wird noch beendet. Bitte kurz warten.");
            Run started = new Run(owner);
            run = started;
            try {
                executor.execute(() -> search(started));
            } catch (RuntimeException exception) {
                started.working = false;
                started.error = "Sammelsuche konnte nicht gestartet werden.";
            }
            return started.snapshot();
        }
        Run active = run;
        // A missing run_id becomes an empty string and never matches, because id is a random UUID.
        if (active == null || !active.owner.equals(owner) ||
                !active.id.equals(body.optString("run_id")))
            throw new IOException("Diese Sammelsuche ist nicht mehr aktuell.");
        if (action.equals("cancel")) {
            synchronized (active) {
                if (!active.committing) active.cancelled = true;
            }
            return active.snapshot();
        }
        if (action.equals("status")) return active.snapshot();
        // Boolean.TRUE.equals accepts only a JSON boolean true, not the string "true" or the
        // number 1.
        if (!action.equals("confirm") || !Boolean.TRUE.equals(body.opt("confirmed")))
            throw new IOException("Bitte die angezeigten Umbenennungen bestätigen.");
        // Confirm is accepted once per run, and only for a finished search that found entries and
        // had no error.
        if (active.working || active.cancelled || active.complete || !active.error.isEmpty() ||
                active.entries.length() == 0)
            throw new IOException("Bitte die Sammelsuche erneut starten.");
        // working is set while this object's lock is still held, so a second confirm arriving
        // before the worker starts is rejected.
        active.working = true;
        active.phase = "Bestätigte Dateien werden erneut geprüft …";
        try {
            executor.execute(() -> confirm(active));
        } catch (RuntimeException exception) {
            active.working = false;
            active.error = "Die Bestätigung konnte nicht gestartet werden.";
        }
        return active.snapshot();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow
            (Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Passes an IOException message to the user only when it is not a transport failure, is not
     * null and does not mention the com.hierynomus package; every other case gets a generic hint.
     */
    private static String safe(Exception exception) {
        return exception instanceof IOException &&
                !(exception instanceof TransportException) &&
                exception.getMessage() != null &&
                !exception.getMessage().contains("com.hierynomus") ?
                exception.getMessage() :
                "Bitte Verbindung und Medienquellen prüfen.";
    }

    /**
     * Worker body for start: fetches the proposed renames with a batch token, groups them by
     * source, lists each source's files, and sorts every entry into entries for an exact match or
     * excluded with a reason. A failure inside one source only excludes that source's entries; a
     * failure outside that loop, or a cancellation, ends the run.
     */
    private void search(Run active) {
        try {
            check(active);
            JSONObject data = gateway.get("/api/device/movie-renames", active.owner);
            active.token = data.getString("batch_token");
            JSONArray attempts = data.getJSONArray("entries");
            JSONArray contexts = data.getJSONArray("sources");
            JSONArray rejected = data.getJSONArray("excluded");
            // Entries the server already excluded are carried over unchanged, ahead of those
            // excluded here.
            for (int i = 0; i < rejected.length(); i++) active.excluded.put(rejected.getJSONObject(i));
            Map<String, List<JSONObject>> grouped = new LinkedHashMap<>(); for (int i = 0;
                    i < attempts.length(); i++) {
                JSONObject entry = attempts.getJSONObject(i);
                grouped.computeIfAbsent(entry.getString("source_id"),
                        ignored -> new ArrayList<>()).add(entry);
            }
            for (int i = 0; i < contexts.length(); i++) {
                JSONObject source = contexts.getJSONObject(i);
                if (grouped.containsKey(source.getString("id"))) active.sources.put(source.getString("id"), source);
            }
            // Every source_id used by an entry needs a matching source record; duplicate ids in
            // sources count once, so a missing record makes the two sizes differ.
            if (active.sources.size() != grouped.size())
                throw new IOException("Eine Medienquelle ist nicht mehr verfügbar.");
            active.sourcesTotal = active.sources.size();
            // Connections are refreshed only when there is something to check.
            if (attempts.length() > 0) gateway.connections(active.owner);
            for (Map.Entry<String, List<JSONObject>> group : grouped.entrySet()) {
                check(active);
                JSONObject context = active.sources.get(group.getKey());
                active.phase = context.optString("name", "Medienquelle") + " wird geprüft …";
                JSONArray verified = new JSONArray();
                try {
                    // A snapshot lets the source be checked without walking it; without one, the
                    // source is opened and walked here.
                    LibrarySourceSnapshot fullSnapshot = gateway.snapshot(context);
                    Map<String, RelocationFiles.Entry> files;
                    String location;
                    String binding;
                    if (fullSnapshot != null) {
                        // A snapshot that is incomplete or does not match this source's settings
                        // fails this source only.
                        if (!fullSnapshot.complete() || !fullSnapshot.sameSource(context))
                            throw new IOException("Quelle nicht vollständig oder inzwischen geändert.");
                        files = fullSnapshot.entries;
                        location = fullSnapshot.location;
                        binding = fullSnapshot.binding;
                    } else try (MovieRelocation.Source source = gateway.open(context)) {
                        RelocationFiles.Snapshot snapshot = new RelocationFiles.Snapshot
                                (path -> {
                                    check(active);
                                    List<RelocationFiles.Entry> entries = source.directory().list(path);
                                    check(active);
                                    return entries;
                                });
                        snapshot.root(source.root());
                        files = new HashMap<>();
                        // The walk fills files with every entry under the root, keyed by
                        // lowercased relative path.
                        walk(active, snapshot, source.root(), "", 0, files);
                        location = source.location();
                        binding = source.binding();
                    }
                    active.bindings.put(group.getKey(), binding);
                    for (JSONObject entry : group.getValue()) {
                        check(active);
                        String oldPath = entry.getString("relative_path");
                        String target = entry.getString("target_path");
                        // The target path is lowercased before the lookup, matching how walk
                        // builds its keys.
                        RelocationFiles.Entry found = files.get(target.toLowerCase(Locale.ROOT));
                        String reason = "";
                        // The first matching reason wins: for example, if the old path is still
                        // listed, the entry is excluded as still present even when the target
                        // exists with the right size. A match also fails on a directory, a size of
                        // zero or less, or an mtime that is negative or not finite.
                        if (fullSnapshot != null && (!LibrarySourceSnapshot.covered(oldPath) ||
                                !LibrarySourceSnapshot.covered(target)))
                            reason = "Dieser Pfad ist von der Bibliotheksprüfung ausgenommen.";
                        else if (files.containsKey(oldPath.toLowerCase(Locale.ROOT)))
                            reason = "Die bisherige Datei ist weiterhin vorhanden.";
                        else if (found == null)
                            reason = "Keine genau passende Umbenennung gefunden.";
                        else if (found.directory() || found.size() != entry.getLong("size") ||
                                found.size() <= 0 || !Double.isFinite(found.mtime()) ||
                                found.mtime() < 0)
                            reason = "Dateigröße oder Dateiangaben stimmen nicht überein.";
                        // The entry is copied by reparsing, so the server's object stays as it
                        // was, and display paths are added for the user.
                        JSONObject enriched =
                                new JSONObject(entry.toString()).put("old_path",
                                                MovieRelocation.displayPath(location, oldPath))
                                        .put("new_path",
                                                MovieRelocation.displayPath(location, target));
                        // Verified entries carry the listed mtime, which confirm later compares
                        // against.
                        if (reason.isEmpty()) verified.put(enriched.put("mtime", found.mtime()));
                        else active.excluded.put(enriched.put("reason", reason));
                    }
                } catch (Exception exception) {
                    // This check lets cancellation or a lost session end the whole run; any other
                    // failure excludes every entry of the source and drops its partial matches.
                    check(active);
                    verified = new JSONArray();
                    for (JSONObject entry : group.getValue()) {
                        active.excluded.put(new JSONObject(entry.toString()).put("reason",
                                "Quelle nicht vollständig prüfbar. Bitte Verbindung und Medienquelle prüfen."));
                    }
                }
                // Matches are added under the Run lock, so snapshot, which copies entries under
                // the same lock, never sees a source's matches only partly added.
                synchronized (active) {
                    for (int i = 0; i < verified.length(); i++) {
                        active.entries.put(verified.getJSONObject(i));
                    }
                }
                active.sourcesDone++;
            }
            check(active);
            active.phase = active.entries.length() + " eindeutige Umbenennungen gefunden.";
        } catch (Exception exception) {
            if (!active.cancelled)
                active.error = "Die Sammelsuche konnte nicht abgeschlossen werden. " + safe(exception);
        } finally {
            active.working = false;
        }
    }

    /**
     * Recursively records every entry below relativeFolder. folders and files are counters on the
     * Run, so the limits apply to the whole search and not to each source.
     */
    private void walk(
            Run active,
            RelocationFiles.Snapshot files,
            String root,
            String relativeFolder,
            int depth,
            Map<String, RelocationFiles.Entry> output) throws Exception {
        check(active);
        // depth is 0 at the root, so 65 levels including the root are accepted; the folder count
        // is raised before the comparison, so the 20,001st folder fails.
        if (depth > 64 || ++active.folders > 20_000)
            throw new IOException("Quelle ist für eine vollständige Sammelprüfung zu groß.");
        // The relative folder uses '/' and the physical path uses '\'. For root "Filme" and
        // relative folder "A/B" this gives "Filme\A\B", and for an empty root it gives "A\B".
        String physicalFolder = relativeFolder.isEmpty() ?
                root : (root.isEmpty() ? "" : root + "\\") + relativeFolder.replace('/', '\\');
        for (RelocationFiles.Entry entry : files.entries(physicalFolder).values()) {
            check(active);
            // The self and parent entries are skipped, since descending into them would loop.
            if (entry.name().equals(".") || entry.name().equals("..")) continue;
            // A link aborts the whole source, which the caller then excludes as not fully
            // checkable.
            if (entry.link()) throw new IOException("Quelle enthält nicht sicher prüfbare Verknüpfungen.");
            String relative = RelocationFiles.relative(relativeFolder.isEmpty() ? entry.name() :
                    relativeFolder + "/" + entry.name());
            // Two names that differ only in case collide on the lowercased key and make the source
            // ambiguous, for example "Film.mkv" and "film.mkv" in one folder.
            if (output.put(relative.toLowerCase(Locale.ROOT), entry) != null)
                throw new IOException("Quelle enthält mehrdeutige Dateipfade.");
            // Directories are recorded as entries too before descending; only files count toward
            // the 150,000 limit.
            if (entry.directory()) walk(active, files, root, relative, depth + 1, output);
            else if (++active.files > 150_000)
                throw new IOException("Quelle ist für eine vollständige Sammelprüfung zu groß.");
        }
    }

    /**
     * Per-run state shared between the request thread and one worker; the progress and flag fields
     * are volatile, so the request thread sees the worker's latest values.
     */
    private static final class Run {
        JSONObject result;
        String token;
        /**
         * Random id that clients must send back to address this run.
         */
        final String id = UUID.randomUUID().toString();
        final FileCheckJobs.Owner owner;
        final JSONArray entries = new JSONArray();
        final JSONArray excluded = new JSONArray();
        final Map<String, JSONObject> sources = new LinkedHashMap<>();
        /**
         * Maps a source id to the binding seen during search, which confirm compares against
         * again.
         */
        final Map<String, String> bindings = new HashMap<>();
        volatile boolean working = true;
        volatile boolean cancelled;
        volatile boolean committing;
        volatile boolean complete;
        volatile String phase = "Sammelsuche wird vorbereitet …";
        volatile String error = "";
        volatile int folders;
        volatile int files;
        volatile int sourcesDone;
        volatile int sourcesTotal;
        volatile int checked;

        Run(FileCheckJobs.Owner owner) {
            this.owner = owner;
        }

        /**
         * Builds the client view; error and result appear only after the worker stops. Entries and
         * excluded are shown only for a search that ended without cancellation, error or
         * completion, which is the only state in which confirm can be accepted.
         */
        synchronized JSONObject snapshot() throws Exception {
            JSONObject result =
                    Json.object("ok", true, "run_id", id, "working", working,
                            "complete", complete, "cancelled", cancelled,
                            "committing", committing, "phase", phase,
                            "folders", folders, "files", files,
                            "sources_done", sourcesDone,
                            "sources_total", sourcesTotal,
                            "checked", checked);
            if (!working) {
                result.put("error", error);
                if (this.result != null) result.put("result", new JSONObject(this.result.toString()));
                if (!cancelled && !complete && error.isEmpty()) {
                    result.put("entries", new JSONArray(entries.toString()))
                            .put("excluded",
                                    new JSONArray(excluded.toString()));
                }
            }
            return result;
        }
    }
}
