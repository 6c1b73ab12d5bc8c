/*
 * Lists household profiles, checks PINs with a growing lockout, issues random session tokens and
 * decides which library items a signed-in profile may see. Each session holds a profile id and a
 * security binding. The binding is a SHA-256 digest over the household and the profile's PIN and
 * role columns, and require recomputes it on every call, so any change to those columns ends the
 * session. Library data is fetched from the supplier on each call, and a null result is a denial.
 * Changes to the session map run inside a change from the optional E2eeSummaryReads hook, and the
 * instance methods that touch sessions or attempts are synchronized.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class E2eeProfiles {
	interface AttemptStore {
		Attempts load(String household, String profileId) throws IOException;
		void save(String household, String profileId, Attempts value) throws IOException;
	}
	/**
	 * Stored throttle state per profile: the count of consecutive failed PINs and the
	 * epoch-millisecond time before which no PIN is checked.
	 */
	record Attempts(int failures, long next) {}

	private final Supplier<E2eeLibraryData> source;
	private final AttemptStore attempts;
	/**
	 * Token to session; a successful login clears this map first, so right after a login only its
	 * new token is held.
	 */
	private final Map<String, Session> sessions = new HashMap<>();
	private E2eeSummaryReads<?> summaryReads;

	E2eeProfiles(Supplier<E2eeLibraryData> source, AttemptStore attempts) {
		this.source = source;
		this.attempts = Objects.requireNonNull(attempts);
	}

	void summaryReads(E2eeSummaryReads<?> reads) { summaryReads = reads; }
	/**
	 * Without a registered hook a no-op change from unchanged() is used, so the try-with-resources
	 * wrappers below work either way.
	 */
	private E2eeSummaryReads.Change summaryChange() {
		return summaryReads == null ? E2eeSummaryReads.unchanged() : summaryReads.change();
	}
	/**
	 * Each map mutation runs inside a summary change that is closed afterwards, also when the
	 * mutation throws.
	 */
	private void clearSessions() { try (var ignored = summaryChange()) { sessions.clear(); } }
	private void removeSession(String token) { try (var ignored = summaryChange()) { sessions.remove(token); } }
	private void putSession(String token, Session session) { try (var ignored = summaryChange()) { sessions.put(token, session); } }

	private E2eeLibraryData data() throws IOException {
		var data = source.get();
		if (data == null) throw denied();
		return data;
	}
	private E2eeLibraryData.Row profile(E2eeLibraryData data, String id) throws IOException {
		var row = data.find("profiles", List.of(data.household, id));
		if (row == null) throw denied();
		return row;
	}

	synchronized JSONArray list() throws IOException {
		var data = data();
		var rows = data.rows("profiles");
		// Timestamps are compared as BigDecimal so numeric strings sort by value, e.g. "9" before
		// "10", not as text.
		rows.sort(Comparator.comparing(row -> new BigDecimal(row.get("created_at"))));
		var result = new JSONArray();
		for (var row : rows) result.put(publicProfile(data, row));
		return result;
	}

	synchronized JSONObject login(String id, String pin) throws IOException {
		var data = data();
		if (!E2eeLibraryData.profileId(id)) throw denied();
		var profile = profile(data, id);
		// The binding is taken before the PIN check and compared again after a fresh read, so the
		// session is bound only to values that held throughout the login.
		var binding = security(data, profile);
		var attempts = this.attempts.load(data.household, id);
		long current = System.currentTimeMillis();
		// During the lockout even a correct PIN is not checked.
		if (current < attempts.next()) throw new IOException("Bitte warte kurz und versuche die PIN erneut.");
		if (!verifyPin(profile, pin)) {
			int failures = Math.min(1_000_000, attempts.failures() + 1);
			// Failures one and two give no wait; from the third the wait doubles: 3 gives 1 s, 4
			// gives 2 s, 5 gives 4 s, 7 gives 16 s, 8 and later stay at 30 s. The shift is capped
			// at 5 and failures at a million, so neither overflows.
			long next = failures < 3 ? 0L : current + 1000L * Math.min(30L, 1L << Math.min(5, failures - 3));
			this.attempts.save(data.household, id, new Attempts(failures, next));
			throw new IOException("PIN falsch.");
		}
		// If the profile's PIN or role columns changed since the first read, the binding differs
		// and the login is denied.
		var freshData = data();
		var freshProfile = profile(freshData, id);
		if (!binding.equals(security(freshData, freshProfile))) throw denied();
		this.attempts.save(freshData.household, id, new Attempts(0, 0L));
		var bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		// 32 random bytes, base64-encoded behind a fixed prefix; the raw bytes are zeroed once the
		// token string exists.
		String token = "ck-local-" + E2eeCrypto.b64(bytes);
		Arrays.fill(bytes, (byte) 0);
		// A new login ends every other session, including those of other profiles.
		clearSessions();
		putSession(token, new Session(id, binding));
		return Json.object("ok", true, "token", token, "profile", publicProfile(freshData, freshProfile));
	}

	synchronized E2eeLibraryData.Row require(String token, boolean admin) throws IOException {
		var session = sessions.get(token);
		if (session == null) throw denied();
		var data = data();
		var profile = profile(data, session.profileId());
		// A stale session is removed so later calls with this token fail at the map lookup.
		if (!security(data, profile).equals(session.securityBinding())) {
			removeSession(token);
			throw denied();
		}
		// Admin routes need is_admin and not is_child; a child flagged as admin is refused.
		if (admin && (!flag(profile.get("is_admin")) || flag(profile.get("is_child")))) {
			throw new IOException("Nur für Administratoren.");
		}
		return profile;
	}

	synchronized void logout(String token) { removeSession(token); }
	synchronized void clear() { clearSessions(); }

	/**
	 * Lets a session survive an edit of its own profile: the old row must be the session's profile
	 * and still match its binding. A null updated row drops the session; otherwise the session is
	 * rebound to the updated row's id and binding.
	 */
	synchronized void adoptOwnChange(String token, E2eeLibraryData.Row oldProfile, E2eeLibraryData.Row updated) throws IOException {
		var session = sessions.get(token);
		if (session == null || !session.profileId().equals(oldProfile.get("id"))) throw denied();
		if (updated == null) { removeSession(token); return; }
		var data = data();
		if (!session.securityBinding().equals(security(data, oldProfile))) throw denied();
		putSession(token, new Session(updated.get("id"), security(data, updated)));
	}

	synchronized boolean visible(String token, E2eeLibraryData.Row item) throws IOException {
		return permitted(data(), require(token, false), item);
	}

	/// Adult admins see every item of the household; everyone else only matched
	/// items, and children additionally need an explicit grant or a fitting age rating.
	static boolean permitted(E2eeLibraryData data, E2eeLibraryData.Row viewer,
			E2eeLibraryData.Row item) throws IOException {
		if (!data.household.equals(item.get("household_id"))) return false;
		boolean childViewer = flag(viewer.get("is_child"));
		if (flag(viewer.get("is_admin")) && !childViewer) return true;
		if (!flag(item.get("matched"))) return false;
		if (!childViewer) return true;
		var override = data.find("item_access",
				List.of(data.household, viewer.get("id"), item.get("id")));
		if (override != null && flag(override.get("allowed"))) return true;
		var mode = viewer.get("child_access_mode");
		// Both manual mode and any unknown mode deny without an explicit grant.
		if ("manual".equals(mode)) return false;
		if (!"fsk".equals(mode)) return false;
		var metadata = E2eeJson.object(item.get("metadata"), 67_108_864);
		// Items with a catalog_ref ignore their own age_rating; a private override rating replaces
		// either.
		Object rating = metadata.has("catalog_ref") ? null : metadata.opt("age_rating");
		var privateOverrides = metadata.optJSONObject("private_overrides");
		if (privateOverrides != null && privateOverrides.has("age_rating"))
			rating = privateOverrides.opt("age_rating");
		// Numbers count only when whole, so 12.0 gives 12 while 12.5 counts as unrated; strings go
		// through age.
		Integer itemRating = rating instanceof Number number
				&& number.doubleValue() == number.intValue() ? Integer.valueOf(number.intValue())
				: rating instanceof String text ? age(text) : null;
		Integer childRating = age(viewer.get("age_limit"));
		// Unrated items and children without an age limit stay hidden; with limit 16, rating 12 is
		// visible and 18 is not.
		return itemRating != null && itemRating >= 0 && itemRating <= 99 && childRating != null
				&& itemRating <= childRating;
	}

	/**
	 * Missing and forbidden items give the same message.
	 */
	synchronized E2eeLibraryData.Row visibleItem(String token, String id) throws IOException {
		var data = data();
		var item = data.find("items", List.of(data.household, id));
		if (item != null && visible(token, item)) return item;
		throw new IOException("Dieser Titel ist für dein Profil nicht freigegeben.");
	}
	/**
	 * Only the exact string "1" is true; null, "0" and "true" are false.
	 */
	static boolean flag(String value) { return "1".equals(value); }

	/// Only one- or two-digit strings are ages; anything else counts as unrated.
	private static Integer age(String value) {
		return value != null && value.matches("[0-9]{1,2}") ? Integer.parseInt(value) : null;
	}

	/**
	 * Builds the client view of a profile: salt and hash are left out and only has_pin is
	 * reported, and is_admin is false for children.
	 */
	static JSONObject publicProfile(E2eeLibraryData data, E2eeLibraryData.Row row) throws IOException {
		boolean child = flag(row.get("is_child"));
		boolean hasPin = row.get("pin_hash") != null && !row.get("pin_hash").isEmpty();
		var object = Json.object(
				"id", row.get("id"), "name", row.get("name"), "avatar", row.get("avatar"),
				"avatar_image", row.get("avatar_image") != null && !row.get("avatar_image").isEmpty()
						? (E2eeProfileImages.reference(row.get("avatar_image")) ? row.get("avatar_image")
								: "/media/profiles/" + row.get("avatar_image")) : JSONObject.NULL,
				"has_pin", hasPin, "pin_required", hasPin, "is_admin", flag(row.get("is_admin")) && !child, "is_child", child,
				"age_limit", age(row.get("age_limit")) == null ? JSONObject.NULL : age(row.get("age_limit")),
				"window_mode", row.get("window_mode"), "player_mode", row.get("player_mode"),
				"child_access_mode", row.get("child_access_mode"),
				"autoplay_episodes", flag(row.get("autoplay_episodes")),
				"audio_language", row.get("audio_language"),
				"subtitle_preference", row.get("subtitle_preference"));
		var homePreferences = HomePreferences.defaults();
		var preferenceRow = data.find("settings",
				List.of(data.household, "home_preferences:" + row.get("id")));
		// Stored preferences that fail validation fall back to the defaults.
		if (preferenceRow != null) {
			try {
				homePreferences = HomePreferences.validate(
						E2eeJson.object(preferenceRow.get("setting_value"), 65_536));
			} catch (IOException ignored) {}
		}
		try { object.put("home_preferences", homePreferences); }
		catch (JSONException caught) { throw E2eeJson.invalid(); }
		return object;
	}

	/**
	 * Column order is fixed and the JSON is canonical, so equal values always give the same
	 * digest; null columns become JSON null, so a null value and an empty string differ.
	 */
	private static String security(E2eeLibraryData data, E2eeLibraryData.Row profile) throws IOException {
		var material = new JSONArray().put(data.household);
		for (String column : new String[] {
				"id", "pin_salt", "pin_hash", "is_admin", "is_child", "age_limit", "child_access_mode"
		}) material.put(profile.get(column) == null ? JSONObject.NULL : profile.get(column));
		try {
			return E2eeCrypto.b64(MessageDigest.getInstance("SHA-256")
					.digest(E2eeJson.canonical(material).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException caught) { throw denied(); }
	}
	/**
	 * Returns true when no hash is stored. A PIN that is not 4 to 12 digits fails before hashing;
	 * malformed stored salt or hash raise an error instead.
	 */
	private static boolean verifyPin(E2eeLibraryData.Row profile, String pin) throws IOException {
		String expectedHex = profile.get("pin_hash");
		String saltHex = profile.get("pin_salt");
		if (expectedHex == null || expectedHex.isEmpty())
			return true; // a profile without a stored PIN needs none
		if (pin == null || !pin.matches("[0-9]{4,12}")) return false;
		if (saltHex == null || !saltHex.matches("[0-9a-f]{32}") || !expectedHex.matches("[0-9a-f]{64}"))
			throw new IOException("Die gespeicherte PIN konnte nicht geprüft werden.");
		var expected = hex(expectedHex);
		var spec = new PBEKeySpec(pin.toCharArray(), hex(saltHex), 240_000, 256);
		byte[] actual = null;
		try {
			actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			// Constant-time comparison of the stored and derived 32-byte values.
			return MessageDigest.isEqual(expected, actual);
		} catch (GeneralSecurityException caught) {
			throw new IOException("Die PIN konnte auf diesem Gerät nicht geprüft werden.");
		} finally {
			spec.clearPassword();
			Arrays.fill(expected, (byte) 0);
			if (actual != null) Arrays.fill(actual, (byte) 0);
		}
	}

	/// PIN policy: four to twelve digits, stored only as a salted PBKDF2 hash.
	static JSONObject pinValues(String pin) throws IOException {
		// An empty or null PIN clears both columns, which removes the PIN.
		if (pin == null || pin.isEmpty())
			return Json.object("pin_salt", JSONObject.NULL, "pin_hash", JSONObject.NULL);
		if (!pin.matches("[0-9]{4,12}")) throw new IOException("Die PIN muss aus 4 bis 12 Ziffern bestehen.");
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		var spec = new PBEKeySpec(pin.toCharArray(), salt, 240_000, 256);
		byte[] derived = null;
		try {
			derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			// Salt and hash are copied into hex strings before the finally block zeroes the
			// arrays.
			return Json.object("pin_salt", hex(salt), "pin_hash", hex(derived));
		} catch (GeneralSecurityException caught) {
			throw new IOException("Die PIN konnte nicht sicher gespeichert werden.");
		} finally {
			spec.clearPassword();
			Arrays.fill(salt, (byte) 0);
			if (derived != null) Arrays.fill(derived, (byte) 0);
		}
	}

	/**
	 * Expects an even-length hex string; callers validate the format first.
	 */
	private static byte[] hex(String value) {
		byte[] result = new byte[value.length() / 2];
		for (int index = 0; index < result.length; index++)
			result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
		return result;
	}
	private static String hex(byte[] value) {
		var builder = new StringBuilder();
		// Masking with 255 keeps negative bytes from printing as sign-extended values.
		for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
		return builder.toString();
	}
	private static IOException denied() { return new Denied(); }
	record Session(String profileId, String securityBinding) {}
	/**
	 * Its own type lets callers tell a request to sign in again apart from other I/O failures.
	 */
	static final class Denied extends IOException {
		Denied() { super("Bitte dein Profil erneut anmelden."); }
	}
}
