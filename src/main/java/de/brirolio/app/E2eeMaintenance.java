/*
 * Keeps an administrator session over the household sync tree and drives key rotation. The
 * constructor loads the key from E2eeKeyStore, opens E2eeSync, wipes the key bytes, then builds
 * the admin domain and an E2eeRotation whose materials live in pending keys; any failure closes
 * the sync. Most synchronized methods first pass live(), which checks that the server status
 * matches this device, schema and a current epoch, and then the admin token. Rotation proceeds
 * through prepareRotation, the recovery code calls and rotationHead to commitRotation or
 * finishRotation, both ending in installRotation. After close() the session-guarded calls fail.
 */
package de.brirolio.app;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeMaintenance implements AutoCloseable {
    private final Context context;
    private final E2eeWire wire;
    private final E2eeKeyStore.Binding binding;
    private final String device;
    private final JSONObject schema;
    private final E2eeKeyStore vault;
    private final E2eeSync source;
    private final E2eeDomain administrators;
    private final E2eeRotation rotation;
    /**
     * Set only by close(); live() and rotationState() refuse once it is true.
     */
    private boolean closed;

    E2eeMaintenance(Context context, SecureStore secureStore, E2eeWire wire,
                    E2eeKeyStore.Binding binding, String device, JSONObject schema)
            throws Exception {
        this.context = context;
        this.wire = wire;
        this.binding = binding;
        this.device = device;
        this.schema = schema;
        vault = new E2eeKeyStore(context);
        byte[] key = vault.load(binding);
        try {
            source = new E2eeSync(key, wire, new E2eeSyncStore(context, vault, binding),
                    binding, device, schema);
        } finally {
            // The loaded key is wiped as soon as the sync is built, whether or not the constructor
            // succeeds.
            Arrays.fill(key, (byte) 0);
        }
        try {
            // A sync tree that was never initialized is rejected before anything else is built on
            // it.
            if (!source.initialized()) throw E2eeJson.invalid();
            administrators = new E2eeDomain(source, new E2eePinAttempts(
                    new E2eeLocalStore(context, vault, binding, "pin-attempts"),
                    binding.householdId()), ignored -> null);
            E2eePendingKeys pending = new E2eePendingKeys(secureStore);
            // create() makes a new pending key under "rotation" and opens it by id; open()
            // rebuilds a pending key from its id with its own store scoped to key.scope(), so an
            // interrupted rotation can be reopened by id.
            E2eeRotation.Materials materials = new E2eeRotation.Materials() {
                @Override public E2eeRotation.Material create(E2eeKeyStore.Binding candidate)
                        throws Exception {
                    return open(candidate, pending.create(candidate, "rotation", true).id);
                }
                @Override public E2eeRotation.Material open(E2eeKeyStore.Binding candidate, String id)
                        throws Exception {
                    E2eePendingKeys.Pending key = pending.new Pending(candidate, "rotation", id);
                    return new E2eeRotation.Material(id, key, new E2eeSyncStore(
                            context, key, candidate, key.scope(), key.scope()));
                }
            };
            E2eeSync.Transport transport = (path, request, session) ->
                    wire.request(path, request, null, session);
            rotation = new E2eeRotation(source, transport, new E2eeSyncStore(context, vault, binding,
                    "key-rotation"), binding, schema, materials);
        } catch (Throwable failure) {
            // The caller never receives this object, so the opened source is closed here.
            source.close();
            throw failure;
        }
    }

    /**
     * Requires the status device to equal this device, the schema fingerprint to match the fixed
     * value, the mode to be one of the three listed states, and the server epoch to be no lower
     * than the bound one, so a bound epoch 3 against server epoch 2 fails. A non-numeric epoch
     * throws NumberFormatException.
     */
    private E2eeWire.Status live() throws Exception {
        if (closed) throw new IOException("Bitte das Verwaltungsprofil erneut bestätigen.");
        E2eeWire.Status status = wire.status(binding.origin(), binding.householdId());
        if (!status.device().equals(device)
                || !"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53"
                        .equals(status.schemaFingerprint())
                || !Set.of("e2ee_active_legacy_retained", "cleanup_pending", "e2ee_active_clean")
                        .contains(status.mode())
                || Long.parseLong(status.current().epoch()) < Long.parseLong(binding.epoch())) {
            throw E2eeJson.invalid();
        }
        return status;
    }

    /**
     * Any phase other than not_started or promoted counts as a rotation in progress.
     */
    private boolean rotating() throws Exception {
        return !Set.of("not_started", "promoted").contains(rotation.summary().getString("phase"));
    }

    synchronized JSONArray profiles() throws Exception {
        live();
        // The confirmed refresh is skipped while a rotation is in progress.
        if (!rotating()) source.refreshConfirmed();
        return administrators.profiles();
    }

    synchronized String unlock(String profile, String code) throws Exception {
        // Runs live() through profiles() before the login attempt.
        profiles();
        String token = administrators.login(profile, code).getString("token");
        // The new token must pass the same require(token, true) check that authorize() applies
        // later.
        administrators.require(token, true);
        return token;
    }

    private void authorize(String token) throws Exception {
        live();
        administrators.require(token, true);
    }

    synchronized JSONObject rotationState() throws Exception {
        if (closed) throw E2eeJson.invalid();
        return rotation.summary();
    }

    synchronized JSONObject prepareRotation(String token, boolean restart, BooleanSupplier cancelled)
            throws Exception {
        authorize(token);
        // The callback lets rotation re-run the liveness and token check between its own steps.
        if (restart) rotation.restart(() -> authorize(token));
        else rotation.begin(() -> authorize(token));
        String phase = rotation.summary().getString("phase");
        // Staging runs only in the preparing and uploading phases; the cancellation supplier is
        // passed through.
        if (Set.of("preparing", "uploading").contains(phase)) rotation.stage(cancelled);
        return rotation.summary();
    }

    synchronized String rotationCode(String token) throws Exception {
        authorize(token);
        return rotation.recoveryCode();
    }

    synchronized JSONObject confirmRotationCode(String token, String code) throws Exception {
        authorize(token);
        return rotation.confirmRecovery(code);
    }

    synchronized String rotationHead(String token) throws Exception {
        authorize(token);
        return rotation.head();
    }

    synchronized JSONObject commitRotation(String token, String head) throws Exception {
        authorize(token);
        rotation.commit(head, () -> authorize(token));
        return installRotation();
    }

    synchronized JSONObject finishRotation(String token) throws Exception {
        authorize(token);
        // A rotation that is already promoted returns its epoch without committing again, so a
        // repeated call is harmless.
        if (rotation.summary().optString("phase").equals("promoted")) {
            return Json.object("ok", true, "phase", "promoted", "epoch", rotation.target().epoch());
        }
        rotation.commit(rotation.head(), () -> authorize(token));
        return installRotation();
    }

    /**
     * Parses the recovery code into the target key, verifies the rotated tree in a temporary
     * store, imports the key into the vault, then either refreshes the existing store or promotes
     * the temporary one, and finally marks the rotation promoted.
     */
    private JSONObject installRotation() throws Exception {
        String code = rotation.recoveryCode();
        E2eeKeyStore.Binding target = rotation.target();
        try (E2eeRecovery.Transfer transfer = E2eeRecovery.parse(code, target, false)) {
            byte[] copy = transfer.key();
            try {
                // A fresh random namespace per call keeps the temporary store apart from other
                // stores.
                String namespace = "rotate-" + E2eeObjects.id().substring(0, 16);
                // Serves the key only for the target binding, where other bindings get
                // KEY_CONFLICT, and hands out clones so that wiping one does not touch copy.
                E2eeKeySource keySource = requested -> {
                    if (!target.equals(requested)) {
                        throw new E2eeKeyStore.Failure(E2eeKeyStore.Code.KEY_CONFLICT);
                    }
                    return copy.clone();
                };
                E2eeSyncStore temporary = new E2eeSyncStore(
                        context, keySource, target, namespace, namespace);
                try (E2eeSync verified = new E2eeSync(copy, wire, temporary, target, device, schema)) {
                    verified.importAnchor(transfer.revision, transfer.head);
                    verified.acceptRotatedPending(source, rotation.sourceDigest(), rotation.root());
                    E2eeObjects.Reference remote = verified.anchor();
                    byte[] envelopeBytes = temporary.read("object:" + remote.context().objectId());
                    String envelope;
                    try {
                        envelope = E2eeJson.object(envelopeBytes, 3 * 1024 * 1024)
                                .getJSONObject("envelope").toString();
                    } finally {
                        // The raw envelope bytes are wiped once the envelope JSON string has been
                        // extracted.
                        Arrays.fill(envelopeBytes, (byte) 0);
                    }
                    vault.importVerified(copy, envelope, remote.context());
                    E2eeSyncStore store = new E2eeSyncStore(context, vault, target);
                    // If a store for the target already exists, it is pulled and accepts the
                    // rotated pending data; otherwise the verified temporary store becomes it.
                    if (store.exists()) {
                        try (E2eeSync finalTree = new E2eeSync(
                                copy, wire, store, target, device, schema)) {
                            if (!finalTree.initialized()) throw E2eeJson.invalid();
                            finalTree.pull();
                            finalTree.acceptRotatedPending(source, rotation.sourceDigest(), rotation.root());
                        }
                    } else {
                        store.promoteFrom(temporary);
                    }
                    rotation.promoted();
                    return Json.object("ok", true, "phase", "promoted", "epoch", target.epoch());
                }
            } finally {
                // The key copy is wiped on every exit path, after the sync objects using it have
                // been closed.
                Arrays.fill(copy, (byte) 0);
            }
        }
    }

    /**
     * Ends admin sessions while keeping the sync open.
     */
    synchronized void clear() { administrators.clearSessions(); }

    /**
     * Sessions are cleared before the sync closes, and the closed flag then blocks later calls.
     */
    @Override public synchronized void close() {
        clear();
        source.close();
        closed = true;
    }
}
