/*
 * Routes API calls, each given as a target string, an HTTP method, an optional JSON body and a
 * token, to domain helpers that all share one E2eeDomain. parse checks the target and splits it
 * into a route and a decoded query map. call answers profile listing, setup status, login and
 * setup before any token check. It then puts the native token in for listed device routes, checks
 * the token, and dispatches GET requests to get and POST requests through a switch. matching and
 * extras exist only when a catalog is given, and routes that need them fail with the unavailable
 * error otherwise; seriesReplacement is created by the first prepare call and kept on this facade.
 */
package de.brirolio.app;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeFacade {
    /**
     * Starts as the unavailable store until photos(...) replaces it; each avatar change reads
     * whatever store is set at that moment.
     */
    private E2eeProfileImages.Store photos = E2eeProfileImages.unavailable();
    private final E2eeDomain domain;
    private final E2eeAdmin admin;
    private final E2eeTrailer.Probe trailerProbe;
    private final E2eeTrailer trailers;
    private final E2eeMatching matching;
    private final E2eeInventory inventory;
    private final E2eeExtras extras;
    /**
     * Queried per request, and only when a listed device route arrives with a null or empty token.
     */
    private final Supplier<String> nativeToken;
    private final E2eeFileOperations files;
    private final E2eeRelocation relocation;
    private final E2eeRepair repair;
    private final E2eeMovieInventory movieInventory;
    private final E2eeMovieRenames movieRenames;
    /**
     * Not final: it stays null until the first series-replacement prepare, and commit is rejected
     * while it is null.
     */
    private E2eeSeriesReplacement seriesReplacement;

    /**
     * Delegates with a null catalog, so matching and extras are null and routes needing them
     * report unavailable.
     */
    E2eeFacade(E2eeDomain domain, Supplier<String> nativeToken) {
        this(domain, nativeToken, null);
    }

    E2eeFacade(E2eeDomain domain, Supplier<String> nativeToken, E2eeCatalog catalog) {
        this(domain, nativeToken, catalog, null);
    }

    E2eeFacade(E2eeDomain domain, Supplier<String> nativeToken, E2eeCatalog catalog,
               E2eeTrailer.Probe trailerProbe) {
        this.domain = domain;
        trailers = new E2eeTrailer(domain, catalog, trailerProbe);
        this.trailerProbe = trailerProbe;
        admin = new E2eeAdmin(domain);
        // Without a catalog this is null, and inventory and movieInventory receive that null
        // matching as well.
        matching = catalog == null ? null : new E2eeMatching(domain, catalog);
        inventory = new E2eeInventory(domain, matching);
        extras = catalog == null ? null : new E2eeExtras(domain, catalog);
        this.nativeToken = nativeToken;
        files = new E2eeFileOperations(domain);
        relocation = new E2eeRelocation(domain);
        repair = new E2eeRepair(domain);
        movieInventory = new E2eeMovieInventory(domain, matching);
        movieRenames = new E2eeMovieRenames(domain);
    }

    /**
     * Returns the same instance so the setters can be chained; E2eeAvatar is built per request, so
     * a later call affects later avatar posts.
     */
    E2eeFacade photos(E2eeProfileImages.Store photos) {
        this.photos = photos;
        return this;
    }

    /**
     * Does nothing when there is no catalog, since matching is then null.
     */
    E2eeFacade playbackPriority(PlaybackPriority priority) {
        if (matching != null) matching.playbackPriority(priority);
        return this;
    }

    E2eeFacade automaticMatching(Executor executor, Runnable changed) {
        if (matching != null) matching.background(executor, changed);
        return this;
    }

    /**
     * Checks the token with the flag true before looking at matching, so a bad token fails even
     * when matching is absent; with no catalog the result is null.
     */
    E2eeMatching.Work beginMatching(String token, E2eeMatching.Guard guard) throws Exception {
        domain.require(token, true);
        return matching == null ? null : matching.begin(token, guard);
    }

    record Request(String route, Map<String, String> query) {
        /**
         * Returns the fallback only when the key is absent; a key given with an empty value yields
         * "".
         */
        String value(String key, String fallback) { return query.getOrDefault(key, fallback); }
        /**
         * Rejects any query key not among the names; with no names passed, any query parameter at
         * all is rejected.
         */
        void only(String... names) throws IOException {
            if (!Set.of(names).containsAll(query.keySet())) throw E2eeJson.invalid();
        }
    }

    /**
     * Example: "/api/library?summary=1" gives route "/api/library" and {summary=1}; "/api/x?"
     * gives an empty query; "/api/x?a", "/api/x?=v", "/api/x?a=1&a=2" and "/api/x?a=1&" are all
     * invalid, the last because split with -1 keeps the trailing empty pair.
     */
    static Request parse(String target) throws IOException {
        if (target == null || target.length() > 8192 || target.indexOf('#') >= 0) {
            throw E2eeJson.invalid();
        }
        int split = target.indexOf('?');
        String route = split < 0 ? target : target.substring(0, split);
        // The route must start with /api/ and use only letters, digits, '_', '/' and '-', so '.'
        // and '%' cannot appear; "//" is refused, which keeps an empty segment such as
        // "/api/files//play" out.
        if (!route.matches("/api/[A-Za-z0-9_/-]+") || route.contains("//")) throw E2eeJson.invalid();
        Map<String, String> query = new LinkedHashMap<>();
        if (split >= 0 && !target.substring(split + 1).isEmpty()) {
            for (String pair : target.substring(split + 1).split("&", -1)) {
                int equals = pair.indexOf('=');
                if (equals < 1) throw E2eeJson.invalid();
                // The pair is split on the raw '&' and '=' before decoding, so encoded separators
                // stay inside the value; duplicates are compared after decoding, so "a=1&%61=2" is
                // rejected.
                if (query.putIfAbsent(decode(pair.substring(0, equals)),
                        decode(pair.substring(equals + 1))) != null) throw E2eeJson.invalid();
            }
        }
        return new Request(route, query);
    }

    /**
     * URLDecoder turns '+' into a space and throws IllegalArgumentException on malformed escapes
     * such as "%zz", which is mapped to the invalid error. Decoded control characters, DEL and
     * U+FFFD are refused; U+FFFD also stands in for bytes that are not valid UTF-8.
     */
    private static String decode(String value) throws IOException {
        try {
            String decoded = URLDecoder.decode(value, "UTF-8");
            if (decoded.chars().anyMatch(c -> c < 32 || c == 127) || decoded.indexOf('\uFFFD') >= 0) {
                throw E2eeJson.invalid();
            }
            return decoded;
        } catch (IllegalArgumentException ignored) {
            throw E2eeJson.invalid();
        }
    }

    JSONObject call(String target, String method, JSONObject body, String token) throws Exception {
        Request request = parse(target);
        String route = request.route();
        // && binds tighter than ||, so this rejects any method other than GET or POST, and a GET
        // that carries a body.
        if (!Set.of("GET", "POST").contains(method) || method.equals("GET") && body != null) {
            throw E2eeJson.invalid();
        }
        // These four routes are handled before the token check, so they work without a session.
        if (method.equals("GET") && route.equals("/api/profiles")) {
            request.only();
            return Json.object("ok", true, "profiles", domain.profiles());
        }
        if (method.equals("GET") && route.equals("/api/setup/status")) {
            request.only();
            JSONArray profiles = domain.profiles();
            // configured is true once at least one profile exists.
            return Json.object("ok", true, "configured", profiles.length() > 0,
                    "profiles", profiles, "tmdb_key_set", true, "version", "1.0.82");
        }
        if (method.equals("POST") && route.equals("/api/login")) {
            request.only();
            if (body == null) throw E2eeJson.invalid();
            // A body without "pin" is passed as an empty PIN.
            return domain.login(E2eeJson.string(body, "profile_id"),
                    body.has("pin") ? E2eeJson.string(body, "pin") : "");
        }
        if (method.equals("POST") && route.equals("/api/setup")) {
            request.only();
            if (body == null) throw E2eeJson.invalid();
            return domain.setup(body);
        }
        // Device routes without a session token use the app's native token.
        if ((token == null || token.isEmpty()) && Set.of(
                "/api/device/nas-connections", "/api/device/inventory-config", "/api/device/inventory-state",
                "/api/device/inventory", "/api/device/file-metadata", "/api/device/movie-inventory",
                "/api/device/movie-inventory/prepare", "/api/device/movie-inventory/commit").contains(route)) {
            // A token the caller supplies is never replaced; only a missing or empty one is.
            token = nativeToken.get();
        }
        // Runs after the substitution, so the native token goes through the same check.
        domain.require(token, false);
        // GET routes do their own query checks in get; every POST route below accepts no query
        // parameters and needs a body.
        if (method.equals("GET")) return get(request, token);
        request.only();
        if (body == null) throw E2eeJson.invalid();
        return switch (route) {
            case "/api/settings" -> admin.settings(token, body);
            case "/api/progress" -> domain.progress(token, body);
            case "/api/state/watched" -> domain.state(token, body, "watched");
            case "/api/state/favorite" -> domain.state(token, body, "favorite");
            case "/api/collection" -> admin.collection(token, "collection", body);
            case "/api/collections/manage" -> admin.collection(token, "collection_manage", body);
            case "/api/collections/reset" -> admin.collection(token, "collection_reset", body);
            case "/api/collections/header" -> admin.collection(token, "collection_header", body);
            case "/api/home/dismiss" -> domain.dismiss(token, body);
            case "/api/rematch" -> {
                if (matching == null) throw unavailable();
                yield matching.apply(token, body);
            }
            case "/api/profiles" -> domain.createProfile(token, body);
            case "/api/profiles/update" -> domain.updateProfile(token, body);
            case "/api/profiles/delete" -> domain.deleteProfile(token, body);
            case "/api/me" -> domain.preferences(token, body, "profile_update");
            case "/api/me/home-preferences" -> domain.preferences(token, body, "home_preferences");
            case "/api/me/playback-preferences" -> domain.preferences(token, body, "playback_preferences");
            // A new E2eeAvatar is built for each request with the photos store current at that
            // time.
            case "/api/me/avatar" -> new E2eeAvatar(domain, E2eeImageFormat::avatar, photos).change(token, body);
            case "/api/history/reset" -> domain.resetHistory(token);
            case "/api/access" -> domain.access(token, body);
            case "/api/season-playback-setting" -> domain.season(token, body);
            case "/api/settings/nas" -> admin.nas(token, body);
            case "/api/search-tmdb" -> {
                if (matching == null) throw unavailable();
                yield matching.search(token, body);
            }
            // Built per request with matching, which may be null.
            case "/api/device/inventory" -> new E2eeSeriesInventory(domain, matching).reconcile(token, body);
            case "/api/device/file-metadata" -> inventory.metadata(token, body);
            case "/api/device/movie-inventory/prepare" -> movieInventory.prepare(token, body);
            case "/api/device/movie-inventory/commit" -> movieInventory.commit(token, body);
            case "/api/device/movie-renames/commit" -> movieRenames.commit(token, body);
            case "/api/device/movie-renames/verify" -> movieRenames.verify(token, body);
            case "/api/device/series-replacement/prepare" -> {
                // Created on the first prepare and reused by later prepares and commits on this
                // facade.
                if (seriesReplacement == null) {
                    seriesReplacement = new E2eeSeriesReplacement(domain);
                }
                yield seriesReplacement.prepare(token, body);
            }
            case "/api/device/series-replacement/commit" -> {
                // A commit before any prepare on this facade is rejected as invalid.
                if (seriesReplacement == null) throw E2eeJson.invalid();
                yield seriesReplacement.commit(token, body);
            }
            case "/api/library/movie-relocate" -> relocation.commit(token, body);
            case "/api/library/movie-relocation/repair/prepare" -> repair.prepare(token, body);
            case "/api/library/movie-relocation/repair/commit" -> repair.commit(token, body);
            case "/api/library/movie-relocation/prepare" -> relocation.prepare(token, body);
            case "/api/library/movie-remove" -> files.remove(token, body);
            // An unknown POST route reports unavailable rather than invalid.
            default -> throw unavailable();
        };
    }

    private JSONObject get(Request request, String token) throws Exception {
        if (request.route().equals("/api/ui-sort-keys")) {
            request.only();
            // Collects the ids of items the actor may see and passes them, with an admin flag that
            // excludes child profiles, to admin.collections; only the names array is returned.
            return domain.read(token, false, (data, actor) -> {
                Set<String> allowed = new HashSet<>();
                for (E2eeLibraryData.Row item : data.rows("items")) {
                    if (E2eeProfiles.permitted(data, actor, item)) allowed.add(item.get("id"));
                }
                return Json.object("ok", true,
                        "collection_names", admin.collections(
                                data, allowed, E2eeProfiles.flag(actor.get("is_admin"))
                                        && !E2eeProfiles.flag(actor.get("is_child")))
                                .getJSONArray("collections"));
            });
        }
        if (request.route().equals("/api/library/extras")) {
            request.only("item_id", "part");
            if (extras == null) throw unavailable();
            // part defaults to "images"; any value other than images or credits is invalid, and
            // the boolean passed is true only for images.
            String part = request.value("part", "images");
            if (!Set.of("images", "credits").contains(part)) throw E2eeJson.invalid();
            return extras.extras(token, request.value("item_id", ""), part.equals("images"));
        }
        if (request.route().equals("/api/library/actor")) {
            request.only("item_id", "cast_index");
            if (extras == null) throw unavailable();
            return extras.actor(token, request.value("item_id", ""), request.value("cast_index", ""));
        }
        if (request.route().equals("/api/library/trailer")) {
            request.only("item_id");
            return trailers.resolve(token, request.value("item_id", ""));
        }
        if (request.route().equals("/api/trailer/status")) {
            request.only("key");
            return trailers.status(token, request.value("key", ""));
        }
        String route = request.route();
        if (route.equals("/api/library/item")) {
            request.only("item_id");
            JSONArray items = domain.library(token, request.value("item_id", ""), false);
            // Exactly one match is required; both zero and several results report the title as not
            // found.
            if (items.length() != 1) throw new IOException("Titel nicht gefunden.");
            return Json.object("ok", true, "item", items.getJSONObject(0));
        }
        if (route.equals("/api/library/movie-relocation")) {
            request.only("item_id", "file_id");
            return relocation.preview(token, request.value("item_id", ""), request.value("file_id", ""));
        }
        if (route.equals("/api/library/movie-removal")) {
            request.only("item_id");
            return files.preview(token, request.value("item_id", ""));
        }
        if (route.equals("/api/device/playback-sources")) {
            request.only("file_id");
            // Looks up the file by household and file_id, refuses it unless its item exists and
            // the actor may see it, then keeps the sources whose id equals the file's source_id,
            // which may be none.
            return domain.read(token, false, (data, actor) -> {
                String fileId = request.value("file_id", "");
                E2eeLibraryData.Row file = data.find("files", List.of(data.household, fileId));
                if (file == null) throw new IOException("Datei nicht gefunden.");
                E2eeLibraryData.Row item = data.find("items", List.of(data.household, file.get("item_id")));
                if (item == null || !E2eeProfiles.permitted(data, actor, item)) {
                    throw new IOException("Dieser Titel ist für dein Profil nicht freigegeben.");
                }
                JSONArray selected = new JSONArray();
                JSONArray sources = E2eeAdmin.sources(data);
                for (int i = 0; i < sources.length(); i++) {
                    if (file.get("source_id").equals(sources.getJSONObject(i).getString("id"))) {
                        selected.put(sources.getJSONObject(i));
                    }
                }
                return Json.object("ok", true, "sources", selected);
            });
        }
        if (route.equals("/api/device/inventory-state")) {
            request.only("source_id");
            return inventory.state(token, request.value("source_id", ""));
        }
        if (route.equals("/api/library")) {
            request.only("summary");
            // Summary mode is on only for the exact value "1".
            boolean summary = request.value("summary", "").equals("1");
            return domain.read(token, false, (data, actor) -> {
                JSONArray items = domain.library(token, null, summary);
                Set<String> ids = new HashSet<>();
                // updated is the highest updated_at among the returned items, read as 0 when
                // missing; with values 10 and 25 it becomes 25, and with no items it stays 0 and
                // is sent as JSON null.
                double updated = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    ids.add(item.getString("id"));
                    updated = Math.max(updated, item.optDouble("updated_at", 0));
                }
                JSONObject collections = admin.collections(
                        data, ids, E2eeProfiles.flag(actor.get("is_admin"))
                                && !E2eeProfiles.flag(actor.get("is_child")));
                return Json.object("ok", true, "items", items, "summary", summary,
                        "file_aliases", E2eeFileAliases.visible(data, items),
                        "updated_at", updated == 0 ? JSONObject.NULL : updated,
                        "collection_names", collections.getJSONArray("collections"),
                        "collection_headers", collections.getJSONObject("collection_headers"));
            });
        }
        if (route.equals("/api/access")) {
            request.only("item_id");
            // Lists only child profiles; allowed is true only when an item_access row exists for
            // that profile and item and its allowed flag is set, so a missing row counts as not
            // allowed.
            return domain.read(token, true, (data, actor) -> {
                String itemId = request.value("item_id", "");
                if (data.find("items", List.of(data.household, itemId)) == null) {
                    throw new IOException("Titel nicht gefunden.");
                }
                JSONArray profiles = new JSONArray();
                for (E2eeLibraryData.Row profile : data.rows("profiles")) {
                    if (!E2eeProfiles.flag(profile.get("is_child"))) continue;
                    E2eeLibraryData.Row grant = data.find(
                            "item_access", List.of(data.household, profile.get("id"), itemId));
                    JSONObject view = E2eeProfiles.publicProfile(data, profile);
                    view.put("allowed", grant != null && E2eeProfiles.flag(grant.get("allowed")));
                    profiles.put(view);
                }
                return Json.object("ok", true, "profiles", profiles);
            });
        }
        // Every route from here on accepts no query parameters.
        request.only();
        // "/api/files/" is 11 characters and "/play" 5, so a length of at least 16 keeps
        // substring(11, length - 5) in range; "/api/files/abc/play" (19 characters) yields "abc".
        // The id pattern refuses '/', so nested paths fail.
        if (route.startsWith("/api/files/") && route.endsWith("/play") && route.length() >= 16) {
            String fileId = route.substring(11, route.length() - 5);
            if (!fileId.matches("[A-Za-z0-9_-]{1,80}")) {
                throw E2eeJson.invalid();
            }
            return domain.play(token, fileId);
        }
        return switch (route) {
            case "/api/me" -> domain.me(token);
            case "/api/device/nas-connections" -> connections(token, true);
            case "/api/settings/nas" -> connections(token, false);
            case "/api/settings" -> domain.read(token, true, (data, actor) -> settings(data));
            // Preferences are stored per actor under "home_preferences:" plus the actor id, with
            // HomePreferences.defaults() when nothing is stored.
            case "/api/me/home-preferences" ->
                    domain.read(token, false, (data, actor) -> Json.object("ok", true,
                            "home_preferences", E2eeDomain.value(data,
                                    "home_preferences:" + actor.get("id"), HomePreferences.defaults())));
            case "/api/device/movie-renames" -> movieRenames.begin(token);
            case "/api/admin/bootstrap" -> domain.read(token, true, (data, actor) -> Json.object(
                    "ok", true, "settings", settings(data), "profiles", domain.profiles()));
            case "/api/device/inventory-config" -> domain.read(token, true, (data, actor) -> Json.object(
                    "ok", true, "sources", E2eeAdmin.sources(data),
                    "min_size_mb", E2eeDomain.value(data, "min_size_mb", 50)));
            case "/api/library/file-check" -> files.check(token);
            case "/api/device/movie-inventory" -> movieInventory.begin(token);
            case "/api/scan/status" -> inventory.status(token);
            default -> throw unavailable();
        };
    }

    // The device client receives the stored passwords; the settings view only learns whether one is set.
    private JSONObject connections(String token, boolean client) throws Exception {
        // The device route reads with the flag false and the settings route with true. Admins who
        // are not children see every source; other device callers see only sources that hold a
        // file of an item they may see.
        return domain.read(token, !client, (data, actor) -> {
            JSONArray connections = new JSONArray();
            boolean admin = E2eeProfiles.flag(actor.get("is_admin")) && !E2eeProfiles.flag(actor.get("is_child"));
            Set<String> visibleSources = client && !admin ? visibleSources(data, actor) : Set.of();
            for (E2eeLibraryData.Row source : data.rows("sources")) {
                String sourceId = source.get("id");
                if (client && !admin && !visibleSources.contains(sourceId)) {
                    continue;
                }
                // Sources without a saved connection are skipped. A saved value that is not an
                // object, names another household or source, or has no connection object fails the
                // whole request.
                Object saved = E2eeDomain.value(data, "nas_connection:" + sourceId, null);
                if (saved == null) {
                    continue;
                }
                if (!(saved instanceof JSONObject payload)
                        || !data.household.equals(payload.opt("household"))
                        || !sourceId.equals(payload.opt("source"))
                        || payload.optJSONObject("connection") == null) {
                    throw new IOException("Die NAS-Anmeldung konnte nicht gelesen werden.");
                }
                // Copies the connection through its JSON text so that removing the password does
                // not alter the stored payload.
                JSONObject connection = new JSONObject(payload.getJSONObject("connection").toString());
                if (!client) {
                    // password_set is true only for a non-empty stored password; the password
                    // itself is then dropped from the settings view.
                    connection.put("password_set", !connection.optString("password", "").isEmpty());
                    connection.remove("password");
                }
                connections.put(Json.object("source_id", sourceId, "connection", connection));
            }
            return Json.object("ok", true, "connections", connections);
        });
    }

    /**
     * Makes two passes: first the ids of items the actor may see, then the source_id of every file
     * belonging to one of those items.
     */
    private static Set<String> visibleSources(E2eeLibraryData data, E2eeLibraryData.Row actor) throws IOException {
        Set<String> items = new HashSet<>();
        Set<String> sources = new HashSet<>();
        for (E2eeLibraryData.Row item : data.rows("items")) if (E2eeProfiles.permitted(data, actor, item)) items.add(item.get("id"));
        for (E2eeLibraryData.Row file : data.rows("files")) if (items.contains(file.get("item_id"))) sources.add(file.get("source_id"));
        return sources;
    }

    /**
     * Shared by /api/settings and /api/admin/bootstrap; language defaults to "de-DE", min_size_mb
     * to 50, and available_shares is an empty array here.
     */
    private static JSONObject settings(E2eeLibraryData data) throws Exception {
        return Json.object("ok", true, "tmdb_key_set", true,
                "language", E2eeDomain.value(data, "language", "de-DE"),
                "min_size_mb", E2eeDomain.value(data, "min_size_mb", 50),
                "sources", E2eeAdmin.sources(data), "available_shares", new JSONArray());
    }
    /**
     * Used both when catalog-backed helpers are missing and for unknown routes, so callers see the
     * same message in each case.
     */
    private static IOException unavailable() { return new IOException("Diese Bibliotheksaktion ist nicht verfügbar."); }
}
