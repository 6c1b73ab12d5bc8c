/*
 * Keeps a persistent index of offline downloads, each keyed by a SHA-256 of household, profile and
 * file id. Queued downloads run one at a time on a single worker thread, which copies an SMB file
 * into a local .part file and renames it to .media when done. The class also manages the covers,
 * offline profile logins and local playback progress that belong to those downloads. The index
 * lives in app.store under "offline:index" and save() rewrites it after state changes; jobs,
 * deleting and the cover maps are guarded by this object's monitor. enqueue() starts
 * DownloadService, whose startQueued() call begins draining the queue, while reconciliation and
 * removal mark jobs deleted so the worker cleans up their files once it lets go of them.
 */
package de.brirolio.app;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineMedia {
    /**
     * Free storage, 64 MiB, that downloads leave untouched. A download refuses to start when its
     * remaining bytes exceed usable space minus this reserve, and it pauses mid-transfer once
     * usable space falls below one 1 MiB buffer plus this reserve.
     */
    static final long RESERVE = 64L * 1024 * 1024;
    /**
     * Cap on jobs in the queued or downloading state, counted across every household and profile;
     * enqueue throws QueueFull once 200 such jobs exist.
     */
    static final int MAX_PENDING = 200;

    /**
     * A distinct IOException subtype, so callers can tell a full queue from other enqueue
     * failures; the message embeds the limit.
     */
    static final class QueueFull extends IOException {
        QueueFull() {
            super("Die Warteschlange ist voll (" + MAX_PENDING + " Downloads). Bitte später die restlichen Folgen hinzufügen.");
        }
    }

    /**
     * Runs drainQueue on one thread, so at most one download transfers at a time and a job's .part
     * file has a single writer.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    // A single thread keeps cover work sequential; map mutation is still
    // synchronized on this object.
    final ExecutorService coverWorker = Executors.newSingleThreadExecutor();
    /**
     * Job key to the time in millis of the last cover fetch started for it; cacheCover reads it to
     * throttle retries and removeCover clears it.
     */
    final Map<String, Long> coverRequests = new ConcurrentHashMap<>();
    /**
     * Job key to the token that started the last cover fetch; a different token bypasses the
     * one-minute throttle in cacheCover.
     */
    final Map<String, String> coverRequestOwners = new HashMap<>();
    // Memory-only covers in LRU order. They are cleared whenever household,
    // generation or token change, so a new owner never sees older entries.
    final LinkedHashMap<String, E2eeCatalog.Image> transientCovers =
            new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Household, generation and token joined by newlines, naming the owner of transientCovers; it
     * starts empty, so the first lookup always takes ownership.
     */
    String transientCoverOwner = "";
    /**
     * Used here only to drop older cover entries of downloads and to retire old cache files.
     */
    final ProtectedImages covers;
    /**
     * Set by startQueued and read without the lock by notifyService from the worker thread, hence
     * volatile.
     */
    volatile DownloadService service;
    final BrirolioApp app;
    /**
     * Insertion-ordered, so drainQueue starts queued jobs in the order they were first added;
     * re-putting an existing key keeps its original position.
     */
    final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * In-memory copies of "offline:progress:<key>" store entries, loaded lazily by
     * localProgress(key) and replaced by rememberProgress and acknowledgeProgress.
     */
    final Map<String, JSONObject> localProgress = new HashMap<>();
    /**
     * Keys of jobs removed while the worker was still processing them; enqueue refuses these keys
     * until the worker's cleanup removes them.
     */
    final Set<String> deleting = new HashSet<>();
    final File directory;
    /**
     * True from the moment startQueued schedules drainQueue until the loop finds no queued job, so
     * a second drain is never scheduled while one is active.
     */
    boolean draining;
    final AtomicBoolean preparingSeason = new AtomicBoolean();

    OfflineMedia(BrirolioApp app) {
        this.app = app;
        covers = new ProtectedImages(app, app.store);
        // Prefers app-specific external storage and falls back to internal storage when
        // getExternalFilesDir returns null.
        File root = app.getExternalFilesDir(null);
        directory = new File(root == null ? app.getFilesDir() : root, "offline");
        directory.mkdirs();
        // Rebuilds the jobs map from the persisted index; entries that are not JSON objects are
        // skipped.
        JSONObject index = Json.parse(app.store.get("offline:index", "{}"));
        index.keys().forEachRemaining(key -> {
            JSONObject record = index.optJSONObject(key);
            if (record == null) return;
            Job job = new Job(key, record);
            // No worker survives a restart, so a job left queued or downloading becomes ready when
            // its .media file exists with the recorded length and paused otherwise. The total > 0
            // test matters because a missing file has length 0: a record with total 0 is paused
            // rather than matched as 0 == 0.
            if (Set.of("queued", "downloading").contains(record.optString("state"))) {
                put(record, "state", record.optLong("total") > 0
                        && complete(job).length() == record.optLong("total")
                        ? "ready" : "paused");
            }
            jobs.put(key, job);
        });
        // Removes older cover entries and deletes expired cover files; a job with a malformed key
        // throws here, and that is ignored so one bad record cannot stop startup.
        for (Job job : jobs.values()) {
            try { protectCover(job); } catch (IOException ignored) {}
        }
        // Delete cover files whose download no longer exists.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Only names of exactly 64 hex digits followed by .cover.jpg or .cover.tmp
                // qualify; the first 64 characters are the owning job key.
                if (name.matches("[0-9a-f]{64}\\.cover\\.(jpg|tmp)")
                        && !jobs.containsKey(name.substring(0, 64))) {
                    try {
                        // Deletes only when the file resolves to a direct child of the offline
                        // directory.
                        if (file.getCanonicalFile().getParentFile()
                                .equals(directory.getCanonicalFile())) {
                            file.delete();
                        }
                    } catch (IOException ignored) {}
                }
            }
        }
        // Persists the states demoted above.
        save();
        // Old cache files are retired on the cover thread, keeping that file work off the caller's
        // thread.
        coverWorker.execute(() -> {
            try {
                covers.retireCacheFiles(app);
            } catch (IOException ignored) {}
        });
    }

    /**
     * Converts the checked JSONException, which org.json raises for example for non-finite
     * numbers, into an unchecked exception so lambdas and callers need no handler.
     */
    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empty string when no household has been stored.
     */
    String household() { return app.store.get("household_id", ""); }

    /**
     * Store key of the offline login for one profile; the household is part of the key, so the
     * same profile id in another household has a separate login.
     */
    String profileKey(String profileId) {
        return "offline:profile:" + household() + ":" + profileId;
    }

    /**
     * Lower-case hex of SHA-256 over the UTF-8 bytes, always 64 characters; any failure becomes
     * unchecked.
     */
    static String digest(String value) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)))
                result.append(String.format(Locale.ROOT, "%02x", b & 255));
            return result.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depends on the current household, so the same profile and file under another household yield
     * a different key. For household h, profile p and file f, the digest is taken over "h\np\nf".
     */
    String key(String profileId, String fileId) {
        return digest(household() + '\n' + profileId + '\n' + fileId);
    }

    File partial(Job job) { return new File(directory, job.key + ".part"); }
    File complete(Job job) { return new File(directory, job.key + ".media"); }
    File cover(Job job) { return new File(directory, job.key + ".cover.jpg"); }
    /**
     * Name under which older cover entries of this job were kept in the protected image store.
     */
    String coverName(Job job) { return "offline/" + job.key; }

    /**
     * Rejects a key that is not 64 hex digits, or whose cover path would leave the offline
     * directory, before touching any file. It then drops both older store entries of this job and
     * deletes the cover file and its temp file once the recorded validity no longer holds.
     */
    void protectCover(Job job) throws IOException {
        if (!job.key.matches("[0-9a-f]{64}")
                || !cover(job).getCanonicalFile().getParentFile()
                        .equals(directory.getCanonicalFile()))
            throw new IOException("Ungültige Coverablage.");
        covers.remove(job.record.optString("household"), coverName(job));
        covers.remove(job.record.optString("household"), coverName(job) + "/unfinished");
        if (!coverValid(job, System.currentTimeMillis())) {
            new AtomicFile(cover(job)).delete();
            new File(directory, job.key + ".cover.tmp").delete();
        }
    }

    /**
     * Times are in seconds. The fetch time must be positive and at most 300 s in the future, and
     * the expiry must be exactly 90 days (7,776,000 s) after the fetch and still in the future.
     * Example: fetched 1,000 and expires 7,777,000 is valid while now < 7,777,000; an expiry of
     * 7,776,999 is never valid.
     */
    static boolean coverValid(Job job, long nowMillis) {
        long fetched = job.record.optLong("cover_fetched_at");
        long expires = job.record.optLong("cover_expires_at");
        long now = nowMillis / 1000;
        return fetched > 0 && fetched <= now + 300
                && expires == fetched + 90L * 24 * 60 * 60 && expires > now;
    }

    /**
     * Snapshot of the cover owner and cache settings, taken once, so a whole list() run checks
     * every cover against the same owner.
     */
    final record CoverScope(String household, long generation, String token, int days,
                            String origin) {}

    /**
     * Captures the current generation, token and image cache retention days for the given
     * household.
     */
    CoverScope coverScope(String household) {
        return new CoverScope(household, app.householdGeneration, app.activeToken,
                app.imageCacheDays(), "https://www.home-media.example");
    }

    E2eeDisplayCache.Ticket coverTicket(String cacheKey) throws IOException {
        return coverTicket(cacheKey, coverScope(household()));
    }

    /**
     * Cover tickets are namespaced by origin plus household, so another household's cache key
     * resolves to a different entry.
     */
    E2eeDisplayCache.Ticket coverTicket(String cacheKey, CoverScope scope) throws IOException {
        return app.displayImages.reference(scope.origin + '\n' + scope.household,
                cacheKey, scope.days);
    }

    synchronized E2eeCatalog.Image transientCover(Job job) {
        return transientCover(job, coverScope(household()));
    }

    /**
     * Looks up the in-memory cover stored under the job's cover_cache_key. When the owner string
     * differs from the last one, every cached image's bytes are zeroed before the map is cleared,
     * so nothing passes to the new owner. The lookup itself refreshes the entry's position in the
     * LRU order.
     */
    synchronized E2eeCatalog.Image transientCover(Job job, CoverScope scope) {
        String owner = scope.household + '\n' + scope.generation + '\n' + scope.token;
        if (!owner.equals(transientCoverOwner)) {
            transientCovers.values().forEach(image -> Arrays.fill(image.bytes(), (byte) 0));
            transientCovers.clear();
            transientCoverOwner = owner;
        }
        String key = job.record.optString("cover_cache_key");
        E2eeCatalog.Image image = transientCovers.get(key);
        // Expired entries are dropped and their bytes cleared.
        if (image != null && image.expiresAt() <= System.currentTimeMillis() / 1000) {
            transientCovers.remove(key);
            Arrays.fill(image.bytes(), (byte) 0);
            return null;
        }
        return image;
    }

    boolean coverReady(Job job) { return coverReady(job, coverScope(household())); }

    /**
     * Checks the in-memory cover first, then the display cache when a cache key is recorded, and
     * only otherwise the older cover file, after protectCover has had a chance to delete it as
     * expired. Any IOException counts as not ready.
     */
    boolean coverReady(Job job, CoverScope scope) {
        try {
            if (transientCover(job, scope) != null) return true;
            String key = job.record.optString("cover_cache_key");
            if (!key.isEmpty()) return app.displayImages.available(coverTicket(key, scope));
            protectCover(job);
            return cover(job).isFile();
        } catch (IOException ignored) { return false; }
    }

    /**
     * Returns null for an unknown job, a job of another household or profile, or a cover that is
     * not ready. An in-memory cover is returned as a clone, so callers cannot change or zero the
     * cached array; older cover files are read with a 20 MiB cap.
     */
    synchronized byte[] coverBytes(String profileId, String fileId) {
        Job job = jobs.get(key(profileId, fileId));
        if (job == null || !owns(job, profileId) || !coverReady(job)) return null;
        E2eeCatalog.Image transient_ = transientCover(job);
        if (transient_ != null) return transient_.bytes().clone();
        try {
            String key = job.record.optString("cover_cache_key");
            if (!key.isEmpty()) {
                E2eeCatalog.Image cached = app.displayImages.read(coverTicket(key));
                return cached == null ? null : cached.bytes();
            }
            try (InputStream in = new AtomicFile(cover(job)).openRead()) {
                return ApiClient.readBytes(in, 20 * 1024 * 1024);
            }
        } catch (IOException failed) {
            return null;
        }
    }

    /**
     * Covers are fetched only for the caller's own downloads.
     */
    synchronized void requestCover(String profileId, String fileId) {
        Job job = jobs.get(key(profileId, fileId));
        if (job != null && owns(job, profileId)) cacheCover(job);
    }

    /**
     * Clears every stored form of the job's cover plus its throttle timestamp, so the next
     * cacheCover call may fetch again without waiting a minute.
     */
    void removeCover(Job job) {
        cover(job).delete();
        new File(directory, job.key + ".cover.tmp").delete();
        covers.remove(job.record.optString("household"), coverName(job));
        job.record.remove("cover_cache_key");
        coverRequests.remove(job.key);
    }

    /**
     * Copies only the display fields present in item, so absent ones keep their old values.
     * display_version 2 is the marker list() uses to skip re-migrating the entry.
     */
    static void displayInfo(JSONObject info, JSONObject item) {
        for (String key : List.of(
                "poster", "poster_identity", "overview", "type", "year")) {
            if (item.has(key)) put(info, key, item.opt(key));
        }
        put(info, "item_title", item.optString("title"));
        put(info, "item_id", item.optString("id"));
        put(info, "display_version", 2);
    }

    /**
     * Snapshots the owner (household, profile, token, generation) on the calling thread. The cover
     * thread then rechecks ownership through coverOwner after each blocking step, so a household,
     * profile or token change, or removal of the job, abandons the result.
     */
    void cacheCover(Job job) {
        JSONObject info = job.record.optJSONObject("info");
        String household = job.record.optString("household");
        String profileId = job.record.optString("profile_id");
        String token = app.activeToken;
        long generation = app.householdGeneration;
        // Also discards an expired cover file.
        try { protectCover(job); } catch (IOException failed) { return; }
        long now = System.currentTimeMillis();
        // Only the active owner fetches covers, and the same token retries at
        // most once a minute.
        if (info == null || !household.equals(household()) || !profileId.equals(app.activeProfile)
                || token.isEmpty() || app.offlineSession
                || coverReady(job) && !job.record.optString("cover_cache_key").isEmpty()
                || token.equals(coverRequestOwners.get(job.key))
                        && now - coverRequests.getOrDefault(job.key, 0L) < 60_000) return;
        // Recorded before the task runs, so repeated calls are throttled while a fetch is still in
        // flight.
        coverRequests.put(job.key, now);
        coverRequestOwners.put(job.key, token);
        coverWorker.execute(() -> {
            byte[] bytes = null;
            try {
                if (!coverOwner(job, household, profileId, token, generation)) return;
                String poster;
                String posterIdentity;
                String itemId;
                // Reads info under the lock because reconcileLibrary and list() modify the same
                // JSONObject on other threads.
                synchronized (this) {
                    JSONObject current = job.record.optJSONObject("info");
                    poster = current.optString("poster");
                    posterIdentity = current.optString("poster_identity");
                    itemId = current.optString("item_id");
                }
                // Without a usable stored reference the current item details
                // are fetched.
                boolean refreshReference = !itemId.isEmpty() && (posterIdentity.isEmpty()
                        || !poster.startsWith("/api/local/library-image/")
                        || !app.encrypted.imagePermit(poster));
                if (refreshReference) {
                    // The item id is URL-encoded; a response without an "item" object throws and
                    // the task ends silently.
                    JSONObject detail = app.api.get("/api/library/item?item_id="
                            + URLEncoder.encode(itemId, "UTF-8"), token).getJSONObject("item");
                    // Ignore a response for another item or a change of owner.
                    if (!itemId.equals(detail.optString("id")) || !coverOwner(job, household,
                            profileId, token, generation)) return;
                    poster = detail.optString("poster");
                    posterIdentity = detail.optString("poster_identity");
                    synchronized (this) {
                        if (!coverOwner(job, household, profileId, token, generation)) return;
                        // Update every download of this item for the same profile.
                        for (Job queued : jobs.values()) {
                            if (household.equals(queued.record.optString("household"))
                                    && profileId.equals(queued.record
                                            .optString("profile_id"))) {
                                JSONObject queuedInfo =
                                        queued.record.optJSONObject("info");
                                if (queuedInfo != null
                                        && itemId.equals(queuedInfo.optString("item_id"))) {
                                    put(queuedInfo, "poster", poster);
                                    put(queuedInfo, "poster_identity", posterIdentity);
                                }
                            }
                        }
                        // Persists the updated posters before the image is fetched, so a failed
                        // fetch still keeps the new reference.
                        save();
                    }
                }
                // Only known image paths are fetched.
                if (!poster.matches("/media/images/[A-Za-z0-9_.%-]+")
                        && !poster.startsWith("/api/local/library-image/")
                        && !poster.matches("/api/catalog/v1/images/[0-9a-f]{64}")) return;
                String finalPoster = poster;
                // The encrypted store supplies the image and calls the loader only when it needs
                // the public image; the loader refuses in an offline session.
                E2eeImages.Image envelope = app.encrypted.image(
                        finalPoster, () -> {
                            if (app.offlineSession) throw new IOException("Offline");
                            return E2eeCatalog.publicImage(
                                    app.api::connect, finalPoster);
                        });
                // Metadata is captured before the stream is consumed, so the checks and the stored
                // record use the same values.
                String validatedMime = envelope.mime();
                long validatedFetchedAt = envelope.fetchedAt();
                long validatedExpiresAt = envelope.expiresAt();
                try (InputStream in = envelope.input()) {
                    // Only covers with the regular 90-day validity are kept.
                    if (validatedFetchedAt <= 0
                            || validatedExpiresAt != validatedFetchedAt + 90L * 24 * 60 * 60
                            || validatedExpiresAt <= System.currentTimeMillis() / 1000) return;
                    bytes = ApiClient.readBytes(in, 20 * 1024 * 1024);
                }
                synchronized (this) {
                    // Final ownership check under the lock before any shared state is changed.
                    if (!coverOwner(job, household, profileId, token, generation)
                            || !poster.equals(info.optString("poster"))) return;
                    // A poster without identity gets one derived from its path,
                    // and a prepared display version is written for it.
                    if (posterIdentity.isEmpty()) {
                        E2eeDisplayCache.Ticket identityTicket = app.displayImages.ticket(
                                "https://www.home-media.example" + '\n' + household,
                                "legacy-poster\n" + poster, app.imageCacheDays());
                        posterIdentity = identityTicket.key();
                        E2eeCatalog.Image optimized = E2eeImageFormat.nativeDecoder()
                                .prepare(new E2eeCatalog.Image(validatedMime, bytes,
                                        validatedFetchedAt, validatedExpiresAt,
                                        envelope.validation(), 0, 0), 500);
                        try {
                            app.displayImages.write(identityTicket, optimized, false,
                                    true, Math.min(envelope.validation(),
                                            E2eeImageFormat.nativeDecoder()
                                                    .validationVersion()));
                        } finally {
                            Arrays.fill(optimized.bytes(), (byte) 0);
                        }
                    }
                    // Without an image cache at most 24 covers are kept in memory.
                    if (app.imageCacheDays() == 0) {
                        transientCover(job);
                        E2eeCatalog.Image replaced = transientCovers.put(
                                posterIdentity, new E2eeCatalog.Image(
                                        validatedMime, bytes.clone(), validatedFetchedAt,
                                        validatedExpiresAt));
                        if (replaced != null) Arrays.fill(replaced.bytes(), (byte) 0);
                        while (transientCovers.size() > 24) {
                            String evictedKey = transientCovers.keySet()
                                    .iterator().next();
                            Arrays.fill(transientCovers.remove(evictedKey).bytes(),
                                    (byte) 0);
                        }
                    }
                    // With a disk cache, the key is recorded only once the ticket is actually
                    // available; otherwise the job stays without a key and the throttle entry
                    // remains, so the same token retries after a minute.
                    if (app.imageCacheDays() != 0
                            && !app.displayImages.available(coverTicket(posterIdentity))) return;
                    // Once a cache key is recorded, the older cover file is no longer needed and
                    // the throttle is cleared.
                    put(job.record, "cover_cache_key", posterIdentity);
                    put(job.record, "cover_fetched_at", validatedFetchedAt);
                    put(job.record, "cover_expires_at", validatedExpiresAt);
                    new AtomicFile(cover(job)).delete();
                    coverRequests.remove(job.key);
                    save();
                }
            } catch (Exception ignored) {
            } finally {
                // The fetched plain bytes are zeroed on every exit path.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        });
    }

    /**
     * jobs.get(job.key) == job fails both for a removed job and for one replaced by a re-enqueue,
     * which installs a new Job object under the same key.
     */
    synchronized boolean coverOwner(Job job, String household, String profileId,
                                    String token, long generation) {
        return !job.deleted && generation == app.householdGeneration
                && !app.householdChanging && household.equals(household())
                && profileId.equals(app.activeProfile) && token.equals(app.activeToken)
                && !app.offlineSession && jobs.get(job.key) == job;
    }

    /**
     * Serializes the whole index on each call, so cost grows with the number of downloads.
     */
    synchronized void save() {
        JSONObject result = new JSONObject();
        jobs.forEach((key, job) -> put(result, key, job.record));
        app.store.put("offline:index", result.toString());
    }

    /**
     * PBKDF2 with HMAC-SHA256, 120,000 iterations and a 256-bit output, Base64-encoded (32 bytes,
     * 44 characters), over a fixed prefix plus the PIN. An empty PIN is hashed too, so profiles
     * without a PIN still get a verifier. The password copy in the key spec is cleared in finally.
     */
    static String pinHash(String pin, String encodedSalt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(("Brirolio-Offline:" + pin).toCharArray(),
                Base64.getDecoder().decode(encodedSalt), 120_000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return Base64.getEncoder().encodeToString(factory.generateSecret(spec).getEncoded());
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * A profile that requires a PIN is not remembered when no PIN is given, because its verifier
     * could not be checked later.
     */
    void rememberLogin(JSONObject profile, String token, String pin) throws Exception {
        if (profile.optBoolean("pin_required") && pin.isEmpty()) return;
        String salt = "";
        String verifier = "";
        // Without a PIN, the previous salt and verifier are reused only when the stored login was
        // valid and PIN-free for the same profile id.
        if (pin.isEmpty()) {
            JSONObject previous = Json.parse(app.store.get(profileKey(profile.getString("id")), "{}"));
            JSONObject old = previous.optJSONObject("profile");
            // An existing verifier is reused only for a profile that stays
            // without PIN and only if its shape is valid.
            if (Boolean.FALSE.equals(previous.opt("pin_required"))
                    && !previous.optBoolean("invalid") && old != null
                    && profile.getString("id").equals(old.optString("id"))
                    && !old.optBoolean("pin_required")) {
                try {
                    salt = previous.getString("salt");
                    verifier = previous.getString("verifier");
                    // A reused salt must decode to 16 bytes and a verifier to 32 bytes; malformed
                    // Base64 or missing fields also fall back to a new salt.
                    if (Base64.getDecoder().decode(salt).length != 16
                            || Base64.getDecoder().decode(verifier).length != 32) {
                        salt = "";
                        verifier = "";
                    }
                } catch (JSONException | IllegalArgumentException ignored) {
                    salt = "";
                    verifier = "";
                }
            }
        }
        // A fresh 16-byte random salt, hashed with the given PIN, including an empty one.
        if (verifier.isEmpty()) {
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            salt = Base64.getEncoder().encodeToString(saltBytes);
            verifier = pinHash(pin, salt);
        }
        // pin_required follows the PIN actually supplied. Writing a fresh record resets the
        // failure counter and lockout, and leaves out any earlier "invalid" flag, which clears it.
        JSONObject stored = Json.object("profile", profile, "token", token,
                "salt", salt, "verifier", verifier, "pin_required", !pin.isEmpty(),
                "failures", 0, "locked_until", 0);
        app.store.put(profileKey(profile.getString("id")), stored.toString());
    }

    /**
     * Offers each profile id that has downloads in the current household once, in job order. It
     * copies the stored profile with the stored pin_required and skips ids without a stored login
     * or marked invalid.
     */
    synchronized JSONArray profiles() {
        Set<String> ids = new LinkedHashSet<>();
        for (Job job : jobs.values()) {
            if (household().equals(job.record.optString("household")))
                ids.add(job.record.optString("profile_id"));
        }
        JSONArray result = new JSONArray();
        for (String id : ids) {
            JSONObject stored = Json.parse(app.store.get(profileKey(id), "{}"));
            JSONObject profile = stored.optJSONObject("profile");
            // Invalidated profiles are not offered offline.
            if (profile == null || stored.optBoolean("invalid")) continue;
            JSONObject item = Json.parse(profile.toString());
            put(item, "pin_required", stored.optBoolean("pin_required"));
            result.put(item);
        }
        return result;
    }

    /**
     * Checks the lockout before hashing and compares verifiers with MessageDigest.isEqual. Every
     * fifth consecutive wrong PIN sets a 60-second lockout and resets the counter. Example: the
     * fourth failure stores 4; the fifth stores locked_until = now + 60000 and failures 0, so five
     * more tries are allowed after the minute. Success clears both fields and returns the stored
     * record, token included.
     */
    synchronized JSONObject unlock(String profileId, String pin) throws Exception {
        JSONObject stored = Json.parse(app.store.get(profileKey(profileId), "{}"));
        if (!stored.has("profile") || stored.optBoolean("invalid"))
            throw new IOException("Melde dieses Profil zunächst einmal online an.");
        if (stored.optLong("locked_until") > System.currentTimeMillis())
            throw new IOException("Zu viele PIN-Versuche. Bitte eine Minute warten.");
        byte[] expected = stored.getString("verifier").getBytes(StandardCharsets.US_ASCII);
        byte[] actual = pinHash(pin, stored.getString("salt")).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, actual)) {
            int failures = stored.optInt("failures") + 1;
            put(stored, "failures", failures);
            if (failures >= 5) {
                put(stored, "locked_until", System.currentTimeMillis() + 60_000);
                put(stored, "failures", 0);
            }
            app.store.put(profileKey(profileId), stored.toString());
            throw new IOException("Falsche PIN.");
        }
        put(stored, "failures", 0);
        put(stored, "locked_until", 0);
        app.store.put(profileKey(profileId), stored.toString());
        return stored;
    }

    /**
     * Marks a stored login invalid when the server's pin_required differs from the stored one. It
     * also marks invalid every profile that has downloads in this household but is missing from
     * the online list; for such a profile without a login, a record holding only the flag is
     * created.
     */
    synchronized void reconcileProfiles(JSONArray online) {
        Set<String> current = new HashSet<>();
        for (int i = 0; i < online.length(); i++) {
            JSONObject profile = online.optJSONObject(i);
            if (profile == null) continue;
            String id = profile.optString("id");
            current.add(id);
            JSONObject stored = Json.parse(app.store.get(profileKey(id), "{}"));
            if (stored.has("profile") && stored.optBoolean("pin_required")
                    != profile.optBoolean("pin_required")) {
                // A changed PIN requirement invalidates the stored offline login.
                put(stored, "invalid", true);
                app.store.put(profileKey(id), stored.toString());
            }
        }
        jobs.values().forEach(job -> {
            if (!household().equals(job.record.optString("household"))) return;
            String id = job.record.optString("profile_id");
            if (current.contains(id)) return;
            // Profiles no longer on the server cannot be unlocked offline.
            String keyName = profileKey(id);
            JSONObject stored = Json.parse(app.store.get(keyName, "{}"));
            put(stored, "invalid", true);
            app.store.put(keyName, stored.toString());
        });
    }

    synchronized void reconcileLibrary(String profileId, JSONArray catalogue) {
        reconcileLibrary(profileId, catalogue, System.currentTimeMillis());
    }

    synchronized void reconcileLibrary(String profileId, JSONArray catalogue, long now) {
        reconcileLibrary(profileId, catalogue, now, null);
    }

    /**
     * A null catalogue leaves everything unchanged. Only downloads of the current household and
     * this profile are reconciled, keyed by their original file id.
     */
    synchronized void reconcileLibrary(String profileId, JSONArray catalogue, long now,
                                       JSONObject remapReceipts) {
        if (catalogue == null) return;
        String household = household();
        Map<String, Job> retained = new HashMap<>();
        for (Job job : jobs.values()) {
            if (household.equals(job.record.optString("household"))
                    && profileId.equals(job.record.optString("profile_id")))
                retained.put(job.record.optString("file_id"), job);
        }
        if (retained.isEmpty()) return;

        // Maps every catalogue file id to its file and parent item; a duplicate id keeps the last
        // occurrence.
        Map<String, JSONObject> files = new HashMap<>();
        Map<String, JSONObject> items = new HashMap<>();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.optJSONObject(i);
            JSONArray remote = item == null ? null : item.optJSONArray("files");
            if (remote == null) continue;
            for (int fileIndex = 0; fileIndex < remote.length(); fileIndex++) {
                JSONObject file = remote.optJSONObject(fileIndex);
                if (file == null) continue;
                String remoteId = file.optString("id");
                files.put(remoteId, file);
                items.put(remoteId, item);
            }
        }

        boolean changed = false;
        boolean mediaRemoved = false;
        for (Job job : retained.values()) {
            String originalId = job.record.optString("file_id");
            JSONObject info = job.record.optJSONObject("info");
            // Resolves which current file, if any, this download is bound to; an empty result
            // removes the download and its files.
            String canonical = OfflineFileAliases.binding(
                    originalId, info, files, remapReceipts);
            if (canonical.isEmpty()) {
                // No current file is bound to this download any more.
                removeJob(job);
                mediaRemoved = true;
                continue;
            }
            JSONObject current = files.get(canonical);
            JSONObject detail = items.get(canonical);
            // canonical_file_id defaults to the original id. When the binding moves, the recorded
            // alias revision is dropped because it referred to the earlier target.
            String old = job.record.optString("canonical_file_id", originalId);
            if (!canonical.equals(old)) {
                put(job.record, "canonical_file_id", canonical);
                job.record.remove("resolved_alias_revision");
                changed = true;
            }
            // Serialized snapshot used to detect whether the refresh below changed anything.
            String previous = info.toString();
            String previousPoster = info.optString("poster");
            String previousIdentity = info.optString("poster_identity");
            displayInfo(info, detail);
            OfflinePlayback.capture(info, current, now);
            put(info, "item_id", detail.optString("id"));
            // Season is clamped to at least 1 and episode to at least 0, so missing or negative
            // values stay in range.
            put(info, "season", Math.max(1, current.optInt("season", 1)));
            put(info, "episode", Math.max(0, current.optInt("episode", 0)));
            changed |= !previous.equals(info.toString());
            // Scans the item's files in list order. Previous is the last file ordered before the
            // current one, and next is the first ordered after it; files at the same position, the
            // current one included, are skipped. Example: current S1E3 with files E1, E2, E4, E5
            // gives previous E2 and next E4.
            if (info.optBoolean("is_series")) {
                // Previous and next episode by season and episode number.
                String previousFile = "";
                String nextFile = "";
                JSONArray itemFiles = detail.optJSONArray("files");
                for (int i = 0; itemFiles != null && i < itemFiles.length(); i++) {
                    JSONObject candidate = itemFiles.optJSONObject(i);
                    if (candidate == null) continue;
                    int seasonCompare = Integer.compare(candidate.optInt("season", 1),
                            current.optInt("season", 1));
                    int order = seasonCompare == 0 ? Integer.compare(
                            candidate.optInt("episode"), current.optInt("episode"))
                            : seasonCompare;
                    if (order < 0) previousFile = candidate.optString("id");
                    else if (order > 0 && nextFile.isEmpty())
                        nextFile = candidate.optString("id");
                }
                changed |= !(previousFile.equals(info.optString("previous_file_id"))
                        && nextFile.equals(info.optString("next_file_id")));
                put(info, "previous_file_id", previousFile);
                put(info, "next_file_id", nextFile);
            }
            // The cover is kept when only the path changed and the identity stayed the same.
            if (!previousPoster.equals(info.optString("poster"))
                    && (previousIdentity.isEmpty()
                        || !previousIdentity.equals(info.optString("poster_identity")))) {
                // The cached cover belongs to the old poster.
                removeCover(job);
            }
        }
        // Saves once after the loop; the service is refreshed only when downloads were removed.
        if (changed || mediaRemoved) save();
        if (mediaRemoved) notifyService();
    }

    boolean owns(Job job, String profileId) {
        return household().equals(job.record.optString("household"))
                && profileId.equals(job.record.optString("profile_id"));
    }

    /**
     * Builds the rows shown for one profile in the current household. A ready entry whose .media
     * file is missing or has the wrong length is shown as paused, with an error, and the record is
     * updated.
     */
    synchronized JSONArray list(String profileId) {
        String household = household();
        CoverScope coverScope = coverScope(household);
        JSONObject local = Json.parse(app.profileData("progress:", profileId, household, "{}"));
        JSONArray result = new JSONArray();
        boolean migrated = false;
        JSONArray cachedItems = null;
        for (Job job : jobs.values()) {
            if (!household.equals(job.record.optString("household"))
                    || !profileId.equals(job.record.optString("profile_id"))) continue;
            JSONObject entry = job.record;
            String state = entry.optString("state");
            if (state.equals("ready")
                    && (!complete(job).isFile() || complete(job).length() != entry.optLong("total"))) {
                state = "paused";
                put(entry, "state", state);
                put(entry, "error", "Die lokale Datei fehlt. Bitte erneut herunterladen.");
            }
            // Upgrade older entries from the cached library.
            JSONObject info = entry.optJSONObject("info");
            // Older entries lacking display_version 2 or the playback migration are filled from
            // the cached library, loaded at most once per call. The entry is marked migrated even
            // when no matching file is found, so the lookup is not repeated.
            if (info.optInt("display_version") < 2
                    || !info.optBoolean("playback_migrated")) {
                if (cachedItems == null)
                    cachedItems = Json.parse(
                            app.profileData("library:", profileId, "{}")).optJSONArray("items");
                if (cachedItems != null) {
                    for (int item = 0; item < cachedItems.length(); item++) {
                        JSONObject detail = cachedItems.optJSONObject(item);
                        JSONArray remoteFiles = detail.optJSONArray("files");
                        if (remoteFiles == null) continue;
                        for (int file = 0; file < remoteFiles.length(); file++)
                            if (entry.optString("file_id").equals(
                                    remoteFiles.optJSONObject(file).optString("id"))) {
                                displayInfo(info, detail);
                                // Existing playback state is kept.
                                if (!info.has("playback")) OfflinePlayback.capture(
                                        info, remoteFiles.optJSONObject(file), 0);
                                put(info, "season", Math.max(1,
                                        remoteFiles.optJSONObject(file).optInt("season", 1)));
                                put(info, "episode", Math.max(0,
                                        remoteFiles.optJSONObject(file).optInt("episode", 0)));
                            }
                    }
                }
                put(info, "playback_migrated", true);
                migrated = true;
            }
            String fileId = entry.optString("file_id");
            String title = entry.optString("title");
            // Shows the size of the .media file when ready, otherwise the partial file's length,
            // which is 0 when it does not exist.
            long size = (state.equals("ready") ? complete(job) : partial(job)).length();
            JSONObject visible = Json.object(
                    "file_id", fileId, "title", title, "state", state,
                    "bytes", size, "total", entry.optLong("total"),
                    "error", DownloadErrorText.display(entry.optString("error")),
                    "type", info.optString("type"), "year", info.optInt("year"),
                    "overview", info.optString("overview"),
                    "cover_ready", coverReady(job, coverScope),
                    "item_id", info.optString("item_id"),
                    "item_title", info.optString("item_title"),
                    "season", info.optInt("season", 1),
                    "episode", info.optInt("episode", 0));
            // Merges the resolved playback fields, from local progress and any pending alias
            // progress, into the row.
            JSONObject playback = OfflinePlayback.resolve(
                    info, progressFor(job, local),
                    OfflineFileAliases.progress(entry, local));
            playback.keys().forEachRemaining(key -> put(visible, key,
                    playback.opt(key)));
            put(visible, "edition_progress",
                    OfflineFileAliases.unresolved(entry, local) != null);
            result.put(visible);
        }
        if (migrated) save();
        // Returns an empty list when the household generation changed or a change is in progress
        // during the call, so rows of a previous household are never shown.
        return coverScope.generation == app.householdGeneration && !app.householdChanging
                ? result : new JSONArray();
    }

    /**
     * A job counts as ready only when the record says so and the .media file exists with exactly
     * the recorded total.
     */
    private boolean ready(Job job) {
        return !job.deleted && job.record.optString("state").equals("ready")
                && complete(job).isFile() && complete(job).length() == job.record.optLong("total");
    }

    /**
     * Returns null when neither lookup finds a ready download.
     */
    private Job readyJob(String profileId, String fileId) {
        String household = household();
        // The download stored under this file id comes first, then one whose
        // canonical id matches.
        Job raw = jobs.get(digest(household + '\n' + profileId + '\n' + fileId));
        if (raw != null && household.equals(raw.record.optString("household"))
                && profileId.equals(raw.record.optString("profile_id"))
                && ready(raw)) return raw;
        for (Job job : jobs.values())
            if (household.equals(job.record.optString("household"))
                    && profileId.equals(job.record.optString("profile_id"))
                    && fileId.equals(job.record.optString("canonical_file_id")) && ready(job))
                return job;
        return null;
    }

    /**
     * Falls back to the given id when no download exists or it has no canonical binding.
     */
    synchronized String canonicalId(String profileId, String fileId) {
        Job job = jobs.get(key(profileId, fileId));
        return job == null ? fileId
                : job.record.optString("canonical_file_id", fileId);
    }

    /**
     * Reads progress under the canonical file's key only when the alias has no unresolved progress
     * and the binding differs. Example: file A bound to B with nothing unresolved reads the
     * progress stored for household, profile and B; otherwise it reads A's own key.
     */
    private JSONObject progressFor(Job job, JSONObject local) {
        String original = job.record.optString("file_id");
        String canonical = job.record.optString("canonical_file_id", original);
        String progressKey = job.key;
        if (OfflineFileAliases.unresolved(job.record, local) == null
                && !original.equals(canonical)) {
            progressKey = digest(job.record.optString("household") + '\n'
                    + job.record.optString("profile_id") + '\n' + canonical);
        }
        return localProgress(progressKey);
    }

    /**
     * Returns null unless a ready download exists for the requested id and its canonical id equals
     * the resolved one.
     */
    synchronized JSONObject pendingForPlayback(String profileId, String requestedId,
                                               String resolvedId) {
        Job job = readyJob(profileId, requestedId);
        if (job == null || !resolvedId.equals(job.record.optString(
                "canonical_file_id", job.record.optString("file_id")))) return null;
        return OfflineFileAliases.progress(job.record,
                Json.parse(app.profileData("progress:", profileId, "{}")));
    }

    /**
     * Null unless the file is fully downloaded for this profile in the current household.
     */
    synchronized File file(String profileId, String fileId) {
        Job job = readyJob(profileId, fileId);
        return job == null ? null : complete(job);
    }

    /**
     * Runs list() first when the entry is not yet migrated, so the copied info has display and
     * playback fields. The result is a copy, with the local path and the canonical file id. Resume
     * is 0 for a watched title, and next or previous ids are blanked unless that file is also
     * ready offline.
     */
    synchronized JSONObject info(String profileId, String fileId) throws IOException {
        Job job = readyJob(profileId, fileId);
        if (job == null) throw new IOException("Dieser Titel ist noch nicht vollständig heruntergeladen.");
        if (!job.record.optJSONObject("info").optBoolean("playback_migrated")) list(profileId);
        JSONObject result = Json.parse(job.record.optJSONObject("info").toString());
        put(result, "offline_file", complete(job).getAbsolutePath());
        put(result, "file_id", job.record.optString(
                "canonical_file_id", job.record.optString("file_id")));
        JSONObject localProgress = Json.parse(app.profileData("progress:", profileId, "{}"));
        JSONObject pending = OfflineFileAliases.progress(job.record, localProgress);
        JSONObject playback = OfflinePlayback.resolve(result, progressFor(job, localProgress), pending);
        if (pending != null) put(result, "download_pending_progress", pending);
        put(result, "resume_ms", playback.optBoolean("watched") ? 0
                : playback.optLong("progress_ms"));
        put(result, "duration_ms", playback.optLong("duration_ms"));
        for (String name : List.of("next_file_id", "previous_file_id")) {
            if (file(profileId, result.optString(name)) == null) put(result, name, "");
        }
        return result;
    }

    /**
     * True for a ready file, or for a job of this profile and household that is queued or
     * downloading, not paused and not deleted, and matches either its original or canonical file
     * id.
     */
    synchronized boolean retainedOrPending(String profileId, String fileId) {
        if (file(profileId, fileId) != null) return true;
        String household = household();
        for (Job job : jobs.values()) {
            if (job.deleted || job.paused || !household.equals(job.record.optString("household"))
                    || !profileId.equals(job.record.optString("profile_id")) || (!fileId.equals(
                    job.record.optString("file_id")) && !fileId.equals(job.record.optString(
                    "canonical_file_id"))))
                continue;
            if (Set.of("queued", "downloading").contains(job.record.optString("state")))
                return true;
        }
        return false;
    }

    /**
     * Returns false when the file is already present or pending, and throws while an earlier
     * removal of the key is still in progress. The new record starts as a copy of any existing
     * one, keeping total and mtime so the partial file can resume. A new Job object clears paused
     * and deleted flags and makes coverOwner treat cover tasks of the old object as stale.
     */
    synchronized boolean enqueue(JSONObject info, JSONObject profile, SmbPath path,
                                 String scope) throws IOException {
        String profileId = profile.optString("id");
        String fileId = info.optString("file_id");
        String key = key(profileId, fileId);
        Job existing = jobs.get(key);
        if (deleting.contains(key))
            throw new IOException("Der vorherige Download wird noch entfernt. Bitte kurz warten und erneut versuchen.");
        // Nothing to do if the file is already downloaded or queued.
        if (retainedOrPending(profileId, fileId)) return false;
        long active = jobs.values().stream().filter(
                job -> Set.of("queued", "downloading").contains(job.record.optString("state"))).count();
        if (active >= MAX_PENDING) throw new QueueFull();
        JSONObject entry = existing == null ? new JSONObject() : Json.parse(existing.record.toString());
        put(entry, "household", household());
        put(entry, "profile_id", profileId);
        put(entry, "file_id", fileId);
        put(entry, "title", info.optString("player_title", "Brirolio"));
        put(entry, "info", info);
        put(entry, "source", path.unc());
        put(entry, "scope", scope);
        put(entry, "state", "queued");
        put(entry, "error", "");
        Job job = new Job(key, entry);
        jobs.put(key, job);
        save();
        cacheCover(job);
        try {
            // Starting a foreground service can throw, for example when the platform does not
            // allow it from the current state.
            app.startForegroundService(new Intent(app, DownloadService.class));
        } catch (RuntimeException failed) {
            // Never present a fresh queued row without a controlling service.
            put(entry, "state", "paused");
            put(entry, "error", "Download konnte nicht starten. App öffnen und erneut versuchen.");
            save();
            throw new IOException(entry.optString("error"), failed);
        }
        return true;
    }

    /**
     * When a drain is already running, only the service reference is updated; the running loop
     * also picks up jobs queued since.
     */
    synchronized void startQueued(DownloadService value) {
        service = value;
        if (draining) return;
        draining = true;
        worker.execute(this::drainQueue);
    }

    void drainQueue() {
        while (true) {
            Job next;
            synchronized (this) {
                // Picks the first job in map order that is queued and neither paused nor deleted.
                next = jobs.values().stream().filter(job -> !job.paused && !job.deleted
                        && job.record.optString("state").equals("queued")).findFirst().orElse(null);
                // Marked while holding the lock, so a removal knows that the
                // worker still uses the job's files.
                if (next != null) next.scheduled = true;
                else { draining = false; break; }
            }
            // Runs outside the lock, so pause, remove and list calls proceed during the transfer.
            download(next);
            synchronized (this) {
                next.scheduled = false;
                // A removal after download's finally block left the key marked; the worker is done now.
                if (next.deleted) deleting.remove(next.key);
            }
        };
        // A final refresh lets the service see that no more downloads are running.
        notifyService();
    }

    // Waits while playback has priority; pausing or deleting the job aborts the wait.
    void awaitPlayback(Job job) throws IOException {
        // The check runs while waiting, so a pause, removal or thread interrupt ends the wait with
        // an InterruptedIOException, which download turns into a paused state.
        app.playbackPriority.awaitIdle(() -> {
            if (job.paused || job.deleted || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Download pausiert.");
        });
    }

    void download(Job job) {
        try {
            // The job may have been paused or removed between selection and this call.
            if (job.paused || job.deleted) return;
            awaitPlayback(job);
            // A record without source or scope throws here and ends up paused through the catch
            // below.
            SmbPath path = SmbPath.parse(job.record.getString("source"));
            synchronized (this) {
                put(job.record, "state", "downloading");
                save();
            }
            String scope = job.record.getString("scope");
            // Size and last-write time of the first successful open, both -1 until then; an array
            // because the lambda cannot assign local variables.
            long[] bound = new long[] {-1, -1};
            PlaybackPriority.Check lowerPriority = () -> {
                if (job.paused || job.deleted || Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Download pausiert.");
            };
            // The factory runs on every open or reopen of the source, so each reconnect is checked
            // against the bound file version.
            try (PlaybackReadSource<DownloadSource> source = new PlaybackReadSource<>(
                    app.playbackPriority, () -> {
                        DownloadSource candidate = new DownloadSource(app.smb.open(
                                path, scope), path.path);
                        try {
                            // A reopened source must still be the same file version.
                            if (bound[0] >= 0 && (candidate.size != bound[0]
                                    || candidate.mtime != bound[1])) {
                                throw new IOException("Die Quelldatei wurde verändert. Bitte den Download erneut starten.");
                            }
                            // Only the first open inspects the video, which may refuse the file,
                            // and binds size and mtime.
                            if (bound[0] < 0) {
                                VideoDecoderPolicy.inspect(
                                        job.record.getJSONObject("info"), candidate.file);
                                bound[0] = candidate.size;
                                bound[1] = candidate.mtime;
                            }
                            return candidate;
                        } catch (Exception setupFailed) {
                            candidate.close();
                            throw setupFailed;
                        }
                    })) {
                // Forces the first open, so bound holds the source's size and mtime before they
                // are read below.
                source.read(value -> true, lowerPriority);
                long total = bound[0];
                long mtime = bound[1];
                // Rejects an empty source; this also covers a bound left at -1.
                if (total <= 0) throw new IOException("Die Quelldatei ist leer.");
                File output = partial(job);
                // A partial file of another source version is discarded.
                if (output.exists() && (job.record.optLong("total") != total
                        || job.record.optLong("mtime") != mtime
                        || output.length() > total)) {
                    if (!output.delete())
                        throw new IOException("Unvollständiger Download konnte nicht ersetzt werden.");
                }
                long position = output.length();
                // Keep a reserve of free storage.
                if (total - position > Math.max(0, directory.getUsableSpace() - RESERVE))
                    throw new IOException("Nicht genügend freier Speicher auf diesem Gerät.");
                // Recorded before writing, so a later resume can tell whether the partial file
                // still matches this source version.
                synchronized (this) {
                    put(job.record, "total", total);
                    put(job.record, "mtime", mtime);
                    save();
                }
                // "rw" opens or creates the partial file; writing resumes at its current length.
                try (RandomAccessFile target = new RandomAccessFile(output, "rw")) {
                    target.seek(position);
                    byte[] buffer = new byte[1024 * 1024];
                    long lastNotification = 0;
                    while (position < total) {
                        awaitPlayback(job);
                        if (job.paused || job.deleted
                                || Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("Download pausiert.");
                        if (directory.getUsableSpace() < buffer.length + RESERVE)
                            throw new IOException("Speicher voll. Download pausiert.");
                        long current = position;
                        // Limits each read to the remaining bytes, so the file never grows past
                        // total.
                        int readLimit = (int) Math.min(buffer.length, total - position);
                        // current is an effectively final copy of position for the lambda; each
                        // chunk is read at the same offset it is written to.
                        int read = source.read(handle -> handle.file.read(
                                buffer, current, 0, readLimit), lowerPriority);
                        // A read of 0 or less before total is reached is treated as a dropped
                        // connection; the job is paused and can resume from the written length.
                        if (read <= 0) throw new EOFException(
                                "NAS-Verbindung unterbrochen. Du kannst den Download fortsetzen.");
                        target.write(buffer, 0, read);
                        position += read;
                        // Refreshes the service at most once per second.
                        if (System.currentTimeMillis() > lastNotification) {
                            lastNotification = System.currentTimeMillis() + 1000;
                            notifyService();
                        }
                    }
                    // Flushes to storage before the rename, so a ready file is not left incomplete
                    // after a crash.
                    target.getFD().sync();
                }
                awaitPlayback(job);
                var finalInfo = source.read(handle -> handle.file.getFileInformation(),
                        lowerPriority);
                // Rechecks size and last-write time after copying, so a source modified during the
                // transfer is not committed.
                if (finalInfo.getStandardInformation().getEndOfFile() != total
                        || finalInfo.getBasicInformation().getLastWriteTime().toEpochMillis() != mtime)
                    throw new IOException("Die Quelldatei wurde verändert. Bitte den Download erneut starten.");
                // Pause/delete may fire after a successfully written chunk, but
                // before the commit section is reached. Do not let that stale
                // worker overwrite a new paused/deleted state as ready.
                synchronized (this) {
                    if (job.deleted || job.paused) throw new InterruptedIOException("Download pausiert.");
                    // The rename turns the verified partial file into the ready .media file.
                    if (!output.renameTo(complete(job)))
                        throw new IOException("Download konnte nicht abgeschlossen werden.");
                    put(job.record, "state", "ready");
                    put(job.record, "error", "");
                    save();
                }
            }
        // Any failure leaves this one resumable job paused instead of stopping
        // the single worker and stranding the rest of the queue.
        } catch (Exception failed) {
            synchronized (this) {
                if (!job.deleted) {
                    put(job.record, "state", "paused");
                    put(job.record, "error", job.paused ? "Download pausiert."
                            : "Download unterbrochen: "
                            + Objects.toString(failed.getMessage(), "Verbindung prüfen."));
                    save();
                }
            }
        } finally {
            // Files of a job removed during the transfer are deleted here again, because the
            // worker may have written them after removeJob's own deletion; clearing deleting then
            // allows a new enqueue.
            synchronized (this) {
                if (job.deleted) {
                    partial(job).delete();
                    complete(job).delete();
                    deleting.remove(job.key);
                }
            }
            notifyService();
        }
    }

    /**
     * Pairs an SMB handle with the file opened on it and captures size and last-write time at
     * open.
     */
    private static final class DownloadSource implements AutoCloseable {
        final SmbAccess.Handle handle;
        com.hierynomus.smbj.share.File file;
        final long size;
        final long mtime;

        /**
         * If opening or reading file information fails, the handle is closed before rethrowing;
         * file may still be null, which close allows.
         */
        DownloadSource(SmbAccess.Handle handle, String path)
                throws Exception {
            this.handle = handle;
            try {
                file = handle.file(path);
                var info = file.getFileInformation();
                size = info.getStandardInformation().getEndOfFile();
                mtime = info.getBasicInformation()
                        .getLastWriteTime().toEpochMillis();
            } catch (Exception opening) {
                close();
                throw opening;
            }
        }

        @Override
        public void close() {
            // The handle is closed in finally, even when closing the file fails.
            try {
                if (file != null) file.close();
            } catch (Exception ignored) {
            } finally {
                handle.close();
            }
        }
    }

    void notifyService() {
        // Reads the volatile field once, so it cannot become null between the check and the call.
        DownloadService current = service;
        if (current != null) current.refresh();
    }

    synchronized JSONObject localProgress(String key) {
        // Loads from the store on first use, defaulting to an empty object, and returns the cached
        // object itself; acknowledgeProgress therefore edits a copy.
        return localProgress.computeIfAbsent(key,
                ignored -> Json.parse(app.store.get("offline:progress:" + key, "{}")));
    }

    void rememberProgress(String profileId, JSONObject progress) {
        rememberProgress(household(), profileId, progress);
    }

    synchronized void rememberProgress(String household, String profileId, JSONObject progress) {
        // Progress is keyed by the file id carried in the progress object, so it belongs to
        // whichever download key matches that id.
        String key = digest(household + '\n' + profileId + '\n' + progress.optString("file_id"));
        JSONObject entry = Json.parse(progress.toString());
        // An existing recorded_at is kept; otherwise the current time is stamped.
        if (!entry.has("recorded_at")) put(entry, "recorded_at", System.currentTimeMillis());
        app.store.put("offline:progress:" + key, entry.toString());
        localProgress.put(key, entry);
        // Unresolved alias progress of downloads bound to this file is marked
        // as resolved by the new local position.
        JSONObject remoteProgress = Json.parse(app.profileData(
                "progress:", profileId, household, "{}"));
        boolean localChanged = false;
        for (Job job : jobs.values()) {
            if (household.equals(job.record.optString("household"))
                    && profileId.equals(job.record.optString("profile_id"))
                    && progress.optString("file_id").equals(
                        job.record.optString("canonical_file_id"))) {
                JSONObject unresolved = OfflineFileAliases.unresolved(
                        job.record, remoteProgress);
                if (unresolved != null) {
                    put(job.record, "resolved_alias_revision",
                            OfflineFileAliases.revision(unresolved));
                    localChanged = true;
                }
            }
        }
        if (localChanged) save();
    }

    synchronized void acknowledgeProgress(String household, String profileId,
                                          JSONObject saved) {
        String key = digest(household + '\n' + profileId + '\n' + saved.optString("file_id"));
        JSONObject entry = Json.parse(localProgress(key).toString());
        // Without a local position the saved server copy becomes the base; either way synced_at is
        // stamped and stored.
        if (!entry.has("position_ms")) entry = Json.parse(saved.toString());
        put(entry, "synced_at", System.currentTimeMillis());
        app.store.put("offline:progress:" + key, entry.toString());
        localProgress.put(key, entry);
    }

    synchronized boolean active() {
        // True while any job of any household or profile is queued or downloading.
        return jobs.values().stream().anyMatch(job ->
                Set.of("queued", "downloading").contains(job.record.optString("state")));
    }

    synchronized void pauseAll() {
        for (Job job : jobs.values()) {
            if (Set.of("queued", "downloading").contains(job.record.optString("state"))) {
                // The flag makes the worker abort at its next check, and drainQueue skips paused
                // jobs; it is never cleared on an existing Job, so resuming goes through enqueue.
                job.paused = true;
                put(job.record, "state", "paused");
            }
        }
        save();
    }

    /**
     * Called only from synchronized methods. Removing the key first makes coverOwner and readyJob
     * fail for this job at once.
     */
    private void removeJob(Job job) {
        jobs.remove(job.key);
        job.deleted = true;
        job.paused = true;
        // While the worker still runs this job, enqueueing the same file is
        // refused until the worker has finished and removed the files again.
        if (job.scheduled) deleting.add(job.key);
        partial(job).delete();
        complete(job).delete();
        removeCover(job);
    }

    synchronized void remove(String profileId, String fileId) {
        Job job = jobs.get(key(profileId, fileId));
        // Jobs of another household or profile are ignored.
        if (job == null || !owns(job, profileId)) return;
        removeJob(job);
        save();
        notifyService();
    }

    // Removes one file, or with an empty fileId all downloads of the given
    // series season. Returns the number of removed downloads.
    synchronized int removeDownloads(String profileId, String household,
                                   String activeToken, String fileId,
                                   String seriesId, int season)
            throws IOException {
        // Rejects the call when profile, household or token no longer match the active ones, or
        // profile or token is empty.
        if (profileId.isEmpty() || !profileId.equals(app.activeProfile)
                || !household.equals(household()) || activeToken.isEmpty()
                || !activeToken.equals(app.activeToken))
            throw new IOException(
                    "Das Profil wurde gewechselt. Bitte erneut versuchen.");
        boolean wholeSeason = fileId.isEmpty();
        Set<String> selectedFiles = new HashSet<>();
        // For a whole season, collects that season's file ids from the cached library; they are
        // used only for downloads whose info lacks item_id.
        if (wholeSeason) {
            JSONArray items = Json.parse(app.profileData(
                    "library:", profileId, "{}")).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !seriesId.equals(item.optString("id"))
                        || !item.optString("type").equals("series")) continue;
                JSONArray files = item.optJSONArray("files");
                for (int fileIndex = 0; files != null && fileIndex < files.length(); fileIndex++) {
                    JSONObject file = files.optJSONObject(fileIndex);
                    // Seasons are normalized to at least 1, matching the clamp in
                    // reconcileLibrary.
                    if (file != null && Math.max(1, file.optInt("season", 1)) == season)
                        selectedFiles.add(file.optString("id"));
                }
            }
        }
        int removed = 0;
        // Iterates a copy because removeJob removes entries from jobs.
        for (var iterator = new ArrayList<>(jobs.values()).iterator(); iterator.hasNext();) {
            Job job = iterator.next();
            if (!household.equals(job.record.optString("household"))
                    || !profileId.equals(job.record.optString("profile_id"))) continue;
            JSONObject info = job.record.optJSONObject("info");
            String itemFileId = job.record.optString("file_id");
            // A single-file removal matches the original file_id only. A season removal matches
            // item_id, is_series and season when info has item_id, otherwise the library set.
            // Example: a job with item_id "s1", is_series and season 2 matches seriesId "s1",
            // season 2 even if the library cache lacks that series.
            boolean match = wholeSeason
                    ? (info != null && info.has("item_id")
                        ? seriesId.equals(info.optString("item_id")) && info.optBoolean("is_series")
                            && info.optInt("season", -1) == season
                        : selectedFiles.contains(itemFileId))
                    : fileId.equals(itemFileId);
            if (match) { removeJob(job); removed++; }
        }
        // Saves and notifies once for all removals.
        if (removed > 0) { save(); notifyService(); }
        return removed;
    }

    synchronized void removeAll(String profileId) {
        // Iterates a copy because remove changes jobs; each removal saves and notifies separately.
        for (Job job : new ArrayList<>(jobs.values())) {
            if (owns(job, profileId)) remove(profileId, job.record.optString("file_id"));
        }
    }

    /**
     * record is the mutable JSON stored in the index, and callers change it under the outer
     * object's lock. The flags are volatile because the worker reads them without that lock.
     */
    static final class Job {
        final String key;
        final JSONObject record;
        volatile boolean paused;
        volatile boolean deleted;
        // True while the download worker processes this job.
        volatile boolean scheduled;

        Job(String key, JSONObject record) {
            this.key = key;
            this.record = record;
        }
    }
}
