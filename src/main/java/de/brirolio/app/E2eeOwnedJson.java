/*
 * Wraps JSON data in read-only JSONObject and JSONArray subclasses whose contents come from a Data
 * source: either a Slice, which points at a node in a Doc built by the strict Index parser, or a
 * Parts pair of arrays built by freeze. stored parses text into such a tree, and entry copies an
 * ordinary JSONObject into one, checking that the canonical encoding is the same before, after and
 * for the copy. Every mutator throws UnsupportedOperationException. Nesting depth is capped at 64
 * throughout, and each Data tracks whether any integer of 64 or more bits lies beneath it.
 */
package de.brirolio.app;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers plus the wrapper, storage and parser classes; the private constructor leaves only
 * the static entry points usable.
 */
final class E2eeOwnedJson {
    private E2eeOwnedJson() {
    }

    /**
     * Lets the helpers reach the Data behind either wrapper without knowing whether it is an Obj
     * or an Arr.
     */
    private interface Value {
        Data data();
    }

    /**
     * Read-only view of one container. size counts members or elements, and depth is 0 for an
     * empty container and otherwise one more than its deepest child container. platformNumbers is
     * false when an integer of 64 or more bits appears anywhere below. name is meaningful only for
     * objects.
     */
    private interface Data {
        int size();

        int depth();

        boolean platformNumbers();

        Object at(int index);

        String name(int index);

        void write(Appendable out) throws IOException;

        /**
         * Linear scan by position, so a lookup costs one name comparison per member. An absent key
         * gives null, which the wrappers treat as "missing".
         */
        default Object get(String name) {
            for (var index = 0; index < size(); index++) {
                if (name(index).equals(name)) {
                    return at(index);
                }
            }
            return null;
        }
    }

    /**
     * Immutable JSONObject. The superclass is built empty, and the overridden accessors read data
     * instead, so key order is the order in which data lists names.
     */
    private static final class Obj extends JSONObject implements Value {
        private final Data data;

        private Obj(Data data) {
            this.data = data;
        }

        @Override
        public Data data() {
            return data;
        }

        @Override
        public int length() {
            return data.size();
        }

        @Override
        public Object opt(String key) {
            // A null key is reported as absent rather than passed to the scan.
            return key == null ? null : data.get(key);
        }

        @Override
        public Object get(String key) throws JSONException {
            var value = opt(key);
            // Missing keys and keys holding nothing both end here. A stored JSON null is
            // JSONObject.NULL, not Java null, so it passes.
            if (value == null) throw missing();
            return value;
        }

        @Override
        public Iterator<String> keys() {
            return keySet().iterator();
        }

        @Override
        public Set<String> keySet() {
            // Builds a fresh ordered snapshot on each call, so iteration follows Data's name
            // order: sorted by compareNames for Parts, and text order for Slice, which Index also
            // requires to be sorted.
            var keys = new LinkedHashSet<String>();
            for (var index = 0; index < data.size(); index++) keys.add(data.name(index));
            return Collections.unmodifiableSet(keys);
        }

        @Override
        public JSONArray names() {
            // An object with no members yields null rather than an empty array.
            if (length() == 0) return null;
            var names = new JSONArray();
            for (var key : keySet()) names.put(key);
            return names;
        }

        @Override
        public boolean has(String key) {
            // A key mapped to JSONObject.NULL still counts as present, because only a Java null
            // means absent.
            return opt(key) != null;
        }

        @Override
        public boolean isNull(String key) {
            var value = opt(key);
            // True both for an absent key and for an explicit JSON null.
            return value == null || value == NULL;
        }

        @Override
        public JSONObject getJSONObject(String key) throws JSONException {
            var value = get(key);
            if (value instanceof JSONObject object) return object;
            throw missing();
        }

        @Override
        public JSONArray getJSONArray(String key) throws JSONException {
            var value = get(key);
            if (value instanceof JSONArray array) return array;
            throw missing();
        }

        @Override
        public JSONObject optJSONObject(String key) {
            return opt(key) instanceof JSONObject object ? object : null;
        }

        @Override
        public JSONArray optJSONArray(String key) {
            return opt(key) instanceof JSONArray array ? array : null;
        }

        @Override
        public String getString(String key) throws JSONException {
            return requiredString(get(key));
        }

        @Override
        public String optString(String key) {
            return optString(key, "");
        }

        @Override
        public String optString(String key, String fallback) {
            return optionalString(opt(key), fallback);
        }

        @Override
        public boolean getBoolean(String key) throws JSONException {
            var value = get(key);
            if (value instanceof Boolean bool) return bool;
            // Besides real booleans, only the strings "true" and "false" in any letter case are
            // accepted, so "TRUE" gives true. Numbers such as 1 are rejected.
            if (value instanceof String text && "true".equalsIgnoreCase(text)) return true;
            if (value instanceof String text && "false".equalsIgnoreCase(text)) return false;
            throw missing();
        }

        @Override
        public boolean optBoolean(String key) {
            return optBoolean(key, false);
        }

        @Override
        public boolean optBoolean(String key, boolean fallback) {
            try {
                return getBoolean(key);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        @Override
        public int getInt(String key) throws JSONException {
            var value = get(key);
            // Numbers are narrowed with intValue, so a Long 4294967297 becomes 1. Other values are
            // placed into a temporary JSONObject so that org.json's own conversion rules, for
            // example for numeric strings, decide the result or the exception.
            if (value instanceof Number number) return number.intValue();
            return scalar(value).getInt("value");
        }

        @Override
        public int optInt(String key) {
            return optInt(key, 0);
        }

        @Override
        public int optInt(String key, int fallback) {
            // Any JSONException from getInt, whether a missing key or a value that will not
            // convert, becomes the fallback. The long and double variants below follow the same
            // pattern.
            try {
                return getInt(key);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        @Override
        public long getLong(String key) throws JSONException {
            var value = get(key);
            if (value instanceof Number number) return number.longValue();
            return scalar(value).getLong("value");
        }

        @Override
        public long optLong(String key) {
            return optLong(key, 0L);
        }

        @Override
        public long optLong(String key, long fallback) {
            try {
                return getLong(key);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        @Override
        public double getDouble(String key) throws JSONException {
            var value = get(key);
            if (value instanceof Number number) return number.doubleValue();
            return scalar(value).getDouble("value");
        }

        @Override
        public double optDouble(String key) {
            // Unlike the int and long forms, the default here is NaN rather than zero.
            return optDouble(key, Double.NaN);
        }

        @Override
        public double optDouble(String key, double fallback) {
            try {
                return getDouble(key);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        public Writer write(Writer writer) throws JSONException {
            return write(writer, 0, 0);
        }

        /**
         * Indentation arguments are ignored, so output is always the compact form that Data.write
         * produces. An IOException from the writer is rethrown as JSONException.
         */
        public Writer write(Writer writer, int indentFactor, int indent) throws JSONException {
            try {
                data.write(writer);
            } catch (IOException cause) {
                throw new JSONException(cause);
            }
            return writer;
        }

        protected Set<Map.Entry<String, Object>> entrySet() {
            // Snapshot in key order, with values fetched again through opt. Wrapping it
            // unmodifiable stops callers from changing it through the entry set.
            var values = new LinkedHashMap<String, Object>();
            for (var key : keySet()) values.put(key, opt(key));
            return Collections.unmodifiableMap(values).entrySet();
        }

        @Override
        public JSONArray toJSONArray(JSONArray names) throws JSONException {
            // Collects values in the order of the given names. A null or empty names array gives
            // null instead of an empty result.
            if (names == null || names.length() == 0) return null;
            var values = new JSONArray();
            for (var index = 0; index < names.length(); index++) {
                values.put(opt(names.getString(index)));
            }
            return values;
        }

        @Override
        public JSONObject put(String key, boolean value) throws JSONException {
            // All put, accumulate, append, remove and clear overloads in this class throw, so a
            // frozen value cannot drift from the encoding that was checked when it was built.
            throw immutable();
        }

        @Override
        public JSONObject put(String key, double value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONObject put(String key, int value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONObject put(String key, long value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONObject put(String key, Object value) throws JSONException {
            throw immutable();
        }

        public JSONObject put(String key, float value) throws JSONException {
            throw immutable();
        }

        public JSONObject put(String key, Collection<?> value) throws JSONException {
            throw immutable();
        }

        public JSONObject put(String key, Map<?, ?> value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONObject putOpt(String key, Object value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONObject accumulate(String key, Object value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONObject append(String key, Object value) throws JSONException {
            throw immutable();
        }

        public JSONObject putOnce(String key, Object value) throws JSONException {
            throw immutable();
        }

        public JSONObject increment(String key) throws JSONException {
            throw immutable();
        }

        @Override
        public Object remove(String key) {
            throw immutable();
        }

        public void clear() {
            throw immutable();
        }

        public Map<String, Object> toMap() {
            var values = new LinkedHashMap<String, Object>();
            // Converts recursively through javaValue, so nested wrappers become plain maps and
            // lists and JSON null becomes Java null. The returned map is an ordinary mutable
            // LinkedHashMap.
            for (var key : keySet()) values.put(key, javaValue(opt(key)));
            return values;
        }

        @Override
        public String toString() {
            // Renders through Data.write, so a Slice returns its exact source range and Parts
            // writes the canonical form. The indent overload below gives the same text.
            return text(data);
        }

        @Override
        public String toString(int ignoredIndentFactor) throws JSONException {
            return toString();
        }
    }

    /**
     * Immutable JSONArray counterpart of Obj, again built empty in the superclass with every
     * overridden read routed to data.
     */
    private static final class Arr extends JSONArray implements Value {
        private final Data data;

        private Arr(Data data) {
            this.data = data;
        }

        @Override
        public Data data() {
            return data;
        }

        @Override
        public int length() {
            return data.size();
        }

        @Override
        public Object opt(int index) {
            // Out-of-range indexes give null from both Data implementations instead of throwing,
            // and get turns that into the "missing" exception.
            return data.at(index);
        }

        @Override
        public Object get(int index) throws JSONException {
            var value = opt(index);
            if (value == null) throw missing();
            return value;
        }

        @Override
        public boolean isNull(int index) {
            var value = opt(index);
            return value == null || value == JSONObject.NULL;
        }

        @Override
        public JSONObject getJSONObject(int index) throws JSONException {
            var value = get(index);
            if (value instanceof JSONObject object) return object;
            throw missing();
        }

        @Override
        public JSONArray getJSONArray(int index) throws JSONException {
            var value = get(index);
            if (value instanceof JSONArray array) return array;
            throw missing();
        }

        @Override
        public JSONObject optJSONObject(int index) {
            return opt(index) instanceof JSONObject object ? object : null;
        }

        @Override
        public JSONArray optJSONArray(int index) {
            return opt(index) instanceof JSONArray array ? array : null;
        }

        @Override
        public String getString(int index) throws JSONException {
            return requiredString(get(index));
        }

        @Override
        public String optString(int index) {
            return optString(index, "");
        }

        @Override
        public String optString(int index, String fallback) {
            return optionalString(opt(index), fallback);
        }

        @Override
        public boolean getBoolean(int index) throws JSONException {
            var value = get(index);
            if (value instanceof Boolean bool) return bool;
            if (value instanceof String text && "true".equalsIgnoreCase(text)) return true;
            if (value instanceof String text && "false".equalsIgnoreCase(text)) return false;
            throw missing();
        }

        @Override
        public boolean optBoolean(int index) {
            return optBoolean(index, false);
        }

        @Override
        public boolean optBoolean(int index, boolean fallback) {
            try {
                return getBoolean(index);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        @Override
        public int getInt(int index) throws JSONException {
            var value = get(index);
            if (value instanceof Number number) return number.intValue();
            return scalar(value).getInt("value");
        }

        @Override
        public int optInt(int index) {
            return optInt(index, 0);
        }

        @Override
        public int optInt(int index, int fallback) {
            try {
                return getInt(index);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        @Override
        public long getLong(int index) throws JSONException {
            var value = get(index);
            if (value instanceof Number number) return number.longValue();
            return scalar(value).getLong("value");
        }

        @Override
        public long optLong(int index) {
            return optLong(index, 0L);
        }

        @Override
        public long optLong(int index, long fallback) {
            try {
                return getLong(index);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        @Override
        public double getDouble(int index) throws JSONException {
            var value = get(index);
            if (value instanceof Number number) return number.doubleValue();
            return scalar(value).getDouble("value");
        }

        @Override
        public double optDouble(int index) {
            return optDouble(index, Double.NaN);
        }

        @Override
        public double optDouble(int index, double fallback) {
            try {
                return getDouble(index);
            } catch (JSONException ignored) {
                return fallback;
            }
        }

        public Writer write(Writer writer) throws JSONException {
            return write(writer, 0, 0);
        }

        public Writer write(Writer writer, int indentFactor, int indent) throws JSONException {
            try {
                data.write(writer);
            } catch (IOException cause) {
                throw new JSONException(cause);
            }
            return writer;
        }

        @Override
        public JSONObject toJSONObject(JSONArray names) throws JSONException {
            // Pairs names with elements only up to the shorter length, so 3 names and 2 elements
            // give 2 members. The result is a normal, mutable JSONObject.
            if (names == null || names.length() == 0 || length() == 0) return null;
            var values = new JSONObject();
            for (var index = 0; index < Math.min(names.length(), length()); index++) {
                values.put(names.getString(index), opt(index));
            }
            return values;
        }

        @Override
        public String join(String separator) throws JSONException {
            var result = new StringBuilder();
            try {
                for (var index = 0; index < length(); index++) {
                    if (index > 0) result.append(separator);
                    // Elements are rendered with E2eeJson.canonical rather than toString, so
                    // strings appear quoted and escaped in the joined text.
                    result.append(E2eeJson.canonical(opt(index)));
                }
            } catch (IOException cause) {
                throw new JSONException(cause);
            }
            return result.toString();
        }

        @Override
        public JSONArray put(boolean value) {
            throw immutable();
        }

        @Override
        public JSONArray put(double value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONArray put(int value) {
            throw immutable();
        }

        @Override
        public JSONArray put(long value) {
            throw immutable();
        }

        @Override
        public JSONArray put(Object value) {
            throw immutable();
        }

        public JSONArray put(float value) throws JSONException {
            throw immutable();
        }

        public JSONArray put(Collection<?> value) {
            throw immutable();
        }

        public JSONArray put(Map<?, ?> value) {
            throw immutable();
        }

        public JSONArray putAll(Iterable<?> value) {
            throw immutable();
        }

        public JSONArray putAll(Collection<?> value) {
            throw immutable();
        }

        public JSONArray putAll(Object value) {
            throw immutable();
        }

        public JSONArray putAll(JSONArray values) {
            throw immutable();
        }

        @Override
        public JSONArray put(int index, boolean value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONArray put(int index, double value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONArray put(int index, int value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONArray put(int index, long value) throws JSONException {
            throw immutable();
        }

        @Override
        public JSONArray put(int index, Object value) throws JSONException {
            throw immutable();
        }

        public JSONArray put(int index, float value) throws JSONException {
            throw immutable();
        }

        public JSONArray put(int index, Collection<?> value) throws JSONException {
            throw immutable();
        }

        public JSONArray put(int index, Map<?, ?> value) throws JSONException {
            throw immutable();
        }

        @Override
        public Object remove(int index) {
            throw immutable();
        }

        public void clear() {
            throw immutable();
        }

        public List<Object> toList() {
            var values = new ArrayList<Object>();
            // Returns a new mutable list, converting nested wrappers and JSON null the same way
            // toMap does.
            for (var index = 0; index < length(); index++) values.add(javaValue(opt(index)));
            return values;
        }

        public Iterator<Object> iterator() {
            return new Iterator<>() {
                // Cursor into a live view: hasNext rereads length on every call, and each next
                // goes through opt.
                private int index;

                @Override
                public boolean hasNext() {
                    return index < length();
                }

                @Override
                public Object next() {
                    if (!hasNext()) throw new NoSuchElementException();
                    return opt(index++);
                }
            };
        }

        @Override
        public String toString() {
            return text(data);
        }

        @Override
        public String toString(int ignoredIndentFactor) throws JSONException {
            return toString();
        }
    }

    /**
     * True only for this file's wrappers, which the other static helpers require before they cast
     * to Value.
     */
    static boolean owned(Object value) {
        return value instanceof Obj || value instanceof Arr;
    }

    private static Data data(Object value) {
        return ((Value) value).data();
    }

    static void check(Object value, int depth) throws IOException {
        // The limit applies to the position plus the value's own depth. A container of depth 3
        // placed at depth 62 gives 65 and is rejected.
        if (depth + data(value).depth() > 64) throw E2eeJson.invalid();
    }

    static boolean platformNumbers(Object value) {
        return data(value).platformNumbers();
    }

    static void write(Object value, Appendable out, int depth) throws IOException {
        check(value, depth);
        data(value).write(out);
    }

    /**
     * Slice.at builds a new wrapper on every call, so two reads of the same member are different
     * objects. Comparing Doc and node identity still recognises them as the same value.
     */
    static boolean identical(Object left, Object right) {
        if (!owned(left) || !owned(right)) return false;
        if (left == right) return true;
        var leftData = data(left);
        var rightData = data(right);
        return leftData == rightData
                || leftData instanceof Slice leftSlice
                && rightData instanceof Slice rightSlice
                && leftSlice.doc == rightSlice.doc
                && leftSlice.node == rightSlice.node;
    }

    /**
     * Three-valued answer: null when the question cannot be settled this way (a non-wrapper, or
     * Parts-backed data), true when identical, and otherwise a character comparison of the two
     * source ranges. This relies on Index accepting only one spelling per value.
     */
    static Boolean sameSlices(Object left, Object right) {
        if (!owned(left) || !owned(right)) return null;
        if (identical(left, right)) return true;
        if (!(data(left) instanceof Slice leftSlice && data(right) instanceof Slice rightSlice)) {
            return null;
        }
        var leftLength = leftSlice.end() - leftSlice.start();
        return leftLength == rightSlice.end() - rightSlice.start()
                && leftSlice.doc.text.regionMatches(
                        leftSlice.start(), rightSlice.doc.text, rightSlice.start(), leftLength);
    }

    static JSONObject stored(String text) throws IOException {
        var document = new Index(text).parse();
        // The root must be an object with no integer of 64 or more bits anywhere. An array root or
        // such a number makes the text invalid.
        if (document.value(0) instanceof JSONObject object && document.platform(0)) return object;
        throw E2eeJson.invalid();
    }

    /**
     * Same operation as entry.
     */
    static JSONObject checkpoint(JSONObject entry) throws IOException {
        return entry(entry);
    }

    static JSONObject entry(JSONObject value) throws IOException {
        if (owned(value)) return value;
        // Encodes the source before and after freezing and also encodes the frozen copy. All three
        // must agree in length and SHA-256, so a source changed during the copy, or a copy that
        // encodes differently, is rejected.
        var before = E2eeJson.canonicalEncoding(value);
        var result = (JSONObject) freeze(value, 0);
        var after = E2eeJson.canonicalEncoding(value);
        var frozen = E2eeJson.canonicalEncoding(result);
        if (before.length != after.length
                || !before.sha256.equals(after.sha256)
                || before.length != frozen.length
                || !before.sha256.equals(frozen.sha256)) {
            throw E2eeJson.invalid();
        }
        return result;
    }

    private static Object freeze(Object value, int depth) throws IOException {
        // Guards recursion separately from check, because plain JSONObject and JSONArray inputs
        // carry no depth of their own.
        if (depth > 64) throw E2eeJson.invalid();
        if (owned(value)) {
            check(value, depth);
            return value;
        }
        // Nested containers and large objects are frozen by reparsing their canonical text.
        if (depth > 0 && (value instanceof JSONObject || value instanceof JSONArray)
                || value instanceof JSONObject object && object.length() > 64) {
            // For example, an inner {"b":1} is written to text and parsed by Index, and node 0
            // becomes the copy. Its platform flag must be clear, so nested integers of 64 or more
            // bits are refused.
            var document = new Index(E2eeJson.canonical(value)).parse();
            var result = document.value(0);
            check(result, depth);
            if (!document.platform(0)) throw E2eeJson.invalid();
            return result;
        }
        if (value instanceof JSONObject object) {
            var keys = new ArrayList<String>();
            object.keys().forEachRemaining(keys::add);
            // Sorting by code point gives the same member order that Index enforces on parsed
            // text.
            keys.sort(E2eeOwnedJson::compareNames);
            for (var index = 1; index < keys.size(); index++) {
                // After sorting, equal names sit next to each other, so comparing neighbours is
                // enough to find duplicates.
                if (keys.get(index - 1).equals(keys.get(index))) throw E2eeJson.invalid();
            }
            var values = new Object[keys.size()];
            var depth_ = 0;
            var numbers = true;
            for (var index = 0; index < values.length; index++) {
                var key = keys.get(index);
                E2eeJson.canonical(key);
                var raw = object.opt(key);
                // Only at the top level, an "attempt_history" array goes through transcript, which
                // freezes each object element as its own entry. The other keys recurse one level
                // deeper.
                var value_ = depth == 0 && "attempt_history".equals(key)
                        && raw instanceof JSONArray array ? transcript(array, depth + 2) : freeze(raw, depth + 1);
                values[index] = value_;
                // A scalar child counts as depth 0, so an object holding only scalars has depth 1,
                // matching the depth Index computes for parsed text.
                depth_ = Math.max(depth_, valueDepth(value_) + 1);
                // A wrapper child passes on its own flag, while any BigInteger scalar clears it
                // whatever its size.
                numbers &= owned(values[index])
                        ? platformNumbers(values[index])
                        : !(values[index] instanceof BigInteger);
            }
            // Rejects a source whose reported length differs from the number of keys its iterator
            // yielded.
            if (object.length() != keys.size()) throw E2eeJson.invalid();
            var result = new Obj(new Parts(keys.toArray(new String[0]), values, depth_, numbers));
            check(result, depth);
            return result;
        }
        if (value instanceof JSONArray array) {
            var values = new Object[array.length()];
            var depth_ = 0;
            var numbers = true;
            for (var index = 0; index < values.length; index++) {
                values[index] = freeze(array.opt(index), depth + 1);
                depth_ = Math.max(depth_, valueDepth(values[index]) + 1);
                numbers &= owned(values[index]) ? platformNumbers(values[index]) : !(values[index] instanceof BigInteger);
            }
            if (array.length() != values.length) throw E2eeJson.invalid();
            var result = new Arr(new Parts(null, values, depth_, numbers));
            check(result, depth);
            return result;
        }
        // Scalars are first passed to E2eeJson.canonical, so anything it cannot encode fails
        // before it is stored.
        E2eeJson.canonical(value);
        // Rebuilds the BigInteger from its decimal text, so the frozen copy is a new plain
        // BigInteger instance.
        if (value instanceof BigInteger number) return new BigInteger(number.toString());
        // Java null becomes JSONObject.NULL, so "null" inside frozen data always means an explicit
        // JSON null.
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Object elements go through entry, with its own encoding check starting at depth 0. Other
     * elements are frozen at the given depth. Depth and the number flag are summed exactly as in
     * freeze.
     */
    private static JSONArray transcript(JSONArray history, int depth) throws IOException {
        var values = new Object[history.length()];
        var depth_ = 0;
        var numbers = true;
        for (var index = 0; index < values.length; index++) {
            var raw = history.opt(index);
            var value = raw instanceof JSONObject object ? entry(object) : freeze(raw, depth);
            values[index] = value;
            depth_ = Math.max(depth_, valueDepth(value) + 1);
            numbers &= owned(value) ? platformNumbers(value) : !(value instanceof BigInteger);
        }
        return new Arr(new Parts(null, values, depth_, numbers));
    }

    /**
     * Scalars contribute no nesting of their own.
     */
    private static int valueDepth(Object value) {
        return owned(value) ? data(value).depth() : 0;
    }

    /**
     * Orders by Unicode code point rather than by UTF-16 unit. U+FFFF sorts before U+1F600 here,
     * although the surrogate 0xD83D of the latter is smaller as a char. Because both code points
     * are equal whenever the loop advances, one charCount moves both strings forward.
     */
    static int compareNames(String left, String right) {
        for (var index = 0; index < left.length() && index < right.length(); ) {
            var leftCode = left.codePointAt(index);
            var rightCode = right.codePointAt(index);
            if (leftCode != rightCode) return Integer.compare(leftCode, rightCode);
            index += Character.charCount(leftCode);
        }
        // With one name a prefix of the other, the shorter sorts first, so "ab" comes before
        // "abc". Equal names give 0.
        return Integer.compare(left.length(), right.length());
    }

    /**
     * Decodes a quoted token that Index has already checked, so a JSONException here is treated as
     * an internal error and not as bad input.
     */
    private static String stringValue(String token) {
        try {
            return (String) new JSONTokener(token).nextValue();
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Thrown by every mutator on Obj and Arr.
     */
    private static UnsupportedOperationException immutable() {
        return new UnsupportedOperationException(
                "Unveränderlicher Bibliotheksstand");
    }

    /**
     * One message covers both a missing value and a value of the wrong type.
     */
    private static JSONException missing() {
        return new JSONException("JSON-Wert fehlt oder hat einen anderen Typ");
    }

    /**
     * Temporary holder that lets conversions reuse org.json's typed getters and their errors.
     */
    private static JSONObject scalar(Object value) throws JSONException {
        return new JSONObject().put("value", value);
    }

    /**
     * Non-strings follow whatever org.json's getString does for that type.
     */
    private static String requiredString(Object value) throws JSONException {
        if (value instanceof String text) return text;
        return scalar(value).getString("value");
    }

    /**
     * Null means absent and returns the fallback. A JSONException from building the holder is
     * rethrown unchecked, because the optional contract throws nothing checked.
     */
    private static String optionalString(Object value, String fallback) {
        if (value == null) return fallback;
        if (value instanceof String text) return text;
        try {
            return scalar(value).optString("value", fallback);
        } catch (JSONException cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Appending to a StringBuilder raises no IOException in practice, so the checked exception is
     * turned unchecked here.
     */
    private static String text(Data data) {
        var result = new StringBuilder();
        try {
            data.write(result);
        } catch (IOException cause) {
            throw new IllegalStateException(cause);
        }
        return result.toString();
    }

    /**
     * Recursively turns wrappers into Java collections and JSON null into Java null. Other scalars
     * pass through unchanged.
     */
    private static Object javaValue(Object value) {
        if (value == JSONObject.NULL) return null;
        if (value instanceof Obj object) return object.toMap();
        if (value instanceof Arr array) return array.toList();
        return value;
    }

    /**
     * Growable int list stored in fixed blocks of 4096, so growing never copies earlier entries.
     * Index 5000 lives in block 1 at slot 904.
     */
    private static final class Ints {
        private static final int BLOCK_SIZE = 1 << 12;

        private final ArrayList<int[]> blocks = new ArrayList<>();
        private int size;

        int add(int value) {
            var index = size++;
            // A new block is allocated exactly when the next index starts one: 0, 4096, 8192 and
            // so on.
            if (index % BLOCK_SIZE == 0) blocks.add(new int[BLOCK_SIZE]);
            set(index, value);
            return index;
        }

        int get(int index) {
            return blocks.get(index / BLOCK_SIZE)[index % BLOCK_SIZE];
        }

        void set(int index, int value) {
            blocks.get(index / BLOCK_SIZE)[index % BLOCK_SIZE] = value;
        }
    }

    /**
     * Result of one parse: the source text plus the node and edge tables that Slice reads, all
     * fixed after construction.
     */
    private static final class Doc {
        private final String text;
        private final Ints nodes;
        private final Ints edges;

        private Doc(String text, Ints nodes, Ints edges) {
            this.text = text;
            this.nodes = nodes;
            this.edges = edges;
        }

        // Each node has five fields: start, end, first edge, child count, depth (0x100 marks numbers of 64 bits or more).
        int nodeField(int node, int offset) {
            return nodes.get(node * 5 + offset);
        }

        boolean platform(int node) {
            // A set 0x100 bit means some integer in this node's subtree had a bit length of 64 or
            // more.
            return (nodeField(node, 4) & 0x100) == 0;
        }

        /**
         * Decodes one node on demand. Containers become new wrappers over a Slice, and scalars are
         * rebuilt from their source text on every call.
         */
        Object value(int node) {
            var start = nodeField(node, 0);
            var first = text.charAt(start);
            if (first == '{') return new Obj(new Slice(this, node));
            if (first == '[') return new Arr(new Slice(this, node));
            var token = text.substring(nodeField(node, 0), nodeField(node, 1));
            if (first == '"') return stringValue(token);
            if (first == 'n') return JSONObject.NULL;
            if (first == 't') return true;
            if (first == 'f') return false;
            var number = new BigInteger(token);
            // Bit lengths under 32 become Integer and under 64 become Long. 2147483648 has bit
            // length 32 and becomes a Long. -9223372036854775808 has bit length 63, so it becomes
            // a Long, while 9223372036854775808 stays a BigInteger.
            if (number.bitLength() < 32) return number.intValue();
            return number.bitLength() < 64 ? number.longValue() : number;
        }
    }

    /**
     * Data backed by one node of a Doc. Members are read by following edges, and writing copies
     * the exact source range.
     */
    private static final class Slice implements Data {
        private final Doc doc;
        private final int node;

        private Slice(Doc doc, int node) {
            this.doc = doc;
            this.node = node;
        }

        int end() {
            return doc.nodeField(node, 1);
        }

        boolean object() {
            return doc.text.charAt(start()) == '{';
        }

        int start() {
            return doc.nodeField(node, 0);
        }

        @Override
        public int size() {
            return doc.nodeField(node, 3);
        }

        @Override
        public int depth() {
            // The low byte holds depth, and the 0x100 flag above it is masked off.
            return doc.nodeField(node, 4) & 0xff;
        }

        @Override
        public boolean platformNumbers() {
            return doc.platform(node);
        }

        @Override
        public Object at(int index) {
            if (index < 0 || index >= size()) return null;
            // An object's edges alternate key node and value node, so member i's value is at first
            // + 2i + 1. An array stores one edge per element, so element i is at first + i.
            var edge = doc.nodeField(node, 2) + index * (object() ? 2 : 1)
                    + (object() ? 1 : 0);
            return doc.value(doc.edges.get(edge));
        }

        @Override
        public String name(int index) {
            // The key node of member i sits at the even edge first + 2i, and decoding it always
            // yields a String.
            return (String) doc.value(doc.edges.get(doc.nodeField(node, 2) + index * 2));
        }

        @Override
        public void write(Appendable out) throws IOException {
            // Hands the original text range to E2eeJson.writeOwnedRange instead of re-encoding
            // members.
            E2eeJson.writeOwnedRange(doc.text, start(), end(), out);
        }
    }

    /**
     * Data built by freeze from in-memory values. A null names array marks an array, and a
     * non-null one holds names in the same order as values.
     */
    private static final class Parts implements Data {
        private final String[] names;
        private final Object[] values;
        private final int depth;
        private final boolean numbers;

        private Parts(String[] names, Object[] values, int depth, boolean numbers) {
            this.names = names;
            this.values = values;
            this.depth = depth;
            this.numbers = numbers;
        }

        @Override
        public int size() {
            return values.length;
        }

        @Override
        public int depth() {
            return depth;
        }

        @Override
        public boolean platformNumbers() {
            return numbers;
        }

        @Override
        public Object at(int index) {
            return index < 0 || index >= values.length ? null : values[index];
        }

        @Override
        public String name(int index) {
            return names[index];
        }

        @Override
        public void write(Appendable out) throws IOException {
            // Written without whitespace: each name is canonical-encoded and followed by a colon,
            // and members are separated by commas.
            out.append(names == null ? '[' : '{');
            for (var index = 0; index < values.length; index++) {
                if (index > 0) out.append(',');
                if (names != null) {
                    out.append(E2eeJson.canonical(names[index]));
                    out.append(':');
                }
                // Nested wrappers write through their own Data. Scalars, including
                // JSONObject.NULL, go through E2eeJson.canonical.
                if (owned(values[index])) data(values[index]).write(out);
                else out.append(E2eeJson.canonical(values[index]));
            }
            out.append(names == null ? ']' : '}');
        }
    }

    /**
     * Single-pass recursive parser for a strict JSON subset. It allows no whitespace, only
     * integers, object keys strictly ascending by compareNames, and strings that match their
     * canonical encoding. It records a node for every value, including keys.
     */
    private static final class Index {
        private final String text;
        private final Ints nodes = new Ints();
        private final Ints edges = new Ints();
        private int at;

        Index(String text) {
            this.text = Objects.requireNonNull(text);
        }

        Doc parse() throws IOException {
            // Input longer than 67108864 characters is rejected before any parsing.
            if (text.length() > 67108864) throw E2eeJson.invalid();
            value(0);
            // The root value must use up the whole text, so trailing characters, even a single
            // space, are invalid.
            if (at != text.length()) throw E2eeJson.invalid();
            return new Doc(text, nodes, edges);
        }

        char peek() throws IOException {
            // Running out of text at any expected character raises the invalid error, so truncated
            // input such as {"a": fails here.
            if (at >= text.length()) throw E2eeJson.invalid();
            return text.charAt(at);
        }

        int value(int depth) throws IOException {
            if (depth > 64) throw E2eeJson.invalid();
            // Nodes are numbered in pre-order, and the root is node 0. All five slots are reserved
            // before any children are parsed, so this node's index stays fixed while children
            // append their own.
            var node = nodes.size / 5;
            var start = at;
            var count = 0;
            for (var index = 0; index < 5; index++) nodes.add(0);
            nodes.set(node * 5, start);
            var lead = peek();
            var edgeStart = edges.size;
            var parts = 0;
            if (lead == '{' || lead == '[') {
                at++;
                var object = lead == '{';
                var close = object ? '}' : ']';
                var values = new ArrayList<Integer>();
                // Checking for the closing bracket first lets {} and [] through with a count of 0
                // and a depth of 0.
                if (peek() != close) {
                    String previous = null;
                    while (true) {
                        if (object) {
                            // Keys must be strings and are parsed as nodes of their own, which is
                            // why an object member uses two edges.
                            if (peek() != '"') throw E2eeJson.invalid();
                            var key = value(depth + 1);
                            var decoded = stringValue(
                                    text.substring(nodes.get(key * 5), nodes.get(key * 5 + 1)));
                            // Each key must be strictly greater than the previous one, so both
                            // {"b":1,"a":2} and a repeated "a" are rejected. Parsed objects
                            // therefore come out sorted and free of duplicates.
                            if (previous != null && compareNames(previous, decoded) >= 0) {
                                throw E2eeJson.invalid();
                            }
                            values.add(key);
                            previous = decoded;
                            if (peek() != ':') throw E2eeJson.invalid();
                            at++;
                        }
                        var child = value(depth + 1);
                        values.add(child);
                        // Counts members or elements, never keys, so size() is the number of
                        // values.
                        count++;
                        // Since & binds tighter than |, this keeps this node's 0x100 flag, raises
                        // the depth byte to the child's depth plus one, and ORs in the child's
                        // flag. The flag therefore rises to every enclosing container.
                        parts = parts & 0x100
                                | Math.max(parts & 0xff, (nodes.get(child * 5 + 4) & 0xff) + 1)
                                | nodes.get(child * 5 + 4) & 0x100;
                        if (peek() != ',') break;
                        at++;
                    }
                }
                if (peek() != close) throw E2eeJson.invalid();
                at++;
                // Children have already appended their own edges during recursion, so this node's
                // edges begin only here, which keeps each container's edges contiguous.
                edgeStart = edges.size;
                for (var child : values) edges.add(child);
            } else if (lead == '"') {
                at++;
                var decoded = new StringBuilder();
                while (peek() != '"') {
                    var current = text.charAt(at++);
                    // Raw control characters below space are not allowed inside strings.
                    if (current < ' ') throw E2eeJson.invalid();
                    if (current == '\\') {
                        current = peek();
                        at++;
                        current = switch (current) {
                            case '"', '\\' -> current;
                            case 'b' -> '\b';
                            case 'f' -> '\f';
                            case 'n' -> '\n';
                            case 'r' -> '\r';
                            case 't' -> '\t';
                            case 'u' -> {
                                if (at + 4 > text.length()) throw E2eeJson.invalid();
                                try {
                                    var escaped = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                                    at += 4;
                                    yield escaped;
                                } catch (NumberFormatException cause) {
                                    throw E2eeJson.invalid();
                                }
                            }
                            default -> throw E2eeJson.invalid();
                        };
                    }
                    decoded.append(current);
                }
                at++;
                // The decoded string must re-encode to exactly the source spelling, so an escape
                // that the canonical form would write differently makes the text invalid.
                if (!E2eeJson.canonical(decoded.toString()).equals(text.substring(start, at))) {
                    throw E2eeJson.invalid();
                }
            } else if (lead == 't' || lead == 'f' || lead == 'n') {
                var literal = lead == 't' ? "true" : lead == 'f' ? "false" : "null";
                // Compares the full word, so input such as "nul" or "tru" fails here.
                if (!text.startsWith(literal, at)) throw E2eeJson.invalid();
                at += literal.length();
            } else {
                if (lead == '-') at++;
                var digits = at;
                if (peek() < '0' || peek() > '9') throw E2eeJson.invalid();
                while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
                // A leading zero is allowed only as the sole digit, so "0" passes and "01" or
                // "-01" fail.
                if (at - digits > 1 && text.charAt(digits) == '0') throw E2eeJson.invalid();
                // Digits stop at the first non-digit, so "1.5" or "1e3" leave '.' or 'e' for the
                // caller, which expects a comma or closing bracket and rejects it.
                var token = text.substring(start, at);
                BigInteger number;
                try {
                    number = new BigInteger(token);
                } catch (NumberFormatException cause) {
                    throw E2eeJson.invalid();
                }
                // The round trip rejects "-0", since BigInteger prints it as "0".
                if (!number.toString().equals(token)) throw E2eeJson.invalid();
                // The flag uses bit length, which ignores sign. 2^63 is flagged, while -2^63, with
                // a bit length of 63, is not.
                parts = number.bitLength() >= 64 ? 0x100 : 0;
            }
            // The end offset, first edge, member count and depth-and-flag word fill the four slots
            // reserved earlier. Scalars keep count 0 and an edge start that is never read.
            nodes.set(node * 5 + 1, at);
            nodes.set(node * 5 + 2, edgeStart);
            nodes.set(node * 5 + 3, count);
            nodes.set(node * 5 + 4, parts);
            return node;
        }
    }
}
