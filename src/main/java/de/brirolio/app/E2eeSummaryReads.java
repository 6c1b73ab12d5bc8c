/*
 * Coordinates summary reads with concurrent mutations through an epoch counter and a count of open
 * changes. A reader either takes a stamp and later publishes through exact, or acquires a Job: the
 * first caller for a scope becomes its leader, and later callers with an equal scope and epoch
 * join it and wait on its answer. change() opens a mutation, bumps the epoch, cancels the current
 * job and wakes waiters; closing the returned Change bumps the epoch again and, once the last open
 * change ends, completes the settled future. Publication runs under the monitor only after the
 * epoch, open changes and the closed flag are rechecked, and a leader must call finish to clear
 * its job before another scope can start.
 */
package de.brirolio.app;

import com.android.tools.r8.RecordTag;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Generation-gated coalescing for exact E2EE summary reads. */
final class E2eeSummaryReads<T> implements AutoCloseable {
    /**
     * Identifies what a job reads; acquire lets a caller join the running job only when all five
     * non-null components compare equal.
     */
    static final class Scope extends RecordTag {
        private final Object session;
        private final Object owner;
        private final Object images;
        private final String token;
        private final String control;
        Scope(Object session, Object owner, Object images, String token, String control) {
            this.session = Objects.requireNonNull(session);
            this.owner = Objects.requireNonNull(owner);
            this.images = Objects.requireNonNull(images);
            this.token = Objects.requireNonNull(token);
            this.control = Objects.requireNonNull(control);
        }
        public Object session() { return session; }
        public Object owner() { return owner; }
        public Object images() { return images; }
        public String token() { return token; }
        public String control() { return control; }
        @Override public boolean equals(Object candidate) {
            return candidate instanceof Scope scope
                    && Objects.equals(session, scope.session)
                    && Objects.equals(owner, scope.owner)
                    && Objects.equals(images, scope.images)
                    && Objects.equals(token, scope.token)
                    && Objects.equals(control, scope.control);
        }
        @Override public int hashCode() {
            return Objects.hash(session, owner, images, token, control);
        }
        @Override public String toString() {
            return "Scope[session=" + session + ", owner=" + owner + ", images=" + images
                    + ", token=" + token + ", control=" + control + "]";
        }
    }

    /**
     * Runs while the gate's monitor is held, so no change(), endChange() or close() can interleave
     * with it.
     */
    @FunctionalInterface interface Publication<V> { V publish() throws Exception; }

    /**
     * Thrown when the epoch moved, a change is open, the gate is closed or the job was cancelled
     * between taking a stamp and publishing.
     */
    static final class Changed extends IOException {
        Changed() { super("Die Bibliothek wurde während der Abfrage aktualisiert."); }
    }

    static final class Closed extends IOException {
        Closed() { super("Die Bibliothek wurde geschlossen."); }
    }

    static final class Expired extends IOException {
        Expired() { super("Die Bibliothek wird noch aktualisiert. Bitte erneut versuchen."); }
    }

    /**
     * Carries the future to wait on before retrying: settled while changes are open (from stamp),
     * or a blocking job's finished future (from acquire).
     */
    static final class Pending extends IOException {
        private final CompletableFuture<?> settled;
        Pending(CompletableFuture<?> settled) {
            super("Die Bibliothek wird aktualisiert.");
            this.settled = settled;
        }
        void await() throws Exception { waitFor(settled); }
        void await(Deadline deadline) throws Exception { deadline.await(settled); }
    }

    /**
     * The creating thread is its leader; answer receives the published result or failure for every
     * joiner, and finished completes only when the leader calls finish.
     */
    static final class Job<V> {
        final Scope scope;
        final long epoch;
        final Thread leader;
        private final CompletableFuture<V> answer = new CompletableFuture<>();
        private final CompletableFuture<Void> finished = new CompletableFuture<>();
        /**
         * Set by cancel() under the monitor; once true the job can no longer be joined or
         * published.
         */
        private volatile boolean cancelled;

        private Job(Scope scope, long epoch) {
            this.scope = scope;
            this.epoch = epoch;
            this.leader = Thread.currentThread();
        }
        /**
         * Only the creating thread may publish or finish the job.
         */
        boolean leader() { return leader == Thread.currentThread(); }
        V answer() throws Exception { return waitFor(answer); }
        V answer(Deadline deadline) throws Exception { return deadline.await(answer); }
    }

    static final class Deadline {
        /**
         * Twenty seconds in nanoseconds, 20,000,000,000; also the fixed wait used by waitFor.
         */
        static final long BUDGET = TimeUnit.SECONDS.toNanos(20);
        private final long end;
        Deadline() { this(BUDGET); }
        Deadline(long nanos) { end = System.nanoTime() + nanos; }

        /**
         * Checks the interrupt flag first so an interrupted caller fails at once; a non-positive
         * time left becomes Expired instead of a zero or negative wait.
         */
        long remaining() throws Exception {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Die Bibliotheksabfrage wurde unterbrochen.");
            }
            long left = end - System.nanoTime();
            if (left <= 0) throw new Expired();
            return left;
        }

        <V> V await(CompletableFuture<V> future) throws Exception {
            // Unwraps ExecutionException so callers see the original exception, turns a timeout
            // into Expired and restores the interrupt flag before rethrowing.
            try {
                return future.get(remaining(), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            } catch (TimeoutException e) {
                throw new Expired();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception exception) throw exception;
                if (cause instanceof Error error) throw error;
                throw new IOException(cause);
            }
        }
    }

    /**
     * Handle returned by change(); the compare-and-set makes repeated close() end at most one
     * change, and unchanged() builds one with no gate whose close does nothing.
     */
    static final class Change implements AutoCloseable {
        private final E2eeSummaryReads<?> gate;
        private final AtomicBoolean ended = new AtomicBoolean();
        private Change(E2eeSummaryReads<?> gate) { this.gate = gate; }
        @Override public void close() {
            if (gate != null && ended.compareAndSet(false, true)) gate.endChange();
        }
    }

    /**
     * Replaced and completed by signal on each state transition, so anyone holding the old future
     * wakes once.
     */
    private CompletableFuture<Void> progress = new CompletableFuture<>();
    /**
     * Starts completed; the first of nested changes replaces it, and it completes when the count
     * returns to zero or on close.
     */
    private CompletableFuture<Void> settled = CompletableFuture.completedFuture(null);
    private Job<T> current;
    private long epoch;
    /**
     * Nesting depth of open changes; stamps and checks fail while it is non-zero.
     */
    private int changing;
    private boolean closed;

    static Change unchanged() { return new Change(null); }

    synchronized CompletableFuture<Void> progress() throws Closed {
        if (closed) throw new Closed();
        return progress;
    }

    /**
     * Swapping before completing means anyone who fetches progress() after being woken gets a
     * fresh, uncompleted future.
     */
    private void signal() {
        CompletableFuture<Void> waiters = progress;
        progress = new CompletableFuture<>();
        waiters.complete(null);
    }

    /**
     * While any change is open the caller gets Pending on settled, waits and retries rather than
     * reading mid-mutation.
     */
    synchronized long stamp() throws Exception {
        if (closed) throw new Closed();
        if (changing != 0) throw new Pending(settled);
        return epoch;
    }

    /**
     * Any change opened or ended since the stamp bumps the epoch, so stamp 4, change() to 5, then
     * check(4) throws Changed.
     */
    synchronized void check(long value) throws Changed {
        if (closed || changing != 0 || epoch != value) throw new Changed();
    }

    synchronized void check(Job<T> job) throws Changed {
        check(job.epoch);
        if (job.cancelled) throw new Changed();
    }

    /** Starts or joins after the current mutation generation has settled. */
    synchronized Job<T> acquire(Scope scope) throws Exception {
        // Rejects closed gates and open changes before joining or creating a job.
        stamp();
        if (current != null) {
            // A cancelled job, one from an older epoch or one for another scope blocks the caller
            // with Pending on its finished future, so at most one job is current.
            if (current.cancelled || current.epoch != epoch || !current.scope.equals(scope)) {
                throw new Pending(current.finished);
            }
            return current;
        }
        current = new Job<>(scope, epoch);
        return current;
    }

    synchronized Change change() {
        // Only the outermost change replaces settled: change() twice moves changing 0 to 1,
        // creating the future, then 1 to 2, reusing it.
        if (changing++ == 0) settled = new CompletableFuture<>();
        // Bumping the epoch invalidates stamps, cancel fails joined waiters, and signal wakes
        // progress waiters.
        epoch++;
        cancel();
        signal();
        return new Change(this);
    }

    private synchronized void endChange() {
        // Guards against more ends than changes, which would drive the count negative.
        if (changing <= 0) throw new IllegalStateException("Unbalanced summary change");
        epoch++;
        cancel();
        // settled completes only when the last nested change ends, releasing every Pending waiter.
        if (--changing == 0) settled.complete(null);
        signal();
    }

    /**
     * Fails the job's answer with Changed so joiners stop waiting; current stays set until the
     * leader's finish, so acquire keeps answering Pending.
     */
    private void cancel() {
        if (current != null) {
            current.cancelled = true;
            current.answer.completeExceptionally(new Changed());
        }
    }

    /**
     * Validation and publication share one lock, so no change can slip between them.
     */
    synchronized <V> V exact(long value, Publication<V> publication) throws Exception {
        check(value);
        return publication.publish();
    }

    synchronized T publish(Job<T> job, Publication<T> publication) throws Exception {
        check(job);
        // The job must still be current and the caller its leader; joiners only read the answer.
        if (current != job || !job.leader()) throw new Changed();
        T result = publication.publish();
        // Completing answer hands the same result to every joined caller.
        job.answer.complete(result);
        return result;
    }

    /**
     * The leader must call this on success too; an unpublished answer fails with the given error
     * or Changed, and clearing current plus completing finished lets blocked scopes retry.
     */
    synchronized void finish(Job<T> job, Throwable error) {
        if (current != job || !job.leader()) throw new IllegalStateException("Foreign summary job");
        if (!job.answer.isDone()) {
            job.answer.completeExceptionally(error == null ? new Changed() : error);
        }
        current = null;
        job.finished.complete(null);
        signal();
    }

    @Override
    public synchronized void close() {
        // Bumps the epoch, cancels the current job and completes settled so every waiter wakes and
        // then fails with Closed at stamp; current is left for its leader to finish.
        closed = true;
        epoch++;
        cancel();
        settled.complete(null);
        signal();
    }

    /**
     * Like Deadline.await but with a fresh twenty-second wait per call, and a timeout becomes a
     * plain IOException rather than Expired.
     */
    private static <V> V waitFor(CompletableFuture<V> future) throws Exception {
        try {
            return future.get(Deadline.BUDGET, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (TimeoutException e) {
            throw new IOException("Die Bibliothek wird noch aktualisiert."
                    + " Bitte erneut versuchen.", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) throw exception;
            if (cause instanceof Error error) throw error;
            throw new IOException(cause);
        }
    }
}
