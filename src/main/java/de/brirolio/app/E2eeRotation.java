/*
 * Rotates the household key to the next epoch through a resumable state machine whose JSON state
 * is saved to control after every step. begin reserves the rotation on the server, and stage
 * encrypts the current library under the new key, uploads it object by object and reads it back.
 * confirmRecovery checks a recovery code from recoveryCode, commit asks the server to switch, and
 * promoted closes the attempt. Each synchronized step checks the saved phase first, so calls can
 * be repeated after a crash or pause. Every step also requires that the library digest taken at
 * begin still matches.
 */
package de.brirolio.app;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeRotation {
    /**
     * create makes fresh key material for a target binding, and open finds it again later from the
     * key_id kept in state, so every step after begin needs only that id.
     */
    interface Materials {
        Material create(E2eeKeyStore.Binding target) throws Exception;
        Material open(E2eeKeyStore.Binding target, String keyId) throws Exception;
    }
    /**
     * keys yields the raw key for a binding, and store holds the sealed objects under
     * "object:<id>" entries from snapshot until upload.
     */
    record Material(String id, E2eeKeySource keys, E2eeSync.Storage store) {}
    interface Authorization { void check() throws Exception; }
    private final E2eeSync sync;
    private final E2eeSync.Transport transport;
    private final E2eeSync.Storage control;
    private final E2eeKeyStore.Binding source;
    private final JSONObject schema;
    private final Materials materials;
    /**
     * null means no attempt is recorded; otherwise this is the last JSON written to control,
     * replaced only by save or by restart.
     */
    private JSONObject state;
    /**
     * History of abandoned attempts; save adds it only when the new state lacks the key, and
     * copies of a loaded state already carry their own, so this field matters mostly for the first
     * save after restart.
     */
    private JSONArray superseded = new JSONArray();

    E2eeRotation(E2eeSync sync, E2eeSync.Transport transport, E2eeSync.Storage control, E2eeKeyStore.Binding source,
            JSONObject schema, Materials materials) throws Exception {
        this.sync = sync;
        this.transport = transport;
        this.control = control;
        this.source = source;
        this.schema = schema;
        this.materials = materials;
        state = control.load();
        // A saved attempt means a rotation is in progress, so writes stay suspended from
        // construction on, matching what begin does after its first save.
        if (state != null) {
            sync.suspendWrites();
        }
    }

    private JSONObject copy() throws Exception {
        // Every transition edits this copy, bounded to 64 MiB, and state itself changes only in
        // save, so an exception midway leaves state at its last saved value.
        return E2eeJson.object(E2eeJson.canonical(state), 64 * 1024 * 1024);
    }

    private void save(JSONObject next) throws Exception {
        if (!next.has("superseded")) {
            next.put("superseded", superseded);
        }
        // control.save runs before state is replaced, so a failed save keeps memory and disk in
        // agreement.
        control.save(next);
        state = next;
    }

    private void bound() throws Exception {
        // The digest recorded at begin must equal the library's current digest; any change in
        // between forces a new preparation.
        if (state == null || !state.getString("source_sha256").equals(sync.sourceDigest())) {
            throw new IOException("Die Bibliothek hat sich geändert. Bitte den Schlüsselwechsel erneut vorbereiten.");
        }
    }

    private void phase(String... allowed) throws Exception {
        // A missing phase reads as an empty string and matches none of the allowed names.
        if (state == null || !java.util.Arrays.asList(allowed).contains(state.optString("phase"))) {
            throw new IOException("Der Schlüsselwechsel kann in diesem Schritt noch nicht fortgesetzt werden.");
        }
        bound();
    }

    E2eeKeyStore.Binding target() throws Exception {
        if (state == null) {
            throw E2eeJson.invalid();
        }
        // Same origin and household as the source, but with the epoch reserved at begin.
        return new E2eeKeyStore.Binding(source.origin(), source.householdId(), state.getString("next_epoch"));
    }

    private Material material() throws Exception {
        return materials.open(target(), state.getString("key_id"));
    }

    private JSONObject call(String method, JSONObject request) throws Exception {
        try {
            // Only uploads and the begin and commit calls carry the sync secret; other methods get
            // null.
            return transport.call(method, request,
                    Set.of("/blobs/put", "/keys/rotation/begin", "/keys/rotation/commit").contains(method)
                            ? sync.syncSecret() : null);
        } catch (E2eeWire.Rejected error) {
            // The server no longer accepts this rotation; remember that it has to be restarted.
            if (error.code.equals("rotation_changed")) {
                JSONObject next = copy();
                next.put("restart_required", true);
                save(next);
            }
            // The error is rethrown either way; restart() later refuses to run unless the saved
            // flag is set.
            throw error;
        }
    }

    synchronized JSONObject summary() throws Exception {
        if (state == null) {
            return Json.object("phase", "not_started");
        }
        // objects stays 0 until stage has built the graph, and a missing restart_required reads as
        // false.
        return Json.object("phase", state.getString("phase"), "uploaded", state.getInt("upload_index"), "objects",
                state.isNull("graph") ? 0 : state.getJSONObject("graph").getJSONArray("objects").length(),
                "recovery_verified", state.getBoolean("recovery_verified"), "restart_required",
                state.optBoolean("restart_required"));
    }

    synchronized JSONObject begin(Authorization authorization) throws Exception {
        // Runs on fresh starts and resumes alike, before any state is touched.
        E2eeImagePolicy.requireWritable(sync.strictProjection().assets());
        if (state == null) {
            sync.refreshConfirmed();
            sync.strictProjection();
            authorization.check();
            E2eeObjects.Reference anchor = sync.anchor();
            // The anchor must still be in the source epoch, or a rotation already happened
            // elsewhere.
            if (!anchor.context().epoch().equals(source.epoch())) {
                throw E2eeJson.invalid();
            }
            // Epoch "7" becomes "8"; Math.addExact throws rather than wrapping at Long.MAX_VALUE.
            String nextEpoch = Long.toString(Math.addExact(Long.parseLong(source.epoch()), 1L));
            E2eeKeyStore.Binding target = new E2eeKeyStore.Binding(source.origin(), source.householdId(), nextEpoch);
            Material created = materials.create(target);
            byte[] key = created.keys().load(target);
            byte[] secret = new byte[32];
            try {
                // Material must supply a 32-byte key and a 32-character lowercase hex id before
                // anything is saved.
                if (key.length != 32 || !created.id().matches("[0-9a-f]{32}")) {
                    throw E2eeJson.invalid();
                }
                new SecureRandom().nextBytes(secret);
                // The state, with its operation_id, is saved before the server call, so a retry
                // after a crash sends the same operation_id instead of starting a second rotation.
                save(Json.object("phase", "begin_requested", "operation_id", E2eeObjects.id(),
                        "source_sha256", sync.sourceDigest(), "base_revision", anchor.context().revision(),
                        "base_head", anchor.ciphertextSha256(), "next_epoch", nextEpoch,
                        "next_revision", Long.toString(Math.addExact(Long.parseLong(anchor.context().revision()), 1L)),
                        "rotation_id", JSONObject.NULL, "key_id", created.id(),
                        "sync_secret", E2eeCrypto.b64(secret), "graph", JSONObject.NULL, "upload_index", 0,
                        "recovery_verified", false, "receipt", JSONObject.NULL, "restart_required", false));
                sync.suspendWrites();
            } finally {
                // The key stays only in material, and the secret survives only in its base64 form
                // inside state.
                Arrays.fill(key, (byte) 0);
                Arrays.fill(secret, (byte) 0);
            }
        }
        // Resumed attempts reach here directly, so the digest and authorization are checked on
        // every call, not only on the first.
        bound();
        authorization.check();
        // Any later phase means the server already accepted begin; repeated calls just report
        // progress.
        if (!state.getString("phase").equals("begin_requested")) {
            return summary();
        }
        JSONObject response = call("/keys/rotation/begin", Json.object("operation_id", state.getString("operation_id"),
                "expected_revision", state.getString("base_revision"), "expected_head", state.getString("base_head")));
        E2eeLibraryData.exact(response, Set.of("ok", "rotation_id", "next_epoch", "next_revision", "parent_commit"));
        // The server must echo the planned epoch and revision, name the saved head as parent and
        // return a 32-hex rotation id.
        if (!Boolean.TRUE.equals(response.opt("ok"))
                || !state.getString("next_epoch").equals(E2eeJson.string(response, "next_epoch"))
                || !state.getString("next_revision").equals(E2eeJson.string(response, "next_revision"))
                || !state.getString("base_head").equals(E2eeJson.string(response, "parent_commit"))
                || !E2eeJson.string(response, "rotation_id").matches("[0-9a-f]{32}")) {
            throw E2eeJson.invalid();
        }
        JSONObject next = copy();
        next.put("phase", "preparing").put("rotation_id", response.getString("rotation_id"));
        save(next);
        return summary();
    }

    synchronized JSONObject stage(BooleanSupplier paused) throws Exception {
        E2eeImagePolicy.requireWritable(sync.strictProjection().assets());
        phase("preparing", "uploading", "readback_verified");
        // A paused call or an already verified readback returns without loading the key.
        if (state.getString("phase").equals("readback_verified") || paused.getAsBoolean()) {
            return summary();
        }
        Material material = material();
        byte[] key = material.keys().load(target());
        try {
            // While graph is null the snapshot is built; a pause or error inside the builder
            // leaves graph null, so the next call rebuilds it with a fresh manifest id.
            if (state.isNull("graph")) {
                // The manifest names the next revision and the base head as parent, tying it to
                // the server reservation.
                E2eeCrypto.Context context = new E2eeCrypto.Context(source.origin(), source.householdId(),
                        target().epoch(), "manifest", E2eeObjects.id(), state.getString("next_revision"),
                        state.getString("base_head"), state.getString("operation_id"));
                E2eeGraph.Candidate candidate = new E2eeGraph.Builder(key, context, state.getString("sync_secret"),
                        sealed -> {
                            if (paused.getAsBoolean()) {
                                throw new IOException("Vorbereitung pausiert. Du kannst später fortsetzen.");
                            }
                            // The JSON from sealed.upload() is stored locally, marked ok, and read
                            // back by the loop below when it is sent.
                            JSONObject response = sealed.upload();
                            response.put("ok", true);
                            material.store().write("object:" + sealed.reference().context().objectId(),
                                    E2eeSnapshot.bytes(response));
                        }).snapshot(sync.strictProjection());
                JSONObject next = copy();
                // Phase uploading and the ordered object id list are saved together, so the loop
                // below can resume at upload_index.
                next.put("phase", "uploading").put("graph", Json.object("root", candidate.root().json(),
                        "commit", candidate.commit(), "objects", new JSONArray(candidate.objectIds())));
                save(next);
            }
            JSONObject graph = state.getJSONObject("graph");
            JSONArray objects = graph.getJSONArray("objects");
            // upload_index is saved after each confirmed put, so a pause or crash resumes at the
            // first object not yet confirmed.
            while (state.getInt("upload_index") < objects.length()) {
                if (paused.getAsBoolean()) {
                    return summary();
                }
                bound();
                String objectId = objects.getString(state.getInt("upload_index"));
                // Each stored object is read with a 3 MiB bound.
                JSONObject stored = E2eeJson.object(material.store().read("object:" + objectId), 3 * 1024 * 1024);
                JSONObject response = call("/blobs/put", Json.object("envelope", stored.getJSONObject("envelope"),
                        "dependencies", stored.getJSONArray("dependencies"))).getJSONObject("object");
                // The server must report the same object id and the digest of the envelope just
                // sent.
                if (!objectId.equals(E2eeJson.string(response, "object_id"))
                        || !E2eeLocalStore.cipherDigest(stored.getJSONObject("envelope").toString())
                                .equals(E2eeJson.string(response, "ciphertext_sha256"))) {
                    throw E2eeJson.invalid();
                }
                JSONObject next = copy();
                next.put("upload_index", state.getInt("upload_index") + 1);
                save(next);
            }
            // Reads the whole graph back from the server with the new key, streaming chunks
            // through the local asset cache.
            E2eeGraph.Verified verified = new E2eeGraph.Reader(key, E2eeObjects.reference(graph.getJSONObject("root")),
                    schema, objectId -> {
                        if (paused.getAsBoolean()) {
                            throw new IOException("Prüfung pausiert. Du kannst später fortsetzen.");
                        }
                        return call("/blobs/get", Json.object("object_id", objectId));
                    }, E2eeAssetCache.chunks(key, target(), material.store())).load();
            // The decrypted document must match the current library exactly, or the rotation stops
            // here.
            if (!E2eeSync.equivalent(sync.strictProjection(), verified.document)) {
                throw E2eeJson.invalid();
            }
            // Checked again because the library can change during the readback.
            bound();
            JSONObject next = copy();
            next.put("phase", "readback_verified");
            save(next);
            return summary();
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    synchronized String head() throws Exception {
        phase("readback_verified", "commit_requested", "committed");
        // The head is the root's ciphertext digest, available from readback_verified onward.
        return E2eeObjects.reference(state.getJSONObject("graph").getJSONObject("root")).ciphertextSha256();
    }

    synchronized String recoveryCode() throws Exception {
        String head = head();
        byte[] key = material().keys().load(target());
        try {
            // The code binds the new key, the next revision and the head, so it matches only this
            // attempt.
            return E2eeRecovery.format(target(), key, state.getString("next_revision"), head);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    synchronized JSONObject confirmRecovery(String code) throws Exception {
        phase("readback_verified");
        // The parsed transfer is closed when the block ends, after both key arrays have been
        // zeroed.
        try (E2eeRecovery.Transfer parsed = E2eeRecovery.parse(code, target(), false)) {
            byte[] current = material().keys().load(target());
            byte[] expected = parsed.key();
            try {
                // MessageDigest.isEqual compares the keys in constant time; revision and head must
                // also match this attempt.
                if (!MessageDigest.isEqual(current, expected) || !state.getString("next_revision").equals(parsed.revision)
                        || !head().equals(parsed.head)) {
                    throw E2eeJson.invalid();
                }
            } finally {
                Arrays.fill(current, (byte) 0);
                Arrays.fill(expected, (byte) 0);
            }
        }
        JSONObject next = copy();
        next.put("recovery_verified", true);
        save(next);
        return summary();
    }

    private void receipt(JSONObject value) throws Exception {
        E2eeObjects.Reference root = E2eeObjects.reference(state.getJSONObject("graph").getJSONObject("root"));
        // The receipt must hold exactly these keys, each equal to the value taken from the saved
        // manifest root.
        E2eeLibraryData.exact(value, Set.of("operation_id", "kind", "state", "epoch", "revision", "head", "manifest_object_id"));
        for (Map.Entry<String, String> entry : Map.of(
                "operation_id", root.context().operationId(), "kind", "rotation", "state", "committed",
                "epoch", target().epoch(), "revision", root.context().revision(),
                "head", root.ciphertextSha256(), "manifest_object_id", root.context().objectId()).entrySet()) {
            if (!entry.getValue().equals(E2eeJson.string(value, entry.getKey()))) {
                throw E2eeJson.invalid();
            }
        }
    }

    synchronized JSONObject commit(String head, Authorization authorization) throws Exception {
        phase("readback_verified", "commit_requested", "committed");
        authorization.check();
        // The caller must pass the head that was shown, and the recovery code must be confirmed
        // first.
        if (!state.getBoolean("recovery_verified") || !head().equals(head)) {
            throw new IOException("Bitte den neuen Wiederherstellungscode sichern und bestätigen.");
        }
        if (state.getString("phase").equals("committed")) {
            return summary();
        }
        // A commit may have reached the server before a crash; the status decides whether to
        // record it or resend.
        if (state.getString("phase").equals("commit_requested")) {
            JSONObject status = call("/operations/status", Json.object("operation_id", state.getString("operation_id")));
            if ("committed".equals(status.optString("state"))) {
                receipt(status.getJSONObject("receipt"));
                JSONObject next = copy();
                next.put("phase", "committed").put("receipt", status.getJSONObject("receipt"));
                save(next);
                return summary();
            }
            // Only state "unknown" with a null receipt allows the commit to be resent.
            if (!"unknown".equals(status.optString("state")) || !status.isNull("receipt")) {
                throw E2eeJson.invalid();
            }
        }
        E2eeImagePolicy.requireWritable(sync.strictProjection().assets());
        JSONObject commitPhase = copy();
        commitPhase.put("phase", "commit_requested");
        // Saved before sending, so a crash after sending is resolved through the status query on
        // the next call.
        save(commitPhase);
        byte[] secret = E2eeCrypto.decode(state.getString("sync_secret"), 32, 32);
        String nextAuthorization;
        try {
            // The server receives only a digest of the sync secret, never the secret itself.
            nextAuthorization = E2eeLocalStore.digest(secret);
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
        JSONObject response = call("/keys/rotation/commit", Json.object("rotation_id", state.getString("rotation_id"),
                "commit", state.getJSONObject("graph").getJSONObject("commit"), "decrypted_readback_matches", true,
                "recovery_roundtrip_verified", true, "confirmation", "ROTATE_KEY",
                "next_authorization_hash", nextAuthorization));
        // The receipt is checked against the manifest before the committed state is saved.
        receipt(response.getJSONObject("receipt"));
        JSONObject next = copy();
        next.put("phase", "committed").put("receipt", response.getJSONObject("receipt"));
        save(next);
        return summary();
    }

    synchronized String sourceDigest() throws Exception {
        bound();
        return state.getString("source_sha256");
    }

    synchronized E2eeObjects.Reference root() throws Exception {
        // Only the committed phase exposes the root; after promoted this throws.
        phase("committed");
        return E2eeObjects.reference(state.getJSONObject("graph").getJSONObject("root"));
    }

    synchronized JSONObject restart(Authorization authorization) throws Exception {
        // Allowed only after the server rejected the attempt with rotation_changed.
        if (state == null || !state.optBoolean("restart_required")) {
            throw E2eeJson.invalid();
        }
        JSONObject status = call("/operations/status", Json.object("operation_id", state.getString("operation_id")));
        if ("committed".equals(status.optString("state"))) {
            receipt(status.getJSONObject("receipt"));
            JSONObject next = copy();
            next.put("phase", "committed").put("receipt", status.getJSONObject("receipt"));
            save(next);
            // The committed state is saved and the call still fails, so the user reviews the
            // result instead of receiving a new attempt.
            throw new IOException("Der Schlüsselwechsel ist bereits bestätigt. Bitte den Abschluss prüfen.");
        }
        if (!"unknown".equals(status.optString("state")) || !status.isNull("receipt")) {
            throw E2eeJson.invalid();
        }
        sync.refreshConfirmed();
        authorization.check();
        // Keep the abandoned attempt in the history of the new one.
        JSONObject previous = copy();
        // The copy's own history is taken over, and the abandoned state is added without its
        // nested history, so the list stays flat.
        superseded = previous.optJSONArray("superseded");
        if (superseded == null) {
            superseded = new JSONArray();
        }
        previous.remove("superseded");
        superseded.put(previous);
        // begin needs a null state to create a new attempt; its first save stores the history
        // above.
        state = null;
        try {
            return begin(authorization);
        } catch (Exception error) {
            if (state == null) {
                // If begin failed before saving, the last saved state, still flagged for restart,
                // is reloaded.
                state = control.load();
            }
            throw error;
        }
    }

    synchronized void promoted() throws Exception {
        // Only a committed attempt can be promoted; afterwards every phase check rejects it.
        phase("committed");
        JSONObject next = copy();
        next.put("phase", "promoted");
        save(next);
    }
}
