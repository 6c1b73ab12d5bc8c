/*
 * Keeps a household's encrypted local state in a no-backup directory as one encrypted index naming
 * records, with each record split into encrypted part files whose ciphertext digests, sizes and
 * plaintext SHA-256 are checked again on every read. Instances whose directories canonicalize to
 * the same path share one DirectoryGuard. Its lock serializes reads and writes, and its generation
 * counter rises on every save, so catalog views, checkpoints and retention snapshots can tell that
 * the store changed after they were taken. Writers seal new parts first, then replace the index,
 * then reread the whole new index with full verification. The sync-control role sweeps part files
 * that no index references: retentionParts snapshots the referenced names, oldPart confirms a
 * candidate decrypts, retirePart renames it under the lock, and discardPart deletes the renamed
 * file. The public-catalog role adds openCatalog and updateCatalog.
 */
package de.brirolio.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each operation loads the key from the vault and zeroes its own copy before returning. The
 * exception is openCatalog, which hands the key to CatalogRecords, where it stays until close.
 */
final class E2eeLocalStore {
    /**
     * Per-record plaintext cap of 64 MiB. MAX_TOTAL caps the sum over all records of one index at
     * 256 MiB. Both are enforced when reading and when writing, and a breach raises limit() rather
     * than truncating.
     */
    private static final int MAX_RECORD = 64 * 1024 * 1024;
    private static final int MAX_TOTAL = 256 * 1024 * 1024;
    /**
     * Process-wide map from canonical store directory to its guard, so two instances built for the
     * same binding and role share one lock and one generation. Access is synchronized on the map,
     * and entries are never removed.
     */
    private static final Map<File, DirectoryGuard> DIRECTORIES = new java.util.HashMap<>();
    private final E2eeKeyStore.Binding binding;
    final File directory;
    private final E2eeCrypto.Context indexContext;
    private final E2eeKeySource vault;
    /**
     * Set only for the "sync-control" role; it gates retentionParts, retentionFiles, retirePart
     * and discardPart.
     */
    private final boolean syncControl;
    /**
     * Set only for the "public-catalog" role; it gates catalogGeneration, openCatalog and
     * updateCatalog.
     */
    private final boolean publicCatalog;
    private final DirectoryGuard guard;
    /**
     * Taken from the shared guard, not created per instance. It must be reentrant because
     * updateCatalog calls load and save while already holding it.
     */
    private final ReentrantLock LOCK;

    E2eeLocalStore(
            Context context, E2eeKeySource vault, E2eeKeyStore.Binding binding, String role
    ) throws IOException {
        // The role is checked against the pattern before it enters the directory digest or decides
        // the role flags.
        if (!role.matches("[a-z][a-z0-9-]{0,31}")) throw E2eeJson.invalid();
        this.vault = vault;
        this.binding = binding;
        syncControl = role.equals("sync-control");
        publicCatalog = role.equals("public-catalog");
        // SHA-256 hex of origin, household id, epoch and role joined by newlines. A new epoch or
        // another role therefore gets a separate directory and separate state.
        String storeHash = digest((binding.origin() + "\n" + binding.householdId()
                + "\n" + binding.epoch() + "\n" + role).getBytes(StandardCharsets.UTF_8));
        // The parent is canonicalized before the hash is appended, so the directory is a canonical
        // path. safePart and retentionParts rely on this when they compare it with
        // getCanonicalFile.
        directory = new File(
                new File(context.getNoBackupFilesDir(), "e2ee-state-v1").getCanonicalFile(),
                storeHash
        );
        // The index is sealed under a context whose message id is the first 32 hex characters of
        // the store hash. Part files instead use their own 32-character part id.
        indexContext = local(storeHash.substring(0, 32));
        // HashMap is not thread-safe, so lookup and insertion happen under the map's monitor.
        // computeIfAbsent makes the first instance for a directory create the guard and later
        // instances reuse it.
        synchronized (DIRECTORIES) {
            guard = DIRECTORIES.computeIfAbsent(
                    directory.getCanonicalFile(), ignored -> new DirectoryGuard()
            );
        }
        LOCK = guard.lock;
    }

    /**
     * Builds the crypto context for local objects, with the message id placed in two positions.
     * Sealing and opening must use the same id: part readers derive it from the id stored in the
     * index entry, and oldPart derives it from the file name.
     */
    final E2eeCrypto.Context local(String messageId) {
        return new E2eeCrypto.Context(
                binding.origin(), binding.householdId(), binding.epoch(), "local",
                messageId, "1", "0000000000000000000000000000000000000000000000000000000000000000", messageId
        );
    }

    /**
     * Returns the fully decrypted records with their plaintext retained, or null when neither
     * index.state nor its backup exists. The caller owns the returned arrays.
     */
    State load() throws IOException, GeneralSecurityException {
        LOCK.lock();
        try {
            byte[] key = vault.load(binding);
            try {
                return read(key);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Reads the volatile generation without taking the lock. Callers can compare it with
     * CatalogRecords.generation to see whether a save has happened since the catalog was opened.
     */
    long catalogGeneration() throws IOException {
        if (!publicCatalog) throw E2eeJson.invalid();
        return guard.generation;
    }

    /**
     * Captures validated catalog metadata without decrypting record bytes;
     * CatalogRecords.read later materializes a single record.
     */
    CatalogRecords openCatalog() throws IOException, GeneralSecurityException {
        if (!publicCatalog) throw E2eeJson.invalid();
        LOCK.lock();
        // Ownership of the key moves to CatalogRecords on success. Until then, the finally block
        // zeroes it on any failure.
        byte[] key = null;
        boolean success = false;
        try {
            key = vault.load(binding);
            // A missing index yields an empty entry map and a null index. Reads then return null
            // for every name because no entry exists.
            JSONObject index = index(key);
            Map<String, JSONObject> entries = new LinkedHashMap<>();
            if (index != null) {
                JSONArray records = index.getJSONArray("records");
                // More than 10,000 records counts as an oversize store here, while the decrypting
                // read treats the same count as invalid data.
                if (records.length() > 10_000) throw limit();
                long total = 0;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject entry = records.getJSONObject(i);
                    E2eeLibraryData.exact(entry, Set.of("name", "bytes", "sha256", "parts"));
                    String name = E2eeJson.string(entry, "name");
                    String bytes = E2eeJson.string(entry, "bytes");
                    String hash = E2eeJson.string(entry, "sha256");
                    // Names must be non-empty, at most 256 characters and unique. The byte count
                    // must pass the counter check, and the hash must be 64 lowercase hex
                    // characters.
                    if (name.isEmpty() || name.length() > 256
                            || entries.containsKey(name)
                            || !E2eeLibraryData.counter(bytes, true)
                            || !hash.matches("[0-9a-f]{64}")) {
                        throw E2eeJson.invalid();
                    }
                    // The decimal text is parsed only after the counter check has accepted it.
                    long length = Long.parseLong(bytes);
                    total += length;
                    // The running total is checked on every entry. Four 64 MiB records reach
                    // exactly 256 MiB and pass, while a fifth brings the total to 320 MiB and
                    // fails.
                    if (length > MAX_RECORD || total > MAX_TOTAL) throw limit();
                    JSONArray parts = entry.getJSONArray("parts");
                    // At most 33 parts per record. Each part must name a 32-hex id and a 64-hex
                    // ciphertext digest; nothing is decrypted yet.
                    if (parts.length() > 33) throw limit();
                    for (int p = 0; p < parts.length(); p++) {
                        JSONObject part = parts.getJSONObject(p);
                        E2eeLibraryData.exact(part, Set.of("id", "ciphertext_sha256"));
                        if (!E2eeJson.string(part, "id").matches("[0-9a-f]{32}")
                                || !E2eeJson.string(part, "ciphertext_sha256")
                                .matches("[0-9a-f]{64}")) throw E2eeJson.invalid();
                    }
                    entries.put(name, entry);
                }
            }
            // After the handoff the local reference is cleared, so the finally block does not zero
            // the key now held by CatalogRecords.
            CatalogRecords opened = new CatalogRecords(key, index, entries);
            key = null;
            success = true;
            return opened;
        } catch (JSONException exception) {
            throw E2eeJson.invalid();
        } finally {
            if (!success && key != null) Arrays.fill(key, (byte) 0);
            LOCK.unlock();
        }
    }

    /**
     * Drops all retired image byte records and the previous copy of the named
     * record, adds the new one, then evicts the oldest records until the total
     * fits the catalog limit.
     */
    void updateCatalog(
            String catalogName, byte[] catalogJson
    ) throws IOException, GeneralSecurityException {
        // A null name only prunes image byte records and trims the rest. A non-null name needs
        // JSON of at most 32 MiB.
        if (!publicCatalog || (catalogName != null && (catalogJson == null
                || catalogJson.length > 32 * 1024 * 1024))) throw E2eeJson.invalid();
        LOCK.lock();
        Map<String, byte[]> records = new LinkedHashMap<>();
        try {
            // The lock is reentrant, so load and later save run inside this method's hold, and no
            // other writer can interleave.
            State current = load();
            // The map shares the loaded arrays, so zeroing entries here also wipes the loaded
            // state.
            if (current != null) records.putAll(current.records());
            // Iterates over a copy of the keys because removal during direct iteration would break
            // the key-set iterator.
            for (String name : new java.util.ArrayList<>(records.keySet())) {
                if (name.startsWith("image-bytes:") || name.equals(catalogName)) {
                    Arrays.fill(records.remove(name), (byte) 0);
                }
            }
            // A clone is stored so that the finally block wipes only the store's copy, not the
            // caller's array.
            if (catalogName != null) records.put(catalogName, catalogJson.clone());
            long total = 0;
            for (byte[] bytes : records.values()) total += bytes.length;
            Iterator<Map.Entry<String, byte[]>> remaining = records.entrySet().iterator();
            // Eviction follows insertion order: records keep their index order and the new catalog
            // comes last. Example: A is 20 MiB, B is 10 MiB and the new record is 15 MiB, for 45
            // MiB in total. Dropping A leaves 25 MiB and stops. The new record is at most 32 MiB,
            // so it is never evicted.
            while (total > 32L * 1024 * 1024 && remaining.hasNext()) {
                Map.Entry<String, byte[]> entry = remaining.next();
                total -= entry.getValue().length;
                Arrays.fill(entry.getValue(), (byte) 0);
                remaining.remove();
            }
            // The control object is replaced by an empty one on every catalog update.
            save(new JSONObject(), records);
        } finally {
            for (byte[] bytes : records.values()) Arrays.fill(bytes, (byte) 0);
            LOCK.unlock();
        }
    }

    /**
     * Returns the control object and the record hashes after every record has
     * been decrypted and verified.
     */
    VerifiedHashes verifiedHashes() throws IOException, GeneralSecurityException {
        LOCK.lock();
        try {
            byte[] key = vault.load(binding);
            try {
                JSONObject index = index(key);
                if (index == null) return null;
                // With retain false every part is decrypted and digest-checked, but the state
                // holds zero-length arrays, so no plaintext is kept.
                State state = read(key, index, false);
                Map<String, String> hashes = new LinkedHashMap<>();
                JSONArray records = index.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject entry = records.getJSONObject(i);
                    hashes.put(E2eeJson.string(entry, "name"), E2eeJson.string(entry, "sha256"));
                }
                // The name list used for the hashes must equal the verified record set, tying each
                // returned hash to a record that actually decrypted.
                if (!hashes.keySet().equals(state.records().keySet())) throw E2eeJson.invalid();
                return new VerifiedHashes(state.control(), Collections.unmodifiableMap(hashes));
            } catch (JSONException exception) {
                throw E2eeJson.invalid();
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Captures the generation, index hash, key hash and reusable parts of the
     * verified current index for a later saveOwned.
     */
    VerifiedCheckpoint verifiedCheckpoint() throws IOException, GeneralSecurityException {
        LOCK.lock();
        try {
            byte[] key = vault.load(binding);
            try {
                JSONObject index = index(key);
                if (index == null) return null;
                // Filled by read with one entry per decrypted part, keyed as plaintext length,
                // colon, plaintext SHA-256. For example, a 262144-byte part maps to its id and
                // ciphertext digest.
                Map<String, ReusablePart> reusable = new HashMap<>();
                State state = read(key, index, false, reusable);
                Map<String, String> hashes = new LinkedHashMap<>();
                JSONArray records = index.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject entry = records.getJSONObject(i);
                    hashes.put(E2eeJson.string(entry, "name"), E2eeJson.string(entry, "sha256"));
                }
                if (!hashes.keySet().equals(state.records().keySet())) throw E2eeJson.invalid();
                // Generation, canonical index digest and key digest are all captured under the
                // lock. saveOwned later rejects the checkpoint if any of them differs.
                return new VerifiedCheckpoint(
                        this,
                        guard.generation,
                        hex(E2eeJson.canonicalDigest(index)),
                        digest(key),
                        new VerifiedHashes(
                                state.control(), Map.copyOf(hashes)
                        ), reusable
                );
            } catch (JSONException exception) {
                throw E2eeJson.invalid();
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        } finally {
            LOCK.unlock();
        }
    }

    boolean exists() {
        LOCK.lock();
        try {
            // The backup file counts too, because AtomicFile can leave only the backup after an
            // interrupted write and restores from it on the next read.
            return new File(directory, "index.state").exists()
                    || new File(directory, "index.state.bak").exists();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Decrypts and shape-checks the current index, or returns null when neither the file nor its
     * backup exists. Record entries themselves are not validated here.
     */
    private JSONObject index(byte[] key) throws IOException, GeneralSecurityException {
        File file = new File(directory, "index.state");
        AtomicFile index = new AtomicFile(file);
        // AtomicFile.openRead prefers the backup when one exists, so the presence of either file
        // is enough to proceed.
        if (!file.exists() && !new File(file + ".bak").exists()) return null;
        byte[] plainBytes = E2eeCrypto.open(
                key, new String(read(index, E2eeCrypto.MAX_ENVELOPE), StandardCharsets.UTF_8), indexContext
        );
        try {
            // The decrypted JSON is capped at 2 MiB of plaintext.
            JSONObject result = E2eeJson.object(plainBytes, E2eeCrypto.MAX_PAYLOAD);
            E2eeLibraryData.exact(result, Set.of("version", "control", "records"));
            // The version must be the integer 1 exactly, so the string "1" or the number 1.0
            // fails. control must be an object and records an array.
            if (!(result.opt("version") instanceof Integer)
                    || result.optInt("version") != 1
                    || !(result.opt("control") instanceof JSONObject)
                    || !(result.opt("records") instanceof JSONArray)) throw E2eeJson.invalid();
            return result;
        } finally {
            // The decrypted bytes are wiped once they are parsed. The parsed object is returned to
            // the caller.
            Arrays.fill(plainBytes, (byte) 0);
        }
    }

    /**
     * Reads with plaintext retained.
     */
    private State read(byte[] key) throws IOException, GeneralSecurityException {
        return read(key, true);
    }

    private State read(byte[] key, boolean retain) throws IOException, GeneralSecurityException {
        JSONObject index = index(key);
        if (index == null) return null;
        return read(key, index, retain);
    }

    private State read(
            byte[] key, JSONObject index, boolean retain
    ) throws IOException, GeneralSecurityException {
        return read(key, index, retain, null);
    }

    /**
     * Validates every entry of the index and decrypts every part it lists. It optionally keeps
     * plaintext and optionally records each part as reusable. Any failure wipes whatever was
     * collected.
     */
    private State read(
            byte[] key, JSONObject index, boolean retain, Map<String, ReusablePart> reusable
    ) throws IOException, GeneralSecurityException {
        Map<String, byte[]> records = new LinkedHashMap<>();
        boolean success = false;
        try {
            JSONArray entries = index.getJSONArray("records");
            // Over 10,000 records is invalid.
            if (entries.length() > 10_000) throw E2eeJson.invalid();
            long total = 0;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                E2eeLibraryData.exact(entry, Set.of("name", "bytes", "sha256", "parts"));
                String name = E2eeJson.string(entry, "name");
                // Duplicate names are rejected here, so the returned map has exactly one record
                // per index entry.
                if (name.isEmpty() || name.length() > 256 || records.containsKey(name)) {
                    throw E2eeJson.invalid();
                }
                String bytesText = E2eeJson.string(entry, "bytes");
                String sha256 = E2eeJson.string(entry, "sha256");
                if (!E2eeLibraryData.counter(bytesText, true)
                        || !sha256.matches("[0-9a-f]{64}")) throw E2eeJson.invalid();
                long expected = Long.parseLong(bytesText);
                total += expected;
                if (expected > MAX_RECORD || total > MAX_TOTAL) throw limit();
                JSONArray parts = entry.getJSONArray("parts");
                if (parts.length() > 33) throw limit();
                // When plaintext is not retained, each record maps to an empty array, but the hash
                // and length checks still run over all decrypted bytes.
                byte[] plain = new byte[retain ? (int) expected : 0];
                boolean complete = false;
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    int offset = 0;
                    for (int p = 0; p < parts.length(); p++) {
                        JSONObject part = parts.getJSONObject(p);
                        E2eeLibraryData.exact(part, Set.of("id", "ciphertext_sha256"));
                        String id = E2eeJson.string(part, "id");
                        String ciphertextSha256 = E2eeJson.string(part, "ciphertext_sha256");
                        if (!id.matches("[0-9a-f]{32}")
                                || !ciphertextSha256.matches("[0-9a-f]{64}")) {
                            throw E2eeJson.invalid();
                        }
                        // The part file name comes from the validated id, so it cannot contain
                        // path separators.
                        File chunk = new File(directory, id + ".object");
                        // Each part is read whole, up to the same byte cap as the index, and
                        // opened under a context built from its own id.
                        E2eeCrypto.Opened opened = E2eeCrypto.openWithDigest(key,
                                new String(read(new AtomicFile(chunk), E2eeCrypto.MAX_ENVELOPE), StandardCharsets.UTF_8),
                                local(id)
                        );
                        byte[] plainPart = opened.bytes();
                        try {
                            // The ciphertext digest must match the index, and a part may not
                            // overrun the declared length. Example: with 10 bytes declared and 8
                            // already read, a 3-byte part is rejected.
                            if (!opened.ciphertextSha256().equals(ciphertextSha256)
                                    || plainPart.length > expected - offset) {
                                throw E2eeJson.invalid();
                            }
                            if (reusable != null) {
                                // The key is the plaintext length plus the plaintext digest,
                                // matching the lookup in saveOwned's flushPart, which can then
                                // point at this part instead of sealing the same bytes again.
                                reusable.put(plainPart.length + ":" + digest(plainPart),
                                        new ReusablePart(id, ciphertextSha256));
                            }
                            digest.update(plainPart);
                            if (retain) {
                                System.arraycopy(plainPart, 0, plain, offset, plainPart.length);
                            }
                            offset += plainPart.length;
                        } finally {
                            Arrays.fill(plainPart, (byte) 0);
                        }
                    }
                    // After the last part, the byte count must equal the declared size and the
                    // SHA-256 of the concatenation must equal the recorded hash. A record with
                    // zero bytes has no parts and passes only if its recorded hash is the digest
                    // of empty input.
                    if (offset != expected || !hex(digest.digest()).equals(sha256)) {
                        throw E2eeJson.invalid();
                    }
                    records.put(name, plain);
                    complete = true;
                } finally {
                    // A record that failed midway is wiped before the exception leaves.
                    if (!complete) Arrays.fill(plain, (byte) 0);
                }
            }
            // The returned state wraps the map read-only, and the finally block zeroes values only
            // when success stays false.
            State result = new State(index.getJSONObject("control"),
                    Collections.unmodifiableMap(records));
            records = null;
            success = true;
            return result;
        } catch (JSONException exception) {
            throw E2eeJson.invalid();
        } finally {
            if (!success) {
                for (byte[] value : records.values()) Arrays.fill(value, (byte) 0);
            }
        }
    }

    void save(
            JSONObject control, Map<String, byte[]> records
    ) throws IOException, GeneralSecurityException {
        LOCK.lock();
        try {
            byte[] key = vault.load(binding);
            try {
                // The generation rises before any check or write. Even a save that then fails
                // invalidates open catalog views, checkpoints and retention snapshots.
                guard.generation++;
                if (records.size() > 10_000) throw limit();
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Die Bibliothek konnte nicht sicher gespeichert werden.");
                }
                // The previous index supplies entries that can be reused for records whose content
                // is unchanged.
                JSONObject previous = index(key);
                Map<String, JSONObject> previousRecords = new HashMap<>();
                if (previous != null) {
                    JSONArray old = previous.getJSONArray("records");
                    for (int i = 0; i < old.length(); i++) {
                        JSONObject entry = old.getJSONObject(i);
                        previousRecords.put(E2eeJson.string(entry, "name"), entry);
                    }
                }
                JSONArray output = new JSONArray();
                long total = 0;
                for (Map.Entry<String, byte[]> record : records.entrySet()) {
                    String name = record.getKey();
                    byte[] value = record.getValue();
                    // Null or empty names, names over 256 characters and null values are rejected
                    // before any file is written for them.
                    if (name == null || name.isEmpty() || name.length() > 256 || value == null) {
                        throw E2eeJson.invalid();
                    }
                    total += value.length;
                    if (value.length > MAX_RECORD || total > MAX_TOTAL) throw limit();
                    String hash = digest(value);
                    // Reuse needs both the same plaintext hash and the same decimal byte count as
                    // the stored entry, because the index keeps "bytes" as a string.
                    JSONObject reusable = previousRecords.get(name);
                    if (reusable != null && hash.equals(reusable.opt("sha256"))
                            && Integer.toString(value.length).equals(reusable.opt("bytes"))) {
                        // An unchanged record keeps its existing encrypted parts.
                        output.put(reusable);
                        continue;
                    }
                    // Parts are at least 256 KiB and at most the record length divided by 32,
                    // rounded up, so no record needs more than 32 parts. Example: 64 MiB gives 2
                    // MiB parts, 32 of them; 1 MiB gives four 256 KiB parts; an empty record gets
                    // no parts.
                    int chunkSize = Math.max(256 * 1024, (value.length + 31) / 32);
                    JSONArray parts = new JSONArray();
                    for (int offset = 0; offset < value.length;
                         offset += chunkSize) {
                        // A random UUID without hyphens gives the 32 lowercase hex characters that
                        // read requires. An existing file with that name is refused, never
                        // overwritten.
                        String partId = UUID.randomUUID().toString().replace("-", "");
                        File file = new File(directory, partId + ".object");
                        if (file.exists()) throw E2eeJson.invalid();
                        byte[] plain = Arrays.copyOfRange(value, offset,
                                Math.min(value.length, offset + chunkSize));
                        try {
                            E2eeCrypto.Sealed sealed = E2eeCrypto.sealWithDigest(
                                    key, plain, local(partId)
                            );
                            // Part files are written before the index that references them. If the
                            // save stops here, the new parts exist but no index names them, so a
                            // retention sweep treats them as unreferenced.
                            write(new AtomicFile(file),
                                    sealed.envelope().getBytes(StandardCharsets.UTF_8));
                            parts.put(Json.object(
                                    "id", partId,
                                    "ciphertext_sha256", sealed.ciphertextSha256()
                            ));
                        } finally {
                            Arrays.fill(plain, (byte) 0);
                        }
                    }
                    output.put(Json.object(
                            "name", name,
                            "bytes", Integer.toString(value.length),
                            "sha256", hash,
                            "parts", parts
                    ));
                }
                // The control object passed in replaces the previous one as given, and only the
                // records in the map survive into the new index.
                JSONObject index = Json.object(
                        "version", 1,
                        "control", control,
                        "records", output
                );
                // The canonical encoding is sealed so that the same index always yields the same
                // plaintext, which checkpoints hash for comparison.
                byte[] indexBytes = E2eeJson.canonical(index).getBytes(StandardCharsets.UTF_8);
                try {
                    String envelope = E2eeCrypto.seal(key, indexBytes, indexContext);
                    // The index replacement is the single step that makes the new records current.
                    // Part files of dropped or changed records stay on disk for the retention
                    // sweep.
                    write(new AtomicFile(new File(directory, "index.state")),
                            envelope.getBytes(StandardCharsets.UTF_8));
                } finally {
                    Arrays.fill(indexBytes, (byte) 0);
                }
                // The just-written index is reread with full decryption and digest checks but
                // without keeping plaintext. By this point the new index is already in place.
                State stored = read(key, false);
                if (stored == null) throw E2eeJson.invalid();
                for (byte[] value : stored.records().values()) Arrays.fill(value, (byte) 0);
            } catch (JSONException exception) {
                throw E2eeJson.invalid();
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Streams one record into chunk-sized part objects and writes an index that
     * holds only this record. An unchanged record keeps its existing parts; the
     * plaintext digest is still checked without allocating the whole record.
     */
    void saveCanonical(
            JSONObject control,
            String name,
            E2eeJson.CanonicalEncoding content
    ) throws IOException, GeneralSecurityException {
        LOCK.lock();
        try {
            byte[] key = vault.load(binding);
            try {
                // The generation bumps first, so the change is visible even if validation below
                // throws.
                guard.generation++;
                if (name == null || name.isEmpty() || name.length() > 256
                        || content == null) throw E2eeJson.invalid();
                // Only the declared length is checked against the per-record cap here, because the
                // content arrives as a stream.
                if (content.length > MAX_RECORD) throw limit();
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Die Bibliothek konnte nicht sicher gespeichert werden.");
                }
                JSONObject previous = index(key);
                JSONObject oldEntry = null;
                if (previous != null) {
                    JSONArray old = previous.getJSONArray("records");
                    for (int i = 0; i < old.length(); i++) {
                        JSONObject entry = old.getJSONObject(i);
                        if (name.equals(E2eeJson.string(entry, "name"))) oldEntry = entry;
                    }
                }
                // An unchanged record, same hash and same byte count, is still streamed to verify
                // its digest, but no part is written.
                boolean reusable = oldEntry != null
                        && content.sha256.equals(oldEntry.opt("sha256"))
                        && Integer.toString(content.length).equals(oldEntry.opt("bytes"));
                int chunkSize = Math.max(256 * 1024, (content.length + 31) / 32);
                // The buffer holds one part. It is empty when reusing, and also empty for an empty
                // record, where any write then fails the count check before the copy loop could
                // spin without progress.
                byte[] buffer = new byte[reusable ? 0 : Math.min(chunkSize, content.length)];
                JSONArray parts = new JSONArray();
                // Local stream that hashes every byte and, unless reusing, fills the buffer and
                // seals a part each time it becomes full. It shares key, buffer and parts with the
                // enclosing method.
                class PartsOutput extends java.io.OutputStream {
                    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long count;
                    int used;

                    PartsOutput() throws GeneralSecurityException {}

                    @Override
                    public void write(int value) throws IOException {
                        write(new byte[]{(byte) value}, 0, 1);
                    }

                    @Override
                    public void write(byte[] source, int offset, int length) throws IOException {
                        // The subtraction form avoids the integer overflow that offset plus length
                        // could produce.
                        if (offset < 0 || length < 0 || offset > source.length - length) {
                            throw new IndexOutOfBoundsException();
                        }
                        // The producer may not emit more bytes than the declared length, so the
                        // buffer writes never exceed the space the declared length allows.
                        if (count + length > content.length) throw E2eeJson.invalid();
                        digest.update(source, offset, length);
                        count += length;
                        if (reusable) return;
                        while (length > 0) {
                            int copied = Math.min(length, buffer.length - used);
                            System.arraycopy(source, offset, buffer, used, copied);
                            used += copied;
                            offset += copied;
                            length -= copied;
                            if (used == buffer.length) flushPart();
                        }
                    }

                    void flushPart() throws IOException {
                        if (used == 0) return;
                        String partId = UUID.randomUUID().toString().replace("-", "");
                        File file = new File(directory, partId + ".object");
                        if (file.exists()) throw E2eeJson.invalid();
                        // A full buffer is sealed in place. A short final part is first copied to
                        // its exact size, so the sealed plaintext carries no trailing bytes.
                        byte[] plain = used == buffer.length ? buffer : Arrays.copyOf(buffer, used);
                        E2eeCrypto.Sealed sealed;
                        try {
                            sealed = E2eeCrypto.sealWithDigest(key, plain, local(partId));
                        } catch (GeneralSecurityException exception) {
                            // OutputStream methods may only throw IOException, so the security
                            // failure is wrapped here and unwrapped after writeTo returns.
                            throw new StreamSecurityFailure(exception);
                        } finally {
                            Arrays.fill(plain, (byte) 0);
                        }
                        try {
                            E2eeLocalStore.write(new AtomicFile(file),
                                    sealed.envelope().getBytes(StandardCharsets.UTF_8));
                            parts.put(Json.object(
                                    "id", partId,
                                    "ciphertext_sha256", sealed.ciphertextSha256()
                            ));
                        } finally {
                            // The buffer is wiped and the fill count reset after every part,
                            // whether sealing succeeded or not.
                            Arrays.fill(buffer, (byte) 0);
                            used = 0;
                        }
                    }

                    void finish() throws IOException {
                        // The total count and the digest are checked before the short tail is
                        // flushed. Full parts sealed earlier already exist on disk when this check
                        // fails.
                        if (count != content.length || !hex(digest.digest()).equals(content.sha256)) {
                            throw E2eeJson.invalid();
                        }
                        if (!reusable) flushPart();
                    }
                }
                try {
                    PartsOutput partsOutput = new PartsOutput();
                    content.writeTo(partsOutput);
                    partsOutput.finish();
                } catch (StreamSecurityFailure exception) {
                    throw exception.security;
                } finally {
                    // The buffer is wiped again in case the stream stopped between flushes.
                    Arrays.fill(buffer, (byte) 0);
                }
                // Unchanged content reuses the old entry unchanged, including its part ids.
                JSONObject entry = reusable
                        ? oldEntry
                        : Json.object(
                        "name", name,
                        "bytes", Integer.toString(content.length),
                        "sha256", content.sha256,
                        "parts", parts
                );
                // The new index holds just this record. Other records from the previous index drop
                // out, and their part files become unreferenced.
                JSONArray records = new JSONArray().put(entry);
                JSONObject index = Json.object("version", 1, "control", control, "records", records);
                byte[] indexBytes = E2eeJson.canonical(index).getBytes(StandardCharsets.UTF_8);
                try {
                    String envelope = E2eeCrypto.seal(key, indexBytes, indexContext);
                    write(new AtomicFile(new File(directory, "index.state")),
                            envelope.getBytes(StandardCharsets.UTF_8));
                } finally {
                    Arrays.fill(indexBytes, (byte) 0);
                }
                // The new index is reread and every part verified, with no plaintext kept.
                State stored = read(key, false);
                if (stored == null) throw E2eeJson.invalid();
                for (byte[] value : stored.records().values()) Arrays.fill(value, (byte) 0);
            } catch (JSONException exception) {
                throw E2eeJson.invalid();
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Writes owned content only over the exact index captured by the checkpoint
     * (or only when no index exists without one), checked under the store lock.
     * Parts already present in the checkpoint are reused instead of rewritten.
     */
    void saveOwned(
            JSONObject control,
            String name,
            E2eeJson.CanonicalEncoding content,
            VerifiedCheckpoint checkpoint
    ) throws IOException, GeneralSecurityException {
        LOCK.lock();
        try {
            byte[] key = vault.load(binding);
            try {
                // Only owned content is accepted, and content validity is checked before anything
                // else.
                if (content == null || !content.owned()) throw E2eeJson.invalid();
                JSONObject expected = index(key);
                // Without a checkpoint, the write is allowed only into an empty store.
                if (checkpoint == null) {
                    if (expected != null) throw E2eeJson.invalid();
                } else if (checkpoint.consumed || checkpoint.owner != this
                        || checkpoint.generation != guard.generation
                        || !checkpoint.keyHash.equals(digest(key))
                        || expected == null
                        || !checkpoint.indexHash.equals(hex(E2eeJson.canonicalDigest(expected)))) {
                    throw E2eeJson.invalid();
                } else {
                    // The checkpoint is marked used before writing, so it cannot be presented
                    // twice even if this write then fails.
                    checkpoint.consumed = true;
                }
                // The generation rises after the checkpoint comparison, so every later checkpoint
                // taken before this point no longer matches.
                guard.generation++;
                if (name == null || name.isEmpty() || name.length() > 256
                        || content == null) throw E2eeJson.invalid();
                if (content.length > MAX_RECORD) throw limit();
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Die Bibliothek konnte nicht sicher gespeichert werden.");
                }
                JSONObject oldEntry = null;
                if (expected != null) {
                    JSONArray old = expected.getJSONArray("records");
                    for (int i = 0; i < old.length(); i++) {
                        JSONObject entry = old.getJSONObject(i);
                        if (name.equals(E2eeJson.string(entry, "name"))) oldEntry = entry;
                    }
                }
                boolean reusable = oldEntry != null
                        && content.sha256.equals(oldEntry.opt("sha256"))
                        && Integer.toString(content.length).equals(oldEntry.opt("bytes"));
                // Part size doubles from 256 KiB, to at most 2 MiB, until the part count plus two
                // fits 33. Example: 10 MiB gives 40 + 2 at 256 KiB, so 512 KiB is used with 22. At
                // 64 MiB the 2 MiB cap stops the loop with 32 parts plus two, which is 34.
                int chunkSize = 256 * 1024;
                while ((content.length + chunkSize - 1) / chunkSize + 2 > 33
                        && chunkSize < 2 * 1024 * 1024) chunkSize *= 2;
                // Segmented writing is chosen only above 256 KiB and only when the part count plus
                // two still fits 33. At 64 MiB this is false, so plain writeTo is used.
                boolean plaintextReusable = content.length > 256 * 1024
                        && (content.length + chunkSize - 1) / chunkSize + 2 <= 33;
                // Same rule as saveCanonical: no buffer when reusing, otherwise one part's worth,
                // capped at the content length.
                byte[] buffer = new byte[reusable ? 0 : Math.min(chunkSize, content.length)];
                JSONArray parts = new JSONArray();
                class PartsOutput extends java.io.OutputStream {
                    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long count;
                    int used;

                    PartsOutput() throws GeneralSecurityException {}

                    @Override
                    public void write(int value) throws IOException {
                        write(new byte[]{(byte) value}, 0, 1);
                    }

                    @Override
                    public void write(byte[] source, int offset, int length) throws IOException {
                        if (offset < 0 || length < 0 || offset > source.length - length) {
                            throw new IndexOutOfBoundsException();
                        }
                        if (count + length > content.length) throw E2eeJson.invalid();
                        digest.update(source, offset, length);
                        count += length;
                        if (reusable) return;
                        while (length > 0) {
                            int copied = Math.min(length, buffer.length - used);
                            System.arraycopy(source, offset, buffer, used, copied);
                            used += copied;
                            offset += copied;
                            length -= copied;
                            if (used == buffer.length) flushPart();
                        }
                    }

                    void flushPart() throws IOException {
                        if (used == 0) return;
                        byte[] plain = used == buffer.length ? buffer : Arrays.copyOf(buffer, used);
                        try {
                            // A record may never reach more than 33 parts, the same limit the
                            // reader enforces.
                            if (parts.length() >= 33) throw limit();
                            // A part whose plaintext length and digest match one captured by the
                            // checkpoint reuses that part's id and ciphertext digest, and no new
                            // file is written. The finally block still wipes the plaintext and
                            // resets the buffer.
                            ReusablePart previous = checkpoint == null ? null
                                    : checkpoint.parts.get(used + ":" + digest(plain));
                            if (previous != null) {
                                parts.put(previous.json());
                                return;
                            }
                            String partId = UUID.randomUUID().toString().replace("-", "");
                            File file = new File(directory, partId + ".object");
                            if (file.exists()) throw E2eeJson.invalid();
                            E2eeCrypto.Sealed sealed = E2eeCrypto.sealWithDigest(key, plain, local(partId));
                            E2eeLocalStore.write(new AtomicFile(file),
                                    sealed.envelope().getBytes(StandardCharsets.UTF_8));
                            parts.put(Json.object(
                                    "id", partId,
                                    "ciphertext_sha256", sealed.ciphertextSha256()
                            ));
                        } catch (GeneralSecurityException exception) {
                            throw new StreamSecurityFailure(exception);
                        } finally {
                            Arrays.fill(plain, (byte) 0);
                            Arrays.fill(buffer, (byte) 0);
                            used = 0;
                        }
                    }

                    void finish() throws IOException {
                        if (count != content.length || !hex(digest.digest())
                                .equals(content.sha256)) throw E2eeJson.invalid();
                        if (!reusable) flushPart();
                    }
                }
                PartsOutput partsOutput = new PartsOutput();
                try {
                    if (plaintextReusable && !reusable) {
                        // flushPart is handed to writeSegmented as its segment callback, so the
                        // producer can end a part before the buffer is full.
                        content.writeSegmented(partsOutput, partsOutput::flushPart);
                    } else {
                        content.writeTo(partsOutput);
                    }
                    partsOutput.finish();
                } catch (StreamSecurityFailure exception) {
                    throw exception.security;
                } finally {
                    Arrays.fill(buffer, (byte) 0);
                }
                JSONArray output = new JSONArray();
                // As elsewhere, an unchanged record keeps the old entry and the new index holds
                // only this record.
                JSONObject entry = reusable ? oldEntry : Json.object(
                        "name", name,
                        "bytes", Integer.toString(content.length),
                        "sha256", content.sha256,
                        "parts", parts
                );
                JSONObject index = Json.object("version", 1, "control", control, "records", output.put(entry));
                byte[] indexBytes = E2eeJson.canonical(index).getBytes(StandardCharsets.UTF_8);
                try {
                    String envelope = E2eeCrypto.seal(key, indexBytes, indexContext);
                    write(new AtomicFile(new File(directory, "index.state")),
                            envelope.getBytes(StandardCharsets.UTF_8));
                } finally {
                    Arrays.fill(indexBytes, (byte) 0);
                }
                // Full verification of the new index and all its parts, without keeping plaintext.
                State stored = read(key, false);
                if (stored == null) throw E2eeJson.invalid();
                for (byte[] value : stored.records().values()) Arrays.fill(value, (byte) 0);
            } catch (JSONException exception) {
                throw E2eeJson.invalid();
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Identifies an existing sealed part by file id and ciphertext digest. json rebuilds the part
     * entry in the index's field names.
     */
    private record ReusablePart(String id, String cipher) {
        JSONObject json() {
            return Json.object("id", id, "ciphertext_sha256", cipher);
        }
    }

    /**
     * Record values are plaintext when read with retain, and empty arrays otherwise.
     */
    record State(JSONObject control, Map<String, byte[]> records) {}

    /**
     * Record name to plaintext SHA-256 hex, alongside the index control object.
     */
    record VerifiedHashes(JSONObject control, Map<String, String> records) {}

    /**
     * Single-use token for saveOwned. It holds state that only this class and the store can read,
     * so callers can pass it back but cannot forge one.
     */
    static final class VerifiedCheckpoint {
        private final long generation;
        private final String indexHash;
        private final String keyHash;
        private boolean consumed;
        private final Map<String, ReusablePart> parts;
        private final VerifiedHashes hashes;
        private final E2eeLocalStore owner;

        private VerifiedCheckpoint(
                E2eeLocalStore owner,
                long generation,
                String indexHash,
                String keyHash,
                VerifiedHashes hashes,
                Map<String, ReusablePart> parts
        ) {
            this.owner = owner;
            this.generation = generation;
            this.indexHash = indexHash;
            this.keyHash = keyHash;
            this.hashes = hashes;
            // The reusable-part map is copied into an immutable map, so later changes to the
            // source map do not affect it.
            this.parts = Map.copyOf(parts);
        }

        VerifiedHashes hashes() { return hashes; }
    }

    /**
     * Carries a GeneralSecurityException through OutputStream methods. The save methods rethrow
     * the original exception.
     */
    static final class StreamSecurityFailure extends IOException {
        final GeneralSecurityException security;

        StreamSecurityFailure(GeneralSecurityException exception) {
            super(exception);
            security = exception;
        }
    }

    /**
     * Collects the part files referenced by the current and backup index for the
     * generation seen at the start; returns null when the store is busy or has
     * changed meanwhile.
     */
    Parts retentionParts() throws Exception {
        // Every role but sync-control gets null, as it does when the lock is busy.
        if (!syncControl) return null;
        long before;
        long generation;
        long after;
        java.util.List<byte[]> indexes = new java.util.ArrayList<>();
        // tryLock never waits. A store held by another operation makes the sweep give up for now.
        if (!LOCK.tryLock()) return null;
        try {
            // The time spent reading the generation under the lock is returned as
            // snapshotLockNanos.
            before = System.nanoTime();
            generation = guard.generation;
            after = System.nanoTime();
        } finally {
            LOCK.unlock();
        }
        // The directory must still be canonical and not a symbolic link. The scan is skipped while
        // an index.state.new file is present.
        if (!directory.equals(directory.getCanonicalFile())
                || Files.isSymbolicLink(directory.toPath())
                || new File(directory, "index.state.new").exists()) return null;
        // Both the current index and its backup are read, so parts referenced by either are
        // protected. These raw reads happen outside the lock, and the generation check at the end
        // decides whether the result still holds.
        for (String indexName : java.util.List.of("index.state", "index.state.bak")) {
            File file = new File(directory, indexName);
            if (!file.exists()) continue;
            safePart(file.toPath());
            try (java.io.InputStream input = new java.io.FileInputStream(file)) {
                indexes.add(ApiClient.readBytes(input, E2eeCrypto.MAX_ENVELOPE));
            }
        }
        if (indexes.isEmpty()) return null;
        Set<String> protectedNames = new HashSet<>();
        byte[] key = vault.load(binding);
        try {
            for (byte[] indexBytes : indexes) {
                byte[] plain = E2eeCrypto.open(key,
                        new String(indexBytes, StandardCharsets.UTF_8), indexContext);
                try {
                    JSONObject index = E2eeJson.object(plain, E2eeCrypto.MAX_PAYLOAD);
                    E2eeLibraryData.exact(index, Set.of("version", "control", "records"));
                    // Only the integer 1 passes; a string or a floating-point one is rejected.
                    if (!Integer.valueOf(1).equals(index.opt("version"))) {
                        throw E2eeJson.invalid();
                    }
                    // Every part of each index is decrypted and checked. An index that does not
                    // verify throws instead of protecting a partial set of names.
                    State decoded = read(key, index, false);
                    for (byte[] value : decoded.records.values()) Arrays.fill(value, (byte) 0);
                    JSONArray records = index.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONArray parts = records.getJSONObject(i).getJSONArray("parts");
                        for (int part = 0; part < parts.length(); part++) {
                            // Protected names use the on-disk form, the part id plus ".object".
                            protectedNames.add(parts.getJSONObject(part)
                                    .getString("id") + ".object");
                        }
                    }
                } finally {
                    Arrays.fill(plain, (byte) 0);
                    Arrays.fill(indexBytes, (byte) 0);
                }
            }
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        // The directory and its parent are synced before the snapshot is reported as current.
        E2eeDurability.directory(directory);
        E2eeDurability.directory(directory.getParentFile());
        // The second tryLock confirms the generation did not move while the indexes were read. Any
        // save in between, or a busy lock, returns null.
        if (!LOCK.tryLock()) return null;
        try {
            return generation == guard.generation
                    ? new Parts(generation, Set.copyOf(protectedNames), after - before)
                    : null;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Lists the raw directory entries for the sweep. The caller must close the returned stream.
     */
    DirectoryStream<Path> retentionFiles() throws IOException {
        if (!syncControl) throw E2eeJson.invalid();
        return Files.newDirectoryStream(directory.toPath());
    }

    /**
     * Returns true for a part file that no snapshot index references and that decrypts under its
     * own id with the current key. Protected or misnamed files give false, and files that fail to
     * decrypt throw instead.
     */
    boolean oldPart(Path path, Parts snapshot) throws Exception {
        // For a ".retired" file, the suffix is stripped so the decryption context uses the
        // original 32-character id.
        String name = path.getFileName().toString(), base = name.replaceFirst("\\.retired$", "");
        if (!name.matches("[0-9a-f]{32}\\.object(?:\\.retired)?")
                || snapshot.protectedNames.contains(name)) return false;
        safePart(path);
        byte[] envelope;
        try (java.io.InputStream input = Files.newInputStream(path)) {
            envelope = ApiClient.readBytes(input, E2eeCrypto.MAX_ENVELOPE);
        }
        byte[] key = vault.load(binding);
        // The decrypted bytes are only a proof of readability and are wiped at once, together with
        // the key and the envelope.
        try { Arrays.fill(E2eeCrypto.open(key, new String(envelope, StandardCharsets.UTF_8),
                local(base.substring(0, 32))), (byte) 0); }
        finally { Arrays.fill(key, (byte) 0); Arrays.fill(envelope, (byte) 0); }
        return true;
    }

    Path retirePart(Path path, Parts snapshot) throws IOException {
        // Renaming happens only under the lock and only if no save has happened since the
        // snapshot, so a part that a newer index might reference is never retired.
        if (!LOCK.tryLock()) return null;
        try {
            if (!syncControl || snapshot.generation != guard.generation
                    || new File(directory, "index.state.new").exists()) return null;
            safePart(path);
            String name = path.getFileName().toString();
            // A protected name at this point means the caller passed something oldPart would have
            // refused, so this throws instead of returning null.
            if (!name.matches("[0-9a-f]{32}\\.object(?:\\.retired)?")
                    || snapshot.protectedNames.contains(name)) throw E2eeJson.invalid();
            if (!name.endsWith(".retired")) {
                Path target = path.resolveSibling(name + ".retired");
                safePart(target);
                // An existing retired copy under the target name is left in place, and the call
                // reports null.
                if (Files.exists(target)) return null;
                // An atomic rename keeps the file whole under either name. A file that already
                // ends in ".retired" is returned unchanged.
                path = Files.move(path, target, StandardCopyOption.ATOMIC_MOVE);
            }
            return path;
        } finally { LOCK.unlock(); }
    }

    /**
     * Deletes only files already renamed to ".retired", with no lock or generation check. Returns
     * false when the file is already gone.
     */
    boolean discardPart(Path path) throws IOException {
        if (!syncControl || !path.getFileName().toString()
                .matches("[0-9a-f]{32}\\.object\\.retired")) throw E2eeJson.invalid();
        safePart(path);
        return Files.deleteIfExists(path);
    }

    /**
     * The path's canonical parent must be the store directory and the path itself must not be a
     * symbolic link. This rejects ".." segments and links that point elsewhere.
     */
    private void safePart(Path path) throws IOException {
        if (!directory.equals(directory.getCanonicalFile())
                || !path.toFile().getCanonicalFile().getParentFile().equals(directory)
                || Files.isSymbolicLink(path)) throw E2eeJson.invalid();
    }

    /**
     * snapshotLockNanos is the time spent holding the lock for the generation read.
     */
    record Parts(long generation, Set<String> protectedNames, long snapshotLockNanos) {}

    /**
     * Reads a whole AtomicFile, whose size must be at most the given maximum.
     */
    private static byte[] read(AtomicFile handle, int maximum) throws IOException {
        try (FileInputStream input = handle.openRead()) {
            long declaredSize = input.getChannel().size();
            // The size comes from the file channel and is checked before the array is allocated.
            if (declaredSize < 0 || declaredSize > maximum) throw E2eeJson.invalid();
            byte[] value = new byte[(int) declaredSize];
            int offset = 0;
            while (offset < value.length) {
                int read = input.read(value, offset, value.length - offset);
                if (read < 0) throw E2eeJson.invalid();
                // A zero-length read makes no progress and the loop tries again. End of file
                // before the declared size is invalid.
                if (read != 0) offset += read;
            }
            // A byte beyond the declared size means the file grew during the read, so the data is
            // rejected.
            if (input.read() != -1) throw E2eeJson.invalid();
            return value;
        } catch (IOException exception) {
            // Every I/O failure is replaced by an IOException with a fixed message, without the
            // cause.
            throw new IOException("Die geschützte Bibliotheksablage konnte nicht gelesen werden.");
        }
    }
    /**
     * The output goes to AtomicFile's temporary file and becomes visible only on finishWrite. On
     * failure the temporary is dropped and the previous file stays.
     */
    static void write(AtomicFile handle, byte[] bytes) throws IOException {
        FileOutputStream output = null;
        try {
            // The data is synced to disk before the file becomes visible.
            output = handle.startWrite();
            output.write(bytes);
            output.getFD().sync();
            handle.finishWrite(output);
        } catch (IOException exception) {
            if (output != null) handle.failWrite(output);
            throw new IOException("Die Bibliothek konnte nicht sicher gespeichert werden.");
        }
    }
    /**
     * Lowercase hex with two characters per byte, high nibble first. Example: byte 0x0f gives "0f"
     * and byte -1 gives "ff".
     */
    static String hex(byte[] value) {
        char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int unsigned = value[i] & 0xff;
            result[i * 2] = "0123456789abcdef".charAt(unsigned >>> 4);
            result[i * 2 + 1] = "0123456789abcdef".charAt(unsigned & 15);
        }
        return new String(result);
    }

    /**
     * SHA-256 as lowercase hex. A missing algorithm surfaces as the store's invalid-data
     * exception.
     */
    static String digest(byte[] value) throws IOException {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (GeneralSecurityException exception) {
            throw E2eeJson.invalid();
        }
    }

    /**
     * Parses an envelope with the index size cap, decodes its ciphertext field with a length
     * between 16 and 2 MiB plus 16, and returns the SHA-256 hex of those ciphertext bytes.
     */
    static String cipherDigest(String message) throws IOException, E2eeCrypto.Failure {
        JSONObject envelope = E2eeJson.object(message, E2eeCrypto.MAX_ENVELOPE);
        byte[] cipher = E2eeCrypto.decode(
                E2eeJson.string(envelope, "ciphertext"),
                16, E2eeCrypto.MAX_PAYLOAD + 16
        );
        return digest(cipher);
    }

    /**
     * A new exception is built on each call, so stack traces point at the caller.
     */
    private static IOException limit() {
        return new IOException("Die Bibliothek ist für diesen Speicherschritt zu groß. Es wurden keine Daten gekürzt.");
    }

    /**
     * Shared per directory. Increments of generation happen under the lock, and the volatile field
     * lets catalogGeneration read it without the lock.
     */
    private static final class DirectoryGuard {
        volatile long generation;
        final ReentrantLock lock = new ReentrantLock();
    }

    /**
     * Holds validated catalog metadata and the key for one generation; reads fail
     * once the store has changed or after close.
     */
    final class CatalogRecords implements AutoCloseable {
        final long generation;
        private final byte[] key;
        private final JSONObject index;
        private final Map<String, JSONObject> entries;
        private boolean closed;

        private CatalogRecords(
                byte[] key, JSONObject index, Map<String, JSONObject> entries
        ) {
            this.key = key;
            this.index = index;
            this.entries = entries;
            // Captured while openCatalog still holds the lock, so it is exactly the generation of
            // the index just validated.
            generation = guard.generation;
        }

        /**
         * Checks only the names captured at open, without the lock or the closed flag.
         */
        boolean hasRetiredImages() {
            return entries.keySet().stream()
                    .anyMatch(name -> name.startsWith("image-bytes:"));
        }

        /**
         * Hashes one line per requested name, holding either the recorded sha256 or "absent".
         * Example: ["a","b"] with b missing hashes "a:<hash>\nb:absent\n". The order of names
         * changes the result.
         */
        String fingerprint(List<String> names) throws IOException {
            LOCK.lock();
            try {
                if (closed) throw new IOException("Filmdaten geschlossen.");
                // Any save since open makes this view stale, and CatalogChanged is thrown rather
                // than data from an older index.
                if (generation != guard.generation) throw new CatalogChanged();
                StringBuilder builder = new StringBuilder();
                for (String name : names) {
                    JSONObject entry = entries.get(name);
                    builder.append(name).append(':')
                            .append(entry == null ? "absent" : entry.optString("sha256"))
                            .append('\n');
                }
                return digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                LOCK.unlock();
            }
        }

        byte[] read(String name) throws IOException, GeneralSecurityException {
            LOCK.lock();
            try {
                if (closed) throw new IOException("Filmdaten geschlossen.");
                if (generation != guard.generation) throw new CatalogChanged();
                JSONObject entry = entries.get(name);
                if (entry == null) return null;
                // A one-entry index is rebuilt from the captured entry, then every part is
                // decrypted and verified with plaintext kept. The returned array belongs to the
                // caller.
                State decoded = E2eeLocalStore.this.read(key, Json.object(
                        "version", 1,
                        "control", index.optJSONObject("control"),
                        "records", new JSONArray().put(entry)
                ), true);
                return decoded.records.get(name);
            } finally {
                LOCK.unlock();
            }
        }

        /**
         * Can be called more than once. The key is wiped, and later fingerprint or read calls
         * throw.
         */
        @Override public void close() {
            LOCK.lock();
            try {
                closed = true;
                Arrays.fill(key, (byte) 0);
            } finally {
                LOCK.unlock();
            }
        }
    }

    /**
     * Signals that the store's generation moved since the catalog view was opened.
     */
    static final class CatalogChanged extends IOException {}
}
