package de.brirolio.app;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strict parsing and the canonical form of the encrypted household's JSON. Canonical text is
 * compact: object names sorted by code point, strings escaped only where JSON requires it, numbers
 * in plain decimal. Digests and encodings cover its UTF-8 bytes. E2eeOwnedJson parses exactly this
 * form back, so owned values write their stored text unchanged.
 */
final class E2eeJson {
    private E2eeJson() {
    }

    /**
     * The end of one part of a segmented encoding.
     */
    interface SegmentEnd {
        void end() throws IOException;
    }

    /**
     * Length and SHA-256 of a value's canonical UTF-8 bytes. The bytes are not kept: writeTo
     * encodes the value again, and the store checks the written count and digest against these
     * two, so a value that changed in between is refused there.
     */
    static final class CanonicalEncoding {
        final int length;
        final String sha256;
        private final JSONObject value;

        private CanonicalEncoding(JSONObject value) throws IOException {
            var digest = new DigestOutput();
            writeUtf8(value, digest, null);
            if (digest.count > Integer.MAX_VALUE) throw invalid();
            this.value = value;
            this.length = (int) digest.count;
            this.sha256 = hex(digest.digest.digest());
        }

        boolean owned() {
            return E2eeOwnedJson.owned(value);
        }

        void writeTo(OutputStream out) throws IOException {
            writeUtf8(value, out, null);
        }

        /**
         * Same bytes as writeTo, with a part ending right before and right after the value of
         * attempt_history. That history only grows at its end, so its leading parts come out
         * unchanged from one save to the next and the store can reuse them.
         */
        void writeSegmented(OutputStream out, SegmentEnd segmentEnd) throws IOException {
            writeUtf8(value, out, segmentEnd);
        }
    }

    /**
     * The canonical encoding of next, and the digest of expected to compare with a stored one.
     */
    static final class CanonicalPair {
        final CanonicalEncoding next;
        private final String expected;

        private CanonicalPair(CanonicalEncoding next, String expected) {
            this.next = next;
            this.expected = expected;
        }

        boolean matches(String sha256) {
            return expected.equals(sha256);
        }
    }

    /**
     * Returns rather than throws, so callers write throw E2eeJson.invalid(); every refusal of
     * malformed or unexpected data shares this message.
     */
    static IOException invalid() {
        return new IOException("Die Bibliotheksdaten sind ungültig.");
    }

    /**
     * The value must be a JSON string; a number or null under the name is refused, not converted.
     */
    static String string(JSONObject object, String key) throws IOException {
        if (object != null && object.opt(key) instanceof String text) return text;
        throw invalid();
    }

    static void put(JSONObject object, String key, Object value) throws IOException {
        try {
            object.put(key, value);
        } catch (JSONException exception) {
            throw invalid();
        }
    }

    /**
     * Parses JSON text whose root is an object. Whitespace between tokens is allowed, but nothing
     * org.json would also take: no comments, single quotes, bare names or trailing commas. A
     * repeated name, nesting deeper than 64, a lone surrogate or text longer than maxLength
     * characters is refused. Whole numbers become Integer, Long or BigInteger by size, as in
     * E2eeOwnedJson; numbers with a fraction or an exponent become Double.
     */
    static JSONObject object(String text, int maxLength) throws IOException {
        if (text == null || text.length() > maxLength) throw invalid();
        var reader = new Reader(text);
        var value = reader.value(0);
        if (reader.at != text.length() || !(value instanceof JSONObject object)) throw invalid();
        return object;
    }

    static JSONObject object(byte[] utf8, int maxLength) throws IOException {
        return object(strictUtf8(utf8, maxLength), maxLength);
    }

    /**
     * Decodes at most maxLength bytes; malformed UTF-8, encoded surrogates included, is refused
     * instead of being replaced.
     */
    static String strictUtf8(byte[] bytes, int maxLength) throws IOException {
        if (bytes == null || bytes.length > maxLength) throw invalid();
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException exception) {
            throw invalid();
        }
    }

    static String canonical(Object value) throws IOException {
        var result = new StringBuilder();
        write(value, result, 0, null);
        return result.toString();
    }

    /**
     * Owned values that share their parsed text are compared by that text; all others by the
     * digests of their canonical encodings, so neither side is held as one large string.
     */
    static boolean sameCanonical(Object left, Object right) throws IOException {
        var slices = E2eeOwnedJson.sameSlices(left, right);
        if (slices != null) return slices;
        return MessageDigest.isEqual(canonicalDigest(left), canonicalDigest(right));
    }

    static CanonicalEncoding canonicalEncoding(JSONObject value) throws IOException {
        if (value == null) throw invalid();
        return new CanonicalEncoding(value);
    }

    /**
     * SHA-256 of the canonical UTF-8 bytes.
     */
    static byte[] canonicalDigest(Object value) throws IOException {
        var digest = new DigestOutput();
        writeUtf8(value, digest, null);
        return digest.digest.digest();
    }

    static CanonicalPair canonicalPair(JSONObject expected, JSONObject next) throws IOException {
        var encoding = canonicalEncoding(next);
        // The same owned value on both sides needs only one encoding.
        var expectedSha256 = E2eeOwnedJson.identical(expected, next)
                ? encoding.sha256 : canonicalEncoding(expected).sha256;
        return new CanonicalPair(encoding, expectedSha256);
    }

    /**
     * A mutable copy with names in canonical order, limited to maxLength canonical UTF-8 bytes.
     */
    static JSONObject canonicalCopy(JSONObject value, int maxLength) throws IOException {
        if (value == null) throw invalid();
        return object(canonical(value).getBytes(StandardCharsets.UTF_8), maxLength);
    }

    /**
     * Copies a range of text that parsing already held to canonical form. It goes in pieces, so a
     * large slice never becomes one more full copy on its way into a stream.
     */
    static void writeOwnedRange(String text, int start, int end, Appendable out) throws IOException {
        for (var from = start; from < end; from += 8192) {
            out.append(text, from, Math.min(end, from + 8192));
        }
    }

    /**
     * True when the state's canonical bytes have the given, already verified SHA-256.
     */
    static boolean matchesVerifiedCanonicalHash(String sha256, JSONObject state) throws IOException {
        return hex(canonicalDigest(state)).equals(sha256);
    }

    /**
     * Stored bytes need not be canonical text, so they are parsed and compared canonically.
     */
    static boolean matchesStored(byte[] stored, JSONObject state, int maxLength) throws IOException {
        return sameCanonical(object(stored, maxLength), state);
    }

    /**
     * Lowercase, as E2eeLocalStore.hex writes digests; kept here so that the JSON rules do not
     * depend on the store.
     */
    private static String hex(byte[] digest) {
        return String.format("%064x", new BigInteger(1, digest));
    }

    private static void writeUtf8(Object value, OutputStream out, SegmentEnd segmentEnd)
            throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open.
        var writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        write(value, writer, 0, segmentEnd == null ? null : () -> {
            writer.flush();
            segmentEnd.end();
        });
        writer.flush();
    }

    /**
     * A value deeper than 64 is refused, the same limit E2eeOwnedJson parses and checks. A
     * segment end, when given, applies to the top-level attempt_history value only.
     */
    private static void write(Object value, Appendable out, int depth, SegmentEnd segmentEnd)
            throws IOException {
        if (depth > 64) throw invalid();
        if (E2eeOwnedJson.owned(value) && segmentEnd == null) {
            E2eeOwnedJson.write(value, out, depth);
        } else if (value instanceof JSONObject object) {
            var names = new ArrayList<String>();
            object.keys().forEachRemaining(names::add);
            // Code point order, the order E2eeOwnedJson demands and keeps.
            names.sort(E2eeOwnedJson::compareNames);
            out.append('{');
            for (var index = 0; index < names.size(); index++) {
                var name = names.get(index);
                if (index > 0) out.append(',');
                quote(name, out);
                out.append(':');
                var split = segmentEnd != null && "attempt_history".equals(name);
                if (split) segmentEnd.end();
                write(object.opt(name), out, depth + 1, null);
                if (split) segmentEnd.end();
            }
            out.append('}');
        } else if (value instanceof JSONArray array) {
            out.append('[');
            for (var index = 0; index < array.length(); index++) {
                if (index > 0) out.append(',');
                write(array.opt(index), out, depth + 1, null);
            }
            out.append(']');
        } else if (value instanceof String text) {
            quote(text, out);
        } else if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof Boolean bool) {
            out.append(bool.toString());
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof BigInteger) {
            out.append(value.toString());
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            // One spelling per value: 1.50 and 1.5 both give 1.5, 2.0 gives 2 and 1E+2 gives 100.
            // NaN and the infinities have none.
            if (!Double.isFinite(((Number) value).doubleValue())) throw invalid();
            var decimal = new BigDecimal(value.toString()).stripTrailingZeros();
            out.append(decimal.scale() <= 0
                    ? decimal.toBigInteger().toString() : decimal.toPlainString());
        } else {
            throw invalid();
        }
    }

    /**
     * Escapes only the quote, the backslash and control characters: \b, \f, \n, \r and \t by
     * their short forms, the others as a backslash, u and four lowercase hex digits. Everything
     * else, the slash included, stays as it is. A lone surrogate has no UTF-8 form and is refused.
     */
    private static void quote(String text, Appendable out) throws IOException {
        if (!paired(text)) throw invalid();
        out.append('"');
        var from = 0;
        for (var index = 0; index < text.length(); index++) {
            var current = text.charAt(index);
            var escape = switch (current) {
                case '"' -> "\\\"";
                case '\\' -> "\\\\";
                case '\b' -> "\\b";
                case '\f' -> "\\f";
                case '\n' -> "\\n";
                case '\r' -> "\\r";
                case '\t' -> "\\t";
                default -> current < ' ' ? String.format("\\u%04x", (int) current) : null;
            };
            if (escape == null) continue;
            out.append(text, from, index).append(escape);
            from = index + 1;
        }
        out.append(text, from, text.length()).append('"');
    }

    private static boolean paired(CharSequence text) {
        for (var index = 0; index < text.length(); index++) {
            var current = text.charAt(index);
            if (Character.isHighSurrogate(current) && index + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(index + 1))) {
                index++;
            } else if (Character.isSurrogate(current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts and hashes what is written to it.
     */
    private static final class DigestOutput extends OutputStream {
        final MessageDigest digest;
        long count;

        DigestOutput() throws IOException {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (GeneralSecurityException exception) {
                throw invalid();
            }
        }

        @Override
        public void write(int value) {
            digest.update((byte) value);
            count++;
        }

        @Override
        public void write(byte[] source, int offset, int length) {
            digest.update(source, offset, length);
            count += length;
        }
    }

    private static final class Reader {
        private final String text;
        private int at;

        Reader(String text) {
            this.text = text;
        }

        /**
         * One value with the whitespace around it.
         */
        Object value(int depth) throws IOException {
            if (depth > 64) throw invalid();
            space();
            var lead = peek();
            Object result;
            if (lead == '{') {
                at++;
                var object = new JSONObject();
                space();
                if (peek() != '}') {
                    do {
                        space();
                        var name = string();
                        space();
                        expect(':');
                        var item = value(depth + 1);
                        // A repeated name would silently replace the earlier value.
                        if (object.has(name)) throw invalid();
                        put(object, name, item);
                    } while (take(','));
                }
                expect('}');
                result = object;
            } else if (lead == '[') {
                at++;
                var array = new JSONArray();
                space();
                if (peek() != ']') {
                    do {
                        array.put(value(depth + 1));
                    } while (take(','));
                }
                expect(']');
                result = array;
            } else if (lead == '"') {
                result = string();
            } else if (text.startsWith("true", at)) {
                at += 4;
                result = true;
            } else if (text.startsWith("false", at)) {
                at += 5;
                result = false;
            } else if (text.startsWith("null", at)) {
                at += 4;
                result = JSONObject.NULL;
            } else {
                result = number();
            }
            space();
            return result;
        }

        private String string() throws IOException {
            expect('"');
            var result = new StringBuilder();
            while (peek() != '"') {
                var current = text.charAt(at++);
                // Raw control characters must arrive escaped.
                if (current < ' ') throw invalid();
                if (current == '\\') {
                    current = peek();
                    at++;
                    current = switch (current) {
                        case '"', '\\', '/' -> current;
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case 'u' -> unicode();
                        default -> throw invalid();
                    };
                }
                result.append(current);
            }
            at++;
            if (!paired(result)) throw invalid();
            return result.toString();
        }

        /**
         * Exactly four hex digits. Character.digit alone would also take other scripts' digits,
         * all of which lie above 'f'.
         */
        private char unicode() throws IOException {
            var code = 0;
            for (var count = 0; count < 4; count++) {
                var digit = Character.digit(peek(), 16);
                if (digit < 0 || peek() > 'f') throw invalid();
                code = code * 16 + digit;
                at++;
            }
            return (char) code;
        }

        private Object number() throws IOException {
            var start = at;
            take('-');
            // A leading zero stands alone: 0 and 0.5 pass, while 07 stops after the 0 and fails at
            // the 7.
            if (!take('0')) digits();
            var whole = true;
            if (take('.')) {
                whole = false;
                digits();
            }
            if (take('e') || take('E')) {
                whole = false;
                if (!take('+')) take('-');
                digits();
            }
            var token = text.substring(start, at);
            if (whole) {
                var number = new BigInteger(token);
                if (number.bitLength() < 32) return number.intValue();
                return number.bitLength() < 64 ? number.longValue() : number;
            }
            var number = Double.parseDouble(token);
            if (!Double.isFinite(number)) throw invalid();
            return number;
        }

        private void digits() throws IOException {
            if (peek() < '0' || peek() > '9') throw invalid();
            while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
        }

        private void space() {
            while (at < text.length() && " \t\n\r".indexOf(text.charAt(at)) >= 0) at++;
        }

        private char peek() throws IOException {
            if (at >= text.length()) throw invalid();
            return text.charAt(at);
        }

        private boolean take(char expected) {
            if (at >= text.length() || text.charAt(at) != expected) return false;
            at++;
            return true;
        }

        private void expect(char expected) throws IOException {
            if (!take(expected)) throw invalid();
        }
    }
}
