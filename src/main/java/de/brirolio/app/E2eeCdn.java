/*
 * Builds, checks and downloads image URLs on one fixed CDN host, and turns each download into an
 * E2eeCatalog.Image with a freshness window in epoch seconds. reference builds a URL from a poster
 * path and a size from SIZES, and allowed accepts exactly the same URL shape. fetch checks the URL
 * again before connecting and registers the connection with E2eeCancellation until it ends. It
 * then derives a creation time and expiry from the Date, Age, Cache-Control and Expires headers.
 * get is fetch with only the bytes kept.
 */
package de.brirolio.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Fetches images from the public TMDB image CDN. */
final class E2eeCdn {
    static final String BASE = "https://image.tmdb.org/t/p/";
    private static final Set<String> SIZES = Set.of("w185", "w500", "w1280", "original");

    private E2eeCdn() {
    }

    /**
     * The poster must be a slash, 1 to 200 letters, digits, '_' or '-', then a listed extension.
     * For example "/abc.jpg" with "w500" gives BASE + "w500/abc.jpg"; anything else throws
     * E2eeJson.invalid().
     */
    static String reference(String poster, String size) throws IOException {
        if (poster == null || !poster.matches("/[A-Za-z0-9_-]{1,200}\\.(?:jpg|jpeg|png|webp)")
                || !SIZES.contains(size)
        ) throw E2eeJson.invalid();
        return BASE + size + poster;
    }

    /**
     * This pattern accepts exactly the URLs reference can produce, so a URL built there always
     * passes here.
     */
    static boolean allowed(String url) {
        return url != null && url.matches(
                "https://image\\.tmdb\\.org/t/p/(?:w185|w500|w1280|original)/[A-Za-z0-9_-]{1,200}\\.(?:jpg|jpeg|png|webp)"
        );
    }

    static byte[] get(String url) throws IOException {
        return fetch(url).bytes();
    }

    static E2eeCatalog.Image fetch(String url) throws IOException {
        // The check runs before openConnection, so a rejected URL never causes a request.
        if (!allowed(url)) throw E2eeJson.invalid();
        var connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            // Paired with closed in the finally block, so the registration is removed on every
            // exit, thrown errors included.
            E2eeCancellation.opened(connection);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            // With redirects off, a 3xx response fails the HTTP_OK check below instead of being
            // followed to a URL that allowed never checked.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Das Bild ist gerade nicht verfügbar.");
            }
            try (InputStream input = connection.getInputStream()) {
                var bytes = ApiClient.readBytes(input, 10 * 1024 * 1024);
                try {
                    var type = E2eeImageFormat.signature(bytes);
                    var received = System.currentTimeMillis() / 1_000;
                    // A missing Date header defaults to the receipt time, which makes the apparent
                    // age 0.
                    var date = connection.getHeaderFieldDate("Date", received * 1_000) / 1_000;
                    var apparent = Math.max(0, received - date);
                    // An unparsable Age header counts as the maximum age
                    var age = 90L * 86_400L;
                    try {
                        age = Math.max(0,
                                Long.parseLong(Objects.toString(connection.getHeaderField("Age"), "0")));
                    } catch (NumberFormatException ignored) {
                    }
                    // Example: received 1_000_000, Date 999_900 (apparent 100), Age 300 gives
                    // created = 1_000_000 - 300 = 999_700. Capping age at received and the outer
                    // max keep created at 0 or above.
                    var created = Math.max(0, received - Math.max(apparent, Math.min(age, received)));
                    var lifetime = created + 90L * 86_400L;
                    // Each directive can only lower lifetime. no-store and no-cache set it to 0.
                    // max-age, with quotes removed and clamped to 0..90 days, counts from created:
                    // max-age=3600 gives 999_700 + 3600 = 1_003_300. A max-age that does not parse
                    // sets it to 0.
                    for (var directive : Objects.toString(connection.getHeaderField("Cache-Control"), "")
                            .toLowerCase(Locale.ROOT).split(",")) {
                        directive = directive.trim();
                        if (directive.equals("no-store") || directive.equals("no-cache")
                                || directive.startsWith("no-cache="))
                            lifetime = 0;
                        else if (directive.startsWith("max-age=")) {
                            try {
                                lifetime = Math.min(lifetime, created + Math.max(0, Math.min(
                                        Long.parseLong(directive.substring("max-age=".length()).replace("\"", "")),
                                        90L * 86_400L)));
                            } catch (NumberFormatException ignored) {
                                lifetime = 0;
                            }
                        }
                    }
                    var expires = connection.getHeaderFieldDate("Expires", -1);
                    // Expires arrives in milliseconds and is turned into seconds. It can only
                    // shorten the lifetime, and -1 (missing or unparsable) skips it.
                    if (expires >= 0) lifetime = Math.min(lifetime, expires / 1_000);
                    return new E2eeCatalog.Image(type, bytes, created, lifetime);
                } catch (IOException error) {
                    // The downloaded image is zeroed before the error is rethrown, so a failed
                    // format check does not leave its bytes in memory.
                    Arrays.fill(bytes, (byte) 0);
                    throw error;
                }
            }
        } finally {
            E2eeCancellation.closed(connection);
            connection.disconnect();
        }
    }
}
