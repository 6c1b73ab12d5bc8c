/*
 * Schedules an automatic library sync for an owner one minute after it becomes ready, at most once
 * per 30 minutes for each generation. Only one sync is pending at a time, and a new owner cancels
 * the previous schedule.
 */
package de.brirolio.app;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

final class LibraryDiscovery {
    interface Access {
        boolean allowed(InventoryJobs.Owner owner);

        boolean busy();

        boolean start(InventoryJobs.Owner owner) throws Exception;
    }

    interface Cancel { void cancel(); }

    interface Scheduler {
        Cancel later(long delayMs, Runnable task);
    }

    static final long DELAY_MS = 60_000;
    static final long INTERVAL_MS = 30 * 60_000;

    /**
     * Keyed by generation in insertion order; attempted keeps at most 8 entries and drops the
     * oldest-inserted key first.
     */
    private final Map<Long, Long> lastAttempt = new LinkedHashMap<>();
    private final Scheduler scheduler;
    private final LongSupplier clock;
    private final Access access;
    private Cancel pending;
    private InventoryJobs.Owner pendingOwner;

    LibraryDiscovery(Scheduler scheduler, LongSupplier clock, Access access) {
        this.scheduler = scheduler;
        this.clock = clock;
        this.access = access;
    }

    synchronized void ready(InventoryJobs.Owner owner) {
        if (!access.allowed(owner)) return;
        Long previous = lastAttempt.get(owner.generation());
        // For example, an attempt at 0 ms blocks ready until 1,800,000 ms have passed.
        if (previous != null && clock.getAsLong() - previous < INTERVAL_MS) return;
        if (owner.equals(pendingOwner)) return;
        cancel();
        pendingOwner = owner;
        pending = scheduler.later(DELAY_MS, () -> discover(owner));
    }

    private synchronized void discover(InventoryJobs.Owner owner) {
        // A cancel or a newer ready clears or replaces pendingOwner, so a stale timer does
        // nothing.
        if (!owner.equals(pendingOwner)) return;
        pending = null;
        pendingOwner = null;
        if (!access.allowed(owner) || access.busy()) return;
        try {
            // A start that returns false records no attempt, so the next ready may schedule again,
            // while a start that throws counts as an attempt.
            if (access.start(owner)) attempted(owner);
        } catch (Exception ignored) {
            attempted(owner);
        }
    }

    synchronized void attempted(InventoryJobs.Owner owner) {
        lastAttempt.put(owner.generation(), clock.getAsLong());
        while (lastAttempt.size() > 8) lastAttempt.remove(lastAttempt.keySet().iterator().next());
    }

    synchronized void cancel() {
        if (pending != null) pending.cancel();
        pending = null;
        pendingOwner = null;
    }
}
