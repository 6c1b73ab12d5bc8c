/*
 * Runs one media inventory reconciliation against the server through a Gateway. begin loads the
 * movie inventory and the configuration and merges movie and series sources. reconcile turns
 * source snapshots into a sorted movie snapshot body and sends it to a prepare step. It answers
 * each returned file check with gateway observations and commits under the plan token, with up to
 * two attempts. Complete series snapshots are then posted one by one, and failures there become
 * messages rather than exceptions. gateway.check is called between steps, so it can end the run by
 * throwing.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class InventoryBatch {
	/**
	 * Routes every server call, clock read and file verification; startVerification and
	 * finishVerification bracket the verify calls of one attempt.
	 */
	interface Gateway {
		void check() throws Exception;

		/**
		 * Epoch seconds, compared against the expires_at values of the inventory and the plan.
		 */
		default long now() {
			return System.currentTimeMillis() / 1000L;
		}

		JSONObject get(String path) throws Exception;

		JSONObject post(String path, JSONObject body) throws Exception;

		void startVerification() throws Exception;

		JSONObject verify(JSONObject file) throws Exception;

		void finishVerification(JSONArray observations) throws Exception;
	}

	/**
	 * Movie sources come from the movie inventory and series sources from the configuration.
	 * Configured movie entries are skipped, and any other kind fails. Ids must be unique across
	 * both lists.
	 */
	static JSONObject begin(Gateway gateway) throws Exception {
		gateway.check();
		JSONObject config = gateway.get("/api/device/inventory-config");
		JSONObject movies = gateway.get("/api/device/movie-inventory");
		gateway.check();
		// Requires protocol 2, a token, and an expiry that gateway.now() has not yet reached.
		if (!movies.optBoolean("ok") || movies.optInt("protocol") != 2
				|| movies.optString("inventory_token").isEmpty()
				|| movies.optLong("expires_at") <= gateway.now()) {
			throw new IOException("Der gemeinsame Filmabgleich ist nicht verfügbar. "
					+ "Bitte später erneut versuchen.");
		}
		JSONArray sources = new JSONArray();
		Set<String> ids = new HashSet<>();
		for (int index = 0; index < movies.getJSONArray("sources").length(); index++) {
			JSONObject source = movies.getJSONArray("sources").getJSONObject(index);
			if (!source.optString("kind").equals("movie") || !ids.add(source.getString("id")))
				throw new IOException("Filmquellen sind nicht eindeutig.");
			sources.put(source);
		}
		JSONArray configuredSources = config.getJSONArray("sources");
		for (int index = 0; index < configuredSources.length(); index++) {
			JSONObject source = configuredSources.getJSONObject(index);
			if (source.optString("kind").equals("series")) {
				if (!ids.add(source.getString("id")))
					throw new IOException("Medienquellen sind nicht eindeutig.");
				sources.put(source);
			} else if (!source.optString("kind").equals("movie")) {
				throw new IOException("Unbekannte Medienquelle.");
			}
		}
		// getJSONArray throws when files is absent, so a batch without a file list fails here
		// rather than in reconcile.
		movies.getJSONArray("files");
		return Json.object("sources", sources, "min_size_mb", movies.getLong("min_size_mb"),
				"movie_inventory", movies);
	}

	/**
	 * Builds the canonical movie snapshot body. Series snapshots are skipped, and incomplete ones
	 * are sent as unverifiable with no files. Files are sorted by path and sources by source id.
	 */
	static JSONObject snapshot(List<InventoryRun.Snapshot> snapshots) throws Exception {
		List<JSONObject> sources = new ArrayList<>();
		int files = 0;
		for (InventoryRun.Snapshot snapshot : snapshots) {
			if (!snapshot.source().optString("kind").equals("movie")) continue;
			List<JSONObject> snapshotFiles = new ArrayList<>();
			Set<String> paths = new HashSet<>();
			if (snapshot.complete()) {
				for (int index = 0; index < snapshot.files().length(); index++) {
					JSONObject file = snapshot.files().getJSONObject(index);
					String path = RelocationFiles.relative(file.getString("relative_path"));
					long size = file.getLong("size");
					double mtime = file.getDouble("mtime");
					// Sizes must fit within 2^53−1, the largest integer a double holds exactly.
					// Paths are compared case-insensitively, so A.mkv and a.mkv in one source
					// count as duplicates.
					if (size <= 0 || size > 9007199254740991L || !Double.isFinite(mtime)
							|| mtime < 0 || !paths.add(path.toLowerCase(Locale.ROOT)))
						throw new IOException("Die vollständige Dateiliste ist nicht eindeutig prüfbar.");
					snapshotFiles.add(Json.object("relative_path", path, "size", size,
							"mtime", mtime));
					// The 100000 cap counts files across all sources, not per source.
					if (++files > 100000)
						throw new IOException("Zu viele Dateien für einen vollständigen Filmabgleich.");
				}
			}
			snapshotFiles.sort(Comparator.comparing(file -> file.optString("relative_path")));
			JSONArray entries = new JSONArray();
			for (JSONObject file : snapshotFiles) entries.put(file);
			sources.add(Json.object("source_id", snapshot.source().getString("id"), "status",
					snapshot.complete() ? "complete" : "unverifiable", "files", entries));
		}
		sources.sort(Comparator.comparing(source -> source.optString("source_id")));
		JSONArray entries = new JSONArray();
		for (JSONObject source : sources) entries.put(source);
		return Json.object("sources", entries);
	}

	static InventoryRun.Outcome reconcile(JSONObject request, List<InventoryRun.Snapshot> snapshots,
			Gateway gateway) throws Exception {
		JSONObject movieBatch = request.getJSONObject("movie_inventory");
		JSONObject body = snapshot(snapshots);
		Set<String> reconciledSources = new HashSet<>();
		List<String> messages = new ArrayList<>();
		int deferred = 0;
		Map<String, JSONObject> sourcesById = new HashMap<>(),
				sourceFiles = new HashMap<>(),
				completeFiles = new HashMap<>();
		// Only files from complete sources go into completeFiles, keyed as source id, newline,
		// relative path; snapshotTarget builds the same key.
		Set<String> completeSources = new HashSet<>();
		for (int index = 0; index < body.getJSONArray("sources").length(); index++) {
			JSONObject source = body.getJSONArray("sources").getJSONObject(index);
			String sourceId = source.getString("source_id");
			if (source.getString("status").equals("complete")) {
				completeSources.add(sourceId);
				JSONArray files = source.getJSONArray("files");
				for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
					JSONObject item = files.getJSONObject(fileIndex);
					completeFiles.put(sourceId + "\n" + item.getString("relative_path"), item);
				}
			}
		}
		for (int index = 0; index < movieBatch.getJSONArray("sources").length(); index++) {
			JSONObject source = movieBatch.getJSONArray("sources").getJSONObject(index);
			sourcesById.put(source.getString("id"), source);
		}
		for (int index = 0; index < movieBatch.getJSONArray("files").length(); index++) {
			JSONObject file = movieBatch.getJSONArray("files").getJSONObject(index);
			sourceFiles.put(file.getString("id"), file);
		}
		// With no movie sources, the movie phase is skipped and deferred stays 0.
		if (!sourcesById.isEmpty()) {
			JSONObject committed = null;
			// Two attempts: one retry is allowed when the plan expires during verification.
			for (int attempt = 0; attempt < 2; attempt++) {
				gateway.check();
				if (movieBatch.getLong("expires_at") <= gateway.now())
					throw new IOException("Der Abgleich ist abgelaufen. Bitte erneut starten.");
				JSONObject prepared = gateway.post("/api/device/movie-inventory/prepare",
						Json.object("inventory_token", movieBatch.getString("inventory_token"),
								"snapshot", body));
				requireOk(prepared);
				if (prepared.optInt("protocol") != 2
						|| prepared.optString("plan_token").isEmpty())
					throw new IOException("Abgleich nicht eindeutig vorbereitet.");
				JSONArray verifications = new JSONArray();
				JSONArray checks = prepared.getJSONArray("checks");
				Set<String> checkedFiles = new HashSet<>();
				gateway.startVerification();
				for (int index = 0; index < checks.length(); index++) {
					gateway.check();
					JSONObject check = checks.getJSONObject(index);
					String fileId = check.getString("file_id");
					JSONObject oldFile = check.getJSONObject("old");
					JSONObject target = check.getJSONObject("target");
					JSONObject server = sourceFiles.get(fileId);
					// Each check must name a server file only once, with the same item, source and
					// path that the inventory lists for it.
					if (!checkedFiles.add(fileId) || server == null
							|| !check.getString("item_id").equals(server.getString("item_id"))
							|| !oldFile.getString("source_id").equals(server.getString("source_id"))
							|| !oldFile.getString("relative_path").equals(server.getString("relative_path")))
						throw new IOException("Dateiprüfung betrifft einen anderen Eintrag.");
					validatePath(oldFile, sourcesById);
					validatePath(target, sourcesById);
					// The old file's source must have been scanned completely, and the target must
					// appear in the snapshot with identical size and mtime.
					if (!completeSources.contains(oldFile.getString("source_id"))
							|| !snapshotTarget(completeFiles, target))
						throw new IOException("Dateiprüfung gehört nicht zum vollständigen Quellinventar.");
					verifications.put(Json.object("file_id", fileId,
							"old", verify(gateway, oldFile),
							"target", verify(gateway, target)));
				}
				gateway.finishVerification(verifications);
				gateway.check();
				// If the plan would expire within one second, the commit is skipped and a new
				// prepare is tried. On the second attempt, committed stays null and the run fails
				// below.
				if (prepared.getLong("expires_at") <= gateway.now() + 1) continue;
				committed = gateway.post("/api/device/movie-inventory/commit", Json.object(
						"plan_token", prepared.getString("plan_token"), "snapshot", body,
						"verification", verifications));
				// Success, or any error other than verification_expired, ends the loop; requireOk
				// then throws with that error's message.
				if (committed.optBoolean("ok") || !committed.optString("code").equals("verification_expired"))
					break;
				committed = null;
			}
			if (committed == null)
				throw new IOException("Die Dateiprüfung konnte nicht rechtzeitig abgeschlossen "
						+ "werden. Bitte erneut aktualisieren.");
			requireOk(committed);
			JSONObject result = committed.getJSONObject("result");
			// A commit must report protocol 2, zero removals and no negative counter.
			if (committed.optInt("protocol") != 2 || result.getInt("removed") != 0)
				throw new IOException("Abgleich nicht eindeutig bestätigt. Bitte Bibliothek neu laden.");
			for (String key : List.of("files", "added", "updated", "relocated", "missing",
					"deferred", "unverifiable_sources")) {
				if (result.getLong(key) < 0)
					throw new IOException("Ungültiges Abgleichergebnis.");
			}
			deferred = result.getInt("deferred");
			messages.add("Filme: " + result.getInt("relocated") + " Speicherorte aktualisiert · "
					+ result.getInt("added") + " neu · " + deferred + " zur Prüfung zurückgestellt.");
			// Only complete movie sources count as reconciled after a confirmed commit.
			for (InventoryRun.Snapshot snapshot : snapshots)
				if (snapshot.complete() && snapshot.source().optString("kind").equals("movie"))
					reconciledSources.add(snapshot.source().getString("id"));
		}
		for (InventoryRun.Snapshot snapshot : snapshots) {
			gateway.check();
			if (!snapshot.source().optString("kind").equals("series") || !snapshot.complete()) continue;
			JSONObject response;
			try {
				response = gateway.post("/api/device/inventory", Json.object("source_id",
						snapshot.source().getString("id"), "files", snapshot.files()));
				requireOk(response);
			} catch (Exception cause) {
				// check runs again here so the gateway can still end the run. Otherwise the
				// failure only adds a message, and the source stays out of reconciledSources.
				gateway.check();
				messages.add(snapshot.source().optString("name")
						+ ": Abgleich nicht bestätigt. Bitte erneut versuchen.");
				continue;
			}
			reconciledSources.add(snapshot.source().getString("id"));
		}
		return new InventoryRun.Outcome(reconciledSources, messages, deferred);
	}

	/**
	 * Null or non-ok responses throw, using the server's error text when it is present.
	 */
	private static void requireOk(JSONObject response) throws IOException {
		if (response == null || !response.optBoolean("ok"))
			throw new IOException(response == null ? "Keine eindeutige Antwort erhalten."
					: response.optString("error", "Der Abgleich wurde nicht bestätigt."));
	}

	private static boolean snapshotTarget(Map<String, JSONObject> files, JSONObject file)
			throws Exception {
		JSONObject entry = files.get(file.getString("source_id") + "\n"
				+ file.getString("relative_path"));
		// Size and mtime must match the snapshot exactly, with no tolerance on mtime.
		return entry != null && entry.getLong("size") == file.getLong("size")
				&& Double.compare(entry.getDouble("mtime"), file.getDouble("mtime")) == 0;
	}

	/**
	 * Rejects a check whose source is not among the movie batch sources. It then passes the path
	 * to RelocationFiles.relative and the claimed SMB root, together with that source's
	 * windows_path, to MovieRelocation.requireSameRoot.
	 */
	private static void validatePath(JSONObject file, Map<String, JSONObject> sources) throws Exception {
		JSONObject source = sources.get(file.getString("source_id"));
		if (source == null) throw new IOException("Unbekannte Medienquelle.");
		RelocationFiles.relative(file.getString("relative_path"));
		SmbPath claimedRoot = SmbPath.parse(file.getString("root"));
		MovieRelocation.requireSameRoot(source.getString("windows_path"), claimedRoot);
	}

	/**
	 * Turns one gateway verification into an observation. Only missing, present and unverifiable
	 * are accepted. A present result must carry a positive size within 2^53−1 and a finite,
	 * non-negative mtime.
	 */
	private static JSONObject verify(Gateway gateway, JSONObject file) throws Exception {
		gateway.check();
		JSONObject result = gateway.verify(file);
		gateway.check();
		String status = result.optString("status");
		if (!List.of("missing", "present", "unverifiable").contains(status))
			throw new IOException("Ungültiges Dateiprüfergebnis.");
		JSONObject observation = Json.object("source_id", file.getString("source_id"),
				"relative_path", file.getString("relative_path"), "status", status);
		if (status.equals("present")) {
			long size = result.getLong("size");
			double mtime = result.getDouble("mtime");
			if (size <= 0 || size > 9007199254740991L || !Double.isFinite(mtime) || mtime < 0)
				throw new IOException("Ungültige Dateigröße.");
			observation.put("size", size).put("mtime", mtime);
		}
		return observation;
	}
}
