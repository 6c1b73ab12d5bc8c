/*
 * Uploads, fetches and deletes profile images over HTTP under BASE. Uploads are tracked in a
 * registry keyed by a digest of each data URL, holding an operation id and a stored flag. put
 * reuses the registry id for a repeated data URL, so a retried upload sends the same operation_id,
 * and the server must echo it as asset_id. reconcile deletes stored assets whose URL is not in the
 * retained set and then drops their entries. The registry can live in memory or in an
 * E2eeLocalStore.
 */
package de.brirolio.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class E2eeProfileImages {
	interface State {
		JSONObject read() throws Exception;

		void write(JSONObject value) throws Exception;
	}

	interface Secret {
		String current() throws Exception;
	}

	interface Store {
		String put(String dataUrl) throws Exception;

		byte[] get(String url) throws Exception;

		default void reconcile(Set<String> retained) throws Exception {
		}
	}

	static final String BASE = "/api/profile-images/v1/";

	/**
	 * Reads and writes round-trip through a string, so callers never share the held object.
	 */
	static State memory() {
		return new State() {
			private JSONObject value = new JSONObject();

			@Override
			public JSONObject read() throws Exception {
				return new JSONObject(value.toString());
			}

			@Override
			public void write(JSONObject next) throws Exception {
				value = new JSONObject(next.toString());
			}
		};
	}

	/**
	 * Keeps the registry as the control object of the local store and requires the record map to
	 * be empty. Record bytes are zeroed even when the check throws.
	 */
	static State persistent(E2eeLocalStore store) {
		return new State() {
			@Override
			public JSONObject read() throws Exception {
				E2eeLocalStore.State state = store.load();
				if (state == null) {
					return new JSONObject();
				}
				try {
					if (!state.records().isEmpty()) {
						throw E2eeJson.invalid();
					}
					return state.control();
				} finally {
					for (byte[] value : state.records().values()) {
						Arrays.fill(value, (byte) 0);
					}
				}
			}

			@Override
			public void write(JSONObject next) throws Exception {
				store.save(next, Collections.emptyMap());
			}
		};
	}

	static boolean reference(String value) {
		// Accepts only BASE followed by a 32-character hex id.
		return value != null && value.matches(BASE + "[0-9a-f]{32}");
	}

	static Store unavailable() {
		return new Store() {
			@Override
			public String put(String value) throws IOException {
				throw new IOException("Profilbilder sind momentan nicht verfügbar.");
			}

			@Override
			public byte[] get(String url) throws IOException {
				throw new IOException("Profilbild nicht verfügbar.");
			}
		};
	}

	static Store transport(E2eeWire.Connections transports, Secret secrets) {
		// The registry lasts only as long as the returned store.
		return transport(transports, secrets, memory());
	}

	static Store transport(E2eeWire.Connections transports, Secret secrets, State state) {
		return new Store() {
			// Every key must be a 64-hex digest whose entry has exactly "id" (32 hex) and a
			// Boolean "stored"; otherwise it throws.
			private JSONObject registry() throws Exception {
				JSONObject value = state.read();
				Iterator<String> keys = value.keys();
				while (keys.hasNext()) {
					String digest = keys.next();
					if (!digest.matches("[0-9a-f]{64}")) {
						throw E2eeJson.invalid();
					}
					JSONObject entry = value.getJSONObject(digest);
					E2eeLibraryData.exact(entry, Set.of("id", "stored"));
					if (!entry.getString("id").matches("[0-9a-f]{32}") ||
							!(entry.opt("stored") instanceof Boolean)) {
						throw E2eeJson.invalid();
					}
				}
				return value;
			}

			@Override
			public synchronized String put(String dataUrl) throws Exception {
				// Caps the data URL at 7 MiB of characters before hashing.
				if (dataUrl == null || dataUrl.length() > 7 * 1024 * 1024) {
					throw E2eeJson.invalid();
				}
				String digest;
				byte[] encoded = dataUrl.getBytes(StandardCharsets.UTF_8);
				try {
					digest = E2eeLocalStore.digest(encoded);
				} finally {
					Arrays.fill(encoded, (byte) 0);
				}
				JSONObject registry = registry();
				JSONObject entry = registry.optJSONObject(digest);
				// The new entry is saved with stored false before any network call, so a retry
				// after a failed upload reuses this id.
				if (entry == null) {
					entry = Json.object("id", E2eeObjects.id(), "stored", false);
					registry.put(digest, entry);
					state.write(registry);
				}
				String operation = entry.getString("id");
				byte[] body = E2eeJson.canonical(Json.object("operation_id", operation,
						"data_url", dataUrl)).getBytes(StandardCharsets.UTF_8);
				String url;
				HttpURLConnection connection = transports.open(BASE + "put", "POST", "");
				try {
					E2eeCancellation.opened(connection);
					configure(connection);
					authorize(connection, secrets);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					connection.setDoOutput(true);
					try (OutputStream output = connection.getOutputStream()) {
						output.write(body);
					}
					if (connection.getResponseCode() != 200) {
						throw new IOException("Das Profilbild konnte nicht gespeichert werden.");
					}
					JSONObject response;
					try (InputStream input = connection.getInputStream()) {
						response = E2eeJson.object(ApiClient.readBytes(input, 8 * 1024), 8 * 1024);
					}
					E2eeLibraryData.exact(response, Set.of("ok", "asset_id", "url", "sha256",
							"mime", "bytes", "width", "height"));
					String asset = E2eeJson.string(response, "asset_id");
					url = E2eeJson.string(response, "url");
					String bytes = E2eeJson.string(response, "bytes");
					// Accepts only a 512x512 WebP of at most 5,242,880 bytes whose url equals BASE
					// plus the echoed operation id.
					if (!Boolean.TRUE.equals(response.opt("ok")) || !operation.equals(asset) ||
							!reference(url) || !url.equals(BASE + asset) || !E2eeJson.string(response, "sha256")
							.matches("[0-9a-f]{64}") || !"image/webp".equals(response.opt("mime")) ||
							!bytes.matches("[1-9][0-9]{0,7}") ||
							Long.parseLong(bytes) > 5242880L ||
							!Integer.valueOf(512).equals(response.opt("width")) ||
							!Integer.valueOf(512).equals(response.opt("height"))) {
						throw E2eeJson.invalid();
					}
					// The entry is marked stored only after the response passes every check, and
					// only stored entries are ever deleted later.
					entry.put("stored", true);
					state.write(registry);
				} finally {
					// The request body is zeroed and the connection released on every path.
					java.util.Arrays.fill(body, (byte) 0);
					E2eeCancellation.closed(connection);
					connection.disconnect();
				}
				return url;
			}

			@Override
			public byte[] get(String url) throws Exception {
				if (!reference(url)) {
					throw E2eeJson.invalid();
				}
				HttpURLConnection connection = transports.open(url, "GET", "");
				try {
					E2eeCancellation.opened(connection);
					configure(connection);
					if (connection.getResponseCode() != 200) {
						throw new IOException("Profilbild nicht verfügbar.");
					}
					try (InputStream input = connection.getInputStream()) {
						return ApiClient.readBytes(input, 5242880);
					}
				} finally {
					E2eeCancellation.closed(connection);
					connection.disconnect();
				}
			}

			@Override
			public synchronized void reconcile(Set<String> retained) throws Exception {
				JSONObject registry = registry();
				List<String> digests = new java.util.ArrayList<>();
				registry.keys().forEachRemaining(digests::add);
				for (String digest : digests) {
					JSONObject entry = registry.getJSONObject(digest);
					String url = BASE + entry.getString("id");
					// Unconfirmed uploads and URLs still in use stay in the registry.
					if (!entry.getBoolean("stored") || retained.contains(url)) {
						continue;
					}
					HttpURLConnection connection = transports.open(url, "DELETE", "");
					try {
						E2eeCancellation.opened(connection);
						configure(connection);
						authorize(connection, secrets);
						if (connection.getResponseCode() != 200) {
							throw new IOException("Das bisherige Profilbild konnte noch nicht entfernt werden.");
						}
						try (InputStream input = connection.getInputStream()) {
							JSONObject response = E2eeJson.object(ApiClient.readBytes(input, 8 * 1024), 8 * 1024);
							E2eeLibraryData.exact(response, Set.of("ok"));
							if (!Boolean.TRUE.equals(response.opt("ok"))) {
								throw E2eeJson.invalid();
							}
						}
						// An entry is removed only after the server answers exactly {"ok": true},
						// so a failed delete is retried on the next call.
						registry.remove(digest);
						state.write(registry);
					} finally {
						E2eeCancellation.closed(connection);
						connection.disconnect();
					}
				}
			}
		};
	}

	/**
	 * The secret must decode to exactly 32 bytes. The decoded copy is zeroed, and the header
	 * carries the encoded form.
	 */
	private static void authorize(HttpURLConnection connection, Secret secrets) throws Exception {
		String header = secrets.current();
		// The header must decode to a 32-byte token before it is sent.
		Arrays.fill(E2eeCrypto.decode(header, 32, 32), (byte) 0);
		connection.setRequestProperty("X-E2EE-Authorization", header);
	}

	/**
	 * Disables caching and redirects, allows 15 s to connect and 30 s to read.
	 */
	private static void configure(HttpURLConnection connection) {
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15_000);
		connection.setReadTimeout(30_000);
		connection.setRequestProperty("Cache-Control", "no-store");
	}

	private E2eeProfileImages() {
	}
}
