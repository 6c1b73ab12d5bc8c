/*
 * Validates and builds the JSON records that close out a state-change intent after it was deferred
 * or superseded. These records are the intent, a derivation tying a source intent to the effective
 * intent that was applied, a witness showing where that commit landed, and the completion that
 * combines them. Failed checks throw the E2eeJson.invalid error through require, though settled
 * returns false for some mismatches. priors walks a log array to collect the hashes of the
 * deferred and superseded records for one intent, and settled repeats that walk for each
 * completion before requiring that the open records are claimed. Roots are compared by scope
 * (origin, household, epoch) and by decimal revision numbers.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeStateReceipts {
  /**
   * Result tag of completion records; settled uses it to collect completions in its first pass and
   * to skip them in its final pass.
   */
  static final String COMPLETED = "state_intent_completed_v1";
  /**
   * Exact key set of a derivation object, enforced by both validate and validateAttempt.
   */
  private static final Set<String> DERIVATION = Set.of("v", "kind", "source_intent_sha256", "base_root",
      "effective_intent", "effective_intent_sha256", "prior_records_sha256");
  /**
   * Receipt keys copied into own-commit witnesses; validateReceipt compares each against the
   * witness root.
   */
  private static final Set<String> RECEIPT = Set.of("state", "operation_id", "epoch", "revision", "head",
      "manifest_object_id");

  private E2eeStateReceipts() {
  }

  /**
   * Turns any failed check into the shared invalid-data exception, so callers abort instead of
   * receiving a false result.
   */
  private static void require(boolean value) throws IOException {
    if (!value) throw E2eeJson.invalid();
  }

  /**
   * Compares by E2eeStateFields hash rather than Java equality, so two distinct JSON instances
   * match whenever their hashes match.
   */
  private static boolean same(Object a, Object b) throws IOException {
    return E2eeStateFields.hash(a).equals(E2eeStateFields.hash(b));
  }

  /**
   * An intent needs its exact key set, a 32-hex id, one of three actions, assets as JSON null, a
   * Boolean conflict flag and a 64-hex assets_before.
   */
  static void intent(JSONObject value) throws Exception {
    E2eeLibraryData.exact(value, E2eeStateFields.INTENT_FIELDS);
    require(value.getString("id").matches("[0-9a-f]{32}")
        && E2eeLibraryData.profileId(value.getString("actor_profile_id"))
        && Set.of("favorite", "watched", "progress").contains(value.getString("action"))
        && value.isNull("assets")
        && value.opt("conflict") instanceof Boolean
        && value.getString("assets_before").matches("[0-9a-f]{64}"));
    // reset_generations must hold exactly one entry, keyed by the actor's profile id, whose value
    // passes counter with the true flag.
    JSONObject resets = value.getJSONObject("reset_generations");
    E2eeLibraryData.exact(resets, Set.of(value.getString("actor_profile_id")));
    require(E2eeLibraryData.counter(resets.getString(value.getString("actor_profile_id")), true));
    // read_tables may be empty; its only allowed key is files, which must map to a 64-hex digest.
    JSONObject tables = value.getJSONObject("read_tables");
    for (var i = tables.keys(); i.hasNext(); ) {
      String table = i.next();
      require(table.equals("files") && tables.getString(table).matches("[0-9a-f]{64}"));
    }
    // Holds table plus canonical key text so one row cannot change twice; two items changes with
    // the same key produce the same string and the second add fails.
    var rows = new HashSet<String>();
    JSONArray changes = value.getJSONArray("changes");
    for (var i = 0; i < changes.length(); i++) {
      JSONObject change = changes.getJSONObject(i);
      E2eeLibraryData.exact(change, Set.of("table", "key", "before", "after"));
      String table = change.getString("table");
      require(Set.of(
          "profiles", "items", "files", "item_access", "item_state", "file_state", "home_dismissals",
          "file_state_history", "playback_state_checkpoints").contains(table));
      require(rows.add(table + ":" + E2eeJson.canonical(change.getJSONArray("key"))));
      require(!E2eeLibraryData.strings(change.getJSONArray("key")).isEmpty());
      // Either side may be JSON null; otherwise it must be an array whose entries are strings or
      // JSON null.
      for (String side : List.of("before", "after")) {
        if (change.isNull(side)) continue;
        JSONArray fields = change.getJSONArray(side);
        for (var field = 0; field < fields.length(); field++) {
          require(fields.get(field) == JSONObject.NULL || fields.get(field) instanceof String);
        }
      }
    }
  }

  /**
   * Revision and object identity are ignored here; only origin, household and epoch must agree.
   */
  private static boolean scope(E2eeObjects.Reference left, E2eeObjects.Reference right) {
    E2eeCrypto.Context a = left.context();
    E2eeCrypto.Context b = right.context();
    return a.origin().equals(b.origin())
        && a.householdId().equals(b.householdId())
        && a.epoch().equals(b.epoch());
  }

  /**
   * Accepts a root in root's scope that is not later than it; 6 against head 7 passes, while 7
   * against 7 passes only if the references are equal.
   */
  private static void priorRoot(E2eeObjects.Reference value, E2eeObjects.Reference root) throws IOException {
    require(scope(value, root));
    long earlier = Long.parseLong(value.context().revision());
    long head = Long.parseLong(root.context().revision());
    require(earlier <= head && (earlier != head || value.equals(root)));
  }

  /**
   * Returns, in log order, the hashes of records tied to source's id: deferred_conflict records
   * whose original has that id, and prepared_superseded records whose attempt targets it. All
   * other records are skipped.
   */
  static List<String> priors(JSONArray log, JSONObject source, E2eeObjects.Reference base) throws Exception {
    var result = new ArrayList<String>();
    var hashes = new HashSet<String>();
    String id = source.getString("id");
    for (var i = 0; i < log.length(); i++) {
      JSONObject record = log.getJSONObject(i);
      if ("deferred_conflict".equals(record.optString("result"))) {
        JSONObject deferred = record.optJSONObject("original");
        if (deferred == null || !id.equals(deferred.optString("id"))) continue;
        // The deferred record must be identical by hash to source, and its root must not lie
        // beyond base.
        E2eeLibraryData.exact(record, Set.of("result", "root", "original"));
        priorRoot(E2eeObjects.reference(record.getJSONObject("root")), base);
        require(same(deferred, source));
      } else if ("prepared_superseded".equals(record.optString("result"))) {
        JSONObject attempt = record.optJSONObject("attempt");
        if (attempt == null || !id.equals(attempt.optString("intent"))) continue;
        // Passing base bounds the superseding root by base as well as by its own attempt.
        validateSuperseded(record, base);
        priorRoot(E2eeObjects.reference(record.getJSONObject("root")), base);
        // A superseded attempt's own derivation must list exactly the hashes gathered before it;
        // the second superseded attempt for an intent must therefore list the first one's hash.
        if (attempt.has("derivation")) {
          JSONObject derivation = attempt.getJSONObject("derivation");
          validate(derivation, source);
          require(result.equals(E2eeLibraryData.strings(derivation.getJSONArray("prior_records_sha256"))));
        }
      } else {
        continue;
      }
      // Two identical matching records hash alike, so the second is rejected here.
      String hash = E2eeStateFields.hash(record);
      require(hashes.add(hash));
      result.add(hash);
    }
    return result;
  }

  /**
   * Builds a version-1 derivation for applying effective in place of source on base, then runs
   * validate on it so a freshly built derivation meets the same checks as a stored one.
   */
  static JSONObject derivation(JSONObject source, JSONObject effective, E2eeObjects.Reference base, JSONArray log)
      throws Exception {
    intent(source);
    intent(effective);
    JSONObject value = Json.object(
        "v", 1,
        "kind", "state_fields",
        "source_intent_sha256", E2eeStateFields.hash(source),
        "base_root", base.json(),
        "effective_intent", E2eeOwnedJson.entry(effective),
        "effective_intent_sha256", E2eeStateFields.hash(effective),
        "prior_records_sha256", new JSONArray(priors(log, source, base)));
    validate(value, source);
    return value;
  }

  /**
   * Checks a derivation against its source and returns the effective intent. That intent must have
   * conflict false and keep source's id, action, actor, reset generations and both asset fields;
   * changes and read_tables may differ.
   */
  static JSONObject validate(JSONObject value, JSONObject source) throws Exception {
    E2eeLibraryData.exact(value, DERIVATION);
    require(Integer.valueOf(1).equals(value.opt("v")) && "state_fields".equals(value.opt("kind")));
    intent(source);
    require(E2eeStateFields.hash(source).equals(value.getString("source_intent_sha256")));
    // Parsed only to prove base_root is a well-formed reference; the result is discarded.
    E2eeObjects.reference(value.getJSONObject("base_root"));
    JSONObject effective = value.getJSONObject("effective_intent");
    intent(effective);
    require(E2eeStateFields.hash(effective).equals(value.getString("effective_intent_sha256"))
        && Boolean.FALSE.equals(effective.opt("conflict")));
    for (String field : List.of("id", "action", "actor_profile_id", "reset_generations", "assets", "assets_before")) {
      require(same(source.get(field), effective.get(field)));
    }
    var hashes = new HashSet<String>();
    // Prior hashes must be distinct 64-hex strings, and an empty list is accepted here.
    for (String hash : E2eeLibraryData.strings(value.getJSONArray("prior_records_sha256"))) {
      require(hash.matches("[0-9a-f]{64}") && hashes.add(hash));
    }
    return effective;
  }

  /**
   * Copies only the receipt keys, and get throws if one is absent, so extra receipt fields never
   * reach the witness.
   */
  static JSONObject ownWitness(JSONObject receipt, E2eeObjects.Reference root) throws Exception {
    var visible = new JSONObject();
    for (String field : RECEIPT) visible.put(field, receipt.get(field));
    validateReceipt(visible, root);
    return Json.object("kind", "own_commit", "root", root.json(), "receipt", visible);
  }

  /**
   * The pin must name exactly the root's epoch, its revision and its ciphertext hash as head.
   */
  static JSONObject confirmedWitness(JSONObject pin, E2eeObjects.Reference root) throws Exception {
    E2eeLibraryData.exact(pin, Set.of("epoch", "revision", "head"));
    E2eeCrypto.Context context = root.context();
    require(context.epoch().equals(pin.getString("epoch"))
        && context.revision().equals(pin.getString("revision"))
        && root.ciphertextSha256().equals(pin.getString("head")));
    return Json.object("kind", "confirmed_state", "root", root.json(), "ready_pin", E2eeOwnedJson.entry(pin));
  }

  /**
   * The receipt must say committed, and each listed field must equal the root's value; head is
   * compared with the root's ciphertext hash.
   */
  private static void validateReceipt(JSONObject receipt, E2eeObjects.Reference root) throws Exception {
    E2eeLibraryData.exact(receipt, RECEIPT);
    E2eeCrypto.Context context = root.context();
    require("committed".equals(receipt.getString("state")));
    for (Map.Entry<String, String> listed : Map.of(
        "operation_id", context.operationId(),
        "epoch", context.epoch(),
        "revision", context.revision(),
        "head", root.ciphertextSha256(),
        "manifest_object_id", context.objectId()).entrySet()) {
      require(listed.getValue().equals(receipt.getString(listed.getKey())));
    }
  }

  static JSONObject completion(JSONObject source, JSONObject derivation, JSONObject witness) throws Exception {
    JSONObject effective = validate(derivation, source);
    // A completion whose effective intent is identical to its source is accepted only when it
    // settles at least one prior record.
    require(!same(source, effective) || derivation.getJSONArray("prior_records_sha256").length() > 0);
    return Json.object(
        "result", COMPLETED,
        "intent_id", source.getString("id"),
        "original_intent", E2eeOwnedJson.entry(source),
        "derivation", E2eeOwnedJson.entry(derivation),
        "witness", E2eeOwnedJson.entry(witness));
  }

  /**
   * intent, root, commit, objects and phase are required, while intents and derivation are allowed
   * only when present.
   */
  static void validateAttempt(JSONObject attempt) throws Exception {
    var fields = new HashSet<>(Set.of("intent", "root", "commit", "objects", "phase"));
    if (attempt.has("intents")) fields.add("intents");
    if (attempt.has("derivation")) fields.add("derivation");
    E2eeLibraryData.exact(attempt, fields);
    require(attempt.getString("intent").matches("[0-9a-f]{32}")
        && Set.of("prepared", "outcome_unknown").contains(attempt.getString("phase")));
    // Without intents the id list is just the single intent; with intents, its first entry must be
    // intent and no entry may repeat.
    List<String> ids = attempt.has("intents")
        ? E2eeLibraryData.strings(attempt.getJSONArray("intents"))
        : List.of(attempt.getString("intent"));
    require(!ids.isEmpty()
        && ids.get(0).equals(attempt.getString("intent"))
        && new HashSet<>(ids).size() == ids.size());
    for (String id : ids) require(id.matches("[0-9a-f]{32}"));
    var reference = E2eeObjects.reference(attempt.getJSONObject("root"));
    JSONObject commit = attempt.getJSONObject("commit");
    E2eeLibraryData.exact(commit, Set.of("operation_id", "epoch", "expected_revision", "expected_head", "manifest"));
    E2eeCrypto.Context context = reference.context();
    // The root must be the next revision after expected_revision, so expected 4 needs root
    // revision 5, with parent expected_head and a transport hash equal to the manifest's.
    require(context.operationId().equals(commit.getString("operation_id"))
        && context.epoch().equals(commit.getString("epoch"))
        && E2eeLibraryData.counter(commit.getString("expected_revision"), true)
        && Long.parseLong(context.revision()) == Long.parseLong(commit.getString("expected_revision")) + 1L
        && context.parentCommit().equals(commit.getString("expected_head"))
        && same(reference.transport(), commit.getJSONObject("manifest")));
    var objects = new HashSet<String>();
    for (String id : E2eeLibraryData.strings(attempt.getJSONArray("objects"))) {
      require(id.matches("[0-9a-f]{32}") && objects.add(id));
    }
    // The root's own object id must be among the listed objects.
    require(objects.contains(context.objectId()));
    // No source intent is at hand here, so only the source hash's form is checked, not its value.
    if (attempt.has("derivation")) {
      JSONObject derivation = attempt.getJSONObject("derivation");
      E2eeLibraryData.exact(derivation, DERIVATION);
      require(Integer.valueOf(1).equals(derivation.opt("v"))
          && "state_fields".equals(derivation.opt("kind"))
          && derivation.getString("source_intent_sha256").matches("[0-9a-f]{64}"));
      JSONObject effective = derivation.getJSONObject("effective_intent");
      intent(effective);
      require(Boolean.FALSE.equals(effective.opt("conflict"))
          && E2eeStateFields.hash(effective).equals(derivation.getString("effective_intent_sha256")));
      var priors = new HashSet<String>();
      for (String hash : E2eeLibraryData.strings(derivation.getJSONArray("prior_records_sha256"))) {
        require(hash.matches("[0-9a-f]{64}") && priors.add(hash));
      }
      var base = E2eeObjects.reference(derivation.getJSONObject("base_root"));
      // The derivation's base must be the exact state the commit expected, namely same scope,
      // revision expected_revision and ciphertext expected_head, and the effective intent must be
      // the attempt's intent.
      require(scope(base, reference)
          && base.context().revision().equals(commit.getString("expected_revision"))
          && base.ciphertextSha256().equals(commit.getString("expected_head"))
          && attempt.getString("intent").equals(effective.getString("id")));
    }
  }

  /**
   * Only prepared attempts can be superseded, and only by a root in the same scope whose revision
   * is past the attempt's expected revision.
   */
  private static void validateSuperseded(JSONObject value, E2eeObjects.Reference root) throws Exception {
    E2eeLibraryData.exact(value, Set.of("result", "operation_id", "attempt", "root"));
    require("prepared_superseded".equals(value.getString("result")));
    JSONObject attempt = value.getJSONObject("attempt");
    validateAttempt(attempt);
    require("prepared".equals(attempt.getString("phase"))
        && value.getString("operation_id").equals(attempt.getJSONObject("commit").getString("operation_id")));
    var current = E2eeObjects.reference(value.getJSONObject("root"));
    var frozen = E2eeObjects.reference(attempt.getJSONObject("root"));
    require(scope(current, frozen)
        && Long.parseLong(current.context().revision())
            > Long.parseLong(attempt.getJSONObject("commit").getString("expected_revision")));
    if (root != null) {
      // The superseding root must share the given root's scope and not lie beyond it.
      require(scope(current, root) && Long.parseLong(current.context().revision())
          <= Long.parseLong(root.context().revision()));
    }
  }

  // Checks that every deferred or superseded record in the log is accounted for by exactly one completion.
  static boolean settled(JSONArray log, E2eeObjects.Reference root) throws Exception {
    // The first pass indexes each record by hash, records hashes seen more than once, and collects
    // completions; a second completion for one intent_id yields false.
    var byHash = new HashMap<String, JSONObject>();
    var duplicateHashes = new HashSet<String>();
    var completionRecords = new ArrayList<JSONObject>();
    var completedIntents = new HashSet<String>();
    for (var i = 0; i < log.length(); i++) {
      JSONObject record = log.getJSONObject(i);
      String hash = E2eeStateFields.hash(record);
      if (byHash.put(hash, record) != null) duplicateHashes.add(hash);
      if (COMPLETED.equals(record.optString("result"))) {
        if (!completedIntents.add(record.getString("intent_id"))) return false;
        completionRecords.add(record);
      }
    }
    var completed = new HashSet<String>();
    // Priors are recomputed from the log for each completion, so the stored prior list must match
    // the log's current matching records in order.
    for (JSONObject completion : completionRecords) {
      E2eeLibraryData.exact(completion, Set.of("result", "intent_id", "original_intent", "derivation", "witness"));
      JSONObject source = completion.getJSONObject("original_intent");
      JSONObject derivation = completion.getJSONObject("derivation");
      JSONObject effective = validate(derivation, source);
      require(completion.getString("intent_id").equals(source.getString("id")));
      require(!same(source, effective) || derivation.getJSONArray("prior_records_sha256").length() > 0);
      var base = E2eeObjects.reference(derivation.getJSONObject("base_root"));
      List<String> hashes = priors(log, source, base);
      require(hashes.equals(E2eeLibraryData.strings(derivation.getJSONArray("prior_records_sha256"))));
      for (String hash : hashes) {
        // Each prior must occur exactly once in the log and be claimed by no earlier completion.
        require(byHash.containsKey(hash) && !duplicateHashes.contains(hash) && completed.add(hash));
      }
      JSONObject witness = completion.getJSONObject("witness");
      var witnessRoot = E2eeObjects.reference(witness.getJSONObject("root"));
      // The witness root must share base's scope and must not lie beyond the given root.
      require(scope(base, witnessRoot));
      priorRoot(witnessRoot, root);
      // An own commit must be base's direct child, with parent equal to base's ciphertext hash and
      // revision one higher, so base 9 requires witness 10.
      if ("own_commit".equals(witness.optString("kind"))) {
        E2eeLibraryData.exact(witness, Set.of("kind", "root", "receipt"));
        validateReceipt(witness.getJSONObject("receipt"), witnessRoot);
        require(witnessRoot.context().parentCommit().equals(base.ciphertextSha256())
            && Long.parseLong(witnessRoot.context().revision())
                == Long.parseLong(base.context().revision()) + 1L);
      } else if ("confirmed_state".equals(witness.optString("kind"))) {
        // A confirmed state witness proves base itself, pinned by ready_pin.
        E2eeLibraryData.exact(witness, Set.of("kind", "root", "ready_pin"));
        require(witnessRoot.equals(base));
        confirmedWitness(witness.getJSONObject("ready_pin"), witnessRoot);
      } else {
        return false;
      }
    }
    // The final pass requires each deferred_conflict to be completed, each head_conflict to carry
    // only a 32-hex operation id, and each superseded record with a derivation to be completed;
    // unknown results yield false.
    for (var i = 0; i < log.length(); i++) {
      JSONObject record = log.getJSONObject(i);
      String result = record.optString("result");
      if (COMPLETED.equals(result)) continue;
      if ("deferred_conflict".equals(result)) {
        if (!completed.contains(E2eeStateFields.hash(record))) return false;
      } else if ("head_conflict".equals(result)) {
        E2eeLibraryData.exact(record, Set.of("result", "operation_id"));
        require(record.getString("operation_id").matches("[0-9a-f]{32}"));
      } else if ("prepared_superseded".equals(result)) {
        // Passing root here keeps every superseding root no later than root.
        validateSuperseded(record, root);
        if (record.getJSONObject("attempt").has("derivation")
            && !completed.contains(E2eeStateFields.hash(record))) return false;
      } else {
        return false;
      }
    }
    return true;
  }
}
