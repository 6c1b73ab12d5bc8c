/*
 * Turns a household key plus its binding, revision and head into a single text code, and turns
 * such a code back into a key holder after strict checks. parse and format both call anchor first,
 * so malformed bindings, revisions or heads fail before any household, epoch or revision
 * comparison. Every error except a Failure becomes INVALID_CODE, so callers only ever see Failure.
 * Keys are handed out inside a Transfer that wipes its copy on close, and checkKnownAnchor later
 * compares a new revision and head against that transfer.
 */
package de.brirolio.app;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/** Prefixed Base64 JSON recovery code; codes for revision zero are accepted only when allowZero is set. */
final class E2eeRecovery {
    private static final String PREFIX = "CKR1.";
    /**
     * parse requires the decoded object's key set to equal this set exactly, so a missing or extra
     * field is rejected.
     */
    private static final Set<String> FIELDS = Set.of(
        "v", "origin", "household_id", "epoch", "key", "revision", "head");

    enum Code { INVALID_CODE, WRONG_HOUSEHOLD, WRONG_EPOCH, UNINITIALIZED, STALE_HEAD }

    /**
     * The German message is picked from the code, and callers can branch on the code field instead
     * of the text.
     */
    static final class Failure extends GeneralSecurityException {
        final Code code;
        Failure(Code code) {
            super(switch (code) {
                case INVALID_CODE -> "Der Wiederherstellungscode ist ungültig.";
                case WRONG_HOUSEHOLD -> "Der Wiederherstellungscode gehört zu einem anderen Haushalt.";
                case WRONG_EPOCH -> "Für diesen Haushalt wird ein neuerer Wiederherstellungscode benötigt.";
                case UNINITIALIZED -> "Dieser Code gehört zu einer noch nicht abgeschlossenen Einrichtung.";
                case STALE_HEAD -> "Der Bibliotheksstand passt nicht zum Wiederherstellungscode.";
            });
            this.code = code;
        }
    }

    /**
     * close and key() are synchronized, so a key read never overlaps the wiping of the secret.
     */
    static final class Transfer implements AutoCloseable {
        final E2eeKeyStore.Binding binding; final String revision; final String head;
        private final byte[] secret; private boolean closed;
        /**
         * The key is cloned here, which lets parse zero its local array in finally without wiping
         * the returned transfer.
         */
        private Transfer(E2eeKeyStore.Binding binding, byte[] key, String revision, String head) {
            this.binding = binding; this.secret = key.clone(); this.revision = revision; this.head = head;
        }
        /**
         * After close this throws INVALID_CODE rather than handing out zeroed bytes, and each call
         * returns a fresh copy for the caller to wipe.
         */
        synchronized byte[] key() throws Failure { if (closed) throw new Failure(Code.INVALID_CODE); return secret.clone(); }
        @Override public synchronized void close() { Arrays.fill(secret, (byte) 0); closed = true; }
        @Override public String toString() { return "E2EE recovery code [redacted]"; }
    }

    static Transfer parse(String code, E2eeKeyStore.Binding expected, boolean allowZero) throws Failure {
        byte[] raw = null; byte[] key = null;
        try {
            // The length cap rejects oversized input before any decoding work is done.
            if (code == null || !code.startsWith(PREFIX) || code.length() > 2736) throw new Failure(Code.INVALID_CODE);
            // The bounds 1 and 2048 mirror the 2048-byte limit that format enforces on the JSON it
            // encodes.
            raw = E2eeCrypto.decode(code.substring(PREFIX.length()), 1, 2048);
            Map<String, Object> object = E2eeCrypto.strictObject(StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw)).toString());
            if (!object.keySet().equals(FIELDS) || !E2eeCrypto.versionOne(object.get("v")))
                throw new Failure(Code.INVALID_CODE);
            // Every field except "v" must be a string, which makes the casts below safe.
            for (String field : FIELDS) if (!field.equals("v") && !(object.get(field) instanceof String))
                throw new Failure(Code.INVALID_CODE);
            var binding = new E2eeKeyStore.Binding((String) object.get("origin"),
                (String) object.get("household_id"), (String) object.get("epoch"));
            String revision = (String) object.get("revision"); String head = (String) object.get("head");
            // Validation runs before the household checks, so a malformed code reports
            // INVALID_CODE and never WRONG_HOUSEHOLD.
            anchor(binding, revision, head);
            // A null expected binding is reported as WRONG_HOUSEHOLD.
            if (expected == null || !binding.origin().equals(expected.origin())
                || !binding.householdId().equals(expected.householdId())) throw new Failure(Code.WRONG_HOUSEHOLD);
            if (!binding.epoch().equals(expected.epoch())) throw new Failure(Code.WRONG_EPOCH);
            // Revision "0" marks setup that was never finished, and only callers passing allowZero
            // may accept it.
            if ("0".equals(revision) && !allowZero) throw new Failure(Code.UNINITIALIZED);
            key = E2eeCrypto.decode(object.get("key"), 32, 32);
            return new Transfer(binding, key, revision, head);
        } catch (Failure failure) { throw failure; }
        catch (Exception failure) { throw new Failure(Code.INVALID_CODE); }
        finally { if (raw != null) Arrays.fill(raw, (byte) 0); if (key != null) Arrays.fill(key, (byte) 0); }
    }

    static String format(E2eeKeyStore.Binding binding, byte[] key, String revision, String head) throws Failure {
        try {
            if (key == null || key.length != 32) throw new Failure(Code.INVALID_CODE);
            anchor(binding, revision, head);
            byte[] raw = ("{\"v\":1,\"origin\":\"" + binding.origin() + "\",\"household_id\":\""
                + binding.householdId() + "\",\"epoch\":\"" + binding.epoch() + "\",\"key\":\""
                + E2eeCrypto.b64(key) + "\",\"revision\":\"" + revision + "\",\"head\":\"" + head + "\"}")
                .getBytes(StandardCharsets.UTF_8);
            // The encoded JSON is wiped in finally, even when the size check throws.
            try { if (raw.length > 2048) throw new Failure(Code.INVALID_CODE); return PREFIX + E2eeCrypto.b64(raw); }
            finally { Arrays.fill(raw, (byte) 0); }
        } catch (Failure failure) { throw failure; }
        catch (Exception failure) { throw new Failure(Code.INVALID_CODE); }
    }

    private static void anchor(E2eeKeyStore.Binding binding, String revision, String head) throws Failure {
        if (binding == null || revision == null || head == null || !head.matches("[0-9a-f]{64}"))
            throw new Failure(Code.INVALID_CODE);
        // At revision "0" the head must be 64 zeros, and the Context check is skipped.
        if ("0".equals(revision)) {
            if (!head.equals("0".repeat(64))) throw new Failure(Code.INVALID_CODE); return;
        }
        // Building a context validates the binding fields and the revision.
        try { new E2eeCrypto.Context(binding.origin(), binding.householdId(), binding.epoch(),
            "manifest", "0".repeat(32), revision, "0".repeat(64), "0".repeat(32)); }
        catch (IllegalArgumentException failure) { throw new Failure(Code.INVALID_CODE); }
    }

    static void checkKnownAnchor(Transfer transfer, String revision, String head) throws Failure {
        anchor(transfer.binding, revision, head);
        // For example, with known revision "5" and head H: "4" is stale, "5" with a head other
        // than H is stale, "5" with H passes, and "6" passes with any valid head.
        long known = Long.parseLong(transfer.revision), candidate = Long.parseLong(revision);
        if (candidate < known || (candidate == known && !head.equals(transfer.head)))
            throw new Failure(Code.STALE_HEAD);
    }
}
