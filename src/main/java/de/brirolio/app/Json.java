/*
 * Small helpers that build and parse org.json objects and report JSON errors as
 * IllegalArgumentException.
 */
package de.brirolio.app;

import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    /**
     * Arguments alternate between key and value, and keys are turned into strings with
     * String.valueOf.
     */
    static JSONObject object(Object... keyValues) {
        JSONObject values = new JSONObject();
        try {
            for (int index = 0; index < keyValues.length; index += 2) {
                values.put(String.valueOf(keyValues[index]), keyValues[index + 1]);
            }
            return values;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    static JSONObject parse(String value) {
        try {
            // A null or empty body parses as an empty object.
            return new JSONObject(value == null || value.isEmpty() ? "{}" : value);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Ungültige Antwort.", error);
        }
    }

    static JSONObject ok() { return object("ok", true); }

    static JSONObject error(String message) { return object("ok", false, "error", message); }
}
