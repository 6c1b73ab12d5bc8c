/*
 * Reads SMB shares for the media library: it resolves per-profile credentials from an in-memory
 * runtime map or the secure store, opens an authenticated share through Handle, and walks folders
 * recursively into a JSON list of video files. credentials feeds open and configured, and
 * inventory opens one Handle, passes it down the recursive walk and closes it afterwards. The
 * older share-keyed entry is readable only by the profile recorded by claimLegacy.
 */
package de.brirolio.app;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmbAccess {
    private final SecureStore store;

    /**
     * Credentials keyed by profile id that take precedence over anything stored for that profile,
     * for every share.
     */
    final Map<String, JSONObject> runtime = new ConcurrentHashMap<>();

    SmbAccess(SecureStore store) { this.store = store; }

    /**
     * Records the first non-empty profile id as owner of the older share-keyed entries; an
     * existing owner stays, and synchronization keeps two concurrent calls on this instance from
     * both seeing an empty owner.
     */
    synchronized void claimLegacy(String profileId) {
        if (!profileId.isEmpty() && store.get("smb-legacy-owner", "").isEmpty()) {
            store.put("smb-legacy-owner", profileId);
        }
    }

    /**
     * Lookup order: the runtime entry, then this profile's entry for the share key, then the
     * legacy share entry if this profile owns it. An empty profile id yields an empty object, and
     * runtime entries come back as a reparsed copy so callers can change the result without
     * touching the map.
     */
    JSONObject credentials(SmbPath path, String profileId) {
        JSONObject runtimeCredentials = runtime.get(profileId);
        if (runtimeCredentials != null) {
            return Json.parse(runtimeCredentials.toString());
        }
        if (profileId.isEmpty()) {
            return new JSONObject();
        }
        String scoped = store.get("smb-profile:" + profileId + ":" + path.key(), "");
        if (scoped.isEmpty() && profileId.equals(store.get("smb-legacy-owner", ""))) {
            scoped = store.get("smb:" + path.key(), "{}");
        }
        return Json.parse(scoped.isEmpty() ? "{}" : scoped);
    }

    boolean configured(SmbPath path, String profileId) {
        // A share counts as configured only when its credentials carry a username, so anonymous
        // access reads as unconfigured.
        return credentials(path, profileId).has("username");
    }

    void save(SmbPath path, String profileId, JSONObject credentials) {
        // Saving needs a signed-in profile and writes only the profile-scoped key, never the
        // legacy one.
        if (profileId.isEmpty()) throw new IllegalArgumentException("Bitte zuerst dein Profil anmelden.");
        store.put("smb-profile:" + profileId + ":" + path.key(), credentials.toString());
    }

    Handle open(SmbPath path, String profileId) throws IOException {
        return new Handle(path, credentials(path, profileId));
    }

    JSONArray inventory(SmbPath path, String profileId, long minimumSize, BooleanSupplier cancelled)
            throws IOException {
        return inventory(path, profileId, minimumSize, cancelled, ignored -> {});
    }

    interface InventoryProgress { void update(int files) throws IOException; }

    /**
     * Skips names starting with a dot, @ or #, and, case-insensitively, the recycle bin and sample
     * or extras entries; it applies to files and folders alike.
     */
    static boolean inventoryExcluded(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return name.startsWith(".") || name.startsWith("@") || name.startsWith("#") ||
                List.of("$recycle.bin", "sample", "extras").contains(lower);
    }

    /**
     * A RuntimeException from the SMB library during the walk becomes an IOException saying the
     * library stays intact, while IOExceptions from walk pass through unchanged; the handle is
     * closed in both cases.
     */
    JSONArray inventory(SmbPath path, String profileId, long minimumSize, BooleanSupplier cancelled,
            InventoryProgress progress) throws IOException {
        JSONArray files = new JSONArray();
        try (Handle handle = open(path, profileId)) {
            walk(handle, path.path, "", minimumSize, files, cancelled, 0, progress);
        } catch (RuntimeException exception) {
            throw new IOException("NAS-Ordner konnte nicht vollständig gelesen werden. Bibliothek bleibt erhalten.", exception);
        }
        return files;
    }

    private void walk(Handle handle, String smbPath, String relative, long minimumSize, JSONArray output,
            BooleanSupplier cancelled, int depth, InventoryProgress progress) throws IOException {
        // Nesting deeper than 64 levels is treated like a cancellation, which bounds the
        // recursion.
        if (depth > 64 || cancelled.getAsBoolean()) {
            throw new IOException("Abgleich unterbrochen. Bibliothek bleibt erhalten.");
        }
        // Reports the running count on entering each folder, so progress moves even through
        // folders without matching videos.
        progress.update(output.length());
        for (FileIdBothDirectoryInformation item : handle.share.list(smbPath)) {
            if (cancelled.getAsBoolean()) throw new IOException("Abgleich unterbrochen.");
            String name = item.getFileName();
            String lower = name.toLowerCase(Locale.ROOT);
            if (inventoryExcluded(name)) {
                continue;
            }
            String childPath = smbPath.isEmpty() ? name : smbPath + "\\" + name;
            // A reparse point anywhere in the tree aborts the whole inventory instead of being
            // skipped or followed.
            if ((item.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.getValue()) != 0) {
                throw new IOException("Verknüpfte Ordner benötigen einen Abgleich über Windows.");
            }
            if ((item.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0) {
                walk(handle, childPath, relative + name + "/", minimumSize, output, cancelled, depth + 1,
                        progress);
                continue;
            }
            // Only lowercased names ending in one of these extensions qualify; e.g. Film.MKV of
            // 700 MB with minimumSize 100 MB is added, while film-trailer.mp4 is dropped by the
            // next check.
            boolean video = lower.matches(".*\\.(mkv|mp4|avi|mov|m4v|wmv|ts|m2ts)$");
            if (video && !lower.contains("sample") && !lower.contains("trailer") &&
                    item.getEndOfFile() >= minimumSize) {
                output.put(Json.object("relative_path", relative + name,
                    "size", item.getEndOfFile(),
                    "mtime", item.getLastWriteTime().toEpochMillis() / 1000.0));
                // Progress is also reported whenever the count reaches a multiple of 100, e.g. at
                // 100, 200 and 300 files.
                if (output.length() % 100 == 0) progress.update(output.length());
                // More than 150000 collected files stop the walk with an error instead of
                // returning a partial list.
                if (output.length() > 150000) {
                    throw new IOException("Quelle zu groß für einen vollständigen mobilen Abgleich.");
                }
            }
        }
    }

    /**
     * Owns the client, connection, session and disk share for one path and must be closed after
     * use; a failing constructor closes whatever it had opened before throwing.
     */
    static final class Handle implements AutoCloseable {
        final SMBClient client;

        Connection connection;

        Session session;

        DiskShare share;

        Handle(SmbPath path, JSONObject credentials) throws IOException {
            SmbConfig config = SmbConfig.builder()
                    .withTimeout(30, TimeUnit.SECONDS)
                    .withSoTimeout(30_000)
                    .build();
            client = new SMBClient(config);
            try {
                connection = client.connect(path.host, path.port);
                String username = credentials.optString("username");
                String domain = credentials.optString("domain");
                if (domain.isEmpty() && username.contains("\\")) {
                    int separator = username.indexOf('\\');
                    domain = username.substring(0, separator);
                    username = username.substring(separator + 1);
                }
                // An empty username selects anonymous login and the password is not used.
                AuthenticationContext authentication = username.isEmpty()
                        ? AuthenticationContext.anonymous()
                        : new AuthenticationContext(username, credentials.optString("password").toCharArray(), domain);
                session = connection.authenticate(authentication);
                share = (DiskShare) session.connectShare(path.share);
            } catch (Exception exception) {
                close();
                // The message is chosen from the SMB status name: LOGON, PASSWORD, ACCOUNT or
                // ACCESS_DENIED mean rejected credentials, BAD_NETWORK_NAME a missing share, and
                // every other failure, including non-SMB exceptions, an unreachable server.
                String message = exception instanceof SMBApiException
                        && (String.valueOf(((SMBApiException) exception).getStatus())
                                .contains("LOGON")
                        || String.valueOf(((SMBApiException) exception).getStatus())
                                .contains("PASSWORD")
                        || String.valueOf(((SMBApiException) exception).getStatus())
                                .contains("ACCOUNT")
                        || String.valueOf(((SMBApiException) exception).getStatus())
                                .contains("ACCESS_DENIED"))
                        ? "NAS-Anmeldung abgelehnt. Bitte als Admin unter Medienquellen → NAS-Anmeldung Benutzername, Passwort und Leserechte prüfen."
                        : exception instanceof SMBApiException
                                && String.valueOf(((SMBApiException) exception).getStatus())
                                        .contains("BAD_NETWORK_NAME")
                        ? "Die NAS-Freigabe wurde nicht gefunden. Bitte als Admin unter Medienquellen → NAS-Anmeldung den Freigabenamen prüfen."
                        : "NAS nicht erreichbar. Vollständigen Freigabepfad und Verbindung im WLAN oder über WireGuard prüfen.";
                throw new IOException(message, exception);
            }
        }

        /**
         * Opens an existing file relative to the share root for reading data and attributes,
         * letting others read, write and delete it meanwhile; FILE_OPEN fails if the file is
         * absent.
         */
        File file(String relativePath) {
            return share.openFile(relativePath, EnumSet.of(AccessMask.FILE_READ_DATA,
                            AccessMask.FILE_READ_ATTRIBUTES), EnumSet.noneOf(FileAttributes.class),
                    SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.noneOf(SMB2CreateOptions.class));
        }

        @Override
        public void close() {
            try { if (share != null) share.close(); } catch (Exception ignored) {}
            try { if (session != null) session.close(); } catch (Exception ignored) {}
            try { if (connection != null) connection.close(); } catch (Exception ignored) {}
            try { client.close(); } catch (Exception ignored) {}
        }
    }
}
