/*
 * Seals payloads with E2eeCrypto and checks how open answers: under the sealing context it returns
 * the plain bytes. A different context, a rewritten context, a wrong key size, an oversized
 * payload or a malformed envelope each end in a Failure, and the tests compare its code. Every
 * context shares one origin, household and blob; only revision, parent and operation vary.
 */
package de.brirolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class E2eeCryptoTest {
  private static final String ORIGIN = "https://www.media-server.example";
  private static final String HOUSEHOLD = "0123456789abcdef0123456789abcdef";

  /**
   * The Context constructor can throw IllegalArgumentException itself, as it does for revision 1
   * with a 64-character parent in the first test.
   */
  private static E2eeCrypto.Context context(String revision, String parent, String operation) {
    return new E2eeCrypto.Context(ORIGIN, HOUSEHOLD, "1", "blob", "fedcba9876543210fedcba9876543210",
        revision, parent, operation);
  }

  /**
   * Returns the code of the Failure that open throws, and fails the test if open returns instead.
   */
  private static E2eeCrypto.Code refused(byte[] key, String envelope, E2eeCrypto.Context context) {
    return assertThrows(E2eeCrypto.Failure.class, () -> E2eeCrypto.open(key, envelope, context)).code;
  }

  @Test
  public void anEnvelopeOpensOnlyUnderTheContextItWasSealedFor() throws Exception {
    byte[] key = E2eeCrypto.newKey();
    byte[] plain = "{\"title\":\"Der kleine Testfilm\"}".getBytes(StandardCharsets.UTF_8);
    var first = context("1", E2eeCrypto.ZERO_PARENT, "11111111111111111111111111111111");
    String envelope = E2eeCrypto.seal(key, plain, first);
    assertArrayEquals(plain, E2eeCrypto.open(key, envelope, first));
    // Asked under another context, the envelope is refused before any key is derived.
    var other = context("1", E2eeCrypto.ZERO_PARENT, "22222222222222222222222222222222");
    assertEquals(E2eeCrypto.Code.INVALID_CONTEXT, refused(key, envelope, other));
    // Its context rewritten to match, the tag still holds the first one.
    String moved = envelope.replace("11111111111111111111111111111111", "22222222222222222222222222222222");
    assertEquals(E2eeCrypto.Code.AUTHENTICATION_FAILED, refused(key, moved, other));
    // A first revision names no parent commit.
    assertThrows(IllegalArgumentException.class, () -> context("1", "1".repeat(64), "11111111111111111111111111111111"));
  }

  @Test
  public void refusesKeysPayloadsAndEnvelopesOutsideTheFormat() throws Exception {
    byte[] key = E2eeCrypto.newKey();
    var context = context("2", "ab".repeat(32), "11111111111111111111111111111111");
    // A 16-byte key is refused with INVALID_KEY.
    assertEquals(E2eeCrypto.Code.INVALID_KEY, assertThrows(E2eeCrypto.Failure.class,
        () -> E2eeCrypto.seal(new byte[16], new byte[1], context)).code);
    // A payload one byte over MAX_PAYLOAD is refused with LIMIT_EXCEEDED.
    assertEquals(E2eeCrypto.Code.LIMIT_EXCEEDED, assertThrows(E2eeCrypto.Failure.class,
        () -> E2eeCrypto.seal(key, new byte[E2eeCrypto.MAX_PAYLOAD + 1], context)).code);
    String envelope = E2eeCrypto.seal(key, new byte[1], context);
    // A second "v" member, a version given as text, and a salt whose last character carries bits
    // beyond its 32 bytes.
    assertEquals(E2eeCrypto.Code.INVALID_ENVELOPE, refused(key, envelope.replace("{\"v\":1,", "{\"v\":1,\"v\":1,"), context));
    assertEquals(E2eeCrypto.Code.INVALID_ENVELOPE, refused(key, envelope.replace("{\"v\":1,", "{\"v\":\"1\","), context));
    // Index of the closing quote of the member just before "nonce", the salt; the character before
    // it ends the salt's encoding.
    int salt = envelope.indexOf("\",\"nonce\"");
    char last = envelope.charAt(salt - 1);
    // Replaces that last character with the next character code, leaving every other character in
    // place.
    String loose = envelope.substring(0, salt - 1) + (char) (last + 1) + envelope.substring(salt);
    assertEquals(E2eeCrypto.Code.INVALID_ENVELOPE, refused(key, loose, context));
  }
}
