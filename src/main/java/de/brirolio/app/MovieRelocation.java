package de.brirolio.app;

import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds one film's moved file on its NAS source and points the library entry at it, either as a
 * plain relocation or, when another entry already holds the file, as a repair.
 */
final class MovieRelocation {
    /**
     * One opened media source. Root is the folder below the share, with backslashes, location the
     * source's path as the library stores it, and binding a digest of the connection it was opened
     * with.
     */
    interface Source extends AutoCloseable {
        String root();

        String location();

        String binding();

        RelocationFiles.Directory directory();

        /**
         * Opens the file itself, so its facts do not come from a listing. Null means it is absent.
         */
        RelocationFiles.Entry readable(String path) throws Exception;
    }

    /**
     * A refusal the page can act on. The code names the reason, and the action names the request
     * that helps, for example "refresh" for a search that no longer matches the NAS or library.
     */
    static final class Failure extends IOException {
        final String code;
        final String action;

        Failure(String code, String message, String action) {
            super(message);
            this.code = code;
            this.action = action;
        }

        JSONObject response() {
            return Json.object("ok", false, "code", code, "error", getMessage(), "action", action);
        }
    }

    private final BrirolioApp app;
    private Run run;

    MovieRelocation(BrirolioApp app) {
        this.app = app;
    }

    /**
     * A failure reply from the library becomes a Failure, so its code and action reach the page.
     */
    static JSONObject apiResult(JSONObject response) throws Exception {
        if (response.optBoolean("ok")) return response;
        throw new Failure(response.optString("code"),
                response.optString("error", "Anfrage fehlgeschlagen."), response.optString("action"));
    }

    /**
     * Entries from the library carry source_id and root; configured sources carry id and
     * windows_path. The caller closes the returned source.
     */
    static Source openSource(BrirolioApp app, JSONObject source) throws Exception {
        JSONObject named = source.has("id") ? source : Json.object("id",
                source.getString("source_id"), "windows_path", source.getString("root"));
        NasConnections.Target target = app.nas.target(named);
        String location = named.getString("windows_path");
        String root = target.path().path;
        // The digest covers path and credentials, so a changed connection shows as a changed
        // binding without keeping the password.
        String binding = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(app.smb.credentials(target.path(), target.scope()).toString()
                        .getBytes(StandardCharsets.UTF_8))));
        SmbAccess.Handle handle = app.smb.open(target.path(), target.scope());
        return new Source() {
            @Override
            public String root() {
                return root;
            }

            @Override
            public String location() {
                return location;
            }

            @Override
            public String binding() {
                return binding;
            }

            @Override
            public RelocationFiles.Directory directory() {
                return path -> {
                    List<RelocationFiles.Entry> entries = new ArrayList<>();
                    try {
                        for (FileIdBothDirectoryInformation item : handle.share.list(path)) {
                            entries.add(new RelocationFiles.Entry(item.getFileName(),
                                    (item.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0,
                                    (item.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.getValue()) != 0,
                                    item.getEndOfFile(), item.getLastWriteTime().toEpochMillis() / 1000.0));
                        }
                    } catch (SMBRuntimeException exception) {
                        throw new IOException("NAS-Ordner konnte nicht gelesen werden.", exception);
                    }
                    return entries;
                };
            }

            @Override
            public RelocationFiles.Entry readable(String path) throws Exception {
                String relative = RelocationFiles.relative(path);
                String physical = (root.isEmpty() ? "" : root + "\\") + relative.replace('/', '\\');
                try (File file = handle.file(physical)) {
                    FileAllInformation facts = file.getFileInformation();
                    if (facts.getStandardInformation().isDirectory() || (facts.getBasicInformation()
                            .getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.getValue()) != 0)
                        throw new IOException("Datei nicht sicher prüfbar.");
                    return new RelocationFiles.Entry(relative.substring(relative.lastIndexOf('/') + 1),
                            false, false, facts.getStandardInformation().getEndOfFile(),
                            facts.getBasicInformation().getLastWriteTime().toEpochMillis() / 1000.0);
                } catch (SMBApiException exception) {
                    if (exception.getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND
                            || exception.getStatus() == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND) return null;
                    throw new IOException("Datei nicht sicher prüfbar.", exception);
                } catch (SMBRuntimeException exception) {
                    throw new IOException("Datei nicht sicher prüfbar.", exception);
                }
            }

            @Override
            public void close() {
                handle.close();
            }
        };
    }

    /**
     * Share and folder must agree, ignoring case. The host may differ, because a connection may
     * reach the same NAS under another name or address.
     */
    static void requireSameRoot(String windowsPath, SmbPath path) throws Exception {
        SmbPath stored = SmbPath.parse(windowsPath);
        if (!stored.share.equalsIgnoreCase(path.share) || !stored.path.equalsIgnoreCase(path.path))
            throw new IOException("Die NAS-Anmeldung zeigt auf einen anderen Ordner als die Medienquelle. Bitte Medienquellen prüfen.");
    }

    /**
     * Joined as the library joins root and relative path, e.g. "\\nas\Filme\" and "A/b.mkv" give
     * "\\nas\Filme\A\b.mkv".
     */
    static String displayPath(String location, String path) throws Exception {
        return location.replaceAll("[\\\\/]+$", "") + "\\" + RelocationFiles.relative(path).replace('/', '\\');
    }

    /**
     * An ongoing commit is never cancelled, because the library outcome would be unknown.
     */
    synchronized void close() {
        if (run != null && !run.committing) {
            run.cancelled = true;
            run = null;
        }
    }

    JSONObject request(String action, JSONObject body, FileCheckJobs.Owner owner) throws Exception {
        check(owner);
        Run active;
        // The monitor is held only to pick the run, so close never waits for a NAS walk.
        synchronized (this) {
            if (run != null && run.working)
                throw new IOException("Die vorherige Suche läuft noch. Bitte kurz warten.");
            if (action.equals("search")) {
                run = new Run(owner, id(body.optString("item_id")), id(body.optString("file_id")));
            } else if (run == null || !run.owner.equals(owner) || !run.id.equals(body.optString("run_id"))) {
                // Every action other than search must come from the same owner and name the
                // current run_id.
                throw new Failure("search_required", "Diese Suche ist nicht mehr aktuell. Bitte erneut suchen.", "search");
            }
            active = run;
            active.working = true;
        }
        try {
            if (action.equals("search") || action.equals("refresh")) return search(active);
            if (action.equals("prepare") || action.equals("repair-prepare"))
                return prepare(active, body, action.equals("repair-prepare"));
            if (action.equals("confirm") || action.equals("repair-confirm"))
                return confirm(active, body, action.equals("repair-confirm"));
            if (action.equals("discard")) {
                active.prepared = null;
                return Json.object("ok", true, "run_id", active.id);
            }
            throw new IOException("Diese Anfrage ist nicht verfügbar.");
        } finally {
            active.working = false;
        }
    }

    /**
     * Ids go into the query string unencoded, so only the library's id characters pass.
     */
    private static String id(String value) throws IOException {
        if (!value.matches("[A-Za-z0-9_-]{1,40}")) throw new IOException("Ungültiger Filmeintrag.");
        return value;
    }

    /**
     * The session must be valid, and the owner must still be the active, non-child admin profile.
     */
    private void check(FileCheckJobs.Owner owner) throws Exception {
        new MovieFileCheck(app).session(owner.token(), owner.generation());
        if (!owner.profile().equals(app.activeProfile)
                || !app.activeAdmin || app.activeProfileData.optBoolean("is_child"))
            throw new IOException("Bitte dein Verwaltungsprofil erneut anmelden.");
    }

    private void check(Run active) throws Exception {
        if (active.cancelled) throw new IOException("Suche abgebrochen.");
        check(active.owner);
    }

    private JSONObject get(Run active, String path) throws Exception {
        check(active);
        JSONObject result = apiResult(app.api.get(path, active.owner.token()));
        check(active);
        return result;
    }

    private JSONObject post(Run active, String path, JSONObject body) throws Exception {
        check(active);
        JSONObject result = apiResult(app.api.post(path, body, active.owner.token()));
        check(active);
        return result;
    }

    private RelocationFiles.Directory listing(Run active, Source source) {
        return path -> {
            check(active);
            List<RelocationFiles.Entry> entries = source.directory().list(path);
            check(active);
            return entries;
        };
    }

    /**
     * Connections are refreshed first, and a movie source must resolve under the same root as its
     * stored Windows path before it is read.
     */
    private Source open(Run active, JSONObject source) throws Exception {
        check(active);
        app.nas.refresh();
        check(active);
        requireSameRoot(source.getString("windows_path"), app.nas.target(source).path());
        return openSource(app, source);
    }

    /**
     * Walks the film's own source for files named like the old one, titled like the film or of its
     * size. A new search drops whatever was prepared before.
     */
    private JSONObject search(Run active) throws Exception {
        active.prepared = null;
        active.matches = List.of();
        JSONObject preview = get(active, "/api/library/movie-relocation?item_id=" + active.itemId
                + "&file_id=" + active.fileId);
        JSONObject file = preview.getJSONObject("file");
        JSONObject source = null;
        JSONArray sources = preview.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            if (sources.getJSONObject(i).getString("id").equals(file.getString("source_id")))
                source = sources.getJSONObject(i);
        }
        if (source == null)
            throw new Failure("movie_source_required", "Die bisherige Datei muss zu einer eingerichteten Filmquelle gehören.", "refresh");
        List<RelocationFiles.Match> found;
        JSONArray matches = new JSONArray();
        String binding;
        try (Source open = open(active, source)) {
            RelocationFiles.Directory directory = listing(active, open);
            // A relocation needs the old file to be gone; the library refuses it otherwise.
            if (RelocationFiles.stat(directory, open.root(), file.getString("relative_path")) != null)
                throw new Failure("old_present", "Die bisherige Datei ist weiterhin vorhanden.", "refresh");
            found = RelocationFiles.search(directory, open.root(), file.getString("relative_path"),
                    file.getLong("size"), preview.optString("title"), (folders, files) -> check(active));
            for (RelocationFiles.Match match : found) {
                matches.put(Json.object("relative_path", match.path(),
                        "path", displayPath(open.location(), match.path()), "size", match.size(),
                        "mtime", match.mtime(), "reason", match.reason()));
            }
            binding = open.binding();
        }
        check(active);
        active.preview = preview;
        active.source = source;
        active.binding = binding;
        active.matches = found;
        return new JSONObject(preview.toString()).put("run_id", active.id).put("matches", matches);
    }

    private JSONObject prepare(Run active, JSONObject body, boolean repair) throws Exception {
        active.prepared = null;
        // The target is named as the library names it, by its relative path in the film's source.
        JSONObject target = body.optJSONObject("target");
        RelocationFiles.Match chosen = null;
        for (RelocationFiles.Match match : active.matches) {
            if (target != null && match.path().equals(target.optString("relative_path"))) chosen = match;
        }
        // Only a file this run's search found can be chosen, so confirm knows its size and mtime.
        if (chosen == null)
            throw new Failure("invalid_request", "Bitte einen gefundenen Speicherort auswählen.", "refresh");
        JSONObject request = Json.object("item_id", active.itemId, "file_id", active.fileId,
                "revision", active.preview.getString("revision"), "target", Json.object(
                        "source_id", active.source.getString("id"), "relative_path", chosen.path()));
        if (repair) {
            request.put("repair_version", 1);
            // Keeping the occupied entry's personal data is the page's explicit choice.
            if (body.has("state_transfer_version"))
                request.put("state_transfer_version", body.get("state_transfer_version"));
        }
        JSONObject reply = post(active, repair ? "/api/library/movie-relocation/repair/prepare"
                : "/api/library/movie-relocation/prepare", request);
        active.prepared = new Prepared(repair, chosen, reply);
        // The verification token stays on the device; confirm sends it with its own checks.
        JSONObject result = new JSONObject(reply.toString()).put("run_id", active.id);
        result.remove("verification_token");
        return result;
    }

    private JSONObject confirm(Run active, JSONObject body, boolean repair) throws Exception {
        Prepared prepared = active.prepared;
        if (prepared == null || prepared.repair() != repair)
            throw new Failure("nothing_prepared", "Es ist nichts zur Bestätigung vorbereitet. Bitte den Speicherort erneut auswählen.", "refresh");
        // Only a JSON boolean true confirms. The string "true" is rejected.
        if (!Boolean.TRUE.equals(body.opt("confirmed")))
            throw new IOException("Bitte den neuen Speicherort ausdrücklich bestätigen.");
        JSONObject request = Json.object("verification_token",
                prepared.reply().getString("verification_token"), "confirmed", true,
                "verification", verify(active, prepared.match()));
        if (repair) {
            // Confirming the repair action is the consent to remove the occupying entry. The ids
            // and the state summary are echoed from the prepared reply.
            request.put("repair_version", 1).put("repair_confirmed", true)
                    .put("confirmation", prepared.reply().getJSONObject("confirmation"));
            if (prepared.reply().has("state_transfer")) {
                request.put("state_transfer_version", 1)
                        .put("state_transfer_confirmed", body.opt("state_transfer_confirmed"))
                        .put("state_transfer_revision",
                                prepared.reply().getJSONObject("state_transfer").getString("revision"));
            }
        }
        // Taking the monitor here pairs with close. Once committing is set, close no longer
        // cancels the run, so the commit request is never abandoned halfway.
        synchronized (this) {
            check(active);
            active.committing = true;
        }
        try {
            JSONObject result = post(active, repair ? "/api/library/movie-relocation/repair/commit"
                    : "/api/library/movie-relocate", request);
            synchronized (this) {
                if (run == active) run = null;
            }
            return result;
        } catch (Failure failure) {
            // A refusal changed nothing, and the prepared ticket stays usable until it expires.
            throw failure;
        } catch (Exception exception) {
            // Any other failure leaves the library state unknown, so the run is closed for good.
            synchronized (this) {
                if (run == active) run = null;
            }
            throw new IOException("Der Ausgang konnte nicht bestätigt werden. Bitte die Bibliothek neu laden und erneut suchen.", exception);
        } finally {
            active.committing = false;
        }
    }

    /**
     * Re-reads the NAS just before a commit. The connection must be the one searched, the old file
     * still absent, and the target's listing and its own facts must equal what the search saw.
     */
    private JSONObject verify(Run active, RelocationFiles.Match match) throws Exception {
        JSONObject file = active.preview.getJSONObject("file");
        try (Source open = open(active, active.source)) {
            if (!open.binding().equals(active.binding))
                throw new Failure("binding_changed", "Die NAS-Verbindung wurde geändert. Bitte erneut suchen.", "refresh");
            RelocationFiles.Directory directory = listing(active, open);
            if (RelocationFiles.stat(directory, open.root(), file.getString("relative_path")) != null)
                throw new Failure("old_present", "Die bisherige Datei ist wieder vorhanden. Bitte erneut suchen.", "refresh");
            RelocationFiles.Entry listed = RelocationFiles.stat(directory, open.root(), match.path());
            RelocationFiles.Entry facts = listed == null ? null : open.readable(match.path());
            check(active);
            if (!same(listed, match) || !same(facts, match))
                throw new Failure("target_changed", "Die Zieldatei wurde geändert. Bitte erneut suchen.", "refresh");
            return Json.object("old", Json.object("file_id", active.fileId,
                            "source_id", file.getString("source_id"),
                            "relative_path", file.getString("relative_path"), "status", "missing"),
                    "target", Json.object("source_id", active.source.getString("id"),
                            "relative_path", match.path(), "status", "present",
                            "size", facts.size(), "mtime", facts.mtime()));
        }
    }

    private static boolean same(RelocationFiles.Entry entry, RelocationFiles.Match match) {
        return entry != null && entry.size() == match.size()
                && Double.compare(entry.mtime(), match.mtime()) == 0;
    }

    private record Prepared(boolean repair, RelocationFiles.Match match, JSONObject reply) {}

    /**
     * Flags are volatile because close runs on another thread than the request working on the run.
     */
    private static final class Run {
        final String id = UUID.randomUUID().toString();
        final FileCheckJobs.Owner owner;
        final String itemId;
        final String fileId;
        JSONObject preview;
        JSONObject source;
        String binding;
        List<RelocationFiles.Match> matches = List.of();
        volatile Prepared prepared;
        volatile boolean working;
        volatile boolean cancelled;
        volatile boolean committing;

        Run(FileCheckJobs.Owner owner, String itemId, String fileId) {
            this.owner = owner;
            this.itemId = itemId;
            this.fileId = fileId;
        }
    }
}
