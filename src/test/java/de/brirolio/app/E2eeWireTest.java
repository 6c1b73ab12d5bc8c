/*
 * Activates a test device against the central stub, keeps its device token in the SecureStore that
 * the ApiClient was built with, and then drives E2eeWire through a whole legacy-to-encrypted
 * change. The migration is begun, exported, verified with a sealed root manifest at revision 1,
 * and activated. A second manifest is then committed at revision 2 with the sync secret, read back
 * and checked against the status head. The order matters: each commit names the previous
 * manifest's ciphertext hash as its expected head. Commits that use the sync secret only follow
 * activation, because verify is where the secret's digest reaches the server.
 */
package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own HTTPS transport against the central-server replacement, reached by its fixed host
 * name through stubs/hosts and trusted through the test trust store. The replacement's household
 * starts new, so its first commit arrives through the migration, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class E2eeWireTest {
  private static final String ORIGIN = "https://www.app-origin.example";
  /**
   * Expected head for the first commit, when no revision exists yet; it has the length of a hex
   * SHA-256 digest.
   */
  private static final String ZERO = "0".repeat(64);

  @Test
  public void statusBlobsAndCommitsTravelToTheServer() throws Exception {
    var store = new SecureStore(RuntimeEnvironment.getApplication());
    var api = new ApiClient(store);
    JSONObject activation = api.post("/api/activate", Json.object("code", CentralStub.code(),
        "installation_id", UUID.randomUUID().toString(), "device_name", "Android · Test",
        "app_version", "1.0.82"), "");
    String household = activation.getString("household_id");
    // Every request after activation needs this token, so it is stored before the wire makes any
    // call.
    store.put("device_token", activation.getString("device_token"));
    var wire = new E2eeWire(api);

    E2eeWire.Status status = wire.status(ORIGIN, household);
    assertEquals("legacy", status.mode());
    assertTrue(status.migrationAvailable());
    // A new household reports revision 0, so the first commit expects revision 0 and head ZERO.
    assertEquals("0", status.current().revision());

    // The key seals the manifests, while the random 32-byte secret becomes the sync authorization;
    // only its digest is sent at verify.
    byte[] key = E2eeCrypto.newKey(), secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    String sync = E2eeCrypto.b64(secret), operation = E2eeObjects.id();
    JSONObject begin = wire.request("/migration/begin", Json.object("operation_id", operation,
        "schema_fingerprint", E2eeLibraryData.FINGERPRINT, "image_policy", "central-images-1"), null, null);
    String migration = begin.getString("migration_id");
    JSONObject page = wire.request("/migration/export", Json.object("migration_id", migration,
        "cursor", begin.getString("cursor")), null, null);
    // The server does not know the sync secret before the migration is verified.
    JSONObject root = upload(wire, key, household, "1", ZERO, operation, null);
    // Verify takes the root as the revision-1 commit and carries the export hash of the page read
    // just before.
    JSONObject verified = wire.request("/migration/verify", Json.object("migration_id", migration,
        "commit", Json.object("operation_id", operation, "epoch", "1", "expected_revision", "0",
            "expected_head", ZERO, "manifest", root),
        "export_sha256", page.getString("export_sha256"), "decrypted_readback_matches", true,
        "recovery_roundtrip_verified", true, "authorization_hash", E2eeLocalStore.digest(secret)), null, null);
    // Activation must name the root's ciphertext hash as the head, which ties it to the verified
    // commit.
    wire.request("/migration/activate", Json.object("migration_id", migration,
        "verification_id", verified.getString("verification_id"),
        "expected_head", root.getString("ciphertext_sha256"), "confirmation", "ACTIVATE_E2EE"), null, null);

    String change = E2eeObjects.id();
    // Revision 2 chains onto the root: its sealed context carries the root hash as parent.
    JSONObject next = upload(wire, key, household, "2", root.getString("ciphertext_sha256"), change, sync);
    JSONObject commit = Json.object("operation_id", change, "epoch", "1", "expected_revision", "1",
        "expected_head", root.getString("ciphertext_sha256"), "manifest", next);
    JSONObject receipt = wire.request("/commits/commit", commit, null, sync).getJSONObject("receipt");
    assertEquals("2", receipt.getString("revision"));
    // The new head reported by status is revision 2's ciphertext hash.
    assertEquals(next.getString("ciphertext_sha256"), wire.status(ORIGIN, household).current().hash());
    JSONObject read = wire.request("/commits/read", Json.object("revision", "2"), null, null);
    assertTrue(E2eeJson.sameCanonical(receipt, read.getJSONObject("receipt")));
    // Hashing the canonical form of the returned manifest gives that same hash again, so the
    // manifest came back unchanged.
    assertEquals(next.getString("ciphertext_sha256"),
        E2eeLocalStore.cipherDigest(E2eeJson.canonical(read.getJSONObject("manifest"))));

    // A commit on the old head loses the compare-and-swap; a wrong secret is refused before it.
    JSONObject stale = Json.object("operation_id", E2eeObjects.id(), "epoch", "1",
        "expected_revision", "1", "expected_head", root.getString("ciphertext_sha256"), "manifest", next);
    // The head has since moved to revision 2, so a commit that still expects revision 1 and the
    // root head is rejected.
    assertEquals("head_conflict", assertThrows(E2eeWire.Rejected.class,
        () -> wire.request("/commits/commit", stale, null, sync)).code);
    byte[] other = new byte[32];
    assertEquals("sync_authorization_invalid", assertThrows(E2eeWire.Rejected.class,
        () -> wire.request("/commits/commit", stale, null, E2eeCrypto.b64(other))).code);
  }

  /** Seals a manifest, puts it and reads it back; returns its reference for a commit. */
  private static JSONObject upload(E2eeWire wire, byte[] key, String household, String revision,
      String parent, String operation, String sync) throws Exception {
    // The context binds origin, household, epoch "1", object kind, a fresh object id, revision,
    // parent and operation into the seal.
    var context = new E2eeCrypto.Context(ORIGIN, household, "1", "manifest", E2eeObjects.id(),
        revision, parent, operation);
    JSONObject object = Json.object("envelope", E2eeJson.object(E2eeCrypto.seal(key,
        "{}".getBytes(java.nio.charset.StandardCharsets.UTF_8), context), 3 * 1024 * 1024),
        "dependencies", new JSONArray());
    JSONObject put = wire.request("/blobs/put", object, null, sync);
    assertFalse(put.getBoolean("reused"));
    // A second put of the identical object is reported as reused rather than stored again.
    assertTrue(wire.request("/blobs/put", object, null, sync).getBoolean("reused"));
    JSONObject stored = wire.request("/blobs/get", Json.object("object_id", context.objectId()), null, null);
    // The "ok" flag is dropped from the reply, so the rest can be compared with what was put.
    stored.remove("ok");
    assertTrue(E2eeJson.sameCanonical(object, stored));
    // The returned reference is used as the commit manifest, and its ciphertext_sha256 becomes the
    // next expected head.
    return put.getJSONObject("object");
  }
}
