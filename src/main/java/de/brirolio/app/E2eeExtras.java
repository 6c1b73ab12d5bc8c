/*
 * Builds extra details for a library item from catalog data: images with grouped crew credits, and
 * an actor's filmography matched against the household's library. Both paths start with
 * visibleItem and identity, which yields null unless the item is matched and carries a numeric
 * provider id. Every catalog fetch is wrapped in guard calls before and after, so a change to the
 * item's matching fields during a fetch aborts the request. actor resolves a stored cast entry to
 * a single catalog person by name and then by character. It fetches that person's filmography and,
 * inside a domain read, links each role to visible library items, keeping only owned titles for
 * child profiles.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeExtras {
    /**
     * Maps crew job titles to display labels; several jobs share a label (Writer, Screenplay,
     * Story and Novel all become "Drehbuch"), and unlisted jobs map to null, which add discards.
     */
    private static final Map<String, String> JOBS = Map.ofEntries(
            Map.entry("Director", "Regie"), Map.entry("Series Director", "Regie"),
            Map.entry("Writer", "Drehbuch"), Map.entry("Screenplay", "Drehbuch"),
            Map.entry("Story", "Drehbuch"), Map.entry("Novel", "Drehbuch"),
            Map.entry("Creator", "Idee"), Map.entry("Producer", "Produktion"),
            Map.entry("Executive Producer", "Produktion"), Map.entry("Director of Photography", "Kamera"),
            Map.entry("Original Music Composer", "Musik"), Map.entry("Music", "Musik"));
    private final E2eeDomain domain;
    private final E2eeCatalog catalog;
    E2eeExtras(E2eeDomain domain, E2eeCatalog catalog) {
        this.domain = domain;
        this.catalog = catalog;
    }

    private JSONObject identity(String household, E2eeLibraryData.Row item) throws Exception {
        // Returns null for unmatched items and for ids that are not 1 to 10 digits with a nonzero
        // first digit.
        if (!E2eeProfiles.flag(item.get("matched")) || item.get("tmdb_id") == null
                || !item.get("tmdb_id").matches("[1-9][0-9]{0,9}")) {
            return null;
        }
        Object stored = domain.read(household, false, (library, settings) ->
                E2eeDomain.value(library, "language", "de-DE"));
        // A stored language is used only in the form "en-US"; anything else, including a missing
        // or non-string value, falls back to "de-DE".
        String language = stored instanceof String value && value.matches("[a-z]{2}-[A-Z]{2}")
                ? value
                : "de-DE";
        // Kind "series" maps to "tv"; every other kind maps to "movie".
        return E2eeCatalog.identity(item.get("kind").equals("series") ? "tv" : "movie",
                item.get("tmdb_id"), language);
    }

    // Fails if the item's matching data changed while catalog data was being fetched.
    private void guard(String household, E2eeLibraryData.Row item) throws Exception {
        // Cancellation is checked first, then the row read at request start is compared field by
        // field with a fresh read of the same item.
        E2eeCancellation.check();
        var current = domain.visibleItem(household, item.get("id"));
        for (String key : List.of("metadata", "kind", "tmdb_id", "matched")) {
            if (!Objects.equals(item.get(key), current.get(key))) {
                throw new IOException("Die Titelangaben wurden geändert. Bitte erneut öffnen.");
            }
        }
    }

    private JSONObject component(String household, E2eeLibraryData.Row item,
            JSONObject identity, String kind) throws Exception {
        // The guard after the fetch discards data fetched while the item was being changed.
        guard(household, item);
        JSONObject data = catalog.transientComponent(identity.getString("media_type"),
                identity.getString("provider_id"), identity.getString("language"), kind);
        guard(household, item);
        return data;
    }

    JSONObject extras(String household, String itemId) throws Exception {
        return extras(household, itemId, true);
    }

    JSONObject extras(String household, String itemId, boolean includeImages) throws Exception {
        var item = domain.visibleItem(household, itemId);
        JSONObject identity = identity(household, item);
        // The empty arrays let an item without identity return ok with no images or credits.
        JSONObject response = Json.object("ok", true, "item_id", itemId,
                "images", new JSONArray(), "credits", new JSONArray(), "source", "TMDb");
        if (identity == null) {
            return response;
        }
        // With includeImages false, empty lists stand in so the loop below adds nothing.
        JSONObject image = includeImages ? component(household, item, identity, "images")
                : Json.object("backdrops", new JSONArray(), "posters", new JSONArray());
        JSONObject credits = component(household, item, identity, "credits");
        JSONArray images = response.getJSONArray("images");
        // Paths are deduplicated across both lists and the total is capped at 60; backdrops come
        // first, so 60 backdrops leave no room for posters.
        Set<String> paths = new HashSet<>();
        for (String kind : List.of("backdrops", "posters")) {
            JSONArray entries = image.getJSONArray(kind);
            for (int index = 0; index < entries.length() && images.length() < 60; index++) {
                JSONObject entry = entries.getJSONObject(index);
                String path = text(entry, "file_path");
                if (!path.isEmpty() && paths.add(path)) {
                    images.put(Json.object("path", path, "thumbnail", path, "url", path,
                            "width", entry.opt("width"), "height", entry.opt("height")));
                }
            }
        }
        // Labels are inserted in a fixed order, so credits come out as Regie, Drehbuch, Idee,
        // Produktion, Kamera, Musik whatever the crew order, and each set keeps names in
        // first-seen order without duplicates.
        Map<String, LinkedHashSet<String>> names = new LinkedHashMap<>();
        for (String label : List.of("Regie", "Drehbuch", "Idee", "Produktion", "Kamera", "Musik")) {
            names.put(label, new LinkedHashSet<>());
        }
        // For series, creators from the core detail's created_by join crew members whose job is
        // "Creator" under "Idee".
        if (identity.getString("media_type").equals("tv")) {
            guard(household, item);
            JSONObject detail = catalog.transientCore("tv", identity.getString("provider_id"),
                    identity.getString("language"));
            guard(household, item);
            JSONArray creators = detail.getJSONArray("created_by");
            for (int index = 0; index < creators.length(); index++) {
                add(names, "Idee", text(creators.getJSONObject(index), "name"));
            }
        }
        JSONArray crew = credits.getJSONArray("crew");
        for (int index = 0; index < crew.length(); index++) {
            JSONObject entry = crew.getJSONObject(index);
            add(names, JOBS.get(entry.optString("job")), text(entry, "name"));
        }
        // Labels with no names are left out of the response.
        for (var entry : names.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                response.getJSONArray("credits").put(Json.object("label", entry.getKey(),
                        "names", new JSONArray(entry.getValue())));
            }
        }
        guard(household, item);
        return response;
    }

    private static void add(Map<String, LinkedHashSet<String>> credits, String label,
            String name) {
        // Each label holds at most 30 names; a name already present is ignored and does not count
        // again.
        if (label != null && !name.isEmpty() && credits.get(label).size() < 30) {
            credits.get(label).add(name);
        }
    }

    private static String text(JSONObject object, String key) {
        // Missing keys and JSON null both give ""; optString also turns numbers into text, so a
        // numeric id 123 reads as "123".
        return object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    JSONObject actor(String household, String itemId, String castIndexText) throws Exception {
        // Accepts "0" to "15" only; leading zeros such as "07" do not match.
        if (!castIndexText.matches("[0-9]|1[0-5]")) {
            throw E2eeJson.invalid();
        }
        int castIndex = Integer.parseInt(castIndexText);
        var item = domain.visibleItem(household, itemId);
        JSONObject identity = identity(household, item);
        if (identity == null) {
            throw new IOException("Keine weiteren Angaben verfügbar.");
        }
        JSONArray cast = null;
        JSONArray entries = domain.library(household, null, false);
        JSONObject candidate = null;
        // If several library entries carry the same id, the last one wins.
        for (int index = 0; index < entries.length(); index++) {
            if (itemId.equals(entries.getJSONObject(index).getString("id"))) {
                candidate = entries.getJSONObject(index);
            }
        }
        if (candidate != null) {
            cast = candidate.optJSONArray("cast");
        }
        // A missing entry, an entry without cast or an index past the end of the cast all fail the
        // same way.
        if (cast == null || castIndex >= cast.length()) {
            throw E2eeJson.invalid();
        }
        JSONObject stored = cast.getJSONObject(castIndex);
        JSONArray people = component(household, item, identity, "credits").getJSONArray("cast");
        Map<String, JSONObject> matches = new LinkedHashMap<>();
        for (int index = 0; index < people.length(); index++) {
            JSONObject person = people.getJSONObject(index);
            if (!text(person, "id").isEmpty() && text(person, "name").equals(text(stored, "name"))) {
                // Keyed by catalog id, so the same person listed twice counts once.
                matches.put(person.getString("id"), person);
            }
        }
        // Several people with the same name: disambiguate by the character played.
        if (matches.size() > 1) {
            // An empty stored character removes every candidate; e.g. two people with the same
            // name where the stored character is "Doctor" leaves only the one credited as
            // "Doctor".
            matches.entrySet().removeIf(entry -> text(stored, "character").isEmpty()
                    || !text(stored, "character").equals(text(entry.getValue(), "character")));
        }
        if (matches.size() != 1) {
            throw new IOException("Die Person konnte nicht eindeutig zugeordnet werden.");
        }
        JSONObject person = matches.values().iterator().next();
        // The filmography is fetched with a person identity in the item's language, still guarded
        // against changes to the item.
        JSONArray roles = component(household, item, E2eeCatalog.identity("person",
                        person.getString("id"), identity.getString("language")), "filmography")
                .getJSONArray("cast");
        return domain.read(household, false, (library, settings) -> {
            guard(household, item);
            boolean child = E2eeProfiles.flag(settings.get("is_child"));
            Map<String, JSONArray> owned = new HashMap<>();
            // owned maps "kind:tmdb_id", e.g. "series:1399", to the id and title of each matched
            // item visibleItem accepts; items it rejects with IOException are skipped.
            for (var row : library.rows("items")) {
                if (E2eeProfiles.flag(row.get("matched")) && row.get("tmdb_id") != null) {
                    try {
                        domain.visibleItem(household, row.get("id"));
                    } catch (IOException restricted) {
                        continue;
                    }
                    owned.computeIfAbsent(row.get("kind") + ":" + row.get("tmdb_id"),
                            ignored -> new JSONArray())
                            .put(Json.object("id", row.get("id"), "title", row.get("title")));
                }
            }
            Map<String, JSONObject> result = new LinkedHashMap<>();
            Map<String, Set<String>> characters = new HashMap<>();
            for (int index = 0; index < roles.length(); index++) {
                JSONObject role = roles.getJSONObject(index);
                String mediaType = role.optString("media_type");
                String kind = mediaType.equals("tv") ? "series" : "movie";
                if (!Set.of("movie", "tv").contains(mediaType)) {
                    continue;
                }
                // Because "tv" became "series", keys line up with the owned map's format.
                String key = kind + ":" + role.getString("id");
                String title = text(role, "title");
                if (title.isEmpty()) {
                    title = text(role, "name");
                }
                if (title.isEmpty()) {
                    continue;
                }
                JSONArray related = owned.getOrDefault(key, new JSONArray());
                // Child profiles only see titles that are in the library.
                if (child && related.length() == 0) {
                    continue;
                }
                String character = text(role, "character");
                // A set is created even for roles without a character, so the join below never
                // meets a missing key.
                characters.computeIfAbsent(key, ignored -> new LinkedHashSet<>());
                if (!character.isEmpty()) {
                    characters.get(key).add(character);
                }
                // The first role seen for a title fixes its fields; later roles for the same title
                // only add characters.
                if (!result.containsKey(key)) {
                    String date = text(role, "release_date");
                    if (date.isEmpty()) {
                        date = text(role, "first_air_date");
                    }
                    // Only a full date such as "2011-04-17" yields a year (2011); otherwise year
                    // is JSON null.
                    Object year = date.matches("[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}")
                            ? Integer.parseInt(date.substring(0, 4))
                            : JSONObject.NULL;
                    result.put(key, Json.object("tmdb_id", Long.parseLong(role.getString("id")),
                            "type", kind, "title", title, "year", year,
                            "poster", text(role, "poster_path"), "available", related.length() > 0,
                            "library_items", related));
                }
            }
            for (var entry : result.entrySet()) {
                JSONObject value = entry.getValue();
                // Characters are joined in first-seen order, e.g. "Self / Narrator".
                value.put("character", String.join(" / ", characters.get(entry.getKey())));
            }
            List<JSONObject> sorted = new ArrayList<>(result.values());
            // Newest first; a null year reads as 0 and sorts last, and ties fall back to title,
            // type, then id.
            sorted.sort(Comparator
                    .comparingInt((JSONObject entry) -> -entry.optInt("year", 0))
                    .thenComparing(entry -> entry.optString("title"))
                    .thenComparing(entry -> entry.optString("type"))
                    .thenComparingLong(entry -> entry.optLong("tmdb_id")));
            // A last guard before the result is returned.
            guard(household, item);
            return Json.object("ok", true, "item_id", itemId, "cast_index", castIndex,
                    "person", Json.object("id", Long.parseLong(person.getString("id")),
                            "name", person.getString("name")),
                    "items", new JSONArray(sorted),
                    "restricted_to_library", child, "source", "TMDb");
        });
    }
}
