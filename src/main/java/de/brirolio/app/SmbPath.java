/*
 * Parses a share location given as an smb URL or as a UNC or slash path into host, port, share and
 * a backslash-joined folder path, and renders it back or extends it to a child path. parse and
 * child reject dot segments, colons and NUL characters, and key identifies a share for credential
 * lookups regardless of folder or letter case.
 */
package de.brirolio.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

final class SmbPath {
    final String host;

    final int port;

    final String share;

    final String path;

    private SmbPath(String host, int port, String share, String path) {
        this.host = host;
        this.port = port;
        this.share = share;
        this.path = path;
    }

    /**
     * Example: \\nas\Filme\Serien\Krimi gives host nas, port 445, share Filme and path
     * Serien\Krimi; an smb URL must carry no user info, query or fragment, and its spaces are
     * escaped so URI.create accepts them.
     */
    static SmbPath parse(String value) {
        String text = value.trim();
        String host;
        String raw;
        int port = 445;
        if (text.regionMatches(true, 0, "smb://", 0, 6)) {
            URI uri = URI.create(text.replace(" ", "%20"));
            if (uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException("Zugangsdaten separat eingeben.");
            }
            host = uri.getHost();
            port = uri.getPort() == -1 ? 445 : uri.getPort();
            raw = uri.getPath();
        } else {
            text = text.replace('\\', '/');
            while (text.startsWith("/")) text = text.substring(1);
            int separator = text.indexOf('/');
            // Without a slash after the host there is no share part.
            if (separator < 1) {
                throw new IllegalArgumentException("Bitte Server und Freigabe angeben, z. B. \\\\192.168.178.3\\Filme.");
            }
            host = text.substring(0, separator);
            raw = text.substring(separator);
        }
        if (host == null || host.isBlank() || host.contains(":") || port < 1 || port > 65_535) {
            throw new IllegalArgumentException("Ungültiger SMB-Server.");
        }
        ArrayList<String> parts = new ArrayList<>();
        for (String part : raw.replace('\\', '/').split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals(".") || part.equals("..") || part.indexOf(0) >= 0 || part.contains(":")) {
                throw new IllegalArgumentException("Ungültiger Ordnerpfad.");
            }
            parts.add(part);
        }
        if (parts.isEmpty()) throw new IllegalArgumentException("Die Freigabe fehlt.");
        return new SmbPath(host, port, parts.get(0), String.join("\\", parts.subList(1, parts.size())));
    }

    String key() {
        // The folder path is left out, so every folder on one share maps to the same credential
        // entry.
        return host.toLowerCase(Locale.ROOT) + ":" + port + "/" + share.toLowerCase(Locale.ROOT);
    }

    String unc() {
        // For a port other than 445 the result is an smb URI carrying that port; otherwise it is a
        // UNC path.
        if (port != 445) {
            try {
                String relative = "/" + share + (path.isEmpty() ? "" : "/" + path.replace('\\', '/'));
                return new URI("smb", null, host, port, relative, null, null).toASCIIString();
            } catch (Exception exception) {
                throw new IllegalArgumentException(exception);
            }
        }
        return "\\\\" + host + "\\" + share + (path.isEmpty() ? "" : "\\" + path);
    }

    /**
     * Appends a relative path with its separators turned into backslashes, e.g. Neu/film.mkv under
     * path Serien gives Serien\Neu\film.mkv.
     */
    SmbPath child(String relative) {
        if (relative.startsWith("/") || relative.startsWith("\\")) {
            throw new IllegalArgumentException("Relativer Dateipfad erwartet.");
        }
        for (String part : relative.replace('\\', '/').split("/")) {
            if (part.equals("..") || part.equals(".") || part.contains(":") || part.indexOf(0) >= 0) {
                throw new IllegalArgumentException("Ungültiger Dateipfad.");
            }
        }
        return new SmbPath(host, port, share, (path.isEmpty() ? "" : path + "\\") +
                relative.replace('/', '\\'));
    }
}
