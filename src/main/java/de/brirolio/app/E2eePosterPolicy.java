/*
 * Checks cover timestamps given as decimal-second strings. Expiry must be exactly 90 days after
 * the fetch, the fetch may not lie more than 300 seconds in the future, and the expiry must still
 * be ahead of now.
 */
package de.brirolio.app;

import java.io.IOException;

import org.json.JSONObject;

final class E2eePosterPolicy {
	static final long LIFETIME_SECONDS = 90L * 24L * 60L * 60L;

	private E2eePosterPolicy() {
	}

	static long seconds(JSONObject object, String name) throws IOException {
		String value = E2eeJson.string(object, name);
		// Accepts 1 to 12 digits with no leading zero, so zero and negative values fail.
		if (!value.matches("[1-9][0-9]{0,11}")) {
			throw E2eeJson.invalid();
		}
		return Long.parseLong(value);
	}

	static void validate(JSONObject object, long nowMilliseconds) throws IOException {
		long fetched = seconds(object, "fetched_at");
		long expires = seconds(object, "expires_at");
		long now = nowMilliseconds / 1000;
		// Example: fetched 1,000,000 requires expires 8,776,000. At now = 8,776,000 it fails,
		// because expires <= now.
		if (expires != fetched + LIFETIME_SECONDS || fetched > now + 300 || expires <= now) {
			throw new IOException("Das Cover muss neu geladen werden.");
		}
	}
}
