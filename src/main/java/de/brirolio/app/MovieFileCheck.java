/*
 * Checks over SMB whether the files of library entries still exist on NAS shares, and allows a
 * movie entry to be removed only when all its files are missing. request wraps execute and, when
 * it ends, closes the open handles and clears the target and listing caches. Per-source state is
 * keyed by source_id and root joined with a newline: resolved targets, open handles, directory
 * snapshots, failed sources and used reconnect attempts. session is rechecked around each remote
 * step, so a changed login or household ends the work.
 */
package de.brirolio.app;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.transport.TransportException;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MovieFileCheck {
    final BrirolioApp app;
    /** Nullable. */
    FileCheckJobs.Progress progress;
    /**
     * Open SMB handles per source key. They are closed by discardConnection or when request
     * finishes.
     */
    final Map<String, SmbAccess.Handle> handles = new HashMap<>();
    /**
     * Keys whose target resolution or handle opening failed, or whose connection was lost a second
     * time. Later files from such a key fail at once.
     */
    final Set<String> failedSources = new HashSet<>();
    /** One recovery attempt is allowed before a failed source becomes terminal. */
    final Set<String> transportRetries = new HashSet<>();
    /** Resolved NAS targets per source and root. */
    final Map<String, NasConnections.Target> targets = new HashMap<>();
    /**
     * One snapshot per source key. Its listing lambda holds the handle that was open when the
     * snapshot was created.
     */
    final Map<String, FilePresence.Snapshot> directories = new HashMap<>();

    MovieFileCheck(BrirolioApp app) {
        this.app = app;
    }

    /** Fails unless the token and household generation are still the active ones. */
    void session(String token, long generation) throws IOException {
        // A cancelled progress throws before the session itself is checked.
        if (progress != null) progress.check();
        // The token must be non-empty and active, the app must not be in an offline session, no
        // household change may be in progress, and the generation must still be the one execute
        // captured.
        if (token.isEmpty() || !token.equals(app.activeToken) || app.offlineSession
                || app.householdChanging || generation != app.householdGeneration) {
            throw new IOException("Bitte dein Verwaltungsprofil erneut anmelden.");
        }
    }

    /** Drops the cached listing and handle so the next file of the same source reconnects. */
    void discardConnection(String key) {
        // The snapshot is dropped along with the handle because its listing lambda refers to the
        // old handle.
        directories.remove(key);
        SmbAccess.Handle open = handles.remove(key);
        if (open != null) open.close();
    }

    /** Whether the cause chain shows a transport or session loss that justifies a reconnect. */
    static boolean connectionFailure(Throwable failure) {
        // Walks at most 16 causes, so a long or cyclic chain still ends. An IOException wrapping a
        // SocketTimeoutException returns true.
        for (int depth = 0; failure != null && depth < 16; depth++, failure = failure.getCause()) {
            if (failure instanceof TransportException || failure instanceof SocketException
                    || failure instanceof SocketTimeoutException || failure instanceof EOFException
                    || failure instanceof ClosedChannelException) {
                return true;
            }
            if (failure instanceof SMBApiException smb) {
                switch (smb.getStatus()) {
                    case STATUS_NETWORK_NAME_DELETED, STATUS_USER_SESSION_DELETED,
                            STATUS_NETWORK_SESSION_EXPIRED, STATUS_CONNECTION_DISCONNECTED,
                            STATUS_CONNECTION_RESET -> { return true; }
                    // Any other SMB status gives false, so there is no reconnect. The error still
                    // propagates.
                    default -> { }
                }
            }
        }
        return false;
    }

    /**
     * Returns a copy of the entry with a status for each file and one overall status. Errors do
     * not propagate: on any failure the entry stays unknown and gets an error, which blocks
     * removal.
     */
    JSONObject check(JSONObject entry, String token, long generation) throws Exception {
        JSONObject result = Json.parse(entry.toString());
        result.put("status", "unknown");
        JSONArray entries = entry.optJSONArray("files");
        // An entry without files stays unknown, so it can never be removed.
        if (entries == null || entries.length() == 0) {
            return result.put("error", "Kein gespeicherter Dateipfad vorhanden. Keine Löschung möglich.");
        }
        try {
            JSONArray files = new JSONArray();
            boolean allMissing = true;
            boolean anyMissing = false;
            boolean incomplete = false;
            for (int i = 0; i < entries.length(); i++) {
                // A session failure here falls through to the outer catch and gives an unknown
                // result. The session checks in execute then end the request.
                session(token, generation);
                JSONObject source = entries.getJSONObject(i);
                JSONObject file = Json.parse(source.toString()).put("status", "unknown");
                try {
                    if (source.optString("root").isEmpty()) {
                        throw new IOException("Quelle fehlt.");
                    }
                    String key = source.getString("source_id") + "\n" + source.getString("root");
                    if (failedSources.contains(key)) {
                        throw new IOException("Quelle nicht erreichbar.");
                    }
                    NasConnections.Target target = targets.get(key);
                    if (target == null) {
                        try {
                            // The target is resolved and its credentials are checked once per key.
                            // Either failure marks the source as failed, so its other files are
                            // not tried again.
                            target = app.nas.target(Json.object("id", source.getString("source_id"),
                                    "windows_path", source.getString("root")));
                            if (!app.smb.configured(target.path(), target.scope())) {
                                throw new IOException("NAS-Anmeldung fehlt.");
                            }
                            targets.put(key, target);
                        } catch (Exception sourceError) {
                            failedSources.add(key);
                            discardConnection(key);
                            throw sourceError;
                        }
                    }
                    try {
                        // The handle is opened only once per key and then reused for every file of
                        // that source.
                        if (!handles.containsKey(key)) handles.put(key, app.smb.open(target.path(), target.scope()));
                    } catch (Exception sourceError) {
                        failedSources.add(key);
                        discardConnection(key);
                        throw sourceError;
                    }
                    SmbAccess.Handle handle = handles.get(key);
                    FilePresence.Snapshot snapshot = directories.get(key);
                    if (snapshot == null) {
                        // The session is checked before and after each remote listing.
                        FilePresence.Directory listing = directory -> {
                            session(token, generation);
                            ArrayList<String> names = new ArrayList<>();
                            for (FileIdBothDirectoryInformation entryInfo : handle.share.list(directory)) {
                                names.add(entryInfo.getFileName());
                            }
                            session(token, generation);
                            return names;
                        };
                        snapshot = new FilePresence.Snapshot(listing);
                        directories.put(key, snapshot);
                    }
                    boolean missing;
                    try {
                        // Asks the snapshot whether relative_path is missing under the target's
                        // path.
                        missing = snapshot.missing(target.path().path, source.getString("relative_path"));
                    } catch (Exception listingError) {
                        // A lost connection is retried once on the next file before the source is given up.
                        if (connectionFailure(listingError)) {
                            discardConnection(key);
                            // add returns false the second time. For key K, the first connection
                            // loss discards the connection so the next file reconnects. A second
                            // loss marks K as failed.
                            if (!transportRetries.add(key)) {
                                failedSources.add(key);
                            }
                        }
                        throw listingError;
                    }
                    allMissing = allMissing && missing;
                    anyMissing = anyMissing || missing;
                    file.put("status", missing ? "missing" : "present");
                } catch (Exception fileError) {
                    incomplete = true;
                }
                files.put(file);
            }
            session(token, generation);
            // Of two files, one missing and one present gives partial, and both missing gives
            // missing. Any error gives unknown regardless.
            result.put("status", incomplete ? "unknown"
                    : allMissing ? "missing" : anyMissing ? "partial" : "present");
            result.put("files", files);
            if (incomplete) result.put("error", "Quelle oder Dateipfad nicht vollständig prüfbar. Keine Löschung möglich.");
            return result;
        } catch (Exception failure) {
            return result.put("error", "Quelle oder Dateipfad nicht vollständig prüfbar. Keine Löschung möglich.");
        }
    }

    /**
     * The finally runs after both success and failure, so handles never outlive one request.
     */
    JSONObject request(String action, JSONObject request, String token) throws Exception {
        try {
            return execute(action, request, token);
        } finally {
            for (SmbAccess.Handle open : handles.values()) open.close();
            handles.clear();
            directories.clear();
            targets.clear();
        }
    }

    JSONObject execute(String action, JSONObject request, String token) throws Exception {
        // The generation is read once here. A household change at any later point makes each
        // following session call fail.
        long generation = app.householdGeneration;
        session(token, generation);
        JSONObject profile = app.api.require("/api/me", token).getJSONObject("profile");
        // Only an admin profile that is not a child may go on.
        if (!profile.optBoolean("is_admin") || profile.optBoolean("is_child")) {
            throw new IOException("Nur für Administratoren.");
        }
        app.nas.refresh();
        session(token, generation);
        // check-files checks every entry and reports progress after each one.
        if (action.equals("check-files")) {
            JSONArray entries = app.api.require("/api/library/file-check", token).getJSONArray("entries");
            JSONArray output = new JSONArray();
            if (progress != null) progress.update(0, entries.length());
            for (int i = 0; i < entries.length(); i++) {
                session(token, generation);
                output.put(check(entries.getJSONObject(i), token, generation));
                if (progress != null) progress.update(i + 1, entries.length());
            }
            session(token, generation);
            return Json.object("ok", true, "entries", output);
        }
        String itemId = request.optString("item_id");
        // item_id must match this pattern before it is put into the request path.
        if (!itemId.matches("[A-Za-z0-9_-]{1,40}")) throw new IOException("Ungültiger Filmeintrag.");
        JSONObject context = app.api.require("/api/library/movie-removal?item_id=" + itemId, token);
        JSONObject safety = check(context, token, generation);
        // Removal needs the status missing. An unknown, partial or present entry throws, using the
        // check's own error when it has one.
        if (!"missing".equals(safety.optString("status"))) {
            throw new IOException(safety.optString("error", "Die Datei ist vorhanden. Der Filmeintrag bleibt erhalten."));
        }
        session(token, generation);
        // movie-removal only returns the check result. Any other action goes on to the actual
        // removal.
        if (action.equals("movie-removal")) return safety;
        // confirmed must be the boolean true, not a string. The revision must match the context
        // that was just checked.
        if (!Boolean.TRUE.equals(request.opt("confirmed"))
                || !context.getString("revision").equals(request.optString("revision"))) {
            throw new IOException("Der Eintrag wurde inzwischen geändert. Bitte erneut prüfen.");
        }
        JSONArray fileIds = new JSONArray();
        JSONArray files = context.getJSONArray("files");
        // The ids sent are those from the same context whose files were found missing.
        for (int i = 0; i < files.length(); i++) fileIds.put(files.getJSONObject(i).getString("id"));
        session(token, generation);
        JSONObject response = app.api.post("/api/library/movie-remove", Json.object("item_id", itemId,
                "revision", context.getString("revision"), "confirmed", true,
                "missing_file_ids", fileIds), token);
        session(token, generation);
        return response;
    }
}
