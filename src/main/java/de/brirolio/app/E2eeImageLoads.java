/*
 * Merges concurrent image fetches that share a key. The first caller for a key creates a Flight
 * and runs its FutureTask on its own thread, while later callers for the same key join and wait on
 * that task. A fair semaphore limits fetch bodies, not waiting callers. Flight.users counts
 * attached callers under the object's lock, and the last one to leave removes the flight and zeros
 * the shared bytes, so a failed fetch is not cached for later calls. close makes pending and later
 * gets fail.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class E2eeImageLoads implements AutoCloseable {
    interface Fetch {
        E2eeCatalog.Image run() throws Exception;
    }

    private static final class Flight {
        final FutureTask<E2eeCatalog.Image> task;
        /**
         * Number of callers attached to this flight, changed only while holding the E2eeImageLoads
         * lock.
         */
        int users;

        Flight(Callable<E2eeCatalog.Image> task) { this.task = new FutureTask<>(task); }
    }

    // At most three fetches run at the same time.
    private final Semaphore slots = new Semaphore(3, true);
    private final Map<String, Flight> flights = new HashMap<>();
    private boolean closed;

    E2eeCatalog.Image get(String key, Fetch fetch) throws Exception {
        return get(key, fetch, null);
    }

    E2eeCatalog.Image get(String key, Fetch fetch, E2eeSummaryReads.Deadline deadline) throws Exception {
        Flight flight;
        boolean owner;
        synchronized (this) {
            if (closed) throw new IOException("Bildfreigabe abgelaufen.");
            flight = flights.get(key);
            owner = flight == null;
            if (owner) {
                flight = new Flight(() -> {
                    // The slot wait uses the owner's deadline. If no slot frees up in time, every
                    // caller of this flight receives Expired.
                    if (deadline == null) {
                        slots.acquire();
                    } else if (!slots.tryAcquire(deadline.remaining(), TimeUnit.NANOSECONDS)) {
                        throw new E2eeSummaryReads.Expired();
                    }
                    try {
                        // Closing while the fetch waited for a slot stops it before fetch.run is
                        // called.
                        synchronized (this) { if (closed) throw new IOException("Bildfreigabe abgelaufen."); }
                        return fetch.run();
                    } finally {
                        slots.release();
                    }
                });
                flights.put(key, flight);
            }
            flight.users++;
        }

        try {
            if (owner) flight.task.run();
            E2eeCatalog.Image authorised;
            try {
                // Every caller waits for the one shared fetch within its own deadline.
                authorised = deadline == null ? flight.task.get()
                        : flight.task.get(deadline.remaining(), TimeUnit.NANOSECONDS);
            } catch (TimeoutException expired) {
                throw new E2eeSummaryReads.Expired();
            }
            synchronized (this) {
                if (closed) throw new IOException("Bildfreigabe abgelaufen.");
                // Each waiter receives its own copy of the fetched bytes.
                return new E2eeCatalog.Image(authorised.mime(), authorised.bytes().clone(),
                        authorised.fetchedAt(), authorised.expiresAt(), authorised.validation(),
                        authorised.width(), authorised.height());
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Bildabruf abgebrochen.", error);
        } catch (ExecutionException error) {
            // Exceptions from the fetch are rethrown unchanged; anything else, such as an Error,
            // is wrapped in an IOException.
            Throwable cause = error.getCause();
            if (cause instanceof Exception exception) throw exception;
            throw new IOException("Bildabruf fehlgeschlagen.", error.getCause());
        } finally {
            synchronized (this) {
                if (--flight.users == 0) {
                    // The two-argument remove only drops the mapping if it still points at this
                    // flight.
                    flights.remove(key, flight);
                    if (flight.task.isDone() && !flight.task.isCancelled()) {
                        try {
                            // Every successful caller already received a clone, so the shared
                            // array is zeroed once nobody is attached.
                            Arrays.fill(flight.task.get().bytes(), (byte) 0);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override public synchronized void close() { closed = true; }
}
