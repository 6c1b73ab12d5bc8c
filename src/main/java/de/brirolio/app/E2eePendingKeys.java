/*
 * Keeps at most one pending 32-byte key for each binding and purpose, where the purpose is
 * "migration" or "rotation", in a string record store. Two records work together. A pointer
 * record, keyed by a digest of the binding fields and the purpose, holds the current id. A key
 * record under "e2ee-pending-key:" plus that id holds a JSON document with the binding, the
 * purpose, the id and the base64 key. create writes and verifies the key record before it moves
 * the pointer, and current follows the pointer and checks that the key can still be read.
 */
package de.brirolio.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

final class E2eePendingKeys {
	/**
	 * Minimal string store. The SecureStore adapter below returns "" for a missing key, which
	 * current reads as no pending key.
	 */
	interface Records {
		String get(String key);

		void put(String key, String value);
	}

	/**
	 * Static, so every instance shares it. create calls current while already holding it, which
	 * Java's reentrant monitors allow.
	 */
	private static final Object LOCK = new Object();

	private final Records records;

	E2eePendingKeys(SecureStore store) {
		this(new Records() {
			public String get(String key) {
				return store.get(key, "");
			}

			public void put(String key, String value) {
				store.put(key, value);
			}
		});
	}

	E2eePendingKeys(Records records) {
		this.records = records;
	}

	/**
	 * Any purpose outside the two names is rejected. The newline-joined fields give each binding
	 * and purpose its own pointer record key.
	 */
	private String pointer(E2eeKeyStore.Binding binding, String purpose) throws IOException {
		if (!Set.of("migration", "rotation").contains(purpose)) {
			throw E2eeJson.invalid();
		}
		return "e2ee-pending:" + E2eeLocalStore.digest((binding.origin() + '\n' + binding.householdId() + '\n' +
				binding.epoch() + '\n' + purpose).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns null when no pointer is stored. Otherwise the Pending constructor checks the id
	 * format, and load throws a Failure if the key record is missing or does not match.
	 */
	Pending current(E2eeKeyStore.Binding binding, String purpose) throws Exception {
		synchronized (LOCK) {
			String id = records.get(pointer(binding, purpose));
			if (id.isEmpty()) {
				return null;
			}
			Pending pending = new Pending(binding, purpose, id);
			// Make sure the stored key is still readable before handing it out.
			byte[] key = pending.load(binding);
			java.util.Arrays.fill(key, (byte) 0);
			return pending;
		}
	}

	/**
	 * With replace false and a readable pending key, that key is returned unchanged. Otherwise a
	 * fresh id and random key are created and the pointer is moved to them.
	 */
	Pending create(E2eeKeyStore.Binding binding, String purpose, boolean replace) throws Exception {
		synchronized (LOCK) {
			Pending existing = replace ? null : current(binding, purpose);
			if (existing != null && !replace) {
				return existing;
			}
			String id = E2eeObjects.id();
			byte[] key = new byte[32];
			Pending pending = null;
			try {
				new SecureRandom().nextBytes(key);
				pending = new Pending(binding, purpose, id);
				// The key record is written and read back before the pointer changes, so a failure
				// here leaves any earlier pointer in place.
				records.put("e2ee-pending-key:" + id, Json.object("v", 1, "origin", binding.origin(),
						"household_id", binding.householdId(), "epoch", binding.epoch(), "purpose", purpose,
						"id", id, "key", E2eeCrypto.b64(key)).toString());
				byte[] loaded = pending.load(binding);
				try {
					// Constant-time comparison of the generated key with the round-tripped copy.
					if (!MessageDigest.isEqual(key, loaded)) {
						throw E2eeJson.invalid();
					}
				} finally {
					java.util.Arrays.fill(loaded, (byte) 0);
				}
				// The pointer is reread after the write, and a different value aborts with an
				// error.
				records.put(pointer(binding, purpose), id);
				if (!id.equals(records.get(pointer(binding, purpose)))) {
					throw E2eeJson.invalid();
				}
				return pending;
			} finally {
				// The generated bytes are zeroed on every path. Callers get only the handle, and
				// they read the key again through load.
				java.util.Arrays.fill(key, (byte) 0);
			}
		}
	}

	/**
	 * Handle to one stored key. load reads the record again on each call rather than caching the
	 * key.
	 */
	final class Pending implements E2eeKeySource {
		final E2eeKeyStore.Binding binding;
		final String purpose;
		final String id;

		Pending(E2eeKeyStore.Binding binding, String purpose, String id) throws IOException {
			// Accepts only ids of exactly 32 lowercase hex characters.
			if (!id.matches("[0-9a-f]{32}")) {
				throw E2eeJson.invalid();
			}
			this.binding = binding;
			this.purpose = purpose;
			this.id = id;
			// Called only to reject an invalid purpose, and its result is discarded.
			pointer(binding, purpose);
		}

		String scope() {
			// Uses the first 16 characters of the id, for example id "0123456789abcdef..." gives
			// "pending-0123456789abcdef".
			return "pending-" + id.substring(0, 16);
		}

		@Override
		public byte[] load(E2eeKeyStore.Binding requested) throws GeneralSecurityException {
			if (!binding.equals(requested)) {
				throw new E2eeKeyStore.Failure(E2eeKeyStore.Code.KEY_CONFLICT);
			}
			try {
				JSONObject value = E2eeJson.object(records.get("e2ee-pending-key:" + id), 4096);
				E2eeLibraryData.exact(value, Set.of("v", "origin", "household_id", "epoch",
						"purpose", "id", "key"));
				// Version must be the Integer 1, and every stored field must equal this handle's
				// binding, purpose and id.
				if (!(value.opt("v") instanceof Integer version) || version != 1 ||
						!binding.origin().equals(E2eeJson.string(value, "origin")) ||
						!binding.householdId().equals(E2eeJson.string(value, "household_id")) ||
						!binding.epoch().equals(E2eeJson.string(value, "epoch")) ||
						!purpose.equals(E2eeJson.string(value, "purpose")) ||
						!id.equals(E2eeJson.string(value, "id"))) {
					throw E2eeJson.invalid();
				}
				// Throws unless the key decodes to exactly 32 bytes.
				return E2eeCrypto.decode(E2eeJson.string(value, "key"), 32, 32);
			} catch (Exception exception) {
				throw new E2eeKeyStore.Failure(E2eeKeyStore.Code.RECOVERY_REQUIRED);
			}
		}
	}
}
