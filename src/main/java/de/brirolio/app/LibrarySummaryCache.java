/*
 * Writes the active profile's library summary to the store on one background worker, keeping only
 * the newest pending offer. Callers take an order from `next` and pass it to `offer` under
 * householdLock. `invalidate` raises `latest` past every order issued so far, so those orders are
 * dropped. The worker prepares each summary outside the locks, then re-checks order and ownership
 * under householdLock and this monitor before applying it.
 */
package de.brirolio.app;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LibrarySummaryCache {
    private record Owner(long generation, String token, String profile, String key) {}
    private record Pending(Owner owner, long order, String value) {}

    private final BrirolioApp app;
    private final Executor worker;
    /**
     * Source of orders from `next` and of invalidation marks.
     */
    private long sequence;
    /**
     * Highest accepted order; `offer` ignores anything not above it.
     */
    private long latest;
    private Pending pending;
    private Pending last;
    private SecureStore.PreparedSummary applied;
    private boolean running;
    volatile boolean failed;

    LibrarySummaryCache(BrirolioApp app) { this(app, Executors.newSingleThreadExecutor()); }
    LibrarySummaryCache(BrirolioApp app, Executor worker) { this.app = app; this.worker = worker; }
    synchronized long next() { return ++sequence; }
    /**
     * Setting latest to a fresh sequence value makes every earlier order stale, including an entry
     * already being prepared.
     */
    synchronized void invalidate() { pending = last = null; applied = null; latest = ++sequence; }
    /**
     * Invalidation and the change happen under one monitor hold, so no offer can interleave
     * between them.
     */
    synchronized void profileState(Runnable change) { invalidate(); change.run(); }

    private boolean current(Owner owner) {
        // The owner must match the current generation and the active token and profile, and that
        // profile must still be authenticated with that token.
        return !app.householdChanging && owner.generation == app.householdGeneration && !owner.token.isEmpty()
                && owner.token.equals(app.activeToken) && owner.profile.equals(app.activeProfile)
                && owner.token.equals(app.authenticatedProfiles.get(owner.profile));
    }

    /** Caller holds householdLock. */
    synchronized void offer(JSONObject summary, String token, long order) {
        if (!Thread.holdsLock(app.householdLock)) throw new IllegalStateException("Household lock required");
        if (order <= latest) return;
        Owner owner = new Owner(app.householdGeneration, token, app.activeProfile, app.profileDataKey("library:", app.activeProfile));
        if (!current(owner)) return;
        latest = order;
        String encoded = summary.toString();
        // A summary identical to the last applied one for the same owner is skipped, but only
        // while the store still holds that applied entry.
        if (last != null && owner.equals(last.owner) && encoded.equals(last.value) && applied != null && app.store.containsSummary(applied)) pending = null;
        else {
            pending = new Pending(owner, order, encoded);
            // A new pending entry replaces any older one, and a second drain is started only when
            // none is running.
            if (!running) { running = true; worker.execute(this::drain); }
        }
    }

    private void drain() {
        while (true) {
            Pending next;
            // `running` is cleared under the same monitor that `offer` checks, so an offer made
            // after this point starts a new drain.
            synchronized (this) { next = pending; pending = null; if (next == null) { running = false; return; } }
            try {
                SecureStore.PreparedSummary entry = app.store.prepareSummary(next.owner.key, next.value);
                // Locks are taken as householdLock then this, the same order as `offer` callers,
                // so the two paths cannot deadlock.
                synchronized (app.householdLock) { synchronized (this) {
                    // A newer order or a change of owner during preparation discards this result.
                    if (next.order != latest || !current(next.owner)) continue;
                    app.store.applySummary(entry); last = next; applied = entry; failed = false;
                } }
            } catch (Exception e) { failed = true; }
        }
    }
}
