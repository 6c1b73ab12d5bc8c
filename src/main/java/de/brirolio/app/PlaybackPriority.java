/*
 * Lets playback take priority over background file work. begin records an owner, bumps the
 * revision and sends interrupt listeners to the executor. end clears the owner, but busy stays
 * true for a 1.5 second grace period. Workers call awaitIdle to wait, and requireIdle with a saved
 * revision detects a takeover that began and ended during their work.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

final class PlaybackPriority {
    static final String MESSAGE = "Pausiert während der Wiedergabe";

    private final Executor interrupts;
    private final Set<Runnable> listeners = new HashSet<>();
    private Object owner;
    /**
     * Counts playback takeovers so work can tell whether one happened since it began.
     */
    private long revision;
    /**
     * A System.nanoTime deadline; busy stays true until it passes.
     */
    private long resumeAt;

    PlaybackPriority(Executor interrupts) { this.interrupts = interrupts; }

    void begin(Object source) {
        List<Runnable> notify;
        synchronized (this) {
            // A repeated begin by the same owner changes nothing and bumps no revision.
            if (owner == source) return;
            owner = Objects.requireNonNull(source); revision++; resumeAt = 0;
            // Listeners are copied under the lock and run outside it on the interrupts executor.
            notify = new ArrayList<>(listeners); notifyAll();
        }
        for (var listener : notify) interrupts.execute(listener);
    }

    /**
     * end from a non-owner is ignored; ending at time t keeps busy true until t plus 1.5 seconds.
     */
    synchronized void end(Object source) { if (owner == source) { owner = null; resumeAt = System.nanoTime() + 1_500_000_000L; notifyAll(); } }
    synchronized boolean busy() { return owner != null || System.nanoTime() < resumeAt; }
    synchronized long revision() { return revision; }

    synchronized void requireIdle() throws Paused { if (busy()) throw new Paused(); }

    synchronized void requireIdle(long expectedRevision) throws Paused {
        if (revision != expectedRevision || busy()) throw new Paused();
    }

    /**
     * Polls every 100 ms and runs valid before each wait and after the last, so cancellation is
     * noticed while waiting; an interrupt restores the flag and becomes an IOException.
     */
    void awaitIdle(Check valid) throws IOException {
        while (true) {
            valid.run();
            synchronized (this) {
                if (!busy()) break;
                try { wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Aufgabe beendet.", e); }
            }
        }
        valid.run();
    }

    AutoCloseable onPlayback(Runnable interrupt) {
        // A listener registered while playback is busy is started at once.
        synchronized (this) { listeners.add(interrupt); if (busy()) interrupts.execute(interrupt); }
        return () -> { synchronized (this) { listeners.remove(interrupt); } };
    }

    static final class Paused extends IOException { Paused() { super(MESSAGE); } }

    interface Check {
        void run() throws IOException;
    }
}
