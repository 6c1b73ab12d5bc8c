/*
 * Holds one validated Android update release and serializes it back to JSON with the fixed package
 * name. parse accepts only a version code of at least 1, an x.y.z version, this package, a size up
 * to 500 MiB, a 64-digit hex SHA-256 and a bare https URL on one fixed host whose path names that
 * version, e.g. 1.4.2 requires /downloads/android/Brirolio-Android-1.4.2.apk.
 */
package de.brirolio.app;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

record UpdateRelease(int code, String version, String url, long size, String sha256) {
    JSONObject json() {
        return Json.object("version_code", code, "version", version, "url", url,
                "size", size, "sha256", sha256, "package", "de.brirolio.app");
    }

    static UpdateRelease parse(JSONObject value) throws IOException {
        try {
            int code = value.getInt("version_code");
            String version = value.getString("version");
            String rawUrl = value.getString("url");
            String digest = value.getString("sha256");
            long size = value.getLong("size");
            URI url = URI.create(rawUrl);
            if (code < 1 || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
                    !"de.brirolio.app".equals(value.getString("package")) ||
                    size <= 0 || size > 500L * 1024 * 1024 ||
                    !digest.matches("[a-fA-F0-9]{64}") ||
                    !"https".equals(url.getScheme()) ||
                    !"www.app-downloads.example".equals(url.getHost()) ||
                    url.getPort() != -1 || url.getRawUserInfo() != null ||
                    url.getRawQuery() != null || url.getRawFragment() != null ||
                    !url.getRawPath().equals("/downloads/android/Brirolio-Android-" +
                            version + ".apk")) {
                throw new IOException("Die Updateinformationen sind ungültig.");
            }
            return new UpdateRelease(code, version, rawUrl, size, digest.toLowerCase(Locale.ROOT));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Die Updateinformationen sind ungültig.", e);
        }
    }
}
