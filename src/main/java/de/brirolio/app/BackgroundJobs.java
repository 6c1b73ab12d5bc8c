/*
 * Keeps one task per key in an insertion-ordered map, starts the foreground service when a task
 * begins and polls running tasks until they end. begin hands out a Task; the caller then gives it
 * a status reader and cancel action through bind, or calls failed if setup never got that far.
 * Each refresh pass runs on a single observer thread, ends tasks whose owner no longer matches the
 * session, reads status for the rest, then asks the service on the main thread to redraw or stop.
 * The map and the previous links are guarded by this object's monitor.
 */
package de.brirolio.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Owns user-started work and keeps the foreground service informed about it. */
final class BackgroundJobs {
    interface Status {
        JSONObject read() throws Exception;
    }

    final class Task {
        final String key, label;
        final FileCheckJobs.Owner owner;
        final boolean admin;
        volatile Runnable cancel = () -> {};
        volatile Status status;
        volatile JSONObject value = Json.object("working", true);
        Task previous;
        volatile boolean cancelled;

        Task(String key, String label, FileCheckJobs.Owner owner, boolean admin) {
            this.key = key;
            this.label = label;
            this.owner = owner;
            this.admin = admin;
        }

        /**
         * Clears the restore link because a bound task no longer falls back to the one it
         * replaced; if the task was already marked cancelled, the new cancel action runs at once
         * so that stop is not lost.
         */
        void bind(Status status, Runnable cancel) {
            synchronized (BackgroundJobs.this) {
                this.cancel = cancel;
                this.status = status;
                previous = null;
            }
            if (cancelled) cancel.run();
            refresh();
        }

        /**
         * Only an unbound task is undone: the displaced task returns if this one still holds the
         * key and the displaced one is still valid, otherwise the key is freed.
         */
        void failed() {
            synchronized (BackgroundJobs.this) {
                if (this.status != null) return;
                if (previous != null && valid(previous)) tasks.replace(key, this, previous);
                else tasks.remove(key, this);
                previous = null;
            }
            refresh();
        }

        /**
         * True only when this call removed the task, so refresh cancels just the tasks it removed
         * itself.
         */
        boolean finish() {
            boolean removed;
            synchronized (BackgroundJobs.this) { removed = tasks.remove(key, this); }
            refresh();
            return removed;
        }
    }

    private final BrirolioApp app;
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final ExecutorService observer = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean observing;
    volatile BackgroundTaskService service;

    BackgroundJobs(BrirolioApp app) { this.app = app; }

    /**
     * A replaced task with the same, still valid owner is kept as previous so failed can restore
     * it, which also happens when Android refuses the service start.
     */
    synchronized Task begin(
            String key, String label, FileCheckJobs.Owner owner, boolean admin) throws IOException {
        Task previous = tasks.get(key), task = new Task(key, label, owner, admin);
        if (!app.foreground || !valid(task)) {
            throw new IOException("Bitte die Aufgabe in der geöffneten App starten.");
        }
        if (previous != null && Objects.equals(previous.owner, owner) && valid(previous)) {
            task.previous = previous;
        }
        tasks.put(key, task);
        try {
            app.startForegroundService(new Intent(app, BackgroundTaskService.class));
        } catch (RuntimeException e) {
            task.failed();
            throw new IOException("Android konnte die Hintergrundaufgabe nicht starten. Bitte die App öffnen"
                    + " und erneut versuchen.", e);
        }
        // The activity is compared again on the main thread so the prompt only reaches one that is
        // still in the foreground.
        MainActivity activity = app.foregroundActivity;
        if (activity != null)
            main.post(() -> { if (app.foregroundActivity == activity) activity.offerDownloadNotifications(); });
        if (owner != null) app.encrypted.resumeImageControl();
        refresh();
        return task;
    }

    /**
     * Ownerless tasks are always valid; owned ones need a settled online household of the same
     * generation whose active token and authenticated token for the owner's profile both equal the
     * owner's, and admin tasks also need an active admin profile not marked as child.
     */
    private boolean valid(Task task) {
        FileCheckJobs.Owner owner = task.owner;
        return owner == null || !app.householdChanging && !app.offlineSession
                && owner.generation() == app.householdGeneration
                && !owner.token().isEmpty() && owner.token().equals(app.activeToken)
                && owner.profile().equals(app.activeProfile)
                && owner.token().equals(app.authenticatedProfiles.get(owner.profile()))
                && (!task.admin
                || app.activeAdmin && !app.activeProfileData.optBoolean("is_child"));
    }

    synchronized boolean allowsAdmin(String profile, long generation) {
        return tasks.values().stream().anyMatch(task -> task.admin && task.owner != null
                && task.owner.profile().equals(profile)
                && task.owner.generation() == generation && valid(task));
    }

    synchronized boolean allowsCovers() {
        Task task = tasks.get("covers");
        return task != null && valid(task);
    }

    synchronized boolean hasPrivateWork() {
        return tasks.values().stream().anyMatch(task -> task.owner != null && valid(task));
    }

    synchronized boolean active() { return !tasks.isEmpty(); }

    synchronized List<Task> snapshot() { return new ArrayList<>(tasks.values()); }

    /**
     * While a pass is queued or running, further calls return at once; the service's one-second
     * tick starts the next pass.
     */
    void refresh() {
        synchronized (this) {
            if (observing) return;
            observing = true;
        }
        observer.execute(() -> {
            try {
                for (Task task : snapshot()) {
                    if (!valid(task)) {
                        // Marking it cancelled makes a later bind run its cancel action too.
                        if (task.finish()) {
                            task.cancelled = true;
                            task.cancel.run();
                        }
                        continue;
                    }
                    if (task.status == null) continue;
                    try {
                        task.value = task.status.read();
                        // Without a true working flag the task ends without being cancelled; a
                        // throwing reader ends and cancels it.
                        if (!task.value.optBoolean("working")) task.finish();
                    } catch (Exception e) {
                        if (task.finish()) task.cancel.run();
                    }
                }
            } finally {
                synchronized (this) { observing = false; }
                main.post(() -> { var current = service; if (current != null) current.refresh(); });
            }
        });
    }

    /**
     * Cancel actions run outside the lock, each guarded so one failure does not skip the rest; the
     * service refresh then finds no tasks and stops.
     */
    void cancelAll() {
        List<Task> current;
        synchronized (this) {
            current = new ArrayList<>(tasks.values());
            tasks.clear();
        }
        for (Task task : current) {
            try { task.cancelled = true; task.cancel.run(); }
            catch (RuntimeException ignored) {}
        }
        var active = service;
        if (active != null) main.post(active::refresh);
    }

    /**
     * A stale service is ignored, and only an ungraceful stop cancels the remaining tasks.
     */
    void serviceStopped(BackgroundTaskService stoppedService, boolean graceful) {
        if (service != stoppedService) return;
        service = null;
        if (!graceful) cancelAll();
    }
}
