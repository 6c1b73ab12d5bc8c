/*
 * Runs one background library sync at a time and reports its progress as JSON. start runs a Work
 * on the executor inside a Job. The Job's synchronized setters record progress and throw once it
 * is cancelled, so cancelling stops the work at its next report. finish then turns the job's
 * counters into a final phase and error text. active is the job actually running and visible is
 * the one whose status an owner sees; both change only under this object's lock.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

final class InventoryJobs {
    /**
     * The job passed to run is the one to report progress through, and any exception it throws
     * marks the job failed.
     */
    interface Work {
        void run(Job job) throws Exception;
    }

    record Owner(String token, String profile, long generation) {}

    /**
     * running and cancelled are volatile, while the other mutable fields are read and written only
     * inside synchronized methods.
     */
    static final class Job {
        final String id = UUID.randomUUID().toString();
        final Owner owner;
        volatile boolean running = true;
        volatile boolean cancelled;
        int total;
        int done;
        String phase = "Bibliotheksabgleich wird vorbereitet …";
        String current = "";
        int files;
        int succeeded;
        int failed;
        int deferred;
        String error = "";
        final JSONArray log = new JSONArray();

        Job(Owner owner) {
            this.owner = owner;
        }

        /**
         * Every progress setter calls this first, so after cancel the next report throws and
         * unwinds the running work.
         */
        synchronized void check() throws IOException {
            if (cancelled) {
                throw new IOException("Abgleich abgebrochen. Bitte erneut starten.");
            }
        }

        synchronized void total(int count) throws IOException {
            check();
            total = count;
        }

        synchronized void progress(String source, int count) throws IOException {
            check();
            current = source;
            files = count;
            phase = "Medienquelle wird gelesen";
        }

        synchronized void collected(String source, int count, String warning) throws IOException {
            check();
            done++;
            current = source;
            files = count;
            log.put(source + ": " + (warning == null ? count + " Dateien erfasst." : warning));
        }

        synchronized void applying() throws IOException {
            check();
            phase = "Bibliothek wird abgeglichen …";
            current = "";
        }

        synchronized void reconciled(
            int accepted,
            int skipped,
            List<String> warnings
        ) throws IOException {
            reconciled(accepted, skipped, warnings, 0);
        }

        synchronized void reconciled(
            int accepted,
            int skipped,
            List<String> warnings,
            int ambiguous
        ) throws IOException {
            check();
            succeeded = accepted;
            failed = skipped;
            deferred = ambiguous;
            for (String warning : warnings) log.put(warning);
        }

        /**
         * started only tells the caller whether this call launched the job. The log is copied by
         * serialising and reparsing it, so the returned array does not change when later lines are
         * appended.
         */
        synchronized JSONObject snapshot(boolean started) {
            return Json.object(
                "ok", true,
                "run_id", id,
                "started", started,
                "running", running,
                "cancelled", cancelled,
                "phase", phase,
                "done", done,
                "total", total,
                "files", files,
                "succeeded", succeeded,
                "failed", failed,
                "current", current,
                "error", error,
                "log", Json.parse(Json.object("rows", log).toString()).optJSONArray("rows")
            );
        }

        synchronized void cancel() { cancelled = true; }

        /**
         * The first matching case wins: cancellation, then a thrown failure, then skipped sources,
         * then files left for manual review. For example failed 2, succeeded 0 and total 5 give
         * the failed phase with a message counting 2 of 5 sources; with succeeded above 0 the
         * phase says the sync was partly done instead.
         */
        synchronized void finish(Exception failure) {
            running = false;
            current = "";
            if (cancelled) {
                phase = "Abgleich abgebrochen";
                error = "Bitte Bibliothek erneut aktualisieren.";
            } else if (failure != null) {
                phase = "Abgleich fehlgeschlagen";
                error = "Die Bibliothek konnte nicht vollständig aktualisiert werden. "
                    + "Bitte Verbindung und Medienquellen prüfen.";
            } else if (failed > 0) {
                phase = succeeded > 0 ? "Abgleich teilweise abgeschlossen" : "Abgleich fehlgeschlagen";
                error = failed + " von " + total + " Medienquellen konnten nicht abgeglichen werden. "
                    + "Bestehende Einträge dieser Quellen bleiben erhalten.";
            } else if (deferred > 0) {
                phase = "Abgleich abgeschlossen · Zuordnungen offen";
                error = deferred + " Dateien benötigen eine manuelle Prüfung. "
                    + "Vorhandene Zuordnungen bleiben erhalten.";
            } else {
                phase = total == 0 ? "Keine Medienquellen eingerichtet" : "Bibliothek aktualisiert";
            }
        }
    }

    final Executor executor;
    private Job active;
    private Job visible;

    InventoryJobs(Executor executor) {
        this.executor = executor;
    }

    /**
     * A running, uncancelled job of the same owner is reused and reported with started false, and
     * retry also makes it the visible one. A running job of another owner is cancelled and
     * replaced.
     */
    synchronized JSONObject start(Owner owner, boolean retry, Work work) throws IOException {
        if (active != null && active.running) {
            if (active.owner.equals(owner) && !active.cancelled) {
                if (retry) visible = active;
                return active.snapshot(false);
            }
            active.cancel();
        }
        Job job = new Job(owner);
        active = job;
        // Without retry, a same-owner visible job is kept, so that owner keeps seeing the earlier
        // run's status.
        if (retry || visible == null || !visible.owner.equals(owner)) visible = job;
        try {
            executor.execute(() -> {
                Exception failure = null;
                try {
                    // Checking before the work makes a job that was cancelled while queued fail at
                    // once, and finish in the finally block always clears running.
                    job.check();
                    work.run(job);
                } catch (Exception error) {
                    failure = error;
                } finally {
                    job.finish(failure);
                }
            });
        } catch (RuntimeException error) {
            job.finish(error);
            throw new IOException("Der Abgleich konnte nicht gestartet werden.", error);
        }
        return job.snapshot(true);
    }

    /**
     * Another owner, or no visible job, gets an idle reply. An empty runId accepts whatever run is
     * visible, while a different id means the caller is polling a replaced run.
     */
    synchronized JSONObject status(Owner owner, String runId) throws IOException {
        if (visible == null || !visible.owner.equals(owner)) {
            return Json.object(
                "ok", true,
                "running", false,
                "phase", "Bereit",
                "done", 0,
                "total", 0,
                "log", new JSONArray()
            );
        }
        if (!runId.isEmpty() && !runId.equals(visible.id)) {
            throw new IOException("Dieser Abgleich ist nicht mehr aktuell. Bitte erneut starten.");
        }
        return visible.snapshot(false);
    }

    /**
     * Unlike cancelActive, this also drops the visible job, so every later status call gets the
     * idle reply.
     */
    synchronized void close() {
        if (active != null) active.cancel();
        visible = null;
    }

    synchronized void cancelActive() {
        if (active != null) active.cancel();
    }

    synchronized boolean busy() {
        return active != null && active.running;
    }
}
