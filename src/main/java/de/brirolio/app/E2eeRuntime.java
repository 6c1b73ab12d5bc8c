/*
 * Exposes the encrypted-household operations of one app instance by routing every call through an
 * E2eeRouter whose sessions wrap an E2eeSession, and runs background work on a single scheduled
 * thread. Most public methods only cast the routed session to NativeSession and call one
 * E2eeSession method, choosing router.nativeAction or router.outside. NativeSession keeps two
 * self-rescheduling loops on the shared executor: a pending-write synchronizer that is woken by
 * routed writes and background changes, and a 30-second image-control poll. Image reads take one
 * router lease up front and check it, and the image permit, before and after every step, including
 * each read on the returned stream.
 */
package de.brirolio.app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeRuntime implements AutoCloseable {
    private final BrirolioApp app;
    private final E2eeWire.Connections transport;
    final E2eeRouter router;
    /**
     * One thread runs both the synchronization task and the image-control poll, so the two never
     * overlap; close() shuts it down, and later scheduling attempts are then rejected and ignored.
     */
    private final ScheduledExecutorService synchronizer = Executors.newSingleThreadScheduledExecutor();
    private volatile Runnable beforeWorkerRelease;

    void beforeWorkerReleaseForTest(Runnable test) {
        throw new IllegalStateException("Test observer unavailable");
    }

    E2eeRuntime(BrirolioApp app) { this(app, app.api::connect, false, null); }

    E2eeRuntime(BrirolioApp app, E2eeWire.Connections transport) {
        this(app, transport, true, null);
    }

    E2eeRuntime(BrirolioApp app, E2eeWire.Connections transport, E2eeTrailer.Probe probe) {
        this(app, transport, true, probe);
    }

    private E2eeRuntime(BrirolioApp app, E2eeWire.Connections transport, boolean custom,
                        E2eeTrailer.Probe probe) {
        if (custom) throw new IllegalStateException("Test transport unavailable");
        this.app = app;
        this.transport = transport;
        // The identity supplier is evaluated by the router, so it reads the current routing
        // identity, household generation and changing flag from the app each time rather than once
        // at construction.
        router = new E2eeRouter(() -> {
            SecureStore.RoutingIdentity identity = app.store.routingIdentity();
            return new E2eeRouter.Identity("https://www.app-origin.example", identity.household(),
                    identity.deviceFingerprint(), app.householdGeneration, app.householdChanging);
        }, identity -> new NativeSession(new E2eeSession(app, app.store, transport,
                identity.origin(), identity.household(), () -> app.activeToken, probe)));
    }

    JSONObject state() throws Exception {
        return router.nativeAction(session -> {
            E2eeSession core = ((NativeSession)session).core;
            // A refresh that cannot reach the service is tolerated once a mode is known, and the
            // last known state is returned; only while the mode is still "unknown" does the
            // Unavailable escape to the caller.
            try { core.refresh(); }
            catch (E2eeWire.Unavailable unavailable) {
                if (core.state().optString("mode").equals("unknown")) throw unavailable;
            }
            return core.state();
        });
    }

    JSONObject entryState() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.entryState());
    }

    JSONObject startup(Consumer<JSONObject> progress) throws Exception {
        return router.outside(session -> {
            NativeSession native_ = (NativeSession)session;
            JSONObject state = native_.core.startup(progress);
            // If startup leaves queued work, the first synchronization pass is scheduled 150 ms
            // later on the background thread.
            if (native_.core.hasPending()) native_.schedule(150);
            return state;
        });
    }

    /**
     * Best effort: any failure, including routing failure, is swallowed and the preload is simply
     * skipped.
     */
    void preloadExisting() {
        try { router.outside(session -> { ((NativeSession)session).core.preloadExisting(); return null; }); }
        catch (Exception ignored) { }
    }

    void resumeImageControl() {
        // Image control is resumed only while the app is visible or has private background work,
        // is not offline, and holds a token starting with "ck-local-"; otherwise nothing is
        // scheduled.
        if (!(app.foreground || app.backgroundJobs.hasPrivateWork()) || app.offlineSession ||
                !app.activeToken.startsWith("ck-local-")) return;
        // The watch is started from the synchronizer thread rather than the caller's; if the
        // executor is already shut down the rejection is dropped, and routing errors inside the
        // task are dropped too.
        try { synchronizer.execute(() -> { try { router.nativeAction(session -> {
            ((NativeSession)session).watchImageControl(); return null; });
        } catch (Exception ignored) { } }); } catch (RejectedExecutionException ignored) { }
    }

    boolean autoReanchor() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.autoReanchor());
    }

    void importRecovery(String code, boolean startMigration) throws Exception {
        router.nativeAction(session -> {
            ((NativeSession)session).core.importRecovery(code, startMigration); return null; });
    }

    void importRecovery(String code, boolean startMigration, Consumer<RecoveryProgress.Phase> progress) throws Exception {
        router.nativeAction(session -> {
            ((NativeSession)session).core.importRecovery(code, startMigration, progress); return null; });
    }

    String recoveryCode(String token) throws Exception {
        return router.outside(session -> {
            E2eeSession core = ((NativeSession)session).core;
            // Both recoveryCode and beginMatching wait for entry authority for the given token
            // before asking the session for token-bound data.
            core.awaitEntryAuthority(token);
            return core.recoveryCode(token);
        });
    }

    void verifyLogin(String token) throws Exception {
        router.outside(session -> { ((NativeSession)session).core.verifyLogin(token); return null; });
    }

    void synchronize() throws Exception {
        router.outside(session -> { ((NativeSession)session).core.synchronize(); return null; });
    }

    Set<String> pendingIds() throws Exception {
        return router.outside(session -> ((NativeSession)session).core.pendingIds());
    }

    List<String> dropParked(Set<String> ids) throws Exception {
        return router.outside(session -> ((NativeSession)session).core.dropParked(ids));
    }

    E2eeMatching.Work beginMatching(String token, E2eeMatching.Guard guard) throws Exception {
        return router.outside(session -> {
            E2eeSession core = ((NativeSession)session).core;
            core.awaitEntryAuthority(token);
            return core.beginMatching(token, guard);
        });
    }

    void wakeCovers() {
        // wakeCovers and pauseCovers are fire-and-forget; a failed routing or session call leaves
        // cover handling as it was without reporting.
        try { router.nativeAction(session -> { ((NativeSession)session).core.wakeCovers(); return null; }); }
        catch (Exception ignored) { }
    }

    void pauseCovers() {
        try { router.nativeAction(session -> { ((NativeSession)session).core.pauseCovers(); return null; }); }
        catch (Exception ignored) { }
    }

    JSONObject coverPreload(String key, String stablePhoto, String coverPhoto) throws Exception {
        return router.outside(session -> {
            NativeSession native_ = (NativeSession)session;
            // An already-cached window cover is returned directly; only on a miss does the method
            // cancel or wait for image control before the full preload.
            JSONObject value = native_.core.readWindowCover(key, stablePhoto, coverPhoto);
            if (value != null) return value;
            // The literal "cancel" in stablePhoto selects cancellation of a cover that is being
            // checked; if that yields nothing, the normal preload below still runs without waiting
            // for image control.
            if (stablePhoto.equals("cancel")) {
                value = native_.core.cancelCheckingCover(key, coverPhoto);
                if (value != null) return value;
            } else native_.core.awaitImageControl();
            return native_.core.coverPreload(key, stablePhoto, coverPhoto);
        });
    }

    JSONObject migrationState() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.migrationState());
    }

    JSONObject prepareEmptyHousehold(BooleanSupplier cancelled) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.prepareEmptyHousehold(cancelled));
    }

    String migrationCode() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.migrationCode());
    }

    JSONObject verifyMigrationRecovery(String text) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.verifyMigrationRecovery(text));
    }

    String migrationHead() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.migrationHead());
    }

    JSONObject activateMigration(String head) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.activateMigration(head));
    }

    JSONObject finishMigration() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.finishMigration());
    }

    JSONArray maintenanceProfiles() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.maintenanceProfiles());
    }

    String unlockMaintenance(String profile, String pin) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.unlockMaintenance(profile, pin));
    }

    void endMaintenance() throws Exception {
        router.nativeAction(session -> { ((NativeSession)session).core.endMaintenance(); return null; });
    }

    JSONObject rotationState(String token) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.rotationState(token));
    }

    JSONObject prepareRotation(String token, boolean restart, BooleanSupplier cancelled) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.prepareRotation(token, restart, cancelled));
    }

    String rotationCode(String token) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.rotationCode(token));
    }

    JSONObject confirmRotationCode(String token, String text) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.confirmRotationCode(token, text));
    }

    String rotationHead(String token) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.rotationHead(token));
    }

    JSONObject commitRotation(String token, String head) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.commitRotation(token, head));
    }

    JSONObject finishRotation(String token) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.finishRotation(token));
    }

    JSONArray conflictProfiles() throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.conflictProfiles());
    }

    String unlockConflict(String profile, String pin) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.unlockConflict(profile, pin));
    }

    JSONObject conflictReview(String token) throws Exception {
        return router.nativeAction(session -> ((NativeSession)session).core.conflictReview(token));
    }

    void keepConfirmed(String token, String binding) throws Exception {
        router.nativeAction(session -> {
            ((NativeSession)session).core.keepConfirmed(token, binding); return null; });
    }

    /**
     * Reports whether the permit check for this key currently passes: any exception from routing
     * or guardImage becomes false instead of propagating.
     */
    boolean imagePermit(String key) {
        try {
            return router.outside(session -> {
                ((NativeSession)session).core.guardImage(key, false); return true;
            });
        } catch (Exception e) {
            return false;
        }
    }

    interface LegacyImage {
        E2eeImages.Image load() throws Exception;
    }

    /**
     * Runs one image step under the given lease, retrying until it completes or the read's
     * deadline or lease check throws. Each attempt first checks the remaining deadline and waits
     * for image control, then validates the lease, runs the action, and validates the lease again
     * before returning the result, so a result is never handed back from a lease that ended during
     * the action.
     */
    private <T> T imageAction(E2eeRouter.Lease lease, NativeSession owner,
                              E2eeRouter.NativeAction<T> action) throws Exception {
        E2eeImageRead read = E2eeImageRead.current();
        for (;;) {
            read.deadline.remaining();
            owner.core.awaitImageControl(read.deadline);
            try {
                router.leased(lease, session -> null);
                T result = action.run(owner);
                return router.leased(lease, session -> result);
            } catch (E2eeReadWindow.WaitForWrite write) {
                write.await(true, read.deadline);
            } catch (E2eeImages.Pending ignored) {
                // A pending image counts as a retry on the current read before the loop tries
                // again.
                read.retry();
            }
        }
    }

    E2eeImages.Image image(String key, LegacyImage legacy) throws Exception {
        // The whole lookup, including its retries, runs inside one E2eeImageRead context, which
        // supplies the deadline and retry accounting used by imageAction.
        return E2eeImageRead.call(() -> imageWithin(key, legacy));
    }

    private E2eeImages.Image imageWithin(String key, LegacyImage legacy) throws Exception {
        // The lease is taken once, so the preparation, the open and every later stream read are
        // all tied to this same session.
        E2eeRouter.Lease lease = router.lease();
        NativeSession owner = (NativeSession)lease.session();
        E2eeImages.Load encrypted;
        for (;;) {
            encrypted = imageAction(lease, owner, session -> owner.core.prepareImage(key));
            // No encrypted load means the image is still served through the legacy path.
            boolean compatibility = encrypted == null;
            // Only encrypted images start the image-control watch; legacy images do not need it.
            if (!compatibility) owner.watchImageControl();
            E2eeImages.Image image;
            try { image = compatibility ? legacy.load() : encrypted.open(); }
            catch (E2eeImages.Pending | E2eeImages.ReadMiss ignored) { E2eeImageRead.current().retry(); continue; }
            InputStream body = image.input();
            boolean current = compatibility;
            try {
                return imageAction(lease, owner, session -> {
                    // The permit is checked under the lease before the wrapped stream is handed
                    // out, so an image whose permit lapsed during the open is never returned.
                    owner.core.guardImage(key, current);
                    // Every read re-checks the image permit before and after touching the stream.
                    InputStream guarded = new FilterInputStream(body) {
                        // Each stream operation gets its own E2eeImageRead context and runs as two
                        // imageAction steps: the read with a permit check before it, then a second
                        // permit check afterwards. Any failure closes the stream and surfaces as
                        // an IOException, so a reader sees the revoked permit as an ordinary I/O
                        // error.
                        private <T> T readGuard(E2eeRouter.NativeAction<T> action) throws IOException {
                            try {
                                return E2eeImageRead.call(() -> { T result = imageAction(lease, owner, guarded -> {
                                        owner.core.guardImage(key, current); return action.run(guarded); });
                                    imageAction(lease, owner, guarded -> {
                                        owner.core.guardImage(key, current); return null; });
                                    return result;
                                });
                            } catch (Exception e) {
                                close(); throw new IOException("Bildfreigabe abgelaufen.", e);
                            }
                        }

                        @Override public int read() throws IOException {
                            return readGuard(guarded -> in.read());
                        }

                        @Override public int read(byte[] bytes, int offset, int count) throws IOException {
                            try {
                                return readGuard(guarded -> in.read(bytes, offset, count));
                            } catch (IOException e) {
                                // On failure the caller's target range is zeroed, so bytes already
                                // copied in by a read whose permit was then refused do not remain
                                // in the buffer.
                                Arrays.fill(bytes, offset, offset + count, (byte)0);
                                throw e;
                            }
                        }
                    };
                    return new E2eeImages.Image(image.mime(), guarded, image.fetchedAt(), image.expiresAt(),
                            image.validation());
                });
            } catch (Exception e) {
                // If wrapping fails, including a failed permit check, the opened body is closed
                // here before the exception propagates, because no caller receives it to close it.
                body.close();
                throw e;
            }
        }
    }

    /**
     * shutdownNow drops queued synchronization and image-control tasks before the router and its
     * sessions are closed.
     */
    @Override public void close() { synchronizer.shutdownNow(); router.close(); }

    private final class NativeSession implements E2eeRouter.Session {
        final E2eeSession core;
        /**
         * Counts wakeups so a synchronization pass can tell whether new work arrived while it ran.
         */
        final AtomicLong wakeups = new AtomicLong();
        /**
         * Set while a synchronization task is queued or running, so at most one pass of the
         * schedule chain is pending at a time.
         */
        final AtomicBoolean scheduled = new AtomicBoolean();
        /**
         * Set while an image-control poll is queued or running, so at most one poll is pending at
         * a time.
         */
        final AtomicBoolean controlScheduled = new AtomicBoolean();
        /**
         * Once set, queued tasks for this session skip their work and no new tasks are scheduled.
         */
        volatile boolean closed;

        NativeSession(E2eeSession core) {
            this.core = core;
            // Entry-access changes are forwarded to the app, and background changes wake the
            // synchronizer 150 ms later unless the session is closed.
            core.entryAccess(app::entryAccessChanged);
            core.backgroundChanged(() -> { if (!closed) { wakeups.incrementAndGet(); schedule(150); } });
        }

        @Override public JSONObject route(String path, String method, JSONObject body,
                                          String idempotency) throws Exception {
            E2eeSession.RouteReply result = core.routeReply(path, method, body, idempotency);
            JSONObject value = result.value();
            // A reply carrying items may list images, so it starts the image-control watch.
            if (value != null && value.has("items")) watchImageControl();
            // Only writes wake the synchronizer: cached replies and GETs on read-window paths
            // never do, and neither does anything when no work is pending.
            if (!result.cached() && !(method.equals("GET") && E2eeReadWindow.READS.contains(path)) &&
                                    core.hasPending()) {
                wakeups.incrementAndGet(); schedule(150);
            }
            return value;
        }

        @Override public boolean legacyOnline() throws Exception {
            // True only if a fresh refresh reports the "legacy" mode; a refresh failure
            // propagates.
            return core.refresh().mode().equals("legacy");
        }

        @Override public void clearProfiles() { core.clearProfiles(); }
        @Override public void invalidateReads() { core.invalidateReads(); }

        @Override public E2eeSummaryReads.Change summaryProfileChange() {
            return core.summaryProfileChange();
        }

        @Override public void close() { closed = true; core.close(); }

        void watchImageControl() {
            // Polling only starts under the same app conditions the task re-checks on each run,
            // but with any non-empty token; the compareAndSet makes a second caller return while a
            // poll is already armed.
            if (closed || !(app.foreground || app.backgroundJobs.hasPrivateWork()) ||
                    app.offlineSession || app.activeToken.isEmpty() ||
                    !controlScheduled.compareAndSet(false, true)) return;
            try {
                synchronizer.schedule(() -> {
                    boolean reschedule;
                    try {
                        if (!closed && (app.foreground || app.backgroundJobs.hasPrivateWork()) &&
                                !app.offlineSession && !app.activeToken.isEmpty()) {
                            router.outside(session -> {
                                // The router may have switched to another session during the 30 s
                                // delay; only the session that scheduled the poll fetches, and the
                                // generation from beginImageControl lets finishImageControl tell
                                // which round the result belongs to.
                                if (session == this) {
                                    long generation = core.beginImageControl();
                                    E2eeSession.ImageControl control = core.fetchImageControl();
                                    core.finishImageControl(generation, control);
                                }
                                return null;
                            });
                            reschedule = true;
                        } else {
                            reschedule = false;
                        }
                    } catch (E2eeWire.Unavailable ignored) {
                        // An unavailable service keeps polling: the flag is cleared first so the
                        // re-arming call can take it, and the next attempt comes 30 s later. Other
                        // exceptions end the loop until something calls watchImageControl again,
                        // and errors clear the flag and rethrow.
                        controlScheduled.set(false); watchImageControl(); return;
                    } catch (Exception ignored) {
                        controlScheduled.set(false); return;
                    } catch (Throwable e) {
                        controlScheduled.set(false); throw e;
                    }
                    // The flag must be cleared before re-arming, otherwise the compareAndSet in
                    // watchImageControl would fail and the loop would stop.
                    controlScheduled.set(false);
                    if (reschedule) watchImageControl();
                }, 30, TimeUnit.SECONDS);
            } catch (RejectedExecutionException ignored) {
                // After shutdown the poll cannot be queued, so the flag is released and no poll
                // runs.
                controlScheduled.set(false);
            }
        }

        /**
         * Queues one synchronization pass after the given delay; follow-up passes use 5000 ms and
         * continue while work stays pending or the service is unavailable.
         */
        void schedule(long delayMillis) {
            if (closed || !scheduled.compareAndSet(false, true)) return;
            try {
                synchronizer.schedule(() -> {
                    try {
                    router.outside(session -> {
                        // The wakeup count is taken before synchronizing; for example, if it reads
                        // 3 and a routed write raises it to 4 during the pass, the finally block
                        // sees the change and checks for pending work again.
                        long generation = wakeups.get();
                        boolean again = false;
                        try {
                            // A pass from a session that is no longer current, or already closed,
                            // does no work and does not reschedule unless wakeups arrived
                            // meanwhile.
                            if (session == this && !closed) {
                                core.synchronize();
                                again = core.hasPending();
                            }
                        } catch (E2eeWire.Unavailable ignored) {
                            // An unreachable service keeps retrying until the session closes,
                            // whereas any other failure ends the chain until the next wakeup.
                            again = !closed;
                        } catch (Exception ignored) {
                        } finally {
                            // Cleared before the reschedule below, so that call's compareAndSet
                            // can succeed.
                            scheduled.set(false);
                            // A wakeup during the run may have queued new work.
                            if (!again && !closed && wakeups.get() != generation) {
                                try { again = core.hasPending(); } catch (Exception ignored) { }
                            }
                            if (again) schedule(5000);
                        }
                        return null;
                    });
                    } catch (Exception ignored) {
                        // When routing itself fails, the inner finally block never runs, so the
                        // flag is released here to let a later wakeup schedule again.
                        scheduled.set(false);
                    }
                }, delayMillis, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) { scheduled.set(false); }
        }
    }
}
