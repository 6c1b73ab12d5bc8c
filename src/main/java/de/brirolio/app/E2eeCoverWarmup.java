/*
 * Loads cover images for a set of object keys, one key at a time, on a single scheduled worker
 * thread. Work runs either as background warming of every known target or as a user-started job
 * whose counters `status()` reports. `add`, `wake` and `start` fill the pending queue and call
 * `expedite`, which schedules `step`. `step` waits out playback, inactive access and foreground
 * load, then runs `access.load` under an observer that records opened connections and can abort
 * the load. A generation counter, bumped by `pause` and `clear`, lets `step` discard runs that
 * were overtaken; shared state is guarded by this object's monitor.
 */
package de.brirolio.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/// Lets cover work run only while foreground operations and playback are idle; playback priority
/// disconnects only the connections opened by this warmup.
final class E2eeCoverWarmup implements AutoCloseable {
    /**
     * Outcomes of one load: `step` counts each in its own counter, and LIMITED also counts as
     * failed and ends a manual job at once.
     */
    enum Result { CACHED, LOADED, AVAILABLE, LIMITED }

    interface Access {
        boolean active();
        boolean foregroundBusy();
        void cover(String objectKey) throws Exception;
        /**
         * The defaults reduce loading to `cover` and report LOADED; the manual flag is ignored
         * unless an implementation overrides the two-argument form.
         */
        default Result load(String objectKey) throws Exception {
            cover(objectKey);
            return Result.LOADED;
        }
        default Result load(String objectKey, boolean manual) throws Exception {
            return load(objectKey);
        }
    }

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Access access;
    /**
     * Every key added since the last clear, in insertion order, while `pending` holds what the
     * current pass still has to do, front first.
     */
    private final LinkedHashSet<String> targets = new LinkedHashSet<>();
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    /**
     * Connections opened by the load in flight, kept so pause, clear or playback can disconnect
     * them.
     */
    private final Set<HttpURLConnection> connections = new HashSet<>();
    private PlaybackPriority priority;
    private AutoCloseable priorityListener;
    private ScheduledFuture<?> scheduled;
    /**
     * Incremented by `pause` and `clear`; a step compares it with the value it captured to tell
     * whether its run is still current.
     */
    private long generation;
    private boolean running;
    private boolean closed;
    private boolean paused;
    private boolean manual;
    private String jobId = "";
    private String state = "idle";
    private int total;
    private int completed;
    private int cached;
    private int loaded;
    private int available;
    private int limited;
    private int failed;
    private int consecutiveFailures;

    /// Disconnects the warmup's open connections as soon as playback claims priority.
    void playbackPriority(PlaybackPriority value) {
        priority = value;
        // Runs when playback starts: the connection set is copied under the lock and disconnected
        // outside it, so a slow disconnect never holds the monitor.
        priorityListener = value.onPlayback(() -> {
            List<HttpURLConnection> abort;
            synchronized (this) {
                if (!value.busy()) return;
                abort = new ArrayList<>(connections);
            }
            for (HttpURLConnection connection : abort) connection.disconnect();
        });
    }

    E2eeCoverWarmup(Access access) { this.access = access; }

    synchronized void add(Collection<String> objectKeys) {
        if (closed) return;
        boolean queuedAny = false;
        for (String key : objectKeys) {
            if (targets.add(key)) {
                // During a manual job or while paused, new keys only join `targets`; a later
                // background pass started by `wake` picks them up.
                if (!manual && !paused) pending.addLast(key);
                queuedAny = true;
            }
        }
        // New artwork may resume automatic warmup, but must not implicitly continue or restart an
        // explicit user-triggered coverage job.
        if (queuedAny && !paused && !manual) expedite();
    }

    synchronized void wake() {
        if (closed || paused) return;
        // In background mode a drained queue is refilled with all targets, so each wake revisits
        // every cover; a manual job's queue is left as it is.
        if (!manual && pending.isEmpty()) pending.addAll(targets);
        expedite();
    }

    synchronized JSONObject status() {
        PlaybackPriority value = priority;
        // Reports playback holding a running job back, not the internal `paused` flag.
        boolean priorityPaused = state.equals("running") && value != null && value.busy();
        return Json.object("id", jobId, "state", state, "paused", priorityPaused, "total", total, "completed", completed,
                "cached", cached, "loaded", loaded, "available", available, "failed", failed);
    }

    /// Starts a user-visible cache job without running it concurrently with background warming. Duplicate
    /// starts while a job is running return the existing job.
    JSONObject start(Collection<String> objectKeys) throws IOException {
        synchronized (this) {
            if (closed) throw new IOException("Bildzugriff geschlossen.");
            if (manual && state.equals("running")) return status();
        }
        // Called outside the lock; it bumps the generation and aborts any background load in
        // flight, so that run neither requeues nor counts toward the new job.
        pause();
        synchronized (this) {
            jobId = E2eeObjects.id();
            manual = true;
            paused = false;
            targets.addAll(objectKeys);
            pending.clear();
            // Duplicates are dropped in first-seen order, so keys [a, b, a] give a total of 2.
            pending.addAll(new LinkedHashSet<>(objectKeys));
            total = pending.size();
            consecutiveFailures = 0; limited = 0; failed = 0; available = 0; loaded = 0; cached = 0; completed = 0;
            // An inactive access gives "disabled" and an empty list gives "finished"; both leave
            // the warmup paused so nothing is scheduled.
            state = !access.active() ? "disabled" : total == 0 ? "finished" : "running";
            if (!state.equals("running")) paused = true; else expedite();
            return status();
        }
    }

    /// Cancelling must name the current job, preventing a stale request from stopping a newer one.
    JSONObject cancel(String expectedId) throws IOException {
        synchronized (this) {
            // Both a mismatched id and an empty one are rejected; `clear` leaves the id empty when
            // no job exists.
            if (!jobId.equals(expectedId) || expectedId.isEmpty()) throw new IOException("Dieser Coverabruf ist nicht mehr aktuell.");
        }
        // Cancelling also stops background warming until `wake` or `add` runs.
        pause();
        return status();
    }

    void pause() {
        List<HttpURLConnection> abort;
        synchronized (this) {
            generation++;
            paused = true;
            pending.clear();
            // Only a running job turns into "cancelled"; finished, error and limited states are
            // kept for `status`.
            if (state.equals("running")) state = "cancelled";
            // A step already running is not interrupted here; the generation change makes its next
            // check fail and its result be dropped.
            if (scheduled != null) scheduled.cancel(false);
            scheduled = null;
            abort = new ArrayList<>(connections);
            connections.clear();
        }
        for (HttpURLConnection connection : abort) connection.disconnect();
    }

    /// Replaces any scheduled run with one after a 750 ms delay.
    private void expedite() {
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
        // `schedule` may still decline, for example while a step is running; that step's finally
        // block schedules the next one.
        schedule(750);
    }

    private void schedule(long delayMs) {
        // The `running` and `scheduled` guards keep at most one step queued or executing at a
        // time.
        if (closed || paused || running || scheduled != null || targets.isEmpty()) return;
        scheduled = worker.schedule(this::step, delayMs, TimeUnit.MILLISECONDS);
    }

    private void step() {
        String objectKey;
        final long startGeneration;
        final long priorityStarted;
        boolean manualRun;
        synchronized (this) {
            // Cleared first so the reschedule calls below are not blocked by the `scheduled !=
            // null` guard.
            scheduled = null;
            if (closed || paused) return;
            PlaybackPriority value = priority;
            // The key stays queued while waiting: a poll every 250 ms during playback or
            // foreground load, and every 5000 ms while access is inactive.
            if (value != null && value.busy()) { schedule(250); return; }
            if (!access.active()) { schedule(5000); return; }
            if (access.foregroundBusy()) { schedule(250); return; }
            if (pending.isEmpty()) return;
            objectKey = pending.pollFirst();
            if (objectKey == null) return;
            startGeneration = generation;
            // The captured revision lets `requireIdle` and the finally block detect playback that
            // started, even if it ended before the load did.
            priorityStarted = priority == null ? 0 : priority.revision();
            running = true;
            manualRun = manual;
        }
        boolean retry = false;
        boolean succeeded = false;
        Result result = null;
        try {
            result = E2eeCancellation.using(new E2eeCancellation.Observer() {
                @Override public void check() throws IOException {
                    synchronized (E2eeCoverWarmup.this) {
                        // The load is aborted once pause, clear or close has run, or once access
                        // turns inactive.
                        if (closed || startGeneration != generation || !access.active()) throw new IOException("Coverabruf beendet.");
                        if (priority != null) priority.requireIdle(priorityStarted);
                    }
                }
                @Override public void opened(HttpURLConnection connection) throws IOException {
                    // A connection opened after cancellation fails the check and is never tracked.
                    synchronized (E2eeCoverWarmup.this) { check(); connections.add(connection); }
                }
                @Override public void closed(HttpURLConnection connection) {
                    synchronized (E2eeCoverWarmup.this) { connections.remove(connection); }
                }
            }, () -> access.load(objectKey, manualRun));
            succeeded = true;
        } catch (E2eeImages.Pending ignored) {
            // The image is not ready yet: put it back at the front for a later attempt.
            retry = true;
        } catch (E2eeCatalog.Rejected rejected) {
            // Authorization rejections pause everything; other rejection codes only fail this key.
            if (Set.of("unauthorized", "forbidden").contains(rejected.code)) pause();
        } catch (E2eeWire.Rejected rejected) {
            if (Set.of("unauthorized", "forbidden").contains(rejected.code)) pause();
        } catch (Exception ignored) {
            // Covers are decorative: explicit jobs count the failed item and stop after repeated faults.
        } finally {
            synchronized (this) {
                running = false;
                if (retry) {
                    // A not-ready image goes back to the front only if the run is still current.
                    if (startGeneration == generation && !closed && !paused) pending.addFirst(objectKey);
                } else {
                    // Playback during the load counts as cancellation: the key is requeued and not
                    // counted, so playback never uses up job progress.
                    boolean cancelled = priority != null && (priority.busy() || priority.revision() != priorityStarted);
                    if (cancelled && startGeneration == generation && !closed && !paused) pending.addFirst(objectKey);
                    // Counters change only for the current manual job while it is running.
                    if (!cancelled && manual && startGeneration == generation && state.equals("running")) {
                        completed++;
                        if (!succeeded) {
                            failed++;
                            consecutiveFailures++;
                        } else {
                            if (result == Result.CACHED) cached++;
                            else if (result == Result.LOADED) loaded++;
                            else if (result == Result.AVAILABLE) available++;
                            else { limited++; failed++; }
                            // LIMITED extends the failure streak, and every other successful
                            // result resets it.
                            consecutiveFailures = result == Result.LIMITED ? consecutiveFailures + 1 : 0;
                        }
                        // Any limited result ends the job, as do three failures in a row;
                        // otherwise the drained job ends "finished" unless all of it failed, so
                        // failures on 2 of 3 keys still give "finished".
                        if (consecutiveFailures >= 3 || limited > 0) { state = limited > 0 ? "limited" : "error"; paused = true; pending.clear(); }
                        else if (pending.isEmpty()) { state = limited > 0 ? "limited" : failed == total ? "error" : "finished"; paused = true; }
                    }
                }
                // Results that needed no fetch (CACHED or AVAILABLE) continue at once; any other
                // result waits 100 ms, and a paused warmup schedules nothing.
                if (!pending.isEmpty()) schedule(succeeded && (result == Result.CACHED || result == Result.AVAILABLE) ? 0 : 100);
            }
        }
    }

    /**
     * Unlike `pause`, this forgets all targets and leaves the warmup unpaused, so a later `add`
     * restarts background warming.
     */
    void clear() {
        List<HttpURLConnection> abort;
        synchronized (this) {
            generation++;
            targets.clear();
            pending.clear();
            manual = false;
            paused = false;
            jobId = "";
            state = "idle";
            consecutiveFailures = 0; limited = 0; failed = 0; available = 0; loaded = 0; cached = 0; completed = 0; total = 0;
            if (scheduled != null) scheduled.cancel(false);
            scheduled = null;
            abort = new ArrayList<>(connections);
            connections.clear();
        }
        for (HttpURLConnection connection : abort) connection.disconnect();
    }

    @Override public void close() {
        // Set before `clear` so a concurrent `add` or `schedule` is refused from here on.
        synchronized (this) { closed = true; }
        clear();
        AutoCloseable subscription = priorityListener;
        if (subscription != null) {
            try { subscription.close(); } catch (Exception ignored) {}
        }
        // Interrupts a step that is still running and drops any scheduled one.
        worker.shutdownNow();
    }
}
