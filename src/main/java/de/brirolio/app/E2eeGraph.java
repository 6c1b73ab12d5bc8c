/*
 * Builds and verifies an encrypted library as a graph of sealed objects: a root manifest lists
 * snapshot, operation and asset leaf references directly or through nested index objects. Builder
 * seals a full snapshot or appends operations onto a prior Verified state, producing a Candidate
 * whose commit names the new manifest. Reader walks from a root reference, checks every object's
 * context against the root, opens the leaves in order, replays the operations onto the snapshot
 * data and returns a Verified result. Builder outputs are later read by Reader, so both sides
 * enforce the same limits: 1024 references per object, 256 operations, 16777216 operation bytes.
 */
package de.brirolio.app;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class E2eeGraph {
    /**
     * Fixed order of the reference lists; every map, JSON body and flattening below iterates in
     * this order, so builder and reader agree on leaf order.
     */
    private static final List<String> LISTS = List.of("snapshot", "operations", "assets", "indexes");

    /**
     * Supplies sealed objects by id; prefetch lets an implementation batch-load the leaves before
     * load opens them one at a time, and defaults to doing nothing.
     */
    interface Fetch { JSONObject get(String id) throws Exception; default void prefetch(List<E2eeObjects.Reference> batch) throws Exception {} }

    /**
     * Result of a successful Reader.load; lists hold only leaf references, since walk never adds
     * index references, and assetReferences maps each asset id to the sealed parts that carry it
     * so a later snapshot can reuse them.
     */
    static final class Verified {
        final E2eeObjects.Reference root;
        final JSONObject manifest;
        final Map<String, List<E2eeObjects.Reference>> lists;
        final Document document;
        final Map<String, List<E2eeObjects.Reference>> assetReferences;

        Verified(E2eeObjects.Reference root, JSONObject manifest, Map<String, List<E2eeObjects.Reference>> lists, Document document, Map<String, List<E2eeObjects.Reference>> assetReferences) {
            this.root = root; this.manifest = manifest; this.lists = lists; this.document = document; this.assetReferences = assetReferences;
        }

        String syncSecret() throws IOException { return E2eeJson.string(manifest, "sync_secret"); }
    }

    record Document(E2eeLibraryData data, List<E2eeAssets.Asset> assets) {}

    /**
     * Output of a Builder: the new root manifest reference, the commit JSON to publish, the ids of
     * every object sealed by this builder so far, and the sealed objects themselves when no sink
     * was given.
     */
    record Candidate(E2eeObjects.Reference root, JSONObject commit, List<String> objectIds, Map<String, E2eeObjects.Sealed> objects) {}

    /**
     * When present, receives each sealed object as soon as it is made, and Builder then keeps no
     * copy in its objects map.
     */
    interface Sink { void put(E2eeObjects.Sealed object) throws Exception; }

    static final class Builder {
        /**
         * Above this many references the manifest lists a single index instead; for example 40
         * references become one index object and the manifest carries one reference.
         */
        private static final int DIRECT_ROOT_REFERENCES = 32;
        private final byte[] key;
        private final E2eeCrypto.Context base;
        private final String syncSecret;
        private final Sink sink;
        /**
         * objects and objectIds accumulate across every snapshot or append call on the same
         * builder.
         */
        private final Map<String, E2eeObjects.Sealed> objects = new LinkedHashMap<>();
        private final List<String> objectIds = new ArrayList<>();

        Builder(byte[] key, E2eeCrypto.Context root, String syncSecret) throws GeneralSecurityException, IOException {
            this(key, root, syncSecret, null);
        }
        Builder(byte[] key, E2eeCrypto.Context root, String syncSecret, Sink sink) throws GeneralSecurityException, IOException {
            // Rejects a context whose purpose is not manifest, and a revision other than 1 that
            // still uses the all-zero parent commit; the && binds before the ||.
            if (!root.purpose().equals("manifest") || !"1".equals(root.revision())
                    && "0000000000000000000000000000000000000000000000000000000000000000".equals(root.parentCommit())) throw E2eeJson.invalid();
            // Decoding only checks the secret's format; a bad value throws here, and the decoded
            // copy is zeroed because just the string is kept.
            Arrays.fill(E2eeCrypto.decode(syncSecret, 32, 32), (byte) 0);
            this.key = key;
            this.base = root;
            this.syncSecret = syncSecret;
            this.sink = sink;
        }

        Candidate snapshot(Document document) throws Exception { return snapshot(document, null); }

        /**
         * Seals a full snapshot; with previous given, the chain is checked first and unchanged
         * assets are reused instead of resealed.
         */
        Candidate snapshot(Document document, Verified previous) throws Exception {
            E2eeImagePolicy.requireWritable(document.assets());
            if (!document.data().household.equals(base.householdId())) throw E2eeJson.invalid();
            var lists = empty();
            if (previous != null) previous(previous);
            var prior = new HashMap<String, E2eeAssets.Asset>();
            if (previous != null) for (var asset : previous.document.assets()) prior.put(asset.id(), asset);
            // Snapshot parts are sealed in the order E2eeSnapshot.write emits them, which is the
            // order Reader later feeds them back.
            E2eeSnapshot.write(document.data(), part -> lists.get("snapshot").add(seal(part, "snapshot", List.of())));
            Set<String> identities = new HashSet<>(), paths = new HashSet<>();
            for (var asset : document.assets()) {
                // Duplicate asset ids, or two assets sharing a category and path, make the
                // document invalid.
                if (!identities.add(asset.id()) || !paths.add(asset.category() + ":" + asset.path())) throw E2eeJson.invalid();
                var old = prior.get(asset.id());
                // An asset counts as unchanged only if category, path, mime, hash and content size
                // all match the prior one with the same id.
                if (old != null && old.category().equals(asset.category()) && old.path().equals(asset.path())
                        && old.mime().equals(asset.mime()) && old.sha256().equals(asset.sha256())
                        && old.content().size() == asset.content().size()) {
                    // Unchanged assets keep their existing authenticated references.
                    var carried = previous.assetReferences.get(asset.id());
                    // An unchanged asset with no recorded parts cannot be carried, so the snapshot
                    // fails instead of silently dropping it.
                    if (carried == null || carried.isEmpty()) throw E2eeJson.invalid();
                    lists.get("assets").addAll(carried);
                    continue;
                }
                E2eeAssets.write(List.of(asset), part -> lists.get("assets").add(seal(part, "blob", List.of())));
            }
            // A fresh snapshot restarts both operation counters at zero.
            return manifest(lists, 0, 0);
        }

        /**
         * Keeps every existing reference and adds new operation leaves; the prior manifest's
         * counters must parse, or parseLong throws.
         */
        Candidate append(Verified previous, List<JSONObject> operations) throws Exception {
            E2eeImagePolicy.requireWritable(previous.document.assets());
            previous(previous);
            var lists = empty();
            for (var list : LISTS) lists.get(list).addAll(previous.lists.get(list));
            long bytes = Long.parseLong(E2eeJson.string(previous.manifest, "operation_plaintext_bytes"));
            for (var operation : operations) {
                bytes += E2eeSnapshot.bytes(operation).length;
                lists.get("operations").add(seal(operation, "operation", List.of()));
            }
            // The count rises by one per call, not per operation; Reader merges consecutive parts
            // sharing a header into one operation, so all operations passed in one call must share
            // that header to pass its check.
            return manifest(lists, Integer.parseInt(E2eeJson.string(previous.manifest, "operations_since_snapshot")) + 1, bytes);
        }

        /**
         * Seals one object under a fresh object id but the base context's revision, parent and
         * operation id; the plaintext copy is zeroed even if sealing or the sink fails.
         */
        private E2eeObjects.Reference seal(JSONObject body, String purpose, List<E2eeObjects.Reference> references) throws Exception {
            // Caps one builder at 100000 objects, matching the limit Reader places on distinct
            // object ids.
            if (objectIds.size() >= 100_000) throw E2eeJson.invalid();
            var context = new E2eeCrypto.Context(base.origin(), base.householdId(), base.epoch(), purpose,
                    E2eeObjects.id(), base.revision(), base.parentCommit(), base.operationId());
            var bytes = E2eeSnapshot.bytes(body);
            try {
                var sealed = E2eeObjects.seal(key, bytes, context, references);
                if (sink == null) objects.put(context.objectId(), sealed); else sink.put(sealed);
                objectIds.add(context.objectId());
                return sealed.reference();
            } finally { Arrays.fill(bytes, (byte) 0); }
        }

        /**
         * Splits references into index objects of at most 1024 each, the Reader's per-object
         * limit; for 2500 references this gives chunks of 1024, 1024 and 452, whose three index
         * references are then sealed as one parent index.
         */
        private E2eeObjects.Reference index(Map<String, List<E2eeObjects.Reference>> lists) throws Exception {
            if (E2eeGraph.refs(lists).size() <= 1024)
                return seal(E2eeGraph.fields("manifest_index", lists), "manifest", E2eeGraph.refs(lists));
            var root = E2eeGraph.empty();
            var chunk = E2eeGraph.empty();
            int count = 0;
            for (var list : LISTS) for (var reference : lists.get(list)) {
                // The chunk is flushed before adding when full, so each chunk holds exactly 1024
                // except possibly the last.
                if (count == 1024) {
                    root.get("indexes").add(index(chunk));
                    chunk = E2eeGraph.empty();
                    count = 0;
                }
                chunk.get(list).add(reference);
                count++;
            }
            if (count > 0) root.get("indexes").add(index(chunk));
            // Recurses if there are still more than 1024 chunk indexes, adding a level each time.
            return index(root);
        }

        private Candidate manifest(Map<String, List<E2eeObjects.Reference>> lists, int operations, long operationBytes)
                throws Exception {
            // Same bounds Reader enforces through bounded, so a candidate outside them is refused
            // before sealing.
            if (operations < 0 || operations > 256 || operationBytes < 0
                    || operationBytes > 16777216L) throw E2eeJson.invalid();
            if (E2eeGraph.refs(lists).size() > DIRECT_ROOT_REFERENCES) {
                var wrapped = E2eeGraph.empty();
                wrapped.get("indexes").add(index(lists));
                lists = wrapped;
            }
            var body = E2eeGraph.fields("manifest", lists);
            for (var field : List.of("household_id", "epoch", "revision", "parent_commit", "operation_id"))
                E2eeJson.put(body, field, base.fields().get(field));
            E2eeJson.put(body, "schema_fingerprint", "1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53");
            E2eeJson.put(body, "sync_secret", syncSecret);
            E2eeJson.put(body, "operations_since_snapshot", Integer.toString(operations));
            E2eeJson.put(body, "operation_plaintext_bytes", Long.toString(operationBytes));
            // The manifest is sealed last because its body and bound references must name the
            // already sealed children.
            var manifest = seal(body, "manifest", E2eeGraph.refs(lists));
            // The commit expects the previous revision and the parent commit as head; for base
            // revision 5 expected_revision is 4.
            JSONObject commit = Json.object("operation_id", base.operationId(), "epoch", base.epoch(),
                    "expected_revision", Long.toString(Long.parseLong(base.revision()) - 1), "expected_head",
                    base.parentCommit(), "manifest", manifest.transport());
            // The objects map is copied, so later calls on this builder do not change a returned
            // Candidate.
            return new Candidate(manifest, commit, List.copyOf(objectIds), Collections.unmodifiableMap(new LinkedHashMap<>(objects)));
        }

        /**
         * Ensures the new revision extends exactly the verified previous one: same secret, origin,
         * household and epoch, parent commit equal to the previous root's ciphertext hash, and
         * revision one higher.
         */
        private void previous(Verified previous) throws IOException {
            var context = previous.root.context();
            if (!previous.syncSecret().equals(syncSecret) || !context.origin().equals(base.origin())
                    || !context.householdId().equals(base.householdId()) || !context.epoch().equals(base.epoch())
                    || !previous.root.ciphertextSha256().equals(base.parentCommit())
                    || Long.parseLong(context.revision()) + 1 != Long.parseLong(base.revision()))
                throw E2eeJson.invalid();
        }
    }

    static final class Reader {
        private final byte[] key;
        private final E2eeObjects.Reference root;
        private final JSONObject schema;
        private final Fetch fetch;
        private final E2eeAssets.Chunks chunks;
        /**
         * Every object id met during the walk; a repeat is rejected, which also blocks cycles and
         * shared subtrees, and its non-emptiness marks a reader as already used.
         */
        private final Set<String> seen = new HashSet<>();
        private final Map<String, List<E2eeObjects.Reference>> lists = empty();
        private JSONObject manifest;

        Reader(byte[] key, E2eeObjects.Reference root, JSONObject schema, Fetch fetch, E2eeAssets.Chunks chunks) {
            this.key = key; this.root = root; this.schema = schema; this.fetch = fetch; this.chunks = chunks;
        }

        /**
         * Checks a reference's context against the root: same origin, household and epoch, the
         * expected purpose, a revision not above the root's, no all-zero parent on revisions other
         * than 1, and an id not seen before.
         */
        private void context(E2eeObjects.Reference reference, String purpose) throws IOException {
            var context = reference.context(); var base = root.context();
            if (!context.origin().equals(base.origin()) || !context.householdId().equals(base.householdId())
                    || !context.epoch().equals(base.epoch()) || !context.purpose().equals(purpose)
                    || Long.parseLong(context.revision()) > Long.parseLong(base.revision())
                    || !context.revision().equals("1")
                    && context.parentCommit().equals("0000000000000000000000000000000000000000000000000000000000000000")
                    || !seen.add(context.objectId()) || seen.size() > 100000) throw E2eeJson.invalid();
        }

        /**
         * Parses one manifest or index body, rejecting any field outside the allowed set; only the
         * root manifest may carry the identity, fingerprint, counter and secret fields.
         */
        private Map<String, List<E2eeObjects.Reference>> references(JSONObject object, boolean root) throws IOException {
            var fields = new HashSet<>(Set.of("schema", "kind", "snapshot", "operations", "assets", "indexes"));
            if (root) fields.addAll(Set.of("household_id", "epoch", "revision", "parent_commit", "operation_id",
                    "schema_fingerprint", "operations_since_snapshot", "operation_plaintext_bytes", "sync_secret"));
            E2eeLibraryData.exact(object, fields);
            if (!"ck-private-library-1".equals(E2eeJson.string(object, "schema"))
                    || !(root ? "manifest" : "manifest_index").equals(E2eeJson.string(object, "kind"))) throw E2eeJson.invalid();
            if (root) {
                // The root manifest must repeat the identity fields of the reference used to reach
                // it.
                for (var field : List.of("household_id", "epoch", "revision", "parent_commit", "operation_id"))
                    if (!this.root.context().fields().get(field).equals(E2eeJson.string(object, field))) throw E2eeJson.invalid();
                if (!"1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53"
                        .equals(E2eeJson.string(object, "schema_fingerprint"))) throw E2eeJson.invalid();
                bounded(object, "operations_since_snapshot", 256L);
                bounded(object, "operation_plaintext_bytes", 16777216L);
                try { Arrays.fill(E2eeCrypto.decode(E2eeJson.string(object, "sync_secret"), 32, 32), (byte) 0); }
                catch (E2eeCrypto.Failure failure) { throw E2eeJson.invalid(); }
            }
            var result = empty();
            try {
                for (var list : LISTS) {
                    var array = object.getJSONArray(list);
                    for (int i = 0; i < array.length(); i++) result.get(list).add(E2eeObjects.reference(array.getJSONObject(i)));
                }
            } catch (JSONException failure) { throw E2eeJson.invalid(); }
            // A single manifest or index may list at most 1024 references in total.
            if (refs(result).size() > 1024) throw E2eeJson.invalid();
            return result;
        }

        /**
         * Depth-first walk; depth beyond 32 index levels is rejected. The callback lets openParent
         * check the child references listed in the decrypted body.
         */
        private void walk(E2eeObjects.Reference reference, boolean root, int depth) throws Exception {
            if (depth > 32) throw E2eeJson.invalid(); context(reference, "manifest");
            var body = E2eeObjects.openParent(key, fetch.get(reference.context().objectId()), reference,
                    manifest -> E2eeGraph.refs(references(manifest, root)));
            // Only the root body is kept, since the accounting fields are read from it in load.
            if (root) manifest = body;
            var parsed = references(body, root);
            for (var list : LISTS) {
                if (list.equals("indexes")) continue;
                String purpose = list.equals("snapshot") ? "snapshot" : list.equals("operations") ? "operation" : "blob";
                // Leaf references from the current object are appended before its indexes are
                // walked, keeping the list order the builder produced.
                for (var item : parsed.get(list)) { context(item, purpose); lists.get(list).add(item); }
            }
            for (var index : parsed.get("indexes")) walk(index, false, depth + 1);
        }

        private byte[] leaf(E2eeObjects.Reference reference) throws Exception {
            return E2eeObjects.open(key, fetch.get(reference.context().objectId()), reference, List.of());
        }

        /**
         * Opens every leaf only to authenticate it, zeroing the plaintext; the returned ids cover
         * manifests, indexes and leaves.
         */
        Set<String> authenticatedObjects() throws Exception {
            if (!seen.isEmpty()) throw E2eeJson.invalid();
            walk(root, true, 0);
            for (var list : LISTS) if (!list.equals("indexes")) for (var reference : lists.get(list)) Arrays.fill(leaf(reference), (byte) 0);
            return Set.copyOf(seen);
        }

        /**
         * Like authenticatedObjects, usable once per reader.
         */
        Verified load() throws Exception {
            if (!seen.isEmpty()) throw E2eeJson.invalid();
            walk(root, true, 0);
            fetch.prefetch(List.copyOf(refs(lists)));
            var snapshot = new E2eeSnapshot.Reader(root.context().householdId(), schema);
            for (var reference : lists.get("snapshot")) {
                var bytes = leaf(reference);
                try { snapshot.part(bytes); } finally { Arrays.fill(bytes, (byte) 0); }
            }
            var data = snapshot.finish();
            var assets = new E2eeAssets.Reader(chunks);
            var references = new LinkedHashMap<String, List<E2eeObjects.Reference>>();
            for (var reference : lists.get("assets")) {
                var bytes = leaf(reference);
                // Parts are grouped under the key assets.part returns, in list order.
                try { references.computeIfAbsent(assets.part(bytes), x -> new ArrayList<>()).add(reference); }
                finally { Arrays.fill(bytes, (byte) 0); }
            }
            var operations = new ArrayList<JSONObject>();
            var identities = new HashSet<String>();
            JSONObject previous = null;
            String previousBase = null;
            long operationBytes = 0;
            for (var reference : lists.get("operations")) {
                var bytes = leaf(reference);
                operationBytes += bytes.length;
                JSONObject operation;
                try { operation = E2eeJson.object(bytes, 2 * 1024 * 1024); }
                finally { Arrays.fill(bytes, (byte) 0); }
                E2eeLibraryData.exact(operation, Set.of("schema", "kind", "operation_id", "base_revision",
                        "base_head", "actor_device_id", "actor_profile_id", "action",
                        "reset_generations", "changes"));
                // Each operation must name its own context's operation id and parent commit, and
                // its base revision must be exactly one below that context's revision.
                if (!E2eeJson.string(operation, "operation_id").equals(reference.context().operationId())
                        || !E2eeJson.string(operation, "base_head").equals(reference.context().parentCommit())
                        || !E2eeLibraryData.counter(E2eeJson.string(operation, "base_revision"), false)
                        || Long.parseLong(E2eeJson.string(operation, "base_revision")) + 1
                        != Long.parseLong(reference.context().revision())) throw E2eeJson.invalid();
                // The header is the operation without its changes, compared in canonical form so
                // equal headers match whatever the key order.
                var baseHeader = new JSONObject(operation.toString());
                baseHeader.remove("changes");
                String base = E2eeJson.canonical(baseHeader);
                // For parts with headers h1, h1, h2 the result is two operations, the first
                // holding both change arrays.
                if (base.equals(previousBase)) {
                    var changes = operation.getJSONArray("changes");
                    for (int index = 0; index < changes.length(); index++) previous.getJSONArray("changes").put(changes.get(index));
                } else {
                    // Consecutive parts with the same header are merged into one operation.
                    if (!identities.add(E2eeJson.string(operation, "operation_id"))) throw E2eeJson.invalid();
                    operations.add(operation); previousBase = base; previous = operation;
                }
            }
            // The manifest's accounting fields must match the replayed operations.
            if (operationBytes != bounded(manifest, "operation_plaintext_bytes", 16777216L)
                    || operations.size() != bounded(manifest, "operations_since_snapshot", 256L)) throw E2eeJson.invalid();
            // Operations are applied only after all checks pass, in list order.
            for (var operation : operations) data.apply(operation);
            return new Verified(root, manifest, lists, new Document(data, assets.finish()), references);
        }
    }

    /**
     * Checks a root manifest body and its direct references without keys or fetching; index
     * references are checked as manifest purpose but not followed.
     */
    static void validateManifest(E2eeObjects.Reference root, JSONObject manifest) throws IOException {
        var reader = new Reader(null, root, null, null, null);
        reader.context(root, "manifest");
        var lists = reader.references(manifest, true);
        for (var list : LISTS) for (var reference : lists.get(list))
            reader.context(reference, list.equals("snapshot") ? "snapshot"
                    : list.equals("operations") ? "operation" : list.equals("indexes") ? "manifest" : "blob");
    }

    private static LinkedHashMap<String, List<E2eeObjects.Reference>> empty() {
        var result = new LinkedHashMap<String, List<E2eeObjects.Reference>>();
        for (var list : LISTS) result.put(list, new ArrayList<>());
        return result;
    }

    private static List<E2eeObjects.Reference> refs(Map<String, List<E2eeObjects.Reference>> lists) {
        List<E2eeObjects.Reference> result = new ArrayList<>();
        for (var list : LISTS) result.addAll(lists.get(list));
        return result;
    }

    /**
     * Builds a manifest or index body with all four lists in LISTS order, each as an array of
     * reference JSON.
     */
    private static JSONObject fields(String kind, Map<String, List<E2eeObjects.Reference>> lists) throws IOException {
        var result = Json.object("schema", "ck-private-library-1", "kind", kind);
        for (var list : LISTS) {
            var array = new JSONArray();
            for (var reference : lists.get(list)) array.put(reference.json());
            E2eeJson.put(result, list, array);
        }
        return result;
    }
    /**
     * Parses a counter field after checking its format, rejecting values above maximum, and
     * returns it.
     */
    private static long bounded(JSONObject object, String name, long maximum) throws IOException {
        var text = E2eeJson.string(object, name);
        if (!E2eeLibraryData.counter(text, true) || Long.parseLong(text) > maximum) throw E2eeJson.invalid();
        return Long.parseLong(text);
    }
}
