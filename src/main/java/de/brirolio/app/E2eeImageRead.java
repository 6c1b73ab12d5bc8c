/*
 * Ties one image request to the current thread through a ThreadLocal holding its deadline and a
 * retry counter. The outermost call creates the context and removes it when done, nested calls on
 * the same thread share it, and current() gives code inside a call access to it.
 */
package de.brirolio.app;

final class E2eeImageRead {
    private static final ThreadLocal<E2eeImageRead> ACTIVE = new ThreadLocal<>();
    // Limit on retries within one image request.
    private static final int MAX_RETRIES = 8;

    final E2eeSummaryReads.Deadline deadline;
    private int retries;

    private E2eeImageRead(E2eeSummaryReads.Deadline deadline) { this.deadline = deadline; }

    static E2eeImageRead current() {
        E2eeImageRead active = ACTIVE.get();
        if (active == null) throw new IllegalStateException("Image request missing");
        return active;
    }

    static <T> T call(Call<T> work) throws Exception { return call(new E2eeSummaryReads.Deadline(), work); }

    static <T> T call(E2eeSummaryReads.Deadline deadline, Call<T> work) throws Exception {
        // Nested calls reuse the deadline of the outer request.
        E2eeImageRead active = ACTIVE.get();
        if (active != null) {
            // The result of remaining() is discarded; it is called before the work runs.
            active.deadline.remaining();
            return work.run();
        }
        E2eeImageRead created = new E2eeImageRead(deadline);
        ACTIVE.set(created);
        try {
            created.deadline.remaining();
            return work.run();
        } finally {
            // Removing the context ensures the thread carries no request state once the outermost
            // call ends, even on failure.
            ACTIVE.remove();
        }
    }

    void retry() throws Exception {
        deadline.remaining();
        // Retries one to eight pass; the ninth throws Changed.
        if (++retries > MAX_RETRIES) throw new E2eeSummaryReads.Changed();
    }

    void changed(E2eeSummaryReads<?> summary) throws Exception {
        // Counts a retry, then waits for a pending summary if there is one.
        retry();
        try {
            summary.stamp();
        } catch (E2eeSummaryReads.Pending pending) {
            pending.await(deadline);
        }
    }

    interface Call<T> { T run() throws Exception; }
}
