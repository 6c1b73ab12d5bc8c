/*
 * Keeps the user's sort choices as one JSON object of string values under `KEY` in `SecureStore`.
 * Callers see and change only the keys in the set they pass in. A POST either replaces those keys
 * or merges a legacy object into the stored one without overwriting existing keys. Store access
 * runs while holding the store's monitor, and each write is read back before success is reported.
 */
package de.brirolio.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class PrivateSorts {
    private PrivateSorts() {}

    static final String KEY = "ui-sorts:v1";
    static final String LEGACY = "ui-sorts:retired-v1";
    /**
     * Keys exposed by `basicRead`, independent of any caller-supplied key set.
     */
    static final Set<String> BASIC = Set.of(
            "home",
            "movie",
            "series",
            "collections",
            "favorite",
            "unmatched"
    );

    /**
     * Returns a new object holding only the allowed keys that exist in `json`; missing keys are
     * left out rather than set to null.
     */
    static JSONObject visible(String json, Set<String> keys) throws IOException {
        JSONObject source = E2eeJson.object(json, 1_048_576);
        JSONObject visible = new JSONObject();
        for (String key : keys) {
            if (source.has(key)) E2eeJson.put(visible, key, source.opt(key));
        }
        return visible;
    }

    /**
     * Returns null instead of a response when any stored key begins with "collection:".
     */
    static JSONObject basicRead(
            SecureStore store
    ) throws IOException {
        // Locks on the store instance, as `request` does, so the read and the checks see one
        // consistent state.
        synchronized (store) {
            String json = store.get(KEY, "{}");
            JSONObject value = E2eeJson.object(json, 1_048_576);
            var names = value.keys();
            while (names.hasNext()) {
                if (names.next().startsWith("collection:")) return null;
            }
            return Json.object("ok", true, "value", visible(json, BASIC).toString());
        }
    }

    static JSONObject request(
            SecureStore store,
            String method,
            JSONObject arguments,
            Set<String> keys
    ) throws IOException {
        synchronized (store) {
            String json = store.get(KEY, "{}");
            if (method.equals("GET")) {
                return Json.object("ok", true, "value", visible(json, keys).toString());
            }
            // Any method other than GET must be POST with a string `value`; everything else is
            // rejected as invalid.
            if (!method.equals("POST") || !arguments.has("value") ||
                    !(arguments.opt("value") instanceof String requested)) {
                throw E2eeJson.invalid();
            }
            validate(requested);
            JSONObject merged = E2eeJson.object(json, 1_048_576);
            String next;
            // Stored keys win over legacy ones. For example, stored {"movie":"a"} plus legacy
            // {"movie":"b","series":"c"} gives {"movie":"a","series":"c"}.
            if (arguments.has("legacy")) {
                Object value = arguments.opt("legacy");
                if (!(value instanceof String legacy)) throw E2eeJson.invalid();
                if (legacy.length() > 1_048_576) throw E2eeJson.invalid();
                String current = store.get(PrivateSorts.LEGACY, "");
                validate(legacy);
                JSONObject retired = E2eeJson.object(legacy, 1_048_576);
                var incoming = retired.keys();
                while (incoming.hasNext()) {
                    String key = incoming.next();
                    if (!merged.has(key)) E2eeJson.put(merged, key, retired.opt(key));
                }
                next = merged.toString();
                // A differing earlier legacy copy is kept; the new one goes under a digest-suffixed key.
                String target = current.isEmpty() || current.equals(legacy) ? PrivateSorts.LEGACY
                        : PrivateSorts.LEGACY + ":" +
                        E2eeLocalStore.digest(legacy.getBytes(StandardCharsets.UTF_8));
                // Both entries are written in one `putAll` call, and then the legacy copy is read
                // back to confirm it.
                store.putAll(Map.of(KEY, next, target, legacy));
                if (!legacy.equals(store.get(target, ""))) {
                    throw new IOException("Die bisherigen Sortierungen konnten nicht bestätigt werden.");
                }
            } else {
                // Every requested key must be allowed. All allowed keys are then removed, so an
                // allowed key absent from the request is deleted, while keys outside the set are
                // kept.
                JSONObject requestedSorts = E2eeJson.object(
                        requested,
                        1_048_576
                );
                var requestedKeys = requestedSorts.keys();
                while (requestedKeys.hasNext()) {
                    String key = requestedKeys.next();
                    if (!keys.contains(key)) {
                        throw new IOException("Diese Sortierung ist für dein Profil nicht verfügbar.");
                    }
                }
                for (String key : keys) merged.remove(key);
                requestedKeys = requestedSorts.keys();
                while (requestedKeys.hasNext()) {
                    String key = requestedKeys.next();
                    E2eeJson.put(merged, key, requestedSorts.opt(key));
                }
                next = merged.toString();
                store.put(KEY, next);
            }
            // Reads the main entry back in both branches and fails if the store does not return
            // exactly what was written.
            if (!next.equals(store.get(KEY, ""))) {
                throw new IOException("Die Sortierung konnte nicht bestätigt werden.");
            }
            return Json.object("ok", true, "value", visible(next, keys).toString());
        }
    }

    /**
     * Limits: at most 1,048,576 characters, 10,000 entries, 4,096-character keys and 128-character
     * string values.
     */
    private static void validate(String json) throws IOException {
        if (json.length() > 1_048_576) throw E2eeJson.invalid();
        JSONObject value = E2eeJson.object(json, 1_048_576);
        if (value.length() > 10_000) throw E2eeJson.invalid();
        var keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object item = value.opt(key);
            if (key.length() > 4096 || !(item instanceof String sort) || sort.length() > 128) {
                throw E2eeJson.invalid();
            }
        }
    }
}
