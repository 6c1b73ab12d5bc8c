/*
 * Provides a content-addressed chunk store for private images on top of an E2eeSync.Storage. put
 * derives an HMAC-SHA256 key with HKDF from the household key and the binding's origin, household
 * id and epoch. It MACs the chunk and uses "asset:" plus the digest of that MAC as the storage
 * reference, so identical bytes under the same binding land under one reference and are written
 * once. get reads a reference back and fails if nothing is stored under it.
 */
package de.brirolio.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

final class E2eeAssetCache {
        private E2eeAssetCache() {}

        /**
         * householdKey and binding are captured by the returned object, and the MAC key is derived
         * again on every put. A put and a later get must therefore use the same storage, and a
         * different epoch or household yields different references for the same bytes.
         */
        static E2eeAssets.Chunks chunks(byte[] householdKey,
                        E2eeKeyStore.Binding binding, E2eeSync.Storage storage) {
                return new E2eeAssets.Chunks() {
                        @Override public String put(byte[] data) throws IOException {
                                // The 32-byte buffer is the HMAC key. The finally block at the end
                                // of put zeroes it on success and on failure.
                                byte[] key = new byte[32];
                                try {
                                        // Per-household, per-epoch MAC key so references do not leak content hashes.
                                        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(
                                                        new SHA256Digest());
                                        // The salt is null. The info string joins a fixed label,
                                        // origin, household id and epoch with newlines and encodes
                                        // them as US-ASCII, so changing any of these values
                                        // changes every reference derived from it.
                                        hkdf.init(new HKDFParameters(householdKey, null,
                                                        ("CK-E2EE-ASSET-CACHE-1\n"
                                                                        + binding.origin()
                                                                        + "\n"
                                                                        + binding.householdId()
                                                                        + "\n"
                                                                        + binding.epoch())
                                                                        .getBytes(StandardCharsets.US_ASCII)));
                                        hkdf.generateBytes(key, 0, key.length);
                                        Mac mac = Mac.getInstance("HmacSHA256");
                                        mac.init(new SecretKeySpec(key, "HmacSHA256"));
                                        // The reference depends only on the derived key and the
                                        // chunk bytes. Putting the same chunk twice returns the
                                        // same reference.
                                        String reference = "asset:" + E2eeLocalStore.digest(
                                                        mac.doFinal(data));
                                        // A missing entry is written. An existing entry with equal
                                        // bytes is left as it is and its reference is reused. An
                                        // existing entry with different bytes is rejected rather
                                        // than overwritten.
                                        byte[] existing = storage.read(reference);
                                        try {
                                                if (existing == null)
                                                        storage.write(reference, data);
                                                else if (!Arrays.equals(existing, data))
                                                        throw E2eeJson.invalid();
                                        } finally {
                                                // The copy read back for comparison is zeroed
                                                // whether the comparison succeeds or throws.
                                                if (existing != null)
                                                        Arrays.fill(existing, (byte) 0);
                                        }
                                        return reference;
                                } catch (Exception e) {
                                        // Every failure, including the mismatch rejection above
                                        // and HKDF or MAC errors, reaches the caller as an
                                        // IOException carrying this user-facing message, with the
                                        // cause kept.
                                        throw new IOException("Das private Bild konnte nicht "
                                                        + "sicher gespeichert werden.", e);
                                } finally {
                                        Arrays.fill(key, (byte) 0);
                                }
                        }

                        // Returns storage's array for the reference. StoredContent's stream in
                        // E2eeAssets zeroes such arrays once it has read them. A reference with no
                        // stored data counts as invalid, and all errors are wrapped in an
                        // IOException.
                        @Override public byte[] get(String reference) throws IOException {
                                try {
                                        byte[] data = storage.read(reference);
                                        if (data == null) throw E2eeJson.invalid();
                                        return data;
                                } catch (Exception e) {
                                        throw new IOException("Das private Bild konnte nicht "
                                                        + "geladen werden.", e);
                                }
                        }
                };
        }
}
