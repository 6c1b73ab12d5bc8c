/*
 * Stores per-profile PIN failure counts and next-attempt times for one household in an
 * E2eeLocalStore. The store's control object must hold only an "attempts" map, and its record map
 * must be empty. load and save both check the household and profile id, then reread the whole map.
 * save writes the full map back. A static lock shared by all instances serialises these
 * read-modify-write steps.
 */
package de.brirolio.app;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class E2eePinAttempts implements E2eeProfiles.AttemptStore {
	private static final Object LOCK = new Object();

	private final E2eeLocalStore store;
	private final String household;

	E2eePinAttempts(E2eeLocalStore store, String household) {
		this.store = store;
		this.household = household;
	}

	/**
	 * A store with no saved state yields an empty map. Records or extra control keys are rejected.
	 * Security and JSON errors become an IOException with a user-facing message.
	 */
	private JSONObject read() throws IOException {
		try {
			E2eeLocalStore.State state = store.load();
			if (state == null) {
				return new JSONObject();
			}
			if (!state.records().isEmpty()) {
				throw E2eeJson.invalid();
			}
			JSONObject control = state.control();
			E2eeLibraryData.exact(control, Set.of("attempts"));
			return control.getJSONObject("attempts");
		} catch (GeneralSecurityException | JSONException exception) {
			throw new IOException("Die PIN-Prüfung konnte nicht sicher vorbereitet werden.");
		}
	}

	/**
	 * Rejects requests for any household other than the one this instance was built for, and
	 * profile ids that E2eeLibraryData does not accept.
	 */
	private void check(String requestedHousehold, String profileId) throws IOException {
		if (!household.equals(requestedHousehold) || !E2eeLibraryData.profileId(profileId)) {
			throw E2eeJson.invalid();
		}
	}

	@Override
	public E2eeProfiles.Attempts load(String requestedHousehold, String profileId) throws IOException {
		synchronized (LOCK) {
			check(requestedHousehold, profileId);
			JSONObject attempts = read();
			if (!attempts.has(profileId)) {
				// A profile without an entry has no failures and no wait time.
				return new E2eeProfiles.Attempts(0, 0);
			}
			try {
				JSONObject entry = attempts.getJSONObject(profileId);
				E2eeLibraryData.exact(entry, Set.of("failures", "next_ms"));
				Object failures = entry.opt("failures");
				// The count must be a JSON Integer from 0 to 1,000,000, the same bounds that save
				// enforces.
				if (!(failures instanceof Integer count) || count < 0 || count > 1_000_000) {
					throw E2eeJson.invalid();
				}
				// next_ms is kept as a decimal string and must pass the counter check before it is
				// parsed to a long.
				String next = E2eeJson.string(entry, "next_ms");
				if (!E2eeLibraryData.counter(next, true)) {
					throw E2eeJson.invalid();
				}
				return new E2eeProfiles.Attempts(count, Long.parseLong(next));
			} catch (JSONException exception) {
				throw E2eeJson.invalid();
			}
		}
	}

	@Override
	public void save(String requestedHousehold, String profileId, E2eeProfiles.Attempts value)
			throws IOException {
		synchronized (LOCK) {
			check(requestedHousehold, profileId);
			// Same bounds as load, so anything saved can be loaded again.
			if (value.failures() < 0 || value.failures() > 1_000_000 || value.next() < 0) {
				throw E2eeJson.invalid();
			}
			JSONObject attempts = read();
			try {
				// A reset removes the entry, dropping next as well. A later load then returns (0,
				// 0).
				if (value.failures() == 0) {
					attempts.remove(profileId);
				} else {
					attempts.put(profileId, Json.object("failures", value.failures(), "next_ms",
							Long.toString(value.next())));
				}
				// The full map is rewritten with no records, which matches what read requires.
				store.save(Json.object("attempts", attempts), Collections.emptyMap());
			} catch (GeneralSecurityException | JSONException exception) {
				throw new IOException("Die PIN-Prüfung konnte nicht sicher gespeichert werden.");
			}
		}
	}
}
