/*
 * Deletes object and control files that are no longer reachable from the roots in use, in small
 * resumable turns on one low-priority daemon thread. Every instance for a directory shares one
 * Gate. The Gate holds an exclusive lock file against other processes, counts leases and pins, and
 * keeps a generation number that every state change bumps. A turn takes a Snapshot, which fails
 * while a lease is open or a pin has no root. It then computes the files to keep and persists the
 * current and fallback roots. Each deletion first rechecks the snapshot and abandons the plan if
 * anything moved.
 */
package de.brirolio.app;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules bounded, resumable collection of unreferenced objects in the private store. */
final class E2eeRetention {
    /**
     * generation is the gate counter at capture, fallbackSeed is the first root any pin verified,
     * and readers are the distinct pin roots.
     */
    record Snapshot(long generation, E2eeObjects.Reference current, E2eeObjects.Reference fallbackSeed,
                    List<E2eeObjects.Reference> readers) {}
    interface Lease extends AutoCloseable { @Override void close(); }
    interface Pin extends AutoCloseable {
        void root(E2eeObjects.Reference root); @Override void close();
    }

    private static final long SWEEP_INTERVAL_MS = 10L * 60L * 1_000L;
    private static final Map<File, Gate> GATES = new HashMap<>();
    /**
     * This one static thread runs every scheduled turn of every instance, so turns never overlap
     * within the process.
     */
    private static final ScheduledExecutorService WORK = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "private-store-retention"); thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY); return thread;
    });
    /** Per-directory guard holding the cross-process ownership lock, leases, pins and collector state. */
    static final class Gate {
        final ReentrantLock collector = new ReentrantLock();
        private FileLock ownership;
        private java.nio.channels.FileChannel channel;
        /**
         * Pins are keyed by the identity of a private token, so each Pin has its own slot even
         * when roots repeat; a null value means that pin has not reported a root yet.
         */
        final File directory; final java.util.Map<Object, E2eeObjects.Reference> pins = new java.util.IdentityHashMap<>();
        int active; boolean blocked, scheduled; E2eeObjects.Reference confirmed, firstVerifiedRoot; long generation;
        long confirmations;
        String lastFailure = "";
        long deletedObjects, deletedParts, maxReadLockNanos, maxControlLockNanos, maxMetadataLockNanos,
             maxDeleteLockNanos;
        Gate(File directory) { this.directory = directory; }
        /**
         * Takes a non-blocking lock on retention-owner.lock and keeps the channel open while the
         * lock stays valid. A lock held elsewhere, or by another channel in this JVM, becomes an
         * IOException after the channel is closed. The directory must already be canonical and
         * must not be a symbolic link, and the lock file must not be one either.
         */
        synchronized void owned() throws IOException {
            if (ownership != null && ownership.isValid()) return;
            if (!directory.isDirectory() && !directory.mkdirs()) throw E2eeJson.invalid();
            if (!directory.equals(directory.getCanonicalFile()) || Files.isSymbolicLink(directory.toPath()))
                    throw E2eeJson.invalid();
            File file = new File(directory, "retention-owner.lock");
            if (Files.isSymbolicLink(file.toPath())) throw E2eeJson.invalid();
            java.nio.channels.FileChannel value = java.nio.channels.FileChannel.open(file.toPath(),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
            try { FileLock lock = value.tryLock();
                if (lock == null) throw new IOException("Die Bibliotheksablage wird bereits verwendet.");
                channel = value; ownership = lock;
            } catch (IOException | OverlappingFileLockException error) {
                value.close(); throw new IOException("Die Bibliotheksablage wird bereits verwendet.", error);
            }
        }
        synchronized Lease enter() throws IOException {
            // While any lease is open, no snapshot can be taken. Opening and closing a lease both
            // bump generation, so a plan taken around either is dropped; close is idempotent.
            owned(); active++; generation++; return new Lease() {
                boolean closed;
                @Override public void close() {
                    synchronized (Gate.this) { if (!closed) { closed = true; active--; generation++; } }
                }
            };
        }
        synchronized Pin pin() throws IOException {
            // A fresh pin starts with a null root, which blocks new snapshots until root() reports
            // a non-null value.
            owned(); Object id = new Object(); pins.put(id, null); generation++;
            return new Pin() {
                boolean closed;
                @Override public void root(E2eeObjects.Reference root) {
                    synchronized (Gate.this) {
                        // Only a changed root bumps generation. The first non-null root becomes
                        // the fallback seed, and later roots leave it as it is.
                        if (!closed && !Objects.equals(pins.get(id), root)) {
                            pins.put(id, root);
                            if (firstVerifiedRoot == null && root != null) firstVerifiedRoot = root;
                            generation++;
                        }
                    }
                }
                @Override public void close() { synchronized (Gate.this) {
                    if (!closed) { closed = true; pins.remove(id); generation++; }
                } }
            };
        }
    }
    private final Gate gate; private final E2eeSyncStore store; private Plan plan;
    private volatile long lastSweepMillis;

    static final Lease NO_LEASE = () -> {};
    static final Pin NO_PIN = new Pin() {
        @Override public void root(E2eeObjects.Reference root) {}
        @Override public void close() {}
    };

    static synchronized Gate gate(File directory) throws IOException {
        File identity = directory.getAbsoluteFile();
        // Requiring the absolute path to be canonical already keeps two spellings of one directory
        // from getting two gates.
        if (!identity.equals(identity.getCanonicalFile())) throw E2eeJson.invalid();
        return GATES.computeIfAbsent(identity, Gate::new);
    }

    E2eeRetention(E2eeSyncStore store, Gate gate) { this.store = store; this.gate = gate; }

    void confirmed(E2eeObjects.Reference current) {
        // Each confirmation bumps generation, which also invalidates a running plan. A turn is
        // scheduled 750 ms later only if none is pending.
        synchronized (gate) { gate.confirmed = current; gate.generation++; gate.confirmations++; if (gate.scheduled) return;
            gate.scheduled = true; }
        WORK.schedule(this::run, 750L, TimeUnit.MILLISECONDS);
    }

    private Snapshot snapshot() throws Exception {
        synchronized (gate) {
            gate.owned();
            if (gate.active != 0 || gate.blocked || gate.confirmed == null || gate.pins.containsValue(null)) {
                return null;
            }
            return new Snapshot(gate.generation, gate.confirmed, gate.firstVerifiedRoot,
                    List.copyOf(new HashSet<>(gate.pins.values())));
        }
    }

    private boolean unchanged(Snapshot expected) {
        return gate.active == 0 && !gate.blocked && gate.generation == expected.generation
                && Objects.equals(gate.confirmed, expected.current);
    }

    /** True only when the state has no queue or unfinished attempt, a settled history and the given root. */
    static boolean idle(JSONObject state, E2eeObjects.Reference current) throws Exception {
        if (state == null) return false;
        E2eeLibraryData.exact(state, Set.of("v", "root", "queue", "attempt", "attempt_history"));
        if (!Integer.valueOf(1).equals(state.opt("v")) || !state.isNull("attempt")
                || state.getJSONArray("queue").length() != 0) {
            return false;
        }
        if (!E2eeStateReceipts.settled(state.getJSONArray("attempt_history"), current)) return false;
        return !state.isNull("root") && current.equals(E2eeObjects.reference(state.getJSONObject("root")));
    }

    private static boolean settledHistory(JSONArray history) throws Exception {
        for (int position = 0; position < history.length(); position++) {
            // An empty history counts as settled. An entry whose result is not head_conflict
            // returns false before its keys are checked, and operation_id must be 32 lowercase hex
            // characters.
            JSONObject entry = history.getJSONObject(position); if (!"head_conflict".equals(entry.optString("result"))) return false;
            E2eeLibraryData.exact(entry, Set.of("result", "operation_id"));
            if (!entry.getString("operation_id").matches("[0-9a-f]{32}")) return false;
        }
        return true;
    }

    private void run() {
        boolean planPending; synchronized (this) { planPending = plan != null; }
        // Without a pending plan, sweeps are spaced SWEEP_INTERVAL_MS apart: if the last finished
        // sweep was four minutes ago, the turn is pushed back six minutes.
        long untilSweep = lastSweepMillis + SWEEP_INTERVAL_MS - System.currentTimeMillis();
        if (!planPending && lastSweepMillis != 0L && untilSweep > 0L) {
            WORK.schedule(this::run, untilSweep, TimeUnit.MILLISECONDS); return;
        }
        // Confirmations are read before collecting, so one that arrives during the turn still
        // forces another run even if this turn finished.
        long observed; synchronized (gate) { observed = gate.confirmations; }
        boolean reschedule;
        try {
            boolean finished = collect();
            reschedule = !finished;
            // The sweep time moves only when a turn finished and left no plan behind.
            if (finished) synchronized (this) { if (plan == null) lastSweepMillis = System.currentTimeMillis(); }
        } catch (Exception failure) {
            discardPlan();
            synchronized (gate) { gate.lastFailure = failure.getClass().getSimpleName(); }
            reschedule = false;
        }
        // A rerun also needs an unblocked gate, at least one pin and a confirmed root. scheduled
        // mirrors the outcome so confirmed() can start a new chain once this one stops.
        synchronized (gate) { reschedule = (reschedule || observed != gate.confirmations) && !gate.blocked
                && !gate.pins.isEmpty() && gate.confirmed != null; gate.scheduled = reschedule; }
        if (reschedule) {
            boolean resumePlan; synchronized (this) { resumePlan = plan != null; }
            WORK.schedule(this::run, resumePlan ? 10L : 1_500L, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void discardPlan() {
        Plan current = plan;
        if (current != null) { try { current.close(); } catch (IOException ignored) {} plan = null; }
    }

    /** One resumable bounded collector turn. */
    synchronized boolean collect() throws Exception {
        // When the collector lock is held, tryLock lets the turn back off with false instead of
        // waiting.
        if (!gate.collector.tryLock()) return false;
        try { return collectLocked(); } catch (Exception failure) { discardPlan(); throw failure; }
        finally { gate.collector.unlock(); }
    }
    private boolean collectLocked() throws Exception {
        synchronized (gate) {
            if (gate.blocked || gate.pins.isEmpty()) { discardPlan(); return true; }
        }
        if (plan != null) return step();
        // A null snapshot means a lease, a blocked gate or an unresolved pin is in the way, so the
        // turn reports unfinished.
        Snapshot proof = snapshot(); if (proof == null) return false;
        if (store.rotationExists()
                || !idle(store.retentionState(), proof.current)) return true;
        JSONObject existing = store.retentionRead(); E2eeObjects.Reference fallback =
                proof.fallbackSeed == null ? proof.current : proof.fallbackSeed;
        if (existing != null) {
            E2eeLibraryData.exact(existing, Set.of("v", "current", "fallback"));
            if (!Integer.valueOf(1).equals(existing.opt("v"))) return true;
            E2eeObjects.Reference current = E2eeObjects.reference(existing.getJSONObject("current"));
            // If the stored record names the same current root, its fallback is reused; otherwise
            // the stored current becomes the fallback. For example, stored revision 5 with new
            // current 6 keeps revision 5's files. A stored revision above the snapshot's ends the
            // turn.
            fallback = current.equals(proof.current)
                    ? E2eeObjects.reference(existing.getJSONObject("fallback")) : current;
            if (Long.parseLong(current.context().revision()) > Long.parseLong(proof.current.context().revision())) {
                return true;
            }
        }
        java.util.Set<String> keep = new java.util.HashSet<>();
        java.util.Set<E2eeObjects.Reference> roots = new java.util.HashSet<>(proof.readers);
        roots.add(proof.current); roots.add(fallback);
        for (E2eeObjects.Reference root : roots) keep.addAll(store.authenticatedFiles(root));
        E2eeLocalStore.Parts parts = store.controlParts(); if (parts == null) return true;
        synchronized (gate) { if (!unchanged(proof)) return false; }
        // The record is written before any deletion, and only while the snapshot holds, so a later
        // turn knows which earlier root served as fallback.
        JSONObject persisted = Json.object("v", 1, "current", proof.current.json(),
                        "fallback", fallback.json());
        store.retentionWrite(persisted);
        synchronized (gate) { if (!unchanged(proof)) return false; }
        plan = new Plan(proof, keep, parts, Files.newDirectoryStream(gate.directory.toPath())); return step();
    }

    private boolean step() throws Exception {
        Plan active = plan; synchronized (gate) { if (!unchanged(active.proof)) { discardPlan(); return false; } }
        // Each step takes at most 32 entries and no new entry after 8 ms, which keeps a turn
        // short.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(8); int inspected = 0;
        List<Path> batch = new ArrayList<>(1);
        while (inspected < 32 && System.nanoTime() < deadline && active.files.hasNext()) {
            Path child = active.files.next(); inspected++;
            if (active.controls) {
                if (!store.collectControlFile(active.proof, active.parts, child, this)) {
                    discardPlan(); return false;
                }
                continue;
            }
            String name = child.getFileName().toString();
            // Only names of 64 lowercase hex characters, optionally ending in .retired, that are
            // not kept and that the store calls disposable are removed, one per remove call.
            if (!name.matches("[0-9a-f]{64}(?:\\.retired)?") || active.keep.contains(name)
                    || !store.disposableObject(child)) continue;
            batch.add(child); if (!remove(active.proof, batch)) { discardPlan(); return false; } batch.clear();
        }
        // With an empty batch this only rechecks that the snapshot still holds.
        if (!remove(active.proof, batch)) { discardPlan(); return false; }
        if (active.files.hasNext()) return false;
        if (!active.controls) {
            // When the object listing is done, it is closed and replaced by the control-file
            // listing. The turn ends unfinished, so the next turn runs that phase.
            active.stream.close(); active.stream = store.controlFiles(); active.files = active.stream.iterator();
            active.controls = true; return false;
        }
        discardPlan(); return true;
    }

    private boolean remove(Snapshot proof, List<Path> batch) throws Exception {
        List<Path> retired = new ArrayList<>();
        synchronized (gate) {
            long started = System.nanoTime();
            try {
                if (!unchanged(proof)) return false;
                // Retiring happens under the gate monitor and only while the snapshot holds; the
                // hold time is recorded even on an early return.
                for (Path child : batch) { Path value = store.retireObject(child); if (value != null) retired.add(value); }
            } finally { gate.maxDeleteLockNanos = Math.max(gate.maxDeleteLockNanos, System.nanoTime() - started); }
        }
        // Deletion runs outside the monitor, and deletedObjects counts only files actually
        // removed.
        for (Path child : retired) { store.safeFile(child); if (Files.deleteIfExists(child)) {
            synchronized (gate) { gate.deletedObjects++; } } }
        return true;
    }

    boolean current(Snapshot proof) {
        return unchanged(proof);
    }

    private static final class Plan implements AutoCloseable {
        final Snapshot proof; final java.util.Set<String> keep; final E2eeLocalStore.Parts parts;
        DirectoryStream<Path> stream; java.util.Iterator<Path> files; boolean controls;
        Plan(Snapshot proof, java.util.Set<String> keep, E2eeLocalStore.Parts parts,
                DirectoryStream<Path> stream) {
            this.proof = proof; this.keep = keep; this.parts = parts; this.stream = stream;
            this.files = stream.iterator();
        }
        /**
         * Closes whichever listing is current, either the object directory or the control files.
         */
        @Override public void close() throws IOException { stream.close(); }
    }
}
