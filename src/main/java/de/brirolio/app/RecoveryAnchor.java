/*
 * Keeps a device-local record of a library's revision and head digest, and uses it to check
 * incoming recovery transfers and to format recovery codes. The record lives behind a Storage that
 * loads and saves one JSON object, and read() re-validates that object on every access.
 * rememberVerified and restoreConfirmedSetup save only when read() finds nothing, so neither
 * replaces an existing anchor. code() needs an anchor from one of those two paths and throws
 * Missing otherwise.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Device-local anchor (revision and head) of an active library, used to format recovery codes. */
final class RecoveryAnchor {
  /**
   * load may return null, which read() treats as "no anchor stored"; save receives the whole
   * revision/head object.
   */
  interface Storage { JSONObject load() throws Exception; void save(JSONObject state) throws Exception; }

  /**
   * Thrown by code() when no anchor is stored; as an IOException it reaches callers that handle
   * I/O failures, and its message tells the user to use their saved copy of the code.
   */
  static final class Missing extends IOException {
    Missing() { super("Der ursprüngliche Code ist auf diesem Gerät nicht gespeichert. Verwende deine gesicherte Kopie."); }
  }

  private final E2eeKeyStore.Binding binding; private final Storage storage;
  RecoveryAnchor(E2eeKeyStore.Binding binding, Storage storage) { this.binding = binding; this.storage = storage; }

  /**
   * Returns null when nothing is stored; otherwise the object must hold exactly revision and head,
   * with a counter-valid revision and a 64-character lowercase hex head, or it throws.
   */
  private JSONObject read() throws Exception {
    JSONObject wrapper = storage.load(); if (wrapper == null) return null;
    E2eeLibraryData.exact(wrapper, Set.of("revision","head")); String revision = E2eeJson.string(wrapper,"revision"), head = E2eeJson.string(wrapper,"head");
    if (!E2eeLibraryData.counter(revision,false) || !head.matches("[0-9a-f]{64}")) throw E2eeJson.invalid();
    return wrapper;
  }

  /**
   * A transfer for a different binding throws instead of returning false; with no stored anchor
   * the result is false, otherwise both revision and head must be equal.
   */
  boolean matches(E2eeRecovery.Transfer transfer) throws Exception {
    if (!binding.equals(transfer.binding)) throw E2eeJson.invalid();
    JSONObject wrapper = read();
    return wrapper != null && wrapper.getString("revision").equals(transfer.revision) && wrapper.getString("head").equals(transfer.head);
  }

  void rememberVerified(E2eeRecovery.Transfer transfer) throws Exception {
    // Applies the same format rules that read() enforces, so whatever is saved here passes read()
    // later.
    if (!binding.equals(transfer.binding) || !E2eeLibraryData.counter(transfer.revision,false) || !transfer.head.matches("[0-9a-f]{64}")) throw E2eeJson.invalid();
    // Only the first verified anchor is kept; a later transfer with another revision does not
    // replace it.
    if (read() == null) storage.save(Json.object("revision", transfer.revision, "head", transfer.head));
  }

  /**
   * Persists only a locally confirmed, same-scope setup whose first manifest can be opened and validated.
   */
  boolean restoreConfirmedSetup(byte[] setupCode, E2eeSync.Storage pending) throws Exception {
    // An existing anchor counts as restored without looking at the pending setup.
    if (read() != null) return true;
    // Missing, inactive or unverified pending state returns false (nothing to restore yet) rather
    // than throwing.
    JSONObject local = pending.load(); if (local == null || !"active".equals(local.optString("phase")) || !Boolean.TRUE.equals(local.opt("recovery_verified"))) return false;
    E2eeObjects.Reference root = E2eeObjects.reference(local.getJSONObject("graph").getJSONObject("root")); E2eeCrypto.Context context = root.context();
    // The root manifest must belong to this binding's origin, household and epoch, be the first
    // manifest revision with the fixed zero parent commit, and come from the pending operation.
    if (!binding.origin().equals(context.origin()) || !binding.householdId().equals(context.householdId()) || !binding.epoch().equals(context.epoch()) ||
        !"manifest".equals(context.purpose()) || !"1".equals(context.revision()) ||
        !"0".repeat(64).equals(context.parentCommit()) ||
        !context.operationId().equals(E2eeJson.string(local, "operation_id"))) throw E2eeJson.invalid();
    // The receipt must carry exactly these keys; "kind" must be present, but its value is not
    // compared below.
    JSONObject receipt = local.getJSONObject("receipt"); E2eeLibraryData.exact(receipt, Set.of("operation_id","kind","state","epoch","revision","head","manifest_object_id"));
    // Each expected value must equal the receipt's string, e.g. state must be "committed" and head
    // must equal the root's ciphertext digest.
    for (Map.Entry<String,String> check : Map.of("operation_id", context.operationId(), "state","committed", "epoch",binding.epoch(),
      "revision",context.revision(),"head",root.ciphertextSha256(),"manifest_object_id",context.objectId()).entrySet())
      if (!check.getValue().equals(E2eeJson.string(receipt,check.getKey()))) throw E2eeJson.invalid();
    // A missing stored ciphertext object returns false, like missing pending state.
    byte[] encoded = pending.read("object:"+context.objectId()); if (encoded == null) return false;
    try {
      // The envelope is parsed with a 3 MiB limit and re-serialised canonically; its digest must
      // match the root reference before anything is decrypted.
      String wireText = E2eeJson.canonical(E2eeJson.object(encoded,3*1024*1024).getJSONObject("envelope"));
      if (!root.ciphertextSha256().equals(E2eeLocalStore.cipherDigest(wireText))) throw E2eeJson.invalid();
      byte[] plain = E2eeCrypto.open(setupCode, wireText, context);
      // The plaintext is zeroed whether validation passes or throws; the outer finally zeroes the
      // encoded bytes the same way.
      try { E2eeGraph.validateManifest(root, E2eeJson.object(plain,E2eeCrypto.MAX_PAYLOAD)); } finally { Arrays.fill(plain,(byte)0); }
    } finally { Arrays.fill(encoded,(byte)0); }
    // Saving happens only after every check above passed; any throw leaves no anchor behind.
    storage.save(Json.object("revision",context.revision(),"head",root.ciphertextSha256())); return true;
  }

  /**
   * Combines the binding and the caller's setup code with the stored revision and head.
   */
  String code(byte[] setupCode) throws Exception {
    JSONObject wrapper = read(); if (wrapper == null) throw new Missing();
    return E2eeRecovery.format(binding, setupCode, wrapper.getString("revision"), wrapper.getString("head"));
  }
}
