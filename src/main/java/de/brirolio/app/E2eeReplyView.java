/*
 * Keeps a JSON reply either as its original text or as a private parsed object, and charges each
 * form an approximate memory size. Every factory method returns null when that estimate exceeds
 * the caller's limit. Text is charged by length, while parsed graphs are costed by walking them.
 * copy() returns a fresh mutable object in both cases, by reparsing the text or deep-copying the
 * graph.
 */
package de.brirolio.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reply view kept either as its serialized JSON text or as a detached parsed copy, with a size estimate. */
final class E2eeReplyView {
    static final int MAX_ESTIMATED_BYTES = 8388608;

    /**
     * Exactly one of value and serialized is non-null; characters is the text length for the
     * serialized form and a caller-supplied length for parsed forms.
     */
    private final JSONObject value; private final String serialized; final int characters;
    final int estimatedBytes;
    private E2eeReplyView(JSONObject value, int characters, int estimatedBytes) {
        this.value = value; serialized = null; this.characters = characters; this.estimatedBytes = estimatedBytes;
    }
    private E2eeReplyView(String value, int estimatedBytes) {
        this.value = null; serialized = value; characters = value.length(); this.estimatedBytes = estimatedBytes;
    }

    /** Keeps the JSON text as is; returns null when its estimated size exceeds the limit. */
    static E2eeReplyView serialized(String value, int maxEstimatedBytes) {
        // Two bytes per char plus 96, so a 1,000-character reply estimates 2,096; long arithmetic
        // avoids overflow, and the int cast is reached only for values within the int limit.
        long estimate = value.length() * 2L + 96L;
        if (estimate > maxEstimatedBytes) return null;
        return new E2eeReplyView(value, (int) estimate);
    }

    /**
     * Parses the reply and keeps the parsed object. Returns null when the estimated in-memory size of the
     * parsed graph exceeds the limit.
     */
    static E2eeReplyView parse(String json, int maxEstimatedBytes) throws IOException {
        JSONObject parsed = E2eeJson.object(json, 67108864);
        long estimate = cost(parsed, maxEstimatedBytes);
        if (estimate > maxEstimatedBytes) return null;
        return new E2eeReplyView(parsed, json.length(), (int) estimate);
    }

    /** Keeps a detached copy of an already parsed object, with numbers canonicalized. */
    static E2eeReplyView snapshotParsed(JSONObject parsed, int characters, int maxEstimatedBytes) throws IOException {
        JSONObject detached; try { detached = (JSONObject) copy(parsed, true); }
        catch (JSONException exception) { throw E2eeJson.invalid(); }
        long estimate = cost(detached, maxEstimatedBytes);
        if (estimate > maxEstimatedBytes) return null;
        return new E2eeReplyView(detached, characters, (int) estimate);
    }

    /**
     * Adds a fixed charge per node: strings 2 per char plus 32; objects 96, plus per key 2 per
     * char plus 64 plus its value; arrays 48, plus 8 per element plus the element; anything else
     * 32. For {"a":"bc"} that is 96 + 66 + 36 = 198. Once the total passes the budget the walk
     * stops, so the result is then only known to be over the limit.
     */
    private static long cost(Object parsed, long maxEstimatedBytes) {
        if (parsed instanceof String) return ((String) parsed).length() * 2L + 32L;
        if (parsed instanceof JSONObject) {
                JSONObject object = (JSONObject) parsed;
                java.util.Iterator<String> keys = object.keys(); long total = 96L;
                while (keys.hasNext()) {
                    String key = keys.next(); total += key.length() * 2L + 64L;
                    if (total > maxEstimatedBytes) return total;
                    // The child gets only the remaining budget, so a child that overruns it pushes
                    // total past the limit and the next check ends the walk.
                    total += cost(object.opt(key), maxEstimatedBytes - total);
                    if (total > maxEstimatedBytes) return total;
                }
                return total;
        }
            if (parsed instanceof JSONArray) {
                JSONArray array = (JSONArray) parsed; long total = 48L;
                for (int position = 0; position < array.length(); position++) {
                    total += 8L + cost(array.opt(position), maxEstimatedBytes - total);
                    if (total > maxEstimatedBytes) return total;
                }
                return total;
            }
            return 32L;
    }

    static long estimateBytes(JSONObject parsed) {
        return cost(parsed, Long.MAX_VALUE);
    }

    JSONObject copy() throws IOException {
        // Text is reparsed on every call; the parsed form is deep-copied, so callers can mutate
        // the result without changing this view.
        if (serialized != null) return E2eeJson.object(serialized, 67108864);
        try { return (JSONObject) copy(value); } catch (JSONException exception) { throw E2eeJson.invalid(); }
    }
    private static Object copy(Object parsed) throws JSONException { return copy(parsed, false); }
    private static Object copy(Object parsed, boolean canonicalizeNumbers) throws JSONException {
        if (parsed instanceof JSONObject) {
            JSONObject object = (JSONObject) parsed; JSONObject copied = new JSONObject();
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) { String key = keys.next(); copied.put(key, copy(object.opt(key), canonicalizeNumbers)); }
            return copied;
        }
            if (parsed instanceof JSONArray) {
                JSONArray array = (JSONArray) parsed; JSONArray copied = new JSONArray();
                for (int position = 0; position < array.length(); position++) copied.put(copy(array.opt(position), canonicalizeNumbers));
                return copied;
            }
            // Each number is rewritten to its org.json text and read back, so the kept type
            // follows that text: a Double 2.0 written as 2 comes back as an Integer.
            if (canonicalizeNumbers && parsed instanceof java.lang.Number) {
                return new org.json.JSONTokener(JSONObject.numberToString((java.lang.Number) parsed)).nextValue();
            }
            return parsed;
        }
}
