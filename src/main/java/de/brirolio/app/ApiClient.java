/*
 * Sends JSON requests to one fixed server and opens media connections, letting an optional native
 * router answer or act on a request first. call writes an optional JSON body, reads at most 64 MiB
 * of the response (gzip-decoded when marked), parses it, and turns a non-2xx answer without an
 * error field into an error object; get, post and require build on it. downloadInfo and
 * seasonDownloads first confirm access through the summary library listing, then fetch the item
 * detail, sort its files and build one download record per selected file with neighbour ids and
 * resume position. Every server request carries the stored device token when one is present.
 */
package de.brirolio.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    static final String SERVER = "https://www.media-server.example";
    String testServer;
    E2eeWire.Connections testConnections;
    /**
     * When set, connect calls its direct method before opening a connection, and call asks it for
     * an answer before using the network.
     */
    E2eeRouter nativeRouter;

    final SecureStore store;

    ApiClient(SecureStore store) {
        this.store = store;
    }

    /**
     * The router is only notified here and the server connection is opened either way.
     * IOExceptions from the router pass through unchanged; any other exception is wrapped so
     * callers only have to handle IOException.
     */
    HttpURLConnection connect(String path, String method, String token) throws IOException {
        if (nativeRouter != null) try {
            nativeRouter.direct(path, method, token);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Die private Bibliothek konnte nicht geöffnet werden.", e);
        }
        return connection(path, method, token);
    }

    /**
     * The connection is configured but not yet connected, so callers can still enable output and
     * add headers. With redirects turned off, a 3xx response reaches the caller as it is.
     */
    private HttpURLConnection connection(String path, String method, String token) throws IOException {
        // Tokens of local private sessions must never leave the device
        if (token != null && token.startsWith("ck-local-"))
            throw new IOException("Private Sitzung darf nicht an den Server gesendet werden.");
        if (!path.startsWith("/api/") && !path.startsWith("/media/"))
            throw new IOException("Unzulässiger Serverpfad.");
        // The path check above ensures the path starts with a slash, so appending it to SERVER
        // always yields a path on that host.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("User-Agent", "Brirolio-Android/1.0.82");
        connection.setRequestProperty("X-App-Platform", "android");
        connection.setRequestProperty("X-App-Version", "1.0.82");
        // An empty stored value means no device token header is sent.
        String deviceToken = store.get("device_token", "");
        if (!deviceToken.isEmpty()) connection.setRequestProperty("X-Device-Token", deviceToken);
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * Status 400 or above reads the error stream. A null stream becomes an empty one, so callers
     * can read and parse without a null check. Gzip is decoded only when the response declares it,
     * which matters because gzip is requested explicitly.
     */
    static InputStream body(HttpURLConnection connection) throws IOException {
        InputStream input = connection.getResponseCode() >= 400
                ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) return new ByteArrayInputStream(new byte[0]);
        return "gzip".equalsIgnoreCase(connection.getContentEncoding())
                ? new GZIPInputStream(input) : input;
    }

    /**
     * A non-null router answer skips the network; null falls through to the server.
     */
    JSONObject call(String path, String method, JSONObject payload, String token) throws IOException {
        if (nativeRouter != null) {
            JSONObject answer;
            try {
                answer = nativeRouter.route(path, method, payload, token);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Die private Bibliothek konnte nicht geöffnet werden.", e);
            }
            if (answer != null) return answer;
        }
        HttpURLConnection connection = connection(path, method, token);
        // Stays -1 until a response code has arrived, which separates an unreachable server from a
        // failure after the server answered.
        int connected = -1;
        try {
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            connected = connection.getResponseCode();
            try (InputStream input = body(connection)) {
                // Reading stops with an IOException once the body would exceed 64 MiB.
                String raw = new String(readBytes(input, 64 * 1024 * 1024), StandardCharsets.UTF_8);
                JSONObject result;
                try {
                    result = Json.parse(raw);
                } catch (RuntimeException malformed) {
                    throw new IOException("Der Brirolio-Server hat keine gültige Antwort gesendet.");
                }
                // A 500 whose body is {"error":"x"} is returned unchanged; a 404 with body {}
                // becomes an error object reading "Serverfehler 404".
                if ((connection.getResponseCode() < 200 || connection.getResponseCode() >= 300)
                        && !result.has("error")) {
                    return Json.error("Serverfehler " + connection.getResponseCode());
                }
                return result;
            }
        } catch (IOException networkFailure) {
            // Failures before any response code arrived mean the server is unreachable
            if (connected < 0) throw new NetworkUnavailable(networkFailure);
            throw networkFailure;
        } finally {
            // Runs on every exit from the network path, including when the output write or the
            // read throws.
            connection.disconnect();
        }
    }

    JSONObject get(String path, String token) throws IOException {
        return call(path, "GET", null, token);
    }

    /**
     * Comparing against limit - read instead of size + read avoids int overflow. With limit 100,
     * 90 bytes buffered and 20 more read, 90 > 80 throws; exactly limit bytes are accepted.
     */
    static byte[] readBytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() > limit - read) throw new IOException("Antwort zu groß.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    JSONObject post(String path, JSONObject payload, String token) throws IOException {
        return call(path, "POST", payload, token);
    }

    /**
     * Any answer whose ok is not true becomes an IOException carrying the server's error text, or
     * a default message.
     */
    JSONObject require(String path, String token) throws IOException {
        JSONObject answer = get(path, token);
        if (!answer.optBoolean("ok"))
            throw new IOException(answer.optString("error", "Zugriff verweigert."));
        return answer;
    }

    JSONObject playInfo(String fileId, String token) throws IOException {
        // The pattern allows 1 to 80 letters, digits, underscores or hyphens, so the id can go
        // into the path without escaping.
        if (!fileId.matches("[A-Za-z0-9_-]{1,80}"))
            throw new IOException("Ungültige Datei.");
        return require("/api/files/" + fileId + "/play", token);
    }

    /**
     * The first summary item that lists the file id is loaded in full; the file's position in the
     * sorted detail list is then used to build the record. If the detail lacks the file, the
     * search moves on to later items. Missing required JSON keys become an IOException.
     */
    JSONObject downloadInfo(String fileId, String token) throws IOException {
        if (!fileId.matches("[A-Za-z0-9_-]{1,80}"))
            throw new IOException("Ungültige Datei.");
        // A single timestamp is taken before the network calls and passed to the record builder.
        long generated = System.currentTimeMillis();
        try {
            JSONArray allowed = require("/api/library?summary=1", token).getJSONArray("items");
            for (int i = 0; i < allowed.length(); i++) {
                JSONObject item = allowed.getJSONObject(i);
                JSONArray files = item.getJSONArray("files");
                boolean contains = false;
                for (int f = 0; f < files.length(); f++) {
                    if (fileId.equals(files.getJSONObject(f).optString("id"))) contains = true;
                }
                if (!contains) continue;
                JSONObject detail = require("/api/library/item?item_id="
                        + URLEncoder.encode(item.getString("id"), "UTF-8"), token).getJSONObject("item");
                List<JSONObject> ordered = orderedFiles(detail);
                for (int index = 0; index < ordered.size(); index++) {
                    if (fileId.equals(ordered.get(index).optString("id")))
                        return downloadInfo(detail, ordered, index, generated);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Dateiinformationen sind unvollständig.", e);
        }
        throw new IOException("Dieser Titel ist für dein Profil nicht freigegeben.");
    }

    /**
     * A missing season counts as 1 and a missing episode as 0, with relative_path as the last
     * tie-breaker. For example, season 1 episode 10 sorts before season 2 episode 1.
     */
    static List<JSONObject> orderedFiles(JSONObject detail) throws JSONException {
        List<JSONObject> ordered = new ArrayList<>();
        JSONArray files = detail.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) ordered.add(files.getJSONObject(i));
        ordered.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("season", 1))
                .thenComparingInt(item -> item.optInt("episode", 0))
                .thenComparing(item -> item.optString("relative_path")));
        return ordered;
    }

    static JSONObject downloadInfo(JSONObject detail, List<JSONObject> ordered, int index) throws JSONException {
        return downloadInfo(detail, ordered, index, System.currentTimeMillis());
    }

    /**
     * For a series the title gets season and episode appended, e.g. "Title · Staffel 2 · Folge 3";
     * here a missing episode shows as 1, while the stored episode field defaults to 0. Previous
     * and next ids are filled only for series, with an empty string at either end of the list.
     * resume_ms is 0 for a watched file. The season end offset is looked up by the season number
     * as a string key and is 0 when the map or the key is missing.
     */
    static JSONObject downloadInfo(JSONObject detail, List<JSONObject> ordered, int index, long generated)
            throws JSONException {
        JSONObject selected = ordered.get(index);
        boolean series = detail.optString("type").equals("series");
        StringBuilder title = new StringBuilder(detail.optString("title"));
        if (series) title.append(" · Staffel ")
                .append(selected.optInt("season", 1))
                .append(" · Folge ")
                .append(selected.optInt("episode", 1));
        JSONObject result = Json.object(
                "ok", true,
                "file_id", selected.getString("id"),
                "path", selected.optString("full_path"),
                "available", selected.optBoolean("available", true),
                "player_title", title.toString(),
                "resume_ms", selected.optBoolean("watched") ? 0L : selected.optLong("progress_ms"),
                "is_series", series,
                "previous_file_id", series && index > 0
                        ? ordered.get(index - 1).optString("id") : "",
                "next_file_id", series && index + 1 < ordered.size()
                        ? ordered.get(index + 1).optString("id") : "",
                "season_end_offset_seconds", detail.optJSONObject("season_end_offsets") == null
                        ? 0L : detail.getJSONObject("season_end_offsets")
                        .optLong(String.valueOf(selected.optInt("season", 1)))
        );
        result.put("item_id", detail.getString("id"));
        // Season is stored as at least 1 and episode as at least 0, even when the file holds lower
        // values.
        result.put("season", Math.max(1, selected.optInt("season", 1)));
        result.put("episode", Math.max(0, selected.optInt("episode", 0)));
        OfflineMedia.displayInfo(result, detail);
        OfflinePlayback.capture(result, selected, generated);
        return result;
    }

    /**
     * Permission comes from the file ids listed for the series in the summary. If several summary
     * entries share the id, the last one is used. The detail must report the same id and the
     * series type before any record is built.
     */
    List<JSONObject> seasonDownloads(String seriesId, int season, String token) throws IOException {
        if (!seriesId.matches("[A-Za-z0-9_-]{1,80}") || season < 0 || season > 10_000)
            throw new IOException("Ungültige Staffel.");
        long generated = System.currentTimeMillis();
        try {
            JSONArray allowed = require("/api/library?summary=1", token).getJSONArray("items");
            JSONObject series = null;
            for (int i = 0; i < allowed.length(); i++) {
                JSONObject candidate = allowed.getJSONObject(i);
                if (seriesId.equals(candidate.optString("id"))) series = candidate;
            }
            if (series == null || !series.optString("type").equals("series"))
                throw new IOException("Diese Serie ist für dein Profil nicht freigegeben.");
            Set<String> permitted = new HashSet<>();
            JSONArray listedFiles = series.getJSONArray("files");
            for (int i = 0; i < listedFiles.length(); i++)
                permitted.add(listedFiles.getJSONObject(i).getString("id"));
            JSONObject detail = require("/api/library/item?item_id="
                    + URLEncoder.encode(seriesId, "UTF-8"), token).getJSONObject("item");
            if (!seriesId.equals(detail.optString("id")) || !detail.optString("type").equals("series"))
                throw new IOException("Serieninformationen sind unvollständig.");
            List<JSONObject> ordered = orderedFiles(detail);
            List<JSONObject> result = new ArrayList<>();
            Set<String> included = new HashSet<>();
            for (int index = 0; index < ordered.size(); index++) {
                JSONObject file = ordered.get(index);
                String fileId = file.optString("id");
                // Season 0 counts as the first season
                int fileSeason = file.optInt("season", 1) == 0 ? 1 : file.optInt("season", 1);
                // The file must be in the requested season, have a valid id, be permitted and not
                // be seen before; included.add returns false for a repeated id.
                if (fileSeason != season || !fileId.matches("[A-Za-z0-9_-]{1,80}")
                        || !permitted.contains(fileId) || !included.add(fileId)) continue;
                // The index refers to the full list across all seasons, so the previous and next
                // ids can point into a neighbouring season.
                result.add(downloadInfo(detail, ordered, index, generated));
            }
            if (result.isEmpty())
                throw new IOException("Für diese Staffel sind keine freigegebenen Folgen vorhanden.");
            return result;
        } catch (JSONException exception) {
            throw new IOException("Staffelinformationen sind unvollständig.", exception);
        }
    }

    /**
     * Thrown only by call, when the request failed before any response code arrived.
     */
    static final class NetworkUnavailable extends IOException {
        NetworkUnavailable(IOException cause) {
            super("Brirolio ist momentan nicht erreichbar.", cause);
        }
    }
}
