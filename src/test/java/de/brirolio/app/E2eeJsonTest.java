package de.brirolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class E2eeJsonTest {
    private static final int MAX = 64 * 1024 * 1024;

    @Test
    public void frozenStateWritesTheCanonicalTextTheOwnedParserReadsBack() throws Exception {
        var messy = E2eeReplyView.parse("{ \"z\" : [ 1 , {\"y\":true,\"x\":null} ],"
                + " \"a\\/b\":\"caf\\u00e9\\n\\u0001\\\"\", \"\uffff\":1, \"\ud83d\ude00\":2,"
                + " \"big\": 9223372036854775807 }", MAX).copy();
        var frozen = E2eeOwnedJson.entry(messy);
        // Names in code point order (U+FFFF before U+1F600), only required escapes, lowercase hex.
        var canonical = "{\"a/b\":\"caf\u00e9\\n\\u0001\\\"\",\"big\":9223372036854775807,"
                + "\"z\":[1,{\"x\":null,\"y\":true}],\"\uffff\":1,\"\ud83d\ude00\":2}";
        assertEquals(canonical, frozen.toString());
        var stored = E2eeOwnedJson.stored(canonical);
        assertEquals(canonical, stored.toString());
        assertTrue(E2eeJson.sameCanonical(stored, messy));
        assertFalse(E2eeJson.sameCanonical(stored, E2eeOwnedJson.stored("{\"a/b\":\"cafe\"}")));
        // Numbers get one spelling too, but fractions have no place in owned text.
        var numbers = E2eeOwnedJson.entry(
                E2eeReplyView.parse("{\"r\":7.50,\"n\":1E2,\"z\":-0.0}", MAX).copy());
        assertEquals("{\"n\":100,\"r\":7.5,\"z\":0}", numbers.toString());
        assertThrows(IOException.class, () -> E2eeOwnedJson.stored(numbers.toString()));
    }

    @Test
    public void ownedParserTakesOnlyTheCanonicalSpelling() throws Exception {
        var spellings = new String[] {"{\"b\":1,\"a\":2}", "{\"\ud83d\ude00\":1,\"\uffff\":2}",
                "{ \"a\":1}", "{\"a\":\"\\u0041\"}", "{\"a\":\"\\/\"}", "{\"a\":\"\\u001F\"}",
                "{\"a\":\"\\u000a\"}", "{\"a\":-0}", "{\"a\":1.0}", "{\"a\":1e2}"};
        for (var text : spellings) {
            // Valid JSON, refused only for its spelling: its canonical text is taken.
            var parsed = E2eeReplyView.parse(text, MAX).copy();
            assertThrows(text, IOException.class, () -> E2eeOwnedJson.stored(text));
            var canonical = E2eeOwnedJson.stored(E2eeJson.canonical(parsed));
            assertTrue(text, E2eeJson.sameCanonical(canonical, parsed));
        }
        // A number of 64 bits has a canonical spelling, but stored state may not hold one.
        assertThrows(IOException.class, () -> E2eeOwnedJson.stored("{\"a\":9223372036854775808}"));
        for (var depth : new int[] {64, 65}) {
            var nested = "{\"a\":" + "[".repeat(depth) + "]".repeat(depth) + "}";
            assertEquals(depth <= 64, accepts(() -> E2eeOwnedJson.stored(nested)));
            assertEquals(depth <= 64, accepts(() -> E2eeReplyView.parse(nested, MAX)));
            assertEquals(depth <= 64, accepts(() -> E2eeJson.canonical(new JSONObject(nested))));
        }
    }

    @Test
    public void strictParserRefusesWhatOrgJsonWouldTake() throws Exception {
        var refused = new String[] {"", "[1]", "{\"a\":1,\"a\":2}", "{\"a\":1} x", "{\"a\":1,}",
                "{'a':1}", "{a:1}", "{\"a\":1/*c*/}", "{\"a\":NaN}", "{\"a\":1e999}", "{\"a\":01}",
                "{\"a\":+1}",
                "{\"a\":.5}", "{\"a\":\"\\ud800\"}", "{\"a\":\"\t\"}", "{\"a\":\"\\x41\"}",
                "{\"a\":\"\\u00e\"}", "{\"a\":\"\\u\uff10041\"}"};
        for (var text : refused) {
            assertThrows(text, IOException.class, () -> E2eeReplyView.parse(text, MAX));
        }
        // org.json's own output, with its escaped slash, and whitespace between tokens pass.
        var written = new JSONObject().put("u", "a/b\u2028").put("n", 2.5).toString();
        assertEquals("a/b\u2028", E2eeReplyView.parse(written, MAX).copy().getString("u"));
        assertNotNull(E2eeReplyView.parse("\n{ \"a\" :\t[ ] }\r\n", MAX));
        // Text over the cap and malformed UTF-8 are refused before parsing.
        assertThrows(IOException.class, () -> E2eeJson.object("{ }", 2));
        var overlong = new byte[] {'{', '"', (byte) 0xc0, (byte) 0xaf, '"', ':', '1', '}'};
        assertThrows(IOException.class, () -> E2eeJson.object(overlong, MAX));
        var utf8 = "{\"\u00e9\":1}".getBytes(StandardCharsets.UTF_8);
        assertEquals(1, E2eeJson.object(utf8, MAX).getInt("\u00e9"));
        // A field must be a JSON string, and a number is not converted.
        var number = new JSONObject().put("fetched_at", 1700000000);
        assertThrows(IOException.class, () -> E2eePosterPolicy.seconds(number, "fetched_at"));
        var text = new JSONObject().put("fetched_at", "1700000000");
        assertEquals(1700000000L, E2eePosterPolicy.seconds(text, "fetched_at"));
    }

    @Test
    public void segmentedEncodingIsTheSameBytesWithTheHistoryInItsOwnParts() throws Exception {
        var state = E2eeOwnedJson.entry(E2eeReplyView.parse("{\"v\":1,\"root\":null,"
                + "\"queue\":[{\"id\":\"q\"}],\"attempt\":null,"
                + "\"attempt_history\":[{\"result\":\"ok\"},{\"result\":\"\u00fc\"}]}", MAX).copy());
        var encoding = E2eeJson.canonicalEncoding(state);
        var plain = new ByteArrayOutputStream();
        encoding.writeTo(plain);
        var bytes = state.toString().getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, plain.toByteArray());
        assertEquals(bytes.length, encoding.length);
        var sha256 = MessageDigest.getInstance("SHA-256").digest(bytes);
        assertEquals(String.format("%064x", new BigInteger(1, sha256)), encoding.sha256);
        assertTrue(encoding.owned());
        assertFalse(E2eeJson.canonicalEncoding(new JSONObject(state.toString())).owned());
        var parts = new ArrayList<String>();
        var segmented = new ByteArrayOutputStream();
        encoding.writeSegmented(segmented, () -> {
            parts.add(segmented.toString(StandardCharsets.UTF_8));
            segmented.reset();
        });
        parts.add(segmented.toString(StandardCharsets.UTF_8));
        assertEquals(state.toString(), String.join("", parts));
        assertEquals("[{\"result\":\"ok\"},{\"result\":\"\u00fc\"}]", parts.get(1));
        assertTrue(parts.get(0).endsWith("\"attempt_history\":"));
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static boolean accepts(Call call) {
        try {
            call.run();
            return true;
        } catch (Exception refused) {
            return false;
        }
    }
}
