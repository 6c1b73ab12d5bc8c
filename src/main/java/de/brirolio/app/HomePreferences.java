/*
 * Keeps a home-screen row layout for each household and profile: a local override in app.store, a
 * cached server copy, and the copy in the active profile data. validate normalises every layout
 * before it is stored or returned, context derives the storage key from household and profile, and
 * state merges the sources. Server writes and downloads check the profile under app.householdLock
 * and release the lock for the network call. They then recheck generation, context and the local
 * value before storing the result.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomePreferences {
	static final List<String> IDS = List.of("movie_suggestions", "series_suggestions", "new",
			"recent", "continue");

	static JSONObject defaults() {
		JSONArray rows = new JSONArray();
		for (String id : IDS)
			rows.put(Json.object("id", id, "visible", true, "auto_scroll", id.equals("movie_suggestions")));
		return Json.object("version", 1, "rows", rows);
	}

	/**
	 * Accepts only version 1 and exactly the five ids, each once, in any order, and only the first
	 * three ids may auto-scroll. The result is rebuilt from id, visible and auto_scroll alone, so
	 * any other keys are dropped.
	 */
	static JSONObject validate(JSONObject preferences) throws IOException {
		if (preferences == null || !(preferences.opt("version") instanceof Number)
				|| preferences.optDouble("version") != 1.0)
			throw new IOException("Ungültige Startseiten-Einstellungen.");
		JSONArray rows = preferences.optJSONArray("rows"), result = new JSONArray();
		Set<String> seen = new HashSet<>();
		if (rows == null || rows.length() != IDS.size())
			throw new IOException("Die Startseite benötigt genau fünf Zeilen.");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			// A missing or non-object row maps to an empty id, which fails the IDS check below.
			String id = row == null ? "" : row.optString("id");
			if (!IDS.contains(id) || !seen.add(id) || !(row.opt("visible") instanceof Boolean)
					|| !(row.opt("auto_scroll") instanceof Boolean)
					|| IDS.indexOf(id) >= 3 && row.optBoolean("auto_scroll"))
				throw new IOException("Ungültige Startseiten-Zeile.");
			result.put(Json.object("id", id, "visible", row.optBoolean("visible"),
					"auto_scroll", row.optBoolean("auto_scroll")));
		}
		return Json.object("version", 1, "rows", result);
	}

	static JSONObject optional(JSONObject preferences) {
		try {
			return validate(preferences);
		} catch (IOException ignored) {
			return null;
		}
	}

	/**
	 * Fails unless the token is the active one and belongs to the active profile, and no household
	 * change is running. The digest of household and profile keeps the settings of each pair
	 * apart.
	 */
	static String context(BrirolioApp app, String token) throws IOException {
		String profile = app.activeProfile;
		if (app.householdChanging || profile.isEmpty() || token.isEmpty() || !token.equals(app.activeToken)
				|| !token.equals(app.authenticatedProfiles.get(profile)))
			throw new IOException("Bitte dein Profil erneut anmelden.");
		String household = app.store.get("household_id", "");
		if (household.isEmpty()) throw new IOException("Bitte den Haushalt erneut aktivieren.");
		return OfflineMedia.digest("https://www.media-app.example\n" + household + "\n" + profile);
	}

	static String key(String context) {
		return "home-preferences:" + context;
	}

	static JSONObject state(BrirolioApp app, String token) throws IOException {
		synchronized (app.householdLock) {
			String context = context(app, token);
			// An absent key parses as an empty object, which validation rejects, so local becomes
			// null.
			JSONObject local = optional(Json.parse(app.store.get(key(context), "{}")));
			// The server layout is taken from the profile data first, then from the cached copy,
			// and otherwise from the defaults.
			JSONObject server = optional(app.activeProfileData.optJSONObject("home_preferences"));
			if (server == null) server = optional(Json.parse(app.store.get(key(context) + ":server", "{}")));
			return Json.object("ok", true, "context", context,
					"local_override", local == null ? JSONObject.NULL : local,
					"server_preferences", server == null ? defaults() : server);
		}
	}

	static JSONObject saveLocal(BrirolioApp app, String token, JSONObject request) throws IOException {
		if (request.optString("action").equals("use_server"))
			return server(app, token, request, true);
		JSONObject preferences = validate(request.optJSONObject("home_preferences"));
		synchronized (app.householdLock) {
			String context = context(app, token);
			// Rejects requests built for another profile or household context.
			if (!context.equals(request.optString("local_context")))
				throw new IOException("Das Profil wurde gewechselt. Bitte erneut versuchen.");
			app.store.put(key(context), preferences.toString());
			return state(app, token);
		}
	}

	static JSONObject saveServer(BrirolioApp app, String token, JSONObject request) throws IOException {
		return server(app, token, request, false);
	}

	private static JSONObject server(BrirolioApp app, String token, JSONObject request,
			boolean downloadOnly) throws IOException {
		// Validation happens before the lock, so invalid input is rejected before any server call.
		JSONObject requested = downloadOnly ? null : validate(request.optJSONObject("home_preferences"));
		long generation;
		String context, previous;
		synchronized (app.householdLock) {
			context = context(app, token);
			if (!context.equals(request.optString("local_context")))
				throw new IOException("Das Profil wurde gewechselt. Bitte erneut versuchen.");
			if (app.offlineSession)
				throw new IOException("Für das Speichern auf allen Geräten wird eine Serververbindung benötigt.");
			generation = app.householdGeneration;
			// Generation and the current local value are captured here. The lock is released
			// during the network call, and both values are compared afterwards.
			previous = app.store.get(key(context), "");
		}
		JSONObject response = downloadOnly
				? app.api.call("/api/me/home-preferences", "GET", null, token)
				: app.api.post("/api/me/home-preferences", Json.object("home_preferences", requested), token);
		// Non-ok server answers are passed back to the caller unchanged, and nothing is stored.
		if (!response.optBoolean("ok")) return response;
		JSONObject saved = validate(response.optJSONObject("home_preferences"));
		synchronized (app.householdLock) {
			if (generation != app.householdGeneration || !context.equals(context(app, token)))
				throw new IOException("Das Profil wurde gewechselt. Bitte die Startseiten-Einstellungen erneut öffnen.");
			// If the local override was edited in the meantime, it is kept and the server result
			// is not cached.
			if (!previous.equals(app.store.get(key(context), "")))
				throw new IOException(downloadOnly
						? "Die inzwischen geänderte lokale Einstellung bleibt erhalten. Bitte erneut versuchen."
						: "Auf dem Server gespeichert. Die inzwischen geänderte lokale Einstellung bleibt erhalten.");
			// Clears the local override and caches the server copy in one putAll, then mirrors the
			// copy into the profile data.
			app.store.putAll(Map.of(key(context), "", key(context) + ":server", saved.toString()));
			OfflineMedia.put(app.activeProfileData, "home_preferences", saved);
			return Json.object("ok", true, "home_preferences", saved);
		}
	}
}
