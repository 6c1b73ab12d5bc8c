/*
 * Serves cached GET responses for the library and profile endpoints from a short-lived Frame while
 * the same thread runs a write that touches only one profile's personal state. Other readers must
 * wait or fail while that write is being prepared or the session is suspended. A caller builds a
 * Frame, publishes it with prepare, then activates it with begin; closing the returned leases
 * clears both. Barriers from suspend, as well as revoke and invalidate, bump a shared generation
 * so every existing Frame stops being served. All changes to this shared state happen under one
 * lock, each inside a change scope from the summary reads.
 */
package de.brirolio.app;

import com.android.tools.r8.RecordTag;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Short-lived window in which cached read responses may be served while a personal-state write runs. */
final class E2eeReadWindow {
    /**
     * Only GET requests for exactly these paths, query string included, can be answered from a
     * frame; Frame's constructor also rejects materialized keys outside this set.
     */
    static final Set<String> READS = Set.of("/api/library", "/api/library?summary=1", "/api/me");
    static final Set<String> WRITES = Set.of("/api/state/favorite", "/api/state/watched", "/api/progress");
    /**
     * Tables whose changed rows may appear in a write's forward list; a change to any other table
     * makes the write ineligible for the window.
     */
    private static final Set<String> STATE_TABLES = Set.of("item_state", "file_state", "file_state_history",
            "playback_state_checkpoints", "home_dismissals");
    // Freshness budget for a cached response.
    static final long MAX_AGE = TimeUnit.SECONDS.toNanos(10);
    private final Object lock = new Object();
    /**
     * Concurrent set, so check and await can stream it without holding the lock.
     */
    private final Set<Barrier> barriers = ConcurrentHashMap.newKeySet();
    private final Supplier<String> token;
    private final LongSupplier clock;
    private E2eeSummaryReads<?> summaryReads;
    /**
     * Thread that last activated a frame through begin; saving keeps the active frame only for
     * this thread, and closing the lease does not reset it.
     */
    private Thread writer;
    private volatile Frame active;
    private volatile Preparing preparing;
    /**
     * Incremented by revoke, invalidate and suspend; a frame is in scope only while this equals
     * the generation it captured, so any increment retires all existing frames.
     */
    private volatile long generation;
    /**
     * Set by revoke and cleared only by resume; while set, check and both await methods fail and
     * no frame is in scope.
     */
    private volatile boolean revoked;

    E2eeReadWindow(Supplier<String> token, LongSupplier clock) { this.token = token; this.clock = clock; }
    E2eeReadWindow(Supplier<String> token) { this(token, System::nanoTime); }
    void summaryReads(E2eeSummaryReads<?> reads) { summaryReads = reads; }
    /**
     * Every locked mutation runs inside the returned scope; before summaryReads is attached, the
     * unchanged scope is used.
     */
    private E2eeSummaryReads.Change summaryChange() {
        var reads = summaryReads;
        return reads == null ? E2eeSummaryReads.unchanged() : reads.change();
    }
    long generation() { return generation; }

    /**
     * Publishes a pending write owned by the calling thread. beforeLiveRead runs under the lock
     * first, so a thread calling prepare while another thread's preparation is open gets
     * WaitForWrite. The same thread may replace its own pending entry.
     */
    Preparing prepare(Frame previous) throws WaitForWrite {
        synchronized (lock) {
            try (var change = summaryChange()) {
                beforeLiveRead(false);
                Preparing next = new Preparing(this, previous);
                preparing = next;
                return next;
            }
        }
    }

    /** Reads from other threads must wait while a write is being prepared. */
    void beforeLiveRead(boolean finish) throws WaitForWrite {
        // Read once into a local, so the owner test and the thrown exception refer to the same
        // Preparing even if close clears the field meanwhile.
        var pending = preparing;
        if (pending != null && pending.owner != Thread.currentThread()) throw new WaitForWrite(pending, finish);
    }

    Frame preparingFrame() { var pending = preparing; return pending == null ? null : pending.frame; }

    /**
     * Fails every barrier and the pending preparation with one IOException and empties the barrier
     * set. The generation bump and the revoked flag put every frame out of scope until resume.
     */
    void revoke() {
        synchronized (lock) {
            try (var change = summaryChange()) {
            generation++;
            revoked = true;
            active = null;
            IOException closed = new IOException("Die Profilsitzung wurde geändert.");
            for (Barrier barrier : barriers) barrier.done.completeExceptionally(closed);
            barriers.clear();
            var pending = preparing;
            if (pending != null) {
                pending.ready.completeExceptionally(closed);
                // preparing stays set, so other threads keep getting WaitForWrite until its close,
                // which then completes nothing further because both futures are already done.
                pending.finished.completeExceptionally(closed);
            }
            }
        }
    }

    void resume() {
        // Only clears the flag; the generation stays bumped, so frames built before revoke remain
        // invalid.
        synchronized (lock) { try (var change = summaryChange()) { revoked = false; } }
    }

    void invalidate() {
        synchronized (lock) { try (var change = summaryChange()) { generation++; active = null; } }
    }

    Barrier suspend() {
        return suspend(false);
    }

    /**
     * While the barrier is open, check throws Pending and await blocks for every thread except the
     * caller when allowCallerDirect is true. scopeValid needs an empty barrier set, so no frame is
     * served meanwhile, not even to the caller.
     */
    Barrier suspend(boolean allowCallerDirect) {
        synchronized (lock) {
            try (var change = summaryChange()) {
                generation++;
                active = null;
                Barrier barrier = new Barrier(this, allowCallerDirect);
                barriers.add(barrier);
                return barrier;
            }
        }
    }

    void check() throws IOException {
        if (revoked) throw new IOException("Die Profilsitzung wurde geändert.");
        if (barriers.stream().anyMatch(b -> b.caller != Thread.currentThread())) throw new E2eeImages.Pending();
    }

    /** Drops the active frame unless this thread is writing it for the given owner. */
    void saving(Object owner) {
        // Example: if thread A activated a frame for owner X, a save by A for X keeps it, while a
        // save by thread B, or by A for another owner, drops it so response returns null
        // afterwards.
        synchronized (lock) {
            try (var change = summaryChange()) {
                if (active == null || active.binding.owner() != owner || writer != Thread.currentThread()) active = null;
            }
        }
    }

    /** Waits for barriers held by other threads, bounded by the deadline. */
    void await(E2eeSummaryReads.Deadline deadline) throws Exception {
        // Loops because releasing one barrier may leave others open; the deadline is consulted
        // each round before the revoked check, and a barrier opened by this thread with
        // allowCallerDirect is skipped.
        for (;;) {
            deadline.remaining();
            if (revoked) throw new IOException("Die Profilsitzung wurde geändert.");
            Barrier barrier = barriers.stream().filter(candidate -> candidate.caller != Thread.currentThread())
                    .findFirst().orElse(null);
            if (barrier == null) return;
            deadline.await(barrier.done);
        }
    }

    void await() throws Exception {
        for (;;) {
            if (revoked) throw new IOException("Die Profilsitzung wurde geändert.");
            Barrier barrier = barriers.stream().filter(candidate -> candidate.caller != Thread.currentThread())
                    .findFirst().orElse(null);
            if (barrier == null) return;
            // No time limit here; a barrier failed by revoke surfaces as IOException carrying the
            // revoke cause.
            try { barrier.done.get(); }
            catch (InterruptedException cause) {
                // The interrupt flag is restored before converting to IOException, so callers
                // further up still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Die Rechteprüfung wurde unterbrochen.", cause);
            }
            catch (ExecutionException cause) { throw new IOException("Die Profilsitzung wurde geändert.",
                    cause.getCause()); }
        }
    }

    /**
     * The token must be non-empty and equal the supplier's current value, so after the token
     * changes no earlier frame is in scope.
     */
    private boolean scopeValid(Frame frame) {
        return !revoked && barriers.isEmpty() && generation == frame.generation
                && !frame.token.isEmpty() && frame.token.equals(token.get());
    }

    /**
     * Unlike cancellation, this also requires the frame to be younger than MAX_AGE, via
     * Frame.active.
     */
    Frame current() { var frame = active; return frame != null && frame.active() ? frame : null; }

    Frame cancellation() {
        var frame = active;
        return frame != null && scopeValid(frame) ? frame : null;
    }

    /**
     * Returns null whenever the active frame cannot answer, so the caller handles the request
     * normally. Parsing happens before check, and frame.active is tested again afterwards, so a
     * barrier, revoke or expiry arriving during parsing yields null or an exception, never that
     * value.
     */
    JSONObject response(String path, String method, String token) throws Exception {
        if (!method.equals("GET") || !READS.contains(path)) return null;
        Frame frame = current();
        if (frame == null || !frame.token.equals(token)) return null;
        String cached = frame.responses.get(path);
        if (cached == null) return null;
        JSONObject value = new JSONObject(cached);
        check();
        return frame.active() ? value : null;
    }

    /**
     * Narrows close so it throws nothing, letting a lease sit in try-with-resources without a
     * catch.
     */
    interface Lease extends AutoCloseable {
        @Override void close();
    }

    /**
     * Equality compares all eight components, while begin and saving compare only owner, by
     * reference.
     */
    static final class Binding extends RecordTag {
        Binding(Object session, Object owner, String origin, String household, String epoch, String device,
                E2eeWire.Head head, String control) {
            this.session = session; this.owner = owner; this.origin = origin; this.household = household;
            this.epoch = epoch; this.device = device; this.head = head; this.control = control;
        }
        private final Object session;
        public Object session() { return session; }
        private final Object owner;
        public Object owner() { return owner; }
        private final String origin;
        public String origin() { return origin; }
        private final String household;
        public String household() { return household; }
        private final String epoch;
        public String epoch() { return epoch; }
        private final String device;
        public String device() { return device; }
        private final E2eeWire.Head head;
        public E2eeWire.Head head() { return head; }
        private final String control;
        public String control() { return control; }

        @Override public final boolean equals(Object o) {
            if (!(o instanceof Binding)) return false;
            Binding other = (Binding) o;
            return Objects.equals(session, other.session) && Objects.equals(owner, other.owner)
                    && Objects.equals(origin, other.origin) && Objects.equals(household, other.household)
                    && Objects.equals(epoch, other.epoch) && Objects.equals(device, other.device)
                    && Objects.equals(head, other.head) && Objects.equals(control, other.control);
        }
        @Override public final int hashCode() {
            return Objects.hash(session, owner, origin, household, epoch, device, head, control);
        }
        @Override public final String toString() {
            return "Binding[session=" + session + ", owner=" + owner + ", origin=" + origin + ", household="
                    + household + ", epoch=" + epoch + ", device=" + device + ", head=" + head + ", control="
                    + control + "]";
        }
    }

    /**
     * Every mismatch test runs before taking the lock. If any fails, if scope or age fails under
     * the lock, or if another frame is already active, a no-op lease is returned and reads stay
     * live.
     */
    Lease begin(Frame expected, Object owner, E2eeGraph.Document live, E2eeLibraryData.Row profile,
                String table, JSONArray forward, boolean disposableTrust) throws Exception {
        // Profile id, profile cells and reset generation must equal what the frame captured, so
        // any change to the profile since then disqualifies it.
        if (expected == null || expected.gate != this || expected.binding.owner() != owner
                || expected.source != live || !expected.profile.equals(profile.get("id"))
                || !expected.profileBinding.equals(profile.cells)
                || !expected.reset.equals(live.data().resetGeneration(expected.profile))
                || disposableTrust || !materialIsPersonalState(live.data(), profile.get("id"), table, forward)) {
            return () -> {};
        }
        synchronized (lock) {
            try (var change = summaryChange()) {
            // Age example: a frame created at clock 5,000,000,000 ns is eligible through
            // 14,999,999,999; at 15,000,000,000 the difference equals MAX_AGE and the lease is a
            // no-op.
            if (!scopeValid(expected) || clock.getAsLong() - expected.created >= MAX_AGE || active != null) return () -> {};
            writer = Thread.currentThread();
            active = expected;
            var captured = preparing;
            // Readers blocked on ready are released only when this thread's own pending
            // preparation carries the frame being activated.
            if (captured != null && captured.owner == writer && captured.frame == expected) captured.ready.complete(null);
            }
        }
        return () -> {
            // Identity comparison, so closing an old lease never clears a frame activated later.
            synchronized (lock) { try (var change = summaryChange()) { if (active == expected) active = null; } }
        };
    }

    /**
     * True only when at least one entry actually changes and every changed row image is a full row
     * of this household and profile in a state table; an empty list, or one of unchanged entries
     * only, gives false.
     */
    static boolean materialIsPersonalState(E2eeLibraryData data, String profile, String table, JSONArray forward)
            throws Exception {
        if (!Set.of("favorite", "watched", "progress").contains(table)) return false;
        boolean keyedState = false;
        for (int index = 0; index < forward.length(); index++) {
            JSONObject change = forward.getJSONObject(index);
            Object before = change.get("before");
            Object after = change.get("after");
            // Canonically equal before and after images are skipped and do not set keyedState.
            if (E2eeJson.sameCanonical(before, after)) continue;
            String stateTable = change.getString("table");
            if (!STATE_TABLES.contains(stateTable)) return false;
            List<String> columns = data.columns(stateTable);
            int householdColumn = columns.indexOf("household_id"), profileColumn = columns.indexOf("profile_id");
            // A table lacking either ownership column cannot be checked, so it disqualifies the
            // write.
            if (householdColumn < 0 || profileColumn < 0) return false;
            // Every non-null row image must be a full row of this household and profile.
            for (Object row : List.of(before, after))
                if (row != JSONObject.NULL && (!(row instanceof JSONArray cells) || cells.length() != columns.size()
                        || !data.household.equals(cells.optString(householdColumn))
                        || !profile.equals(cells.optString(profileColumn)))) return false;
            // Example: an item_state change with before JSON null and an after row whose
            // household_id and profile_id cells match passes and sets this flag.
            keyedState = true;
        }
        return keyedState;
    }

    /**
     * Immutable snapshot of read responses and the scope it was built in; it is served only while
     * active, in scope and under MAX_AGE old.
     */
    static final class Frame {
        Frame(E2eeReadWindow gate, Binding binding, E2eeGraph.Document source, String user, E2eeLibraryData.Row profile,
              long generation, Map<String, String> materialized, Object pictures) throws Exception {
            this.gate = gate; this.binding = binding; this.source = source; token = user;
            this.profile = profile.get("id"); profileBinding = profile.cells;
            reset = source.data().resetGeneration(profile.get("id"));
            // The generation comes from the caller, so a value read before a later bump yields a
            // frame that is out of scope from the start.
            this.generation = generation; created = gate.clock.getAsLong();
            responses = Map.copyOf(materialized); this.pictures = pictures;
            // Any path outside READS, a missing /api/me, or a household differing from the binding
            // makes construction fail with E2eeJson.invalid.
            if (!READS.containsAll(materialized.keySet()) || !materialized.containsKey("/api/me")
                    || !source.data().household.equals(binding.household())) throw E2eeJson.invalid();
        }
        final E2eeReadWindow gate;
        final Binding binding;
        final E2eeGraph.Document source;
        final String token, profile, reset; final List<String> profileBinding; final long generation;
        final long created; final Map<String, String> responses; final Object pictures;
        final Set<String> cacheMisses = ConcurrentHashMap.newKeySet();
        /**
         * Age must also be non-negative, so a clock reading before created disables the frame as
         * well.
         */
        boolean active() { return gate.active == this && gate.scopeValid(this)
                && gate.clock.getAsLong() - created >= 0 && gate.clock.getAsLong() - created < MAX_AGE; }
        /**
         * check runs first, so Pending or revocation errors take precedence over the generic scope
         * error.
         */
        void requireScope() throws IOException {
            gate.check();
            if (!gate.scopeValid(this)) throw new IOException("Die Profilsitzung wurde inzwischen geändert.");
        }
    }

    /**
     * Carries the pending preparation, so the reader can test hasResponse and then wait on it.
     */
    static final class WaitForWrite extends E2eeImages.Pending {
        final Preparing work; final boolean finishOnly;
        WaitForWrite(Preparing work, boolean finishOnly) { this.work = work; this.finishOnly = finishOnly; }
        boolean hasResponse(String path, String token) {
            return work.frame != null && work.frame.token.equals(token) && work.frame.responses.containsKey(path);
        }
        void await(boolean resolving, E2eeSummaryReads.Deadline deadline) throws Exception {
            // Waits on ready when resolving, not finishOnly, and either begin has not yet
            // completed ready or the frame is still active; otherwise waits on finished, which
            // completes on close or revoke.
            deadline.await(!finishOnly && resolving && (!work.ready.isDone() || work.frame != null
                    && work.frame.active()) ? work.ready : work.finished);
        }
        void await(boolean resolving) throws Exception {
            var wait = !finishOnly && resolving && (!work.ready.isDone() || work.frame != null && work.frame.active())
                    ? work.ready : work.finished;
            try { wait.get(); }
            catch (InterruptedException cause) {
                Thread.currentThread().interrupt();
                throw new IOException("Die lokale Leseanfrage wurde unterbrochen.", cause);
            }
            // Keep the cause of the failed local write.
            catch (ExecutionException cause) {
                // A revoke surfaces here as ExecutionException and is rethrown as IOException.
                throw new IOException("Die lokale Änderung konnte nicht bestätigt werden.", cause.getCause()); }
        }
    }

    /**
     * ready completes when begin activates this frame or on close; finished completes only on
     * close; revoke fails both.
     */
    static final class Preparing implements Lease {
        final E2eeReadWindow gate;
        final Frame frame;
        final Thread owner = Thread.currentThread();
        final CompletableFuture<Void> ready = new CompletableFuture<>();
        final CompletableFuture<Void> finished = new CompletableFuture<>();
        Preparing(E2eeReadWindow gate, Frame frame) { this.gate = gate; this.frame = frame; }
        @Override public void close() {
            synchronized (gate.lock) {
                try (var change = gate.summaryChange()) {
                    // The field is cleared only if no newer preparation replaced it; both futures
                    // are completed so every waiter wakes even if begin never ran.
                    if (gate.preparing == this) gate.preparing = null;
                    ready.complete(null); finished.complete(null);
                }
            }
        }
    }

    static final class Barrier implements AutoCloseable {
        final E2eeReadWindow gate;
        final Thread caller;
        private boolean ended;
        final CompletableFuture<Void> done = new CompletableFuture<>();
        Barrier(E2eeReadWindow gate, boolean allowCallerDirect) { this.gate = gate;
            caller = allowCallerDirect ? Thread.currentThread() : null; }
        @Override public void close() {
            synchronized (gate.lock) {
                try (var change = gate.summaryChange()) {
                    // The ended flag makes a second close do nothing.
                    if (ended) return;
                    ended = true;
                    gate.barriers.remove(this);
                    done.complete(null);
                }
            }
        }
    }
}
