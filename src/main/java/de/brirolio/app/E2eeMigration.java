/*
 * Runs a resumable, step-by-step switch of a household library from legacy mode to end-to-end
 * encrypted sync, starting only from an empty library. Each step checks the persisted phase, calls
 * the server through a Transport, validates the reply strictly, and saves a new state record
 * before moving on, so an interrupted step resumes from the last saved phase. Phases advance
 * begin_requested, exporting, exported, uploading, readback_verified, cipher_verified,
 * activation_requested, active, and confirmRecovery must succeed before verify. Every step method
 * is synchronized on the instance, and close wipes the key so later steps fail.
 */
package de.brirolio.app;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeMigration implements AutoCloseable {
    /**
     * Sends one request to the server and returns its parsed JSON reply; every call in this class
     * passes null as migrationId, and status and begin also pass null authorization.
     */
    interface Transport {
        JSONObject call(String path, JSONObject body, String authorization, String migrationId) throws Exception;
    }

    /**
     * Private 32-byte copy of the encryption key, zeroed by close.
     */
    private final byte[] key;
    private final Transport transport;
    private final E2eeSync.Storage storage;
    private final E2eeKeyStore.Binding binding;
    private final String device;
    private final JSONObject schema;
    /**
     * Last persisted migration record, or null before begin and after close; steps never edit it
     * in place but build a copy and hand it to save.
     */
    private JSONObject state;
    /**
     * Set by close; live() then rejects every further step.
     */
    private boolean closed;

    E2eeMigration(byte[] key, E2eeWire wire, E2eeSync.Storage storage,
                  E2eeKeyStore.Binding binding, String device, JSONObject schema) throws Exception {
        // Adapts E2eeWire.request to the Transport shape so both constructors share one path.
        this(key, wire::request, storage, binding, device, schema);
    }
    E2eeMigration(byte[] key, Transport transport, E2eeSync.Storage storage,
                  E2eeKeyStore.Binding binding, String device, JSONObject schema) throws Exception {
        // The key must be exactly 32 bytes and the device id exactly 32 lowercase hex characters;
        // a null device throws from matches instead of the invalid error.
        if (key == null || key.length != 32 || !device.matches("[0-9a-f]{32}"))
            throw E2eeJson.invalid();
        // Cloned so the caller can wipe its own array, and close zeroes only this instance's copy.
        this.key = key.clone();
        this.transport = transport;
        this.storage = storage;
        this.binding = binding;
        this.device = device;
        this.schema = schema;
        // Picks up whatever record an earlier run saved, so the phase checks below resume
        // mid-migration.
        state = storage.load();
    }

    /**
     * Deep copy made by canonical serialization and reparsing, capped at 67108864 bytes (64 MiB);
     * steps change this copy so a failing step leaves state untouched.
     */
    private JSONObject copy() throws IOException {
        return E2eeJson.object(E2eeJson.canonical(state), 67108864);
    }
    /**
     * Storage is written first and the field updated only afterwards, so if storage.save throws,
     * memory keeps the previous record and never runs ahead of disk.
     */
    private void save(JSONObject next) throws Exception {
        storage.save(next);
        state = next;
    }
    /**
     * Fetches unauthenticated status and requires that the server names this device, that its
     * current epoch equals the binding's epoch, and that it reports the fixed schema fingerprint;
     * any mismatch is rejected as invalid.
     */
    private E2eeWire.Status status() throws Exception {
        var status = E2eeWire.status(transport.call("/status", null, null,
                null), binding.origin(), binding.householdId());
        if (!device.equals(status.device()) || !binding.epoch()
                .equals(status.current().epoch())
                || !"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53"
                .equals(status.schemaFingerprint()))
            throw E2eeJson.invalid();
        return status;
    }
    /**
     * Accepts a null state, but rejects any saved record that is not an empty setup with the
     * central-images-1 image policy, then rejects use after close.
     */
    private void live() throws IOException {
        if (state != null && (!state.optBoolean("empty_setup")
                || !"central-images-1"
                .equals(state.optString("image_policy")))) {
            throw new IOException("Eine frühere Bestandsübernahme wird nicht mehr unterstützt. Gespeicherte Daten bleiben erhalten.");
        }
        if (closed) throw new IOException("Die Umstellung wurde geschlossen. Bitte erneut öffnen.");
    }
    /**
     * Guard for each step: requires a live, non-null record whose phase is one of the given names,
     * otherwise the step cannot continue yet.
     */
    private void phase(String... values) throws IOException {
        live();
        if (state == null || !java.util.Arrays.asList(values)
                .contains(E2eeJson.string(state, "phase")))
            throw new IOException("Die Umstellung kann in diesem Schritt noch nicht fortgesetzt werden.");
    }
    /**
     * Records that are not empty setups only report obsolete_preparation; otherwise the phase,
     * stored page count, upload progress, recovery flag and restart flag are reported.
     */
    synchronized JSONObject summary() throws IOException {
        // After close the state is null, so this reports not_started.
        if (state != null && !state.optBoolean("empty_setup"))
            return Json.object("phase",
                    "obsolete_preparation");
        return state == null ? Json.object("phase", "not_started") : Json.object(
                "phase", E2eeJson.string(state, "phase"),
                "pages", state.optJSONArray("pages").length(),
                "uploaded", state.optInt("upload_index"),
                "recovery_verified",
                state.optBoolean("recovery_verified"),
                "restart_required", restartRequired());
    }

    /**
     * True when a record exists, its phase is neither aborted nor active, and its image policy is
     * not central-images-1; for example phase uploading with no image_policy gives true, while
     * phase active always gives false.
     */
    synchronized boolean restartRequired() {
        return state != null && !java.util.Set.of("aborted", "active")
                .contains(state.optString("phase")) && !"central-images-1"
                .equals(state.optString("image_policy"));
    }

    /**
     * Used by the download, stage and verify steps to refuse continuing a preparation whose record
     * restartRequired flags.
     */
    private void currentPreparation() throws IOException {
        if (restartRequired())
            throw new IOException("Die begonnene"
                    + " Vorbereitung muss erneuert werden. Brich sie zuerst"
                    + " ab und bereite die Umstellung anschließend erneut"
                    + " vor. Deine Bibliothek bleibt erhalten.");
    }

    /**
     * Missing empty_setup counts as false.
     */
    synchronized boolean emptySetup() {
        return state != null && state.optBoolean("empty_setup", false);
    }
    synchronized JSONObject beginEmpty() throws Exception { return begin(); }

    /**
     * Creates the record if none exists, then sends the begin request once and moves to exporting;
     * when the record is already past begin_requested it only returns the summary.
     */
    private JSONObject begin() throws Exception {
        live();
        var current = status();
        // A new migration starts only when the server is in legacy mode, offers migration, and
        // sits at revision "0" with a 64-zero hash and no manifest.
        if (state == null) {
            if (!current.mode().equals("legacy")
                || !current.migrationAvailable()
                || !current.current().revision().equals("0")
                || !current.current().hash().equals("0".repeat(64))
                || current.current().manifestId() != null) {
                throw E2eeJson.invalid();
            }
            // Fresh random sync secret, kept base64-encoded in the record; the raw buffer is
            // zeroed in finally whether or not the save succeeds.
            var fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            try {
                // Saved as begin_requested before any server call, so a retry after a crash reuses
                // the same operation_id instead of making a new one.
                save(Json.object(
                    "phase", "begin_requested",
                    "image_policy", "central-images-1",
                    "empty_setup", true,
                    "operation_id", E2eeObjects.id(),
                    "migration_id", JSONObject.NULL,
                    "cursor", JSONObject.NULL, "pages", new JSONArray(),
                    "export_sha256", JSONObject.NULL, "graph",
                    JSONObject.NULL, "upload_index", 0,
                    "sync_secret", E2eeCrypto.b64(fresh),
                    "recovery_verified", false,
                    "verification_id", JSONObject.NULL,
                    "receipt", JSONObject.NULL));
            } finally { java.util.Arrays.fill(fresh, (byte) 0); }
        }
        if (!emptySetup()) throw E2eeJson.invalid();
        // Resuming after begin succeeded skips the server call entirely.
        if (!state.getString("phase").equals("begin_requested"))
            return summary();
        var reply = transport.call("/migration/begin", Json.object(
                "operation_id", state.getString("operation_id"),
                "schema_fingerprint", "1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53",
                "image_policy", "central-images-1"),
                null, null);
        // The reply must carry exactly these keys, and the checks below require a frozen legacy
        // mode, the same fingerprint and a 32-hex migration id.
        E2eeLibraryData.exact(reply, java.util.Set.of(
                "ok", "migration_id", "mode",
                "schema_fingerprint", "cursor"));
        if (!Boolean.TRUE.equals(reply.opt("ok"))
                || !"legacy_frozen".equals(reply.opt("mode"))
                || !"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53".equals(reply.opt("schema_fingerprint"))
                || !E2eeJson.string(reply, "migration_id")
                        .matches("[0-9a-f]{32}")) {
            throw E2eeJson.invalid();
        }
        var next = copy();
        next.put("phase", "exporting").put("migration_id",
                E2eeJson.string(reply, "migration_id"))
            .put("cursor", E2eeJson.string(reply, "cursor"));
        save(next);
        return summary();
    }

    private E2eeAssets.Chunks chunks() {
        return E2eeAssetCache.chunks(key, binding, storage);
    }
    /**
     * Replays every stored export page in order into a new E2eeExport, checking each page's digest
     * against the record; each buffer is zeroed after feeding, and a missing or altered page is
     * rejected as invalid.
     */
    private E2eeExport exportedReader() throws Exception {
        var reader = new E2eeExport(binding.householdId(),
                state.getString("migration_id"), schema);
        var pages = state.getJSONArray("pages");
        for (int index = 0; index < pages.length(); index++) {
            var page = pages.getJSONObject(index);
            var assetKey = "intent-asset:" + page.getString("id");
            var data = storage.read(assetKey);
            try {
                if (data == null || !E2eeLocalStore.digest(data)
                        .equals(page.getString("sha256")))
                    throw E2eeJson.invalid();
                reader.feed(data);
            } finally {
                if (data != null) java.util.Arrays.fill(data, (byte) 0);
            }
        }
        return reader;
    }
    /**
     * Rebuilds and checks the whole export against export_sha256; for an empty setup the result
     * must also have no assets and no rows in any table.
     */
    synchronized E2eeGraph.Document exported() throws Exception {
        live();
        if (state == null || state.isNull("export_sha256"))
            throw E2eeJson.invalid();
        var result = exportedReader()
                .finish(state.getString("export_sha256"));
        if (emptySetup()) {
            if (!result.assets().isEmpty()) {
                throw E2eeJson.invalid();
            }
            for (var table : result.data().tableNames()) {
                if (!result.data().rows(table).isEmpty())
                    throw E2eeJson.invalid();
            }
        }
        return result;
    }

    /**
     * Downloads export pages until the server marks the export complete, saving each page and the
     * new cursor before asking for the next, then rechecks the whole export.
     */
    synchronized JSONObject download(String authorization,
                                     BooleanSupplier interrupted)
            throws Exception {
        phase("exporting", "exported");
        currentPreparation();
        while (state.getString("phase").equals("exporting")) {
            // Interruption is checked before each request, so the caller gets a summary of
            // progress saved so far and can call again later.
            if (interrupted.getAsBoolean()) return summary();
            var cursor = state.getString("cursor");
            var page = transport.call("/migration/export", Json.object(
                    "migration_id", state.getString("migration_id"),
                    "cursor", cursor), authorization, null);
            E2eeLibraryData.exact(page, java.util.Set.of(
                    "ok", "migration_id", "schema_fingerprint",
                    "page", "data", "page_sha256", "next_cursor",
                    "complete", "export_sha256"));
            // The server's page number, sent as a string, must equal the count of pages already
            // stored; the first page must be "0".
            if (!Boolean.TRUE.equals(page.opt("ok"))
                    || !state.getString("migration_id")
                            .equals(E2eeJson.string(page, "migration_id"))
                    || !"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53".equals(
                            E2eeJson.string(page, "schema_fingerprint"))
                    || !Integer.toString(state.getJSONArray("pages").length())
                            .equals(E2eeJson.string(page, "page"))) {
                throw E2eeJson.invalid();
            }
            var completeValue = page.opt("complete");
            if (!(completeValue instanceof Boolean complete)) {
                throw E2eeJson.invalid();
            }
            // Decoded page is bounded to 0..524288 bytes (512 KiB).
            var bytes = E2eeCrypto.decode(
                    E2eeJson.string(page, "data"), 0,
                    524288);
            try {
                var digest = E2eeLocalStore.digest(bytes);
                if (!digest.equals(E2eeJson.string(page, "page_sha256"))) {
                    throw E2eeJson.invalid();
                }
                // A final page must have a null next_cursor and a 64-hex export hash; a non-final
                // page must be full size, carry no export hash, and give a non-empty cursor
                // different from the one just used.
                if (complete) {
                    if (!page.isNull("next_cursor") || !E2eeJson.string(
                            page, "export_sha256").matches("[0-9a-f]{64}")) {
                        throw E2eeJson.invalid();
                    }
                } else if (bytes.length != 524288
                        || !page.isNull("export_sha256")
                        || E2eeJson.string(page, "next_cursor").isEmpty()
                        || cursor.equals(page.getString("next_cursor"))) {
                    throw E2eeJson.invalid();
                }
                // An empty setup accepts exactly one complete page
                if (!complete
                        || state.getJSONArray("pages").length() != 0
                        || !digest.equals(
                        page.getString("export_sha256"))) {
                    throw E2eeJson.invalid();
                }
                // The page is parsed once here before anything is stored, so malformed content
                // never reaches storage or the record.
                new E2eeExport(binding.householdId(),
                        state.getString("migration_id"), schema)
                        .read(bytes, digest);
                var id = E2eeObjects.id();
                // Page bytes are written under a fresh random id before the record that points to
                // them is saved.
                storage.write("intent-asset:" + id, bytes);
                var next = copy();
                next.getJSONArray("pages").put(Json.object(
                        "id", id, "sha256", digest));
                // On the final page next_cursor is null, so the record's cursor becomes null too.
                next.put("cursor", page.get("next_cursor"));
                if (complete) {
                    next.put("phase", "exported").put("export_sha256",
                            page.getString("export_sha256"));
                }
                save(next);
            } finally { java.util.Arrays.fill(bytes, (byte) 0); }
        }
        // Runs the full replay and emptiness check even when the loop did nothing because the
        // phase was already exported.
        exported();
        return summary();
    }

    /**
     * Builds the encrypted graph once, uploads its objects one by one, then reads the graph back
     * from the server and compares it with the export.
     */
    synchronized JSONObject stage(String authorization,
                                  BooleanSupplier interrupted)
            throws Exception {
        phase("exported", "uploading", "readback_verified");
        currentPreparation();
        if (state.getString("phase").equals("readback_verified"))
            return summary();
        var data = exported();
        // The graph is built only on the first call; its encrypted objects go to storage as
        // "object:<id>" and the ordered id list is saved with phase uploading, so later calls only
        // resume uploading.
        if (state.isNull("graph")) {
            // Context for the first manifest: fresh object id, revision "1", a 64-zero parent
            // hash, and the migration's operation id.
            var context = new E2eeCrypto.Context(binding.origin(),
                    binding.householdId(), binding.epoch(),
                    "manifest", E2eeObjects.id(), "1",
                    "0".repeat(64), state.getString("operation_id"));
            var writer = new E2eeGraph.Builder(key, context,
                    state.getString("sync_secret"), object -> {
                        var upload = object.upload();
                        upload.put("ok", true);
                        storage.write("object:" + object
                                .reference().context().objectId(),
                                E2eeSnapshot.bytes(upload));
                    });
            var graph = writer.snapshot(data);
            var next = copy();
            next.put("phase", "uploading").put("graph", Json.object(
                    "root", graph.root().json(),
                    "commit", graph.commit(),
                    "objects", new JSONArray(graph.objectIds())));
            save(next);
        }
        var graph = state.getJSONObject("graph");
        var ids = graph.getJSONArray("objects");
        // upload_index is saved after each accepted object, so an interrupted run resumes at the
        // first object not yet confirmed.
        while (state.getInt("upload_index") < ids.length()) {
            if (interrupted.getAsBoolean()) return summary();
            var id = ids.getString(state.getInt("upload_index"));
            var object = E2eeJson.object(storage.read("object:" + id),
                    3145728);
            var receipt = transport.call("/blobs/put", Json.object(
                    "envelope", object.getJSONObject("envelope"),
                    "dependencies", object.getJSONArray("dependencies")),
                    authorization, null).getJSONObject("object");
            // The receipt must name the same object id and report the digest of the exact envelope
            // text that was sent.
            if (!id.equals(E2eeJson.string(receipt, "object_id"))
                    || !E2eeLocalStore.cipherDigest(object
                            .getJSONObject("envelope").toString())
                            .equals(E2eeJson.string(receipt,
                                    "ciphertext_sha256")))
                throw E2eeJson.invalid();
            var next = copy();
            next.put("upload_index", next.getInt("upload_index") + 1);
            save(next);
        }
        // Loads the whole graph from the server by its root reference and requires it to be
        // equivalent to the export before marking readback_verified.
        var read = new E2eeGraph.Reader(key,
                E2eeObjects.reference(graph.getJSONObject("root")), schema,
                id -> transport.call("/blobs/get", Json.object(
                        "object_id", id), authorization, null),
                chunks()).load();
        if (!E2eeSync.equivalent(data, read.document))
            throw E2eeJson.invalid();
        var next = copy();
        next.put("phase", "readback_verified");
        save(next);
        return summary();
    }

    /**
     * Recovery code built from the binding, the key, revision "1" and the root ciphertext hash;
     * available from readback_verified onward.
     */
    synchronized String recoveryCode() throws Exception {
        phase("readback_verified", "cipher_verified",
                "activation_requested", "active");
        var root = E2eeObjects.reference(state.getJSONObject("graph")
                .getJSONObject("root"));
        return E2eeRecovery.format(binding, key, "1",
                root.ciphertextSha256());
    }

    /**
     * Parses a typed code and requires its key to equal this key, compared with
     * MessageDigest.isEqual, its revision to be "1" and its head to be the root ciphertext hash;
     * only then is recovery_verified saved.
     */
    synchronized void confirmRecovery(String code) throws Exception {
        phase("readback_verified", "cipher_verified");
        var root = E2eeObjects.reference(state.getJSONObject("graph")
                .getJSONObject("root"));
        try (var transfer = E2eeRecovery.parse(code, binding, false)) {
            var copy = transfer.key();
            try {
                if (!MessageDigest.isEqual(key, copy)
                        || !transfer.revision.equals("1")
                        || !transfer.head.equals(
                                root.ciphertextSha256()))
                    throw E2eeJson.invalid();
            } finally { java.util.Arrays.fill(copy, (byte) 0); }
        }
        var next = copy();
        next.put("recovery_verified", true);
        save(next);
    }

    /**
     * Checks a server receipt: exactly these seven keys, and six of them must equal the values
     * expected from the root reference and binding; kind must be present but its value is not
     * compared.
     */
    private void receipt(JSONObject value) throws Exception {
        var root = E2eeObjects.reference(state.getJSONObject("graph")
                .getJSONObject("root"));
        E2eeLibraryData.exact(value, java.util.Set.of(
                "operation_id", "kind", "state", "epoch", "revision",
                "head", "manifest_object_id"));
        java.util.Map<String, String> expected = java.util.Map.of(
                "operation_id", root.context().operationId(),
                "epoch", binding.epoch(),
                "revision", "1",
                "head", root.ciphertextSha256(),
                "manifest_object_id", root.context().objectId(),
                "state", "committed");
        for (var entry : expected.entrySet()) {
            if (!entry.getValue().equals(E2eeJson.string(value,
                    entry.getKey()))) {
                throw E2eeJson.invalid();
            }
        }
    }
    /**
     * Sends the commit, export hash and a hash of the sync secret to the server and stores its
     * verification id and receipt; recovery must be confirmed first.
     */
    synchronized JSONObject verify(String authorization) throws Exception {
        phase("readback_verified", "cipher_verified");
        currentPreparation();
        if (!state.getBoolean("recovery_verified"))
            throw new IOException("Bitte zuerst den"
                    + " Wiederherstellungscode sichern und bestätigen.");
        if (state.getString("phase").equals("cipher_verified"))
            return summary();
        // The stored secret must decode to exactly 32 bytes; only its digest leaves this method,
        // and the raw bytes are zeroed in finally.
        var secret = E2eeCrypto.decode(state.getString("sync_secret"),
                32, 32);
        String hash;
        try { hash = E2eeLocalStore.digest(secret); }
        finally { java.util.Arrays.fill(secret, (byte) 0); }
        var reply = transport.call("/migration/verify", Json.object(
                "migration_id", state.getString("migration_id"),
                "commit", state.getJSONObject("graph")
                        .getJSONObject("commit"),
                "export_sha256", state.getString("export_sha256"),
                "decrypted_readback_matches", true,
                "recovery_roundtrip_verified", true,
                "authorization_hash", hash), authorization, null);
        receipt(reply.getJSONObject("receipt"));
        // Besides the receipt, the reply must report cipher_verified mode and a 32-hex
        // verification id.
        if (!"cipher_verified".equals(reply.opt("mode"))
                || !E2eeJson.string(reply, "verification_id")
                        .matches("[0-9a-f]{32}")) {
            throw E2eeJson.invalid();
        }
        var next = copy();
        next.put("phase", "cipher_verified")
            .put("verification_id", reply.getString("verification_id"))
            .put("receipt", reply.getJSONObject("receipt"));
        save(next);
        return summary();
    }

    /**
     * Asks the server to switch to encrypted mode for the given head, or finishes recording an
     * activation that the server already completed.
     */
    synchronized JSONObject activate(String expectedHead,
                                     String authorization)
            throws Exception {
        phase("cipher_verified", "activation_requested", "active");
        var root = E2eeObjects.reference(state.getJSONObject("graph")
                .getJSONObject("root"));
        // The caller's head must match the root hash in every allowed phase, including already
        // active.
        if (!expectedHead.equals(root.ciphertextSha256())
                || !state.getBoolean("recovery_verified"))
            throw E2eeJson.invalid();
        if (state.getString("phase").equals("active"))
            return summary();
        // After an interrupted activation, if the server already runs in an encrypted mode, its
        // operation status and receipt are checked and saved as active instead of sending the
        // request again.
        if (state.getString("phase").equals("activation_requested")) {
            var current = status();
            if (java.util.Set.of("e2ee_active_legacy_retained",
                    "cleanup_pending",
                    "e2ee_active_clean").contains(current.mode())) {
                var operation = transport.call("/operations/status",
                        Json.object("operation_id",
                                root.context().operationId()), null, null);
                if (!"committed".equals(operation.opt("state")))
                    throw E2eeJson.invalid();
                receipt(operation.getJSONObject("receipt"));
                var committed = copy();
                committed.put("phase", "active")
                    .put("receipt", operation.getJSONObject("receipt"));
                save(committed);
                return summary();
            }
        }
        // Same refusal as currentPreparation for records without the central-images-1 policy.
        if (!"central-images-1".equals(state.optString("image_policy"))) {
            throw new IOException("Die begonnene "
                    + "Vorbereitung muss erneuert werden. Brich sie zuerst "
                    + "ab und bereite die Umstellung anschließend erneut "
                    + "vor. Deine Bibliothek bleibt erhalten.");
        }
        // activation_requested is saved before the request, so a crash after the server acts leads
        // the next call through the recovery branch above.
        var requested = copy();
        requested.put("phase", "activation_requested");
        save(requested);
        var reply = transport.call("/migration/activate", Json.object(
                "migration_id", state.getString("migration_id"),
                "verification_id", state.getString("verification_id"),
                "expected_head", expectedHead,
                "confirmation", "ACTIVATE_E2EE"), authorization, null);
        receipt(reply.getJSONObject("receipt"));
        // cleanup_pending is accepted only on the resume path, not in a direct activation reply.
        if (!java.util.Set.of("e2ee_active_legacy_retained",
                "e2ee_active_clean").contains(reply.optString("mode"))) {
            throw E2eeJson.invalid();
        }
        var next = copy();
        next.put("phase", "active").put("receipt",
                reply.getJSONObject("receipt"));
        save(next);
        return summary();
    }

    /**
     * Head of the migrated root, which the caller passes back to activate as expectedHead.
     */
    synchronized String candidateHead() throws Exception {
        phase("readback_verified", "cipher_verified",
                "activation_requested", "active");
        return E2eeObjects.reference(state.getJSONObject("graph")
                .getJSONObject("root")).ciphertextSha256();
    }

    /**
     * Zeroes the key, drops the record and marks the instance closed; the stored record is
     * untouched and a new instance resumes from it.
     */
    @Override public synchronized void close() {
        java.util.Arrays.fill(key, (byte) 0);
        state = null;
        closed = true;
    }
}
