/*
 * Replaces image sources in library and profile JSON replies with opaque URLs under PREFIX. It
 * later serves those URLs only while the permit behind each one still matches the live item or
 * profile. Projection (project, item, profile, extras, issue) records one Permit per URL, keyed by
 * a random id, in an insertion-ordered table with a reverse map for reuse. Reads (validate,
 * prepare, open, the warmup paths) look the permit up again, recheck its binding, fetch the bytes
 * through the catalog, the profile photo store or the projection's assets, and hand them out
 * through a stream that revalidates around every read. permitGeneration is bumped on every permit
 * change or reset, and cached library replies, read-window picture snapshots and image proofs are
 * honoured only while their captured generation still matches. Summary drafts build permits on a
 * private projection-only instance, and publishSummary then swaps them in while this instance's
 * lock is held.
 */
package de.brirolio.app;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.json.JSONObject;

/**
 * Most public state changes and projections synchronize on this instance, and summary publication
 * requires the caller to already hold that monitor. Image proofs additionally lock the sync object
 * for the binding recheck.
 */
final class E2eeImages implements AutoCloseable {
    /**
     * Upper bound, in characters, for a serialized library reply that may be cached, and also for
     * the combined size of all cached responses. A longer body is still returned but is not
     * retained.
     */
    private static final int LIBRARY_REPLY_LIMIT = 2 * 1024 * 1024;
    /**
     * Every issued URL is this prefix plus the permit id, and the read paths accept only PREFIX
     * followed by exactly 64 lowercase hex characters.
     */
    static final String PREFIX = "/api/local/library-image/";
    private final E2eeSync sync;
    private final E2eeDomain domain;
    private final E2eeCatalog catalog;
    private final E2eeImages.Decoder decoder;
    /**
     * When set, image reads take the proof-then-publish path through currentImage. When null, they
     * take the older path that checks permits while holding this instance's lock.
     */
    private E2eeSummaryReads<?> summaryReads;
    /**
     * Optional. While it is null the fast snapshot paths report nothing usable, and every check
     * falls through to the live permit table.
     */
    private E2eeReadWindow readWindow;
    private boolean closed;
    /**
     * The default waiter throws Pending. Without a configured waiter, a guarded stream that has
     * already returned bytes fails with an expired-permit error when control becomes pending.
     */
    private E2eeImages.AwaitControl awaitControl = deadline -> {
        throw new E2eeImages.Pending();
    };
    /**
     * Receives the image path after a load upgrades a cached entry that was available but not
     * validated at the current decoder version.
     */
    private Consumer<String> repaired = path -> {
    };
    private E2eeDisplayCache displayCache;
    private String cacheOwner = "";
    /**
     * With the default 0 days the warmup Access reports inactive, so background cover loading
     * stays off until displayCache supplies a real value.
     */
    private IntSupplier cacheDays = () -> 0;
    private BooleanSupplier warmupAllowed = () -> false;
    /**
     * Number of foreground image loads that are in flight. Each load increments it once and
     * decrements it once through an AtomicBoolean guard, and warmup treats any value above zero as
     * a busy foreground.
     */
    private final AtomicInteger visibleLoads = new AtomicInteger();
    private final E2eeCoverWarmup warmup;
    private E2eeProfileImages.Store photos;
    /**
     * Permit id to Permit, kept in insertion order so the oldest entry is evicted first once the
     * size cap is reached.
     */
    private LinkedHashMap<String, E2eeImages.Permit> permits;
    /**
     * Reverse map from a full Permit value to its id, so projecting the same image for the same
     * binding again returns the same URL instead of issuing a new one.
     */
    private Map<E2eeImages.Permit, String> permitIds;
    /**
     * Volatile because fastPermit, canValidatePrepared and readWindowLoad compare it without
     * holding the lock.
     */
    private volatile long permitGeneration;
    /**
     * Cached projected bodies for the library paths, valid only for the projection document,
     * token, permit generation and catalog metadata version it records.
     */
    private E2eeImages.LibraryReply libraryReply;
    /**
     * Helper that runs fetches for a permit key with the read deadline; close() shuts it down
     * together with the warmup.
     */
    private final E2eeImageLoads loads = new E2eeImageLoads();
    /**
     * The summary counters and sizes below are filled in by summaryDraft and reported by
     * summaryMetrics.
     */
    private final AtomicInteger summaryBuilds = new AtomicInteger();
    private final AtomicInteger summaryOverflows = new AtomicInteger();
    private final AtomicInteger summarySerialized = new AtomicInteger();
    private volatile int summaryCharacters;
    private volatile long summaryEstimatedBytes;
    private volatile int summaryRetainedBytes;
    /**
     * Set only on the throwaway instance built by summaryDraft, so that projecting there never
     * queues cover warmup.
     */
    private boolean projectionOnly;
    /**
     * While true, check() and imageProof throw Pending and the snapshot fast path is disabled.
     */
    private volatile boolean controlPending;

    E2eeImages(E2eeSync sync, E2eeDomain domain, E2eeCatalog catalog, E2eeImages.Decoder decoder) {
        // The warmup reaches back into this instance through the Access bridge. It is active only
        // when warmup is allowed and cacheDays is positive, it is busy while visibleLoads is above
        // zero, and its loads go through warmCover.
        this.warmup = new E2eeCoverWarmup(new E2eeCoverWarmup.Access() {
            @Override
            public boolean active() {
                return E2eeImages.this.warmupAllowed.getAsBoolean()
                        && E2eeImages.this.cacheDays.getAsInt() > 0;
            }

            @Override
            public boolean foregroundBusy() {
                return E2eeImages.this.visibleLoads.get() > 0;
            }

            @Override
            public void cover(String objectKey) throws Exception {
                E2eeImages.this.warmCover(objectKey);
            }

            @Override
            public E2eeCoverWarmup.Result load(String cover) throws Exception {
                return E2eeImages.this.warmCover(cover);
            }

            @Override
            public E2eeCoverWarmup.Result load(String objectKey, boolean manual) throws Exception {
                return E2eeImages.this.warmCover(objectKey, manual);
            }
        });
        // Profile photos are unavailable by default, and the five-argument constructor replaces
        // them.
        this.photos = E2eeProfileImages.unavailable();
        this.permits = new LinkedHashMap<>();
        this.permitIds = new HashMap<>();
        this.sync = sync;
        this.domain = domain;
        this.catalog = catalog;
        this.decoder = decoder;
    }

    /**
     * Sets the window and the waiter together, because guarded streams use this waiter whenever
     * the window reports pending control.
     */
    E2eeImages readWindow(E2eeReadWindow value, E2eeImages.AwaitControl waiter) {
        readWindow = value;
        awaitControl = waiter;
        return this;
    }

    void summaryReads(E2eeSummaryReads<?> value) {
        summaryReads = value;
    }

    /**
     * The returned Change is used as a try-with-resources scope around state mutations. Without
     * summaryReads an unchanged placeholder keeps those scopes valid.
     */
    private E2eeSummaryReads.Change summaryChange() {
        E2eeSummaryReads<?> source = summaryReads;
        if (source == null) {
            return E2eeSummaryReads.unchanged();
        }
        return source.change();
    }

    /**
     * The caller must already hold this instance's monitor, and holdsLock turns a missing lock
     * into an IllegalStateException instead of an unguarded write.
     */
    void summaryControlPending(boolean value) {
        if (!Thread.holdsLock(this)) {
            throw new IllegalStateException("Images publication lock missing");
        }
        controlPending = value;
    }

    /**
     * Drops every permit and the cached reply. The generation bump makes any outstanding snapshot,
     * proof or summary draft fail its generation comparison.
     */
    void summaryRejectProfile() {
        if (!Thread.holdsLock(this)) {
            throw new IllegalStateException("Images publication lock missing");
        }
        libraryReply = null;
        permitGeneration++;
        controlPending = false;
        permits = new LinkedHashMap<>();
        permitIds = new LinkedHashMap<>();
    }

    void clearSummaryWarmup() {
        warmup.clear();
    }

    /**
     * Marks control as pending inside a summary change scope, so checks start throwing Pending
     * until confirmControl runs.
     */
    synchronized void suspendControl() {
        try (var ignored = summaryChange()) {
            controlPending = true;
        }
    }

    /**
     * Clears the pending flag and wakes the warmup so cover jobs held back during the pending
     * period can continue.
     */
    synchronized void confirmControl() {
        try (var ignored = summaryChange()) {
            controlPending = false;
            warmup.wake();
        }
    }

    JSONObject cancelPendingCover(String jobId) throws Exception {
        return Json.object("ok", true, "job", warmup.cancel(jobId));
    }

    /**
     * Builds the picture snapshot for a read window. Each permit for this token is run through the
     * same check as a live read, and for non-avatar poster or backdrop permits any cache ticket
     * that already exists is recorded. A Pending aborts the whole snapshot, while an IOException
     * only leaves that permit out. The result captures the generation and the cache day count so
     * later users can detect staleness.
     */
    synchronized Object readPictures(String token) throws Exception {
        if (readWindow != null) {
            readWindow.check();
        }
        var values = new HashMap<String, E2eeImages.Permit>();
        var tickets = new HashMap<String, E2eeDisplayCache.Ticket>();
        var cacheDay = cacheDays.getAsInt();
        for (var entry : permits.entrySet()) {
            if (!entry.getValue().token.equals(token)) {
                continue;
            }
            try {
                var permit = check(entry.getKey());
                values.put(entry.getKey(), permit);
                if (displayCache != null && !permit.avatar
                        && Set.of("poster", "backdrop").contains(permit.field)) {
                    var ticket = displayCache.existingTicket(cacheOwner,
                            cacheIdentity(subject(permit), permit.field, permit.source),
                            cacheDay);
                    if (ticket != null) {
                        tickets.put(entry.getKey(), ticket);
                    }
                }
            } catch (E2eeImages.Pending pending) {
                throw pending;
            } catch (IOException ignored) {
                // Permits that no longer validate are skipped.
            }
        }
        // Immutable copies, so the snapshot does not change when the live tables do.
        return new E2eeImages.ReadPictures(this, permitGeneration, Map.copyOf(values),
                Map.copyOf(tickets), cacheDay);
    }

    /**
     * Returns a permit only from the current frame's snapshot, and only if no control change is
     * pending and the snapshot was taken by this instance at the current generation. Null tells
     * callers to do a live check.
     */
    private E2eeImages.Permit fastPermit(String key) {
        var frame = readWindow == null ? null : readWindow.current();
        if (frame == null || controlPending || !(frame.pictures instanceof E2eeImages.ReadPictures pictures)
                || pictures.owner != this || pictures.generation != permitGeneration) {
            return null;
        }
        return pictures.permits.get(key);
    }

    boolean validateFast(String path) throws Exception {
        if (readWindow != null) {
            readWindow.check();
        }
        // For example, PREFIX + "ab" fails here because the id must be exactly 64 lowercase hex
        // characters.
        if (!path.matches(PREFIX + "[0-9a-f]{64}")) {
            return false;
        }
        return fastPermit(path.substring(PREFIX.length())) != null;
    }

    /**
     * Same ownership and generation test as fastPermit, but against the frame being prepared. It
     * only requires the prefix and does not consult controlPending.
     */
    boolean canValidatePrepared(String path) {
        var frame = readWindow == null ? null : readWindow.preparingFrame();
        return frame != null && path.startsWith(PREFIX)
                && frame.pictures instanceof E2eeImages.ReadPictures pictures
                && pictures.owner == this && pictures.generation == permitGeneration
                && pictures.permits.containsKey(path.substring(PREFIX.length()));
    }

    /**
     * Checks only snapshot ownership, the presence of a ticket and whether the key was already
     * recorded as a miss, not the generation. The generation and day count are rechecked when the
     * load actually reads the cache.
     */
    boolean canReadPreparedCache(String path) {
        var frame = readWindow == null ? null : readWindow.preparingFrame();
        if (frame == null || !path.startsWith(PREFIX)
                || !(frame.pictures instanceof E2eeImages.ReadPictures pictures)
                || pictures.owner != this) {
            return false;
        }
        var key = path.substring(PREFIX.length());
        return pictures.tickets.containsKey(key) && !frame.cacheMisses.contains(key);
    }

    /**
     * Offers a cache-only load from the read window's snapshot. It returns null whenever the path
     * fails fast validation, the key already missed, there is no ticket, or the snapshot's day
     * count differs from the current one, and the caller then falls back to a normal load.
     */
    E2eeImages.Load readWindowLoad(String path) throws Exception {
        if (!validateFast(path)) {
            return null;
        }
        var frame = readWindow.current();
        var key = path.substring(PREFIX.length());
        if (frame == null || frame.cacheMisses.contains(key)
                || !(frame.pictures instanceof E2eeImages.ReadPictures pictures)) {
            return null;
        }
        var ticket = pictures.tickets.get(key);
        if (ticket == null || pictures.days != cacheDays.getAsInt()) {
            return null;
        }
        return () -> {
            E2eeCatalog.Image cached;
            try {
                // The callback runs inside the cache read and rejects the entry if the frame is no
                // longer active or the generation or day count moved since the snapshot was taken.
                cached = displayCache.readOnlyValidated(ticket, decoder.validationVersion(), () -> {
                    frame.requireScope();
                    if (!frame.active() || pictures.generation != permitGeneration
                            || pictures.days != cacheDays.getAsInt()) {
                        throw new ReadMiss();
                    }
                });
            } catch (IOException problem) {
                frame.requireScope();
                // Recording the miss makes canReadPreparedCache and later readWindowLoad calls
                // skip the cache for this key within the frame, instead of failing again.
                frame.cacheMisses.add(key);
                throw new ReadMiss();
            }
            if (cached == null) {
                frame.cacheMisses.add(key);
                throw new ReadMiss();
            }
            // The foreground count rises only after a cache hit, and the AtomicBoolean makes end
            // of stream and close together decrement it exactly once.
            visibleLoads.incrementAndGet();
            var finished = new AtomicBoolean();
            return guardedImage(key, cached, () -> {
                if (finished.compareAndSet(false, true)) {
                    visibleLoads.decrementAndGet();
                }
            });
        };
    }

    /**
     * Serves warmup status or cancel requests from the read window without taking the instance
     * lock, and cancel uses the window's cancellation frame. Any other action or a mismatched
     * frame, token, owner or generation yields null so the caller can use coverPreload.
     */
    JSONObject readWindowCover(String token, String action, String jobId) throws Exception {
        var frame = readWindow == null ? null
                : action.equals("cancel") ? readWindow.cancellation() : readWindow.current();
        if (frame == null || !frame.token.equals(token)
                || !(frame.pictures instanceof E2eeImages.ReadPictures pictures)
                || pictures.owner != this || pictures.generation != permitGeneration
                || !Set.of("status", "cancel").contains(action)) {
            return null;
        }
        // Scope is required both before and after the warmup call, so a frame that ended while the
        // call was running does not publish its result.
        frame.requireScope();
        var result = Json.object("ok", true, "job",
                action.equals("cancel") ? warmup.cancel(jobId) : warmup.status());
        frame.requireScope();
        return result;
    }

    E2eeImages repaired(Consumer<String> value) {
        repaired = value;
        return this;
    }

    E2eeImages displayCache(E2eeDisplayCache value, String owner,
            java.util.function.IntSupplier days) {
        displayCache = value;
        cacheOwner = owner;
        cacheDays = days;
        return this;
    }

    E2eeImages playbackPriority(PlaybackPriority value) {
        warmup.playbackPriority(value);
        return this;
    }

    E2eeImages warmup(BooleanSupplier allowed) {
        warmupAllowed = allowed;
        return this;
    }

    void wakeWarmup() {
        warmup.wake();
    }

    void pauseWarmup() {
        warmup.pause();
    }

    /**
     * Checks the token first, even for status and cancel. A start request projects every library
     * item, which issues or reuses its permits, and queues each resulting poster URL as one warmup
     * job.
     */
    synchronized JSONObject coverPreload(String token, String action, String jobId)
            throws Exception {
        if (closed) {
            throw new IOException("Bildzugriff geschlossen.");
        }
        domain.require(token, false);
        if (action.equals("status")) {
            return Json.object("ok", true, "job", warmup.status());
        }
        if (action.equals("cancel")) {
            return Json.object("ok", true, "job", warmup.cancel(jobId));
        }
        var urls = new ArrayList<String>();
        var items = domain.library(token, null, true);
        for (var index = 0; index < items.length(); index++) {
            var entry = items.getJSONObject(index);
            item(entry, token);
            var poster = entry.optString("poster");
            if (poster.startsWith(PREFIX)) {
                urls.add(poster);
            }
        }
        return Json.object("ok", true, "job", warmup.start(urls));
    }

    E2eeImages(E2eeSync sync, E2eeDomain domain, E2eeCatalog catalog) {
        // Uses the format's signature detection as the decoder, so the default prepare only checks
        // that the sniffed type matches the declared one.
        this(sync, domain, catalog, E2eeImageFormat::signature);
    }

    E2eeImages(E2eeSync sync, E2eeDomain domain, E2eeCatalog catalog, E2eeImages.Decoder decoder,
            E2eeProfileImages.Store photos) {
        this(sync, domain, catalog, decoder);
        this.photos = photos;
    }

    /**
     * Avatar permits are bound to the profile row and all other permits to the visible library
     * item row.
     */
    private E2eeLibraryData.Row subject(E2eeImages.Permit permit) throws Exception {
        return permit.avatar
                ? domain.imageProfile(permit.token, permit.subject)
                : domain.visibleItem(permit.token, permit.subject);
    }

    /**
     * The string stored in a permit and compared again at read time. For avatars it is the
     * avatar_image value; for items it is kind, tmdb_id, matched and metadata joined by newlines,
     * so a change to any of them invalidates the permit.
     */
    private static String binding(E2eeLibraryData.Row subject, boolean avatar) {
        return avatar ? subject.get("avatar_image")
                : subject.get("kind") + "\n" + subject.get("tmdb_id") + "\n"
                + subject.get("matched") + "\n" + subject.get("metadata");
    }

    /**
     * Display cache key. With a source it is the field and source, for example "poster\n/a.jpg".
     * Without one it is the field plus the canonical form of five catalog_ref members, so items
     * sharing a catalog reference share a cache entry. Metadata without catalog_ref is rejected as
     * invalid.
     */
    private static String cacheIdentity(E2eeLibraryData.Row subject, String field, String source)
            throws IOException {
        if (!source.isEmpty()) {
            return field + "\n" + source;
        }
        var metadata = E2eeJson.object(subject.get("metadata"), 67108864);
        var reference = metadata.optJSONObject("catalog_ref");
        if (reference == null) {
            throw E2eeJson.invalid();
        }
        return field + "\n" + E2eeJson.canonical(Json.object(
                "provider", reference.opt("provider"),
                "media_type", reference.opt("media_type"),
                "provider_id", reference.opt("provider_id"),
                "language", reference.opt("language"),
                "revision", reference.opt("revision")));
    }

    private String issue(String token, String subjectId, boolean avatar, String field,
            String source) throws Exception {
        return issue(token, subjectId, avatar, field, source, Map.of());
    }

    /**
     * The draft, with an empty binding, only serves to load the subject. The lookup key then
     * carries the current binding, so an edited item gets a new URL while an unchanged one reuses
     * its id. A null token is stored as empty, which requireImageToken accepts for any token.
     */
    private String issue(String token, String subjectId, boolean avatar, String field,
            String source, Map<String, String> related) throws Exception {
        var draft = new E2eeImages.Permit(token == null ? "" : token, subjectId, avatar,
                field, source, "", related);
        var current = binding(subject(draft), avatar);
        var identity = permitIds.get(new E2eeImages.Permit(draft.token, subjectId, avatar,
                field, source, current, Map.copyOf(related)));
        if (identity != null) {
            return PREFIX + identity;
        }
        try (var ignored = summaryChange()) {
            // A new id comes from two E2eeObjects.id() values joined together and must match the
            // 64-hex pattern that the read paths require.
            var value = E2eeObjects.id() + E2eeObjects.id();
            // Each newly issued permit bumps the generation, which also stops projectLibraryRead
            // from reusing a reply built before this permit existed.
            permitGeneration++;
            permits.put(value, new E2eeImages.Permit(draft.token, subjectId, avatar, field, source,
                    current, Map.copyOf(related)));
            permitIds.put(new E2eeImages.Permit(draft.token, subjectId, avatar, field, source,
                    current, Map.copyOf(related)), value);
            // Eviction keeps at most 16384 permits: inserting the 16385th removes the oldest id
            // and its reverse entry, and that URL then reads as expired.
            while (permits.size() > 16384) {
                var first = permits.keySet().iterator().next();
                permitIds.remove(permits.remove(first));
            }
            return PREFIX + value;
        }
    }

    /**
     * Rewrites one library entry in place. poster and backdrop become permit URLs when the entry
     * has a source or the item has a catalog_ref. poster_identity is a digest of the cache
     * identity, or empty when there is no poster. catalog_pending is true when a catalog_ref
     * exists but the catalog returns no metadata for it.
     */
    private void item(JSONObject entry, String token) throws Exception {
        var id = entry.getString("id");
        var subject = domain.visibleItem(token, id);
        // A missing metadata value is treated as an empty object, so an item without metadata
        // simply has no catalog reference.
        var metadata = E2eeJson.object(subject.get("metadata") == null ? "{}" : subject.get("metadata"), 67108864);
        var hasCatalog = metadata.optJSONObject("catalog_ref") != null;
        entry.put("catalog_pending", hasCatalog && catalog.metadata(metadata.getJSONObject("catalog_ref")).length() == 0);
        for (var field : List.of("poster", "backdrop")) {
            var source = entry.optString(field, "");
            // A backdrop with no source and no catalog reference is left as it is, and only the
            // poster gets an empty identity in that case.
            if (!source.isEmpty() || hasCatalog) {
                entry.put(field, issue(token, id, false, field, source));
                if (field.equals("poster")) {
                    entry.put("poster_identity", E2eeLocalStore.digest(
                            cacheIdentity(subject, field, source).getBytes(StandardCharsets.UTF_8)));
                }
            } else if (field.equals("poster")) {
                entry.put("poster_identity", "");
            }
        }
        var cast = entry.optJSONArray("cast");
        if (cast == null) {
            return;
        }
        // Cast entries that are not objects, or that have an empty photo, are skipped, and each
        // remaining photo gets its own permit with field "photo".
        for (var index = 0; index < cast.length(); index++) {
            var member = cast.optJSONObject(index);
            var source = member == null ? "" : member.optString("photo", "");
            if (!source.isEmpty()) {
                member.put("photo", issue(token, id, false, "photo", source));
            }
        }
    }

    /**
     * Only a present, non-null and non-empty avatar_image is rewritten, to an avatar permit bound
     * to the profile's id.
     */
    private void profile(JSONObject value, String token) throws Exception {
        if (value != null && !value.isNull("avatar_image")
                && !value.optString("avatar_image").isEmpty()) {
            value.put("avatar_image", issue(token, value.getString("id"), true,
                    "avatar", value.getString("avatar_image")));
        }
    }

    /**
     * The two library paths cache their projected bodies. Any other path is projected each time
     * through projectRead.
     */
    synchronized JSONObject projectLibraryRead(String path, Callable<JSONObject> produce,
            String token) throws Exception {
        if (closed) {
            throw new IOException("Bildzugriff geschlossen.");
        }
        if (!Set.of("/api/library", "/api/library?summary=1").contains(path)) {
            return projectRead(produce, token);
        }
        // Inside the domain read, a cached body is reused only for the same projection document,
        // checked by identity, and for the same token, permit generation and catalog metadata
        // version.
        return domain.read(token, false, (snapshot, adopted) -> {
            var source = sync.projection();
            // Without a catalog, before is -1, which disables reuse and storage.
            var before = catalog == null ? -1L : catalog.metadataVersion();
            var cached = before >= 0 && libraryReply != null
                    && libraryReply.source.get() == source
                    && libraryReply.token.equals(token)
                    && libraryReply.permits == permitGeneration
                    && libraryReply.catalog == before;
            // The copy is returned so callers cannot alter the stored body, and covers are still
            // queued on a cache hit.
            if (cached && libraryReply.responses.containsKey(path)) {
                var cachedBody = libraryReply.responses.get(path).copy();
                queueCovers(cachedBody);
                return cachedBody;
            }
            var body = project(produce.call(), token);
            var after = catalog == null ? -1L : catalog.metadataVersion();
            // If the catalog metadata changed while projecting, the body may mix versions, so it
            // is returned but the cache is dropped.
            if (before < 0 || before != after) {
                libraryReply = null;
                return body;
            }
            var serialized = body.toString();
            Map<String, E2eeReplyView> responses = new LinkedHashMap<>();
            // The other path's stored response is kept only if projecting issued no new permits.
            // If new permits were issued, only this path is stored, under the new generation.
            if (cached && libraryReply.permits == permitGeneration) {
                responses.putAll(libraryReply.responses);
            }
            // A body over the character limit is not turned into a view, and the whole cache is
            // dropped.
            var representation = serialized.length() <= LIBRARY_REPLY_LIMIT
                    ? E2eeReplyView.snapshotParsed(body, serialized.length(),
                    8388608)
                    : null;
            if (representation == null) {
                libraryReply = null;
                return body;
            }
            var characters = representation.characters;
            var bytes = representation.estimatedBytes;
            for (var response : responses.entrySet()) {
                if (!response.getKey().equals(path)) {
                    characters += response.getValue().characters;
                    bytes += response.getValue().estimatedBytes;
                }
            }
            // When this response plus the others exceeds LIBRARY_REPLY_LIMIT characters or 8388608
            // estimated bytes, only this path is kept.
            if (characters > LIBRARY_REPLY_LIMIT
                    || bytes > 8388608) {
                responses.clear();
            }
            responses.put(path, representation);
            libraryReply = new E2eeImages.LibraryReply(new WeakReference<>(source),
                    token, permitGeneration, before, Map.copyOf(responses));
            return body;
        });
    }

    /**
     * Reports counters and the most recent sizes recorded by summaryDraft builds.
     */
    JSONObject summaryMetrics() {
        return Json.object(
                "builds", summaryBuilds.get(),
                "overflows", summaryOverflows.get(),
                "characters", summaryCharacters,
                "estimated_bytes", summaryEstimatedBytes,
                "serialized", summarySerialized.get(),
                "retained_bytes", summaryRetainedBytes);
    }

    /**
     * Thrown when a summary fits neither as a parsed view nor as a serialized view within the byte
     * budget.
     */
    static final class SummaryTooLarge extends IOException {
        SummaryTooLarge() {
            super("Summary exceeds existing reply-cache budget");
        }
    }

    /**
     * Carries permit tables built off the lock, together with the generation they were copied
     * from. publishSummary consumes them once by setting the tables to null.
     */
    static final class SummaryDraft {
        private final E2eeImages owner;
        private final long beforeGeneration;
        private final long afterGeneration;
        private final E2eeReplyView view;
        private final E2eeImages.LibraryReply cache;
        private LinkedHashMap<String, E2eeImages.Permit> permits;
        private Map<E2eeImages.Permit, String> permitIds;

        private SummaryDraft(
                E2eeImages owner,
                long beforeGeneration,
                long afterGeneration,
                E2eeReplyView view,
                E2eeImages.LibraryReply cache,
                LinkedHashMap<String, E2eeImages.Permit> permits,
                Map<E2eeImages.Permit, String> permitIds) {
            this.owner = owner;
            this.beforeGeneration = beforeGeneration;
            this.afterGeneration = afterGeneration;
            this.view = view;
            this.cache = cache;
            this.permits = permits;
            this.permitIds = permitIds;
        }
    }

    /**
     * Builds the summary reply without holding this instance's lock for the projection. Permit
     * tables are copied under the lock onto a projection-only instance, projection runs on that
     * copy against the snapshot's domain, and the catalog version is compared before and after.
     * The result is a draft for publishSummary, which rejects it if the live generation moved
     * meanwhile.
     */
    SummaryDraft summaryDraft(
            E2eeDomain.SummarySnapshot snapshot,
            String token,
            E2eeLibraryView.SnapshotCheck cancellation) throws Exception {
        var before = catalog.metadataVersion();
        var draft = new E2eeImages(null, snapshot.domain(), catalog, decoder, photos);
        draft.projectionOnly = true;
        try {
            long sourceGeneration;
            E2eeImages.LibraryReply template;
            // Closed, pending control and cancellation are all checked in the same locked section
            // that copies the tables, so the copy reflects one consistent state.
            synchronized (this) {
                if (closed) {
                    throw new IOException("Bildzugriff geschlossen.");
                }
                if (controlPending) {
                    throw new E2eeImages.Pending();
                }
                cancellation.check();
                sourceGeneration = permitGeneration;
                template = libraryReply;
                draft.permits.putAll(permits);
                draft.permitIds.putAll(permitIds);
                draft.permitGeneration = sourceGeneration;
            }
            // Reuse needs the same conditions as projectLibraryRead: the same projection document
            // by identity, and the same token, generation and catalog version.
            var reusable = before >= 0 && template != null
                    && template.source().get() == snapshot.source()
                    && template.token().equals(token)
                    && template.permits() == sourceGeneration
                    && template.catalog() == before;
            var summaryKey = "/api/library?summary=1";
            var view = reusable ? template.responses().get(summaryKey) : null;
            if (view == null) {
                summaryBuilds.incrementAndGet();
                JSONObject body;
                try (var catalogRead = catalog.readScope()) {
                    body = draft.project(new E2eeFacade(snapshot.domain(),
                            () -> token, catalog).call(summaryKey, "GET", null, token), token);
                }
                cancellation.check();
                // Metadata changing during the build means the body may be inconsistent, so the
                // draft is abandoned with Changed.
                if (before != catalog.metadataVersion()) {
                    throw new E2eeSummaryReads.Changed();
                }
                var serialized = body.toString();
                summaryCharacters = serialized.length();
                summaryEstimatedBytes = E2eeReplyView.estimateBytes(body);
                // A parsed view is kept only when the body is within both limits; otherwise the
                // serialized form is tried, and failing that the summary overflows.
                if (serialized.length() <= LIBRARY_REPLY_LIMIT
                        && summaryEstimatedBytes <= 8388608L) {
                    view = E2eeReplyView.snapshotParsed(body, serialized.length(),
                            8388608);
                }
                if (view == null) {
                    view = E2eeReplyView.serialized(serialized,
                            8388608);
                    if (view == null) {
                        summaryOverflows.incrementAndGet();
                        throw new SummaryTooLarge();
                    }
                    summarySerialized.incrementAndGet();
                }
                summaryRetainedBytes = view.estimatedBytes;
            }
            cancellation.check();
            var responses = new LinkedHashMap<String, E2eeReplyView>();
            if (reusable) {
                responses.putAll(template.responses());
            }
            responses.remove(summaryKey);
            var characters = view.characters;
            var bytes = view.estimatedBytes;
            for (var response : responses.values()) {
                characters += response.characters;
                bytes += response.estimatedBytes;
            }
            // At most one other cached response survives beside the summary, and none survives if
            // the combined size exceeds the character or byte budget.
            if (responses.size() >= 2 || characters > LIBRARY_REPLY_LIMIT
                    || bytes > 8388608) {
                responses.clear();
            }
            responses.put(summaryKey, view);
            // Caching needs a known catalog version and a summary view within the character limit;
            // otherwise the published draft clears the cache.
            var cache = before >= 0 && view.characters <= LIBRARY_REPLY_LIMIT
                    ? new E2eeImages.LibraryReply(new WeakReference<>(snapshot.source()), token,
                    draft.permitGeneration, before, Map.copyOf(responses))
                    : null;
            var result = new SummaryDraft(this, sourceGeneration, draft.permitGeneration,
                    view, cache, draft.permits, draft.permitIds);
            // Fresh maps are put on the draft instance so that close() in the finally block clears
            // those maps and not the tables handed to the SummaryDraft.
            draft.permits = new LinkedHashMap<>();
            draft.permitIds = new HashMap<>();
            return result;
        } finally {
            draft.close();
        }
    }

    /**
     * The caller must hold this monitor. A draft from another instance, a closed or pending state,
     * a generation that moved since the copy, or a draft already published all raise Changed.
     * Nulling the tables afterwards makes a second publish fail.
     */
    E2eeReplyView publishSummary(SummaryDraft value) throws Exception {
        if (!Thread.holdsLock(this)) {
            throw new IllegalStateException("Images publication lock missing");
        }
        if (value.owner != this || closed || controlPending
                || permitGeneration != value.beforeGeneration
                || value.permits == null) {
            throw new E2eeSummaryReads.Changed();
        }
        permits = value.permits;
        permitIds = value.permitIds;
        permitGeneration = value.afterGeneration;
        libraryReply = value.cache;
        value.permits = null;
        value.permitIds = null;
        return value.view;
    }

    void queueSummaryCovers(JSONObject body) throws Exception {
        queueCovers(body);
    }

    /**
     * Collects only poster URLs that carry the prefix. Projection-only instances collect but never
     * enqueue them.
     */
    private void queueCovers(JSONObject body) throws Exception {
        var items = body.optJSONArray("items");
        if (items != null) {
            var urls = new ArrayList<String>();
            for (int index = 0; index < items.length(); index++) {
                var poster = items.getJSONObject(index).optString("poster");
                if (poster.startsWith(PREFIX)) {
                    urls.add(poster);
                }
            }
            if (!projectionOnly) {
                warmup.add(urls);
            }
        }
    }

    synchronized JSONObject projectRead(Callable<JSONObject> produce, String token)
            throws Exception {
        if (closed) {
            throw new IOException("Bildzugriff geschlossen.");
        }
        // Projection runs inside the domain read for this token, so the permits it issues are
        // bound to rows from that read.
        return domain.read(token, false, (snapshot, adopted) -> project(produce.call(), token));
    }

    /**
     * Re-parsing through toString, limited to 67108864 by E2eeJson.object, works on a copy, so the
     * caller's object is not rewritten. An extras reply is recognised by item_id and source
     * together with images or cast_index.
     */
    synchronized JSONObject project(JSONObject value, String token) throws Exception {
        if (closed) {
            throw new IOException("Bildzugriff geschlossen.");
        }
        var body = E2eeJson.object(value.toString(), 67108864);
        if (body.has("item_id") && body.has("source")
                && (body.has("images") || body.has("cast_index"))) {
            return extras(body, token);
        }
        var items = body.optJSONArray("items");
        if (items != null) {
            var urls = new ArrayList<String>();
            for (int index = 0; index < items.length(); index++) {
                var entry = items.getJSONObject(index);
                item(entry, token);
                var poster = entry.optString("poster");
                if (poster.startsWith(PREFIX)) {
                    urls.add(poster);
                }
            }
            if (!projectionOnly) {
                warmup.add(urls);
            }
        }
        if (body.optJSONObject("item") != null) {
            item(body.getJSONObject("item"), token);
        }
        profile(body.optJSONObject("profile"), token);
        var profiles = body.optJSONArray("profiles");
        if (profiles != null) {
            for (int index = 0; index < profiles.length(); index++) {
                profile(profiles.getJSONObject(index), token);
            }
        }
        return body;
    }

    /**
     * The item must be visible to the token, and reading it is done only for that check. Each
     * image path gets two permits, w500 for the thumbnail and w1280 for the full URL. Posters of
     * linked entries also bind every linked library item, so a change to any of them invalidates
     * the poster URL.
     */
    private JSONObject extras(JSONObject body, String token) throws Exception {
        var subject = body.getString("item_id");
        domain.visibleItem(token, subject);
        var images = body.optJSONArray("images");
        if (images != null) {
            for (int index = 0; index < images.length(); index++) {
                var item = images.getJSONObject(index);
                var source = item.getString("path");
                item.put("thumbnail", issue(token, subject, false, "extra:w500", source));
                item.put("url", issue(token, subject, false, "extra:w1280", source));
            }
        }
        var items = body.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                var item = items.getJSONObject(index);
                var poster = item.optString("poster", "");
                if (poster.isEmpty()) {
                    continue;
                }
                Map<String, String> related = new LinkedHashMap<>();
                // library_items is read with getJSONArray, so a poster entry without that array
                // fails the whole projection.
                var identities = item.getJSONArray("library_items");
                for (int linked = 0; linked < identities.length(); linked++) {
                    var id = identities.getJSONObject(linked).getString("id");
                    related.put(id, relatedBinding(domain.visibleItem(token, id)));
                }
                item.put("poster", issue(token, subject, false, "extra:w500", poster, related));
            }
        }
        return body;
    }

    /**
     * Unlike binding, this omits the matched field, so only kind, tmdb_id and metadata of a linked
     * item are compared.
     */
    private static String relatedBinding(E2eeLibraryData.Row related) {
        return related.get("kind") + "\n" + related.get("tmdb_id") + "\n" + related.get("metadata");
    }

    /**
     * Live permit check used by the legacy read path and by readPictures. The steps run in order:
     * window check, pending control, snapshot fast path, then the live table with a fresh binding
     * comparison and every related item.
     */
    private E2eeImages.Permit check(String key) throws Exception {
        if (readWindow != null) {
            readWindow.check();
        }
        if (controlPending) {
            throw new E2eeImages.Pending();
        }
        var fast = fastPermit(key);
        if (fast != null) {
            return fast;
        }
        if (readWindow != null) {
            // Tells the window whether this live read happens without a usable prepared snapshot.
            readWindow.beforeLiveRead(!canValidatePrepared(PREFIX + key));
        }
        var permit = permits.get(key);
        if (closed || permit == null) {
            throw new IOException("Bildfreigabe abgelaufen.");
        }
        if (!Objects.equals(permit.binding, binding(subject(permit), permit.avatar))) {
            throw new IOException("Bildfreigabe geändert.");
        }
        for (var boundItem : permit.related.entrySet()) {
            var current = domain.visibleItem(permit.token, boundItem.getKey());
            if (!boundItem.getValue().equals(relatedBinding(current))) {
                throw new IOException("Bildfreigabe geändert.");
            }
        }
        return permit;
    }

    /**
     * First half of a current-path read. The permit, generation and summary read stamp are
     * captured together under this lock. The binding is then rechecked while holding the sync lock
     * after waiting for the checkpoint.
     */
    private E2eeImages.ImageProof imageProof(String path) throws Exception {
        if (readWindow != null) {
            readWindow.check();
            readWindow.beforeLiveRead(!canValidatePrepared(path));
        }
        if (!path.matches(PREFIX + "[0-9a-f]{64}")) {
            throw E2eeJson.invalid();
        }
        var key = path.substring(PREFIX.length());
        E2eeImages.Permit value;
        long generation;
        long stamp;
        synchronized (this) {
            if (closed) {
                throw new IOException("Bildzugriff geschlossen.");
            }
            if (controlPending) {
                throw new E2eeImages.Pending();
            }
            value = permits.get(key);
            if (value == null) {
                throw new IOException("Bildfreigabe abgelaufen.");
            }
            generation = permitGeneration;
            stamp = summaryReads.stamp();
        }
        E2eeLibraryData.Row subject;
        E2eeGraph.Document document;
        synchronized (sync) {
            sync.awaitCheckpoint(E2eeImageRead.current().deadline);
            subject = subject(value);
            if (!Objects.equals(value.binding, binding(subject, value.avatar))) {
                throw new IOException("Bildfreigabe geändert.");
            }
            for (var related : value.related.entrySet()) {
                if (!related.getValue().equals(relatedBinding(
                        domain.visibleItem(value.token, related.getKey())))) {
                    throw new IOException("Bildfreigabe geändert.");
                }
            }
            // The projection document is captured only for /media/ sources that prepareLoad may
            // resolve through assets: avatars, and items outside /media/images/.
            document = value.source.startsWith("/media/")
                    && (value.avatar || !value.source.startsWith("/media/images/"))
                    ? sync.projection() : null;
        }
        return new E2eeImages.ImageProof(key, value, generation, stamp, subject, document);
    }

    /**
     * Second half of the read. The result is returned only if summaryReads confirms the stamp and
     * the permit, generation and state are unchanged; otherwise Changed makes currentImage try
     * again.
     */
    private <T> T publishImage(E2eeImages.ImageProof proof, T result) throws Exception {
        synchronized (this) {
            return summaryReads.exact(proof.stamp, () -> {
                if (readWindow != null) {
                    readWindow.check();
                }
                if (closed || controlPending || permitGeneration != proof.generation
                        || permits.get(proof.key) != proof.permit) {
                    throw new E2eeSummaryReads.Changed();
                }
                return result;
            });
        }
    }

    /**
     * Retries until the work publishes or the deadline ends it. Pending waits on the deadline and
     * Changed reports to the scope before the next attempt, and each attempt builds a fresh proof.
     */
    private <T> T currentImage(String path, E2eeImages.ImageRead<T> action) throws Exception {
        var scope = E2eeImageRead.current();
        var deadline = scope.deadline;
        while (true) {
            deadline.remaining();
            try {
                var proof = imageProof(path);
                // The read runs outside this lock; publication below rechecks
                // the permit under it.
                var result = action.read(proof);
                deadline.remaining();
                return publishImage(proof, result);
            } catch (E2eeSummaryReads.Pending waiting) {
                waiting.await(deadline);
            } catch (E2eeSummaryReads.Changed ignored) {
                scope.changed(summaryReads);
            }
        }
    }

    /**
     * Permits issued with an empty token accept any token, while all others require an exact
     * match.
     */
    synchronized void requireImageToken(String path, String token) throws IOException {
        var value = path.startsWith(PREFIX)
                ? permits.get(path.substring(PREFIX.length()))
                : null;
        if (closed || value == null
                || (!value.token.isEmpty() && !value.token.equals(token))) {
            throw new IOException("Bildfreigabe abgelaufen.");
        }
    }

    /**
     * The call runs inside an E2eeImageRead scope, so the deadline used by the waits below exists.
     */
    void validate(String path) throws Exception {
        E2eeImageRead.call(() -> {
            validateWithin(path);
            return null;
        });
    }

    /**
     * The snapshot is tried first, then the current or legacy check. A WaitForWrite from the
     * window makes it wait on the deadline and start over.
     */
    private void validateWithin(String path) throws Exception {
        while (true) {
            try {
                if (!validateFast(path)) {
                    if (summaryReads != null) {
                        currentImage(path, proof -> null);
                    } else {
                        synchronized (this) {
                            if (!path.matches(PREFIX + "[0-9a-f]{64}")) {
                                throw E2eeJson.invalid();
                            }
                            check(path.substring(PREFIX.length()));
                        }
                    }
                }
                return;
            } catch (E2eeReadWindow.WaitForWrite waiting) {
                waiting.await(true, E2eeImageRead.current().deadline);
            }
        }
    }

    E2eeImages.Image open(String path) throws Exception {
        return prepare(path).open();
    }

    E2eeImages.Load prepare(String path) throws Exception {
        return prepare(path, false);
    }

    private E2eeCoverWarmup.Result warmCover(String path) throws Exception {
        return warmCover(path, false);
    }

    /**
     * Uses the same split as validation: the current path when summaryReads is set, otherwise the
     * legacy one.
     */
    private E2eeCoverWarmup.Result warmCover(String path, boolean manual) throws Exception {
        if (summaryReads != null) {
            return warmCurrentCover(path, manual);
        }
        return warmLegacyCover(path, manual);
    }

    private E2eeCoverWarmup.Result warmCurrentCover(String path, boolean manual)
            throws Exception {
        return E2eeImageRead.call(() -> warmCurrentCoverWithin(path, manual));
    }

    /**
     * Only non-avatar poster and backdrop permits with a display cache can be warmed. A validated
     * cache hit returns CACHED, and posters are also kept. Otherwise it returns AVAILABLE when not
     * manual and no refresh is due, LIMITED when there is no room, and in the remaining case it
     * reads a warming load to the end so that the load writes the cache.
     */
    private E2eeCoverWarmup.Result warmCurrentCoverWithin(String path, boolean manual)
            throws Exception {
        var proof = currentImage(path, current -> current);
        var permit = proof.permit;
        if (displayCache == null || !Set.of("poster", "backdrop").contains(permit.field)) {
            throw new IOException("Cover nicht verfügbar.");
        }
        var ticket = displayCache.ticket(cacheOwner,
                cacheIdentity(proof.subject, permit.field, permit.source), cacheDays.getAsInt());
        E2eeCatalog.Image cached = null;
        try {
            cached = displayCache.readValidated(ticket, decoder.validationVersion());
        } catch (IOException ignored) {
        }
        if (cached != null) {
            // Warmup does not need the cached bytes, so they are zeroed at once.
            java.util.Arrays.fill(cached.bytes(), (byte) 0);
            validate(path);
            // Cached posters are kept.
            if (permit.field.equals("poster")) {
                displayCache.keepCover(ticket);
            }
            return E2eeCoverWarmup.Result.CACHED;
        }
        validate(path);
        if (!manual && !displayCache.refreshDue(ticket)) {
            return E2eeCoverWarmup.Result.AVAILABLE;
        }
        if (!displayCache.warmupSpace(ticket)) {
            return E2eeCoverWarmup.Result.LIMITED;
        }
        var buffer = new byte[8_192];
        try (var input = prepare(path, true).open().input()) {
            // The content is discarded; reading to the end is what drives prepareLoad's cache
            // write, and cancellation is checked after each chunk.
            while (input.read(buffer) != -1) {
                E2eeCancellation.check();
            }
        } catch (E2eeImages.Pending pending) {
            throw pending;
        } catch (Exception problem) {
            E2eeCancellation.check();
            validate(path);
            // Authorization rejections are rethrown. Other failures fall back to an existing cache
            // entry, whose refresh is deferred by 60, or are rethrown when there is none.
            if (problem instanceof E2eeCatalog.Rejected error && Set.of("unauthorized", "forbidden").contains(error.code)
                    || problem instanceof E2eeWire.Rejected wire
                    && Set.of("unauthorized", "forbidden").contains(wire.code)) {
                throw problem;
            }
            if (displayCache.available(ticket)) {
                displayCache.deferRefresh(ticket, 60);
                return E2eeCoverWarmup.Result.AVAILABLE;
            }
            throw problem;
        } finally {
            java.util.Arrays.fill(buffer, (byte) 0);
        }
        E2eeCancellation.check();
        validate(path);
        // The final result depends on what the load left in the cache: LOADED if validated at the
        // current version, AVAILABLE if some entry exists, otherwise LIMITED.
        return displayCache.validated(ticket, decoder.validationVersion())
                ? E2eeCoverWarmup.Result.LOADED
                : displayCache.available(ticket)
                ? E2eeCoverWarmup.Result.AVAILABLE : E2eeCoverWarmup.Result.LIMITED;
    }

    /**
     * Makes the same decisions as the current path, but the permit check and cache decisions
     * happen under this lock while the streaming happens outside it.
     */
    private E2eeCoverWarmup.Result warmLegacyCover(String path, boolean manual)
            throws Exception {
        final E2eeDisplayCache.Ticket ticket;
        final E2eeImages.Load prepared;
        synchronized (this) {
            E2eeCancellation.check();
            var permit = check(path.substring(PREFIX.length()));
            if (displayCache == null || !Set.of("poster", "backdrop").contains(permit.field)) {
                throw new IOException("Cover nicht verfügbar.");
            }
            ticket = displayCache.ticket(cacheOwner,
                    cacheIdentity(subject(permit), permit.field, permit.source),
                    cacheDays.getAsInt());
            E2eeCatalog.Image cached = null;
            try {
                cached = displayCache.readValidated(ticket,
                        decoder.validationVersion());
            } catch (IOException ignored) {
            }
            if (cached != null) {
                java.util.Arrays.fill(cached.bytes(), (byte) 0);
                if (permit.field.equals("poster")) {
                    displayCache.keepCover(ticket);
                }
                return E2eeCoverWarmup.Result.CACHED;
            }
            if (!manual && !displayCache.refreshDue(ticket)) {
                return E2eeCoverWarmup.Result.AVAILABLE;
            }
            if (!displayCache.warmupSpace(ticket)) {
                return E2eeCoverWarmup.Result.LIMITED;
            }
            prepared = prepare(path, true);
        }
        try (var input = prepared.open().input()) {
            var buffer = new byte[8_192];
            while (input.read(buffer) != -1) {
                E2eeCancellation.check();
            }
            java.util.Arrays.fill(buffer, (byte) 0);
        } catch (E2eeImages.Pending pending) {
            throw pending;
        } catch (Exception problem) {
            E2eeCancellation.check();
            if (problem instanceof E2eeCatalog.Rejected error && Set.of("unauthorized", "forbidden").contains(error.code)
                    || problem instanceof E2eeWire.Rejected wire
                    && Set.of("unauthorized", "forbidden").contains(wire.code)) {
                throw problem;
            }
            if (displayCache.available(ticket)) {
                displayCache.deferRefresh(ticket, 60);
                return E2eeCoverWarmup.Result.AVAILABLE;
            }
            throw problem;
        }
        E2eeCancellation.check();
        return displayCache.validated(ticket, decoder.validationVersion())
                ? E2eeCoverWarmup.Result.LOADED
                : displayCache.available(ticket)
                ? E2eeCoverWarmup.Result.AVAILABLE : E2eeCoverWarmup.Result.LIMITED;
    }

    private E2eeImages.Load prepare(String path, boolean warming) throws Exception {
        return E2eeImageRead.call(() -> prepareWithin(path, warming));
    }

    /**
     * Without summaryReads, the permit check and fetch selection run while holding this lock.
     */
    private E2eeImages.Load prepareWithin(String path, boolean warming) throws Exception {
        if (summaryReads != null) {
            return currentImage(path,
                    proof -> prepareLoad(path, warming, proof));
        }
        synchronized (this) {
            return prepareLoad(path, warming, null);
        }
    }

    /**
     * Chooses how to fetch from the permit. Extras go to the catalog with the size after "extra:",
     * so "extra:w500" asks for "w500". Avatar photo references go to the photo store and item
     * /media/images/ sources to the legacy image call. Other /media/ sources come from projection
     * assets, an empty source from the catalog cover of catalog_ref, and anything else from
     * catalog.binary.
     */
    private E2eeImages.Load prepareLoad(String path, boolean warming,
            E2eeImages.ImageProof proof) throws Exception {
        if (!path.matches(PREFIX + "[0-9a-f]{64}")) {
            throw E2eeJson.invalid();
        }
        var key = path.substring(PREFIX.length());
        var permit = proof == null ? check(key) : proof.permit;
        E2eeImageLoads.Fetch fetch;
        if (permit.field.startsWith("extra:")) {
            fetch = () -> catalog.transientImage(permit.source, permit.field.substring(6));
        } else if (permit.avatar && E2eeProfileImages.reference(permit.source)) {
            fetch = () -> {
                var bytes = photos.get(permit.source);
                return new E2eeCatalog.Image(E2eeImageFormat.signature(bytes), bytes);
            };
        } else if (!permit.avatar && permit.source.startsWith("/media/images/")) {
            fetch = () -> catalog.legacyImage(permit.source);
        } else if (permit.source.startsWith("/media/")) {
            // Avatar sources must start with /media/profiles/. For example,
            // "/media/profiles/a_1.png" gives the name "a_1.png", which matches assets at
            // "profile_images/a_1.png" or under ".storage/households/<household>/".
            var category = permit.avatar ? "profile_image" : "household_image";
            var prefix = permit.avatar ? "/media/profiles/" : "/media/images/";
            if (!permit.source.startsWith(prefix)) {
                throw E2eeJson.invalid();
            }
            var name = permit.source.substring(prefix.length());
            if (!name.matches("[A-Za-z0-9_.-]+")) {
                throw E2eeJson.invalid();
            }
            var legacyPath = (permit.avatar ? "profile_images/" : "images/") + name;
            var graph = proof == null ? sync.projection() : proof.document;
            var currentPath = ".storage/households/" + graph.data().household + "/" + legacyPath;
            E2eeAssets.Asset matched = null;
            for (var asset : graph.assets()) {
                if (!asset.category().equals(category)
                        || !Set.of(legacyPath, currentPath).contains(asset.path())) {
                    continue;
                }
                // Several assets may match both paths, but only if they share one sha256;
                // differing content is rejected as ambiguous.
                if (matched != null && !matched.sha256().equals(asset.sha256())) {
                    throw new IOException("Das Bild ist nicht eindeutig.");
                }
                matched = asset;
            }
            if (matched == null) {
                throw new IOException("Bild nicht verfügbar.");
            }
            var asset = matched;
            fetch = () -> {
                byte[] bytes;
                try (var stream = asset.content().open()) {
                    // Asset content is read with a cap of 20 * 1024 * 1024 bytes, passed to
                    // ApiClient.readBytes.
                    bytes = ApiClient.readBytes(stream, 20 * 1024 * 1024);
                }
                return new E2eeCatalog.Image(E2eeImageFormat.signature(bytes), bytes);
            };
        } else if (permit.source.isEmpty()) {
            var metadata = E2eeJson.object((proof == null ? subject(permit)
                            : proof.subject).get("metadata"),
                    67108864);
            var reference = metadata.getJSONObject("catalog_ref");
            fetch = () -> catalog.cover(reference, permit.field);
        } else {
            fetch = () -> catalog.binary(permit.source);
        }
        // A cache ticket is made only for non-avatar posters and backdrops. If ticket creation
        // fails the load runs uncached.
        E2eeDisplayCache.Ticket ticket = null;
        if (displayCache != null && !permit.avatar
                && Set.of("poster", "backdrop").contains(permit.field)) {
            try {
                ticket = displayCache.ticket(cacheOwner,
                        cacheIdentity(proof == null ? subject(permit) : proof.subject,
                                permit.field, permit.source),
                        cacheDays.getAsInt());
            } catch (IOException ignored) {
            }
        }
        var cacheTicket = ticket;
        var load = fetch;
        // The fetch is deferred until open(). Each open runs in its own read scope, counts as a
        // foreground load unless warming, and validates again before touching cache or network.
        return () -> E2eeImageRead.call(() -> {
            if (!warming) {
                visibleLoads.incrementAndGet();
            }
            var released = new AtomicBoolean(warming);
            Runnable finished = () -> {
                if (released.compareAndSet(false, true)) {
                    visibleLoads.decrementAndGet();
                }
            };
            try {
                validate(path);
                E2eeCatalog.Image opened = null;
                if (cacheTicket != null) {
                    try {
                        // Foreground reads accept any cached copy and queue a warmup when it is
                        // not validated at the current version. Warming reads accept only
                        // validated copies.
                        opened = warming
                                ? displayCache.readValidated(cacheTicket,
                                decoder.validationVersion())
                                : displayCache.read(cacheTicket);
                        if (opened != null && !warming
                                && !displayCache.validated(cacheTicket,
                                decoder.validationVersion())) {
                            warmup.add(List.of(path));
                        }
                    } catch (IOException ignored) {
                    }
                }
                if (opened == null) {
                    // Inside loads.get the permit is validated again and the validated cache is
                    // retried. repairable records that an entry existed but was stale, so a
                    // successful rewrite can be reported.
                    opened = loads.get(key, () -> {
                        validate(path);
                        var repairable = false;
                        if (cacheTicket != null) {
                            try {
                                repairable = displayCache.available(cacheTicket)
                                        && !displayCache.validated(cacheTicket,
                                        decoder.validationVersion());
                                var readyCache = displayCache.readValidated(cacheTicket,
                                        decoder.validationVersion());
                                if (readyCache != null) {
                                    return readyCache;
                                }
                            } catch (IOException ignored) {
                            }
                        }
                        E2eeCatalog.Image revalidation = null;
                        if (cacheTicket != null) {
                            try {
                                // Any cached copy, even a stale one, is passed to catalog.reusing
                                // together with the fetch, and it is zeroed in the finally block.
                                revalidation = displayCache.read(cacheTicket);
                            } catch (IOException ignored) {
                            }
                        }
                        try {
                            var fetched = catalog == null
                                    ? load.run()
                                    : catalog.reusing(revalidation, load);
                            try {
                                // A poster fetched below the current validation
                                // keeps the cached copy instead.
                                if (permit.field.equals("poster")
                                        && revalidation != null
                                        && fetched.validation()
                                        < decoder.validationVersion()) {
                                    validate(path);
                                    if (warming) {
                                        E2eeCancellation.check();
                                    }
                                    displayCache.deferRefresh(cacheTicket, 1800);
                                    java.util.Arrays.fill(fetched.bytes(), (byte) 0);
                                    return new E2eeCatalog.Image(revalidation.mime(),
                                            revalidation.bytes().clone(),
                                            revalidation.fetchedAt(),
                                            revalidation.expiresAt(),
                                            revalidation.validation(), 0, 0);
                                }
                                // Size argument for the decoder: 0 for avatars, 500 for posters
                                // and w500 extras, and 1920 for everything else.
                                var prepared = decoder.prepare(fetched,
                                        permit.avatar ? 0
                                                : permit.field.equals("poster")
                                                || permit.field.equals("extra:w500") ? 500
                                                : 1_920);
                                // Posters record the lower of the decoder's and the fetched
                                // validation version, and every other field records the decoder's
                                // version.
                                var validation = permit.field.equals("poster")
                                        ? Math.min(decoder.validationVersion(),
                                        fetched.validation())
                                        : decoder.validationVersion();
                                validate(path);
                                if (warming) {
                                    E2eeCancellation.check();
                                }
                                if (cacheTicket != null) {
                                    try {
                                        // A result below the current version never replaces an
                                        // existing cached copy, and it defers the next refresh by
                                        // 1800.
                                        if (validation >= decoder.validationVersion()
                                                || revalidation == null) {
                                            displayCache.write(cacheTicket,
                                                    prepared, warming,
                                                    permit.field.equals("poster"), validation);
                                        }
                                        if (validation < decoder.validationVersion()) {
                                            displayCache.deferRefresh(cacheTicket, 1800);
                                        }
                                        if (repairable && displayCache.validated(cacheTicket,
                                                decoder.validationVersion())) {
                                            repaired.accept(path);
                                        }
                                    } catch (IOException ignored) {
                                    }
                                }
                                // A permit revoked during the fetch zeroes the prepared bytes
                                // instead of returning them.
                                try {
                                    validate(path);
                                    return prepared;
                                } catch (Exception rejected) {
                                    java.util.Arrays.fill(prepared.bytes(), (byte) 0);
                                    throw rejected;
                                }
                            } catch (Exception rejected) {
                                // Any failure after the fetch zeroes the fetched bytes before
                                // rethrowing.
                                if (fetched != null) {
                                    java.util.Arrays.fill(fetched.bytes(), (byte) 0);
                                }
                                throw rejected;
                            }
                        } finally {
                            if (revalidation != null) {
                                java.util.Arrays.fill(revalidation.bytes(), (byte) 0);
                            }
                        }
                    }, E2eeImageRead.current().deadline);
                }
                return guardedImage(key, opened, finished);
            } catch (Throwable problem) {
                finished.run();
                throw problem;
            }
        });
    }

    /**
     * Wraps the bytes in a stream that validates once before handing them out and again before and
     * after every read. The finished callback runs when the stream ends or closes, whichever comes
     * first.
     */
    private E2eeImages.Image guardedImage(String key, E2eeCatalog.Image loaded,
            Runnable finished) throws Exception {
        var input = memory(loaded.bytes());
        try {
            validate(PREFIX + key);
        } catch (Exception problem) {
            input.close();
            finished.run();
            throw problem;
        }
        var guarded = new FilterInputStream(input) {
            // A Pending raised before any bytes of this read are returned is thrown to the caller.
            // After a read it waits through the window or awaitControl and retries. Any other
            // failure closes the stream, which zeroes the bytes, and reports the permit as
            // expired.
            private void allowed(boolean returnedBytes) throws IOException {
                while (true) {
                    E2eeImages.Pending pending;
                    try {
                        validate(PREFIX + key);
                        // expiresAt is in seconds and 0 means no expiry; for example, 1700000000
                        // expires once currentTimeMillis reaches 1700000000000.
                        if (loaded.expiresAt() > 0
                                && System.currentTimeMillis() >= loaded.expiresAt() * 1000L) {
                            throw new IOException("Bildfreigabe abgelaufen.");
                        }
                        return;
                    } catch (E2eeImages.Pending problem) {
                        pending = problem;
                    } catch (Exception problem) {
                        close();
                        throw new IOException("Bildfreigabe abgelaufen.", problem);
                    }
                    if (!returnedBytes) {
                        throw pending;
                    }
                    try {
                        if (pending instanceof E2eeReadWindow.WaitForWrite waiting) {
                            waiting.await(true, E2eeImageRead.current().deadline);
                        } else {
                            awaitControl.await(E2eeImageRead.current().deadline);
                        }
                    } catch (Exception problem) {
                        close();
                        throw new IOException("Bildfreigabe abgelaufen.", problem);
                    }
                }
            }

            @Override
            public int read() throws IOException {
                try {
                    return E2eeImageRead.call(() -> {
                        allowed(false);
                        var value = in.read();
                        allowed(true);
                        if (value < 0) {
                            finished.run();
                        }
                        return value;
                    });
                } catch (IOException problem) {
                    throw problem;
                } catch (Exception problem) {
                    throw new IOException(problem);
                }
            }

            @Override
            public int read(byte[] target, int offset, int length) throws IOException {
                try {
                    return E2eeImageRead.call(() -> {
                        allowed(false);
                        var count = in.read(target, offset, length);
                        try {
                            allowed(true);
                        } catch (IOException rejected) {
                            // Bytes already copied into the caller's buffer are zeroed when the
                            // post-read check fails, so a revoked image leaves no partial data
                            // behind.
                            if (count > 0) {
                                java.util.Arrays.fill(target, offset, offset + count, (byte) 0);
                            }
                            throw rejected;
                        }
                        if (count < 0) {
                            finished.run();
                        }
                        return count;
                    });
                } catch (IOException problem) {
                    throw problem;
                } catch (Exception problem) {
                    throw new IOException(problem);
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    finished.run();
                }
            }
        };
        return new E2eeImages.Image(loaded.mime(), guarded, loaded.fetchedAt(),
                loaded.expiresAt(), loaded.validation());
    }

    /**
     * Empties the permit tables and cached reply and stops queued warmup. The generation bump
     * invalidates outstanding snapshots, proofs and drafts.
     */
    synchronized void clear() {
        try (var ignored = summaryChange()) {
            libraryReply = null;
            permitGeneration++;
            controlPending = false;
            warmup.clear();
            permits.clear();
            permitIds.clear();
        }
    }

    /**
     * close() zeroes the backing array, which is the loaded image's own byte array, not a copy.
     */
    private static InputStream memory(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            @Override
            public void close() {
                java.util.Arrays.fill(bytes, (byte) 0);
            }
        };
    }

    @Override
    public synchronized void close() {
        // Clears first and only then marks the instance closed, so the cleared state is what later
        // checks see.
        try (var ignored = summaryChange()) {
            clear();
            closed = true;
            warmup.close();
            loads.close();
        }
    }

    /**
     * Signals that image rights are being rechecked. Callers either wait and retry or pass it up.
     */
    static class Pending extends IOException {
        Pending() {
            super("Die aktuellen Bildrechte werden geprüft.");
        }
    }

    /**
     * Raised when a read-window cache read must be abandoned; the key is then recorded as a miss
     * for that frame.
     */
    static final class ReadMiss extends IOException {
        ReadMiss() {
            super("Die vorherige Bildansicht wird neu geprüft.");
        }
    }

    /**
     * The projection document is held weakly and compared by identity, so the cache does not keep
     * an old document alive.
     */
    private record LibraryReply(WeakReference<E2eeGraph.Document> source, String token, long permits,
                                long catalog, Map<String, E2eeReplyView> responses) {
    }

    private record ReadPictures(E2eeImages owner, long generation,
                                Map<String, Permit> permits, Map<String, E2eeDisplayCache.Ticket> tickets,
                                int days) {
    }

    private record ImageProof(String key, Permit permit, long generation, long stamp,
                              E2eeLibraryData.Row subject, E2eeGraph.Document document) {
    }

    /**
     * Record equality over all fields makes a whole Permit usable as the permitIds key. related is
     * stored as an immutable copy, so later changes to the caller's map cannot alter a stored key.
     */
    private record Permit(String token, String subject, boolean avatar, String field,
                          String source, String binding, Map<String, String> related) {
    }

    interface Load {
        E2eeImages.Image open() throws Exception;
    }

    interface AwaitControl {
        void await(E2eeSummaryReads.Deadline deadline) throws Exception;
    }

    private interface ImageRead<T> {
        T read(E2eeImages.ImageProof proof) throws Exception;
    }

    /**
     * The default validationVersion is 0. The default prepare ignores the size argument and
     * returns the image unchanged after checking that the decoded type equals its declared type.
     */
    interface Decoder {
        String decode(byte[] bytes) throws IOException;

        default int validationVersion() {
            return 0;
        }

        default E2eeCatalog.Image prepare(E2eeCatalog.Image value, int maximum)
                throws IOException {
            var mime = decode(value.bytes());
            if (!mime.equals(value.mime())) {
                throw E2eeJson.invalid();
            }
            return value;
        }
    }

    /**
     * The shorter constructors set fetchedAt, expiresAt and validation to 0, which guarded streams
     * treat as no expiry.
     */
    record Image(String mime, InputStream input, long fetchedAt, long expiresAt, int validation) {
        Image(String mime, InputStream input) {
            this(mime, input, 0, 0);
        }

        Image(String mime, InputStream input, long fetchedAt, long expiresAt) {
            this(mime, input, fetchedAt, expiresAt, 0);
        }
    }
}
