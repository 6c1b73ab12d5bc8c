/*
 * Seals byte payloads into a JSON envelope with AES-256-GCM and opens them again. The content key
 * comes from HKDF-SHA256 over the 32-byte household key, a random salt and the context purpose.
 * The validated Context is bound into the GCM additional data and is also copied into the
 * envelope. `open` first parses the envelope with the built-in strict JSON reader, then checks its
 * exact field set, version, algorithm and a context equal to the caller's, and only then decrypts.
 * Errors surface as Failure values whose Code says which stage rejected the input.
 */
package de.brirolio.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/** Household E2EE envelope: HKDF-SHA256 derived keys, AES-256-GCM and a strict JSON encoding. */
final class E2eeCrypto {
    /**
     * Written into the "alg" field by encode and required verbatim by openValue.
     */
    static final String ALGORITHM = "A256GCM-HKDF-SHA256";
    /**
     * Plaintext cap of 2 MiB; openValue accepts a decoded ciphertext up to this plus the 16-byte
     * GCM tag.
     */
    static final int MAX_PAYLOAD = 2 * 1024 * 1024;
    /**
     * Cap on the whole envelope text, checked by StrictJson before any parsing starts.
     */
    static final int MAX_ENVELOPE = 2_798_272;
    /**
     * Upper bound for the decimal epoch and revision strings accepted by sequence.
     */
    static final long MAX_SEQUENCE = 9_007_199_254_740_991L;
    /**
     * Sixty-four '0' characters; a context with revision "1" must use exactly this parent commit.
     */
    static final String ZERO_PARENT = "0".repeat(64);
    private static final Set<String> PURPOSES = Set.of("snapshot", "manifest", "blob", "operation", "local");
    /**
     * openValue and context() compare these key sets with equals, so a missing or extra key is
     * rejected.
     */
    private static final Set<String> CONTEXT_FIELDS = Set.of("origin", "household_id", "epoch", "purpose", "object_id", "revision", "parent_commit", "operation_id");
    private static final Set<String> ENVELOPE_FIELDS = Set.of("v", "alg", "context", "salt", "nonce", "ciphertext");

    /**
     * Callers can branch on the code because every Failure message is a fixed text chosen only by
     * the code.
     */
    enum Code { INVALID_CONTEXT, INVALID_KEY, INVALID_ENVELOPE, LIMIT_EXCEEDED, AUTHENTICATION_FAILED, CRYPTO_UNAVAILABLE }

    /**
     * The underlying cause is never attached, so the message and code are all a caller receives.
     */
    static final class Failure extends GeneralSecurityException {
        final Code code;

        Failure(Code code) {
            super(messageFor(code));
            this.code = code;
        }

        private static String messageFor(Code code) {
            return switch (code) {
                case INVALID_CONTEXT -> "Der Verschlüsselungskontext ist ungültig.";
                case INVALID_KEY -> "Der Bibliotheksschlüssel ist ungültig.";
                case INVALID_ENVELOPE -> "Die verschlüsselten Daten sind ungültig.";
                case LIMIT_EXCEEDED -> "Die verschlüsselten Daten überschreiten die zulässige Größe.";
                case AUTHENTICATION_FAILED -> "Die verschlüsselten Daten konnten nicht bestätigt werden.";
                case CRYPTO_UNAVAILABLE -> "Die Verschlüsselung ist auf diesem Gerät nicht verfügbar.";
            };
        }
    }

    /**
     * Identifies the object an envelope belongs to; the same eight values feed both the additional
     * data and the JSON "context" object.
     */
    record Context(String origin, String householdId, String epoch, String purpose, String objectId,
                   String revision, String parentCommit, String operationId) {
        /**
         * Every field is checked here, so any Context instance, including one rebuilt from an
         * envelope, is valid. Example: revision "1" with a non-zero parentCommit throws.
         */
        Context {
            if (!originValid(origin) || !hex(householdId, 32) || !sequence(epoch) || !PURPOSES.contains(purpose == null ? "" : purpose)
                    || !hex(objectId, 32) || !sequence(revision) || !hex(parentCommit, 64) || !hex(operationId, 32)
                    || ("1".equals(revision) && !ZERO_PARENT.equals(parentCommit))) {
                throw new IllegalArgumentException("Invalid E2EE context");
            }
        }

        /**
         * A fixed prefix and the eight values joined by newlines. Validation keeps newlines out of
         * every value, so the joined form cannot be split ambiguously.
         */
        byte[] aad() {
            var value = String.join("\n", "CK-E2EE-1", origin, householdId, epoch, purpose,
                    objectId, revision, parentCommit, operationId);
            return value.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Insertion order fixes the key order that encode writes; values are emitted without JSON
         * escaping, which works because validation allows only characters that need none.
         */
        Map<String, Object> fields() {
            var result = new LinkedHashMap<String, Object>();
            result.put("origin", origin); result.put("household_id", householdId);
            result.put("epoch", epoch); result.put("purpose", purpose);
            result.put("object_id", objectId); result.put("revision", revision);
            result.put("parent_commit", parentCommit); result.put("operation_id", operationId);
            return result;
        }
    }

    /**
     * ciphertextSha256 is null unless the envelope came from sealWithDigest.
     */
    record Sealed(String envelope, String ciphertextSha256) {}

    /**
     * ciphertextSha256 is null unless the envelope was opened with openWithDigest.
     */
    record Opened(byte[] bytes, String ciphertextSha256) {}

    /**
     * Lowercase hex of an exact length, so "ABCD…" fails even at the right length.
     */
    private static boolean hex(String value, int length) { return value != null && value.length() == length && value.matches("[0-9a-f]+"); }
    /**
     * Decimal with no sign or leading zero and 1 to 16 digits. Example: "0" and "01" fail, "1"
     * passes, and a 16-digit value above MAX_SEQUENCE fails the range check.
     */
    private static boolean sequence(String value) {
        if (value == null || !value.matches("[1-9][0-9]{0,15}")) return false;
        try { return Long.parseLong(value) <= MAX_SEQUENCE; }
        catch (NumberFormatException exception) { return false; }
    }

    /**
     * Accepts only a canonical https origin with no path, so the same origin always serializes to
     * one string.
     */
    private static boolean originValid(String origin) {
        if (origin == null || origin.isEmpty() || origin.length() > 253) {
            return false;
        }
        // Characters outside printable ASCII, space included, are rejected before URI parsing.
        if (origin.chars().anyMatch(value -> value < 33 || value > 126)) {
            return false;
        }
        try {
            var uri = new URI(origin);
            var host = uri.getHost();
            var port = uri.getPort();
            // The path must be empty, so a trailing "/" fails. An explicit port 443 also fails,
            // because the canonical form omits the default port.
            if (!"https".equals(uri.getScheme()) || host == null || host.isEmpty() || !host.equals(host.toLowerCase(Locale.ROOT))
                    || host.contains("%") || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !"".equals(uri.getRawPath())
                    || port == 443 || port == 0 || port > 65535 || port < -1) {
                return false;
            }
            // getHost keeps the brackets around an IPv6 literal, so the bracketed text is checked
            // separately.
            if (host.startsWith("[")) {
                if (!canonicalIpv6(host)) {
                    return false;
                }
            } else {
                // The split limit of -1 keeps empty labels, so "example.com." or "a..b" fail the
                // label pattern.
                for (var label : host.split("\\.", -1)) {
                    if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                        return false;
                    }
                }
            }
            var portPart = port == -1 ? "" : ":" + port;
            return origin.equals("https://" + host + portPart);
        } catch (Exception exception) {
            return false;
        }
    }

    // Accepts a bracketed IPv6 literal only in its canonical compressed form.
    private static boolean canonicalIpv6(String bracketed) {
        // Compares the literal with the form rebuilt from its parsed groups, so any non-canonical
        // spelling fails that comparison.
        if (!bracketed.endsWith("]")) {
            return false;
        }
        var value = bracketed.substring(1, bracketed.length() - 1);
        if (!value.matches("[0-9a-f:.]+")) {
            return false;
        }

        var expanded = value;
        if (value.contains(".")) {
            var splitAt = value.lastIndexOf(':');
            if (splitAt < 0) {
                return false;
            }
            var tail = value.substring(splitAt + 1).split("\\.", -1);
            if (tail.length != 4) {
                return false;
            }
            var first = 0;
            var second = 0;
            for (var index = 0; index < 4; index++) {
                if (!tail[index].matches("0|[1-9][0-9]{0,2}")) {
                    return false;
                }
                var part = Integer.parseInt(tail[index]);
                if (part > 255) {
                    return false;
                }
                if (index < 2) {
                    first = (first << 8) | part;
                } else {
                    second = (second << 8) | part;
                }
            }
            expanded = value.substring(0, splitAt + 1) + Integer.toHexString(first) + ":" + Integer.toHexString(second);
        }

        // At most one "::" is allowed. Without it exactly eight groups are needed; with it fewer
        // than eight, since "::" must stand for at least one zero group.
        var pieces = expanded.split("::", -1);
        if (pieces.length > 2) {
            return false;
        }
        var front = pieces[0].isEmpty() ? new String[0] : pieces[0].split(":", -1);
        var back = pieces.length == 1 || pieces[1].isEmpty() ? new String[0] : pieces[1].split(":", -1);
        var groupCount = front.length + back.length;
        // Example: "::1" splits into "" and "1", giving zero front groups and one back group, so
        // there are 1 < 8 groups and the literal is accepted here.
        if ((pieces.length == 1 && groupCount != 8) || (pieces.length == 2 && groupCount >= 8)) {
            return false;
        }
        var groups = new int[8];
        var index = 0;
        for (var group : front) {
            if (!group.matches("[0-9a-f]{1,4}")) {
                return false;
            }
            groups[index++] = Integer.parseInt(group, 16);
        }
        // Back groups fill the array from the right, and the positions skipped by "::" stay zero.
        index = 8 - back.length;
        for (var group : back) {
            if (!group.matches("[0-9a-f]{1,4}")) {
                return false;
            }
            groups[index++] = Integer.parseInt(group, 16);
        }

        // IPv4-mapped addresses must be written as "::ffff:" plus dotted decimal, so the hex
        // spelling "::ffff:c000:201" is rejected.
        if (groups[0] == 0 && groups[1] == 0 && groups[2] == 0 && groups[3] == 0
                && groups[4] == 0 && groups[5] == 0xffff) {
            var expected = "::ffff:" + (groups[6] >>> 8) + "." + (groups[6] & 0xff) + "."
                    + (groups[7] >>> 8) + "." + (groups[7] & 0xff);
            return value.equals(expected);
        }

        // Finds the longest run of zero groups with length at least two. A strict greater-than
        // lets the first of two equal runs win. Example: 2001:db8:0:0:1:0:0:1 compresses at index
        // 2, giving "2001:db8::1:0:0:1".
        var bestStart = -1;
        var bestLength = 1;
        var current = 0;
        while (current < 8) {
            if (groups[current] != 0) {
                current++;
                continue;
            }
            var end = current;
            while (end < 8 && groups[end] == 0) {
                end++;
            }
            if (end - current > bestLength) {
                bestStart = current;
                bestLength = end - current;
            }
            current = end;
        }
        // toHexString drops leading zeros, so a literal such as "0db8" cannot match the rebuilt
        // form.
        var builder = new StringBuilder();
        for (current = 0; current < 8;) {
            if (current == bestStart) {
                builder.append("::");
                current += bestLength;
                continue;
            }
            // Adds no colon right after "::", which already ends in one.
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ':') {
                builder.append(':');
            }
            builder.append(Integer.toHexString(groups[current++]));
        }
        return bracketedEquals(bracketed, builder);
    }

    private static boolean bracketedEquals(String bracketed, StringBuilder canonical) {
        return bracketed.substring(1, bracketed.length() - 1).contentEquals(canonical);
    }

    /**
     * Fresh 32-byte key from SecureRandom, the only key length that key() accepts.
     */
    static byte[] newKey() {
        byte[] result = new byte[32]; new SecureRandom().nextBytes(result); return result;
    }

    /**
     * Same as seal, but the result also carries the SHA-256 hex of the raw ciphertext.
     */
    static Sealed sealWithDigest(byte[] key, byte[] plaintext, Context context) throws Failure {
        byte[] salt = new byte[32]; byte[] nonce = new byte[12]; var random = new SecureRandom();
        random.nextBytes(salt); random.nextBytes(nonce);
        return sealValue(key, plaintext, context, salt, nonce, true);
    }

    /**
     * A new random 32-byte salt and 12-byte nonce per call means each seal derives its own content
     * key.
     */
    static String seal(byte[] key, byte[] plaintext, Context context) throws Failure {
        byte[] salt = new byte[32]; byte[] nonce = new byte[12]; var random = new SecureRandom();
        random.nextBytes(salt); random.nextBytes(nonce);
        return sealRaw(key, plaintext, context, salt, nonce);
    }

    private static String sealRaw(byte[] key, byte[] plaintext, Context context, byte[] salt, byte[] nonce) throws Failure {
        return sealValue(key, plaintext, context, salt, nonce, false).envelope();
    }

    /**
     * Checks run in order: key, context, plaintext, size, then salt and nonce. The first failing
     * check decides the Code.
     */
    private static Sealed sealValue(byte[] key, byte[] plaintext, Context context, byte[] salt,
                                    byte[] nonce, boolean includeCiphertextDigest) throws Failure {
        key(key);
        if (context == null) throw new Failure(Code.INVALID_CONTEXT);
        if (plaintext == null) throw new Failure(Code.INVALID_ENVELOPE);
        // Example: a plaintext of 2 MiB + 1 byte throws LIMIT_EXCEEDED before any key derivation.
        if (plaintext.length > MAX_PAYLOAD) throw new Failure(Code.LIMIT_EXCEEDED);
        if (salt == null || salt.length != 32 || nonce == null || nonce.length != 12) {
            throw new Failure(Code.INVALID_ENVELOPE);
        }
        // The derived content key is zeroed in finally, whether or not encryption succeeds.
        byte[] contentKey = derive(key, salt, context.purpose());
        try {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"),
                    new GCMParameterSpec(128, nonce));
            // Binds the context to the tag, so opening under any other context fails
            // authentication.
            cipher.updateAAD(context.aad());
            var ciphertext = cipher.doFinal(plaintext);
            return new Sealed(encode(context, salt, nonce, ciphertext),
                    includeCiphertextDigest ? cipherHash(ciphertext) : null);
        } catch (GeneralSecurityException | RuntimeException exception) {
            // Any provider or runtime error during encryption is reported as unavailable crypto.
            throw new Failure(Code.CRYPTO_UNAVAILABLE);
        } finally { Arrays.fill(contentKey, (byte) 0); }
    }

    /**
     * Returns only the plaintext; the digest is not computed on this path.
     */
    static byte[] open(byte[] key, String envelope, Context context) throws Failure {
        return openValue(key, envelope, context, false).bytes();
    }

    static Opened openWithDigest(byte[] key, String envelope, Context context) throws Failure {
        return openValue(key, envelope, context, true);
    }

    /**
     * Parsing, field and context checks all run before key derivation, so malformed envelopes fail
     * without touching the cipher.
     */
    private static Opened openValue(byte[] key, String envelope, Context context,
                                    boolean includeCiphertextDigest) throws Failure {
        key(key);
        if (context == null) throw new Failure(Code.INVALID_CONTEXT);
        // Throws INVALID_ENVELOPE or LIMIT_EXCEEDED for text that isn't a strict, bounded JSON
        // object.
        var root = strictObject(envelope);
        // versionOne requires the JSON integer 1, so "v":"1" or "v":1.0 are rejected.
        if (!root.keySet().equals(ENVELOPE_FIELDS) || !versionOne(root.get("v"))
                || !ALGORITHM.equals(root.get("alg"))) {
            throw new Failure(Code.INVALID_ENVELOPE);
        }
        // The stored context is rebuilt and validated, then compared field by field with the
        // caller's context through record equality.
        if (!context.equals(context(root.get("context")))) throw new Failure(Code.INVALID_CONTEXT);
        var salt = decode(root.get("salt"), 32, 32);
        var nonce = decode(root.get("nonce"), 12, 12);
        // At least 16 bytes, because even an empty plaintext yields a 16-byte GCM tag.
        var ciphertext = decode(root.get("ciphertext"), 16, MAX_PAYLOAD + 16);
        // Uses the salt stored in the envelope, so a sealed value reopens with the same content
        // key.
        byte[] contentKey = derive(key, salt, context.purpose());
        try {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(context.aad());
            return new Opened(cipher.doFinal(ciphertext),
                    includeCiphertextDigest ? cipherHash(ciphertext) : null);
        } catch (AEADBadTagException exception) {
            // Raised for a wrong key or a changed ciphertext, nonce or salt.
            throw new Failure(Code.AUTHENTICATION_FAILED);
        } catch (GeneralSecurityException | RuntimeException exception) {
            throw new Failure(Code.CRYPTO_UNAVAILABLE);
        } finally { Arrays.fill(contentKey, (byte) 0); }
    }

    /**
     * Lowercase hex of SHA-256 over the ciphertext including its tag, always 64 characters.
     */
    private static String cipherHash(byte[] ciphertext) throws GeneralSecurityException {
        var digest = MessageDigest.getInstance("SHA-256").digest(ciphertext);
        var builder = new char[digest.length * 2];
        var digits = "0123456789abcdef";
        for (var index = 0; index < digest.length; index++) {
            var value = digest[index] & 0xff;
            builder[index * 2] = digits.charAt(value >>> 4);
            builder[index * 2 + 1] = digits.charAt(value & 15);
        }
        return new String(builder);
    }

    /**
     * Only the length is checked; any 32 bytes are accepted.
     */
    private static void key(byte[] key) throws Failure {
        if (key == null || key.length != 32) throw new Failure(Code.INVALID_KEY);
    }
    /**
     * HKDF info is a fixed prefix followed by the purpose, so different purposes yield different
     * content keys from the same key and salt.
     */
    private static byte[] derive(byte[] key, byte[] salt, String purpose) throws Failure {
        try {
            var generator = new HKDFBytesGenerator(new SHA256Digest());
            generator.init(new HKDFParameters(key, salt,
                    ("Couchkartell/E2EE/v1/" + purpose).getBytes(StandardCharsets.UTF_8)));
            var result = new byte[32]; generator.generateBytes(result, 0, 32); return result;
        } catch (RuntimeException exception) { throw new Failure(Code.CRYPTO_UNAVAILABLE); }
    }

    /**
     * Converts the parsed "context" value into a validated Context or throws INVALID_CONTEXT.
     */
    @SuppressWarnings("unchecked")
    private static Context context(Object value) throws Failure {
        if (!(value instanceof Map<?, ?> raw) || !raw.keySet().equals(CONTEXT_FIELDS)) {
            throw new Failure(Code.INVALID_CONTEXT);
        }
        var map = (Map<String, Object>) raw;
        // A nested object or JsonInteger value is rejected here, before any cast to String.
        if (map.values().stream().anyMatch(item -> !(item instanceof String))) {
            throw new Failure(Code.INVALID_CONTEXT);
        }
        try {
            return new Context((String) map.get("origin"), (String) map.get("household_id"),
                    (String) map.get("epoch"), (String) map.get("purpose"), (String) map.get("object_id"),
                    (String) map.get("revision"), (String) map.get("parent_commit"), (String) map.get("operation_id"));
        } catch (IllegalArgumentException exception) { throw new Failure(Code.INVALID_CONTEXT); }
    }

    /**
     * Writes fields in a fixed order with no whitespace; base64url values need no escaping.
     */
    private static String encode(Context context, byte[] salt, byte[] nonce, byte[] ciphertext) {
        var builder = new StringBuilder("{\"v\":1,\"alg\":\"").append(ALGORITHM).append("\",\"context\":{");
        var first = true;
        for (var entry : context.fields().entrySet()) {
            if (!first) builder.append(',');
            first = false; builder.append('"').append(entry.getKey()).append("\":\"")
                    .append(entry.getValue()).append('"');
        }
        builder.append("},\"salt\":\"").append(b64(salt)).append("\",\"nonce\":\"").append(b64(nonce))
                .append("\",\"ciphertext\":\"").append(b64(ciphertext)).append("\"}");
        return builder.toString();
    }

    /**
     * URL-safe alphabet without '=' padding, matching what decode accepts.
     */
    static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Decodes unpadded base64url strictly, so each byte string has exactly one accepted spelling.
     */
    static byte[] decode(Object value, int min, int max) throws Failure {
        if (!(value instanceof String text)) throw new Failure(Code.INVALID_ENVELOPE);
        // Bounds the text length before decoding. Example: max 32 gives ((34 / 3) * 4) = 44, while
        // 32 bytes encode to 43 characters.
        if (text.length() > ((max + 2) / 3) * 4) throw new Failure(Code.LIMIT_EXCEEDED);
        if (text.indexOf('=') >= 0) throw new Failure(Code.INVALID_ENVELOPE);
        // A remainder of 1 cannot come from any byte count.
        if ((text.length() & 3) == 1) throw new Failure(Code.INVALID_ENVELOPE);
        // Unpadded base64 must leave the unused low bits of the last character at zero.
        var invalidTrailingBits = false;
        if ((text.length() & 3) != 0) {
            var character = text.charAt(text.length() - 1);
            var sextet = character >= 'A' && character <= 'Z' ? character - 'A'
                    : character >= 'a' && character <= 'z' ? character - 'a' + 26
                    : character >= '0' && character <= '9' ? character - '0' + 52
                    : character == '-' ? 62
                    : character == '_' ? 63 : -1;
            // A remainder of 2 leaves 4 unused bits and a remainder of 3 leaves 2. Example: 32
            // bytes give 43 characters, remainder 3, so the last sextet must have its low 2 bits
            // at zero. An invalid final character gives -1, whose masked bits are set, so it fails
            // too.
            var mask = (text.length() & 3) == 2 ? 15 : 3;
            invalidTrailingBits = (sextet & mask) != 0;
        }
        if (invalidTrailingBits) throw new Failure(Code.INVALID_ENVELOPE);
        // A Failure thrown for a length out of range is not an IllegalArgumentException, so it
        // passes the catch unchanged.
        try {
            var decoded = Base64.getUrlDecoder().decode(text);
            if (decoded.length < min || decoded.length > max) {
                throw new Failure(Code.INVALID_ENVELOPE);
            }
            return decoded;
        } catch (IllegalArgumentException exception) { throw new Failure(Code.INVALID_ENVELOPE); }
    }

    /**
     * Returns the parsed root object; nested objects are maps, strings are Strings and numbers are
     * JsonInteger.
     */
    static Map<String, Object> strictObject(String value) throws Failure {
        return new StrictJson(value).read();
    }

    /**
     * Keeps integers as their source text, so no range or precision is lost and versionOne can
     * compare exactly.
     */
    private record JsonInteger(String value) {}

    // Minimal JSON reader: objects nested at most one level, strings and integers only, no duplicate keys.
    private static final class StrictJson {
        /**
         * Read cursor into text; every helper advances it in place.
         */
        private final String text;
        private int at;

        /**
         * The size limit is applied before any character is read.
         */
        StrictJson(String text) throws Failure {
            if (text == null) throw new Failure(Code.INVALID_ENVELOPE);
            if (text.length() > MAX_ENVELOPE) throw new Failure(Code.LIMIT_EXCEEDED);
            this.text = text;
        }

        /**
         * Trailing non-whitespace after the root object is rejected.
         */
        Map<String, Object> read() throws Failure {
            var root = object(0); ws();
            if (at != text.length()) bad();
            return root;
        }

        /**
         * The root is depth 0 and a nested object is depth 1, so a third level fails.
         */
        private Map<String, Object> object(int depth) throws Failure {
            if (depth > 1) bad();
            expect('{'); var result = new LinkedHashMap<String, Object>(); ws();
            if (take('}')) return result;
            while (true) {
                ws(); var name = string();
                // Rejects duplicate keys and more than 8 keys per object; 8 is the size of the
                // context object.
                if (result.containsKey(name) || result.size() >= 8) bad();
                // Any value that isn't an object or string goes to number(), so true, false, null
                // and arrays fail there.
                expect(':'); ws(); Object item = peek() == '{' ? object(depth + 1)
                        : peek() == '"' ? string() : number(); result.put(name, item); ws();
                if (take('}')) break; expect(',');
            }
            return result;
        }

        /**
         * Strings without escapes are returned as a plain substring. Escapes flush the pending
         * segment from start into the builder.
         */
        private String string() throws Failure {
            expect('"'); var result = new StringBuilder(); int start = at;
            while (at < text.length()) {
                var value = text.charAt(at++);
                if (value == '"') { return result.length() == 0 ? text.substring(start, at - 1)
                        : result.append(text, start, at - 1).toString(); }
                // Raw control characters must be escaped.
                if (value < 0x20) bad();
                if (value != '\\') continue;
                result.append(text, start, at - 1);
                if (at >= text.length()) bad();
                value = text.charAt(at++);
                switch (value) {
                    case '"', '\\', '/' -> result.append(value);
                    case 'b' -> result.append('\b'); case 'f' -> result.append('\f');
                    case 'n' -> result.append('\n'); case 'r' -> result.append('\r');
                    case 't' -> result.append('\t');
                    case 'u' -> {
                        if (at + 4 > text.length()) bad();
                        var code = text.substring(at, at + 4);
                        if (!code.matches("[0-9a-fA-F]{4}")) bad();
                        result.append((char) Integer.parseInt(code, 16)); at += 4;
                    }
                    default -> bad();
                }
                start = at;
            }
            bad(); return "";
        }

        /**
         * Reads integers only. A fraction or exponent stops the scan, and the caller then fails on
         * the next character.
         */
        private JsonInteger number() throws Failure {
            int start = at; take('-');
            while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
            var token = text.substring(start, at);
            // Rejects a lone "-" or an empty token, and leading zeros such as "01".
            if (!token.matches("-?(0|[1-9][0-9]*)")) bad();
            return new JsonInteger(token);
        }
        private void ws() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }
        private char peek() throws Failure { if (at >= text.length()) bad(); return text.charAt(at); }
        private boolean take(char expected) { if (at < text.length() && text.charAt(at) == expected) { at++; return true; } return false; }
        private void expect(char expected) throws Failure { ws(); if (!take(expected)) bad(); }
        private void bad() throws Failure { throw new Failure(Code.INVALID_ENVELOPE); }
    }

    /**
     * Compares the integer's source text, so only the token 1 matches.
     */
    static boolean versionOne(Object value) {
        return value instanceof JsonInteger integer && "1".equals(integer.value);
    }
}
