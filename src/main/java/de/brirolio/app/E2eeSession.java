package de.brirolio.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The encrypted household of one origin and household id. It asks the server for the household's
 * mode, opens the local library of the current key epoch and answers every operation through the
 * part that owns it. While the server reports a legacy mode, routes are left to HTTP.
 */
final class E2eeSession implements AutoCloseable {
    record RouteReply(JSONObject value, boolean cached) {}

    /** The status an image-control round fetched; applied only if no newer round began. */
    record ImageControl(E2eeWire.Status status) {}

    private static final Set<String> ACTIVE = Set.of("e2ee_active_legacy_retained", "cleanup_pending",
            "e2ee_active_clean");
    private static final Set<String> LIBRARY_READS = Set.of("/api/library", "/api/library?summary=1");

    private final BrirolioApp app;
    private final SecureStore store;
    private final E2eeWire.Connections transport;
    private final E2eeWire wire;
    private final String origin, household;
    private final Supplier<String> token;
    private final E2eeTrailer.Probe probe;
    private final E2eeKeyStore vault;
    private final E2eeReadWindow window;
    private final E2eeSummaryReads<Object> summaryReads = new E2eeSummaryReads<>();
    private BiConsumer<String, String> entryAccess = (ignored, status) -> {};
    private Runnable backgroundChanged = () -> {};
    private JSONObject schema;
    private volatile E2eeWire.Status status;
    private Library library;
    private E2eeSetup setup;
    private E2eeMaintenance maintenance;
    private E2eeConflictResolution conflicts;
    private long controlGeneration;
    private volatile CompletableFuture<Void> control = CompletableFuture.completedFuture(null);
    private boolean closed;

    E2eeSession(BrirolioApp app, SecureStore store, E2eeWire.Connections transport, String origin,
                String household, Supplier<String> token, E2eeTrailer.Probe probe) {
        this.app = app;
        this.store = store;
        this.transport = transport;
        this.origin = origin;
        this.household = household;
        this.token = token;
        this.probe = probe;
        wire = new E2eeWire(transport);
        vault = new E2eeKeyStore(app);
        window = new E2eeReadWindow(token);
        window.summaryReads(summaryReads);
    }

    void entryAccess(BiConsumer<String, String> listener) { entryAccess = listener; }

    void backgroundChanged(Runnable listener) { backgroundChanged = listener; }

    // ---- Mode, state and routing ----

    /**
     * The last status is remembered per household, so a library that is already on this device
     * opens without the server.
     */
    E2eeWire.Status refresh() throws Exception {
        E2eeWire.Status current = wire.status(origin, household);
        synchronized (this) {
            E2eeWire.Status previous = status;
            status = current;
            if (previous == null || !previous.mode().equals(current.mode())
                    || !previous.current().epoch().equals(current.current().epoch())) {
                store.put("e2ee_status:" + household, Json.object("mode", current.mode(),
                        "device", current.device(), "epoch", current.current().epoch()).toString());
            }
            // A new epoch means the key was rotated; the library of the old one is closed.
            if (library != null && !library.binding.epoch().equals(current.current().epoch())) closeLibrary();
        }
        return current;
    }

    private JSONObject known() {
        E2eeWire.Status current = status;
        if (current != null) return Json.object("mode", current.mode(), "device", current.device(),
                "epoch", current.current().epoch());
        JSONObject remembered = Json.parse(store.get("e2ee_status:" + household, "{}"));
        return remembered.has("mode") ? remembered : Json.object("mode", "unknown");
    }

    private String mode() { return known().optString("mode"); }

    JSONObject state() throws Exception {
        JSONObject state = entryState();
        // The setup is reported while the household is not encrypted yet, and while this device
        // still lacks the key: a setup that was activated before its key was installed is
        // finished from here.
        if (!ACTIVE.contains(state.getString("mode")) && !state.getString("mode").equals("unknown")
                || state.getString("phase").equals("key_required")) state.put("setup", setup().state());
        return state;
    }

    JSONObject entryState() throws Exception {
        try { refresh(); }
        catch (E2eeWire.Unavailable unavailable) { if (mode().equals("unknown")) throw unavailable; }
        String mode = mode();
        return Json.object("ok", true, "mode", mode, "phase", phase(mode));
    }

    private String phase(String mode) throws Exception {
        if (mode.equals("unknown")) return "unknown";
        if (!ACTIVE.contains(mode)) return "setup";
        if (rotationBegun()) return "rotation";
        Library current;
        try { current = library(); }
        catch (E2eeKeyStore.Failure failure) {
            return failure.code == E2eeKeyStore.Code.RECOVERY_REQUIRED ? "recovery_required" : "key_required";
        }
        // A rotation begun on this device has to be finished before the library is written again.
        if (current.store.rotationExists()) return "rotation";
        try { if (current.sync.conflictReview() != null) return "conflict"; }
        catch (IOException unsettled) {
            // An attempt whose outcome is still open is settled by the next synchronization.
        }
        return "ready";
    }

    RouteReply routeReply(String path, String method, JSONObject body, String bearer) throws Exception {
        if (!ACTIVE.contains(mode())) {
            // Without any known mode the server is asked once; legacy households stay on HTTP.
            if (!mode().equals("unknown") || !ACTIVE.contains(refresh().mode())) return new RouteReply(null, false);
        }
        Library current = library();
        String session = bearer == null ? "" : bearer;
        JSONObject cached = window.response(path, method, session);
        if (cached != null) return new RouteReply(cached, true);
        if (method.equals("GET") && LIBRARY_READS.contains(path)) {
            return new RouteReply(current.images.projectLibraryRead(path,
                    () -> current.facade.call(path, method, null, session), session), false);
        }
        // A progress upload from the app's queue is skipped when its entry was replaced meanwhile.
        JSONObject value = method.equals("POST") && path.equals("/api/progress")
                ? app.guardedProgress(() -> current.facade.call(path, method, body, session))
                : current.facade.call(path, method, body, session);
        // Poster, backdrop and avatar references become image permits of this session.
        return new RouteReply(current.images.project(value, session), false);
    }

    boolean hasPending() throws Exception {
        Library current;
        synchronized (this) { current = library; }
        return current != null && current.sync.actionable();
    }

    /**
     * Answers the setup status of an encrypted household on the device; null leaves it to HTTP.
     * The locally stored profiles are shown as a preview while the newest state is fetched.
     */
    JSONObject startup(Consumer<JSONObject> progress) throws Exception {
        E2eeWire.Status current;
        try { current = refresh(); }
        catch (E2eeWire.Unavailable unavailable) {
            if (!ACTIVE.contains(mode())) throw unavailable;
            current = null;
        }
        if (!ACTIVE.contains(mode())) return null;
        Library opened = library();
        if (current != null) {
            progress.accept(setupStatus(opened));
            try { opened.sync.refreshDetached(current); }
            catch (E2eeWire.Unavailable ignored) {
                // The stored library keeps answering while the server cannot be reached.
            }
        }
        return setupStatus(opened);
    }

    private static JSONObject setupStatus(Library current) throws Exception {
        return current.images.project(current.facade.call("/api/setup/status", "GET", null, ""), "");
    }

    void preloadExisting() throws Exception {
        if (!ACTIVE.contains(mode())) return;
        Library current = library();
        current.catalog.preloadLocal();
        current.sync.projection();
    }

    void synchronize() throws Exception {
        E2eeWire.Status current = refresh();
        if (!ACTIVE.contains(current.mode()) || administering()) return;
        Library opened = library();
        String before = opened.sync.anchor().ciphertextSha256();
        // A run publishes at most three commits, so runs follow while one moves the library or
        // its queue; what was queued before this call is then sent.
        String root;
        Set<String> queued;
        do {
            root = opened.sync.anchor().ciphertextSha256();
            queued = opened.sync.queueIds();
            opened.sync.syncDetached();
            opened.sync.finishSatisfiedDetached();
        } while (opened.sync.actionable() && (!root.equals(opened.sync.anchor().ciphertextSha256())
                || !queued.equals(opened.sync.queueIds())));
        if (!opened.sync.actionable()) {
            // Profile pictures that no profile names any more are removed from the server.
            Set<String> retained = new HashSet<>();
            for (E2eeGraph.Document document : List.of(opened.sync.confirmed(), opened.sync.projection()))
                for (E2eeLibraryData.Row profile : document.data().rows("profiles"))
                    if (profile.get("avatar_image") != null) retained.add(profile.get("avatar_image"));
            try { opened.photos.reconcile(retained); } catch (Exception ignored) {
                // Removing them is tidying only; it is tried again after the next synchronization.
            }
        }
        if (!before.equals(opened.sync.anchor().ciphertextSha256())) app.libraryChanged();
    }

    Set<String> pendingIds() throws Exception { return library().sync.queueIds(); }

    List<String> dropParked(Set<String> ids) throws Exception { return library().sync.dropParked(ids); }

    E2eeMatching.Work beginMatching(String token, E2eeMatching.Guard guard) throws Exception {
        return library().facade.beginMatching(token, guard);
    }

    // ---- Entry authority ----

    void verifyLogin(String token) throws Exception { library().domain.require(token, false); }

    /**
     * The token must still be valid on the newest library state. Without a server the last state
     * stands and the page learns that the check is pending.
     */
    void awaitEntryAuthority(String token) throws Exception {
        Library current = library();
        try { current.sync.refreshReadDetached(refresh()); }
        catch (E2eeWire.Unavailable unavailable) { entryAccess.accept(token, "pending"); }
        try { current.domain.require(token, false); }
        catch (Exception denied) { entryAccess.accept(token, "denied"); throw denied; }
    }

    String recoveryCode(String token) throws Exception {
        Library current = library();
        current.domain.require(token, true);
        byte[] key = vault.load(current.binding);
        try { return current.anchor.code(key); }
        finally { Arrays.fill(key, (byte) 0); }
    }

    // ---- Recovery code ----

    void importRecovery(String code, boolean recovery) throws Exception {
        importRecovery(code, recovery, ignored -> {});
    }

    void importRecovery(String code, boolean recovery, Consumer<RecoveryProgress.Phase> progress) throws Exception {
        try (RecoveryProgress phases = new RecoveryProgress(progress)) {
            adopt(code, recovery, phases);
        }
    }

    /**
     * Takes the household key from a recovery code. The library is read from the server into a
     * scratch store under that key first, and only a key that opens it is kept on this device.
     * An unreadable key record is replaced only when recovery is asked for.
     */
    private void adopt(String code, boolean recovery, RecoveryProgress progress) throws Exception {
        progress.phase(RecoveryProgress.Phase.DEVICE);
        E2eeWire.Status current = refresh();
        if (!ACTIVE.contains(current.mode())) throw new IOException("Die Bibliothek kann in diesem Zustand noch nicht geöffnet werden.");
        E2eeKeyStore.Binding binding = new E2eeKeyStore.Binding(origin, household, current.current().epoch());
        progress.phase(RecoveryProgress.Phase.CODE);
        try (E2eeRecovery.Transfer transfer = E2eeRecovery.parse(code, binding, false)) {
            byte[] key = transfer.key();
            try {
                String scope = "import-" + E2eeObjects.id().substring(0, 16);
                E2eeSyncStore scratch = new E2eeSyncStore(app, requested -> {
                    if (!binding.equals(requested)) throw new E2eeKeyStore.Failure(E2eeKeyStore.Code.KEY_CONFLICT);
                    return key.clone();
                }, binding, scope, scope);
                E2eeObjects.Reference root;
                try (E2eeSync imported = new E2eeSync(key, wire, scratch, binding, current.device(), schema())) {
                    imported.importAnchor(transfer.revision, transfer.head, current, progress);
                    root = imported.anchor();
                }
                progress.phase(RecoveryProgress.Phase.STORE);
                byte[] object = scratch.read("object:" + root.context().objectId());
                String envelope;
                try { envelope = E2eeJson.object(object, 3 * 1024 * 1024).getJSONObject("envelope").toString(); }
                finally { Arrays.fill(object, (byte) 0); }
                synchronized (this) { closeLibrary(); }
                if (recovery) vault.recoverVerified(key, envelope, root.context());
                else vault.importVerified(key, envelope, root.context());
                E2eeSyncStore target = new E2eeSyncStore(app, vault, binding);
                if (target.exists()) {
                    // A library kept on this device is brought up to date rather than replaced.
                    try (E2eeSync existing = new E2eeSync(key, wire, target, binding, current.device(), schema())) {
                        if (existing.initialized()) existing.refreshConfirmed(current);
                        else existing.importAnchor(transfer.revision, transfer.head, current);
                    }
                } else {
                    target.promoteFrom(scratch);
                }
                anchor(binding).rememberVerified(transfer);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        }
        progress.phase(RecoveryProgress.Phase.PROFILES);
        library().domain.profiles();
    }

    /**
     * Rebuilds the library from the oldest revision the server still keeps once the history after
     * the local root was pruned. Changes not yet published are carried over.
     */
    boolean autoReanchor() throws Exception {
        E2eeWire.Status current = refresh();
        Library old = library();
        E2eeObjects.Reference root = old.sync.anchor();
        String[] floor = E2eeSync.prunedAnchor((path, body, bearer) -> wire.request(path, body, null, bearer),
                Long.parseLong(root.context().revision()), Long.parseLong(current.current().revision()));
        byte[] key = vault.load(old.binding);
        try {
            String scope = "reanchor-" + E2eeObjects.id().substring(0, 16);
            E2eeSyncStore scratch = new E2eeSyncStore(app, requested -> {
                if (!old.binding.equals(requested)) throw new E2eeKeyStore.Failure(E2eeKeyStore.Code.KEY_CONFLICT);
                return key.clone();
            }, old.binding, scope, scope);
            try (E2eeSync fresh = new E2eeSync(key, wire, scratch, old.binding, old.device, schema())) {
                fresh.importAnchor(floor[0], floor[1], current);
                fresh.importPrunedPending(old.sync);
            }
            synchronized (this) { closeLibrary(); }
            new E2eeSyncStore(app, vault, old.binding).promoteFrom(scratch);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        library();
        return true;
    }

    // ---- Setup of an empty household ----

    JSONObject migrationState() throws Exception { return setup().state(); }

    JSONObject prepareEmptyHousehold(BooleanSupplier cancelled) throws Exception {
        return setup().prepareEmpty(cancelled);
    }

    String migrationCode() throws Exception { return setup().recoveryCode(); }

    JSONObject verifyMigrationRecovery(String text) throws Exception {
        return setup().confirmRecovery(text);
    }

    String migrationHead() throws Exception { return setup().candidateHead(); }

    JSONObject activateMigration(String head) throws Exception { return setup().activate(head); }

    JSONObject finishMigration() throws Exception { return setup().finishCommitted(); }

    /** Once the server activated the household, its recovery code installs the key here. */
    private synchronized E2eeSetup setup() {
        if (setup == null) setup = new E2eeSetup(app, store, wire, origin, household,
                recovery -> {
                    try (RecoveryProgress phases = new RecoveryProgress(ignored -> {})) {
                        adopt(recovery, false, phases);
                    }
                });
        return setup;
    }

    // ---- Key rotation ----

    // Before a rotation has begun, the administrator session starts anew from the library as
    // stored now, since its own copy does not take in what the library stored meanwhile.
    JSONArray maintenanceProfiles() throws Exception {
        endMaintenance();
        return maintenance().profiles();
    }

    String unlockMaintenance(String profile, String pin) throws Exception {
        endMaintenance();
        return maintenance().unlock(profile, pin);
    }

    JSONObject rotationState(String token) throws Exception { return maintenance().rotationState(); }

    JSONObject prepareRotation(String token, boolean restart, BooleanSupplier cancelled) throws Exception {
        E2eeMaintenance rotation = maintenance();
        // The rotation is bound to the library's state, so this session's copy closes before it begins.
        synchronized (this) { closeLibrary(); }
        return rotation.prepareRotation(token, restart, cancelled);
    }

    String rotationCode(String token) throws Exception { return maintenance().rotationCode(token); }

    JSONObject confirmRotationCode(String token, String text) throws Exception {
        return maintenance().confirmRotationCode(token, text);
    }

    String rotationHead(String token) throws Exception { return maintenance().rotationHead(token); }

    JSONObject commitRotation(String token, String head) throws Exception {
        E2eeMaintenance rotation = maintenance();
        String code = rotation.rotationCode(token);
        return promoted(code, rotation.commitRotation(token, head));
    }

    JSONObject finishRotation(String token) throws Exception {
        E2eeMaintenance rotation = maintenance();
        if (rotation.rotationState().optString("phase").equals("promoted"))
            return promoted(null, rotation.finishRotation(token));
        String code = rotation.rotationCode(token);
        return promoted(code, rotation.finishRotation(token));
    }

    /**
     * After promotion the new key is in the vault; the new code becomes this device's anchor and
     * the library of the new epoch opens on the next call.
     */
    private JSONObject promoted(String code, JSONObject result) throws Exception {
        if (!result.optString("phase").equals("promoted")) return result;
        E2eeKeyStore.Binding target = new E2eeKeyStore.Binding(origin, household, result.getString("epoch"));
        if (code != null) {
            try (E2eeRecovery.Transfer transfer = E2eeRecovery.parse(code, target, false)) {
                anchor(target).rememberVerified(transfer);
            }
        }
        synchronized (this) {
            if (maintenance != null) maintenance.close();
            maintenance = null;
        }
        refresh();
        return result;
    }

    /**
     * Ends an administrator session that has not begun a rotation, when E2eeUi's dialogs end and
     * before its profiles are loaded or checked again, so the library synchronises again; a begun
     * one keeps the library closed until it is finished.
     */
    void endMaintenance() throws Exception {
        E2eeMaintenance ending;
        synchronized (this) {
            ending = maintenance;
            if (ending == null || rotationBegun()) return;
            maintenance = null;
        }
        ending.close();
    }

    /**
     * The administrator session works on its own copy of the library, so the library of this
     * session closes once a rotation has begun and stays closed until the rotation is done.
     */
    private synchronized E2eeMaintenance maintenance() throws Exception {
        if (closed) throw new IOException("Bitte den Haushalt erneut öffnen.");
        if (maintenance == null) {
            E2eeWire.Status current = refresh();
            maintenance = new E2eeMaintenance(app, store, wire,
                    new E2eeKeyStore.Binding(origin, household, current.current().epoch()), current.device(), schema());
            if (rotationBegun()) closeLibrary();
        }
        return maintenance;
    }

    /**
     * The administrator session's copy does not take in what the library stores meanwhile, so the
     * background synchronisation leaves the store to it while it is open.
     */
    private synchronized boolean administering() { return maintenance != null; }

    /** An administrator session holds the library only once its rotation has begun. */
    private synchronized boolean rotationBegun() throws Exception {
        return maintenance != null && !maintenance.rotationState().getString("phase").equals("not_started");
    }

    // ---- Conflicts ----

    JSONArray conflictProfiles() throws Exception { return conflicts().profiles(); }

    String unlockConflict(String profile, String pin) throws Exception { return conflicts().unlock(profile, pin); }

    JSONObject conflictReview(String token) throws Exception { return conflicts().review(token); }

    void keepConfirmed(String token, String binding) throws Exception {
        conflicts().keepConfirmed(token, binding);
        app.libraryChanged();
    }

    private synchronized E2eeConflictResolution conflicts() throws Exception {
        Library current = library();
        if (conflicts == null) conflicts = new E2eeConflictResolution(current.sync, current.attempts);
        return conflicts;
    }

    // ---- Covers and images ----

    void wakeCovers() throws Exception { if (ACTIVE.contains(mode())) library().images.wakeWarmup(); }

    void pauseCovers() throws Exception {
        Library current;
        synchronized (this) { current = library; }
        if (current != null) current.images.pauseWarmup();
    }

    JSONObject readWindowCover(String token, String action, String job) throws Exception {
        return ACTIVE.contains(mode()) ? library().images.readWindowCover(token, action, job) : null;
    }

    JSONObject cancelCheckingCover(String token, String job) throws Exception {
        Library current = library();
        current.domain.require(token, false);
        return current.images.cancelPendingCover(job);
    }

    JSONObject coverPreload(String token, String action, String job) throws Exception {
        return library().images.coverPreload(token, action, job);
    }

    void awaitImageControl() throws Exception { awaitImageControl(new E2eeSummaryReads.Deadline()); }

    /**
     * Waits for an image-control round that is still running. Image loads call this while they
     * hold their own locks, so it takes none of this session's.
     */
    void awaitImageControl(E2eeSummaryReads.Deadline deadline) throws Exception { deadline.await(control); }

    synchronized long beginImageControl() {
        if (control.isDone()) control = new CompletableFuture<>();
        return ++controlGeneration;
    }

    /**
     * Fetches the newest library state, so permits are checked against rights changed on other
     * devices.
     */
    ImageControl fetchImageControl() throws Exception {
        try {
            E2eeWire.Status current = refresh();
            if (ACTIVE.contains(current.mode()) && !administering()) {
                // Another device's commits reach the open page as synchronize() reports its own.
                Library opened = library();
                String before = opened.sync.anchor().ciphertextSha256();
                opened.sync.refreshReadDetached(current);
                if (!before.equals(opened.sync.anchor().ciphertextSha256())) app.libraryChanged();
            }
            return new ImageControl(current);
        } catch (Exception failure) {
            // A failed round releases its waiters; the images keep the last confirmed state.
            synchronized (this) { control.complete(null); }
            throw failure;
        }
    }

    synchronized void finishImageControl(long generation, ImageControl result) throws Exception {
        if (generation != controlGeneration) return;
        if (library != null && ACTIVE.contains(result.status().mode())) library.images.confirmControl();
        control.complete(null);
    }

    void guardImage(String key, boolean compatibility) throws Exception {
        // Images outside the library are loaded the legacy way and carry no permit.
        if (!compatibility) library().images.validate(key);
    }

    E2eeImages.Load prepareImage(String key) throws Exception {
        if (!key.startsWith(E2eeImages.PREFIX) || !ACTIVE.contains(mode())) return null;
        return library().images.prepare(key);
    }

    // ---- Profiles and reads ----

    void clearProfiles() {
        Library current;
        synchronized (this) { current = library; }
        if (current != null) {
            current.domain.clearSessions();
            current.images.clear();
        }
    }

    void invalidateReads() { window.invalidate(); }

    E2eeSummaryReads.Change summaryProfileChange() { return summaryReads.change(); }

    /** The setup and the rotation are closed outside this session's lock, as they call into it. */
    @Override public void close() {
        window.revoke();
        E2eeSetup closingSetup;
        E2eeMaintenance closingMaintenance;
        synchronized (this) {
            closed = true;
            closeLibrary();
            closingSetup = setup;
            closingMaintenance = maintenance;
            setup = null;
            maintenance = null;
            control.complete(null);
        }
        if (closingSetup != null) closingSetup.close();
        if (closingMaintenance != null) closingMaintenance.close();
        summaryReads.close();
    }

    // ---- The library of one key epoch ----

    private JSONObject schema() throws Exception {
        synchronized (this) {
            if (schema == null) {
                try (InputStream asset = app.getAssets().open("e2ee-private-schema-v1.json")) {
                    schema = E2eeJson.object(ApiClient.readBytes(asset, 1048576), 1048576);
                }
            }
            return schema;
        }
    }

    private RecoveryAnchor anchor(E2eeKeyStore.Binding binding) throws IOException {
        E2eeLocalStore anchors = new E2eeLocalStore(app, vault, binding, "recovery-anchor");
        return new RecoveryAnchor(binding, new RecoveryAnchor.Storage() {
            @Override public JSONObject load() throws Exception {
                E2eeLocalStore.State state = anchors.load();
                return state == null ? null : state.control();
            }

            @Override public void save(JSONObject state) throws Exception { anchors.save(state, Map.of()); }
        });
    }

    /**
     * Opens the library of the known epoch, also without the server when it was known before.
     * A missing key is reported as the key store's failure, which asks for the recovery code.
     */
    private synchronized Library library() throws Exception {
        if (closed) throw new IOException("Bitte den Haushalt erneut öffnen.");
        if (rotationBegun()) throw new IOException("Bitte zuerst den begonnenen Schlüsselwechsel abschließen.");
        JSONObject known = known();
        if (!ACTIVE.contains(known.optString("mode"))) {
            throw new IOException("Die private Bibliothek ist auf diesem Gerät noch nicht eingerichtet.");
        }
        E2eeKeyStore.Binding binding = new E2eeKeyStore.Binding(origin, household, known.getString("epoch"));
        String device = known.getString("device");
        if (library != null && library.binding.equals(binding) && library.device.equals(device)) return library;
        closeLibrary();
        library = new Library(binding, device);
        return library;
    }

    private void closeLibrary() {
        if (conflicts != null) conflicts.close();
        conflicts = null;
        if (library != null) library.close();
        library = null;
    }

    private final class Library implements AutoCloseable {
        final E2eeKeyStore.Binding binding;
        final String device;
        final E2eeSyncStore store;
        final E2eeSync sync;
        final E2eePinAttempts attempts;
        final E2eeCatalog catalog;
        final E2eeDomain domain;
        final E2eeProfileImages.Store photos;
        final E2eeFacade facade;
        final E2eeImages images;
        final RecoveryAnchor anchor;
        final ExecutorService matching = Executors.newSingleThreadExecutor();

        Library(E2eeKeyStore.Binding binding, String device) throws Exception {
            this.binding = binding;
            this.device = device;
            store = new E2eeSyncStore(app, vault, binding);
            byte[] key = vault.load(binding);
            try {
                sync = new E2eeSync(key, wire, store, binding, device, schema());
            } finally {
                Arrays.fill(key, (byte) 0);
            }
            E2eeCatalog openedCatalog = null;
            E2eeImages openedImages = null;
            try {
                // A key without a confirmed library, for example after an interrupted import,
                // needs the recovery code again.
                if (!sync.initialized()) throw new E2eeKeyStore.Failure(E2eeKeyStore.Code.KEY_REQUIRED);
                // Writes stay stopped while a rotation of this epoch is open.
                if (store.rotationExists()) sync.suspendWrites();
                sync.summaryReads(summaryReads);
                sync.readInvalidator(window::invalidate);
                // A completion may cite the server head as witness once it equals the local root.
                sync.readyPin(() -> {
                    E2eeWire.Status current = status;
                    E2eeObjects.Reference root = sync.anchor();
                    if (current == null || !current.current().epoch().equals(binding.epoch())
                            || !current.current().revision().equals(root.context().revision())
                            || !current.current().hash().equals(root.ciphertextSha256())) return null;
                    return Json.object("epoch", binding.epoch(), "revision", current.current().revision(),
                            "head", current.current().hash());
                });
                attempts = new E2eePinAttempts(new E2eeLocalStore(app, vault, binding, "pin-attempts"), household);
                catalog = openedCatalog = new E2eeCatalog(E2eeCatalog.transport(transport),
                        catalogCache(new E2eeLocalStore(app, vault, binding, "public-catalog")), contract(),
                        System::currentTimeMillis, E2eeCatalog.images(transport))
                        .derived(new E2eeLocalStore(app, vault, binding, "catalog-views"));
                catalog.summaryReads(summaryReads);
                domain = new E2eeDomain(sync, attempts, catalog);
                domain.summaryReads(summaryReads);
                photos = E2eeProfileImages.transport(transport, sync::syncSecret,
                        E2eeProfileImages.persistent(new E2eeLocalStore(app, vault, binding, "profile-images")));
                facade = new E2eeFacade(domain, token, catalog, probe).photos(photos)
                        .playbackPriority(app.playbackPriority)
                        .automaticMatching(matching, () -> { backgroundChanged.run(); app.libraryChanged(); });
                images = openedImages = new E2eeImages(sync, domain, catalog, E2eeImageFormat.nativeDecoder(), photos)
                        .readWindow(window, E2eeSession.this::awaitImageControl)
                        .repaired(app::imageRepaired)
                        // The cache digests its owner itself and is cleared for another one; the
                        // download covers (OfflineMedia) look up the same entries under this owner.
                        .displayCache(app.displayImages, "https://www.home-media.example\n" + household,
                                app::imageCacheDays)
                        .playbackPriority(app.playbackPriority)
                        .warmup(() -> app.foreground || app.backgroundJobs.hasPrivateWork());
                images.summaryReads(summaryReads);
                anchor = anchor(binding);
            } catch (Exception failure) {
                matching.shutdownNow();
                if (openedImages != null) openedImages.close();
                if (openedCatalog != null) openedCatalog.close();
                sync.close();
                throw failure;
            }
        }

        @Override public void close() {
            matching.shutdownNow();
            images.close();
            catalog.close();
            domain.clearSessions();
            sync.close();
        }
    }

    private JSONObject contract() throws Exception {
        try (InputStream asset = app.getAssets().open("catalog-contract-v1.json")) {
            return E2eeJson.object(ApiClient.readBytes(asset, 1048576), 1048576);
        }
    }

    /** The catalog's cache lives in the library's encrypted public-catalog store. */
    private static E2eeCatalog.Cache catalogCache(E2eeLocalStore catalog) {
        return new E2eeCatalog.Cache() {
            @Override public long generation() throws Exception { return catalog.catalogGeneration(); }

            @Override public byte[] read(String id) throws Exception {
                try (E2eeLocalStore.CatalogRecords records = catalog.openCatalog()) { return records.read(id); }
            }

            @Override public void write(String id, byte[] bytes) throws Exception { catalog.updateCatalog(id, bytes); }

            @Override public String fingerprint(List<String> ids) throws Exception {
                try (E2eeLocalStore.CatalogRecords records = catalog.openCatalog()) { return records.fingerprint(ids); }
            }
        };
    }
}
