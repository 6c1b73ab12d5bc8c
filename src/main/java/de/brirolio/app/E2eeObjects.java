/*
 * Seals and opens encrypted objects addressed by a context plus the SHA-256 digest of their
 * ciphertext envelope. seal checks dependency rules, encrypts through E2eeCrypto and returns a
 * Sealed that carries the envelope, its Reference and the dependency list for upload. open and
 * openParent check a downloaded payload's envelope digest and dependency list against what the
 * caller expects. Parsing helpers build References and Contexts from JSON, rejecting any extra or
 * missing keys and turning parse failures into E2eeJson.invalid().
 */
package de.brirolio.app;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class E2eeObjects {
    /**
     * Immutable pair of a context and a ciphertext digest, with value equality over both.
     */
    static final class Reference {
        private final E2eeCrypto.Context context;
        private final String ciphertextSha256;

        public String ciphertextSha256() {
            return ciphertextSha256;
        }

        public E2eeCrypto.Context context() {
            return context;
        }
        /**
         * Requires a non-null context and a digest of exactly 64 lowercase hex characters;
         * uppercase hex is rejected.
         */
        Reference(E2eeCrypto.Context context, String sha256) {
            if (context == null || sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid reference");
            }
            this.context = context;
            ciphertextSha256 = sha256;
        }

        /**
         * json carries the full context for storage, while transport carries only the object id
         * and digest, the form used in dependency lists.
         */
        JSONObject json() {
            return Json.object("context", new JSONObject(context.fields()), "ciphertext_sha256", ciphertextSha256);
        }

        JSONObject transport() {
            return Json.object("object_id", context.objectId(), "ciphertext_sha256", ciphertextSha256);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Reference)) {
                return false;
            }
            Reference other = (Reference) o;
            return Objects.equals(context, other.context)
                    && Objects.equals(ciphertextSha256, other.ciphertextSha256);
        }

        @Override
        public int hashCode() {
            return Objects.hash(context, ciphertextSha256);
        }

        @Override
        public String toString() {
            return "Reference[context=" + context + ", ciphertextSha256=" + ciphertextSha256 + "]";
        }
    }

    static final class Sealed {
        private final Reference reference;
        private final String envelope;
        private final JSONArray dependencies;
        public JSONArray dependencies() {
            return dependencies;
        }

        public String envelope() {
            return envelope;
        }

        public Reference reference() {
            return reference;
        }

        Sealed(Reference reference, String envelope, JSONArray dependencies) {
            this.reference = reference;
            this.envelope = envelope;
            this.dependencies = dependencies;
        }

        /**
         * The envelope string is parsed back into a JSON object, bounded by MAX_ENVELOPE, so it
         * uploads as structured JSON.
         */
        JSONObject upload() throws IOException {
            return Json.object("envelope", E2eeJson.object(envelope, E2eeCrypto.MAX_ENVELOPE),
                    "dependencies", dependencies);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Sealed)) {
                return false;
            }
            Sealed other = (Sealed) o;
            return Objects.equals(reference, other.reference) && Objects.equals(envelope, other.envelope)
                    && Objects.equals(dependencies, other.dependencies);
        }

        @Override
        public int hashCode() {
            return Objects.hash(reference, envelope, dependencies);
        }

        @Override
        public String toString() {
            return "Sealed[reference=" + reference + ", envelope=" + envelope + ", dependencies=" + dependencies
                    + "]";
        }
    }

    /**
     * Callback that reads from a decrypted parent the references it claims to depend on, in the
     * order the payload must list them.
     */
    interface ParentReferences {
        List<Reference> read(JSONObject parent) throws IOException;
    }

    /**
     * Requires exactly the two keys; a bad context, a missing string or a malformed digest all
     * surface as E2eeJson.invalid().
     */
    static Reference reference(JSONObject source) throws IOException {
        E2eeLibraryData.exact(source, Set.of("context", "ciphertext_sha256"));
        try {
            return new Reference(context(source.getJSONObject("context")),
                    E2eeJson.string(source, "ciphertext_sha256"));
        } catch (JSONException | IllegalArgumentException exception) {
            throw E2eeJson.invalid();
        }
    }

    /**
     * All eight context fields are required strings, and no other key is allowed.
     */
    static E2eeCrypto.Context context(JSONObject source) throws IOException {
        E2eeLibraryData.exact(source, Set.of("origin", "household_id", "epoch", "purpose",
                "object_id", "revision", "parent_commit", "operation_id"));
        try {
            return new E2eeCrypto.Context(E2eeJson.string(source, "origin"),
                    E2eeJson.string(source, "household_id"), E2eeJson.string(source, "epoch"),
                    E2eeJson.string(source, "purpose"), E2eeJson.string(source, "object_id"),
                    E2eeJson.string(source, "revision"), E2eeJson.string(source, "parent_commit"),
                    E2eeJson.string(source, "operation_id"));
        } catch (IllegalArgumentException exception) {
            throw E2eeJson.invalid();
        }
    }

    /**
     * Sealing rules: a "local" context is never sealed; at most 1024 dependencies; and only a
     * "manifest" may have any. Each dependency needs a distinct object id, the same origin,
     * household and epoch, a non-local purpose, and a revision, parsed as a long, no greater than
     * this one. A revision-5 manifest may depend on a revision-5 object but not on a revision-6
     * one.
     */
    static Sealed seal(byte[] dataKey, byte[] plaintext, E2eeCrypto.Context context, List<Reference> dependencies)
            throws IOException, GeneralSecurityException {
        if ("local".equals(context.purpose()) || dependencies.size() > 1024
                || (!dependencies.isEmpty() && !"manifest".equals(context.purpose()))) {
            throw E2eeJson.invalid();
        }
        JSONArray dependencyRefs = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (Reference dependency : dependencies) {
            if (!ids.add(dependency.context.objectId())
                    || !context.origin().equals(dependency.context.origin())
                    || !context.householdId().equals(dependency.context.householdId())
                    || !context.epoch().equals(dependency.context.epoch())
                    || "local".equals(dependency.context.purpose())
                    || Long.parseLong(dependency.context.revision())
                            > Long.parseLong(context.revision())) {
                throw E2eeJson.invalid();
            }
            dependencyRefs.put(dependency.transport());
        }
        String envelope = E2eeCrypto.seal(dataKey, plaintext, context);
        // The reference digest is computed from the envelope string itself, so open can later
        // check a download against it.
        return new Sealed(new Reference(context, E2eeLocalStore.cipherDigest(envelope)), envelope,
                dependencyRefs);
    }

    /**
     * Before decrypting, requires exactly the keys ok, envelope and dependencies, with ok true.
     * The canonical form of the received envelope must hash to the reference digest, and the
     * dependency list must equal the expected transports in the same order.
     */
    static byte[] open(byte[] dataKey, JSONObject payload, Reference reference,
                       List<Reference> expectedDependencies)
            throws IOException, GeneralSecurityException {
        E2eeLibraryData.exact(payload, Set.of("ok", "envelope", "dependencies"));
        if (!Boolean.TRUE.equals(payload.opt("ok"))) {
            throw E2eeJson.invalid();
        }
        try {
            String envelope = E2eeJson.canonical(payload.getJSONObject("envelope"));
            if (!E2eeLocalStore.cipherDigest(envelope).equals(reference.ciphertextSha256)) {
                throw E2eeJson.invalid();
            }
            JSONArray actual = payload.getJSONArray("dependencies");
            JSONArray expected = new JSONArray();
            for (Reference dependency : expectedDependencies) {
                expected.put(dependency.transport());
            }
            if (!E2eeJson.canonical(actual).equals(E2eeJson.canonical(expected))) {
                throw E2eeJson.invalid();
            }
            return E2eeCrypto.open(dataKey, envelope, reference.context);
        } catch (JSONException exception) {
            throw E2eeJson.invalid();
        }
    }

    /**
     * Unlike open, this must decrypt before it can check dependencies, because the expected list
     * comes from the parent plaintext through the callback. It accepts manifests only.
     */
    static JSONObject openParent(byte[] dataKey, JSONObject payload, Reference reference,
                                 ParentReferences verifyReferences) throws IOException,
            GeneralSecurityException {
        E2eeLibraryData.exact(payload, Set.of("ok", "envelope", "dependencies"));
        if (!Boolean.TRUE.equals(payload.opt("ok")) || !"manifest".equals(reference.context.purpose())) {
            throw E2eeJson.invalid();
        }
        byte[] plaintext = null;
        try {
            String envelope = E2eeJson.canonical(payload.getJSONObject("envelope"));
            if (!E2eeLocalStore.cipherDigest(envelope).equals(reference.ciphertextSha256)) {
                throw E2eeJson.invalid();
            }
            plaintext = E2eeCrypto.open(dataKey, envelope, reference.context);
            JSONObject parent = E2eeJson.object(plaintext, E2eeCrypto.MAX_PAYLOAD);
            JSONArray actualDependencies = new JSONArray();
            for (Reference dependency : verifyReferences.read(parent)) {
                actualDependencies.put(dependency.transport());
            }
            if (!E2eeJson.canonical(actualDependencies)
                    .equals(E2eeJson.canonical(payload.getJSONArray("dependencies")))) {
                throw E2eeJson.invalid();
            }
            return parent;
        } catch (JSONException exception) {
            throw E2eeJson.invalid();
        } finally {
            // Zeroes the decrypted bytes on success and on failure; the returned JSONObject was
            // already parsed from them.
            if (plaintext != null) {
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    /**
     * Returns 32 lowercase hex characters from a random UUID with its hyphens removed.
     */
    static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
