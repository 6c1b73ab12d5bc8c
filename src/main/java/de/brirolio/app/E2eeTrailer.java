/*
 * Finds a YouTube trailer key for a visible library title through the catalog's videos component
 * and limits availability checks to keys that belong to titles the profile can see. resolve scores
 * candidate videos, re-verifies the title after the remote fetch, and caches the winning key with
 * its row. status validates a key, confirms before and after probing that it is tied to a cached
 * or listed title, and reports the probe's answer. The default probe requires a successful oEmbed
 * lookup and then parses the privacy-enhanced embed page for playability.
 */
package de.brirolio.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reveals only trailers offered by titles this profile may open. */
final class E2eeTrailer {
    private final E2eeDomain domain;
    private final E2eeCatalog catalog;
    private final Probe probe;
    /**
     * Maps a resolved key to the row it came from; shared across threads and cleared wholesale
     * once it holds 100 entries.
     */
    private final Map<String, E2eeLibraryData.Row> resolved = new ConcurrentHashMap<>();

    /**
     * Availability check for a key, replaceable so status can run without network access.
     */
    interface Probe {
        boolean available(String videoId) throws IOException;
    }

    E2eeTrailer(E2eeDomain domain) { this(domain, E2eeTrailer::available); }

    /** Injects availability verification. */
    E2eeTrailer(E2eeDomain domain, Probe probe) { this(domain, null, probe); }

    /**
     * A null probe falls back to the network check; a null catalog makes every resolve fail with
     * no trailer.
     */
    E2eeTrailer(E2eeDomain domain, E2eeCatalog catalog, Probe probe) {
        this.domain = domain;
        this.catalog = catalog;
        this.probe = probe != null ? probe : E2eeTrailer::available;
    }

    /**
     * Reloads the row and compares four fields, throwing on any difference so a key is not tied to
     * a title whose match or metadata changed.
     */
    private void same(String profile, E2eeLibraryData.Row expected) throws Exception {
        E2eeLibraryData.Row current = domain.visibleItem(profile, expected.get("id"));
        for (String field : List.of("metadata", "kind", "tmdb_id", "matched")) {
            if (!Objects.equals(expected.get(field), current.get(field))) {
                throw new IOException("Die Titelangaben wurden geändert. Bitte erneut öffnen.");
            }
        }
    }

    JSONObject resolve(String profileId, String id) throws Exception {
        E2eeLibraryData.Row item = domain.visibleItem(profileId, id);
        // A title qualifies only when a catalog exists, the item is flagged matched and it has a
        // catalog id.
        if (catalog == null || !E2eeProfiles.flag(item.get("matched")) || item.get("tmdb_id") == null)
            throw new IOException("Kein Trailer verfügbar.");
        // Uses the profile's language setting, defaulting to de-DE.
        String language = domain.read(profileId, false,
                (data, object) -> String.valueOf(E2eeDomain.value(data, "language", "de-DE")));
        // Series are looked up under "tv", every other kind under "movie".
        JSONObject videos = catalog.transientComponent(
                item.get("kind").equals("series") ? "tv" : "movie",
                item.get("tmdb_id"), language, "videos");
        // The catalog fetch may take time, so the title is re-verified before its key is trusted.
        same(profileId, item);
        JSONArray results = videos.getJSONArray("results");
        String best = "";
        int score = -1;
        // Only YouTube entries with an 11-character key count; type Trailer scores 10 else 3,
        // German adds 4, official adds 2, so an official German trailer scores 16 and an official
        // English teaser 5, and ties keep the first.
        for (int i = 0; i < results.length(); i++) {
            JSONObject video = results.getJSONObject(i);
            if (!"YouTube".equals(video.optString("site"))
                    || !video.optString("key").matches("[A-Za-z0-9_-]{11}")) continue;
            int current = ("Trailer".equals(video.optString("type")) ? 10 : 3)
                    + ("de".equals(video.optString("iso_639_1")) ? 4 : 0)
                    + (video.optBoolean("official") ? 2 : 0);
            if (current > score) { score = current; best = video.getString("key"); }
        }
        // With no candidate the key is empty and nothing is cached.
        if (!best.isEmpty()) {
            if (resolved.size() >= 100) resolved.clear();
            resolved.put(best, item);
        }
        return Json.object("ok", true, "key", best, "item_id", id);
    }

    /**
     * A cached key is accepted only if its title is unchanged; otherwise the profile's library
     * must list an item whose trailer field equals the key.
     */
    private void allowed(String profileId, String key) throws Exception {
        E2eeLibraryData.Row resolvedItem = resolved.get(key);
        if (resolvedItem != null) {
            same(profileId, resolvedItem);
            return;
        }
        JSONArray items = domain.library(profileId, null, false);
        for (int i = 0; i < items.length(); i++) {
            if (key.equals(items.getJSONObject(i).optString("trailer"))) return;
        }
        throw new IOException("Dieser Trailer ist für dein Profil nicht freigegeben.");
    }

    JSONObject status(String profileId, String key) throws Exception {
        // Accepts 6 to 20 key characters, a wider range than the 11 resolve emits.
        if (key == null || !key.matches("[A-Za-z0-9_-]{6,20}")) throw E2eeJson.invalid();
        allowed(profileId, key);
        boolean result = probe.available(key);
        // Access is checked again after the slow probe because the title or profile's library may
        // change meanwhile.
        allowed(profileId, key);
        return Json.object("ok", true, "available", result);
    }

    /**
     * Requests without redirects or caches, with 8-second connect and read timeouts; any status
     * other than 200 throws, the body read is passed the byte limit, and the connection is always
     * disconnected.
     */
    private static byte[] read(String spec, int limit, boolean embedded) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "SampleClient");
            connection.setRequestProperty("Accept-Language", "de-DE,de;q=0.9,en;q=0.8");
            // Embed page requests also send Referer and Origin headers.
            if (embedded) {
                connection.setRequestProperty("Referer", "https://www.sample-app.example/");
                connection.setRequestProperty("Origin", "https://www.sample-app.example");
            }
            if (connection.getResponseCode() != 200) throw new IOException("Trailer nicht verfügbar.");
            try (InputStream stream = ApiClient.body(connection)) {
                return ApiClient.readBytes(stream, limit);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Whether the embed page reports the video as playable and does not forbid embedding it.
     */
    static boolean playable(String page) {
        // Unescapes quotes so status fields inside escaped JSON match the same patterns.
        String source = page.replace("\\\"", "\"");
        int preview = source.indexOf("previewPlayabilityStatus");
        int status = preview >= 0 ? preview : source.indexOf("playabilityStatus");
        if (status < 0) return false;
        // Only 3000 characters after the marker are searched, so status and embed fields must lie
        // near it.
        String window = source.substring(status, Math.min(source.length(), status + 3000));
        return Pattern.compile("\"status\"\\s*:\\s*\"OK\"").matcher(window).find()
                && !Pattern.compile("\"playableInEmbed\"\\s*:\\s*false").matcher(window).find();
    }

    /**
     * The oEmbed response must parse as JSON within 64 KiB before the embed page, up to 2 MiB, is
     * fetched and parsed.
     */
    private static boolean available(String id) {
        try {
            String video = URLEncoder.encode("https://www.youtube.com/watch?v=" + id, "UTF-8");
            E2eeJson.object(read("https://www.youtube.com/oembed?url=" + video + "&format=json",
                    65536, false), 65536);
            String origin = URLEncoder.encode("https://www.sample-app.example", "UTF-8");
            String page = new String(read("https://www.youtube-nocookie.com/embed/" + id
                    + "?origin=" + origin, 2 * 1024 * 1024, true), StandardCharsets.UTF_8);
            return playable(page);
        } catch (IOException ignored) {
            // Any network or response failure counts as unavailable.
            return false;
        }
    }
}
