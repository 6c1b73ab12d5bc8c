/*
 * Drives one device through setting up an empty end-to-end-encrypted library for a single origin
 * and household, using server status from the wire and a migration built from locally stored
 * pending keys. Each status-based call re-reads status, rejects it unless the schema fingerprint
 * matches and any held pending key's epoch is still current, then opens the migration lazily.
 * prepareEmpty sets the authorization flag that recoveryCode, confirmRecovery, candidateHead and
 * activate require, so it must run first; activate clears the flag again. finishCommitted
 * completes activation when the server already reports an active mode. All public methods
 * synchronize on the instance, and after close every call except close fails.
 */
package de.brirolio.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class E2eeSetup implements AutoCloseable {
    /**
     * Builds a migration for a pending key set and the device value from status; it is called by
     * open and, after an abort, by prepareEmpty.
     */
    interface Factory { E2eeMigration open(E2eePendingKeys.Pending pending, String device) throws Exception; }
    /**
     * Receives the recovery code, but only after activate has returned without throwing, in both
     * activate and finishCommitted.
     */
    interface Install { void verified(String recovery) throws Exception; }
    private final E2eeWire wire;
    private final E2eePendingKeys keys;
    private final Factory factory;
    private final String origin, household;
    private final Install install;
    private E2eeMigration migration;
    private E2eePendingKeys.Pending pending;
    /**
     * Set only by prepareEmpty and cleared by activate and close; authorized() checks it.
     */
    private boolean emptyAuthorized;
    private boolean closed;

    E2eeSetup(Context context, SecureStore store, E2eeWire wire, String origin, String household, Install install) {
        // Reads the bundled schema asset with a 1 MiB (1048576-byte) cap, loads the pending
        // payload for its binding, and zeroes that payload in finally whether or not the migration
        // constructor throws.
        this(wire, new E2eePendingKeys(store), (pending, device) -> {
            JSONObject schema;
            try (InputStream asset = context.getAssets().open("e2ee-private-schema-v1.json")) {
                schema = E2eeJson.object(ApiClient.readBytes(asset, 1048576), 1048576);
            }
            byte[] payload = pending.load(pending.binding);
            try {
                return new E2eeMigration(payload, wire, new E2eeSyncStore(context, pending, pending.binding, pending.scope(), pending.scope()), pending.binding, device, schema);
            } finally {
                Arrays.fill(payload, (byte) 0);
            }
        }, origin, household, install);
    }
    E2eeSetup(E2eeWire wire, E2eePendingKeys keys, Factory factory, String origin, String household, Install install) {
        this.wire = wire; this.keys = keys; this.factory = factory; this.origin = origin; this.household = household; this.install = install;
    }

    private void live() throws IOException { if (closed) throw new IOException("Der Haushalt wurde gewechselt. Bitte erneut öffnen."); }

    private E2eeWire.Status status() throws Exception {
        live();
        E2eeWire.Status status = wire.status(origin, household);
        // The reported schema fingerprint must equal this fixed constant exactly, or the status is
        // treated as invalid.
        if (!"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53".equals(status.schemaFingerprint())) throw E2eeJson.invalid();
        // Once pending keys are held, a changed server epoch means they belong to an outdated key,
        // so the call fails instead of reusing them.
        if (pending != null && !pending.binding.epoch().equals(status.current().epoch()))
            throw new IOException("Der Bibliotheksschlüssel wurde inzwischen erneuert.");
        return status;
    }

    private void open(E2eeWire.Status status, boolean createPending) throws Exception {
        // An open migration is kept as is, so pending still refers to the keys it was opened with.
        if (migration != null) return;
        E2eeKeyStore.Binding binding = new E2eeKeyStore.Binding(origin, household, status.current().epoch());
        pending = keys.current(binding, "migration");
        if (pending == null && createPending) {
            // New pending keys may only be created from legacy mode with migration available and
            // current revision "0".
            if (!status.mode().equals("legacy") || !status.migrationAvailable() || !status.current().revision().equals("0")) throw E2eeJson.invalid();
            pending = keys.create(binding, "migration", false);
        }
        // Without pending keys and with createPending false, migration stays null and state
        // reports phase not_started.
        if (pending != null) migration = factory.open(pending, status.device());
    }

    synchronized JSONObject state() throws Exception {
        E2eeWire.Status status = status();
        open(status, false);
        // resume_empty_required is true when an empty setup exists, this instance is not yet
        // authorized, and the server is in legacy_frozen or cipher_verified, so prepareEmpty must
        // run again before the authorized calls.
        return Json.object("ok", true, "mode", status.mode(), "migration",
                migration == null ? Json.object("phase", "not_started") : migration.summary(),
                "empty_setup", migration != null && migration.emptySetup(), "resume_empty_required",
                migration != null && migration.emptySetup() && !emptyAuthorized && Set.of("legacy_frozen",
                        "cipher_verified").contains(status.mode()));
    }

    synchronized JSONObject prepareEmpty(BooleanSupplier cancelled) throws Exception {
        E2eeWire.Status status = status();
        open(status, true);
        if (migration == null) throw new IOException("Die vorbereitete Einrichtung fehlt auf diesem Gerät.");
        String phase = migration.summary().getString("phase");
        // Only a fresh migration or an empty setup may continue; any other started phase is
        // refused.
        if (!phase.equals("not_started") && !migration.emptySetup())
            throw new IOException("Eine frühere Bestandsübernahme wird nicht mehr unterstützt. Gespeicherte Daten bleiben erhalten.");
        // An aborted setup is restarted, in legacy mode only, by closing the old migration,
        // creating fresh pending keys on the same binding and reopening.
        if (phase.equals("aborted")) {
            if (!status.mode().equals("legacy")) throw E2eeJson.invalid();
            migration.close();
            pending = keys.create(pending.binding, "migration", true);
            migration = factory.open(pending, status.device());
            phase = "not_started";
        }
        // beginEmpty runs only before work has started; later phases are resumed by advance.
        if (Set.of("not_started", "begin_requested").contains(phase)) migration.beginEmpty();
        emptyAuthorized = true;
        return advance(null, cancelled);
    }

    /**
     * Does nothing when a restart is required; otherwise downloads from exporting or exported,
     * re-reads the phase because download moves it, then stages from exported or uploading,
     * checking cancelled before each step.
     */
    private JSONObject advance(String expectedEpoch, BooleanSupplier cancelled) throws Exception {
        if (!migration.restartRequired()) {
            String phase = migration.summary().getString("phase");
            if (Set.of("exporting", "exported").contains(phase) && !cancelled.getAsBoolean()) {
                migration.download(expectedEpoch, cancelled); phase = migration.summary().getString("phase");
            }
            if (Set.of("exported", "uploading").contains(phase) && !cancelled.getAsBoolean()) migration.stage(expectedEpoch, cancelled);
        }
        return migration.summary();
    }

    private void authorized() throws Exception {
        live();
        if (migration == null || !emptyAuthorized) throw new IOException("Bitte zuerst die Einrichtung bestätigen.");
    }

    synchronized String recoveryCode() throws Exception { authorized(); return migration.recoveryCode(); }

    synchronized JSONObject confirmRecovery(String code) throws Exception {
        authorized(); migration.confirmRecovery(code); return migration.verify(null); }

    synchronized String candidateHead() throws Exception { authorized(); return migration.candidateHead(); }

    synchronized JSONObject activate(String snapshotHead) throws Exception {
        // The flag is cleared only after both activate and install succeed, so a failure in either
        // leaves the authorized calls available for a retry.
        authorized(); migration.activate(snapshotHead, null); install.verified(migration.recoveryCode());
        emptyAuthorized = false; return Json.object("ok", true, "phase", "active");
    }

    synchronized JSONObject finishCommitted() throws Exception {
        // Needs no prior prepareEmpty; it requires an active server mode and a local phase of
        // activation_requested or active.
        E2eeWire.Status status = status(); open(status, false);
        if (migration == null || !Set.of("e2ee_active_legacy_retained", "cleanup_pending", "e2ee_active_clean").contains(status.mode()))
            throw E2eeJson.invalid();
        String phase = migration.summary().getString("phase");
        if (!Set.of("activation_requested", "active").contains(phase)) throw E2eeJson.invalid();
        migration.activate(migration.candidateHead(), "");
        install.verified(migration.recoveryCode());
        return Json.object("ok", true, "phase", "active");
    }

    @Override public synchronized void close() {
        if (migration != null) migration.close();
        // After close, migration is null, so a second close does not close it again.
        migration = null; pending = null; emptyAuthorized = false; closed = true;
    }
}
