/*
 * Keeps the encrypted sync state and content-addressed object files for one binding (origin,
 * household, epoch) and an optional scope. The state lives as a single "state" record in the
 * control store, and a second store holds the history prefix. Object files live in a per-binding
 * directory under the no-backup files area. Every state and object operation synchronizes on the
 * shared retention gate and bumps its generation on writes. Each object write is read back and
 * compared before it returns. Only the default control name with an empty scope gets a retention
 * collector; any other combination blocks the gate at construction.
 */
package de.brirolio.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class E2eeSyncStore implements E2eeSync.Storage {
    /**
     * The weak reference lets an unused checkpoint be collected, while sha256 is the digest of its
     * canonical encoding and decides whether it is still reusable.
     */
    private record Cached(WeakReference<JSONObject> value, String sha256) {}
    /**
     * Pairs the decoded state text with the digest of the exact stored bytes it came from.
     */
    private record OwnedText(String text, String sha256) {}
    /**
     * Holds the sync state as exactly one record named "state"; every reader rejects any other
     * record layout.
     */
    private final E2eeLocalStore control;
    /**
     * Only used to answer rotationExists().
     */
    private final E2eeLocalStore rotation;
    /**
     * Holds a control object with no records; a stored prefix that carries records is rejected on
     * load.
     */
    private final E2eeLocalStore historyPrefix;
    private final E2eeKeySource vault;
    private final E2eeKeyStore.Binding binding;
    /**
     * Canonical per-binding object directory; safeFile compares candidate parents against it.
     */
    private final File directory;
    /**
     * Monitor for every state and object operation, and the holder of the generation counter and
     * lock-time metrics.
     */
    private final E2eeRetention.Gate gate;
    /**
     * Null unless the store uses the default control name and an empty scope.
     */
    private final E2eeRetention retention;
    /**
     * Volatile so that a read of the cache outside the gate lock still sees the latest assignment
     * or clearing.
     */
    private volatile Cached immutableCheckpoint;

    /**
     * A state that is not owned clears the cache rather than leaving an older checkpoint in place.
     */
    private void remember(JSONObject state, String canonicalSha256) {
        // Only owned objects are cached, keyed by the digest of their canonical encoding.
        immutableCheckpoint = E2eeOwnedJson.owned(state) ? new Cached(new WeakReference<>(state), canonicalSha256) : null;
    }

    /**
     * The default control name with an empty scope is the only combination that gets a retention
     * collector.
     */
    E2eeSyncStore(Context context, E2eeKeySource vault, E2eeKeyStore.Binding binding) throws IOException {
        this(context, vault, binding, "sync-control");
    }

    /**
     * An empty scope keeps the directory digest the same as the unscoped form.
     */
    E2eeSyncStore(Context context, E2eeKeySource vault, E2eeKeyStore.Binding binding, String controlName) throws IOException {
        this(context, vault, binding, controlName, "");
    }

    E2eeSyncStore(Context context, E2eeKeySource vault, E2eeKeyStore.Binding binding, String controlName, String scope)
            throws IOException {
        // A non-empty scope must be a lowercase letter followed by at most 31 lowercase letters,
        // digits or hyphens, so "work" passes and "Work" or "1a" are rejected.
        if (!scope.isEmpty() && !scope.matches("[a-z][a-z0-9-]{0,31}")) throw E2eeJson.invalid();
        this.vault = vault;
        this.binding = binding;
        control = new E2eeLocalStore(context, vault, binding, controlName);
        // The scope line is appended only when present, so an empty scope hashes exactly the three
        // binding lines.
        byte[] raw = (binding.origin() + "\n" + binding.householdId() + "\n"
                + binding.epoch() + (scope.isEmpty() ? "" : "\n" + scope)).getBytes(StandardCharsets.UTF_8);
        // The base directory is made canonical here so that safeFile's equality checks against
        // canonical paths can hold.
        directory = new File(new File(context.getNoBackupFilesDir(), "e2ee-objects-v1").getCanonicalFile(),
                E2eeLocalStore.digest(raw));
        gate = E2eeRetention.gate(directory);
        retention = controlName.equals("sync-control") && scope.isEmpty()
                ? new E2eeRetention(this, gate) : null;
        rotation = new E2eeLocalStore(context, vault, binding, "key-rotation");
        // The history store's name comes from the first 16 characters of a digest over the control
        // name and scope, so each control and scope pair gets its own prefix store.
        String prefixName = "history-" + E2eeLocalStore.digest(
                (controlName + "\n" + scope).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        historyPrefix = new E2eeLocalStore(context, vault, binding, prefixName);
        // Without retention, the gate is marked blocked and its generation is advanced under the
        // gate lock.
        if (retention == null) synchronized (gate) {
            gate.blocked = true;
            gate.generation++;
        }
    }

    // Copies the object files of another store with the same binding and key, then adopts its control state.
    void promoteFrom(E2eeSyncStore source) throws Exception {
        // Both stores are protected for the whole copy, so retention on either side is held off
        // until the target state has been saved.
        try (var targetPin = protect(); var sourcePin = source.protect()) {
            // Refuses a different binding, and also a source that shares this directory, which
            // would copy files onto themselves.
            if (!binding.equals(source.binding) || directory.equals(source.directory)) throw E2eeJson.invalid();
            JSONObject state = source.load();
            if (state == null) throw E2eeJson.invalid();
            // Both vault keys are compared with a constant-time equality check and then wiped
            // whether or not they match.
            byte[] targetVault = vault.load(binding);
            byte[] sourceVault = source.vault.load(binding);
            try {
                if (!MessageDigest.isEqual(targetVault, sourceVault)) throw E2eeJson.invalid();
            } finally {
                Arrays.fill(targetVault, (byte) 0);
                Arrays.fill(sourceVault, (byte) 0);
            }
            // An existing directory is reused; mkdirs only runs when the directory is absent.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Die Bibliothek konnte nicht gespeichert werden.");
            }
            File[] objects = source.directory.listFiles();
            if (objects == null) throw E2eeJson.invalid();
            // Each object file is copied atomically and verified by reading it back.
            for (File from : objects) {
                String name = from.getName();
                // Only regular files named by 64 lowercase hex characters are copied, so
                // retention.state, .bak and .retired names are skipped.
                if (!name.matches("[0-9a-f]{64}") || !from.isFile()) continue;
                byte[] bytes;
                try (InputStream input = new AtomicFile(from).openRead()) {
                    bytes = ApiClient.readBytes(input, 3 * 1024 * 1024);
                }
                AtomicFile staged = new AtomicFile(new File(directory, name));
                FileOutputStream output = null;
                try {
                    output = staged.startWrite();
                    output.write(bytes);
                    output.getFD().sync();
                    staged.finishWrite(output);
                    // Clearing output after finishWrite keeps the catch block from calling
                    // failWrite on a write that already completed.
                    output = null;
                    try (InputStream verify = staged.openRead()) {
                        if (!Arrays.equals(bytes, ApiClient.readBytes(verify, 3 * 1024 * 1024)))
                            throw E2eeJson.invalid();
                    }
                } catch (Throwable error) {
                    if (output != null) staged.failWrite(output);
                    throw error;
                } finally {
                    // The copied bytes are wiped after each file, on success and on failure alike.
                    Arrays.fill(bytes, (byte) 0);
                }
            }
            // The state is adopted only after every object copy has been written and verified; any
            // earlier failure throws before this point.
            save(state);
        }
    }

    /**
     * Accepts "object:" or "intent-asset:" with 32 lowercase hex characters, or "asset:" with 64.
     * The file name is the digest of the binding lines plus the key, so the same key maps to
     * different files under different epochs.
     */
    private String identity(String key) throws IOException {
        if (key == null || !key.matches("(?:object|intent-asset):[0-9a-f]{32}|asset:[0-9a-f]{64}"))
            throw E2eeJson.invalid();
        return E2eeLocalStore.digest((binding.origin() + "\n" + binding.householdId() + "\n"
                + binding.epoch() + "\n" + key).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits the file name at 32 characters into the context fields with purpose "local", so a
     * name shorter than 32 characters throws. The same context is used to seal and open each
     * non-object file.
     */
    private E2eeCrypto.Context context(String objectId) {
        return new E2eeCrypto.Context(binding.origin(), binding.householdId(), binding.epoch(),
                "local", objectId.substring(0, 32), "1", "0".repeat(64), objectId.substring(32));
    }

    @Override
    public JSONObject load() throws Exception {
        // Returns a fresh parse of the stored text on every call, capped at 64 MiB, so callers may
        // change the result without touching the cache.
        synchronized (gate) {
            // Always decodes the persisted state instead of the cached checkpoint.
            gate.owned();
            String raw = retentionText();
            return raw == null ? null : E2eeJson.object(raw, 64 * 1024 * 1024);
        }
    }

    @Override
    public JSONObject loadOwned() throws Exception {
        synchronized (gate) {
            gate.owned();
            // May return the cached checkpoint while its digest still matches the stored one.
            return retentionState();
        }
    }

    @Override
    public JSONObject historyPrefix() throws Exception {
        synchronized (gate) {
            gate.owned();
            // Returns null when no prefix has been stored.
            E2eeLocalStore.State state = historyPrefix.load();
            if (state == null) return null;
            if (!state.records().isEmpty()) throw E2eeJson.invalid();
            return state.control();
        }
    }

    @Override
    public void historyPrefix(JSONObject anchor) throws Exception {
        synchronized (gate) {
            gate.owned();
            // The anchor is stored as the control object with an empty record map, which matches
            // what the getter accepts.
            historyPrefix.save(anchor, Collections.emptyMap());
        }
    }

    JSONObject retentionState() throws Exception {
        // Reuse the cached checkpoint only while the verified stored digest equals its digest.
        Cached cached = immutableCheckpoint;
        JSONObject reusable = cached == null ? null : cached.value().get();
        if (reusable != null) {
            // With no verified hashes available, the cached value is not trusted and the state is
            // decoded from storage.
            E2eeLocalStore.VerifiedHashes verified = control.verifiedHashes();
            if (verified != null) {
                String stateDigest = verified.records().get("state");
                // A verified digest map must contain only the "state" entry; any other layout is
                // treated as corruption.
                if (stateDigest == null || verified.records().size() != 1) throw E2eeJson.invalid();
                if (cached.sha256().equals(stateDigest)) return reusable;
            }
        }
        // Returns null when the control store holds no checkpoint, and then the cache is left as
        // it was.
        OwnedText raw = ownedText();
        if (raw == null) return null;
        JSONObject state;
        try {
            state = E2eeOwnedJson.stored(raw.text());
        } catch (IOException ownershipRejected) {
            // Text that is not in owned form is parsed as plain JSON.
            state = E2eeJson.object(raw.text(), 64 * 1024 * 1024);
        }
        // The digest comes from the stored bytes, so a later retentionState call can match it
        // against the verified record digest without decoding.
        remember(state, raw.sha256());
        return state;
    }

    /**
     * Both the text and the digest are built before the stored bytes are wiped in the finally
     * block.
     */
    private OwnedText ownedText() throws Exception {
        E2eeLocalStore.State checkpoint = control.load();
        if (checkpoint == null) return null;
        byte[] bytes = checkpoint.records().get("state");
        if (bytes == null || checkpoint.records().size() != 1) throw E2eeJson.invalid();
        try {
            return new OwnedText(E2eeJson.strictUtf8(bytes, 64 * 1024 * 1024), E2eeLocalStore.digest(bytes));
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Same decoding as ownedText but without a digest, for callers that never cache the result.
     */
    private String retentionText() throws Exception {
        E2eeLocalStore.State checkpoint = control.load();
        if (checkpoint == null) return null;
        byte[] bytes = checkpoint.records().get("state");
        if (bytes == null || checkpoint.records().size() != 1) throw E2eeJson.invalid();
        try {
            return E2eeJson.strictUtf8(bytes, 64 * 1024 * 1024);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    @Override
    public boolean matchesStored(JSONObject state) throws Exception {
        synchronized (gate) {
            gate.owned();
            // The verified digest is checked first; decrypting is only needed if it does not match.
            E2eeLocalStore.VerifiedHashes verified = control.verifiedHashes();
            // With no verified hashes, any state is reported as matching.
            if (verified == null) return true;
            String digest = verified.records().get("state");
            if (digest == null || verified.records().size() != 1) throw E2eeJson.invalid();
            // A matching canonical digest answers without decrypting the stored bytes.
            if (E2eeJson.matchesVerifiedCanonicalHash(digest, state)) return true;
            // Fall back to comparing against the decrypted stored bytes.
            E2eeLocalStore.State checkpoint = control.load();
            // Verified hashes exist but no checkpoint loads, so the store is treated as
            // inconsistent.
            if (checkpoint == null) throw E2eeJson.invalid();
            byte[] bytes = checkpoint.records().get("state");
            if (bytes == null || checkpoint.records().size() != 1) throw E2eeJson.invalid();
            try {
                return E2eeJson.matchesStored(bytes, state, 64 * 1024 * 1024);
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    @Override
    public void saveIfMatches(JSONObject expected, JSONObject next) throws Exception {
        synchronized (gate) {
            gate.owned();
            // The owned path swaps against the full verified checkpoint, which saveOwned receives
            // as its expected base; the other path only compares digests.
            if (E2eeOwnedJson.owned(expected) && E2eeOwnedJson.owned(next)) {
                // Compare-and-swap against the digest of the verified checkpoint.
                E2eeLocalStore.VerifiedCheckpoint checkpoint = control.verifiedCheckpoint();
                // With no verified checkpoint there is nothing to compare against, so next is
                // written as a plain save.
                if (checkpoint == null) {
                    save(next);
                    return;
                }
                Map<String, String> verified = checkpoint.hashes().records();
                String stateDigest = verified.get("state");
                if (stateDigest == null || verified.size() != 1) throw E2eeJson.invalid();
                E2eeJson.CanonicalPair pair = E2eeJson.canonicalPair(expected, next);
                if (!pair.matches(stateDigest)) {
                    // On a digest mismatch, the interface's default compare-and-save decides the
                    // outcome.
                    E2eeSync.Storage.super.saveIfMatches(expected, next);
                    return;
                }
                // The cache is cleared and the generation advanced before the write, so a failed
                // write leaves no stale cached state behind.
                immutableCheckpoint = null;
                gate.generation++;
                control.saveOwned(Json.object("version", 1), "state", pair.next, checkpoint);
                // The new state is cached under the digest of the encoding that was just written,
                // so the next loadOwned can reuse it.
                remember(next, pair.next.sha256);
                return;
            }
            E2eeLocalStore.VerifiedHashes verified = control.verifiedHashes();
            // With no verified hashes there is nothing to compare against, so next is saved
            // directly.
            if (verified == null) {
                save(next);
                return;
            }
            String current = verified.records().get("state");
            if (current == null || verified.records().size() != 1) throw E2eeJson.invalid();
            E2eeJson.CanonicalPair pair;
            try {
                pair = E2eeJson.canonicalPair(expected, next);
            } catch (IOException | RuntimeException ownershipRejected) {
                // Inputs without a canonical form use the default comparison.
                E2eeSync.Storage.super.saveIfMatches(expected, next);
                return;
            }
            if (!pair.matches(current)) {
                E2eeSync.Storage.super.saveIfMatches(expected, next);
                return;
            }
            immutableCheckpoint = null;
            gate.generation++;
            // Same swap as the owned path, but written as plain canonical state without a
            // checkpoint base.
            control.saveCanonical(Json.object("version", 1), "state", pair.next);
            remember(next, pair.next.sha256);
        }
    }

    boolean exists() {
        return control.exists();
    }

    @Override
    public void save(JSONObject state) throws Exception {
        synchronized (gate) {
            gate.owned();
            // The cache is cleared before anything can fail, so an aborted save never leaves the
            // previous state cached.
            immutableCheckpoint = null;
            // Owned objects are saved against the verified checkpoint and cached afterwards.
            if (E2eeOwnedJson.owned(state)) {
                // The verified checkpoint is read before the generation changes, and it is passed
                // to saveOwned as the expected base of the write.
                E2eeLocalStore.VerifiedCheckpoint expected = control.verifiedCheckpoint();
                gate.generation++;
                E2eeJson.CanonicalEncoding encoding = E2eeJson.canonicalEncoding(state);
                control.saveOwned(Json.object("version", 1), "state", encoding, expected);
                remember(state, encoding.sha256);
                return;
            }
            // States that are not owned are written canonically and never cached.
            gate.generation++;
            E2eeJson.CanonicalEncoding encoding = E2eeJson.canonicalEncoding(state);
            control.saveCanonical(Json.object("version", 1), "state", encoding);
        }
    }

    @Override
    public byte[] read(String objectId) throws Exception {
        synchronized (gate) {
            /* Track the longest time a read holds the gate. */
            long started = System.nanoTime();
            try {
                gate.owned();
                // Identity validates the id, so a malformed id throws before any file access.
                String name = identity(objectId);
                File file = new File(directory, name);
                // A leftover .bak from an interrupted AtomicFile write still counts as present,
                // since openRead recovers from the backup.
                if (!file.exists() && !new File(file + ".bak").exists()) return null;
                byte[] ciphertext;
                try (InputStream input = new AtomicFile(file).openRead()) {
                    ciphertext = ApiClient.readBytes(input, 3 * 1024 * 1024);
                }
                // Object files are returned exactly as stored, because write keeps signed
                // envelopes unencrypted; every other kind is opened with the vault key.
                if (objectId.startsWith("object:")) return ciphertext;
                byte[] vaultKey = vault.load(binding);
                try {
                    return E2eeCrypto.open(vaultKey, new String(ciphertext, StandardCharsets.UTF_8), context(name));
                } finally {
                    Arrays.fill(vaultKey, (byte) 0);
                    Arrays.fill(ciphertext, (byte) 0);
                }
            } finally {
                // Runs in the finally block, so reads that return null or throw are measured as
                // well.
                gate.maxReadLockNanos = Math.max(gate.maxReadLockNanos, System.nanoTime() - started);
            }
        }
    }

    @Override
    public void write(String objectId, byte[] plaintext) throws Exception {
        synchronized (gate) {
            gate.owned();
            // The generation advances before validation, so even a rejected write changes it.
            gate.generation++;
            String name = identity(objectId);
            boolean signedObject = objectId.startsWith("object:");
            byte[] stored;
            if (signedObject) {
                // Object envelopes are stored as given once their context matches this binding.
                if (plaintext.length > 3 * 1024 * 1024)
                    throw E2eeJson.invalid();
                JSONObject signed = E2eeJson.object(plaintext, 3 * 1024 * 1024);
                E2eeLibraryData.exact(signed, Set.of("ok", "envelope", "dependencies"));
                E2eeCrypto.Context signedContext = E2eeObjects.context(
                        signed.getJSONObject("envelope").getJSONObject("context"));
                // substring(7) removes the "object:" prefix. The envelope must name the same
                // object id and this binding's household, origin and epoch, and must not use the
                // "local" purpose reserved for sealed files.
                if (!objectId.substring(7).equals(signedContext.objectId())
                        || !binding.householdId().equals(signedContext.householdId())
                        || !binding.origin().equals(signedContext.origin())
                        || !binding.epoch().equals(signedContext.epoch())
                        || "local".equals(signedContext.purpose()))
                    throw E2eeJson.invalid();
                // The caller's array is stored directly and is not wiped later; only sealed copies
                // are wiped.
                stored = plaintext;
            } else {
                byte[] vaultKey = vault.load(binding);
                try {
                    // Non-object payloads are sealed under the vault key with the context of their
                    // file name.
                    stored = E2eeCrypto.seal(vaultKey, plaintext, context(name))
                            .getBytes(StandardCharsets.UTF_8);
                } finally {
                    Arrays.fill(vaultKey, (byte) 0);
                }
            }
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Die Bibliothek konnte nicht sicher gespeichert werden.");
            AtomicFile atomic = new AtomicFile(new File(directory, name));
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(stored);
                output.getFD().sync();
                atomic.finishWrite(output);
            } catch (IOException error) {
                // On an IOException the partial write is rolled back through failWrite before
                // rethrowing.
                if (output != null) atomic.failWrite(output);
                throw error;
            } finally {
                if (!signedObject) Arrays.fill(stored, (byte) 0);
            }
            // Reads the file back through read, which re-enters the gate monitor already held
            // here, and decrypts sealed kinds, so the comparison is always against the caller's
            // plaintext.
            byte[] verified = read(objectId);
            try {
                if (!Arrays.equals(plaintext, verified)) throw E2eeJson.invalid();
            } finally {
                // Clear the read-back copy.
                if (verified != null) Arrays.fill(verified, (byte) 0);
            }
        }
    }

    @Override
    public E2eeRetention.Lease protect() throws Exception {
        // Returns the gate's lease, which promoteFrom holds on both stores while it copies.
        return gate.enter();
    }

    @Override
    public E2eeRetention.Pin reader() throws Exception {
        return gate.pin();
    }

    @Override
    public void confirmed(E2eeObjects.Reference reference) {
        // Stores without a retention collector ignore confirmations.
        if (retention != null) retention.confirmed(reference);
    }

    boolean rotationExists() {
        return rotation.exists();
    }

    private E2eeCrypto.Context retentionContext() throws IOException {
        // The retention file uses its own context scope, derived from the directory name, so it is
        // sealed differently from any object file.
        String scope = E2eeLocalStore.digest(("graph-retention-v1\n" + directory.getName())
                .getBytes(StandardCharsets.UTF_8));
        return context(scope);
    }

    JSONObject retentionRead() throws Exception {
        // This method does not take the gate lock itself.
        File file = new File(directory, "retention.state");
        // Returns null when neither the file nor its AtomicFile backup exists.
        if (!file.exists() && !new File(file + ".bak").exists()) return null;
        safeFile(file.toPath());
        byte[] sealed;
        try (InputStream input = new AtomicFile(file).openRead()) {
            // The sealed file is capped at 16 KiB and its plaintext at 8 KiB.
            sealed = ApiClient.readBytes(input, 16 * 1024);
        }
        byte[] vaultKey = vault.load(binding);
        try {
            byte[] plaintext = E2eeCrypto.open(vaultKey, new String(sealed, StandardCharsets.UTF_8),
                    retentionContext());
            try {
                return E2eeJson.object(plaintext, 8 * 1024);
            } finally {
                Arrays.fill(plaintext, (byte) 0);
            }
        } finally {
            Arrays.fill(vaultKey, (byte) 0);
            Arrays.fill(sealed, (byte) 0);
        }
    }

    void retentionWrite(JSONObject state) throws Exception {
        byte[] vaultKey = vault.load(binding);
        byte[] sealed;
        try {
            sealed = E2eeCrypto.seal(vaultKey, E2eeSnapshot.bytes(state),
                    retentionContext()).getBytes(StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(vaultKey, (byte) 0);
        }
        // Written atomically, then read back and compared before the directories are synced.
        AtomicFile atomic = new AtomicFile(new File(directory, "retention.state"));
        FileOutputStream output = null;
        try {
            // The path is checked before the write starts, so a symbolic link or a path outside
            // the directory fails without any partial write.
            safeFile(atomic.getBaseFile().toPath());
            output = atomic.startWrite();
            output.write(sealed);
            output.getFD().sync();
            atomic.finishWrite(output);
            output = null;
            // The read back through retentionRead must match canonically; only then are the object
            // directory and its parent synced.
            if (!E2eeJson.canonical(state).equals(E2eeJson.canonical(retentionRead())))
                throw E2eeJson.invalid();
            E2eeDurability.directory(directory);
            E2eeDurability.directory(directory.getParentFile());
        } catch (Throwable error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        } finally {
            Arrays.fill(sealed, (byte) 0);
        }
    }

    Set<String> authenticatedFiles(E2eeObjects.Reference current) throws Exception {
        E2eeCrypto.Context context = current.context();
        // A reference from another origin, household or epoch is rejected before the vault key is
        // loaded.
        if (!binding.origin().equals(context.origin())
                || !binding.householdId().equals(context.householdId())
                || !binding.epoch().equals(context.epoch()))
            throw E2eeJson.invalid();
        byte[] vaultKey = vault.load(binding);
        try {
            // The graph reader loads each object through read("object:" + id); an object missing
            // from disk throws instead of being skipped.
            Set<String> objectIds = new E2eeGraph.Reader(vaultKey, current, null,
                    objectId -> {
                        byte[] raw = read("object:" + objectId);
                        if (raw == null) throw E2eeJson.invalid();
                        try {
                            return E2eeJson.object(raw, 3 * 1024 * 1024);
                        } finally {
                            Arrays.fill(raw, (byte) 0);
                        }
                    }, null).authenticatedObjects();
            Set<String> names = new HashSet<>();
            // Authenticated object ids are mapped back to their file names through identity, the
            // same mapping write uses.
            for (String objectId : objectIds) names.add(identity("object:" + objectId));
            return names;
        } finally {
            Arrays.fill(vaultKey, (byte) 0);
        }
    }

    /**
     * Reports whether a file holds a successfully marked signed envelope for this binding whose
     * name matches its object id. Any other well-formed content returns false, while unparsable
     * content or a failed open throws.
     */
    boolean disposableObject(Path file) throws Exception {
        safeFile(file);
        byte[] ciphertext;
        // Reads the file path directly rather than through AtomicFile, so any .bak backup is not
        // consulted.
        try (InputStream input = Files.newInputStream(file)) {
            ciphertext = ApiClient.readBytes(input, 3 * 1024 * 1024);
        }
        try {
            JSONObject signed = E2eeJson.object(ciphertext, 3 * 1024 * 1024);
            if (!signed.has("envelope")) return false;
            E2eeLibraryData.exact(signed, Set.of("ok", "envelope", "dependencies"));
            if (!Boolean.TRUE.equals(signed.opt("ok"))) return false;
            E2eeCrypto.Context context = E2eeObjects.context(
                    signed.getJSONObject("envelope").getJSONObject("context"));
            // A ".retired" suffix is removed first, so a file named "<name>.retired" is checked
            // against the same identity as "<name>".
            String stemName = file.getFileName().toString().replaceFirst("\\.retired$", "");
            if (!Set.of("manifest", "snapshot", "operation", "blob").contains(context.purpose())
                    || !binding.origin().equals(context.origin())
                    || !binding.householdId().equals(context.householdId())
                    || !binding.epoch().equals(context.epoch())
                    || !stemName.equals(identity("object:" + context.objectId()))) return false;
            byte[] vaultKey = vault.load(binding);
            try {
                // The envelope is opened only to prove it decrypts; the plaintext is wiped at once
                // and not returned.
                Arrays.fill(E2eeCrypto.open(vaultKey, signed.getJSONObject("envelope").toString(),
                        context), (byte) 0);
            } finally {
                Arrays.fill(vaultKey, (byte) 0);
            }
            return true;
        } finally {
            Arrays.fill(ciphertext, (byte) 0);
        }
    }

    void safeFile(Path path) throws IOException {
        // Rejects the path if the directory is no longer canonical, if the path's canonical parent
        // is not this directory, or if the path is itself a symbolic link. For example, "dir/../x"
        // resolves to a different parent and is refused.
        if (!directory.equals(directory.getCanonicalFile())
                || !path.toFile().getCanonicalFile().getParentFile().equals(directory)
                || Files.isSymbolicLink(path)) throw E2eeJson.invalid();
    }

    Path retireObject(Path file) throws IOException {
        safeFile(file);
        // Returns null when the file is already gone.
        if (!Files.exists(file)) return null;
        // Files that are already retired are returned unchanged.
        if (file.getFileName().toString().endsWith(".retired")) return file;
        Path retired = file.resolveSibling(file.getFileName() + ".retired");
        safeFile(retired);
        // An existing retired target is never overwritten; null tells the caller nothing was
        // moved.
        if (Files.exists(retired)) return null;
        // The atomic move either renames the file completely or throws, and it returns the retired
        // path.
        return Files.move(file, retired, StandardCopyOption.ATOMIC_MOVE);
    }

    E2eeLocalStore.Parts controlParts() throws Exception {
        // Without retention there are no parts, and no lock metric is recorded.
        E2eeLocalStore.Parts parts = retention == null ? null : control.retentionParts();
        // Record the longest lock time reported for the control snapshot.
        if (parts != null) synchronized (gate) {
            gate.maxControlLockNanos = Math.max(gate.maxControlLockNanos, parts.snapshotLockNanos());
        }
        return parts;
    }

    DirectoryStream<Path> controlFiles() throws IOException {
        return control.retentionFiles();
    }

    boolean collectControlFile(E2eeRetention.Snapshot current, E2eeLocalStore.Parts parts, Path file,
                               E2eeRetention retainer) throws Exception {
        // Only old control parts are collected.
        if (!control.oldPart(file, parts)) return true;
        Path retired;
        synchronized (gate) {
            /* Track the longest time retiring a part holds the gate. */
            long started = System.nanoTime();
            try {
                // Under the gate, collection stops with false if the retainer no longer sees this
                // snapshot as current.
                if (!retainer.current(current)) return false;
                retired = control.retirePart(file, parts);
            } finally {
                gate.maxDeleteLockNanos = Math.max(gate.maxDeleteLockNanos, System.nanoTime() - started);
            }
            // A null from retirePart ends the collection with false.
            if (retired == null) return false;
        }
        // Discarding happens outside the gate lock, and the counter grows only when discardPart
        // reports success.
        if (control.discardPart(retired)) synchronized (gate) {
            gate.deletedParts++;
        }
        return true;
    }

    boolean collectRetired() throws Exception {
        // Stores without retention report that collection succeeded.
        return retention == null || retention.collect();
    }

    JSONObject retentionMetrics() {
        // The counters are read under the gate lock so that they form one consistent snapshot.
        synchronized (gate) {
            return Json.object(
                    "deleted_objects", gate.deletedObjects,
                    "deleted_parts", gate.deletedParts,
                    "max_delete_lock_ns", gate.maxDeleteLockNanos,
                    "max_metadata_lock_ns", gate.maxMetadataLockNanos,
                    "max_control_index_lock_ns", gate.maxControlLockNanos,
                    "max_store_read_lock_ns", gate.maxReadLockNanos,
                    "active", gate.active,
                    "readers", gate.pins.size(),
                    "last_failure", gate.lastFailure);
        }
    }
}
