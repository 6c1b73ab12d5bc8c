/*
 * Runs one library check per instance in the background and answers polling requests about it.
 * request() creates a Run and hands collect() to the executor. collect scans every configured
 * source into snapshots and lets MovieRenames match renamed movies against those scans. It then
 * calls finish(), which reconciles and publishes the inventory, waits for matching, checks each
 * stored file against the scans and files every problem as a report entry. Later actions (replace,
 * retry, confirm, continue, cancel) work on the same Run once the request echoes its id. Run work
 * calls check() between steps, so close() or a failing gateway check stops it there; volatile Run
 * fields and the Run monitor carry state between the worker thread and request threads.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one Run at a time in the field run. The entry methods busy, backgroundState,
 * cancelRun, close and request are synchronized on this object, so starting, cancelling and
 * reading a run do not interleave, while the work itself runs on the executor.
 */
final class LibraryCheck {
    /**
     * Everything the check needs from the rest of the app. Under the defaults, targeted presence
     * checks and replacement fail with an IOException, there is no pending set and no parked
     * entries, and publish returns a plain "published", so the conflict loops in finish and
     * replace end after one pass.
     */
    interface Gateway extends MovieRenames.Gateway {
        void prepare(FileCheckJobs.Owner owner) throws Exception;
        /**
         * The Check callback repeats the cancellation test while waiting; the default waits for
         * nothing and runs it once.
         */
        default void awaitIdle(FileCheckJobs.Owner owner, PlaybackPriority.Check check) throws IOException {
            check.run();
        }
        /**
         * Returns the current configuration; collect and snapshots read its "sources" array and
         * "min_size_mb" from it.
         */
        JSONObject inventory(FileCheckJobs.Owner owner, FileCheckJobs.Progress progress) throws Exception;
        /**
         * Used by retry to look at one stored file; retry reads the returned "status" ("present",
         * "missing" or anything else) and compares size and mtime through MediaMetadata.same.
         */
        default JSONObject presence(JSONObject file, FileCheckJobs.Owner owner,
                FileCheckJobs.Progress progress) throws Exception {
            throw new IOException("Die gezielte Dateipr\u00fcfung ist nicht verf\u00fcgbar.");
        }
        default void replace(JSONArray replacements, FileCheckJobs.Owner owner,
                FileCheckJobs.Progress progress) throws Exception {
            throw new IOException("Der Folgenersatz ist nicht verf\u00fcgbar.");
        }
        /**
         * Fetched right before each reconcile or replace and handed back to publish as its exclude
         * set.
         */
        default Set<String> pending(FileCheckJobs.Owner owner) throws Exception {
            return new LinkedHashSet<>();
        }
        /**
         * A non-empty result appears in every snapshot as parked_dropped.
         */
        default Map<String, Integer> healParked(FileCheckJobs.Owner owner) throws Exception { return new TreeMap<>(); }
        /**
         * A result of "conflict" makes the callers redo their work and publish again, for at most
         * four attempts; a result starting with "pending" is shown as publication_pending.
         */
        default String publish(FileCheckJobs.Owner owner, Set<String> exclude) throws Exception { return "published"; }
        default void awaitMatching(FileCheckJobs.Owner owner, FileCheckJobs.Progress progress) throws Exception {}
        default void beginMatching(FileCheckJobs.Owner owner, FileCheckJobs.Progress progress) throws Exception {}
        default void endMatching(FileCheckJobs.Owner owner) {}
        /**
         * Each returned item carries a "files" array whose entries hold id, source_id and
         * relative_path, which all readers below rely on.
         */
        JSONArray library(FileCheckJobs.Owner owner) throws Exception;
        void metadata(JSONObject file, FileCheckJobs.Owner owner,
                FileCheckJobs.Progress progress) throws Exception;
        /**
         * The Outcome names the accepted source ids and a deferred count; finish requires the
         * accepted ids to match exactly the ids of the complete snapshots.
         */
        InventoryRun.Outcome reconcile(JSONObject config,
                List<InventoryRun.Snapshot> snapshots, FileCheckJobs.Owner owner,
                FileCheckJobs.Progress progress) throws Exception;
    }
    /**
     * run is the current or last Run; only a new start replaces it, and it is read and written
     * under this object's lock.
     */
    private final Gateway gateway; private final Executor executor; private Run run;
    LibraryCheck(Gateway gateway, Executor executor) { this.gateway = gateway; this.executor = executor; }
    /**
     * A run counts as busy while its worker is active, or while it has neither completed nor been
     * cancelled, which covers a run waiting for a confirmation. A cancelled run stays busy until
     * its worker returns.
     */
    synchronized boolean busy() { return run != null && (run.working || !run.complete && !run.cancelled); }
    /**
     * Answers a poll for one specific run and background generation. Any mismatch reports working
     * false so the caller stops showing progress, e.g. a poll for generation 2 after a retry
     * bumped it to 3. The phase text gets a counter appended: the matching counters while matching
     * runs, otherwise checked / total during the file loop, e.g. "… 40 / 120".
     */
    synchronized JSONObject backgroundState(FileCheckJobs.Owner owner, String id, long generation) {
        if (run == null || !run.owner.equals(owner) || !run.id.equals(id) || run.backgroundGeneration != generation)
            return Json.object("working", false);
        String phase = run.phase;
        if (run.matching) {
            JSONObject details = run.matchingProgress;
            if (details.has("matching_total"))
                phase += " " + details.optInt("matching_completed") + " / "
                        + details.optInt("matching_total") + " Titelzuordnungen";
        } else if (run.checkingFiles) phase += " " + run.checked + " / " + run.total;
        return Json.object("working", run.working && !run.cancelled, "phase", phase,
                "committing", run.committing);
    }
    /**
     * Ignores calls that name another run or an older generation, so a late cancel cannot stop a
     * job started afterwards.
     */
    synchronized void cancelRun(FileCheckJobs.Owner owner, String id, long generation) {
        if (run != null && run.owner.equals(owner) && run.id.equals(id)
                && run.backgroundGeneration == generation) close();
    }
    /**
     * Cancels cooperatively. The flag makes the worker's next check() throw, and the catch in
     * execute then sets the final phase. A run without an active worker is finished here directly,
     * because nothing else would mark it complete.
     */
    synchronized void close() {
        if (run == null) return; run.cancelled = true; run.waiting = false;
        if (!run.working) { run.complete = true; run.phase = "Pr\u00fcfung abgebrochen"; }
        // Also closes the rename helper so its own work stops with the run.
        if (run.renames != null) run.renames.close();
    }
    /**
     * Cancellation is tested before the gateway is asked, so a cancelled run fails with its own
     * message even when the gateway check would pass. Other exception types are wrapped, so
     * callers only ever see IOException from here.
     */
    private void checkNow(Run run) throws IOException {
        if (run.cancelled) throw new IOException("Pr\u00fcfung abgebrochen.");
        try { gateway.check(run.owner); } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) { throw new IOException("Pr\u00fcfung beendet.", exception); }
    }
    /**
     * The full check: one immediate test, then whatever wait the gateway imposes, with the same
     * test passed to awaitIdle so it can repeat it while waiting.
     */
    private void check(Run run) throws Exception {
        checkNow(run); gateway.awaitIdle(run.owner, () -> checkNow(run));
    }
    /**
     * Adapter handed to gateway calls so that long gateway work notices cancellation; each
     * callback runs the full check() first.
     */
    private FileCheckJobs.Progress progress(Run run) {
        return new FileCheckJobs.Progress() {
            @Override public void check() throws IOException { try { LibraryCheck.this.check(run); }
                catch (IOException exception) { throw exception; }
                catch (Exception exception) { throw new IOException("Pr\u00fcfung beendet.", exception); } }
            @Override public void checkCancelled() throws IOException { LibraryCheck.this.checkNow(run); }
            // Only the matching counters are kept. They are copied into a fresh object that
            // replaces the volatile field in one assignment, so readers never see a half-filled
            // object.
            @Override public void details(JSONObject details) throws IOException {
                check(); if (details.has("matching_total")) run.matchingProgress = Json.object(
                        "matching_total", details.optInt("matching_total"),
                        "matching_completed", details.optInt("matching_completed"),
                        "matching_wait_seconds", details.optLong("matching_wait_seconds"));
            }
            // The counts passed here are ignored; the run keeps its own checked and total.
            @Override public void update(int checked, int total) throws IOException { check(); } };
    }
    /**
     * Resets the matching counters so backgroundState and snapshot show no totals from an earlier
     * wait. The finally clears the flag on failure and cancellation as well.
     */
    private void awaitMatching(Run run) throws Exception {
        run.phase = "Filme und Serien werden zugeordnet \u2026"; run.matching = true;
        run.matchingProgress = new JSONObject();
        try { gateway.awaitMatching(run.owner, progress(run)); check(run); }
        finally { run.matching = false; }
    }
    /**
     * Handles one client action on the caller's thread. gateway.check(owner) runs first, so a
     * failing owner check rejects every action, status included. Apart from start and a status
     * without run_id, every action must name the current run's id.
     */
    synchronized JSONObject request(JSONObject payload, FileCheckJobs.Owner owner) throws Exception {
        gateway.check(owner); String action = payload.optString("action", "start");
        // A status without run_id lets a reopened client find the owner's existing run, or learn
        // that there is none.
        if (action.equals("status") && payload.optString("run_id").isEmpty() && run != null
                && run.owner.equals(owner)) return run.snapshot(payload);
        if (action.equals("status") && payload.optString("run_id").isEmpty())
            return Json.object("ok", true, "idle", true);
        // Starting while the same owner's live run is busy returns that run, so a repeated start
        // does not launch a second scan. A busy run of another owner, or one still winding down
        // after a cancel, blocks a new start with an error.
        if (action.equals("start")) {
            if (busy()) {
                if (run.owner.equals(owner) && !run.cancelled) return run.snapshot(payload);
                throw new IOException("Die vorherige Pr\u00fcfung wird beendet. Bitte kurz warten.");
            }
            // The snapshot returned right away shows the initial phase; collect continues on the
            // executor.
            Run current = new Run(owner); run = current; execute(current, () -> collect(current));
            return current.snapshot(payload);
        }
        Run current = run;
        if (current == null || !current.owner.equals(owner)
                || !current.id.equals(payload.optString("run_id")))
            throw new IOException("Diese Pr\u00fcfung ist nicht mehr aktuell.");
        if (action.equals("status")) return current.snapshot(payload);
        // Cancel replies with the state just after close(), so a run whose worker is still active
        // keeps reporting working until that worker returns.
        if (action.equals("cancel")) { close(); return current.snapshot(payload); }
        // Replace only runs on a run that is neither working nor waiting and needs an explicit
        // confirmed true. Exactly one of file_id and replacement_group must be given; both or
        // neither is invalid.
        if (action.equals("replace")) {
            if (current.working || current.waiting || !Boolean.TRUE.equals(payload.opt("confirmed")))
                throw new IOException("Bitte zuerst die Pr\u00fcfung beenden und die "
                        + "angezeigten Ersatzfassungen ausw\u00e4hlen.");
            String fileId = payload.optString("file_id"), group = payload.optString("replacement_group");
            if (fileId.isEmpty() == group.isEmpty()) throw E2eeJson.invalid();
            List<JSONObject> targets = new ArrayList<>(); JSONArray entries = new JSONArray();
            // Reports are read under the Run monitor, the same lock that report() and retry use
            // when they change the list.
            synchronized (current) { for (JSONObject entry : current.reports) {
                if (!entry.optString("category").equals("replacement")
                        || (fileId.isEmpty() ? !LibraryReport.groupId(entry).equals(group)
                            : !entry.optString("file_id").equals(fileId))) continue;
                JSONArray options = entry.optJSONArray("replacement_targets");
                if (options == null || options.length() == 0) continue;
                // A whole group only takes its first target when that choice is unambiguous.
                int index = fileId.isEmpty() ? LibraryReport.uniqueReplacement(
                        current.reports, entry) ? 0 : -1 : payload.optInt("target_index", -1);
                // An index outside the options skips the entry, e.g. target_index 2 with two
                // options, and so does the default -1 when no index was sent.
                if (index < 0 || index >= options.length()) continue;
                // The chosen target is deep-copied through its JSON text, so later edits to the
                // report cannot change what is sent to replace.
                targets.add(entry); entries.put(Json.object(
                        "file_id", entry.getString("file_id"), "target",
                        new JSONObject(options.getJSONObject(index).toString()))); } }
            // Limits one action to 50 episodes. An empty selection also fails here, for example a
            // group whose choice was not unique.
            if (targets.isEmpty() || targets.size() > 50)
                throw new IOException("Bitte eine eindeutige Ersatzfassung oder h\u00f6chstens "
                        + "50 Folgen ausw\u00e4hlen.");
            // The same Run is reused: its flags are reset so busy() and snapshots show it working
            // again, and the error of an earlier action is cleared.
            Run running = current; running.cancelled = false; running.complete = false;
            running.working = true; running.error = "";
            running.phase = "Ersatzfassungen werden gepr\u00fcft \u2026";
            execute(running, () -> {
                // committing stays true around the write and publish steps, so clients can tell
                // that changes are being stored.
                gateway.prepare(running.owner); check(running); running.committing = true; int attempts = 1;
                try {
                // Publishing is retried while another device keeps saving in between.
                for (;;) { java.util.Set<String> manual = gateway.pending(running.owner);
                    gateway.replace(entries, running.owner, progress(running)); check(running);
                    running.publication = gateway.publish(running.owner, manual); check(running);
                    if (!"conflict".equals(running.publication)) break;
                    // attempts counts publishes: after the first three conflicts it has become 2,
                    // 3 and 4, so the fourth conflict throws. The pending set and the replacement
                    // are fetched and sent anew on each attempt.
                    if (attempts++ >= 4) throw new IOException("W\u00e4hrend der \u00dcbernahme wurde "
                            + "auf einem anderen Ger\u00e4t st\u00e4ndig etwas gespeichert. Bitte "
                            + "gleich noch einmal versuchen.");
                } } finally { running.committing = false; }
                // The applied entries leave the list, and resultVersion is bumped so clients know
                // to fetch the list again.
                synchronized (running) { running.reports.removeAll(targets); }
                running.resultVersion++;
                // The library is read again because replacement changes which files exist; only
                // ids still present survive in the counters below.
                JSONArray items = gateway.library(running.owner); check(running);
                Set<String> currentIds = new HashSet<>(), replaced = new HashSet<>();
                for (JSONObject target : targets) replaced.add(target.getString("file_id"));
                List<JSONObject> metadata = new ArrayList<>();
                for (int item = 0; item < items.length(); item++) {
                    JSONObject libraryItem = items.getJSONObject(item);
                    JSONArray files = libraryItem.getJSONArray("files");
                    for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
                        JSONObject file = files.getJSONObject(fileIndex); String replacement = file.getString("id");
                        currentIds.add(replacement);
                        // Each replaced file id that is still stored gets a fresh metadata row,
                        // which retry below re-examines and removes on success.
                        if (replaced.contains(replacement))
                            metadata.add(LibraryReport.row(libraryItem, file).put(
                                    "category", "metadata").put("reason",
                                    "Ersatzfassung \u00fcbernommen. Die Mediendaten werden gepr\u00fcft."));
                    }
                }
                synchronized (running) {
                    // Entries for files no longer stored, and the older entries for the replaced
                    // ids, are dropped. The tallies for replaced ids are cleared so the retry that
                    // follows counts them afresh.
                    running.reports.removeIf(entry -> entry.has("file_id")
                            && (!currentIds.contains(entry.optString("file_id"))
                                || replaced.contains(entry.optString("file_id"))));
                    running.currentFiles.retainAll(currentIds);
                    running.currentFiles.removeAll(replaced); running.updatedFiles.retainAll(currentIds);
                    running.updatedFiles.removeAll(replaced); running.examinedFiles.retainAll(currentIds);
                    // total, added and checked are recomputed from the reloaded ids, e.g. 120 ids
                    // of which 3 are absent from beforeFiles give total 120 and added 3.
                    running.total = currentIds.size();
                    running.added = (int) currentIds.stream()
                            .filter(id -> !running.beforeFiles.contains(id)).count();
                    running.checked = running.examinedFiles.size();
                    running.current = running.currentFiles.size(); running.updated = running.updatedFiles.size();
                    // The new metadata rows are added after the removeIf above, which would
                    // otherwise drop them as entries of replaced ids.
                    running.reports.addAll(metadata);
                }
                // Runs without prepare, which this job already did at its start; retry also marks
                // the run complete and sets a phase that is overwritten right after.
                retry(running, metadata, false);
                running.phase = LibraryReport.issues(running.reports) == 0
                        ? "Ersatzfassungen \u00fcbernommen \u00b7 Wiedergabest\u00e4nde erhalten"
                        : "Ersatzfassungen \u00fcbernommen \u00b7 weitere F\u00e4lle offen";
            });
            return current.snapshot(payload);
        }
        // Retry takes one file or one group from the metadata, missing and ambiguous categories,
        // again at most 50 entries, and re-examines them in the background.
        if (action.equals("retry")) {
            if (current.working || current.waiting)
                throw new IOException("Bitte die laufende Pr\u00fcfung zuerst beenden.");
            String fileId = payload.optString("file_id"), group = payload.optString("retry_group");
            if (fileId.isEmpty() == group.isEmpty())
                throw new IOException("Bitte eine Datei oder Ergebnisgruppe ausw\u00e4hlen.");
            List<JSONObject> selected = new ArrayList<>();
            synchronized (current) { for (JSONObject entry : current.reports) {
                // Entries without a file_id, such as unreachable sources or unmatched items,
                // cannot be selected here.
                if (Set.of("metadata", "missing", "ambiguous").contains(entry.optString("category"))
                        && !entry.optString("file_id").isEmpty() && (fileId.isEmpty()
                        ? LibraryReport.groupId(entry).equals(group)
                        : entry.optString("file_id").equals(fileId))) selected.add(entry);
            } }
            if (selected.isEmpty() || selected.size() > 50)
                throw new IOException("Bitte einzelne Dateien oder eine Gruppe mit h\u00f6chstens "
                        + "50 Dateien ausw\u00e4hlen.");
            Run running = current; running.cancelled = false; running.complete = false;
            running.working = true; running.error = "";
            running.phase = "Ausgew\u00e4hlte Dateien werden erneut gepr\u00fcft \u2026";
            execute(running, () -> retry(running, selected, true));
            return current.snapshot(payload);
        }
        // confirm and continue are accepted only while the run waits on rename entries with no
        // work in flight and no cancel or completion; confirm also needs confirmed true.
        if (!Set.of("confirm", "continue").contains(action) || !current.waiting || current.working
                || current.cancelled || current.complete)
            throw new IOException("Bitte die Bibliothekspr\u00fcfung erneut \u00f6ffnen.");
        if (action.equals("confirm") && !Boolean.TRUE.equals(payload.opt("confirmed")))
            throw new IOException("Bitte die angezeigten Umbenennungen best\u00e4tigen.");
        // Clearing waiting makes snapshots page the reports again instead of the rename entries.
        Run running = run; running.working = true; running.waiting = false;
        // Confirming sends the stored rename run_id back to MovieRenames. An error or an
        // incomplete result throws before finish, so nothing is reconciled after a partial
        // confirm.
        execute(running, () -> { if (action.equals("confirm")) {
            check(running); running.phase = "Umbenennungen werden gepr\u00fcft und gespeichert \u2026";
            running.committing = true;
            try {
            JSONObject result = running.renames.request(Json.object(
                    "action", "confirm", "run_id",
                    running.renameState.getString("run_id"), "confirmed", true), owner);
            if (!result.optString("error").isEmpty() || !result.optBoolean("complete"))
                throw new IOException(result.optString(
                        "error", "Die Umbenennungen wurden nicht best\u00e4tigt."));
            running.renamed = running.renameState.getJSONArray("entries").length();
            } finally { running.committing = false; }
        } else if (running.renameState != null) {
            JSONArray rejected = running.renameState.optJSONArray("entries");
            if (rejected != null) for (int index = 0; index < rejected.length(); index++)
                running.report(new JSONObject(rejected.getJSONObject(index).toString())
                        .put("kind", "movie").put("category", "ambiguous").put("reason",
                                "Umbenennung noch nicht best\u00e4tigt. Der neue "
                        + "Pfad wurde f\u00fcr eine eindeutige Zuordnung zur\u00fcckgestellt."));
        } finish(running); });
        return running.snapshot(payload);
    }
    /**
     * Re-examines each selected report against a fresh library read and replaces it in place,
     * either with a new row describing the problem or with nothing when the file is present,
     * unchanged and its metadata could be refreshed. prepare is skipped when the caller has
     * already prepared the gateway.
     */
    private void retry(Run running, List<JSONObject> selected, boolean prepare) throws Exception {
        if (prepare) gateway.prepare(running.owner); check(running);
        JSONArray items = gateway.library(running.owner); check(running);
        for (JSONObject previous : selected) {
            check(running); JSONObject next, itemValue = null, fileValue = null;
            // The item is found by item_id and the file inside it by file_id; itemValue stays set
            // when the item exists but the file is gone from it.
            for (int item = 0; item < items.length(); item++) {
                JSONObject libraryItem = items.getJSONObject(item);
                if (!libraryItem.optString("id").equals(previous.optString("item_id"))) continue;
                JSONArray files = libraryItem.getJSONArray("files");
                for (int file = 0; file < files.length(); file++) {
                    if (files.getJSONObject(file).optString("id")
                            .equals(previous.optString("file_id"))) fileValue = files.getJSONObject(file);
                } itemValue = libraryItem;
            }
            // The copy loses the fields of the earlier diagnosis, so a carried-over entry keeps no
            // stale diagnostic, paths or targets.
            next = new JSONObject(previous.toString()); next.remove("diagnostic");
            next.remove("alternative_paths"); next.remove("replacement_targets");
            // A file id that is no longer under its item becomes ambiguous instead of being
            // searched for elsewhere.
            if (fileValue == null) next.put("category", "ambiguous").put("reason",
                    "Die Zuordnung wurde inzwischen ge\u00e4ndert. Bitte die Bibliothek erneut pr\u00fcfen.");
            else try {
                JSONObject row = LibraryReport.row(itemValue, fileValue);
                JSONObject presence = gateway.presence(fileValue, running.owner, progress(running));
                check(running); String state = presence.optString("status");
                // The presence status decides. "missing" stays missing, and any status other than
                // "present" means the file could not be read reliably. A present file whose size
                // or mtime differs from the stored values needs a new library check rather than a
                // metadata refresh.
                if (state.equals("missing")) next = row.put("category", "missing").put(
                        "reason", "Am gespeicherten Ort weiterhin nicht vorhanden. "
                        + "Bitte den Speicherort pr\u00fcfen.");
                else if (!state.equals("present")) next = row.put("category", "ambiguous").put(
                        "reason", "Die Datei ist momentan nicht zuverl\u00e4ssig erreichbar. "
                        + "Bitte Verbindung und Leserechte pr\u00fcfen.");
                else if (!MediaMetadata.same(fileValue, presence)) next = row.put(
                        "category", "ambiguous").put("reason",
                        "Gr\u00f6\u00dfe oder \u00c4nderungsdatum unterscheiden sich. "
                        + "Bitte zuerst die Bibliothek pr\u00fcfen und die neue Fassung zuordnen.");
                else {
                    // current records whether the metadata was already current before the refresh,
                    // so the file counts as updated only when it was not; next set to null removes
                    // the report.
                    boolean current = MediaMetadata.current(fileValue);
                    gateway.metadata(fileValue, running.owner, progress(running));
                    check(running); running.metadata(fileValue.getString("id"), !current); next = null;
                }
            } catch (Exception exception) { check(running);
                next = LibraryReport.row(itemValue, fileValue).put("category", "metadata")
                        .put("reason", safe(exception));
                // A diagnostic is attached only when the failure is a MetadataFailure, after
                // passing through MetadataDiagnostics.safe.
                if (exception instanceof MetadataFailure failure)
                    next.put("diagnostic", MetadataDiagnostics.safe(failure.diagnostic)); }
            // The file counts as examined whatever the outcome; examined() stores ids in a set, so
            // a file retried twice is counted once.
            running.examined(previous.optString("file_id"));
            synchronized (running) {
                // The entry is looked up again with indexOf; when it is no longer in the list, the
                // new result is dropped.
                int position = running.reports.indexOf(previous);
                if (position >= 0) { if (next == null) running.reports.remove(position);
                    else running.reports.set(position, next); }
            }
        }
        // complete is set only after a last check, so a cancel during the final entry goes through
        // the failure path in execute.
        check(running); running.complete = true;
        running.phase = LibraryReport.issues(running.reports) == 0
                ? "Ausgew\u00e4hlte Dateien gepr\u00fcft" : "Erneute Pr\u00fcfung beendet \u00b7 offene F\u00e4lle";
    }
    /**
     * Submits the work for a run and owns its failure handling; every action's job goes through
     * here. Each call bumps backgroundGeneration, so backgroundState and cancelRun calls aimed at
     * an earlier job no longer match.
     */
    private void execute(Run running, Work work) {
        running.backgroundGeneration += 1;
        // Any exception, cancellation included, leaves the run complete. The error text is set
        // only when the run was not cancelled, so a cancel shows the cancelled phase without an
        // error.
        try { executor.execute(() -> { try { check(running); work.run(); } catch (Exception exception) {
            running.complete = true; if (!running.cancelled) running.error =
                    "Die Bibliothekspr\u00fcfung konnte nicht vollst\u00e4ndig "
                    + "abgeschlossen werden. " + safe(exception);
            running.phase = running.cancelled ? "Pr\u00fcfung abgebrochen" : "Pr\u00fcfung nicht abgeschlossen";
        } finally { gateway.endMatching(running.owner); running.resultVersion++;
            running.working = false; }
        }); } catch (RuntimeException e) { running.working = false; running.complete = true;
            running.error = "Die Pr\u00fcfung konnte nicht gestartet werden."; }
    }
    /**
     * The start job. It records the stored file ids as a baseline, scans every source into
     * running.sources, runs rename matching over those scans and hands over to finish. The
     * baseline has to be taken before any reconcile so finish can tell which files were added, and
     * the scans must exist before MovieRenames asks for them.
     */
    private void collect(Run running) throws Exception {
        gateway.prepare(running.owner); check(running);
        // Whatever healParked reports is kept for snapshots as parked_dropped.
        running.parkedDropped = gateway.healParked(running.owner); check(running);
        JSONArray before = gateway.library(running.owner); check(running);
        for (int item = 0; item < before.length(); item++) { JSONArray files = before
                .getJSONObject(item).getJSONArray("files");
            for (int file = 0; file < files.length(); file++)
                running.beforeFiles.add(files.getJSONObject(file).getString("id")); }
        // From here on, snapshot also reports stored_before.
        running.baselineKnown = true;
        gateway.beginMatching(running.owner, progress(running));
        running.config = gateway.inventory(running.owner, progress(running));
        gateway.connections(running.owner); check(running);
        JSONArray sources = running.config.getJSONArray("sources");
        running.sourcesTotal = sources.length();
        // min_size_mb is converted to bytes in long arithmetic, e.g. 100 gives 100 * 1024 * 1024 =
        // 104857600.
        long minimumBytes = running.config.getLong("min_size_mb") * 1024L * 1024L;
        for (int index = 0; index < sources.length(); index++) { check(running);
            JSONObject source = sources.getJSONObject(index);
            running.phase = source.optString("name", "Medienquelle") + " wird erfasst \u2026";
            LibrarySourceSnapshot snapshot;
            // try-with-resources closes the opened source after reading. The callback keeps the
            // folder and file counters current and lets a cancel interrupt a long scan.
            try (MovieRelocation.Source local = gateway.open(source)) {
                snapshot = LibrarySourceSnapshot.read(
                        source, local, minimumBytes, (folders, scanned) -> {
                            check(running); running.folders = folders; running.files = scanned; });
            } catch (Exception exception) { check(running);
                snapshot = LibrarySourceSnapshot.unavailable(source);
                running.report(Json.object("category", "unreachable", "source_id",
                        source.getString("id"), "title", source.optString("name", "Medienquelle"),
                        "reason", snapshot.error)); }
            // Snapshots are keyed by source id. observed counts only the media of complete scans,
            // so a partial source adds nothing.
            running.sources.put(source.getString("id"), snapshot); running.sourcesDone++;
            if (snapshot.complete()) running.observed += snapshot.media.length();
        }
        running.inventoryKnown = true; check(running); running.phase = "Umbenennungen werden zugeordnet \u2026";
        // Each call delegated here first checks this run, so a cancel also stops the rename work.
        // snapshot() serves the scans taken above instead of reading the sources again, and it
        // fails for a source id that was not scanned.
        running.renames = new MovieRenames(new MovieRenames.Gateway() {
            @Override public void check(FileCheckJobs.Owner owner) throws Exception { LibraryCheck.this.check(running); }
            @Override public void connections(FileCheckJobs.Owner owner) throws Exception { check(owner); gateway.connections(owner); }
            @Override public JSONObject get(String path, FileCheckJobs.Owner owner) throws Exception { check(owner); return gateway.get(path, owner); }
            @Override public JSONObject post(String path, JSONObject body, FileCheckJobs.Owner owner) throws Exception { check(owner); return gateway.post(path, body, owner); }
            @Override public MovieRelocation.Source open(JSONObject source) throws Exception { LibraryCheck.this.check(running); return gateway.open(source); }
            @Override public LibrarySourceSnapshot snapshot(JSONObject source) throws Exception {
                LibrarySourceSnapshot snapshot = running.sources.get(source.getString("id"));
                if (snapshot == null) throw new IOException("Medienquelle wurde ge\u00e4ndert. Bitte erneut pr\u00fcfen.");
                return snapshot;
            }
        }, Runnable::run);
        running.renameState = running.renames.request(Json.object("action", "start"), running.owner);
        if (!running.renameState.optString("error").isEmpty())
            throw new IOException(running.renameState.getString("error"));
        // An excluded rename is reported as an ambiguous movie only when its source was fully
        // scanned and its relative_path, lowercased like the snapshot keys, is absent from that
        // scan.
        JSONArray excluded = running.renameState.optJSONArray("excluded");
        if (excluded != null) for (int index = 0; index < excluded.length(); index++) {
            JSONObject exclusion = excluded.getJSONObject(index);
            LibrarySourceSnapshot snapshot = running.sources.get(exclusion.optString("source_id"));
            if (snapshot != null && snapshot.complete() && !snapshot.entries.containsKey(
                    exclusion.optString("relative_path").toLowerCase(Locale.ROOT)))
                running.report(new JSONObject(exclusion.toString()).put("kind", "movie")
                        .put("category", "ambiguous"));
        }
        // Rename entries found here are confirmed straight away, with committing set while
        // MovieRenames stores them; renamed records how many there were.
        if (running.renameState.optJSONArray("entries") != null
                && running.renameState.getJSONArray("entries").length() > 0) {
            check(running); running.phase = "Umbenennungen werden gepr\u00fcft und gespeichert \u2026";
            running.committing = true;
            try {
            JSONObject result = running.renames.request(Json.object("action", "confirm", "run_id",
                    running.renameState.getString("run_id"), "confirmed", true), running.owner);
            if (!result.optString("error").isEmpty() || !result.optBoolean("complete"))
                throw new IOException(result.optString("error", "Die Umbenennungen wurden nicht best\u00e4tigt."));
            running.renamed = running.renameState.getJSONArray("entries").length();
            } finally { running.committing = false; }
        }
        finish(running);
    }
    /**
     * Rebuilds the reconcile input from the scans taken at the start, after a fresh config read. A
     * change in the number of sources, in min_size_mb or in any source's settings aborts, because
     * the scans would no longer describe that configuration. Incomplete sources are passed with
     * null media and their error.
     */
    private List<InventoryRun.Snapshot> snapshots(Run running, JSONObject config) throws Exception {
        JSONArray sources = config.getJSONArray("sources");
        if (sources.length() != running.sources.size()
                || config.getLong("min_size_mb") != running.config.getLong("min_size_mb"))
            throw new IOException("Medienquellen wurden ge\u00e4ndert. Bitte erneut pr\u00fcfen.");
        List<InventoryRun.Snapshot> result = new ArrayList<>();
        for (int index = 0; index < sources.length(); index++) { check(running);
            JSONObject source = sources.getJSONObject(index);
            LibrarySourceSnapshot expected = running.sources.get(source.getString("id"));
            if (expected == null || !expected.sameSource(source))
                throw new IOException("Medienquellen wurden ge\u00e4ndert. Bitte erneut pr\u00fcfen.");
            // Only a complete scan hands its binding to the gateway.
            if (expected.complete()) gateway.binding(source, expected.binding);
            result.add(new InventoryRun.Snapshot(source, expected.complete() ? expected.media : null,
                    expected.error)); } return result;
    }
    /**
     * Reconciles the scans into the stored inventory, publishes, and then audits each stored file
     * against the scans. It runs after the renames, so renamed paths are already stored when files
     * are looked up.
     */
    private void finish(Run running) throws Exception {
        check(running); running.phase = "Bibliothek wird abgeglichen \u2026"; gateway.connections(running.owner); check(running);
        JSONObject config = gateway.inventory(running.owner, progress(running));
        List<InventoryRun.Snapshot> sources = snapshots(running, config); check(running);
        // The pending set is taken before reconcile and sent with the matching publish.
        java.util.Set<String> manual = gateway.pending(running.owner);
        InventoryRun.Outcome result = gateway.reconcile(config, sources, running.owner,
                progress(running));
        check(running); int attempts = 1;
        // On a publish conflict the inventory is reconciled again before the next attempt.
        for (;;) { running.publication = gateway.publish(running.owner, manual);
            check(running); if (!"conflict".equals(running.publication)) break;
            // Same four-attempt limit as in replace, but each conflict refreshes connections,
            // config, snapshots, the pending set and the reconcile result before the next publish.
            if (attempts++ >= 4) throw new IOException("W\u00e4hrend der Pr\u00fcfung wurde auf "
                    + "einem anderen Ger\u00e4t st\u00e4ndig etwas gespeichert. Es wurde nichts "
                    + "\u00fcbernommen. Bitte die Pr\u00fcfung gleich noch einmal starten.");
            gateway.connections(running.owner); check(running); config = gateway.inventory(
                    running.owner, progress(running)); sources = snapshots(running, config);
            manual = gateway.pending(running.owner);
            result = gateway.reconcile(config, sources, running.owner, progress(running));
            check(running);
        }
        running.deferred = result.deferred();
        // The outcome must accept exactly the complete sources. Accepting an incomplete one, or
        // leaving a complete one out, aborts before any file is judged.
        java.util.Set<String> complete = new HashSet<>();
        for (InventoryRun.Snapshot snapshot : sources) if (snapshot.complete())
            complete.add(snapshot.source().getString("id"));
        if (!complete.containsAll(result.accepted()))
            throw new IOException("Eine unvollst\u00e4ndige Quelle wurde als abgeglichen gemeldet.");
        for (InventoryRun.Snapshot snapshot : sources)
            if (snapshot.complete() && !result.accepted().contains(
                    snapshot.source().getString("id")))
                throw new IOException("Ein Quellenabgleich wurde nicht best\u00e4tigt. Bitte den "
                        + "Bibliotheksstand neu laden.");
        awaitMatching(running);
        JSONArray items = gateway.library(running.owner); Set<String> unmatched = new HashSet<>();
        Set<String> present = new HashSet<>();
        Set<String> checked = new HashSet<>();
        // File ids that already have a report are skipped by the file loop below, so such a file
        // gets no second verdict.
        for (JSONObject entry : running.reports) if (entry.has("file_id"))
            checked.add(entry.optString("file_id"));
        // total becomes the number of stored files across all items of the reloaded library.
        for (int item = 0; item < items.length(); item++)
            running.total += items.getJSONObject(item).getJSONArray("files").length();
        // Maps an episode key to the files that could stand in for a missing file of that episode.
        // This first pass adds stored files whose path was found in a complete scan as a regular
        // file with matching size and mtime.
        Map<String, List<JSONObject>> replacements = new HashMap<>();
        for (int item = 0; item < items.length(); item++) { JSONObject libraryItem = items.getJSONObject(item);
            JSONArray files = libraryItem.getJSONArray("files");
            for (int file = 0; file < files.length(); file++) {
                JSONObject current = files.getJSONObject(file);
                if (!running.beforeFiles.contains(current.getString("id"))) running.added++;
                String key = LibraryReport.episodeKey(libraryItem, current);
                LibrarySourceSnapshot snapshot = running.sources.get(current.optString("source_id"));
                // Files without an episode key, or on a source without a complete scan, never
                // offer a replacement.
                if (key.isEmpty() || snapshot == null || !snapshot.complete()) continue;
                String normalized = current.optString("relative_path").replace('\\', '/');
                RelocationFiles.Entry candidate = snapshot.entries.get(normalized.toLowerCase(Locale.ROOT));
                if (candidate == null || candidate.directory() || candidate.link()
                        || !LibrarySourceSnapshot.covered(current.optString("relative_path"))
                        || !MediaMetadata.same(current, Json.object("size", candidate.size(),
                                "mtime", candidate.mtime()))) continue;
                replacements.computeIfAbsent(key, ignored -> new ArrayList<>()).add(Json.object(
                        "source_id", current.getString("source_id"), "relative_path",
                        current.getString("relative_path"),
                        "size", candidate.size(), "mtime", candidate.mtime()));
            } }
        // Second pass: each media file of a complete series scan that SeriesOwners attributes to a
        // single matched series is added under a key written as the JSON text of [item id, season,
        // episode], e.g. ["abc",1,2] for season 1 episode 2. A path already listed for the same
        // source, ignoring case, is not added twice.
        for (LibrarySourceSnapshot snapshot : running.sources.values()) {
            boolean series = snapshot.complete()
                    && snapshot.source.optString("kind").equals("series");
            if (!series) continue;
            SeriesOwners owners = new SeriesOwners(items, snapshot.source.getString("id"));
            for (int item = 0; item < snapshot.media.length(); item++) {
                // Cancellation is polled once every 200 media files instead of for each one.
                if (item % 200 == 0) check(running);
                JSONObject current = snapshot.media.getJSONObject(item);
                String path = current.getString("relative_path");
                String episode = E2eeSeriesReplacement.episode(path);
                if (episode.isEmpty()) continue;
                JSONObject owner = owners.owner(path);
                if (owner == null) continue;
                // The episode string is split at ':' into the season and episode numbers.
                String[] parts = episode.split(":");
                List<JSONObject> targets = replacements.computeIfAbsent(new JSONArray()
                        .put(owner.getString("id")).put(Integer.parseInt(parts[0]))
                        .put(Integer.parseInt(parts[1])).toString(), ignored -> new ArrayList<>()
                );
                if (targets.stream().noneMatch(target -> target.optString("source_id")
                        .equals(snapshot.source.optString("id"))
                        && target.optString("relative_path").equalsIgnoreCase(path)))
                    targets.add(Json.object("source_id", snapshot.source.getString("id"),
                            "relative_path", path, "size", current.get("size"),
                            "mtime", current.get("mtime")));
            }
        }
        // From here on, snapshot reports stored_after and added.
        running.libraryKnown = true;
        FileCheckJobs.Progress progress = progress(running);
        running.checkingFiles = true;
        for (int item = 0; item < items.length(); item++) { check(running);
            JSONObject libraryItem = items.getJSONObject(item);
            JSONArray files = libraryItem.getJSONArray("files");
            for (int file = 0; file < files.length(); file++) { check(running);
                JSONObject current = files.getJSONObject(file);
                // Records each stored path as source id plus the lowercased forward-slash path;
                // the orphan pass below uses it to find scanned files that no stored file accounts
                // for.
                present.add(current.optString("source_id") + ":" + current.optString("relative_path")
                        .replace('\\', '/').toLowerCase(Locale.ROOT));
                running.phase = "Dateien und Mediendaten werden gepr\u00fcft \u2026";
                LibrarySourceSnapshot snapshot = running.sources.get(current.optString("source_id"));
                // Files on a source without a complete scan cannot be judged; they are counted as
                // unavailable and still marked examined.
                if (snapshot == null || !snapshot.complete()) { running.unavailableFiles++;
                    running.examined(current.getString("id")); continue; }
                // Files already reported are only marked examined.
                if (checked.contains(current.optString("id"))) {
                    running.examined(current.getString("id")); continue; }
                RelocationFiles.Entry candidate = snapshot.entries.get(current.optString("relative_path")
                        .replace('\\', '/').toLowerCase(Locale.ROOT));
                JSONObject base = LibraryReport.row(libraryItem, current);
                // A file missing from the baseline and found as a regular file is reported as
                // added. A copy of base is used because base is still filled in for the main
                // verdict.
                if (!running.beforeFiles.contains(current.getString("id"))
                        && candidate != null && !candidate.directory() && !candidate.link())
                    running.report(new JSONObject(base.toString()).put("category", "added")
                            .put("reason", "Bei diesem Abgleich neu in die Bibliothek aufgenommen."));
                // Exactly one main verdict follows: path outside coverage, missing path (with
                // replacement choices when the episode has candidates), changed entry, metadata
                // already current, or a metadata refresh that may fail.
                if (!LibrarySourceSnapshot.covered(current.optString("relative_path")))
                    running.report(base.put("category", "ambiguous").put("reason",
                            "Dieser Pfad ist von der Bibliothekspr\u00fcfung ausgenommen. "
                                    + "Bitte die Medienquelle pr\u00fcfen."));
                else if (candidate == null) {
                    // The candidates of the file's own episode decide: none gives missing, one
                    // gives a replacement that a group action may apply, and two or more need an
                    // explicit choice.
                    List<JSONObject> candidates = replacements.getOrDefault(
                            LibraryReport.episodeKey(libraryItem, current), List.of());
                    JSONArray alternatives = new JSONArray();
                    for (JSONObject alternative : candidates) alternatives.put(
                            alternative.getString("relative_path"));
                    running.report(base.put("category", candidates.isEmpty()
                            ? "missing" : "replacement").put("alternative_paths", alternatives)
                            .put("replacement_targets", new JSONArray(candidates)).put(
                                    "reason", candidates.isEmpty()
                                            ? "Am gespeicherten Ort nicht gefunden. Die Quelle ist vollst\u00e4ndig erreichbar."
                                            : candidates.size() == 1
                                    ? "Der alte Pfad fehlt. Eine Ersatzfassung derselben Folge ist vorhanden. "
                                    + "Die \u00dcbernahme erh\u00e4lt deine Wiedergabest\u00e4nde."
                                    : "Mehrere Fassungen derselben Folge sind vorhanden. Bitte die gew\u00fcnschte Ersatzfassung ausw\u00e4hlen."));
                } else if (candidate.directory() || candidate.link()
                        || !MediaMetadata.same(current, Json.object(
                                "size", candidate.size(), "mtime", candidate.mtime())))
                    running.report(base.put("category", "ambiguous").put("reason",
                            "Dateiangaben oder Zuordnung haben sich ver\u00e4ndert. Bitte pr\u00fcfen."));
                else if (MediaMetadata.current(current)) running.metadata(
                        current.getString("id"), false);
                else try {
                    // Metadata is refreshed only for files whose stored entry matches the scan.
                    // Success counts the file as updated; a failure becomes a metadata report,
                    // with the gateway's diagnostic when it supplied one.
                    gateway.metadata(current, running.owner, progress); check(running);
                    running.metadata(current.getString("id"), true);
                } catch (Exception exception) { check(running);
                    if (exception instanceof MetadataFailure failure)
                        base.put("diagnostic", MetadataDiagnostics.safe(failure.diagnostic));
                    running.report(base.put("category", "metadata")
                            .put("reason", safe(exception))); }
                running.examined(current.getString("id"));
            }
        }
        // Collects each scanned path already claimed by a report, as rename target or replacement
        // target, keyed like present, so the orphan pass does not report it again.
        java.util.Set<String> assigned = new HashSet<>();
        for (JSONObject entry : running.reports) {
            if (entry.has("target_path")) assigned.add(entry.optString("source_id") + ":"
                    + entry.optString("target_path").toLowerCase(Locale.ROOT));
            JSONArray targets = entry.optJSONArray("replacement_targets");
            if (targets != null) for (int target = 0; target < targets.length(); target++) {
                JSONObject value = targets.getJSONObject(target);
                assigned.add(value.getString("source_id") + ":"
                        + value.getString("relative_path").toLowerCase(Locale.ROOT));
            }
        }
        // Each media file of a complete scan that is neither stored nor claimed becomes an
        // ambiguous report. For a series, the title comes from the first folder, e.g.
        // "Show/ep.mkv" gives the cleaned "Show"; otherwise it comes from
        // E2eeInventoryValues.name. An empty cleaned title falls back to the path.
        for (LibrarySourceSnapshot snapshot : running.sources.values()) {
            if (!snapshot.complete()) continue;
            for (int item = 0; item < snapshot.media.length(); item++) { String path =
                    snapshot.media.getJSONObject(item).getString("relative_path");
                String key = snapshot.source.getString("id") + ":"
                        + path.toLowerCase(Locale.ROOT);
                if (present.contains(key) || assigned.contains(key)) continue;
                boolean series = snapshot.source.optString("kind").equals("series");
                String title = E2eeMatching.clean(series && path.contains("/")
                        ? path.substring(0, path.indexOf('/')) : E2eeInventoryValues.name(path));
                JSONObject unknown = Json.object("category", "ambiguous", "source_id",
                        snapshot.source.getString("id"), "title", title.isEmpty() ? path : title,
                        "relative_path", path, "reason",
                        "Diese Datei konnte noch nicht eindeutig zugeordnet werden. "
                                + "Bitte die Medienquelle und m\u00f6gliche bestehende Titel pr\u00fcfen.");
                // Season and episode numbers are added only for series paths that yield an episode
                // string.
                String episode = series ? E2eeSeriesReplacement.episode(path) : "";
                if (!episode.isEmpty()) {
                    String[] parts = episode.split(":");
                    unknown.put("season", Integer.parseInt(parts[0]))
                            .put("episode", Integer.parseInt(parts[1]));
                }
                running.report(unknown); }
        }
        // Matching is awaited a second time before the reread. Each item still flagged unmatched
        // is reported once, because unmatched.add returns false for a repeated item id.
        awaitMatching(running);
        JSONArray after = gateway.library(running.owner);
        for (int item = 0; item < after.length(); item++) { JSONObject libraryItem = after.getJSONObject(item);
            if (!libraryItem.optBoolean("matched") && unmatched.add(libraryItem.getString("id")))
                running.report(Json.object("category", "unmatched", "item_id",
                        libraryItem.getString("id"), "kind", libraryItem.optString("type"),
                        "title", libraryItem.optString("title"), "reason",
                        "Noch keinem Film oder keiner Serie zugeordnet.")); }
        check(running);
        // The run ends with the open-cases phase when any issue remains or reconcile deferred
        // something.
        running.complete = true;
        running.phase = LibraryReport.issues(running.reports) == 0 && running.deferred == 0
                ? "Bibliothekspr\u00fcfung abgeschlossen" : "Pr\u00fcfung beendet \u00b7 offene F\u00e4lle";
    }
    /**
     * Builds the failure text shown to users. The message is shown only for an IOException, and
     * only if it contains neither "com." nor "java."; e.g. IOException("Quelle offline") passes,
     * while a NullPointerException or a message naming java.net classes becomes the generic hint.
     */
    static String safe(Exception exception) { String value = exception.getMessage();
        return exception instanceof IOException && value != null
                && !value.contains("com.") && !value.contains("java.") ? value
                : "Bitte Verbindung und Medienquelle pr\u00fcfen."; }
    /**
     * Background job body; it may throw, and execute turns any exception into the run's error
     * state.
     */
    interface Work { void run() throws Exception; }
    /**
     * Attributes scanned series paths in one source to stored series items. The constructor keeps
     * only matched series items that have at least one file in that source, together with the
     * case-insensitive set of top-level folders those files sit in.
     */
    static final class SeriesOwners {
        private final List<JSONObject> items = new ArrayList<>();
        private final List<Set<String>> folders = new ArrayList<>();
        private final Map<String, String> cleaned = new HashMap<>();
        SeriesOwners(JSONArray library, String sourceId) throws JSONException {
            for (int item = 0; item < library.length(); item++) {
                JSONObject libraryItem = library.getJSONObject(item);
                if (!libraryItem.optString("type").equals("series")
                        || !libraryItem.optBoolean("matched")) continue;
                Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                boolean relevant = false;
                JSONArray files = libraryItem.getJSONArray("files");
                for (int file = 0; file < files.length(); file++) { JSONObject value =
                        files.getJSONObject(file);
                    if (!value.optString("source_id").equals(sourceId)) continue;
                    relevant = true;
                    String path = value.optString("relative_path").replace('\\', '/');
                    // Files directly at the source root add no folder name but still make the item
                    // relevant.
                    if (path.contains("/")) names.add(path.substring(0, path.indexOf('/')));
                }
                if (relevant) {
                    items.add(libraryItem);
                    folders.add(names);
                }
            }
        }
        /**
         * An item qualifies when its parsed_title equals the cleaned first folder ignoring case,
         * or when that folder is one of its known folders. Exactly one qualifying item is
         * returned; none or several give null, so two series both stored under "Show/" leave every
         * path in that folder without an owner.
         */
        JSONObject owner(String relativePath) {
            String folder = relativePath.contains("/")
                    ? relativePath.substring(0, relativePath.indexOf('/')) : "";
            // Cleaned titles are cached per folder, since one folder usually holds many episodes.
            String detectedTitle = cleaned.computeIfAbsent(folder, E2eeMatching::clean);
            String normalizedPath = relativePath.replace('\\', '/');
            String knownFolder = normalizedPath.contains("/")
                    ? normalizedPath.substring(0, normalizedPath.indexOf('/')) : null;
            JSONObject match = null;
            for (int item = 0; item < items.size(); item++) {
                JSONObject series = items.get(item);
                if (!detectedTitle.equalsIgnoreCase(series.optString("parsed_title"))
                        && (knownFolder == null || !folders.get(item).contains(
                                knownFolder))) continue;
                // A second match ends the search at once with null.
                if (match != null) return null;
                match = series;
            }
            return match;
        }
    }

    /**
     * All state of one check. Counters and flags read by request threads are volatile. report,
     * examined, metadata and snapshot take the Run's own monitor, as do the blocks in request and
     * retry that edit reports.
     */
    private static final class Run {
        /**
         * Random id that each follow-up action must echo as run_id.
         */
        final String id = UUID.randomUUID().toString();
        final FileCheckJobs.Owner owner;
        /**
         * working starts true because a Run is created only right before its worker is submitted.
         */
        volatile boolean working = true, waiting, complete, cancelled;
        volatile boolean libraryKnown;
        volatile String phase = "Bibliothekspr\u00fcfung wird vorbereitet \u2026", error = "";
        volatile boolean baselineKnown, inventoryKnown;
        volatile int sourcesDone, sourcesTotal, folders, files, checked, total, current, updated;
        volatile boolean committing;
        /**
         * Written by execute, which only request calls, and read under the same LibraryCheck lock.
         */
        long backgroundGeneration;
        volatile int observed, unavailableFiles, added, deferred;
        volatile int resultVersion;
        volatile boolean checkingFiles;
        JSONObject config;
        final Map<String, LibrarySourceSnapshot> sources = new LinkedHashMap<>();
        /**
         * Report entries in the order they were found; snapshot pages them 20 at a time, and
         * issues gives their count.
         */
        final List<JSONObject> reports = new ArrayList<>();
        /**
         * beforeFiles is the baseline taken at the start of collect; examinedFiles holds each file
         * id judged so far.
         */
        final Set<String> beforeFiles = new HashSet<>(), examinedFiles = new HashSet<>();
        /**
         * A file id sits in at most one of these two sets, depending on whether its metadata was
         * already current or was refreshed.
         */
        final Set<String> currentFiles = new HashSet<>(), updatedFiles = new HashSet<>();
        MovieRenames renames;
        JSONObject renameState;
        int renamed;
        volatile boolean matching;
        volatile JSONObject matchingProgress = new JSONObject();
        /**
         * Copied into snapshots as parked_dropped when not empty.
         */
        volatile Map<String, Integer> parkedDropped = new TreeMap<>();
        /**
         * Last publish result. It is "published" by default, and a "pending" prefix is surfaced by
         * snapshot.
         */
        volatile String publication = "published";
        Run(FileCheckJobs.Owner owner) { this.owner = owner; }
        synchronized void report(JSONObject entry) { reports.add(entry); }
        /**
         * checked always equals the set size, so repeated calls for one file do not inflate it.
         */
        synchronized void examined(String fileId) { examinedFiles.add(fileId); checked = examinedFiles.size(); }
        /**
         * Moves the id into exactly one of the two sets, so a re-check that changes the outcome
         * does not count the file twice.
         */
        synchronized void metadata(String fileId, boolean changed) {
            currentFiles.remove(fileId); updatedFiles.remove(fileId);
            (changed ? updatedFiles : currentFiles).add(fileId);
            current = currentFiles.size(); updated = updatedFiles.size();
        }
        /**
         * Builds the client view. While waiting it pages the rename entries, otherwise the
         * reports, 20 per page: with 45 reports there are 3 pages, and a requested page 7 is
         * clamped to page 2, showing entries 40 to 44. Zero entries still give one empty page.
         */
        synchronized JSONObject snapshot(JSONObject payload) throws Exception {
            int page = Math.max(0, payload.optInt("page"));
            JSONArray state = renameState == null ? new JSONArray()
                    : renameState.optJSONArray("entries"); if (state == null) state = new JSONArray();
            int entries = waiting ? state.length() : reports.size();
            int pageCount = Math.max(1, (entries + 19) / 20);
            page = Math.min(page, pageCount - 1); JSONArray pageEntries = new JSONArray();
            for (int index = page * 20;
                 index < Math.min(entries, (page + 1) * 20); index++) pageEntries.put(
                    new JSONObject((waiting ? state.getJSONObject(index) : reports.get(index)).toString()));
            JSONObject result = Json.object("ok", true, "run_id", id, "background_generation",
                    backgroundGeneration, "working", working, "complete", complete,
                    "cancelled", cancelled, "waiting", waiting,
                    "committing", committing, "phase", phase,
                    "error", error, "sources_done", sourcesDone, "sources_total", sourcesTotal,
                    "folders", folders, "files", files, "checked", checked, "total", total,
                    "current", current, "updated", updated, "renamed", renamed,
                    "deferred", deferred, "rename_count", state.length(),
                    "entries", pageEntries, "page", page, "pages", pageCount,
                    "issues", reports.size());
            JSONObject counts = Json.object("examined", checked, "metadata_current", current,
                    "metadata_updated", updated, "unavailable_files", unavailableFiles);
            if (baselineKnown) counts.put("stored_before", beforeFiles.size());
            // all_sources_reached is true only when every source was processed and every snapshot
            // is complete.
            if (inventoryKnown) counts.put("observed", observed).put("all_sources_reached",
                    sourcesDone == sourcesTotal && sources.values().stream().allMatch(LibrarySourceSnapshot::complete));
            if (libraryKnown) counts.put("stored_after", total).put("added", added);
            result.put("counts", counts).put("result_version", resultVersion)
                    .put("checking_files", checkingFiles).put("matching", matching);
            if (!parkedDropped.isEmpty())
                result.put("parked_dropped", new JSONObject(parkedDropped));
            // A publication of "pending:locked" yields the reason "locked"; a plain "pending"
            // gives "busy".
            if (publication.startsWith("pending"))
                result.put("publication_pending", true).put("publication_reason",
                        publication.indexOf(':') > 0 ? publication.substring(
                                publication.indexOf(':') + 1) : "busy");
            if (matching) result.put("matching_progress", new JSONObject(matchingProgress.toString()));
            // Report details are attached only outside the waiting state, while the entries hold
            // report rows.
            if (!waiting) LibraryReport.attach(result, reports, payload);
            return result;
        }
    }
}
