/*
 * Encrypts string settings and byte blobs with an AES-GCM key held in the Android Keystore, always
 * binding the entry name as associated data. Strings are kept in a private SharedPreferences file
 * as "base64 IV:base64 ciphertext". read and write do all string crypto and share a plaintext
 * cache that is only trusted while the stored ciphertext still matches. get and putAll move names
 * starting with "smb:" or "smb-profile:" to HMAC-derived names, migrating legacy entries on
 * access. Routing identity and image cache days keep volatile caches that are rebuilt under the
 * lock.
 */
package de.brirolio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Stores app secrets in private preferences protected by non-exportable Android Keystore keys. */
final class SecureStore {
	private final SharedPreferences prefs;
	private final String alias;
	/**
	 * With access order set to true, iteration starts at the least recently used entry, which is
	 * what remember evicts. Even get reorders entries, so every access goes through methods
	 * holding the instance lock.
	 */
	private final LinkedHashMap<String, Plaintext> plaintext = new LinkedHashMap<>(32, 0.75f, true);

	SecureStore(Context context) {
		prefs = context.getSharedPreferences("private", Context.MODE_PRIVATE);
		alias = context.getPackageName() + ".secrets";
	}

	private record Plaintext(String ciphertext, String value) {
	}

	/**
	 * This is volatile so that imageCacheDays can read it without the lock. ciphertext is the
	 * stored preference string the value was decoded from.
	 */
	private volatile CacheDays cacheDays;

	private record CacheDays(String ciphertext, int value) {
	}

	/**
	 * This is volatile for the lock-free check in routingIdentity. Both cipher fields must match
	 * the current preferences before value is reused.
	 */
	private volatile RoutingCache routingCache;

	private void remember(String name, String ciphertext, String value) {
		// Oversized names or values are still returned by read but are never cached. Once a put
		// takes the size past 64, the oldest entries are dropped.
		if (name.length() > 4096 || value.length() > 8192) return;
		plaintext.put(name, new Plaintext(ciphertext, value));
		while (plaintext.size() > 64) plaintext.remove(plaintext.keySet().iterator().next());
	}

	private record RoutingCache(String householdCipher, String deviceCipher, RoutingIdentity value) {
	}

	record RoutingIdentity(String household, String deviceFingerprint) {
	}

	/**
	 * Holds a ciphertext made by prepareSummary outside the lock, so that applySummary only has to
	 * store it.
	 */
	static final class PreparedSummary {
		private final String name;
		private final String ciphertext;

		private PreparedSummary(String name, String ciphertext) {
			this.name = name;
			this.ciphertext = ciphertext;
		}
	}

	/**
	 * Loads the keystore on each call. On first use it creates a GCM, no-padding AES key under
	 * alias. Encrypt callers never pass an IV, so the cipher picks a fresh one.
	 */
	private SecretKey key() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (!keyStore.containsAlias(alias)) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
			keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			keyGenerator.generateKey();
		}
		return (SecretKey) keyStore.getKey(alias, null);
	}

	/**
	 * Output is the 12-byte IV followed by the ciphertext and a 16-byte tag. For example, a
	 * 100-byte value gives 128 bytes. Because name is associated data, the blob only opens under
	 * the same name.
	 */
	synchronized byte[] sealBlob(String name, byte[] value) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key());
			cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
			byte[] encrypted = cipher.doFinal(value);
			byte[] iv = cipher.getIV();
			// openBlob reads exactly 12 IV bytes at offset 0, so any other IV length would make
			// the blob unreadable.
			if (iv.length != 12) throw new IOException();
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return result;
		} catch (Exception e) {
			throw new IOException("Das Bild konnte nicht geschützt gespeichert werden.", e);
		}
	}

	synchronized byte[] openBlob(String name, byte[] blob) throws IOException {
		try {
			// 28 bytes is the IV plus tag. Anything shorter cannot hold even an empty plaintext.
			if (blob.length < 12 + 16) throw new IOException();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, 12));
			cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
			return cipher.doFinal(blob, 12, blob.length - 12);
		} catch (Exception e) {
			throw new IOException("Das geschützte Bild konnte nicht gelesen werden.", e);
		}
	}

	/**
	 * Names that are not credentials are read directly. Credentials may exist under the raw legacy
	 * name, under the HMAC-derived stable name, or under both.
	 */
	synchronized String get(String name, String fallback) {
		if (!credential(name)) return read(name, fallback);
		String stableName = credentialName(name);
		String legacy = read(name, null);
		String stable = read(stableName, null);
		String value;
		if (legacy != null) {
			if (stable == null) {
				// The copy is read back before the legacy entry is deleted, so a failed write
				// never loses the credential.
				write(Map.of(stableName, legacy));
				if (!legacy.equals(read(stableName, null))) {
					throw new IllegalStateException("NAS-Anmeldung konnte nicht bestätigt werden.");
				}
				value = legacy;
			} else if (stable.equals(legacy)) {
				value = stable;
			} else {
				/* Keep a differing legacy value under a retired name instead of overwriting
				   the stable one. */
				String retiredName = credentialName("retired\n" + name + '\n' + legacy);
				String retired = Json.object("name", name, "value", legacy).toString();
				write(Map.of(retiredName, retired));
				if (!retired.equals(read(retiredName, null))) {
					throw new IllegalStateException("Bisherige NAS-Anmeldung konnte nicht erhalten werden.");
				}
				value = stable;
			}
			// The legacy entry is removed only after the earlier writes were verified. commit
			// blocks until storage reports the result.
			if (!prefs.edit().remove(name).commit()) {
				throw new IllegalStateException("Bisherige NAS-Ablage konnte nicht bereinigt werden.");
			}
		} else {
			value = stable;
		}
		return value != null ? value : fallback;
	}

	/**
	 * This fast path compares only the raw stored strings, so it needs no decryption and no lock.
	 */
	RoutingIdentity routingIdentity() {
		String householdCipher = prefs.getString("household_id", "");
		String deviceCipher = prefs.getString("device_token", "");
		RoutingCache cached = routingCache;
		if (cached != null && householdCipher.equals(cached.householdCipher) && deviceCipher.equals(cached.deviceCipher))
			return cached.value;
		return loadRoutingIdentity();
	}

	private synchronized RoutingIdentity loadRoutingIdentity() {
		// The preferences are sampled before and after decryption. If a concurrent write changed
		// them, the loop retries, at most three times in total.
		for (int attempt = 0; attempt < 3; attempt++) {
			String householdCipher = prefs.getString("household_id", "");
			String deviceCipher = prefs.getString("device_token", "");
			RoutingCache cached = routingCache;
			if (cached != null && householdCipher.equals(cached.householdCipher) && deviceCipher.equals(cached.deviceCipher))
				return cached.value;
			String household = read("household_id", "");
			String token = read("device_token", "");
			String fingerprint;
			try {
				// A missing token gives an empty fingerprint rather than a digest of empty input.
				fingerprint = token.isEmpty() ? "" : E2eeLocalStore.digest(token.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException("Die Gerätebindung konnte nicht geprüft werden.", e);
			}
			// The result is cached only if both ciphertexts were unchanged, so the cache always
			// pairs a value with its source.
			if (householdCipher.equals(prefs.getString("household_id", ""))
					&& deviceCipher.equals(prefs.getString("device_token", ""))) {
				RoutingIdentity value = new RoutingIdentity(household, fingerprint);
				routingCache = new RoutingCache(householdCipher, deviceCipher, value);
				return value;
			}
		}
		throw new IllegalStateException("Die Gerätebindung wurde inzwischen geändert.");
	}

	int imageCacheDays() {
		String cipher = prefs.getString("image_cache_days", "");
		CacheDays cached = cacheDays;
		if (cached != null && cipher.equals(cached.ciphertext)) return cached.value;
		return loadCacheDays();
	}

	private synchronized int loadCacheDays() {
		for (int attempt = 0; attempt < 3; attempt++) {
			String cipher = prefs.getString("image_cache_days", "");
			// If the setting is missing, the default is 90.
			String raw = read("image_cache_days", "90");
			if (!cipher.equals(prefs.getString("image_cache_days", ""))) continue;
			// Only "0" and "30" are honoured. Any other stored text, such as "7", becomes 90.
			int value = raw.equals("0") ? 0 : raw.equals("30") ? 30 : 90;
			cacheDays = new CacheDays(cipher, value);
			return value;
		}
		throw new IllegalStateException("Die Speicherdauer wurde inzwischen geändert.");
	}

	private static boolean credential(String name) {
		return name.startsWith("smb:") || name.startsWith("smb-profile:");
	}

	/**
	 * Derives a stable storage name as "credential:" plus 64 hex characters of HMAC-SHA256 over a
	 * fixed prefix and the legacy name. The 32-byte key is generated once, stored encrypted like
	 * any setting, and read back to confirm.
	 */
	private String credentialName(String legacyName) {
		byte[] key = null;
		try {
			String wrapped = read("credential-name-key:v1", "");
			if (wrapped.isEmpty()) {
				byte[] raw = new byte[32];
				try {
					new SecureRandom().nextBytes(raw);
					wrapped = android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP);
					write(Map.of("credential-name-key:v1", wrapped));
					if (!wrapped.equals(read("credential-name-key:v1", ""))) {
						throw new IllegalStateException("Speicherprüfung fehlgeschlagen.");
					}
				} finally {
					Arrays.fill(raw, (byte) 0);
				}
			}
			key = android.util.Base64.decode(wrapped, android.util.Base64.NO_WRAP);
			// Anything other than a 256-bit key means the stored entry is unusable, so no name is
			// derived.
			if (key.length != 32) throw new IllegalStateException("Ungültiger Einstellungsschlüssel.");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			byte[] digest = mac.doFinal(("Brirolio/credential-name/v1\n" + legacyName)
					.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder("credential:");
			for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("NAS-Einstellungen konnten nicht sicher geöffnet werden.", e);
		} finally {
			if (key != null) Arrays.fill(key, (byte) 0);
		}
	}

	/**
	 * The keys are copied first because get removes and adds preferences while the loop runs.
	 */
	synchronized void migrateCredentialNames() {
		for (String name : new ArrayList<>(prefs.getAll().keySet())) {
			if (credential(name)) get(name, "");
		}
	}

	private String read(String name, String fallback) {
		String cipher = prefs.getString(name, "");
		// An empty stored string counts as absent, and any stale cache entry is dropped.
		if (cipher.isEmpty()) {
			plaintext.remove(name);
			return fallback;
		}
		Plaintext cached = plaintext.get(name);
		if (cached != null && cipher.equals(cached.ciphertext)) return cached.value;
		plaintext.remove(name);
		try {
			// This splits at the first colon into the IV and the ciphertext with its tag.
			// Malformed input fails inside the try and is rethrown.
			String[] parts = cipher.split(":", 2);
			Cipher decrypt = Cipher.getInstance("AES/GCM/NoPadding");
			decrypt.init(Cipher.DECRYPT_MODE, key(),
					new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
			decrypt.updateAAD(name.getBytes(StandardCharsets.UTF_8));
			String plain = new String(decrypt.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
					StandardCharsets.UTF_8);
			// The plaintext is cached only if no write replaced the entry during decryption.
			if (cipher.equals(prefs.getString(name, ""))) remember(name, cipher, plain);
			return plain;
		} catch (Exception e) {
			throw new IllegalStateException("Gerätespeicher konnte nicht entschlüsselt werden. Bitte App-Daten zurücksetzen und neu aktivieren.", e);
		}
	}

	synchronized void put(String name, String value) {
		putAll(Map.of(name, value));
	}

	/**
	 * Only names starting with "library:" are accepted. The key is fetched under the lock, but
	 * encryption runs outside it. The result uses the same format as write, so read can decrypt
	 * it.
	 */
	PreparedSummary prepareSummary(String name, String plaintext) throws Exception {
		if (!name.startsWith("library:") || name.length() > 4096)
			throw new IllegalArgumentException("Invalid summary key");
		SecretKey secretKey;
		synchronized (this) {
			secretKey = key();
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
		byte[] bytes = plaintext.getBytes(StandardCharsets.UTF_8);
		try {
			return new PreparedSummary(name, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ':'
					+ Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP));
		} finally {
			Arrays.fill(bytes, (byte) 0);
		}
	}

	synchronized void applySummary(PreparedSummary summary) {
		plaintext.remove(summary.name);
		// apply writes asynchronously. Removing the cache entry first stops read from returning
		// the previous plaintext.
		prefs.edit().putString(summary.name, summary.ciphertext).apply();
	}

	/**
	 * This runs without the lock. It is true only while the stored string is exactly this prepared
	 * ciphertext, and becomes false after any later write to the name.
	 */
	boolean containsSummary(PreparedSummary summary) {
		return summary.ciphertext.equals(prefs.getString(summary.name, ""));
	}

	synchronized void putAll(Map<String, String> values) {
		Map<String, String> stored = new LinkedHashMap<>();
		for (Map.Entry<String, String> value : values.entrySet()) {
			String name = value.getKey();
			// Migration runs first so that a legacy value cannot linger beside the new stable
			// entry.
			if (credential(name)) {
				get(name, "");
				name = credentialName(name);
			}
			stored.put(name, value.getValue());
		}
		// A single write means all entries land in one commit.
		write(stored);
	}

	private void write(Map<String, String> values) {
		try {
			SharedPreferences.Editor edit = prefs.edit();
			boolean changed = false;
			for (Map.Entry<String, String> value : values.entrySet()) {
				String name = value.getKey();
				String plain = value.getValue();
				Plaintext cached = plaintext.get(name);
				// If the plaintext and the stored ciphertext are both unchanged, the entry is
				// skipped. This avoids a new IV and a needless commit.
				if (cached != null && plain.equals(cached.value)
						&& cached.ciphertext.equals(prefs.getString(name, "")))
					continue;
				plaintext.remove(name);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key());
				cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
				// Each entry gets a fresh IV from the cipher. The cache is not filled here, so the
				// next read decrypts once.
				edit.putString(name, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ':'
						+ Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)),
						Base64.NO_WRAP));
				changed = true;
			}
			// A failed commit is caught just below and rethrown with the general message, the
			// original exception becoming its cause.
			if (changed && !edit.commit()) throw new IllegalStateException("Speicher voll.");
		} catch (Exception e) {
			throw new IllegalStateException("Einstellungen konnten nicht sicher gespeichert werden.", e);
		}
	}
}
