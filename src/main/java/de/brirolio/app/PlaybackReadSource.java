/*
 * Keeps at most one lazily opened source and gives it up whenever playback takes priority. read
 * loops: it waits until idle, opens a source if none is held and records the revision, runs the
 * callback, then checks the revision again. A Paused exception, or a failure on a source that was
 * preempted, closes the source and retries; any other exception propagates. A PlaybackPriority
 * listener closes the held source as soon as playback begins.
 */
package de.brirolio.app;

import java.io.IOException;

final class PlaybackReadSource<T extends AutoCloseable> implements AutoCloseable {
    private final PlaybackPriority priority;
    private final Open<T> factory;
    private final AutoCloseable listener;
    /**
     * The lease in use, read and replaced only under this object's lock.
     */
    private Lease current;
    private volatile boolean closed;

    PlaybackReadSource(PlaybackPriority priority, Open<T> factory) {
        this.priority = priority; this.factory = factory;
        // The listener runs later on the executor, so it checks busy again before closing the
        // source.
        listener = priority.onPlayback(() -> { if (priority.busy()) retire(true); });
    }

    private void retire(boolean interrupted) {
        Lease stale;
        // The preempted flag is set only for playback interrupts; close passes false.
        synchronized (this) { stale = current; current = null; if (stale != null) stale.preempted |= interrupted; }
        // The source is closed outside the lock, and close errors are ignored.
        if (stale != null) { try { stale.source.close(); } catch (Exception ignored) {} }
    }

    <R> R read(Read<T, R> callback, PlaybackPriority.Check valid) throws Exception {
        while (true) {
            if (priority.busy()) retire(true);
            priority.awaitIdle(() -> { if (closed) throw new IOException("Dateizugriff beendet."); valid.run(); });
            Lease lease;
            synchronized (this) { lease = current; }
            if (lease == null) {
                // The revision is taken before the possibly slow open, so a takeover during the
                // open is detected below.
                long generation = priority.revision();
                var source = factory.open(); lease = new Lease(source, generation);
                // A source opened while playback took over is dropped and reopened later.
                synchronized (this) {
                    if (closed || priority.busy() || generation != priority.revision()) lease.preempted = true;
                    else current = lease;
                }
                if (lease.preempted) { try { source.close(); } catch (Exception ignored) {} continue; }
            }
            try {
                // The revision is checked before and after the callback: opened at revision 4, a
                // begin during the callback makes it 5, the second check throws Paused and the
                // loop retries.
                priority.requireIdle(lease.revision); valid.run();
                var result = callback.run(lease.source);
                priority.requireIdle(lease.revision); valid.run(); return result;
            } catch (Exception e) {
                // Other errors propagate unless the lease was preempted, because then the source
                // was closed while the callback used it.
                if (!(e instanceof PlaybackPriority.Paused) && !lease.preempted) throw e;
                retire(true);
            }
        }
    }

    /**
     * Setting closed makes any waiting or later read fail in awaitIdle.
     */
    @Override public void close() { closed = true; retire(false); try { listener.close(); } catch (Exception ignored) {} }

    interface Open<T> { T open() throws Exception; }
    interface Read<T, R> { R run(T source) throws Exception; }

    private final class Lease {
        final T source;
        final long revision;
        volatile boolean preempted;

        Lease(T source, long revision) { this.source = source; this.revision = revision; }
    }
}
