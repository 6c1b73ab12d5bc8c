/*
 * Keeps this device's local copy of an end-to-end encrypted library in step with a server. It
 * verifies the confirmed root graph, queues local intents, projects them over the confirmed
 * document, and prepares, uploads and commits new revisions. It can also import pending work from
 * another instance. The persisted state is a JSON object with v, root, queue, attempt and
 * attempt_history; it is written through Storage with compare-and-swap saves, while verified holds
 * the decrypted graph of that root. Network work can run on detached workers that fork the state
 * and merge their checkpoints back under this instance's monitor; checkpointWriter and
 * awaitCheckpoint keep those merges from overlapping other state changes. A commit attempt is
 * saved as prepared, switched to outcome_unknown just before the commit request, and settled later
 * by resolveAttempt.
 */
package de.brirolio.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class E2eeSync implements AutoCloseable {
    /**
     * Result of an anchor import: the projected document after the new head was read, plus the
     * confirmation obtained for that head.
     */
    record RecoveryImport(E2eeGraph.Document document, RecoveryConfirmation confirmation) {}

    /**
     * requestStartedAtNanos is a System.nanoTime() value taken just before the status request that
     * confirmed the head, so it marks the earliest moment that status can describe.
     */
    record RecoveryConfirmation(E2eeWire.Status status, long requestStartedAtNanos) {}

    /**
     * Server modes in which status() and validateStatus accept the library; any other mode makes
     * both fail.
     */
    private static final Set<String> ACTIVE = Set.of("e2ee_active_legacy_retained", "cleanup_pending", "e2ee_active_clean");
    /**
     * Closed set of intent action names; queue rejects any other action, and
     * validateIntentEnvelope rejects stored intents that carry one.
     */
    private static final Set<String> ACTIONS = Set.of("progress", "watched", "favorite", "history_reset",
            "replay", "home_dismiss", "profile_create", "profile_update", "profile_delete", "profile_avatar",
            "home_preferences", "playback_preferences", "settings", "nas_connection", "inventory", "metadata",
            "match", "access", "collection", "collection_header", "collection_manage", "collection_reset",
            "season_playback", "movie_remove", "movie_relocate", "movie_repair", "setup");
    /**
     * Request channel used for every server call. Reads in this class pass a null bearer; only
     * blob uploads and the commit call pass the sync secret.
     */
    interface Transport {
        JSONObject call(String path, JSONObject body, String bearer) throws Exception;
        /**
         * Returning null disables batched reads: the constructors then leave batches null, and
         * prefetching and history walks use single reads only.
         */
        default E2eeReadBatch.Capabilities readBatches() {
            return null;
        }
    }

    /**
     * Length and digest of one locally stored object, recorded while a graph loads so a cached
     * graph can later be checked against the store.
     */
    private record StoredObject(int length, String digest) {}

    /**
     * Last graph produced by read, plus every object it needed; read reuses it only while each of
     * those objects is still stored with the same length and digest.
     */
    private record ReadCache(E2eeGraph.Verified graph, Map<String, StoredObject> objects) {}

    /**
     * Supplies an authority status used as a witness when a state intent is completed without a
     * commit; prepare and finishSatisfied leave the intent queued when it returns null.
     */
    interface ReadyPin {
        JSONObject read() throws Exception;
    }

    /**
     * Persisted state; each save replaces the object, so identity checks against projectedState,
     * rebaseState and conflictState tell whether a memoized result is stale.
     */
    private JSONObject state;
    private final Storage storage;
    /**
     * 32-byte library key, cloned from the caller and zeroed by close.
     */
    private final byte[] key;
    private final Transport transport;
    /**
     * Thread that is writing a detached checkpoint outside the monitor; while it is set, every
     * other thread waits in awaitCheckpoint or drainCheckpoint.
     */
    private Thread checkpointWriter;
    /**
     * Default pin returns null, so state intents are not completed until a real pin is installed.
     */
    private ReadyPin readyPin = () -> null;
    private E2eeSummaryReads<?> summaryReads;
    /**
     * Runs before each persisted state change; save and the off-monitor checkpoint path both call
     * it first.
     */
    private Runnable beforeStateChange = () -> {};
    /**
     * Lock held by the detached entry points for the whole worker run, so at most one worker per
     * instance talks to the network at a time while this monitor stays free.
     */
    private final Object networkWorker = new Object();
    private final E2eeKeyStore.Binding binding;
    private final String device;
    private final JSONObject schema;
    private final E2eeReadBatch batches;
    /**
     * Retention pin opened from storage.reader(); it is moved to the current verified root after
     * every root change and closed by close or by a failed constructor.
     */
    private final E2eeRetention.Pin pin;
    private E2eeGraph.Verified verified;
    /**
     * Volatile because the forked storage's save can replace it from a worker thread without
     * holding this monitor.
     */
    private volatile ReadCache readCache;
    /**
     * Set by suspendWrites and never cleared here; it makes queue, sync, detached and the isolated
     * worker transport refuse work.
     */
    private boolean writesSuspended;
    /**
     * Conflict review cache, valid while conflictState and conflictRoot are still the identical
     * state and verified objects.
     */
    private JSONObject conflictPreview;
    private E2eeGraph.Verified conflictRoot;
    private JSONObject conflictState;
    /**
     * Projection memo: projected is valid only while projectedState == state and projectedRoot ==
     * verified by identity.
     */
    private E2eeGraph.Document projected;
    private E2eeGraph.Verified projectedRoot;
    private JSONObject projectedState;
    /**
     * State and root pair last examined by reconcileImageGuards, so the rebase scan runs at most
     * once per pair.
     */
    private E2eeGraph.Verified rebaseRoot;
    private JSONObject rebaseState;
    /**
     * Counts how often resolveState fell back to deriving a state change; package-visible and only
     * ever incremented.
     */
    long stateFieldClassifications;
    /**
     * Intent id to the intent that actually applied in the last projection (the stored or derived
     * one for state actions), in queue order.
     */
    private Map<String, JSONObject> projectedIntents = Map.of();
    /**
     * Ids of intents that hit a conflict in the last projection; later intents touching their rows
     * or tables are blocked as well.
     */
    private Set<String> projectedBlocked = Set.of();

    /** Worker instance sharing the source's key material, graph and cache but using its own storage. */
    private E2eeSync(final E2eeSync source, final Storage storage, final Transport transport) throws Exception {
        // The worker gets its own key copy, so closing the worker zeroes only that copy and leaves
        // the source's key intact.
        this.key = source.key.clone();
        this.storage = storage;
        this.transport = transport;
        this.binding = source.binding;
        this.device = source.device;
        this.schema = source.schema;
        this.readyPin = source.readyPin;
        // Batching is rebuilt on the worker's transport with the source's capabilities, so batched
        // reads also go through the isolated transport's open and suspended checks.
        this.batches = source.batches == null ? null : new E2eeReadBatch(transport, source.batches.capabilities);
        // Reader pin of the forked storage, which delegates to the source storage.
        this.pin = storage.reader();
        try (final E2eeRetention.Lease ignored = storage.protect()) {
            // Through the forked storage this returns a fork of the checkpoint captured in
            // detached, not the source's live state.
            state = storage.loadOwned();
            // verified is shared with the source by reference; the read cache, in contrast, is a
            // deep copy whose asset bodies are rebound to this worker's chunks.
            verified = source.verified;
            readCache = importedCache(source);
            writesSuspended = source.writesSuspended;
            pin.root(verified == null ? null : verified.root);
        } catch (final Exception exception) {
            // A half-built instance is never returned, so close() will not run for it; the pin has
            // to be released here before rethrowing.
            pin.close();
            throw exception;
        }
    }

    E2eeSync(final byte[] key, final Transport transport, final Storage storage,
            final E2eeKeyStore.Binding binding, final String device, final JSONObject schema) throws Exception {
        this(key, transport, storage, binding, device, schema, null);
    }

    E2eeSync(final byte[] key, final Transport transport, final Storage storage,
            final E2eeKeyStore.Binding binding, final String device,
            final JSONObject schema, final E2eeSync cachedHistory) throws Exception {
        // The key must be exactly 32 bytes and device exactly 32 lowercase hex characters; both
        // are checked before anything is cloned or opened.
        if (key == null || key.length != 32 || device == null || !device.matches("[0-9a-f]{32}")) {
            throw E2eeJson.invalid();
        }
        this.key = key.clone();
        this.transport = transport;
        this.storage = storage;
        this.binding = binding;
        this.device = device;
        // Schema is kept as a canonical copy capped at 64 MiB, so later canonical comparisons in
        // importedCache are stable.
        this.schema = copy(schema);
        final E2eeReadBatch.Capabilities capabilities = transport.readBatches();
        // Batching is only created when the transport reports capabilities; otherwise every
        // batched path falls back to single reads.
        this.batches = capabilities == null ? null : new E2eeReadBatch(transport, transport.readBatches());
        this.pin = storage.reader();
        try (final E2eeRetention.Lease ignored = storage.protect()) {
            // A cached history lets a new instance reuse another instance's verified graph;
            // importedCache throws unless binding, device, key and schema all match.
            if (cachedHistory != null) readCache = importedCache(cachedHistory);
            final JSONObject loaded = storage.loadOwned();
            // With nothing stored, a fresh version-1 state starts with no root, an empty queue, no
            // attempt and an empty history.
            state = loaded == null
                    ? Json.object("v", 1, "root", JSONObject.NULL, "queue", new JSONArray(),
                            "attempt", JSONObject.NULL, "attempt_history", new JSONArray())
                    : loaded;
            // Exactly these five keys are allowed; the type checks after this reject a wrong
            // version, or a queue or history that is not an array.
            E2eeLibraryData.exact(state, Set.of("v", "root", "queue", "attempt", "attempt_history"));
            if (!(state.opt("v") instanceof Integer) || state.optInt("v") != 1 ||
                !(state.opt("queue") instanceof JSONArray) || !(state.opt("attempt_history") instanceof JSONArray)) {
                throw E2eeJson.invalid();
            }
            // The stored root is read offline, so every object it needs must already be stored
            // locally; a missing one fails construction instead of being fetched.
            if (!state.isNull("root")) verified = read(E2eeObjects.reference(state.getJSONObject("root")), true);
            pin.root(verified == null ? null : verified.root);
        } catch (final Exception exception) {
            pin.close();
            throw exception;
        }
    }

    synchronized void readyPin(final ReadyPin readyPin) { this.readyPin = Objects.requireNonNull(readyPin); }
    /**
     * Canonical deep copy capped at 64 MiB, used to detach caller-supplied, cached or returned
     * JSON from shared objects.
     */
    private static JSONObject copy(final JSONObject source) throws IOException { return E2eeJson.canonicalCopy(source, 64 * 1024 * 1024); }

    /**
     * Shallow fork of the state: top-level values and queue entries are shared, but queue,
     * attempt_history and attempt get fresh containers. Appending to the fork's arrays or
     * replacing its top-level values therefore leaves the source untouched, while editing a shared
     * entry in place would change both.
     */
    private static JSONObject forkState(final JSONObject source) throws Exception {
        final JSONObject result = new JSONObject();
        final Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            result.put(key, source.get(key));
        }
        // Fresh arrays for the two lists that callers append to or remove from.
        for (final String key : List.of("queue", "attempt_history")) {
            final JSONArray source_entries = source.getJSONArray(key), copy = new JSONArray();
            for (int index = 0; index < source_entries.length(); ++index) copy.put(source_entries.get(index));
            result.put(key, copy);
        }
        // attempt is copied one level deep because publish changes its phase on a fork.
        if (!source.isNull("attempt")) {
            final JSONObject source_attempt = source.getJSONObject("attempt"), copy = new JSONObject();
            final Iterator<String> attempt_keys = source_attempt.keys();
            while (attempt_keys.hasNext()) {
                final String key = attempt_keys.next();
                copy.put(key, source_attempt.get(key));
            }
            result.put("attempt", copy);
        }
        return result;
    }

    /**
     * Immutable copies of every reference list and of the map itself, so a copied graph never
     * shares mutable lists with its source.
     */
    private static Map<String, List<E2eeObjects.Reference>> copyReferences(
            final Map<String, List<E2eeObjects.Reference>> source
    ) {
        final Map<String, List<E2eeObjects.Reference>> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(key, List.copyOf(value)));
        return Map.copyOf(result);
    }

    /**
     * Copies a verified graph for cache storage or handout. With rebuildBodies the asset list is
     * rebound to this instance's chunks, as importedCache needs for a cache taken from another
     * instance; otherwise the asset list itself is copied.
     */
    private E2eeGraph.Verified copyVerified(final E2eeGraph.Verified source, final boolean rebuildBodies)
        throws IOException {
        return new E2eeGraph.Verified(
                source.root,
                copy(source.manifest),
                copyReferences(source.lists),
                new E2eeGraph.Document(
                        source.document.data().copy(),
                        rebuildBodies
                                ? E2eeAssets.rebind(source.document.assets(), chunks())
                                : List.copyOf(source.document.assets())),
                copyReferences(source.assetReferences));
    }

    /**
     * Locks the source so its cache and identity fields are read together; fails if the two
     * instances differ in binding, device, key or schema.
     */
    private ReadCache importedCache(final E2eeSync source) throws Exception {
        synchronized (source) {
            source.ensureOpen();
            if (!binding.equals(source.binding) || !device.equals(source.device)
                    || !MessageDigest.isEqual(key, source.key)
                    || !E2eeJson.canonical(schema).equals(E2eeJson.canonical(source.schema))) {
                throw E2eeJson.invalid();
            }
            final ReadCache cache = source.readCache;
            // No cache on the source simply means no cache here; the caller then reads from
            // storage.
            if (cache == null) return null;
            // The objects map is reused as it is, because read always stores it as an immutable
            // Map.copyOf.
            final E2eeGraph.Verified copied = copyVerified(cache.graph, true);
            return new ReadCache(copied, cache.objects);
        }
    }

    /** Creates a worker on a forked copy of the state whose checkpoints are merged back into this instance. */
    private synchronized E2eeSync detached() throws Exception {
        // Waits for any off-monitor checkpoint first, so the fork starts from a state that is
        // fully written.
        awaitCheckpoint();
        ensureOpen();
        if (writesSuspended) throw failure("Bitte zuerst den begonnenen Schl\u00fcsselwechsel abschlie\u00dfen.");
        // One-element holder so the anonymous Storage can reach the worker, which is only built
        // after the Storage exists.
        E2eeSync[] worker = new E2eeSync[1];
        final Storage forked = new Storage() {
            // Base state the worker last committed; save compares the source's current state with
            // it to find intents queued on the source since then.
            JSONObject checkpoint = forkState(state);
            // Each load hands out a new fork, so the worker's edits never change checkpoint
            // itself.
            @Override public JSONObject load() throws Exception {
                return forkState(checkpoint);
            }
            @Override public void save(final JSONObject candidate) throws Exception {
                // First phase under the source monitor: requestedRoot stays null when the
                // candidate keeps the current root, so no graph has to be read.
                final E2eeObjects.Reference requestedRoot;
                synchronized (E2eeSync.this) {
                    ensureOpen();
                    requestedRoot = E2eeJson.canonical(candidate.get("root"))
                            .equals(E2eeJson.canonical(state.get("root")))
                            ? null : E2eeObjects.reference(candidate.getJSONObject("root"));
                }
                // When the root moves, the worker's read cache is adopted only if it is for
                // exactly that root, so the read below can reuse it instead of verifying from
                // storage again.
                if (requestedRoot != null) {
                    final E2eeSync source = worker[0];
                    if (source != null) {
                        final ReadCache cache = importedCache(source);
                        if (cache != null && requestedRoot.equals(cache.graph.root)) readCache = cache;
                    }
                }
                // The new root is read outside the monitor because verification can be slow; it is
                // offline, so the worker must already have stored every object.
                final E2eeGraph.Verified requestedGraph =
                        requestedRoot == null ? null : E2eeSync.this.read(requestedRoot, true);
                final E2eeGraph.Verified commitGraph;
                final JSONObject merged, expected;
                final E2eeSummaryReads.Change change;
                synchronized (E2eeSync.this) {
                    // Second phase: waits for any other off-monitor checkpoint, then merges under
                    // the monitor.
                    awaitCheckpoint();
                    if (writesSuspended) throw failure("Der Bibliotheksabgleich wurde angehalten.");
                    // Intents queued on the source after the fork sit past the checkpoint's queue
                    // length; they are set aside and cut off before the comparison. Example:
                    // checkpoint queue [a, b], current [a, b, c] gives newActions [c], and current
                    // is trimmed back to [a, b].
                    final JSONObject current = forkState(state);
                    final JSONArray currentQueue = current.getJSONArray("queue");
                    final JSONArray baseQueue = checkpoint.getJSONArray("queue"), newActions = new JSONArray();
                    // A shorter queue means intents were removed on the source since the fork,
                    // which cannot be merged.
                    if (currentQueue.length() < baseQueue.length()) {
                        throw failure("Die ausstehenden \u00c4nderungen wurden inzwischen aktualisiert.");
                    }
                    for (int index = baseQueue.length(); index < currentQueue.length(); ++index) {
                        newActions.put(currentQueue.getJSONObject(index));
                    }
                    // Trims the current fork back to the checkpoint's length so the following
                    // canonical comparison covers only what existed at the fork.
                    while (currentQueue.length() > baseQueue.length()) {
                        currentQueue.remove(currentQueue.length() - 1);
                    }
                    // Root, attempt, history and the shared queue prefix must all be exactly as
                    // the worker saw them; any difference means another change raced this one.
                    if (!E2eeJson.sameCanonical(current, checkpoint)) {
                        throw failure("Die ausstehenden \u00c4nderungen wurden inzwischen aktualisiert.");
                    }
                    // The merged state is the worker's candidate plus the source's newer intents
                    // appended in order, so intents queued during the network work survive the
                    // merge.
                    merged = forkState(candidate);
                    final JSONArray mergedQueue = merged.getJSONArray("queue");
                    for (int index = 0; index < newActions.length(); ++index) {
                        mergedQueue.put(newActions.getJSONObject(index));
                    }
                    // The graph follows the candidate's root: the current one if the root is
                    // unchanged, or the graph read above, which must exist whenever the root
                    // moved.
                    E2eeGraph.Verified selected = verified;
                    if (!E2eeJson.canonical(candidate.get("root")).equals(E2eeJson.canonical(state.get("root")))) {
                        if (requestedGraph == null) throw failure("Der Bibliotheksstand wurde inzwischen aktualisiert.");
                        selected = requestedGraph;
                    }
                    // Written under the monitor whenever the root moves or the checkpoint is more
                    // than an unchanged personal-state checkpoint; only a checkpoint that keeps
                    // root and queue and carries only personal-state intents takes the off-monitor
                    // path below.
                    if (selected != verified || !unchangedAuthorityCheckpoint(merged)) {
                        E2eeSync.this.save(merged);
                        verified = selected;
                        pin.root(verified != null ? verified.root : null);
                        checkpoint = forkState(candidate);
                        // Readers waiting on readerCheckpoint are woken only when a new root was
                        // installed.
                        if (requestedGraph != null) signalReaderCheckpoint();
                        return;
                    }
                    // Before leaving the monitor it records the expected state and commit graph,
                    // runs the invalidation hook, opens a summary change and claims
                    // checkpointWriter, so every other state change waits.
                    commitGraph = selected;
                    expected = state;
                    beforeStateChange.run();
                    change = summaryChange();
                    checkpointWriter = Thread.currentThread();
                }
                // The storage write runs outside the monitor with saveIfMatches against expected,
                // so readers can keep using the monitor meanwhile.
                try {
                    final JSONObject owned = E2eeOwnedJson.checkpoint(merged);
                    storage.saveIfMatches(expected, owned);
                    synchronized (E2eeSync.this) {
                        ensureOpen();
                        // After the write, the claim and state must be unchanged; otherwise the
                        // written checkpoint is not adopted in memory.
                        if (checkpointWriter != Thread.currentThread() || state != expected) {
                            throw failure("Der Speicherschritt wurde inzwischen ge\u00e4ndert.");
                        }
                        state = owned;
                        verified = commitGraph;
                        pin.root(verified == null ? null : verified.root);
                        checkpoint = forkState(candidate);
                    }
                } finally {
                    // Always releases the writer claim, closes the summary change and wakes
                    // waiters, including when the write failed.
                    synchronized (E2eeSync.this) {
                        checkpointWriter = null;
                        change.close();
                        E2eeSync.this.notifyAll();
                    }
                }
            }
            // Object reads and writes go to the source storage but first fail if the source was
            // closed.
            @Override public byte[] read(final String id) throws Exception {
                synchronized (E2eeSync.this) {
                    ensureOpen();
                }
                return storage.read(id);
            }
            @Override public void write(final String id, final byte[] value) throws Exception {
                synchronized (E2eeSync.this) {
                    ensureOpen();
                }
                storage.write(id, value);
            }
            @Override public E2eeRetention.Lease protect() throws Exception { return storage.protect(); }
            @Override public E2eeRetention.Pin reader() throws Exception { return storage.reader(); }
            @Override public void confirmed(final E2eeObjects.Reference root) { storage.confirmed(root); }
            @Override public JSONObject historyPrefix() throws Exception {
                synchronized (E2eeSync.this) {
                    ensureOpen();
                }
                return storage.historyPrefix();
            }
            @Override public void historyPrefix(final JSONObject candidate) throws Exception {
                synchronized (E2eeSync.this) {
                    ensureOpen();
                }
                storage.historyPrefix(candidate);
            }
        };
        // The worker's transport checks, before every request, that the source is still open and
        // writes are not suspended, so a running worker stops at its next call after close or
        // suspendWrites.
        final Transport isolated = (path, body, token) -> {
            synchronized (this) {
                ensureOpen();
                if (writesSuspended) throw failure("Der Bibliotheksabgleich wurde angehalten.");
            }
            return transport.call(path, body, token);
        };
        // Built with the forked storage and isolated transport, so everything the worker saves
        // comes back through the merge in the Storage above.
        worker[0] = new E2eeSync(this, forked, isolated);
        return worker[0];
    }

    void refreshDetached(final E2eeWire.Status suppliedStatus) throws Exception {
        refreshDetached(suppliedStatus, false);
    }

    void refreshReadDetached(final E2eeWire.Status suppliedStatus) throws Exception {
        refreshDetached(suppliedStatus, true);
    }

    /**
     * Fast path without a worker: when the confirmed root already matches the supplied head in
     * epoch, revision, hash and manifest id, only the status is validated. A pending attempt
     * blocks this shortcut unless avoidSourceCheckpoint is set.
     */
    private void refreshDetached(final E2eeWire.Status suppliedStatus, final boolean avoidSourceCheckpoint)
            throws Exception {
        synchronized (this) {
            ensureOpen();
            // With an attempt pending, the write-side refresh always goes through a worker, whose
            // refreshConfirmed settles the attempt first.
            if (verified != null && (state.isNull("attempt") || avoidSourceCheckpoint)) {
                final E2eeCrypto.Context current = verified.root.context();
                final E2eeWire.Head head = suppliedStatus.current();
                if (head.epoch().equals(current.epoch()) && head.revision().equals(current.revision())
                        && head.hash().equals(verified.root.ciphertextSha256())
                        && Objects.equals(head.manifestId(), current.objectId())) {
                    validateStatus(suppliedStatus);
                    return;
                }
            }
        }
        // detached takes this monitor only briefly; the network work runs on the worker while
        // networkWorker keeps a second worker from starting.
        synchronized (networkWorker) {
            try (E2eeSync worker = detached()) {
                worker.refreshConfirmed(suppliedStatus);
            }
        }
    }

    /**
     * Runs a full sync on a detached worker; its checkpoints come back through the forked
     * storage's merge.
     */
    void syncDetached() throws Exception {
        synchronized (networkWorker) {
            try (E2eeSync worker = detached()) {
                worker.sync();
            }
        }
    }

    /**
     * Completes no-op state intents on a detached worker.
     */
    void finishSatisfiedDetached() throws Exception {
        synchronized (networkWorker) {
            try (E2eeSync worker = detached()) {
                worker.finishSatisfied();
            }
        }
    }
    /** Completed whenever a worker checkpoint installs a new root, then replaced by a fresh future. */
    private volatile CompletableFuture<Void> readerCheckpoint = new CompletableFuture<>();

    /**
     * Callers get the current future; it completes once, at the next worker checkpoint that
     * installs a new root, or exceptionally on close.
     */
    CompletableFuture<Void> readerCheckpoint() { return readerCheckpoint; }
    /**
     * The replacement is installed before completing the old future, so a callback that asks
     * readerCheckpoint() again gets the new pending future.
     */
    private void signalReaderCheckpoint() {
        final var previous = readerCheckpoint;
        readerCheckpoint = new CompletableFuture<>();
        previous.complete(null);
    }

    synchronized void summaryReads(final E2eeSummaryReads<?> summaryReads) { this.summaryReads = summaryReads; }
    /**
     * Without registered summary reads a shared unchanged change is used, so callers can always
     * close the result.
     */
    private E2eeSummaryReads.Change summaryChange() {
        final E2eeSummaryReads<?> summaryReads = this.summaryReads;
        return summaryReads == null ? E2eeSummaryReads.unchanged() : summaryReads.change();
    }

    synchronized void readInvalidator(final Runnable beforeStateChange) { this.beforeStateChange = beforeStateChange; }

    /**
     * Adapts E2eeWire to Transport; the third request argument is always null, and read-batch
     * capabilities are taken from the wire.
     */
    private static Transport wireTransport(final E2eeWire wire) {
        return new Transport() {
            @Override
            public JSONObject call(final String path, final JSONObject body, final String bearer) throws Exception {
                return wire.request(path, body, null, bearer);
            }

            @Override
            public E2eeReadBatch.Capabilities readBatches() {
                return wire.readBatches;
            }
        };
    }

    E2eeSync(final byte[] key, final E2eeWire wire, final Storage storage,
            final E2eeKeyStore.Binding binding, final String device, final JSONObject schema) throws Exception {
        this(key, wireTransport(wire), storage, binding, device, schema);
    }

    E2eeSync(final byte[] key, final E2eeWire wire, final Storage storage,
            final E2eeKeyStore.Binding binding, final String device,
            final JSONObject schema, final E2eeSync cachedHistory) throws Exception {
        this(key, wireTransport(wire), storage, binding, device, schema, cachedHistory);
    }

    /**
     * Every in-memory state change goes through here: wait for off-monitor checkpoints, invalidate
     * readers, convert the candidate to owned form, write only if storage still holds the current
     * state, then install it.
     */
    private void save(final JSONObject candidate) throws Exception {
        awaitCheckpoint();
        try (final E2eeSummaryReads.Change ignored = summaryChange()) {
            beforeStateChange.run();
            final JSONObject owned = E2eeOwnedJson.checkpoint(candidate);
            // On a mismatch saveIfMatches throws before state is reassigned, so memory keeps the
            // previous state.
            storage.saveIfMatches(state, owned);
            state = owned;
        }
    }

    /**
     * Parses a stored or fetched object with a 3 MiB cap.
     */
    private JSONObject object(final String id, final boolean offline) throws Exception {
        return E2eeJson.object(objectBytes(id, offline), 3 * 1024 * 1024);
    }

    /**
     * Local store first; a fetched object is written under object:id before it is returned, so
     * later offline reads find it.
     */
    private byte[] objectBytes(final String id, final boolean offline) throws Exception {
        final byte[] local = storage.read("object:" + id);
        if (local != null) return local;
        // Offline reads never touch the network; a missing object means the local copy is
        // incomplete.
        if (offline) throw failure("Die gespeicherte Bibliothek ist unvollst\u00e4ndig. Bitte den Abgleich erneut durchf\u00fchren.");
        final var response = transport.call("/blobs/get", Json.object("object_id", id), null);
        final byte[] bytes = E2eeSnapshot.bytes(response);
        storage.write("object:" + id, bytes);
        return bytes;
    }

    /**
     * Asset chunk access bound to this instance's key, binding and storage; used when loading
     * graphs and rebuilding asset bodies.
     */
    private E2eeAssets.Chunks chunks() {
        return E2eeAssetCache.chunks(key, binding, storage);
    }

    /**
     * Verifies and decrypts the graph for root while a retention lease is held; offline forbids
     * fetching missing objects.
     */
    private E2eeGraph.Verified read(final E2eeObjects.Reference root, final boolean offline) throws Exception {
        try (final E2eeRetention.Lease ignored = storage.protect()) {
        final E2eeCrypto.Context context = root.context();
        // A root from another origin, household or epoch is rejected before any object is read.
        if (!context.origin().equals(binding.origin())
                || !context.householdId().equals(binding.householdId())
                || !context.epoch().equals(binding.epoch())) {
            throw E2eeJson.invalid();
        }
        // Cache hit only for the same root and only if each recorded object is still stored with
        // the same length and digest; one mismatch forces a full reload.
        final ReadCache visible = readCache;
        if (visible != null && visible.graph.root.equals(root)) {
            boolean complete = true;
            for (final Map.Entry<String, StoredObject> required : visible.objects.entrySet()) {
                final byte[] local = storage.read("object:" + required.getKey());
                final StoredObject expected = required.getValue();
                if (local == null || local.length != expected.length
                        || !E2eeLocalStore.digest(local).equals(expected.digest)) {
                    complete = false;
                    break;
                }
            }
            // A copy is returned so callers cannot alter the cached graph's data.
            if (complete) return copyVerified(visible.graph, false);
        }

        // Collects every object the reader fetched, which becomes the required set for the new
        // cache entry.
        final Map<String, StoredObject> loaded = new LinkedHashMap<>();
        final E2eeGraph.Verified next = new E2eeGraph.Reader(key, root, schema, new E2eeGraph.Fetch() {
            @Override public JSONObject get(final String id) throws Exception {
                final byte[] bytes = objectBytes(id, offline);
                loaded.put(id, new StoredObject(bytes.length, E2eeLocalStore.digest(bytes)));
                return E2eeJson.object(bytes, 3 * 1024 * 1024);
            }
            @Override public void prefetch(final List<E2eeObjects.Reference> ids) throws Exception {
                // Prefetching is skipped offline, since everything must then already be local.
                if (!offline) prefetchObjects(ids);
            }
        }, chunks()).load();
        // The cache keeps its own copy, while the freshly loaded graph is returned directly.
        readCache = new ReadCache(copyVerified(next, false), Map.copyOf(loaded));
        return next;
        }
    }

    /** Loads missing objects through read batches where available, then four parallel single reads at a time. */
    private void prefetchObjects(final List<E2eeObjects.Reference> references) throws Exception {
        record BlobRead(int index, JSONObject response, Exception failure) {}
        // Only objects missing from the local store are fetched.
        final List<String> ids = new ArrayList<>();
        for (final var reference : references) {
            final String id = reference.context().objectId();
            if (storage.read("object:" + id) == null) ids.add(id);
        }
        // Fewer than two missing objects are left to the reader's own per-object get calls.
        if (ids.size() < 2) return;
        int start = 0;
        // Batched reads run first while the OBJECTS kind is available, each batch up to
        // OBJECTS.limit ids.
        if (batches != null) {
            // Example with limit 4 and 10 ids: batches deliver 4, 4 and 2 and start reaches 10; if
            // a batch delivers fewer than requested, the loop stops and single reads resume from
            // start.
            while (start < ids.size() && batches.capabilities.available(E2eeReadBatch.Kind.OBJECTS)) {
                final List<String> batch = List.copyOf(ids.subList(start, Math.min(ids.size(),
                        start + E2eeReadBatch.Kind.OBJECTS.limit)));
                final int read = batches.read(E2eeReadBatch.Kind.OBJECTS, batch, (offset, bytes) -> {
                    for (int index = 0; index < bytes.size(); ++index) {
                        storage.write("object:" + batch.get(offset + index), E2eeSnapshot.bytes(bytes.get(index)));
                    }
                });
                // read reports how many leading ids of the batch were delivered and written; start
                // moves past exactly those.
                start += read;
                if (read < batch.size()) break;
            }
        }
        if (start == ids.size()) return;
        // The rest is fetched with single reads, in groups of four, on a pool of at most four
        // threads.
        final ExecutorService executor = Executors.newFixedThreadPool(Math.min(4, ids.size() - start));
        final CompletionService<BlobRead> completion = new ExecutorCompletionService<>(executor);
        final List<Future<BlobRead>> futures = new ArrayList<>();
        try {
            for (int batch = start;
                    batch < ids.size();
                    batch += 4) {
                futures.clear();
                for (int offset = batch;
                        offset < Math.min(ids.size(), batch + 4);
                        ++offset) {
                    final String id = ids.get(offset);
                    // Position inside the current group, so results land in request order whatever
                    // order the reads complete in.
                    final int resultIndex = offset - batch;
                    futures.add(completion.submit(() -> {
                        try {
                            return new BlobRead(resultIndex,
                                    transport.call("/blobs/get", Json.object("object_id", id), null), null);
                        } catch (final Exception exception) {
                            return new BlobRead(resultIndex, null, exception);
                        }
                    }));
                }
                final JSONObject[] results = new JSONObject[futures.size()];
                Exception transientFailure = null;
                for (int received = 0; received < futures.size(); ++received) {
                    final BlobRead result;
                    try {
                        result = completion.take().get();
                    } catch (final InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Das Laden der Bibliothek wurde abgebrochen.", exception);
                    } catch (final ExecutionException exception) {
                        throw new IOException("Die Bibliothek konnte nicht geladen werden.", exception.getCause());
                    }
                    // An authorization or control denial aborts at once. Other failures are
                    // collected: the first one is kept unless it is Unavailable, in which case a
                    // later, different failure replaces it.
                    if (controlDenial(result.failure())) throw result.failure();
                    if (result.failure() != null) {
                        if (transientFailure == null || transientFailure instanceof E2eeWire.Unavailable) {
                            transientFailure = result.failure();
                        }
                    } else {
                        results[result.index()] = result.response();
                    }
                }
                // A group with any failure writes nothing, so the store never holds part of a
                // group from a failed round.
                if (transientFailure != null) throw transientFailure;
                for (int index = 0; index < results.length; ++index) {
                    storage.write("object:" + ids.get(batch + index), E2eeSnapshot.bytes(results[index]));
                }
            }
        } finally {
            // Cancels outstanding reads and stops the pool on every exit, including failures.
            for (final Future<BlobRead> future : futures) future.cancel(true);
            executor.shutdownNow();
        }
    }

    /**
     * Fetches a fresh status, then imports against it.
     */
    synchronized E2eeGraph.Document importAnchor(final String trustedRevision,
        final String trustedHead) throws Exception {
        awaitCheckpoint();
        return importAnchor(trustedRevision, trustedHead, status());
    }

    synchronized E2eeGraph.Document importAnchor(final String trustedRevision, final String trustedHead,
        final E2eeWire.Status status) throws Exception {
        try (final var progress = new RecoveryProgress(phase -> {})) {
            return importAnchor(trustedRevision, trustedHead, status, progress).document();
        }
    }

    /**
     * Imports a library head starting from a caller-given revision and head hash, with progress
     * reported by phase.
     */
    synchronized RecoveryImport importAnchor(final String trustedRevision, final String trustedHead,
        final E2eeWire.Status status, final RecoveryProgress progress) throws Exception {
        awaitCheckpoint();
        try (final E2eeRetention.Lease ignored = storage.protect()) {
        ensureOpen();
        validateStatus(status);
        // trustedRevision must pass the counter check and trustedHead must be 64 lowercase hex
        // characters.
        if (!E2eeLibraryData.counter(trustedRevision, false) || trustedHead == null
                || !trustedHead.matches("[0-9a-f]{64}")) {
            throw E2eeJson.invalid();
        }
        // Rollback if the server head is behind trustedRevision, or if this device already
        // confirmed a later revision than trustedRevision.
        if (Long.parseLong(status.current().revision()) < Long.parseLong(trustedRevision)
                || (verified != null
                && Long.parseLong(verified.root.context().revision()) > Long.parseLong(trustedRevision))) {
            throw rollback();
        }
        E2eeObjects.Reference anchor;
        progress.phase(RecoveryProgress.Phase.ANCHOR);
        // Reads the given revision and checks its receipt and manifest against trustedHead.
        try {
            anchor = anchorRoot(trustedRevision, trustedHead);
        } catch (final E2eeWire.Rejected rejected) {
            // Only history_pruned triggers the fallback, which anchors at the revision after the
            // oldest still readable one, up to the current head; any other rejection propagates.
            if (!"history_pruned".equals(rejected.code)) throw rejected;
            final String[] represented = prunedAnchor(transport, Long.parseLong(trustedRevision),
                    Long.parseLong(status.current().revision()));
            anchor = anchorRoot(represented[0], represented[1]);
        }
        progress.phase(RecoveryProgress.Phase.HISTORY);
        // Walks the commit chain from the anchor to the status head, checking each parent link.
        final E2eeObjects.Reference head = descendant(anchor, status);
        progress.phase(RecoveryProgress.Phase.LIBRARY);
        // The head is read online, then confirmed against fresh status requests until the head
        // stops moving.
        final RecoveryConfirmation confirmation = confirmRecoveryCandidate(read(head, false), progress);
        return new RecoveryImport(projection(), confirmation);
        }
    }

    /**
     * Fetches the given revision and checks that its parent is the previous revision's head; for
     * revision 1 a fixed parent value is used instead of a read.
     */
    private E2eeObjects.Reference anchorRoot(final String trustedRevision, final String trustedHead)
            throws Exception {
        final String parentHead;
        if (!trustedRevision.equals("1")) {
            final JSONObject parent = transport.call("/commits/read",
                    Json.object("revision", Long.toString(Long.parseLong(trustedRevision) - 1)), null)
                    .getJSONObject("receipt");
            // The parent receipt must be for exactly trustedRevision - 1.
            if (!Long.toString(Long.parseLong(trustedRevision) - 1).equals(E2eeJson.string(parent, "revision"))) {
                throw E2eeJson.invalid();
            }
            parentHead = E2eeJson.string(parent, "head");
        } else {
            parentHead = "0000000000000000000000000000000000000000000000000000000000000000";
        }
        return commitRoot(trustedRevision, parentHead, trustedHead);
    }

    /** Binary-searches the oldest still readable revision and returns the revision after it with its head. */
    static String[] prunedAnchor(final Transport transport, final long trustedRevision,
            final long head) throws Exception {
        // A trustedRevision below 1 or above the head fails immediately.
        if (trustedRevision < 1 || trustedRevision > head) {
            throw new IOException("rollback");
        }
        // Binary search for the smallest readable revision in [trustedRevision, head], assuming
        // revisions below some floor are pruned and those from it on are readable. Example:
        // trusted 5, head 20; middle 12 readable sets high to 12, middle 8 unreadable sets low to
        // 9, and so on until low == high.
        long low = trustedRevision, high = head;
        while (low < high) {
            final long middle = (low + high) / 2;
            if (readable(transport, middle)) high = middle;
            else low = middle + 1;
        }
        // Fails if even the found revision is unreadable, or if no revision follows it.
        if (!readable(transport, low) || low + 1 > head) {
            throw new E2eeWire.Rejected("history_pruned", 410);
        }
        // The revision after the floor is returned, because anchorRoot then needs to read its
        // parent, the floor revision, which is readable.
        final JSONObject floor = transport.call("/commits/read",
                Json.object("revision", Long.toString(low + 1)), null).getJSONObject("receipt");
        final String floorHead = E2eeJson.string(floor, "head");
        if (!Long.toString(low + 1).equals(E2eeJson.string(floor, "revision"))
                || !floorHead.matches("[0-9a-f]{64}")) {
            throw E2eeJson.invalid();
        }
        return new String[]{Long.toString(low + 1), floorHead};
    }

    /**
     * Probes one revision; only history_pruned counts as unreadable, and every other rejection
     * propagates.
     */
    private static boolean readable(final Transport transport, final long revision) throws Exception {
        try {
            transport.call("/commits/read", Json.object("revision", Long.toString(revision)), null);
            return true;
        } catch (final E2eeWire.Rejected rejected) {
            if ("history_pruned".equals(rejected.code)) return false;
            throw rejected;
        }
    }

    /**
     * Rejections that abort parallel reads at once: HTTP 401 or 403, or one of the listed codes.
     */
    private static boolean controlDenial(final Exception exception) {
        return exception instanceof E2eeWire.Rejected rejected
                && (rejected.httpStatus == 401 || rejected.httpStatus == 403
                || Set.of("unauthorized", "forbidden", "device_revoked",
                "connection_rejected", "redirect").contains(rejected.code));
    }

    /**
     * Reads up to 32 revisions in chunks of eight on the shared executor; each chunk tries a
     * batched commit read, then reads leftovers singly. batches must be non-null, which the caller
     * checks.
     */
    private List<E2eeObjects.Reference> historyWindow(final List<String> revisions,
            final long expectedRevision, final String expectedHead, final ExecutorService executor)
            throws Exception {
        record HistoryRead(int index, List<E2eeObjects.Reference> roots, Exception failure) {}
        // The window must hold one to 32 revisions.
        if (revisions.isEmpty() || revisions.size() > 32) throw E2eeJson.invalid();
        final CompletionService<HistoryRead> completion = new ExecutorCompletionService<>(executor);
        final List<Future<HistoryRead>> futures = new ArrayList<>();
        try {
        // Chunk index restores order after completion-order delivery.
        for (int start = 0; start < revisions.size(); start += 8) {
            final int chunk = start / 8;
            final List<String> bounded = List.copyOf(revisions.subList(start,
                    Math.min(revisions.size(), start + 8)));
            futures.add(completion.submit(() -> {
                try {
                    final ArrayList<E2eeObjects.Reference> result = new ArrayList<>();
                    // Proofs are verified as batch results arrive; the interrupt check lets
                    // cancelled chunks stop early.
                    int done = batches.read(E2eeReadBatch.Kind.COMMITS, bounded, (offset, responses) -> {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        final var next = new ArrayList<E2eeObjects.Reference>(responses.size());
                        for (int index = 0; index < responses.size(); ++index) {
                            // Each proof takes its parent from its own manifest context; the
                            // caller checks that consecutive proofs actually link.
                            next.add(historyProof(responses.get(index), bounded.get(offset + index),
                                    expectedRevision, expectedHead));
                        }
                        result.addAll(next);
                    });
                    // Revisions the batch did not deliver are read one at a time.
                    for (; done < bounded.size(); ++done) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        final JSONObject response = transport.call("/commits/read",
                                Json.object("revision", bounded.get(done)), null);
                        result.add(historyProof(response, bounded.get(done), expectedRevision, expectedHead));
                    }
                    return new HistoryRead(chunk, List.copyOf(result), null);
                } catch (final Exception exception) {
                    return new HistoryRead(chunk, List.of(), exception);
                }
            }));
        }
        final HistoryRead[] reads = new HistoryRead[futures.size()];
        // All chunks are awaited before anything is thrown; a control denial then wins over a
        // transient failure.
        Exception control = null, transientFailure = null;
        for (int received = 0; received < futures.size(); ++received) {
            final HistoryRead result;
            try { result = completion.take().get(); }
            catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Der \u00c4nderungsverlauf wurde abgebrochen.", exception);
            } catch (final ExecutionException exception) {
                throw new IOException("Der \u00c4nderungsverlauf konnte nicht gelesen werden.", exception.getCause());
            }
            reads[result.index()] = result;
            final Exception failure = result.failure();
            if (controlDenial(failure)) control = failure;
            if (failure != null && (transientFailure == null || transientFailure instanceof E2eeWire.Unavailable)) {
                transientFailure = failure;
            }
        }
        if (control != null) throw control;
        if (transientFailure != null) throw transientFailure;
        final var ordered = new ArrayList<E2eeObjects.Reference>();
        for (final HistoryRead result : reads) ordered.addAll(result.roots());
        // Every revision must have produced exactly one proof.
        if (ordered.size() != revisions.size()) throw E2eeJson.invalid();
        return List.copyOf(ordered);
        } finally {
            for (final Future<HistoryRead> future : futures) future.cancel(true);
        }
    }

    /**
     * Verifies one commit response; the expected head hash is enforced only for expectedRevision,
     * the status head.
     */
    private E2eeObjects.Reference historyProof(final JSONObject response, final String revision,
            final long expectedRevision, final String expectedHead) throws Exception {
        return commitRoot(response, revision,
                E2eeObjects.context(response.getJSONObject("manifest").getJSONObject("context"))
                        .parentCommit(),
                Long.parseLong(revision) == expectedRevision ? expectedHead : null);
    }

    /**
     * Returns the status head after verifying the hash chain from the given root up to it; it
     * fails on rollback, an epoch change or a broken link.
     */
    private E2eeObjects.Reference descendant(final E2eeObjects.Reference trusted,
            final E2eeWire.Status status) throws Exception {
        record CommitRead(int index, JSONObject response, Exception failure) {}
        validateStatus(status);
        final E2eeWire.Head head = status.current();
        final long trustedRevision = Long.parseLong(trusted.context().revision());
        final long headRevision = Long.parseLong(head.revision());
        // Rollback if the head is behind the starting root, or at the same revision with a
        // different hash.
        if (headRevision < trustedRevision
                || headRevision == trustedRevision && !head.hash().equals(trusted.ciphertextSha256())) {
            throw rollback();
        }
        // A status head from another epoch is rejected, since it cannot descend from this
        // binding's roots.
        if (!head.epoch().equals(binding.epoch())) throw E2eeJson.invalid();
        // Resumes from a stored, already verified point for this base if one exists, otherwise
        // from the base itself.
        final E2eeObjects.Reference exactHead = historyPrefix(trusted);
        final long headBoundary = Long.parseLong(exactHead.context().revision());
        if (headRevision < headBoundary
                || headRevision == headBoundary
                && !head.hash().equals(exactHead.ciphertextSha256())) {
            throw rollback();
        }
        E2eeObjects.Reference previous = exactHead;
        // A gap of zero or one revisions needs no pool: nothing, or a single read pinned to both
        // ends.
        if (headRevision - headBoundary <= 1) {
            if (headRevision > headBoundary) {
                // Example: boundary 10, head 11; revision 11 is read with the boundary's hash as
                // parent and the status hash as expected head.
                previous = commitRoot(Long.toString(headRevision), exactHead.ciphertextSha256(), head.hash());
                rememberHistoryPrefix(trusted, previous, head);
            }
        } else {
            // A pool of four is shared by the batched windows and the single-read groups.
            final ExecutorService executor = Executors.newFixedThreadPool(4);
            final CompletionService<CommitRead> completion = new ExecutorCompletionService<>(executor);
            final List<Future<CommitRead>> futures = new ArrayList<>();
            long revision = headBoundary + 1;
            while (revision <= headRevision) {
                try {
                    // Batched windows cover up to 32 revisions each: revision through revision +
                    // 31, capped at the head. Example: revision 11 and head 100 give the window
                    // 11..42.
                    if (batches != null && batches.capabilities.available(E2eeReadBatch.Kind.COMMITS)) {
                        final List<String> revisions = new ArrayList<>();
                        final long end = Math.min(headRevision, revision + 31);
                        for (long next = revision; next <= end; ++next) revisions.add(Long.toString(next));
                        final List<E2eeObjects.Reference> ordered = historyWindow(revisions, headRevision,
                                head.hash(), executor);
                        E2eeObjects.Reference parent = previous;
                        for (int index = 0; index < ordered.size(); ++index) {
                            final E2eeObjects.Reference reference = ordered.get(index);
                            // Each proof must be for the expected revision and name the previous
                            // proof's hash as parent, which chains the whole window to the
                            // verified prefix.
                            if (!reference.context().revision().equals(revisions.get(index))
                                    || !reference.context().parentCommit().equals(parent.ciphertextSha256())) {
                                throw rollback();
                            }
                            parent = reference;
                        }
                        revision += ordered.size();
                        previous = parent;
                        // Progress is stored after each window, so an interrupted walk resumes
                        // from the last verified point.
                        rememberHistoryPrefix(trusted, previous, head);
                        continue;
                    }
                    // Without batching, up to four revisions are read in parallel per group.
                    final long lastRevision = Math.min(headRevision, revision + 3);
                    futures.clear();
                    for (long batched = revision; batched <= lastRevision; ++batched) {
                        final String requestedRevision = Long.toString(batched);
                        final int resultIndex = (int) (batched - revision);
                        futures.add(completion.submit(() -> {
                            try {
                                return new CommitRead(resultIndex, transport.call("/commits/read",
                                        Json.object("revision", requestedRevision), null), null);
                            } catch (final Exception exception) {
                                return new CommitRead(resultIndex, null, exception);
                            }
                        }));
                    }
                    final JSONObject[] objects = new JSONObject[futures.size()];
                    Exception transientFailure = null;
                    for (int received = 0; received < futures.size(); ++received) {
                        final CommitRead result;
                        try { result = completion.take().get(); }
                        catch (final InterruptedException exception) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Der \u00c4nderungsverlauf wurde abgebrochen.", exception);
                        } catch (final ExecutionException exception) {
                            throw new IOException("Der \u00c4nderungsverlauf konnte nicht gelesen werden.", exception.getCause());
                        }
                        if (controlDenial(result.failure())) throw result.failure();
                        if (result.failure() != null) {
                            if (transientFailure == null || transientFailure instanceof E2eeWire.Unavailable) {
                                transientFailure = result.failure();
                            }
                        } else {
                            objects[result.index()] = result.response();
                        }
                    }
                    if (transientFailure != null) throw transientFailure;
                    // Results are chained in revision order; only the final revision is pinned to
                    // the status head hash.
                    for (int index = 0; index < objects.length; ++index) {
                        final long current = revision + index;
                        previous = commitRoot(objects[index], Long.toString(current),
                                previous.ciphertextSha256(), current == headRevision ? head.hash() : null);
                    }
                    rememberHistoryPrefix(trusted, previous, head);
                    revision = lastRevision + 1;
                } catch (final Throwable exception) {
                    // On any failure the pending reads are cancelled and the pool stopped before
                    // rethrowing.
                    for (final Future<CommitRead> future : futures) future.cancel(true);
                    executor.shutdownNow();
                    throw exception;
                }
            }
            for (final Future<CommitRead> future : futures) future.cancel(true);
            executor.shutdownNow();
        }
        // The final manifest must be the one the status names.
        if (!previous.context().objectId().equals(head.manifestId())) throw rollback();
        return previous;
    }

    /** Returns the stored, already checked history end for this base, or the base itself. */
    private E2eeObjects.Reference historyPrefix(final E2eeObjects.Reference base) throws Exception {
        // Corrupt or mismatching stored data falls back to the base instead of failing; only an
        // interruption is turned into an IOException.
        try {
            final JSONObject value = storage.historyPrefix();
            if (value != null) {
                E2eeLibraryData.exact(value, Set.of("format", "base_root", "through_root", "checked_anchors"));
                // Usable only in format 1 and for exactly this base; the through root must be
                // later, in the same origin, household and epoch, and a manifest.
                if (value.opt("format") instanceof Integer format && format == 1
                        && base.equals(E2eeObjects.reference(value.getJSONObject("base_root")))) {
                    final E2eeObjects.Reference through = E2eeObjects.reference(
                            value.getJSONObject("through_root"));
                    final var through_context = through.context();
                    final var base_context = base.context();
                    if (Long.parseLong(through_context.revision()) > Long.parseLong(base_context.revision())
                            && through_context.origin().equals(base_context.origin())
                            && through_context.householdId().equals(base_context.householdId())
                            && through_context.epoch().equals(base_context.epoch())
                            && through_context.purpose().equals("manifest")) {
                        final JSONObject anchors = value.getJSONObject("checked_anchors");
                        // checked_anchors holds one or two entries: the base revision with the
                        // base hash, which is required, and optionally the through revision with
                        // the through hash; any other key makes the record unusable.
                        if (anchors.length() >= 1 && anchors.length() <= 2
                                && base.ciphertextSha256().equals(anchors.opt(base_context.revision()))) {
                            final Iterator<String> anchor_keys = anchors.keys();
                            boolean valid = true;
                            while (anchor_keys.hasNext()) {
                                final String revision = anchor_keys.next();
                                if (!revision.equals(base_context.revision())
                                        && (!revision.equals(through_context.revision())
                                        || !through.ciphertextSha256().equals(anchors.opt(revision)))) {
                                    valid = false;
                                    break;
                                }
                            }
                            if (valid) return through;
                        }
                    }
                }
            }
        } catch (final Exception exception) {
            if (Thread.currentThread().isInterrupted() || exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new IOException("Der \u00c4nderungsverlauf wurde abgebrochen.", exception);
            }
        }
        return base;
    }
    /**
     * Stores that the chain from base to through has been verified; when through is the status
     * head, its hash and manifest id must match the head, and the head is added as an anchor.
     */
    private void rememberHistoryPrefix(final E2eeObjects.Reference base,
            final E2eeObjects.Reference through, final E2eeWire.Head head) throws Exception {
        final boolean atHead = through.context().revision().equals(head.revision());
        // A mismatch at the head means the walk ended somewhere other than the status claims.
        if (atHead && (!through.ciphertextSha256().equals(head.hash())
                || !through.context().objectId().equals(head.manifestId()))) {
            throw rollback();
        }
        final JSONObject anchors = Json.object(
                base.context().revision(), base.ciphertextSha256());
        if (atHead) anchors.put(head.revision(), head.hash());
        // A failed write is ignored, since the prefix only saves work on the next walk; only an
        // interruption propagates.
        try {
            storage.historyPrefix(Json.object("format", 1, "base_root", base.json(), "through_root", through.json(),
                    "checked_anchors", anchors));
        } catch (final Exception exception) {
            if (Thread.currentThread().isInterrupted() || exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new IOException("Der \u00c4nderungsverlauf wurde abgebrochen.", exception);
            }
        }
    }

    /**
     * Settles any pending attempt first, then confirms the resulting root against fresh status.
     */
    synchronized RecoveryConfirmation confirmRecovery(final RecoveryProgress progress) throws Exception {
        awaitCheckpoint();
        ensureOpen();
        resolveAttempt();
        final E2eeGraph.Verified trusted = verified;
        if (trusted == null) throw E2eeJson.invalid();
        return confirmRecoveryCandidate(trusted, progress);
    }

    /**
     * Up to four rounds: fetch status, walk to the head, and stop once the head equals the
     * candidate. Otherwise the new head is read and the next round checks again.
     */
    private RecoveryConfirmation confirmRecoveryCandidate(final E2eeGraph.Verified trustedRoot,
            final RecoveryProgress progress) throws Exception {
        try (final E2eeRetention.Lease ignored = storage.protect()) {
            E2eeGraph.Verified trusted = trustedRoot;
            // Four rounds bound the wait when the server head keeps moving; after that the call
            // fails.
            for (int attempt = 0; attempt < 4; ++attempt) {
                progress.phase(RecoveryProgress.Phase.CONFIRM);
                final long requestStartedAtNanos = System.nanoTime();
                final var freshStatus = status();
                validateStatus(freshStatus);
                final var head = descendant(trusted.root, freshStatus);
                // The head did not move past the candidate, so the candidate becomes the confirmed
                // root.
                if (head.equals(trusted.root)) {
                    if (verified == null || !verified.root.equals(trusted.root)) {
                        // The root is saved only when it differs from the current one; the pin and
                        // the confirmed callback follow the save.
                        final JSONObject next = forkState(state);
                        next.put("root", trusted.root.json());
                        save(next);
                        verified = trusted;
                        pin.root(verified.root);
                        storage.confirmed(verified.root);
                    }
                    return new RecoveryConfirmation(freshStatus, requestStartedAtNanos);
                }
                progress.phase(RecoveryProgress.Phase.LIBRARY);
                // The head moved: read it online and confirm again.
                trusted = read(head, false);
            }
            throw failure("Die Bibliothek wird gerade weiter aktualisiert. Bitte erneut verbinden.");
        }
    }

    /** Builds the operation record; without {@code allChanges} rows whose cells did not change are left out. */
    private JSONObject operation(final JSONObject intent, final String operationId, final boolean allChanges)
            throws Exception {
        // With allChanges false, changes whose before and after rows are equal are left out.
        final JSONArray changes = intent.getJSONArray("changes");
        final JSONArray operationChanges = new JSONArray();
        if (!allChanges) {
            for (int index = 0; index < changes.length(); ++index) {
                final JSONObject change = changes.getJSONObject(index);
                if (!sameCellRows(change.opt("before"), change.opt("after"))) {
                    operationChanges.put(change);
                }
            }
        }
        // The operation is bound to the current confirmed root through its base revision and base
        // head, and to this device as actor.
        return Json.object("schema", "ck-private-library-1", "kind", "operation",
                "operation_id", operationId, "base_revision", verified.root.context().revision(),
                "base_head", verified.root.ciphertextSha256(), "actor_device_id", device,
                "actor_profile_id", E2eeJson.string(intent, "actor_profile_id"), "action", E2eeJson.string(intent, "action"),
                "reset_generations", intent.getJSONObject("reset_generations"),
                "changes", allChanges ? changes : operationChanges);
    }

    /**
     * Two nulls count as equal; a null next to rows, or any non-array, counts as different;
     * otherwise the rows are compared canonically.
     */
    private static boolean sameCellRows(final Object before, final Object after) throws IOException {
        if (before == JSONObject.NULL && after == JSONObject.NULL) return true;
        if (!(before instanceof JSONArray leftRows) || !(after instanceof JSONArray rightRows)) {
            return false;
        }
        return E2eeJson.canonical(leftRows).equals(E2eeJson.canonical(rightRows));
    }

    /**
     * Stored intents must have exactly these keys and a known action.
     */
    private static void validateIntentEnvelope(final JSONObject intent) throws IOException {
        E2eeLibraryData.exact(intent, Set.of("id", "action", "actor_profile_id", "reset_generations",
                "changes", "assets", "assets_before", "conflict", "read_tables"));
        if (!ACTIONS.contains(E2eeJson.string(intent, "action"))) throw E2eeJson.invalid();
    }

    /**
     * Applies one intent to a copy of the document; the input document is never changed.
     */
    private E2eeGraph.Document apply(final E2eeGraph.Document document, final JSONObject intent) throws Exception {
        validateIntentEnvelope(intent);
        final JSONObject readTables = intent.getJSONObject("read_tables");
        final Iterator<String> tables = readTables.keys();
        while (tables.hasNext()) {
            final String table = tables.next();
            // Every table the intent recorded as read must still have the same digest; a changed
            // table is a Conflict.
            if (!tableDigest(document.data(), table).equals(E2eeJson.string(readTables, table))) throw conflict();
        }
        final E2eeLibraryData data = document.data().copy();
        final JSONObject operation = operation(intent, E2eeJson.string(intent, "id"), true);
        // The rename guard is only valid on movie_relocate, whose metadata columns are then
        // rewritten to current values.
        if (readTables.has("movie_renames_v1")) {
            if (!"movie_relocate".equals(intent.getString("action"))) throw E2eeJson.invalid();
            operation.put("changes", renameChanges(document.data(), intent.getJSONArray("changes")));
        }
        data.apply(operation);
        // Without assets the document keeps its asset list; with assets the whole list is
        // replaced.
        List<E2eeAssets.Asset> assets = document.assets();
        if (!intent.isNull("assets")) {
            // The asset list must be exactly what the intent saw when queued, otherwise Conflict;
            // parts are read from intent-asset entries.
            if (!assetIdentity(assets).equals(E2eeJson.string(intent, "assets_before"))) throw conflict();
            final E2eeAssets.Reader reader = new E2eeAssets.Reader(chunks());
            for (final String assetId : E2eeLibraryData.strings(intent.getJSONArray("assets"))) {
                final byte[] bytes = storage.read("intent-asset:" + assetId);
                if (bytes == null) throw E2eeJson.invalid();
                try {
                    reader.part(bytes);
                } finally {
                    // Each part buffer is zeroed after use, whether reading it succeeded or not.
                    Arrays.fill(bytes, (byte) 0);
                }
            }
            assets = reader.finish();
        }
        return new E2eeGraph.Document(data, assets);
    }

    /** Rewrites the metadata columns of a movie relocation to the current row values. */
    private static JSONArray renameChanges(final E2eeLibraryData base, final JSONArray recorded) throws Exception {
        // Works on a deep copy made by a string round trip, so the recorded changes stay
        // untouched.
        final var resolved = new JSONArray(recorded.toString());
        for (int index = 0; index < resolved.length(); ++index) {
            final var change = resolved.getJSONObject(index);
            final String table = change.getString("table");
            // Owned columns are the ones relocation may carry forward: metadata in files, and
            // metadata plus updated_at in items; other tables are left as recorded.
            final var ownedColumns = table.equals("files") ? Set.of("metadata")
                    : table.equals("items") ? Set.of("metadata", "updated_at") : Set.<String>of();
            // Inserts and deletes, and rows no longer present, are kept as recorded.
            if (ownedColumns.isEmpty() || change.isNull("before") || change.isNull("after")) continue;
            final var key = E2eeLibraryData.strings(change.getJSONArray("key"));
            final var row = base.find(table, key);
            if (row == null) continue;
            final var before = change.getJSONArray("before");
            final var after = change.getJSONArray("after");
            final var current = row.values();
            final var columns = base.columns(table);
            if (before.length() != columns.size() || after.length() != columns.size()) {
                throw E2eeJson.invalid();
            }
            // Every non-owned column of the recorded before row must equal the current row,
            // otherwise Conflict.
            for (int column = 0; column < columns.size(); ++column) {
                if (!ownedColumns.contains(columns.get(column))
                        && !E2eeJson.canonical(before.get(column)).equals(E2eeJson.canonical(current.get(column)))) {
                    throw conflict();
                }
            }
            // The intent must leave owned columns unchanged, and both before and after are set to
            // their current values. Example: files metadata went from M1 to M2 since queueing; a
            // recorded before = after = M1 becomes M2 / M2, so the relocation keeps M2.
            for (int column = 0; column < columns.size(); ++column) {
                if (!ownedColumns.contains(columns.get(column))) continue;
                if (!E2eeJson.canonical(before.get(column)).equals(E2eeJson.canonical(after.get(column)))) {
                    throw E2eeJson.invalid();
                }
                before.put(column, current.get(column));
                after.put(column, current.get(column));
            }
        }
        return resolved;
    }

    /**
     * State actions may be rewritten against newer data instead of being blocked.
     */
    private static boolean stateAction(final JSONObject intent) {
        return Set.of("favorite", "watched", "progress").contains(intent.optString("action"));
    }

    /**
     * Applies the intent as recorded unless it was already deferred; on Conflict only state
     * actions, and only with no attempt pending, get a derived intent. Everything else rethrows
     * Conflict.
     */
    private Resolution resolveState(final E2eeGraph.Document document, final JSONObject intent,
            final boolean deferred) throws Exception {
        if (!deferred) {
            try {
                return new Resolution(intent, apply(document, intent));
            } catch (final E2eeLibraryData.Conflict ignored) {
                // falls through to a derived state change
            }
        }
        // Derivation is refused while an attempt exists, because the attempt stores its own
        // derivation.
        if (!stateAction(intent) || !state.isNull("attempt")) throw conflict();
        stateFieldClassifications += 1;
        final JSONObject derived = E2eeStateFields.derive(document.data(), intent);
        return new Resolution(derived, apply(document, derived));
    }

    /**
     * Identifies a row as table:canonical key, for matching changes across intents.
     */
    private static String changeKey(final JSONObject change) throws Exception {
        return change.getString("table") + ":"
                + E2eeJson.canonical(change.getJSONArray("key"));
    }

    /**
     * An intent depends on a blocked earlier one if it writes a row that one changed, or reads a
     * table that one dirtied.
     */
    private static boolean dependsOn(final JSONObject intent, final Set<String> replaced,
            final Set<String> dirtyTables) throws Exception {
        final JSONArray changes = intent.getJSONArray("changes");
        for (int index = 0; index < changes.length(); ++index) {
            if (replaced.contains(changeKey(changes.getJSONObject(index)))) return true;
        }
        final var tables = intent.getJSONObject("read_tables").keys();
        while (tables.hasNext()) {
            if (dirtyTables.contains(tables.next())) return true;
        }
        return false;
    }

    /**
     * Only real changes mark rows and tables; changes with identical before and after are skipped.
     */
    private static void blockDependents(final JSONObject intent, final Set<String> replaced,
            final Set<String> dirtyTables) throws Exception {
        final JSONArray changes = intent.getJSONArray("changes");
        for (int index = 0; index < changes.length(); ++index) {
            final var change = changes.getJSONObject(index);
            // Compares before and after with sameCellRows, so a change with both null is skipped.
            if (sameCellRows(change.get("before"), change.get("after"))) continue;
            replaced.add(changeKey(change));
            dirtyTables.add(change.getString("table"));
        }
    }

    /**
     * Applies each queued intent in order over the confirmed document and memoizes the result, the
     * applied intents and the blocked ids.
     */
    synchronized E2eeGraph.Document projection() throws Exception {
        ensureOpen();
        final E2eeGraph.Verified current = verified;
        if (current == null) throw failure("Bitte dieses Ger\u00e4t mit dem Wiederherstellungscode freigeben.");
        final E2eeGraph.Document existing = projected;
        // The memo is valid only for the identical state and verified objects.
        if (existing != null && projectedState == state && projectedRoot == current) return existing;
        awaitCheckpoint();
        // May save a rebased state before the walk; the memo then keys on the new state.
        reconcileImageGuards();
        E2eeGraph.Document result = verified.document;
        final JSONArray queue = state.getJSONArray("queue");
        final Set<String> offered = deferredIds();
        final Set<String> blocked = new HashSet<>();
        final Set<String> replaced = new HashSet<>(), dirtyTables = new HashSet<>();
        final Map<String, JSONObject> effective = new LinkedHashMap<>();
        // Each intent applies on the result of the previous ones, so their order matters.
        for (int index = 0; index < queue.length(); ++index) {
            final JSONObject intent = queue.getJSONObject(index);
            validateIntentEnvelope(intent);
            final String identifier = intent.getString("id");
            try {
                if (dependsOn(intent, replaced, dirtyTables)) throw conflict();
                final JSONObject attempt = state.optJSONObject("attempt");
                final Resolution outcome;
                // For the intent the current attempt derived, the stored derivation is applied
                // instead of a new one, and only on the same base root.
                if (attempt != null && attempt.has("derivation")
                        && identifier.equals(attempt.getString("intent"))) {
                    E2eeStateReceipts.validateAttempt(attempt);
                    final JSONObject stored = E2eeStateReceipts.validate(
                            attempt.getJSONObject("derivation"), intent);
                    if (!verified.root.equals(E2eeObjects.reference(attempt.getJSONObject("derivation")
                            .getJSONObject("base_root")))) {
                        throw conflict();
                    }
                    outcome = new Resolution(stored, apply(result, stored));
                } else {
                    outcome = resolveState(result, intent, offered.contains(identifier));
                }
                result = outcome.document;
                effective.put(identifier, outcome.effective);
            } catch (E2eeLibraryData.Conflict ignored) {
                // A conflicting intent is blocked, its changed rows and tables are marked for
                // later dependents, and it is recorded once as deferred.
                blocked.add(identifier);
                blockDependents(intent, replaced, dirtyTables);
                defer(intent);
            }
        }
        // Memo keys are the current state and verified identities.
        projected = result;
        projectedIntents = Map.copyOf(effective);
        projectedBlocked = Set.copyOf(blocked);
        projectedState = state;
        projectedRoot = verified;
        return result;
    }

    /**
     * Like projection, but fails if any intent is blocked.
     */
    synchronized E2eeGraph.Document strictProjection() throws Exception {
        ensureOpen();
        if (verified == null) throw E2eeJson.invalid();
        final E2eeGraph.Document result = projection();
        if (!projectedBlocked.isEmpty()) throw conflict();
        return result;
    }

    /**
     * Ids already recorded as deferred conflicts; resolveState then goes straight to derivation
     * for them.
     */
    private Set<String> deferredIds() throws Exception {
        final Set<String> result = new HashSet<>();
        final JSONArray history = state.getJSONArray("attempt_history");
        for (int index = 0; index < history.length(); ++index) {
            final var entry = history.getJSONObject(index);
            if ("deferred_conflict".equals(entry.optString("result"))) {
                result.add(entry.getJSONObject("original").getString("id"));
            }
        }
        return result;
    }

    /** Records a conflicting intent once as deferred. */
    private void defer(final JSONObject intent) throws Exception {
        // Nothing is recorded while an attempt is pending, nor twice for the same id.
        if (!state.isNull("attempt") || deferredIds().contains(intent.getString("id"))) return;
        final JSONObject next = forkState(state);
        next.getJSONArray("attempt_history").put(Json.object("result", "deferred_conflict",
                "root", next.get("root"), "original", E2eeOwnedJson.entry(intent)));
        save(next);
    }

    /**
     * A pending attempt always counts as work; otherwise only intents that applied in the
     * projection do.
     */
    synchronized boolean actionable() throws Exception {
        ensureOpen();
        if (!state.isNull("attempt")) return true;
        projection();
        return !projectedIntents.isEmpty();
    }

    /**
     * Rebases replay and home-dismiss intents whose row guards no longer match the confirmed rows.
     * The previous state is kept under an "image-rebase-before:" key.
     */
    private void reconcileImageGuards() throws Exception {
        // Skipped with no confirmed root, a pending attempt, an empty queue, an already examined
        // state and root pair, or any deferred conflict.
        if (verified == null || !state.isNull("attempt")
                || state.getJSONArray("queue").length() == 0
                || rebaseState == state && rebaseRoot == verified
                || !deferredIds().isEmpty()) return;
        // The pair is marked before the scan, so a scan that ends without changes is not repeated
        // for the same pair.
        rebaseState = state;
        rebaseRoot = verified;
        final JSONArray queue = state.getJSONArray("queue");
        boolean eligible = false;
        for (int index = 0; index < queue.length(); ++index) {
            final String action = queue.getJSONObject(index).optString("action");
            if (Set.of("replay", "home_dismiss").contains(action)) {
                eligible = true;
                break;
            }
        }
        if (!eligible) return;
        final JSONObject reconciled;
        // Owned state is forked with the queue rebuilt from canonical text, so intents can be
        // edited without touching the live state; other state is copied canonically.
        if (E2eeOwnedJson.owned(state)) {
            reconciled = forkState(state);
            reconciled.put("queue", new JSONArray(E2eeJson.canonical(state.getJSONArray("queue"))));
        } else {
            reconciled = copy(state);
        }
        E2eeGraph.Document result = verified.document;
        try {
            final JSONArray reconciledQueue = reconciled.getJSONArray("queue");
            boolean changed = false;
            for (int index = 0; index < reconciledQueue.length(); ++index) {
                final JSONObject intent = reconciledQueue.getJSONObject(index);
                try {
                    result = apply(result, intent);
                } catch (final IOException exception) {
                    // Only replay and home_dismiss intents without assets are rebased; any other
                    // failing intent abandons the whole reconciliation.
                    if (!Set.of("replay", "home_dismiss").contains(intent.getString("action"))
                            || !intent.isNull("assets")) return;
                    final E2eeLibraryData data = result.data().copy();
                    final JSONArray currentChanges = intent.getJSONArray("changes");
                    boolean guardChanged = false;
                    // For each change whose before row no longer matches the current row, the
                    // original guard row from E2eeImageRebase is put into a copy, rebuilding the
                    // rows the intent originally saw.
                    for (int changeIndex = 0; changeIndex < currentChanges.length(); ++changeIndex) {
                        final JSONObject change = currentChanges.getJSONObject(changeIndex);
                        final String table = change.getString("table");
                        final var key = E2eeLibraryData.strings(change.getJSONArray("key"));
                        final var current = result.data().find(table, key);
                        final Object currentValues = current == null ? JSONObject.NULL : current.values();
                        if (!E2eeJson.canonical(change.get("before")).equals(E2eeJson.canonical(currentValues))) {
                            data.put(table, E2eeImageRebase.originalGuard(result.data(), change));
                            guardChanged = true;
                        }
                    }
                    // A failure not caused by a moved guard row is left alone.
                    if (!guardChanged) return;
                    final JSONObject reads = intent.getJSONObject("read_tables");
                    final List<String> reviewedTables = new ArrayList<>();
                    reads.keys().forEachRemaining(reviewedTables::add);
                    // Each read table must digest, in the rebuilt copy, to what the intent
                    // recorded; only then are its digests updated to the current data and the
                    // intent reapplied.
                    for (final String table : reviewedTables) {
                        if (!tableDigest(data, table).equals(reads.getString(table))) return;
                        reads.put(table, tableDigest(result.data(), table));
                    }
                    intent.put("conflict", false);
                    result = apply(result, intent);
                    changed = true;
                }
            }
            // Nothing changed, so nothing is saved.
            if (!changed) return;
        } catch (final IOException | JSONException ignored) {
            return;
        }
        // The previous state is stored under a digest-keyed entry before the rebased state
        // replaces it.
        final byte[] before = E2eeSnapshot.bytes(state);
        storage.write("image-rebase-before:" + E2eeLocalStore.digest(before), before);
        save(reconciled);
    }

    /**
     * Queues an intent that records no read tables.
     */
    synchronized String queue(final String action, final String actorProfileId, final JSONArray changes,
            final JSONObject resetGenerations, final List<E2eeAssets.Asset> assets) throws Exception {
        return queue(action, actorProfileId, changes, resetGenerations, assets, Set.of());
    }

    /** {@code guardedTables} are the tables whose current digests the intent records as read. */
    synchronized String queue(final String action, final String actorProfileId, final JSONArray changes,
            final JSONObject resetGenerations, final List<E2eeAssets.Asset> assets,
            final Set<String> guardedTables) throws Exception {
        // Waits for off-monitor checkpoints and rejects work during a suspended key change, before
        // any validation.
        awaitCheckpoint();
        if (writesSuspended) throw failure("Bitte zuerst den begonnenen Schl\u00fcsselwechsel abschlie\u00dfen.");
        if (!ACTIONS.contains(action) || !E2eeLibraryData.profileId(actorProfileId)) {
            throw E2eeJson.invalid();
        }
        // New intents are checked against the projection, which includes earlier queued intents.
        final E2eeGraph.Document current = projection();
        final JSONArray normalized = new JSONArray(changes.toString());
        final E2eeLibraryData.Row actor = current.data().find("profiles",
                List.of(binding.householdId(), actorProfileId));
        // The actor profile must exist in the projection unless the action is setup.
        if (actor == null && !action.equals("setup")) throw E2eeJson.invalid();
        if (actor != null) {
            boolean included = false;
            for (int index = 0; index < normalized.length(); ++index) {
                final JSONObject change = normalized.getJSONObject(index);
                if (change.getString("table").equals("profiles") && E2eeLibraryData.strings(change.getJSONArray("key"))
                        .equals(List.of(binding.householdId(), actorProfileId))) {
                    included = true;
                }
            }
            // If no change touches the actor's own profile row, one change for that row is added,
            // built from the current data with no field values.
            if (!included) {
                normalized.put(current.data().change("profiles",
                        List.of(binding.householdId(), actorProfileId), Map.of(), false));
            }
        }
        final JSONArray assetIds;
        if (assets == null) assetIds = null;
        else {
            assetIds = new JSONArray();
            // Assets are written as parts under fresh intent-asset ids, whose list goes into the
            // intent.
            E2eeAssets.write(assets, part -> {
                final String id = E2eeObjects.id();
                storage.write("intent-asset:" + id, E2eeSnapshot.bytes(part));
                assetIds.put(id);
            });
        }
        // Digests of the guarded tables are recorded now; apply later fails with Conflict if any
        // of them changes.
        final JSONObject readTables = new JSONObject();
        for (final String table : guardedTables) {
            readTables.put(table, tableDigest(current.data(), table));
        }
        final JSONObject intent = Json.object("id", E2eeObjects.id(), "action", action,
                "actor_profile_id", actorProfileId,
                "reset_generations", copy(resetGenerations), "changes", normalized,
                "assets", assetIds == null ? JSONObject.NULL : assetIds,
                "assets_before", assetIdentity(current.assets()), "conflict", false,
                "read_tables", readTables);
        // Applied to the projection before saving, so an intent that does not apply throws before
        // the queue changes.
        final E2eeGraph.Document applied = apply(current, intent);
        final JSONObject next = forkState(state);
        next.getJSONArray("queue").put(intent);
        save(next);
        // With nothing blocked, the memo is extended with the new intent and moved to the new
        // state; otherwise it is invalidated.
        if (projectedBlocked.isEmpty()) {
            final var entries = new LinkedHashMap<>(projectedIntents);
            entries.put(intent.getString("id"), intent);
            projectedIntents = Map.copyOf(entries);
            projected = applied;
            projectedState = state;
            projectedRoot = verified;
            rebaseState = state;
            rebaseRoot = verified;
        } else {
            projectedState = null;
        }
        return intent.getString("id");
    }

    /**
     * Digest of a table that ignores row order: per-row digests of canonical values are sorted,
     * joined with newlines and digested again.
     */
    private static String tableDigest(final E2eeLibraryData data, final String table) throws Exception {
        if (table.equals("movie_renames_v1")) return E2eeMovieRenames.revision(data);
        final List<String> rows = new ArrayList<>();
        for (final var row : data.rows(table)) {
            rows.add(E2eeLocalStore.digest(E2eeJson.canonical(row.values()).getBytes(StandardCharsets.UTF_8)));
        }
        // Sorting makes the digest independent of row order.
        Collections.sort(rows);
        return E2eeLocalStore.digest(String.join("\n", rows).getBytes(StandardCharsets.UTF_8));
    }

    /** Repair journal assets do not count as images. */
    private static boolean containsImages(final E2eeGraph.Document result) {
        // True if any asset other than a repair journal is present.
        return result.assets().stream()
                .anyMatch(asset -> !asset.category().equals("repair_journal"));
    }

    /**
     * The attempt's intents: the intents list if present, else the single intent. The first must
     * equal intent, with no duplicates and each id 32 lowercase hex characters.
     */
    private static List<String> attemptIntents(final JSONObject attempt) throws Exception {
        final List<String> result = attempt.has("intents")
                ? E2eeLibraryData.strings(attempt.getJSONArray("intents"))
                : List.of(attempt.getString("intent"));
        if (result.isEmpty() || !result.get(0).equals(attempt.getString("intent"))
                || new HashSet<>(result).size() != result.size()) {
            throw E2eeJson.invalid();
        }
        for (final String intent : result) {
            if (!intent.matches("[0-9a-f]{32}")) throw E2eeJson.invalid();
        }
        return result;
    }

    /**
     * Removes from the back so indices stay valid; every listed id must have been found.
     */
    private static void removeIntents(final JSONArray queue, final List<String> intents) throws Exception {
        final Set<String> remaining = new HashSet<>(intents);
        for (int index = queue.length() - 1; index >= 0; --index) {
            if (remaining.remove(queue.getJSONObject(index).getString("id"))) queue.remove(index);
        }
        if (!remaining.isEmpty()) throw E2eeJson.invalid();
    }

    /**
     * Exactly one queued intent must carry the id; a duplicate or a missing id is invalid.
     */
    private JSONObject queued(final String intentId) throws Exception {
        final JSONArray queue = state.getJSONArray("queue");
        JSONObject result = null;
        for (int index = 0; index < queue.length(); ++index) {
            if (!intentId.equals(queue.getJSONObject(index).getString("id"))) continue;
            if (result != null) throw E2eeJson.invalid();
            result = queue.getJSONObject(index);
        }
        if (result == null) throw E2eeJson.invalid();
        return result;
    }

    /**
     * Base document the attempt was built on: the derivation's base root when present, the
     * confirmed root when it matches the expected revision and head, or else the commit at that
     * revision, read from the server and checked against the expected head.
     */
    private E2eeGraph.Verified attemptBase(final JSONObject attempt) throws Exception {
        E2eeStateReceipts.validateAttempt(attempt);
        final JSONObject commit = attempt.getJSONObject("commit");
        if (attempt.has("derivation")) {
            return read(E2eeObjects.reference(attempt.getJSONObject("derivation")
                    .getJSONObject("base_root")), true);
        }
        // The expected revision and head come from the commit body that publish sends.
        final String revision = commit.getString("expected_revision"), head = commit.getString("expected_head");
        if (verified.root.context().revision().equals(revision)
                && verified.root.ciphertextSha256().equals(head)) {
            return verified;
        }
        // Read online, because the base may be older than the confirmed root.
        final JSONObject fetched = transport.call("/commits/read", Json.object("revision", revision), null);
        final E2eeObjects.Reference expected = commitRoot(fetched, revision,
                E2eeObjects.context(fetched.getJSONObject("manifest").getJSONObject("context")).parentCommit(), head);
        return read(expected, false);
    }

    /**
     * Recomputes the document the attempt should produce by applying its intents to its base in
     * queue order.
     */
    private E2eeGraph.Document attemptTarget(final JSONObject attempt) throws Exception {
        final E2eeGraph.Verified stored = attemptBase(attempt);
        E2eeGraph.Document result = stored.document;
        final JSONArray queue = state.getJSONArray("queue");
        final List<String> intentIds = attemptIntents(attempt);
        if (intentIds.size() > queue.length()) throw E2eeJson.invalid();
        int present = 0;
        // Intents must appear in the queue in the attempt's order; queue entries in between are
        // skipped. Example: intents [b, d] with queue [a, b, c, d] applies b, then d.
        for (int index = 0; index < queue.length() && present < intentIds.size(); ++index) {
            JSONObject intent = queue.getJSONObject(index);
            if (!intentIds.get(present).equals(intent.getString("id"))) continue;
            // A derived first intent is derived again from the base and must match both the stored
            // receipt and the prior history records.
            if (present == 0 && attempt.has("derivation")) {
                final JSONObject derivation = attempt.getJSONObject("derivation");
                final JSONObject validated = E2eeStateReceipts.validate(derivation, intent);
                final JSONObject recomputed = E2eeStateFields.derive(stored.document.data(), intent);
                if (!stored.root.equals(E2eeObjects.reference(derivation.getJSONObject("base_root")))
                        || !E2eeJson.canonical(recomputed).equals(E2eeJson.canonical(validated))
                        || !E2eeStateReceipts.priors(
                                state.getJSONArray("attempt_history"), intent, stored.root)
                                .equals(E2eeLibraryData.strings(derivation.getJSONArray("prior_records_sha256")))) {
                    throw E2eeJson.invalid();
                }
                intent = validated;
            }
            result = apply(result, intent);
            present += 1;
        }
        // Every intent of the attempt must be found in order.
        if (present != intentIds.size()) throw E2eeJson.invalid();
        return result;
    }

    /**
     * Builds the next attempt from the first intent that applied in the projection, completes it
     * locally when it changes nothing, or stores a prepared commit.
     */
    private void prepare() throws Exception {
        try (final E2eeRetention.Lease ignored = storage.protect()) {
        projection();
        final JSONArray queue = state.getJSONArray("queue");
        final Set<String> offered = deferredIds();
        JSONObject entry = null, originalEntry = null, derivation = null;
        E2eeGraph.Document current = null;
        int index = -1;
        // The first applicable intent is resolved against the confirmed document, not the
        // projection, since the commit builds on the confirmed root.
        for (int candidate = 0; candidate < queue.length(); ++candidate) {
            final JSONObject currentEntry = queue.getJSONObject(candidate);
            if (projectedIntents.containsKey(currentEntry.getString("id"))) {
                originalEntry = currentEntry;
                final Resolution outcome = resolveState(verified.document, currentEntry,
                        offered.contains(currentEntry.getString("id")));
                current = outcome.document;
                entry = outcome.effective;
                index = candidate;
                break;
            }
        }
        if (entry == null) throw conflict();
        // A derivation is recorded when a state intent was rewritten, or when it had been
        // deferred.
        if (stateAction(originalEntry)
                && (!E2eeJson.canonical(originalEntry).equals(E2eeJson.canonical(entry))
                || offered.contains(originalEntry.getString("id")))) {
            derivation = E2eeStateReceipts.derivation(
                    originalEntry, entry, verified.root, state.getJSONArray("attempt_history"));
        }
        // A derived change that leaves the document unchanged is completed in history with a
        // readyPin witness, without any commit; a null witness leaves it queued.
        if (derivation != null && equivalent(current, verified.document)) {
            final JSONObject authority = readyPin.read();
            if (authority == null) return;
            final JSONObject status = E2eeStateReceipts.confirmedWitness(authority, verified.root);
            final JSONObject completed = forkState(state);
            completed.getJSONArray("attempt_history").put(
                    E2eeStateReceipts.completion(originalEntry, derivation, status));
            removeIntents(completed.getJSONArray("queue"), List.of(originalEntry.getString("id")));
            save(completed);
            storage.confirmed(verified.root);
            return;
        }
        final List<String> superseded = new ArrayList<>();
        superseded.add(entry.getString("id"));
        // While the result carries images, later non-blocked intents are folded into the same
        // attempt; those that conflict are deferred.
        for (int candidate = index + 1; containsImages(current)
                && candidate < queue.length(); ++candidate) {
            final var laterEntry = queue.getJSONObject(candidate);
            if (projectedBlocked.contains(laterEntry.getString("id"))) continue;
            try {
                current = apply(current, laterEntry);
                superseded.add(laterEntry.getString("id"));
            } catch (final E2eeLibraryData.Conflict ignoredConflict) {
                defer(laterEntry);
            }
        }
        // The final asset set must pass the image write policy before anything is built.
        E2eeImagePolicy.requireWritable(current.assets());
        final String operationId = E2eeObjects.id();
        final JSONObject operation = operation(entry, operationId, false);
        // Rename guards commit the actual data difference from the confirmed document, not the
        // recorded changes.
        if (entry.getJSONObject("read_tables").has("movie_renames_v1")) {
            operation.put("changes", current.data().changesFrom(verified.document.data()));
        }
        final long operationBytes = E2eeSnapshot.bytes(operation).length;
        final E2eeObjects.Reference base = verified.root;
        // The new manifest context is at base revision + 1, with the base head as parent and a
        // fresh object id.
        final E2eeCrypto.Context context = new E2eeCrypto.Context(binding.origin(), binding.householdId(),
                binding.epoch(), "manifest", E2eeObjects.id(), Long.toString(Long.parseLong(base.context().revision()) + 1),
                base.ciphertextSha256(), operationId);
        // Each built object is stored locally with ok set to true, so publish can read it offline.
        final E2eeGraph.Builder builder = new E2eeGraph.Builder(key, context, verified.syncSecret(), objects -> {
            final JSONObject stored = objects.upload();
            stored.put("ok", true);
            storage.write("object:" + objects.reference().context().objectId(), E2eeSnapshot.bytes(stored));
        });
        final E2eeGraph.Candidate prepared;
        // A full snapshot is used when intents were bundled, assets are present, the operation
        // exceeds 2 MiB, 256 operations have accumulated, or operation bytes would pass 16 MiB.
        // Example: a 1 MiB operation on top of 15.5 MiB gives 16.5 MiB, so a snapshot.
        if (superseded.size() > 1 || !entry.isNull("assets") || operationBytes > 2L * 1024 * 1024
                || Long.parseLong(E2eeJson.string(verified.manifest, "operations_since_snapshot")) >= 256
                || operationBytes + Long.parseLong(E2eeJson.string(verified.manifest, "operation_plaintext_bytes"))
                > 16L * 1024 * 1024) {
            prepared = builder.snapshot(current, verified);
        } else {
            prepared = builder.append(verified, List.of(operation));
        }
        final JSONArray objects = new JSONArray();
        for (final String object : prepared.objectIds()) objects.put(object);
        final JSONObject next = forkState(state);
        // The attempt is saved as prepared before any upload, recording the root, the commit body,
        // the object ids and every bundled intent.
        final JSONObject attempt = Json.object("intent", entry.getString("id"), "intents",
                new JSONArray(superseded), "root", prepared.root().json(), "commit", prepared.commit(),
                "objects", objects, "phase", "prepared");
        if (derivation != null) attempt.put("derivation", derivation);
        next.put("attempt", attempt);
        save(next);
        }
    }

    /**
     * Completes state intents whose effective change leaves the confirmed document unchanged, one
     * per round, and stops at the first intent that needs a commit.
     */
    private synchronized void finishSatisfied() throws Exception {
        awaitCheckpoint();
        ensureOpen();
        if (!state.isNull("attempt")) return;
        // At most 64 rounds, each removing one intent.
        for (int advanced = 0; advanced < 64; ++advanced) {
            projection();
            final JSONArray queue = state.getJSONArray("queue");
            JSONObject entry = null;
            for (int index = 0; index < queue.length(); ++index) {
                entry = queue.getJSONObject(index);
                if (projectedIntents.containsKey(entry.getString("id"))) break;
                entry = null;
            }
            if (entry == null || !stateAction(entry)) return;
            final boolean deferred = deferredIds().contains(entry.getString("id"));
            final Resolution outcome = resolveState(verified.document, entry, deferred);
            final E2eeGraph.Document current = outcome.document;
            // Stops if the result changes the document, or if an intent that was not deferred
            // applied as recorded, leaving nothing derived to record.
            if (!equivalent(current, verified.document)
                    || (!deferred && E2eeJson.canonical(entry).equals(E2eeJson.canonical(outcome.effective)))) {
                return;
            }
            final JSONObject derivation = E2eeStateReceipts.derivation(
                    entry, outcome.effective, verified.root, state.getJSONArray("attempt_history"));
            final JSONObject authority = readyPin.read();
            if (authority == null) return;
            final JSONObject status = E2eeStateReceipts.confirmedWitness(authority, verified.root);
            final JSONObject completed = forkState(state);
            completed.getJSONArray("attempt_history").put(
                    E2eeStateReceipts.completion(entry, derivation, status));
            removeIntents(completed.getJSONArray("queue"), List.of(entry.getString("id")));
            save(completed);
            storage.confirmed(verified.root);
        }
    }

    /**
     * Uploads the prepared objects, checks the prepared graph against a recomputed target, marks
     * the outcome unknown, then commits.
     */
    private void publish() throws Exception {
        final JSONObject attempt = state.getJSONObject("attempt");
        final E2eeObjects.Reference root = E2eeObjects.reference(attempt.getJSONObject("root"));
        // The prepared document is checked against the image write policy again before any upload.
        E2eeImagePolicy.requireWritable(read(root, true).document.assets());
        final String token = this.verified.syncSecret();
        // Each object is uploaded with the sync secret; the reply must have exactly ok, object and
        // reused, with ok true and reused a Boolean.
        for (final String id : E2eeLibraryData.strings(attempt.getJSONArray("objects"))) {
            final JSONObject object = object(id, true);
            final JSONObject response = transport.call("/blobs/put", Json.object("envelope",
                    object.getJSONObject("envelope"), "dependencies", object.getJSONArray("dependencies")), token);
            E2eeLibraryData.exact(response, Set.of("ok", "object", "reused"));
            if (!Boolean.TRUE.equals(response.opt("ok"))
                    || !(response.opt("reused") instanceof Boolean)) throw E2eeJson.invalid();
            // The server copy is read back and must equal the upload canonically; that copy then
            // replaces the local entry.
            final JSONObject serverCopy = transport.call("/blobs/get", Json.object("object_id", id), null);
            if (!E2eeJson.canonical(object).equals(E2eeJson.canonical(serverCopy))) throw E2eeJson.invalid();
            storage.write("object:" + id, E2eeSnapshot.bytes(serverCopy));
        }
        // The prepared graph must equal the document recomputed from its base and intents.
        final E2eeGraph.Verified prepared = read(root, true);
        final E2eeGraph.Document expected = attemptTarget(attempt);
        if (!equivalent(prepared.document, expected)) throw E2eeJson.invalid();
        // outcome_unknown is saved before the commit request, so after an interruption the attempt
        // is no longer treated as merely prepared.
        final JSONObject unknown = forkState(state);
        unknown.getJSONObject("attempt").put("phase", "outcome_unknown");
        save(unknown);
        // The receipt must match the prepared root before the root is accepted.
        final JSONObject response = transport.call("/commits/commit", attempt.getJSONObject("commit"), token);
        receipt(response.getJSONObject("receipt"), root);
        accept(root, attempt.getString("intent"), response.getJSONObject("receipt"));
    }

    /**
     * Up to three rounds: settle a pending attempt, refuse while a rekey is required, drop a
     * prepared attempt the head has moved past, otherwise pull, prepare and publish.
     */
    synchronized E2eeGraph.Document sync() throws Exception {
        awaitCheckpoint();
        ensureOpen();
        if (writesSuspended) throw failure("Bitte zuerst den begonnenen Schl\u00fcsselwechsel abschlie\u00dfen.");
        // Three rounds allow, for example, a settle, a re-prepare after head_conflict, and one
        // more publish.
        for (int round = 0; round < 3; ++round) {
            final JSONObject attempt = state.optJSONObject("attempt");
            if (resolveAttempt()) continue;
            final E2eeWire.Status status = status();
            // A required rekey blocks syncing changes until device grants are renewed.
            if (status.rekeyRequired()) {
                throw failure("Bitte die Ger\u00e4tefreigaben erneuern, bevor \u00c4nderungen abgeglichen werden.");
            }
            // The attempt is read before resolveAttempt, which may settle it; a prepared attempt
            // the server head moved past is dropped and the round restarts.
            if (attempt != null && supersedePrepared(status)) continue;
            if (attempt == null) {
                pull(status);
                if (!actionable()) return projection();
                prepare();
                if (state.isNull("attempt")) return projection();
            }
            try {
                publish();
            } catch (final E2eeWire.Rejected rejected) {
                // On head_conflict the attempt is dropped and recorded, and the next round
                // prepares it again on the newer head.
                if (!rejected.code.equals("head_conflict")) throw rejected;
                final JSONObject next = forkState(state);
                next.getJSONArray("attempt_history").put(Json.object(
                        "operation_id", next.getJSONObject("attempt").getJSONObject("commit").getString("operation_id"),
                        "result", "head_conflict"));
                next.put("attempt", JSONObject.NULL);
                save(next);
            }
        }
        return projection();
    }

    /**
     * Fetches status and requires this device, an active mode and the binding's epoch.
     */
    private E2eeWire.Status status() throws Exception {
        ensureOpen();
        final var status = E2eeWire.status(transport.call("/status", null, null),
                binding.origin(), binding.householdId());
        if (!device.equals(status.device()) || !ACTIVE.contains(status.mode())) {
            throw failure("Die Bibliothek kann in diesem Zustand noch nicht ge\u00f6ffnet werden.");
        }
        if (!binding.epoch().equals(status.current().epoch())) {
            throw failure("Der Bibliotheksschl\u00fcssel wurde ge\u00e4ndert. Verwende den beim Schl\u00fcsselwechsel gesicherten Wiederherstellungscode.");
        }
        return status;
    }

    /**
     * Requires exactly these keys, state committed, and operation id, epoch, revision, head and
     * manifest id equal to the expected reference; kind only has to be a string.
     */
    private static void receipt(final JSONObject value, final E2eeObjects.Reference expected)
        throws IOException {
        E2eeLibraryData.exact(value, Set.of("operation_id", "kind", "state", "epoch", "revision",
                "head", "manifest_object_id"));
        // Read only to check that kind is a string.
        E2eeJson.string(value, "kind");
        if (!"committed".equals(E2eeJson.string(value, "state"))) throw E2eeJson.invalid();
        final E2eeCrypto.Context context = expected.context();
        for (final var field : Map.of("operation_id", context.operationId(), "epoch", context.epoch(),
                "revision", context.revision(), "head", expected.ciphertextSha256(),
                "manifest_object_id", context.objectId()).entrySet()) {
            if (!field.getValue().equals(E2eeJson.string(value, field.getKey()))) throw E2eeJson.invalid();
        }
    }

    /**
     * Reads a commit, then verifies it.
     */
    private E2eeObjects.Reference commitRoot(final String revision, final String expectedParent,
            final String expectedHead) throws Exception {
        return commitRoot(transport.call("/commits/read", Json.object("revision", revision), null),
                revision, expectedParent, expectedHead);
    }

    /**
     * Builds the root reference from the receipt plus the expected revision and parent, then
     * checks the receipt, the pinned head, the ciphertext digest and the decrypted manifest.
     */
    private E2eeObjects.Reference commitRoot(final JSONObject commit, final String revision,
            final String expectedParent, final String expectedHead) throws Exception {
        E2eeLibraryData.exact(commit, Set.of("ok", "receipt", "manifest"));
        if (!Boolean.TRUE.equals(commit.opt("ok"))) throw E2eeJson.invalid();
        final JSONObject response = commit.getJSONObject("receipt");
        final E2eeObjects.Reference root = new E2eeObjects.Reference(new E2eeCrypto.Context(binding.origin(),
                binding.householdId(), binding.epoch(), "manifest", E2eeJson.string(response, "manifest_object_id"),
                revision, expectedParent, E2eeJson.string(response, "operation_id")),
                E2eeJson.string(response, "head"));
        receipt(response, root);
        // A pinned head that differs from the receipt's head is a rollback.
        if (expectedHead != null && !expectedHead.equals(root.ciphertextSha256())) throw rollback();
        final String manifest = E2eeJson.canonical(commit.getJSONObject("manifest"));
        // The canonical manifest ciphertext must digest to the head hash before it is decrypted;
        // the plaintext is zeroed after validation.
        if (!E2eeLocalStore.cipherDigest(manifest).equals(root.ciphertextSha256())) throw E2eeJson.invalid();
        final byte[] plain = E2eeCrypto.open(key, manifest, root.context());
        try {
            E2eeGraph.validateManifest(root, E2eeJson.object(plain, 2 * 1024 * 1024));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        return root;
    }

    private void accept(final E2eeObjects.Reference expected, final String attemptIntent) throws Exception {
        accept(expected, attemptIntent, null);
    }

    /**
     * Installs expected as the confirmed root. With attemptIntent it also checks the commit
     * against the attempt, records completions and removes the committed intents.
     */
    private void accept(final E2eeObjects.Reference expected, final String attemptIntent,
            final JSONObject status) throws Exception {
        try (final E2eeRetention.Lease ignored = storage.protect()) {
        // The cache before and after reading the new root are kept, so the attempt recomputation
        // below can run on the older cache.
        final ReadCache previous = readCache;
        E2eeGraph.Verified next = read(expected, false);
        final ReadCache fetched = readCache;
        final JSONObject updated = forkState(state);
        if (attemptIntent != null) {
            final JSONObject attempt = state.getJSONObject("attempt");
            E2eeStateReceipts.validateAttempt(attempt);
            if (!expected.equals(E2eeObjects.reference(attempt.getJSONObject("root"))) || status == null) {
                throw E2eeJson.invalid();
            }
            receipt(status, expected);
            final E2eeGraph.Document target;
            // attemptTarget runs with the earlier cache and may replace it; the new root's cache
            // is restored afterwards.
            try {
                readCache = previous;
                target = attemptTarget(attempt);
            } finally {
                readCache = fetched;
            }
            // The committed document must equal the document recomputed from the attempt.
            if (!equivalent(next.document, target)) throw E2eeJson.invalid();
            final JSONArray queue = updated.getJSONArray("queue");
            final List<String> intents = attemptIntents(attempt);
            if (!attemptIntent.equals(intents.get(0))) throw E2eeJson.invalid();
            // A derived attempt adds a completion record witnessed by its own receipt.
            if (attempt.has("derivation")) {
                final JSONObject original = queued(attemptIntent);
                final JSONObject derivation = attempt.getJSONObject("derivation");
                E2eeStateReceipts.validate(derivation, original);
                updated.getJSONArray("attempt_history").put(E2eeStateReceipts.completion(
                        original, derivation, E2eeStateReceipts.ownWitness(status, expected)));
            }
            removeIntents(queue, intents);
            updated.put("attempt", JSONObject.NULL);
            final E2eeGraph.Verified current = verified;
            // If a later root is already confirmed, it stays; the attempt's intents are still
            // removed.
            if (current != null
                    && Long.parseLong(current.root.context().revision()) > Long.parseLong(expected.context().revision())) {
                next = verified;
            }
        }
        // The fetched cache is kept only if it is for the root being installed.
        if (fetched != null && next.root.equals(fetched.graph.root)) readCache = fetched;
        updated.put("root", next.root.json());
        save(updated);
        verified = next;
        pin.root(next.root);
        storage.confirmed(verified.root);
        }
    }

    /**
     * Fetches status, moves the confirmed root to the head, returns the projection.
     */
    synchronized E2eeGraph.Document pull() throws Exception {
        awaitCheckpoint();
        return pull(status());
    }

    private E2eeGraph.Document pull(final E2eeWire.Status status) throws Exception {
        pullConfirmed(status);
        return projection();
    }

    /**
     * The confirmed document without queued intents.
     */
    synchronized E2eeGraph.Document confirmed() throws IOException {
        ensureOpen();
        final E2eeGraph.Verified source = verified;
        if (source == null) throw E2eeJson.invalid();
        return source.document;
    }

    /**
     * Settles a pending attempt, then pulls with a fresh status.
     */
    synchronized void refreshConfirmed() throws Exception {
        awaitCheckpoint();
        resolveAttempt();
        pullConfirmed(status());
    }
    /** Uses the supplied status unless an attempt was pending or the local root is ahead of it. */
    synchronized void refreshConfirmed(final E2eeWire.Status trustedStatus) throws Exception {
        awaitCheckpoint();
        ensureOpen();
        validateStatus(trustedStatus);
        // Whether an attempt existed is captured before resolveAttempt can settle it.
        final boolean noAttempt = state.isNull("attempt");
        resolveAttempt();
        final boolean retainedAhead = verified != null
                && Long.parseLong(trustedStatus.current().revision())
                < Long.parseLong(verified.root.context().revision());
        // Example: the supplied status is at revision 7 while the local root is at 9; the root is
        // ahead, so a fresh status is fetched.
        final E2eeWire.Status status = noAttempt && !retainedAhead ? trustedStatus : status();
        validateStatus(status);
        pullConfirmed(status);
    }

    /**
     * Status must match the binding's origin, household and epoch, this device, an active mode,
     * and the fixed schema fingerprint string below.
     */
    private void validateStatus(final E2eeWire.Status status) throws IOException {
        if (!binding.origin().equals(status.origin())
                || !binding.householdId().equals(status.household())
                || !device.equals(status.device()) || !ACTIVE.contains(status.mode())
                || !binding.epoch().equals(status.current().epoch())
                || !"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53"
                .equals(status.schemaFingerprint())) {
            throw E2eeJson.invalid();
        }
    }

    private void pullConfirmed(final E2eeWire.Status status) throws Exception {
        pullConfirmed(status, null);
    }

    /**
     * Moves the confirmed root to the status head when it differs; the chain is verified by
     * descendant.
     */
    private void pullConfirmed(final E2eeWire.Status status, final RecoveryProgress progress)
            throws Exception {
        final E2eeGraph.Verified anchor = verified;
        if (anchor == null) throw failure("Bitte dieses Ger\u00e4t mit dem Wiederherstellungscode freigeben.");
        final E2eeObjects.Reference head = descendant(anchor.root, status);
        if (!head.equals(verified.root)) {
            if (progress != null) progress.phase(RecoveryProgress.Phase.LIBRARY);
            accept(head, null);
        }
    }

    /** Returns whether the pending attempt was settled (committed or discarded). */
    private boolean resolveAttempt() throws Exception {
        // Asks the server about the attempt's operation: committed accepts it; unknown with no
        // receipt stays pending, except prepared image attempts, which are dropped into history.
        ensureOpen();
        final JSONObject attempt = state.optJSONObject("attempt");
        if (attempt == null) return false;
        final JSONObject result = transport.call("/operations/status", Json.object("operation_id",
                attempt.getJSONObject("commit").getString("operation_id")), null);
        E2eeLibraryData.exact(result, Set.of("ok", "state", "receipt"));
        if (!Boolean.TRUE.equals(result.opt("ok"))) throw E2eeJson.invalid();
        final String status = E2eeJson.string(result, "state");
        // The receipt must match the attempt's prepared root before it is accepted.
        if (status.equals("committed")) {
            final E2eeObjects.Reference root = E2eeObjects.reference(attempt.getJSONObject("root"));
            receipt(result.getJSONObject("receipt"), root);
            accept(root, attempt.getString("intent"), result.getJSONObject("receipt"));
            return true;
        }
        if (!status.equals("unknown") || !result.isNull("receipt")) throw E2eeJson.invalid();
        // A prepared attempt with images is dropped and recorded, so it is built again next round.
        if ("prepared".equals(attempt.optString("phase"))
                && containsImages(read(E2eeObjects.reference(attempt.getJSONObject("root")), true).document)) {
            final JSONObject recovered = forkState(state);
            recovered.getJSONArray("attempt_history").put(Json.object("superseded_image_attempt", attempt));
            recovered.put("attempt", JSONObject.NULL);
            save(recovered);
            return true;
        }
        return false;
    }

    /**
     * Drops a prepared attempt once the server head has moved past its expected revision, since it
     * cannot commit on that base any more. Example: expected 12, current 13.
     */
    private boolean supersedePrepared(final E2eeWire.Status status) throws Exception {
        final JSONObject attempt = state.optJSONObject("attempt");
        if (attempt == null || !"prepared".equals(attempt.optString("phase"))) return false;
        E2eeStateReceipts.validateAttempt(attempt);
        final long current = Long.parseLong(status.current().revision());
        final long expected = Long.parseLong(attempt.getJSONObject("commit").getString("expected_revision"));
        // At or below the expected revision the attempt may still commit.
        if (current <= expected) return false;
        if (!equivalent(read(E2eeObjects.reference(attempt.getJSONObject("root")), true).document,
                attemptTarget(attempt))) {
            throw E2eeJson.invalid();
        }
        // The prepared root is checked against its target first, then the confirmed root moves to
        // the new head before the attempt is recorded and dropped.
        pullConfirmed(status);
        final JSONObject recovered = forkState(state);
        recovered.getJSONArray("attempt_history").put(Json.object(
                "result", "prepared_superseded",
                "operation_id", attempt.getJSONObject("commit").getString("operation_id"),
                "attempt", E2eeOwnedJson.entry(attempt), "root", verified.root.json()));
        recovered.put("attempt", JSONObject.NULL);
        save(recovered);
        return true;
    }

    /**
     * Imports another instance's queue from an older epoch into this instance; both monitors are
     * held, this one first.
     */
    synchronized int importPending(final E2eeSync source) throws Exception {
        awaitCheckpoint();
        ensureOpen();
        if (source == this) throw E2eeJson.invalid();
        synchronized (source) {
            source.awaitCheckpoint();
            source.ensureOpen();
            // The source must be from the same origin and household and a strictly older epoch,
            // with both instances confirmed.
            if (verified == null || source.verified == null
                    || !binding.origin().equals(source.binding.origin())
                    || !binding.householdId().equals(source.binding.householdId())
                    || Long.parseLong(binding.epoch()) <= Long.parseLong(source.binding.epoch())) {
                throw E2eeJson.invalid();
            }
            // Digest over the source's epoch, root, queue and attempt; it makes repeated imports
            // idempotent and detects a source that changed since its import.
            final JSONObject sourceEntry = Json.object("epoch", source.binding.epoch(), "root", source.state.get("root"),
                    "queue", source.state.getJSONArray("queue"), "attempt", source.state.get("attempt"));
            final String sourceDigest = E2eeLocalStore.digest(E2eeSnapshot.bytes(sourceEntry));
            final JSONArray existingHistory = state.getJSONArray("attempt_history");
            // An earlier import of the same epoch returns the pending count if the source is
            // unchanged, and fails otherwise.
            for (int index = 0; index < existingHistory.length(); ++index) {
                final JSONObject existing = existingHistory.getJSONObject(index);
                if (!source.binding.epoch().equals(existing.optString("imported_epoch"))) continue;
                if (!sourceDigest.equals(existing.optString("source_sha256"))) {
                    throw failure("Die alten Offline\u00e4nderungen haben sich ver\u00e4ndert. Bitte die Wiederherstellung pr\u00fcfen.");
                }
                return pending();
            }
            // Only imports into an empty queue with no pending attempt.
            if (!state.isNull("attempt") || pending() != 0) {
                throw failure("Bitte die bisherigen \u00c4nderungen vor der \u00dcbernahme pr\u00fcfen.");
            }
            final JSONArray sourceQueue = source.state.getJSONArray("queue");
            final Set<String> committed = new HashSet<>();
            final JSONObject sourceAttempt = source.state.optJSONObject("attempt");
            String sourceOutcome = "none";
            // The source's attempt is settled on the server: committed intents are skipped, and
            // unknown with no receipt keeps them.
            if (sourceAttempt != null) {
                if (sourceQueue.length() == 0) throw E2eeJson.invalid();
                E2eeStateReceipts.validateAttempt(sourceAttempt);
                final var reference = E2eeObjects.reference(sourceAttempt.getJSONObject("root"));
                final JSONObject result = transport.call("/operations/status", Json.object("operation_id",
                        reference.context().operationId()), null);
                E2eeLibraryData.exact(result, Set.of("ok", "state", "receipt"));
                if (!Boolean.TRUE.equals(result.opt("ok"))) throw E2eeJson.invalid();
                sourceOutcome = E2eeJson.string(result, "state");
                // The attempt target is recomputed even when unknown, so a malformed attempt fails
                // the import.
                source.attemptTarget(sourceAttempt);
                if (sourceOutcome.equals("committed")) {
                    receipt(result.getJSONObject("receipt"), reference);
                    if (!equivalent(source.read(reference, true).document, source.attemptTarget(sourceAttempt))) {
                        throw E2eeJson.invalid();
                    }
                    committed.addAll(attemptIntents(sourceAttempt));
                } else if (!sourceOutcome.equals("unknown") || !result.isNull("receipt")) {
                    throw E2eeJson.invalid();
                }
            }
            final JSONObject imported = forkState(state);
            final JSONArray importedQueue = imported.getJSONArray("queue");
            E2eeGraph.Document current = verified.document;
            boolean conflicted = false;
            for (int index = 0; index < sourceQueue.length(); ++index) {
                // Entries are canonical copies; their asset parts are copied between storages with
                // buffers zeroed.
                final JSONObject entry = copy(sourceQueue.getJSONObject(index));
                if (committed.contains(entry.getString("id"))) continue;
                if (!entry.isNull("assets")) {
                    for (final var id : E2eeLibraryData.strings(entry.getJSONArray("assets"))) {
                        final byte[] bytes = source.storage.read("intent-asset:" + id);
                        if (bytes == null) throw E2eeJson.invalid();
                        try {
                            storage.write("intent-asset:" + id, bytes);
                        } finally {
                            Arrays.fill(bytes, (byte) 0);
                        }
                    }
                }
                // Entries are applied until the first one fails; non-state entries are flagged
                // with conflict, and later entries are added without trial application.
                if (!conflicted) {
                    try {
                        current = apply(current, entry);
                        if (!stateAction(entry)) entry.put("conflict", false);
                    } catch (final IOException ignored) {
                        if (!stateAction(entry)) entry.put("conflict", true);
                        conflicted = true;
                    }
                }
                importedQueue.put(entry);
            }
            // Source history is merged without duplicates, comparing canonical text.
            final Set<String> historyEntries = new HashSet<>();
            final JSONArray importedHistory = imported.getJSONArray("attempt_history");
            for (int index = 0; index < importedHistory.length(); ++index) {
                historyEntries.add(E2eeJson.canonical(importedHistory.getJSONObject(index)));
            }
            final JSONArray sourceHistory = source.state.getJSONArray("attempt_history");
            for (int index = 0; index < sourceHistory.length(); ++index) {
                final JSONObject entry = sourceHistory.getJSONObject(index);
                if (historyEntries.add(E2eeJson.canonical(entry))) {
                    importedHistory.put(E2eeOwnedJson.entry(entry));
                }
            }
            // The import marker records the source epoch, digest and attempt outcome.
            importedHistory.put(Json.object("imported_epoch", source.binding.epoch(),
                    "source_sha256", sourceDigest, "outcome", sourceOutcome,
                    "original", E2eeOwnedJson.entry(sourceEntry)));
            save(imported);
            return pending();
        }
    }

    /**
     * Same as importPending, but for a source in the same epoch whose confirmed root is older than
     * this one.
     */
    synchronized int importPrunedPending(final E2eeSync source) throws Exception {
        awaitCheckpoint();
        ensureOpen();
        if (source == this) throw E2eeJson.invalid();
        synchronized (source) {
            source.awaitCheckpoint();
            source.ensureOpen();
            // Same origin, household and epoch, and this root's revision must be strictly greater
            // than the source's.
            if (verified == null || source.verified == null
                    || !binding.origin().equals(source.binding.origin())
                    || !binding.householdId().equals(source.binding.householdId())
                    || !binding.epoch().equals(source.binding.epoch())
                    || Long.parseLong(verified.root.context().revision())
                    <= Long.parseLong(source.verified.root.context().revision())) {
                throw E2eeJson.invalid();
            }
            // Marker epoch:revision identifies the source root, so each pruned source is imported
            // once.
            final String marker = source.binding.epoch() + ":" + source.verified.root.context().revision();
            final JSONObject sourceEntry = Json.object("epoch", source.binding.epoch(),
                    "root", source.state.get("root"), "queue", source.state.getJSONArray("queue"),
                    "attempt", source.state.get("attempt"));
            final String sourceDigest = E2eeLocalStore.digest(E2eeSnapshot.bytes(sourceEntry));
            final JSONArray existingHistory = state.getJSONArray("attempt_history");
            for (int index = 0; index < existingHistory.length(); ++index) {
                final JSONObject existing = existingHistory.getJSONObject(index);
                // An earlier import with this marker returns the pending count if the digest is
                // unchanged, and fails otherwise.
                if (!marker.equals(existing.optString("imported_pruned"))) continue;
                if (!sourceDigest.equals(existing.optString("source_sha256"))) {
                    throw failure("Die alten Offline\u00e4nderungen haben sich ver\u00e4ndert. Bitte die Wiederherstellung pr\u00fcfen.");
                }
                return pending();
            }
            if (!state.isNull("attempt") || pending() != 0) {
                throw failure("Bitte die bisherigen \u00c4nderungen vor der \u00dcbernahme pr\u00fcfen.");
            }

            final JSONArray sourceQueue = source.state.getJSONArray("queue");
            final Set<String> committed = new HashSet<>();
            final JSONObject sourceAttempt = source.state.optJSONObject("attempt");
            String sourceOutcome = "none";
            if (sourceAttempt != null) {
                if (sourceQueue.length() == 0) throw E2eeJson.invalid();
                E2eeStateReceipts.validateAttempt(sourceAttempt);
                final var reference = E2eeObjects.reference(sourceAttempt.getJSONObject("root"));
                final JSONObject result = transport.call("/operations/status", Json.object("operation_id",
                        reference.context().operationId()), null);
                E2eeLibraryData.exact(result, Set.of("ok", "state", "receipt"));
                if (!Boolean.TRUE.equals(result.opt("ok"))) throw E2eeJson.invalid();
                sourceOutcome = E2eeJson.string(result, "state");
                source.attemptTarget(sourceAttempt);
                if (sourceOutcome.equals("committed")) {
                    receipt(result.getJSONObject("receipt"), reference);
                    if (!equivalent(source.read(reference, true).document, source.attemptTarget(sourceAttempt))) {
                        throw E2eeJson.invalid();
                    }
                    committed.addAll(attemptIntents(sourceAttempt));
                } else if (!sourceOutcome.equals("unknown") || !result.isNull("receipt")) {
                    throw E2eeJson.invalid();
                }
            }

            // From here on the queue import, history merge and marker work as in importPending.
            final JSONObject imported = forkState(state);
            final JSONArray importedQueue = imported.getJSONArray("queue");
            E2eeGraph.Document current = verified.document;
            boolean conflicted = false;
            for (int index = 0; index < sourceQueue.length(); ++index) {
                final JSONObject entry = copy(sourceQueue.getJSONObject(index));
                if (committed.contains(entry.getString("id"))) continue;
                if (!entry.isNull("assets")) {
                    for (final var id : E2eeLibraryData.strings(entry.getJSONArray("assets"))) {
                        final byte[] bytes = source.storage.read("intent-asset:" + id);
                        if (bytes == null) throw E2eeJson.invalid();
                        try {
                            storage.write("intent-asset:" + id, bytes);
                        } finally {
                            Arrays.fill(bytes, (byte) 0);
                        }
                    }
                }
                if (!conflicted) {
                    try {
                        current = apply(current, entry);
                        if (!stateAction(entry)) entry.put("conflict", false);
                    } catch (final IOException ignored) {
                        if (!stateAction(entry)) entry.put("conflict", true);
                        conflicted = true;
                    }
                }
                importedQueue.put(entry);
            }
            final Set<String> historyEntries = new HashSet<>();
            final JSONArray importedHistory = imported.getJSONArray("attempt_history");
            for (int index = 0; index < importedHistory.length(); ++index) {
                historyEntries.add(E2eeJson.canonical(importedHistory.getJSONObject(index)));
            }
            final JSONArray sourceHistory = source.state.getJSONArray("attempt_history");
            for (int index = 0; index < sourceHistory.length(); ++index) {
                final JSONObject entry = sourceHistory.getJSONObject(index);
                if (historyEntries.add(E2eeJson.canonical(entry))) {
                    importedHistory.put(E2eeOwnedJson.entry(entry));
                }
            }
            importedHistory.put(Json.object("imported_pruned", marker,
                    "source_sha256", sourceDigest, "outcome", sourceOutcome,
                    "original", E2eeOwnedJson.entry(sourceEntry)));
            save(imported);
            return pending();
        }
    }

    /**
     * Describes the first blocked intent for review, or returns null when nothing is blocked; a
     * pending attempt must be settled first.
     */
    synchronized JSONObject conflictReview() throws Exception {
        ensureOpen();
        if (!state.isNull("attempt")) {
            throw failure("Das Ergebnis der letzten \u00dcbertragung muss zuerst gekl\u00e4rt werden.");
        }
        projection();
        // Memo valid only for the identical state and root; a copy is returned.
        if (conflictState == state && conflictRoot == verified) {
            return conflictPreview == null ? null : copy(conflictPreview);
        }
        final JSONArray queue = state.getJSONArray("queue");
        for (int index = 0; index < queue.length(); ++index) {
            final JSONObject intent = queue.getJSONObject(index);
            if (!projectedBlocked.contains(intent.getString("id"))) continue;
            final var profile = intent.getString("actor_profile_id");
            final E2eeLibraryData.Row actor = verified.document.data().find("profiles",
                    List.of(binding.householdId(), profile));
            // The binding digests root, queue and index, so keepConfirmed can tell whether the
            // reviewed view is still current.
            final String reviewBinding = E2eeLocalStore.digest(E2eeSnapshot.bytes(Json.object(
                    "root", state.get("root"), "queue", queue, "index", index)));
            conflictPreview = Json.object("id", intent.getString("id"), "binding", reviewBinding,
                    "index", index, "action", intent.getString("action"),
                    "profile", actor == null ? "Entferntes Profil" : actor.get("name"),
                    "changes", intent.getJSONArray("changes").length(), "details",
                    E2eeConflictDetails.describe(verified.document.data(), intent));
            conflictState = state;
            conflictRoot = verified;
            return copy(conflictPreview);
        }
        // No blocked intent: the null result is memoized too.
        conflictState = state;
        conflictRoot = verified;
        return conflictPreview = null;
    }

    /**
     * Drops the reviewed intent and records user_kept_confirmed, only if the review binding still
     * matches.
     */
    synchronized void keepConfirmed(final String binding) throws Exception {
        awaitCheckpoint();
        final JSONObject review = conflictReview();
        // The binding is recomputed from the current state; any change since the review fails the
        // call.
        if (review == null || !review.getString("binding").equals(binding)) {
            throw failure("Der Stand hat sich ge\u00e4ndert. Bitte die \u00c4nderung erneut pr\u00fcfen.");
        }
        final JSONObject next = forkState(state);
        final int index = review.getInt("index");
        final JSONArray queue = next.getJSONArray("queue");
        final JSONObject kept = queue.getJSONObject(index);
        next.getJSONArray("attempt_history").put(Json.object(
                "result", "user_kept_confirmed", "root", next.get("root"), "review_binding", binding,
                "original", E2eeOwnedJson.entry(kept)));
        queue.remove(index);
        save(next);
    }

    /**
     * Digest of the sorted canonical asset identities, so asset order does not matter.
     */
    static String assetIdentity(final List<E2eeAssets.Asset> assets) throws Exception {
        final List<String> identities = new ArrayList<>();
        for (final var asset : assets) identities.add(E2eeJson.canonical(Json.object(
                "id", asset.id(), "category", asset.category(), "path", asset.path(),
                "mime", asset.mime(), "hash", asset.sha256())));
        Collections.sort(identities);
        return E2eeLocalStore.digest(E2eeSnapshot.bytes(Json.object("assets", new JSONArray(identities))));
    }

    /**
     * Compares household, table names, asset identity and each table's sorted canonical row
     * fields; row order is ignored.
     */
    static boolean equivalent(final E2eeGraph.Document left, final E2eeGraph.Document right) throws Exception {
        if (!left.data().household.equals(right.data().household)
                || !left.data().tableNames().equals(right.data().tableNames())
                || !assetIdentity(left.assets()).equals(assetIdentity(right.assets()))) return false;
        for (final var table : left.data().tableNames()) {
            final List<String> leftRows = new ArrayList<>(), rightRows = new ArrayList<>();
            for (final var row : left.data().rows(table)) leftRows.add(E2eeJson.canonical(row.fields()));
            for (final var row : right.data().rows(table)) rightRows.add(E2eeJson.canonical(row.fields()));
            Collections.sort(leftRows);
            Collections.sort(rightRows);
            if (!leftRows.equals(rightRows)) return false;
        }
        return true;
    }

    /**
     * Checks closed directly rather than via ensureOpen, so a closed instance throws
     * IllegalStateException.
     */
    synchronized int pending() throws JSONException {
        if (closed) throw new IllegalStateException("Bibliothek geschlossen.");
        return state.getJSONArray("queue").length();
    }

    /**
     * Queue ids in queue order.
     */
    synchronized Set<String> queueIds() throws Exception {
        ensureOpen();
        final Set<String> result = new LinkedHashSet<>();
        final JSONArray queue = state.getJSONArray("queue");
        for (int index = 0; index < queue.length(); ++index) {
            result.add(queue.getJSONObject(index).getString("id"));
        }
        return result;
    }

    /** Deferred non-state intents, keyed by intent id with their action as value. */
    synchronized Map<String, String> parked() throws Exception {
        // Empty result with no confirmed root or while an attempt is pending.
        ensureOpen();
        if (verified == null || !state.isNull("attempt")) return new LinkedHashMap<>();
        projection();
        final Set<String> offered = deferredIds();
        final Map<String, String> result = new LinkedHashMap<>();
        final JSONArray queue = state.getJSONArray("queue");
        for (int index = 0; index < queue.length(); ++index) {
            final JSONObject entry = queue.getJSONObject(index);
            if (offered.contains(entry.getString("id")) && !stateAction(entry)) {
                result.put(entry.getString("id"), entry.getString("action"));
            }
        }
        return result;
    }

    /**
     * Removes deferred non-state intents, optionally only the given ids, records them as
     * recomputed_library_write, and returns their actions.
     */
    synchronized List<String> dropParked(final Set<String> onlyIds) throws Exception {
        awaitCheckpoint();
        final List<String> result = new ArrayList<>();
        // Loops until no parked intent is left, bounded by one pass more than the queue length.
        for (int attempt = 0; attempt <= state.getJSONArray("queue").length(); ++attempt) {
            final Map<String, String> found = parked();
            if (onlyIds != null) found.keySet().retainAll(onlyIds);
            if (found.isEmpty()) return result;
            final JSONObject next = forkState(state);
            final JSONArray queue = next.getJSONArray("queue");
            for (int index = queue.length() - 1; index >= 0; --index) {
                final JSONObject entry = queue.getJSONObject(index);
                if (!found.containsKey(entry.getString("id"))) continue;
                next.getJSONArray("attempt_history").put(Json.object(
                        "result", "recomputed_library_write", "root", next.get("root"),
                        "original", E2eeOwnedJson.entry(entry)));
                queue.remove(index);
            }
            save(next);
            result.addAll(found.values());
        }
        return result;
    }

    /**
     * Waits without interruption for any off-monitor checkpoint to finish after setting the flag.
     */
    synchronized void suspendWrites() {
        writesSuspended = true;
        drainCheckpoint();
    }

    /**
     * Canonical copy of the full state.
     */
    synchronized JSONObject rotationState() throws Exception {
        awaitCheckpoint();
        ensureOpen();
        return copy(state);
    }

    /**
     * Digest of the state, only if storage still holds canonically the same state as memory.
     */
    synchronized String sourceDigest() throws Exception {
        awaitCheckpoint();
        final JSONObject owned = rotationState();
        final JSONObject current = storage.load();
        if (current == null || !E2eeJson.canonical(owned).equals(E2eeJson.canonical(current))) {
            throw failure("Die gespeicherten \u00c4nderungen haben sich ver\u00e4ndert. Bitte den Schl\u00fcsselwechsel erneut \u00f6ffnen.");
        }
        return E2eeLocalStore.digest(E2eeSnapshot.bytes(owned));
    }

    /**
     * Sync secret of the confirmed root's graph.
     */
    synchronized String syncSecret() throws Exception {
        ensureOpen();
        final E2eeGraph.Verified current = verified;
        if (current == null) throw E2eeJson.invalid();
        return current.syncSecret();
    }

    /** Reloads the current anchor from the server and checks it against the confirmed document. */
    synchronized E2eeGraph.Document verifyRemote() throws Exception {
        awaitCheckpoint();
        ensureOpen();
        // Loads the anchor directly from the server, bypassing the local object store, and
        // requires it to equal the confirmed document.
        final E2eeGraph.Verified remote = new E2eeGraph.Reader(key, anchor(), schema,
                id -> transport.call("/blobs/get", Json.object("object_id", id), null), chunks()).load();
        if (!equivalent(confirmed(), remote.document)) throw E2eeJson.invalid();
        return remote.document;
    }
    /**
     * Uses this instance's own anchor as authority.
     */
    synchronized void acceptRotatedPending(final E2eeSync source, final String expectedSourceDigest)
            throws Exception {
        acceptRotatedPending(source, expectedSourceDigest, anchor());
    }
    /**
     * Records that an older-epoch source's queue was carried over by a rotation, without importing
     * its intents.
     */
    synchronized void acceptRotatedPending(final E2eeSync source, final String expectedSourceDigest,
            final E2eeObjects.Reference authority) throws Exception {
        awaitCheckpoint();
        ensureOpen();
        synchronized (source) {
            source.awaitCheckpoint();
            // The source digest must match, the source's strict projection must equal the
            // authority document, this queue must be empty, the epoch exactly one higher, and the
            // authority no newer than this anchor.
            if (!expectedSourceDigest.equals(source.sourceDigest())
                    || !equivalent(read(authority, true).document, source.strictProjection())
                    || pending() != 0 || !state.isNull("attempt")
                    || !binding.origin().equals(source.binding.origin())
                    || !binding.householdId().equals(source.binding.householdId())
                    || Long.parseLong(binding.epoch()) != Long.parseLong(source.binding.epoch()) + 1
                    || Long.parseLong(authority.context().revision()) > Long.parseLong(anchor().context().revision())) {
                throw E2eeJson.invalid();
            }
            final JSONObject sourceEntry = Json.object("epoch", source.binding.epoch(),
                    "root", source.state.get("root"), "queue", source.state.getJSONArray("queue"),
                    "attempt", source.state.get("attempt"));
            final String sourceDigest = E2eeLocalStore.digest(E2eeSnapshot.bytes(sourceEntry));
            final JSONObject next = forkState(state);
            final JSONArray history = next.getJSONArray("attempt_history");
            // An existing marker for the epoch makes the call a no-op if the digest matches.
            for (int index = 0; index < history.length(); ++index) {
                if (source.binding.epoch().equals(history.getJSONObject(index).optString("imported_epoch"))) {
                    if (!sourceDigest.equals(history.getJSONObject(index).optString("source_sha256"))) {
                        throw E2eeJson.invalid();
                    }
                    return;
                }
            }
            // Source history is appended as is, followed by an included_in_rotation marker.
            final JSONArray sourceHistory = source.state.getJSONArray("attempt_history");
            for (int index = 0; index < sourceHistory.length(); ++index) {
                history.put(E2eeOwnedJson.entry(sourceHistory.getJSONObject(index)));
            }
            history.put(Json.object("imported_epoch", source.binding.epoch(),
                    "source_sha256", sourceDigest, "outcome", "included_in_rotation",
                    "original", E2eeOwnedJson.entry(sourceEntry)));
            save(next);
        }
    }
    /**
     * Root of the confirmed graph; fails without one.
     */
    synchronized E2eeObjects.Reference anchor() throws IOException {
        ensureOpen();
        final var current = verified;
        if (current == null) throw failure("Bitte den Wiederherstellungscode \u00fcbernehmen.");
        return current.root;
    }

    /**
     * True only while open and confirmed.
     */
    synchronized boolean initialized() { return !closed && verified != null; }
    /**
     * Set once by close and never cleared.
     */
    private boolean closed;

    /**
     * Like awaitCheckpoint, but each wait is bounded by the deadline's remaining time.
     */
    synchronized void awaitCheckpoint(final E2eeSummaryReads.Deadline deadline) throws Exception {
        while (checkpointWriter != null && checkpointWriter != Thread.currentThread()) {
            try {
                TimeUnit.NANOSECONDS.timedWait(this, deadline.remaining());
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw exception;
            }
        }
        deadline.remaining();
        ensureOpen();
    }

    /**
     * Waits for another thread's off-monitor checkpoint; the writing thread itself passes. An
     * interruption becomes an IOException with the flag restored.
     */
    synchronized void awaitCheckpoint() throws IOException {
        while (checkpointWriter != null && checkpointWriter != Thread.currentThread()) {
            try {
                wait();
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Der Speicherschritt wurde unterbrochen.", exception);
            }
        }
        ensureOpen();
    }

    /**
     * Waits without giving up on interruption; the flag is restored once the writer is done.
     */
    private void drainCheckpoint() {
        boolean interrupted = false;
        while (checkpointWriter != null && checkpointWriter != Thread.currentThread()) {
            try { wait(); }
            catch (final InterruptedException ignored) { interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * True only if root and queue are unchanged, every queued intent is personal state without
     * assets, and any derived attempt is personal state too.
     */
    private boolean unchangedAuthorityCheckpoint(final JSONObject checkpoint) throws Exception {
        if (!E2eeJson.sameCanonical(state.get("root"), checkpoint.get("root"))
                || !E2eeJson.sameCanonical(state.getJSONArray("queue"), checkpoint.getJSONArray("queue"))) {
            return false;
        }
        final E2eeGraph.Document document = projection();
        final JSONArray queue = state.getJSONArray("queue");
        for (int index = 0; index < queue.length(); ++index) {
            final JSONObject intent = queue.getJSONObject(index);
            validateIntentEnvelope(intent);
            if (!intent.isNull("assets") || !E2eeReadWindow.materialIsPersonalState(
                    document.data(), intent.getString("actor_profile_id"),
                    intent.getString("action"), intent.getJSONArray("changes"))) return false;
        }
        // A derived attempt must refer to a queued intent, and its derived change must also be
        // personal state.
        final JSONObject attempt = checkpoint.optJSONObject("attempt");
        if (attempt != null && attempt.has("derivation")) {
            E2eeStateReceipts.validateAttempt(attempt);
            JSONObject attempted = null;
            for (int index = 0; index < queue.length(); ++index) {
                if (queue.getJSONObject(index).getString("id").equals(attempt.getString("intent"))) {
                    attempted = queue.getJSONObject(index);
                }
            }
            if (attempted == null) return false;
            final JSONObject derived = E2eeStateReceipts.validate(attempt.getJSONObject("derivation"), attempted);
            if (!E2eeReadWindow.materialIsPersonalState(document.data(),
                    derived.getString("actor_profile_id"), derived.getString("action"),
                    derived.getJSONArray("changes"))) return false;
        }
        return true;
    }

    /**
     * Every public entry point calls this before touching state.
     */
    private void ensureOpen() throws IOException {
        if (closed) throw failure("Die Bibliothek wurde geschlossen. Bitte erneut anmelden.");
    }

    /**
     * Waits for any checkpoint, releases the pin, zeroes the key and clears all caches, all inside
     * a summary change.
     */
    @Override
    public synchronized void close() {
        try (final var ignored = summaryChange()) {
        drainCheckpoint();
        pin.close();
        // Zeroes this instance's key copy; a worker's copy is separate.
        Arrays.fill(key, (byte) 0);
        state = null;
        verified = null;
        readCache = null;
        projected = null;
        projectedState = null;
        projectedRoot = null;
        projectedIntents = Map.of();
        projectedBlocked = Set.of();
        conflictState = null;
        conflictPreview = null;
        conflictRoot = null;
        rebaseState = null;
        rebaseRoot = null;
        readyPin = () -> null;
        beforeStateChange = () -> {};
        closed = true;
        // Pending waiters on readerCheckpoint fail instead of waiting forever.
        readerCheckpoint.completeExceptionally(failure("Die Bibliothek wurde geschlossen."));
        }
    }

    /**
     * Plain IOException for user-facing failures.
     */
    private static IOException failure(final String message) { return new IOException(message); }
    private static IOException conflict() { return new E2eeLibraryData.Conflict(); }
    private static IOException rollback() {
        return failure("Der angebotene Bibliotheksstand ist \u00e4lter als der best\u00e4tigte Stand dieses Ger\u00e4ts.");
    }
    /**
     * Persistence used by this class; save replaces the state, and read and write hold named byte
     * entries such as object:, intent-asset: and image-rebase-before:.
     */
    interface Storage {
        JSONObject load() throws Exception;
        /**
         * loadOwned defaults to load.
         */
        default JSONObject loadOwned() throws Exception { return load(); }
        void save(JSONObject state) throws Exception;
        /** Returns whether the stored state is missing or canonically equal to {@code expected}. */
        default boolean matchesStored(final JSONObject expected) throws Exception {
            final JSONObject current = load();
            return current == null || E2eeJson.sameCanonical(current, expected);
        }
        /**
         * A missing stored state counts as a match, so the first save always succeeds.
         */
        default void saveIfMatches(final JSONObject expected, final JSONObject candidate) throws Exception {
            if (matchesStored(expected)) save(candidate);
            else throw E2eeSync.failure(
                    "Die gespeicherten \u00c4nderungen wurden inzwischen aktualisiert. Bitte die Bibliothek erneut \u00f6ffnen.");
        }
        byte[] read(String id) throws Exception;
        void write(String id, byte[] bytes) throws Exception;
        /**
         * Default lease and pin do nothing.
         */
        default E2eeRetention.Lease protect() throws Exception {
            return E2eeRetention.NO_LEASE;
        }
        default E2eeRetention.Pin reader() throws Exception {
            return E2eeRetention.NO_PIN;
        }
        default void confirmed(final E2eeObjects.Reference root) {}
        /**
         * Without a stored prefix, descendant always walks from its base root.
         */
        default JSONObject historyPrefix() throws Exception {
            return null;
        }
        default void historyPrefix(final JSONObject prefix) throws Exception {}
    }
    /**
     * Effective intent applied plus the resulting document.
     */
    private record Resolution(JSONObject effective, E2eeGraph.Document document) {}
}
