/*
 * Central application object that holds the signed-in identity (token, profile, admin flag,
 * household generation), the executor pools, and the helpers created in onCreate. It decides when
 * a library inventory scan may start, both manually and through LibraryDiscovery. It runs each
 * scan through gateways that recheck identity and playback priority around every network and NAS
 * step. Household and profile switches go through profileState, so library summaries are
 * invalidated with each change. Playback progress is queued per household and profile in
 * SecureStore and flushed to the server at once, or at most every five minutes for interim
 * snapshots.
 */
package de.brirolio.app;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrirolioApp extends Application {
    /**
     * Completed in the finally block of the startup storage step, so it completes whether that
     * step succeeded or set browserStorageError.
     */
    final CompletableFuture<Void> browserReady = new CompletableFuture<>();
    /**
     * Shared by the startup tasks in onCreate and by LibraryCheck, so startup work and library
     * checks compete for the same six threads.
     */
    final ExecutorService requests = Executors.newFixedThreadPool(6);
    final LibrarySummaryCache librarySummaries = new LibrarySummaryCache(this);
    final ExecutorService playerCommands = Executors.newSingleThreadExecutor();
    final ExecutorService coverCancellation = Executors.newSingleThreadExecutor();
    final PlaybackPriority playbackPriority = new PlaybackPriority(coverCancellation);
    final ExecutorService playbackPreparation = Executors.newFixedThreadPool(2);
    final ExecutorService playerCleanup = Executors.newSingleThreadExecutor();
    final ExecutorService progressWorker = Executors.newSingleThreadExecutor();
    /**
     * Single thread that runs both InventoryJobs and the delayed work of LibraryDiscovery, so a
     * scheduled discovery attempt cannot overlap a scan step on this executor.
     */
    final ScheduledExecutorService scanner = Executors.newSingleThreadScheduledExecutor();
    final ExecutorService metadataWorker = Executors.newSingleThreadExecutor();
    final MetadataProbe metadata = new MetadataProbe(this);
    /**
     * Source ids whose metadata scan is queued or running; a failed add means a scan for that id
     * is already pending, and the new request is dropped.
     */
    final Set<String> metadataPending = ConcurrentHashMap.newKeySet();
    final BackgroundJobs backgroundJobs = new BackgroundJobs(this);
    final InventoryJobs inventoryJobs = new InventoryJobs(scanner);
    final LibraryCheck libraryCheck = new LibraryCheck(new NativeLibraryCheck(this), requests);
    /**
     * The scheduler adapter returns a canceller that calls cancel(false), so running work is never
     * interrupted. The clock is derived from nanoTime, giving monotonic milliseconds that
     * wall-clock changes do not affect.
     */
    final LibraryDiscovery discovery = new LibraryDiscovery(
            (delay, work) -> {
                ScheduledFuture<?> queued = scanner.schedule(work, delay, TimeUnit.MILLISECONDS);
                return () -> queued.cancel(false);
            },
            () -> System.nanoTime() / 1_000_000,
            new LibraryDiscovery.Access() {
                // Mirrors the refusal conditions in startScan, so discovery only schedules
                // attempts that startScan would accept for the same owner.
                @Override public boolean allowed(InventoryJobs.Owner owner) {
                    return owner.equals(inventoryOwner())
                            && BrirolioApp.this.scanAllowed(owner.profile(), owner.generation())
                            && !offlineSession && !activeProfileData.optBoolean("is_child")
                            && !owner.token().isEmpty();
                }

                @Override public boolean busy() { return libraryCheck.busy() || inventoryJobs.busy(); }

                // Rechecks allowed because the identity or playback state may change between
                // scheduling and running. startScan(false, ...) answers a refused start with
                // Json.ok(), which has no "started" flag, so this returns false.
                @Override public boolean start(InventoryJobs.Owner owner) throws Exception {
                    if (!allowed(owner)) return false;
                    return startScan(false, owner).optBoolean("started");
                }
            });
    /**
     * An empty token or profile means no profile is signed in. These fields are rewritten only
     * inside profileState, by login, loginOffline and logout.
     */
    volatile String activeToken = "", activeProfile = "";
    volatile JSONObject activeProfileData = new JSONObject();
    final Map<String, String> authenticatedProfiles = new ConcurrentHashMap<>();
    final Object householdLock = new Object();
    volatile boolean householdChanging;
    /**
     * Incremented when a household activation starts. Work captures the value and compares it
     * later, so anything begun under the previous household fails its checks.
     */
    volatile long householdGeneration;
    volatile boolean foreground;
    volatile boolean activeAdmin, offlineSession;
    volatile boolean playing;
    volatile MainActivity foregroundActivity;
    volatile MainActivity browserActivity;
    String browserStorageError;
    /**
     * Assigned in onCreate and null before it runs; store must exist before every other helper
     * that reads settings.
     */
    SecureStore store; ApiClient api; SmbAccess smb; NasConnections nas; MediaServer media; E2eeDisplayCache displayImages;
    E2eeRuntime encrypted; OfflineMedia offline; UpdateManager updateManager;
    final Object progressLock = new Object();
    /**
     * Set by flushProgress around each upload, so guardedProgress can tell which queued entry that
     * upload belongs to.
     */
    final ThreadLocal<ProgressWrite> progressWrite = new ThreadLocal<>();
    private static final long PROGRESS_SYNC_INTERVAL_MS = 300_000;
    /**
     * True while a delayed interim flush is scheduled, which keeps the timer to at most one
     * pending flush.
     */
    private final AtomicBoolean progressFlushScheduled = new AtomicBoolean();
    private final ScheduledExecutorService progressTimer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts at 0, so the first interim snapshot gets a negative delay and flushes immediately.
     */
    private volatile long progressFlushedAt;

    int imageCacheDays() { return store.imageCacheDays(); }
    /**
     * Pending or denied access drops the cached library summaries. The UI-thread task rechecks the
     * activity, the household generation and the active token, because a logout or household
     * switch can happen between posting and running. Token and status are passed through
     * JSONObject.quote, so they reach the script as string literals.
     */
    void entryAccessChanged(String token, String status) {
        if (status.equals("pending") || status.equals("denied")) librarySummaries.invalidate();
        MainActivity activity = browserActivity;
        if (activity == null) return;
        long generation = householdGeneration;
        activity.runOnUiThread(() -> {
            if (browserActivity == activity && !activity.destroying && activity.web != null
                    && generation == householdGeneration && token.equals(activeToken)) activity.web.evaluateJavascript(
                    "window.androidEntryAuthorityChanged?.(" + JSONObject.quote(token) + ','
                            + JSONObject.quote(status) + ')', null);
        });
    }
    /**
     * The callback is optional on the page side (?.()), so a page without the handler ignores it.
     * The activity is rechecked on the UI thread, since another one may have come to the
     * foreground.
     */
    void libraryChanged() {
        MainActivity activity = foregroundActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (foregroundActivity == activity && !activity.destroying && activity.web != null)
                activity.web.evaluateJavascript("window.androidLibraryChanged?.()", null);
        });
    }

    /**
     * Sends the repaired file id as the detail of a DOM event, quoted as a string literal, to the
     * current foreground page only.
     */
    void imageRepaired(String fileId) {
        MainActivity activity = foregroundActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (foregroundActivity == activity && !activity.destroying && activity.web != null)
                activity.web.evaluateJavascript("window.dispatchEvent(new CustomEvent('brirolio-cover-refreshed',{detail:" + JSONObject.quote(fileId) + "}))", null);
        });
    }

    /**
     * Order matters here: store comes first because every helper reads it, and the storage step
     * runs on the requests pool while construction continues. api.nativeRouter is wired right
     * after E2eeRuntime exists. A MediaServer start failure is rethrown unchecked, so the
     * application does not start without a player connection.
     */
    @Override public void onCreate() {
        long started = StartupTimings.begin();
        super.onCreate();
        store = new SecureStore(this);
        requests.execute(() -> {
            long step = StartupTimings.begin();
            // LinkageError is caught too, so a missing native or class dependency in this step
            // only sets the error message instead of killing the thread before browserReady
            // completes.
            try { BrowserSortRetirement.beforeWebView(this, store); }
            catch (Exception | LinkageError ignored) {
                browserStorageError = "Die bisherigen App-Einstellungen konnten nicht sicher übernommen werden. Bitte die App neu starten.";
            }
            finally { StartupTimings.end("browser-storage-retirement", step); browserReady.complete(null); }
        });
        api = new ApiClient(store); smb = new SmbAccess(store);
        displayImages = new E2eeDisplayCache(new File(getNoBackupFilesDir(), "display-images-v2"));
        encrypted = new E2eeRuntime(this);
        api.nativeRouter = encrypted.router;
        requests.execute(encrypted::preloadExisting);
        // On the first start that finds a household without a legacy marker, that household is
        // marked as legacy, so profileData can still read its old unscoped keys.
        if (store.get("legacy_household_id", "").isEmpty() && !store.get("household_id", "").isEmpty()) {
            store.put("legacy_household_id", store.get("household_id", ""));
        }
        nas = new NasConnections(this);
        offline = new OfflineMedia(this);
        // Generated only once; later starts keep the stored id, which activation sends to the
        // server.
        if (store.get("installation_id", "").isEmpty()) store.put("installation_id", UUID.randomUUID().toString());
        try { media = new MediaServer(smb); }
        catch (IOException error) { throw new IllegalStateException("Playerverbindung konnte nicht gestartet werden.", error); }
        StartupTimings.end("application-create", started);
    }

    /**
     * Snapshot of the identity a scan runs for; it is later compared with equals against a fresh
     * snapshot to detect any change.
     */
    InventoryJobs.Owner inventoryOwner() {
        return new InventoryJobs.Owner(activeToken, activeProfile, householdGeneration);
    }

    JSONObject startScan(boolean manual) throws Exception {
        return startScan(manual, inventoryOwner());
    }

    /**
     * Every refusal throws for a manual scan, so the user sees why, but returns Json.ok() without
     * "started" for an automatic one. A manual start cancels pending discovery work and records
     * the attempt for this owner before handing runInventory to InventoryJobs.
     */
    private JSONObject startScan(boolean manual, InventoryJobs.Owner owner) throws Exception {
        if (libraryCheck.busy()) {
            if (manual) throw new IOException("Die gemeinsame Bibliotheksprüfung läuft bereits.");
            return Json.ok();
        }
        if (!owner.equals(inventoryOwner()) || !scanAllowed(owner.profile(), owner.generation())
                || offlineSession || activeProfileData.optBoolean("is_child")
                || owner.token().isEmpty()) {
            if (manual) throw new IOException("Bitte die Wiedergabe beenden und das Verwaltungsprofil online öffnen.");
            return Json.ok();
        }
        if (manual) {
            discovery.cancel();
            discovery.attempted(owner);
        }
        return inventoryJobs.start(owner, manual, job -> runInventory(job, owner));
    }

    /**
     * Blocks until playback priority is idle, using inventoryAccess as the check while waiting.
     */
    void inventorySession(InventoryJobs.Job job, InventoryJobs.Owner owner) throws IOException {
        playbackPriority.awaitIdle(() -> inventoryAccess(job, owner));
    }

    /**
     * Returns quietly while the library check is idle, the identity still matches and the session
     * is online. Otherwise it cancels the job and calls job.check again, leaving it to job.check
     * to end the run.
     */
    void inventoryAccess(InventoryJobs.Job job, InventoryJobs.Owner owner) throws IOException {
        job.check();
        if (!libraryCheck.busy() && scanIdentityAllowed(owner.profile(), owner.generation())
                && owner.token().equals(activeToken) && !offlineSession) return;
        job.cancel();
        job.check();
    }

    /**
     * Every gateway step goes through checked: wait for playback to be idle, then let the evidence
     * confirm access. NAS sources are opened through evidence.open with inventoryAccess as the
     * access check. The verifier is closed in the finally block whatever way the run ends.
     */
    void runInventory(InventoryJobs.Job job, InventoryJobs.Owner owner) throws Exception {
        PlaybackInventoryEvidence evidence = new PlaybackInventoryEvidence(playbackPriority);
        PlaybackPriority.Check checked = () -> {
            inventorySession(job, owner);
            evidence.check(() -> inventoryAccess(job, owner));
        };
        InventoryVerifier verifier = new InventoryVerifier(new InventoryVerifier.Access() {
            public void check() throws Exception { checked.run(); }
            public MovieRelocation.Source open(JSONObject source) throws Exception {
                return evidence.open(
                        () -> MovieRelocation.openSource(BrirolioApp.this, source),
                        () -> inventoryAccess(job, owner));
            }
        });
        InventoryBatch.Gateway reconciliation = new InventoryBatch.Gateway() {
            public void check() throws Exception { checked.run(); }
            // Checks before and after each request, so a profile switch, household change or
            // playback start during the call is noticed before the response is used.
            public JSONObject get(String path) throws Exception {
                check();
                JSONObject response = api.require(path, "");
                check();
                return response;
            }
            public JSONObject post(String path, JSONObject payload) throws Exception {
                check();
                JSONObject response = api.post(path, payload, owner.token());
                check();
                return response;
            }
            public JSONObject verify(JSONObject challenge) throws Exception {
                return verifier.verify(challenge);
            }
            public void startVerification() throws Exception {
                check();
                verifier.close();
            }
            public void finishVerification(JSONArray sources) throws Exception {
                verifier.finish(sources);
            }
        };
        try {
            InventoryRun.run(job, new InventoryRun.Gateway() {
            public void check() throws Exception { checked.run(); }
            public JSONObject config() throws Exception { return InventoryBatch.begin(reconciliation); }
            public void refresh() throws Exception { nas.refresh(); }
            public JSONArray read(JSONObject source, long minimumFileBytes,
                    SmbAccess.InventoryProgress progress) throws Exception {
                // Movie sources must resolve to the same root as their stored windows_path. A
                // source without configured SMB credentials fails the run with an IOException
                // before any share is opened.
                NasConnections.Target target = nas.target(source);
                if (source.optString("kind").equals("movie")) {
                    MovieRelocation.requireSameRoot(source.getString("windows_path"),
                            target.path());
                }
                if (!smb.configured(target.path(), target.scope())) throw new IOException(
                        "NAS-Anmeldung fehlt. Bitte Medienquellen prüfen.");
                MovieRelocation.Source movieSource = evidence.open(
                        () -> MovieRelocation.openSource(BrirolioApp.this, source),
                        () -> inventoryAccess(job, owner));
                // The opened source is closed when the snapshot has been read or has failed; the
                // progress callback forwards only the running count.
                try (MovieRelocation.Source ignored = movieSource) {
                    return LibrarySourceSnapshot.read(source, movieSource, minimumFileBytes,
                            (sourceNumber, count) -> progress.update(count)).media;
                }
            }
            public InventoryRun.Outcome reconcile(JSONObject source,
                    List<InventoryRun.Snapshot> snapshots) throws Exception {
                return InventoryBatch.reconcile(source, snapshots, reconciliation);
            }
            // Deduplicated by source id, so a source without an id shares the key "" with every
            // other such source. The finally block frees the key even when the scan throws, and
            // the scan is skipped if the token changed before the worker got to it.
            public void metadata(JSONObject source, JSONArray entries) {
                String key = source.optString("id");
                if (!metadataPending.add(key)) return;
                metadataWorker.execute(() -> {
                    try {
                        if (owner.token().equals(activeToken)) metadata.scan(source, entries,
                                owner.profile(), owner.generation());
                    } finally {
                        metadataPending.remove(key);
                    }
                });
            }
            });
        } finally {
            verifier.close();
        }
    }

    /**
     * Identity checks plus the requirement that playback is not busy; inventoryAccess uses only
     * the identity part once a scan is running.
     */
    boolean scanAllowed(String profile, long generation) {
        return scanIdentityAllowed(profile, generation) && !playbackPriority.busy();
    }

    /**
     * All of these must hold: no household switch in progress, the same generation, the app in the
     * foreground or a background job permitting this admin, an admin session, and the same
     * profile.
     */
    boolean scanIdentityAllowed(String profile, long generation) {
        return !householdChanging && generation == householdGeneration
                && (foreground || backgroundJobs.allowsAdmin(profile, generation))
                && activeAdmin && profile.equals(activeProfile);
    }

    /**
     * An empty profile gives an empty scope. Otherwise household "h1" and profile "p2" give
     * "h1:p2", so profileDataKey("progress:", "p2") is "progress:h1:p2".
     */
    String profileScope(String profile) {
        if (profile.isEmpty()) return "";
        return store.get("household_id", "") + ':' + profile;
    }

    String profileDataKey(String prefix, String profile) {
        return prefix + profileScope(profile);
    }

    /**
     * True only when the current household is the one recorded as legacy, meaning its data may
     * still sit under unscoped keys.
     */
    boolean legacyHousehold() {
        String household = store.get("household_id", "");
        return !household.isEmpty() && household.equals(store.get("legacy_household_id", ""));
    }

    String profileData(String prefix, String profile, String missing) {
        return profileData(prefix, profile, store.get("household_id", ""), missing);
    }

    /**
     * A stored empty string counts as missing. Example: household "h1" is legacy and
     * "progress:h1:p2" is empty, so "progress:p2" is read instead. For any other household the
     * missing value is returned.
     */
    String profileData(String prefix, String profile, String household, String missing) {
        String scoped = store.get(prefix + household + ':' + profile, "");
        if (!scoped.isEmpty()) return scoped;
        if (!household.isEmpty() && household.equals(
                store.get("legacy_household_id", ""))) return store.get(prefix + profile, missing);
        return missing;
    }
    /**
     * The flag and the generation bump are set before the network call, so work carrying the old
     * generation fails its checks during activation. A response that is not ok is returned
     * unchanged. The finally block clears householdChanging on every exit, including exceptions.
     */
    JSONObject activateHousehold(String activationCode) throws Exception {
        if (activationCode.trim().isEmpty()) throw new IOException("Bitte gib den Freischaltcode ein.");
        synchronized (householdLock) {
            if (householdChanging) throw new IOException("Der Haushalt wird bereits gewechselt.");
            // Activation is refused while a profile is signed in, playback runs or an offline
            // season is being prepared.
            if (!activeProfile.isEmpty() || playing || offline.preparingSeason.get())
                throw new IOException("Bitte zuerst zur Profilauswahl zurückkehren.");
            profileState(() -> {
                householdChanging = true;
                householdGeneration++;
            });
        }
        try {
            // The request carries the stored installation id and a device name built from the
            // manufacturer and model.
            JSONObject response = api.post("/api/activate", Json.object(
                    "code", activationCode.trim(), "installation_id", store.get("installation_id", ""),
                    "device_name", "Android · " + Build.MANUFACTURER + ' ' + Build.MODEL,
                    "app_version", "1.0.82"), "");
            if (!response.optBoolean("ok")) return response;
            String token = response.optString("device_token"), household = response.optString("household_id");
            if (token.isEmpty() || household.isEmpty()) throw new IOException(
                    "Die Aktivierungsantwort ist unvollständig. Bitte erneut versuchen.");
            synchronized (householdLock) {
                // Under the lock, the old household is marked legacy if none was marked yet.
                // Offline downloads are paused and the session is logged out. The new token and
                // household are stored with the last profile cleared, and NAS and SMB runtime
                // state is reset.
                String oldHousehold = store.get("household_id", "");
                if (store.get("legacy_household_id", "").isEmpty() && !oldHousehold.isEmpty()) {
                    store.put("legacy_household_id", oldHousehold);
                }
                offline.pauseAll();
                offline.notifyService();
                logout();
                displayImages.clear();
                store.putAll(Map.of(
                        "device_token", token, "household_id", household, "last_profile_id", ""));
                nas.shared = Collections.emptyMap();
                smb.runtime.clear();
            }
            return response;
        } finally {
            synchronized (householdLock) {
                profileState(() -> householdChanging = false);
            }
        }
    }

    /**
     * Runs the update inside librarySummaries.profileState. When a native router exists, that
     * router wraps the call, so it observes each identity change.
     */
    private void profileState(Runnable update) {
        Runnable updateAndInvalidate = () -> librarySummaries.profileState(update);
        if (api.nativeRouter == null) updateAndInvalidate.run();
        else api.nativeRouter.profileState(updateAndInvalidate);
    }

    /**
     * Discovery, the library check, inventory jobs and metadata are stopped before the identity
     * changes, so none of them keeps running under the new profile. The profile is copied by
     * reparsing it, and authenticatedProfiles is reset to this profile alone. Pending progress for
     * it is then flushed on the progress worker.
     */
    void login(JSONObject profile, String token) throws JSONException {
        discovery.cancel();
        libraryCheck.close();
        inventoryJobs.close();
        metadata.close();
        JSONObject profileData = Json.parse(profile.toString());
        String id = profile.getString("id");
        profileState(() -> {
            offlineSession = false;
            activeProfileData = profileData;
            activeProfile = id;
            activeToken = token;
            activeAdmin = profile.optBoolean("is_admin");
            authenticatedProfiles.clear();
            authenticatedProfiles.put(id, token);
        });
        progressWorker.execute(() -> flushProgress(token, id));
        encrypted.resumeImageControl();
    }

    /**
     * Logs out first, so activeAdmin stays false and authenticatedProfiles holds only this profile
     * afterwards.
     */
    void loginOffline(JSONObject adoption) throws JSONException {
        logout();
        JSONObject profile = adoption.getJSONObject("profile");
        String id = profile.getString("id"), token = adoption.getString("token");
        profileState(() -> {
            offlineSession = true;
            activeProfileData = profile;
            activeProfile = id;
            activeToken = token;
            authenticatedProfiles.put(id, token);
        });
    }
    void logout() {
        discovery.cancel();
        libraryCheck.close();
        inventoryJobs.close();
        metadata.close();
        profileState(() -> {
            activeAdmin = false;
            activeToken = "";
            activeProfile = "";
            offlineSession = false;
            activeProfileData = new JSONObject();
            authenticatedProfiles.clear();
        });
        // The router is told that the household context changed after the identity has been
        // cleared.
        if (api.nativeRouter != null) api.nativeRouter.changedHousehold();
    }
    SmbPath sourcePath(JSONObject source, String reportedPath) { return nas.target(source).path(); }
    /**
     * The file id must be 1 to 80 letters, digits, underscores or hyphens, so it can be appended
     * to the query string without encoding.
     */
    NasConnections.Target resolvePlaybackTarget(String fileId, String filePath,
            String token) throws IOException {
        if (!fileId.matches("[A-Za-z0-9_-]{1,80}")) throw new IOException(
                "Ungültige Datei.");
        JSONObject response = api.require("/api/device/playback-sources?file_id=" + fileId, token);
        nas.refresh(token);
        return resolveTarget(filePath, response.optJSONArray("sources"));
    }

    /**
     * The first source whose root is a case-insensitive prefix wins. Example: file
     * "V:/Filme/A/b.mkv" and windows_path "V:\Filme" give root "V:\Filme\" and child "A\b.mkv". A
     * null source array throws the IOException.
     */
    NasConnections.Target resolveTarget(String trustedPath, JSONArray trustedSources) throws IOException {
        String stored = trustedPath.replace('/', '\\');
        if (trustedSources != null) for (int index = 0; index < trustedSources.length(); index++) {
            JSONObject source = trustedSources.optJSONObject(index);
            // Trailing backslashes are stripped and exactly one is appended, so root "V:\Film\"
            // cannot match "V:\Filme\x".
            String root = source.optString("windows_path").replace('/', '\\').replaceAll("\\\\+$", "") + '\\';
            if (stored.regionMatches(true, 0, root, 0, root.length())) {
                NasConnections.Target route = nas.target(source);
                return new NasConnections.Target(
                        route.path().child(stored.substring(root.length())), route.scope());
            }
        }
        throw new IOException("Die Mediendatei gehört zu keiner erreichbaren Quelle. Medienquellen prüfen.");
    }

    record ProgressWrite(String household, String profile, String file, String revision) {
    }
    JSONObject pendingProgress(String profile, String fileId) {
        synchronized (progressLock) {
            return Json.parse(profileData("progress:", profile, "{}")).optJSONObject(fileId);
        }
    }
    // Skips the upload when the queued entry was replaced or the household/profile changed meanwhile.
    JSONObject guardedProgress(Callable<JSONObject> operation) throws Exception {
        // Without a write context the call runs directly. Otherwise the stored entry is compared
        // under the lock, and the call is skipped with a superseded answer when the household or
        // profile changed, or when the entry was removed or got a new local_revision. The
        // operation itself runs outside the lock.
        ProgressWrite target = progressWrite.get();
        if (target == null) return operation.call();
        synchronized (progressLock) {
            JSONObject rows = Json.parse(profileData("progress:", target.profile(),
                    target.household(), "{}"));
            JSONObject current = rows.optJSONObject(target.file());
            if (householdChanging || !target.household().equals(store.get("household_id", ""))
                    || !target.profile().equals(activeProfile) || current == null
                    || !target.revision().equals(current.optString("local_revision")))
                return Json.object("ok", true, "superseded", true);
        }
        return operation.call();
    }
    void queueProgress(JSONObject payload, String token, String profile) {
        queueProgress(payload, token, profile, false);
    }

    /**
     * Empty token or profile drops the update. The copy gets a recorded time and a fresh
     * local_revision, so every queued entry differs and a flush can tell whether its entry was
     * replaced. Entries are stored by file_id, always under the household-scoped key, and an
     * offline session stops after storing locally.
     */
    void queueProgress(JSONObject payload, String token, String profile, boolean interimSnapshot) {
        if (token.isEmpty() || profile.isEmpty()) return;
        String household = store.get("household_id", "");
        JSONObject pending = Json.parse(payload.toString());
        OfflineMedia.put(pending, "recorded_at", System.currentTimeMillis());
        OfflineMedia.put(pending, "local_revision", UUID.randomUUID().toString());
        synchronized (progressLock) {
            JSONObject progress = Json.parse(profileData("progress:", profile, household, "{}"));
            OfflineMedia.put(progress, pending.optString("file_id"), pending);
            store.put("progress:" + household + ':' + profile, progress.toString());
        }
        offline.rememberProgress(household, profile, pending);
        if (offlineSession) return;
        Runnable flush = () -> {
            progressFlushedAt = System.currentTimeMillis();
            progressWorker.execute(() -> {
                // Runs on the progress worker only if the household did not change since queueing.
                if (household.equals(store.get("household_id", ""))) {
                    flushProgress(token, profile);
                }
            });
        };
        // Example: last flush at 1,000,000 ms and now 1,120,000 ms give an interim delay of
        // 180,000 ms. A final update gets 0 and flushes now.
        long delay = interimSnapshot
                ? progressFlushedAt + PROGRESS_SYNC_INTERVAL_MS - System.currentTimeMillis() : 0;
        if (delay <= 0) { flush.run(); return; }
        // Only one timer may be pending; further interim snapshots in that window are stored and
        // go out with that timer's flush. A rejected schedule clears the flag again.
        if (progressFlushScheduled.compareAndSet(false, true)) {
            try {
                progressTimer.schedule(() -> {
                    progressFlushScheduled.set(false);
                    flush.run();
                }, delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                progressFlushScheduled.set(false);
            }
        }
    }
    /**
     * Collects file keys under the lock, then uploads one at a time and stops at once if the
     * household, token or profile changed. A not-ok answer or any exception ends the whole flush,
     * and the remaining entries stay queued for the next one.
     */
    void flushProgress(String token, String profile) {
        String household = store.get("household_id", "");
        String key = "progress:" + household + ':' + profile;
        ArrayList<String> files = new ArrayList<>();
        synchronized (progressLock) {
            Json.parse(profileData("progress:", profile, household, "{}")).keys().forEachRemaining(files::add);
        }
        JSONObject aliases = files.isEmpty() ? null : Json.parse(profileData("library:", profile,
                household, "{}")).optJSONObject("file_aliases");
        for (String file : files) {
            if (householdChanging || !household.equals(store.get("household_id", ""))
                    || !token.equals(activeToken) || !profile.equals(activeProfile)) break;
            // The && binds first: the file is skipped if it is an alias in the library data or if
            // it is not its own canonical id.
            if (aliases != null && aliases.has(file)
                    || !offline.canonicalId(profile, file).equals(file)) continue;
            JSONObject payload;
            synchronized (progressLock) {
                // Each payload is reread under the lock, because queueProgress may have replaced
                // it since the keys were collected.
                payload = Json.parse(profileData("progress:", profile, household, "{}")).optJSONObject(file);
            }
            if (payload == null) continue;
            try {
                progressWrite.set(new ProgressWrite(
                        household, profile, file, payload.optString("local_revision")));
                JSONObject response = api.post("/api/progress", payload, token);
                if (!response.optBoolean("ok")) return;
                synchronized (progressLock) {
                    JSONObject rows = Json.parse(profileData("progress:", profile, household, "{}"));
                    JSONObject latest = rows.optJSONObject(file);
                    // Removed only if the stored entry still equals what was sent; a newer entry
                    // queued during the upload has a different local_revision and stays queued.
                    if (latest != null && payload.toString().equals(latest.toString())) {
                        rows.remove(file);
                        store.put(key, rows.toString());
                    }
                }
                // A superseded answer is not acknowledged to offline storage, because the stored
                // entry is no longer the one that was sent.
                if (!response.optBoolean("superseded")) {
                    offline.acknowledgeProgress(household, profile, payload);
                }
            } catch (Exception offlineError) { return; }
            finally { progressWrite.remove(); }
        }
    }
}
