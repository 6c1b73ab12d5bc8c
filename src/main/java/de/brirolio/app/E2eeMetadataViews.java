/*
 * Caches JSON views by key, each tagged with a 64-hex-digit sources value. The cache is loaded
 * once from E2eeLocalStore on the first get or put and written back asynchronously. Each put that
 * changes an entry bumps revision and schedules persist through execute, and persist saves only
 * when no newer put has arrived. A burst of puts therefore yields one save. The oldest entries are
 * evicted when the entry count or the total characters exceed the limits.
 */
package de.brirolio.app;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class E2eeMetadataViews implements AutoCloseable {
    private static final int MAX_ENTRIES = 2_000;
    private static final int MAX_ENTRY = 64 * 1024;
    private static final int MAX_CHARS = 8 * 1024 * 1024;
    /**
     * A single shared daemon thread at background priority runs the persist tasks of every
     * instance built with the two-argument constructor.
     */
    private static final java.util.concurrent.ScheduledExecutorService WORKER
            = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                var thread = new Thread(() -> {
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }, "catalog-views");
                thread.setDaemon(true);
                return thread;
            });

    private final E2eeLocalStore store;
    private final String format;
    private final java.util.function.Consumer<Runnable> execute;
    /**
     * Insertion-ordered. put removes and re-adds a changed key, so the first entry is the least
     * recently written and is evicted first; get does not reorder.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private boolean loaded;
    private boolean closed;
    private boolean dirty;
    private boolean scheduled;
    /**
     * Incremented on each effective put; persist compares it with the value captured at scheduling
     * to detect newer writes.
     */
    private long revision;
    private int characters;

    E2eeMetadataViews(E2eeLocalStore store, String format) {
        this(store, format, runnable -> WORKER.schedule(
                runnable, 500, java.util.concurrent.TimeUnit.MILLISECONDS));
    }

    E2eeMetadataViews(
            E2eeLocalStore store,
            String format,
            java.util.function.Consumer<Runnable> execute) {
        this.store = store;
        this.format = format;
        this.execute = execute;
    }

    private void load() {
        if (loaded)
            return;
        // Set before reading, so a failed or rejected load is never retried and the cache simply
        // starts empty.
        loaded = true;
        Map<String, byte[]> records = java.util.Collections.emptyMap();
        try {
            var state = store.load();
            if (state == null)
                return;
            records = state.records();
            // A different format tag, or any record besides views, is treated as no saved data.
            if (!format.equals(state.control().optString("format")) || !records.keySet().equals(java.util.Set.of("views")))
                return;
            var bytes = records.get("views");
            if (bytes.length > 24 * 1024 * 1024)
                return;
            var object = E2eeJson.object(bytes, 24 * 1024 * 1024);
            if (object.length() > MAX_ENTRIES)
                return;
            for (var iterator = object.keys(); iterator.hasNext();) {
                var key = iterator.next();
                var value = object.getJSONObject(key);
                E2eeLibraryData.exact(value, java.util.Set.of("sources", "json"));
                var sources = value.getString("sources");
                var json = value.getString("json");
                if (key.length() > 4096 || !sources.matches("[0-9a-f]{64}")
                        || json.length() > MAX_ENTRY
                        || characters + json.length() > MAX_CHARS)
                    throw E2eeJson.invalid();
                entries.put(key, new Entry(sources, json));
                characters += json.length();
            }
        } catch (Exception ignored) {
            entries.clear();
            characters = 0;
        } finally {
            for (var value : records.values())
                java.util.Arrays.fill(value, (byte) 0);
        }
    }

    synchronized JSONObject get(String key, String sources) {
        if (closed)
            return null;
        load();
        var entry = entries.get(key);
        // A view stored under a different sources value is not returned.
        if (entry == null || !entry.sources().equals(sources))
            return null;
        try {
            return E2eeJson.object(entry.json(), 192 * 1024);
        } catch (Exception ignored) {
            characters -= entries.remove(key).json().length();
            return null;
        }
    }

    synchronized void put(String key, String sources, JSONObject value) {
        if (closed || key.length() > 4096 || !sources.matches("[0-9a-f]{64}"))
            return;
        load();
        var json = value.toString();
        if (json.length() > MAX_ENTRY)
            return;
        var next = new Entry(sources, json);
        var previous = entries.get(key);
        // Putting an identical sources and json pair again changes nothing and schedules no save.
        if (next.equals(previous))
            return;
        if (previous != null)
            characters -= entries.remove(key).json().length();
        entries.put(key, next);
        characters += json.length();
        // Evicts from the front until both limits hold. For example, a new key arriving at 2,000
        // entries pushes out the oldest one, and more entries go if characters still exceed 8 Mi.
        while (entries.size() > MAX_ENTRIES || characters > MAX_CHARS) {
            var iterator = entries.entrySet().iterator();
            var oldest = iterator.next().getValue();
            characters -= oldest.json().length();
            iterator.remove();
        }
        dirty = true;
        revision++;
        schedule();
    }

    /**
     * At most one persist task is pending at a time; further puts only advance revision.
     */
    private void schedule() {
        if (closed || scheduled || !dirty)
            return;
        scheduled = true;
        var wanted = revision;
        execute.accept(() -> persist(wanted));
    }

    private void persist(long wanted) {
        Map<String, Entry> snapshot;
        synchronized (this) {
            if (closed) {
                scheduled = false;
                return;
            }
            // A put arrived after scheduling, so the task re-arms with the newer revision instead
            // of saving, deferring the write until puts pause.
            if (revision != wanted) {
                scheduled = false;
                schedule();
                return;
            }
            // Copies entries under the lock, so serialization runs without blocking get and put.
            snapshot = new LinkedHashMap<>(entries);
            dirty = false;
        }
        byte[] bytes = null;
        try {
            var object = new JSONObject();
            for (var entry : snapshot.entrySet())
                object.put(entry.getKey(), Json.object(
                        "sources", entry.getValue().sources(),
                        "json", entry.getValue().json()));
            bytes = object.toString().getBytes(StandardCharsets.UTF_8);
            // Re-checks closed so that nothing is written after close.
            synchronized (this) {
                if (closed)
                    return;
            }
            store.save(Json.object("format", format), Map.of("views", bytes));
        } catch (Exception ignored) {
        } finally {
            if (bytes != null)
                java.util.Arrays.fill(bytes, (byte) 0);
            // Clears scheduled and reschedules in case puts made the cache dirty during the save.
            synchronized (this) {
                scheduled = false;
                schedule();
            }
        }
    }

    /**
     * Pending changes are not saved here; a queued persist sees closed and returns.
     */
    @Override
    public synchronized void close() {
        closed = true;
        entries.clear();
        characters = 0;
    }

    private record Entry(String sources, String json) {
    }
}
