/*
 * Keeps 32-byte household epoch keys on the device, each sealed with AES-GCM under its own Android
 * Keystore key, in one file per binding. The file is named from a SHA-256 of the binding. load and
 * the import and recover paths share one static lock, so a check-then-write on a slot file cannot
 * interleave with another read or write. Storing first proves the key opens with the phrase and
 * context, then reads any existing record: an equal key returns, a different one fails with
 * KEY_CONFLICT, and an absent one leads to write. write creates the wrapping key, commits the
 * record, rereads it to verify, and deletes the wrapping key if nothing was committed.
 */
package de.brirolio.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Device-local Android Keystore envelope for household E2EE epoch keys. */
final class E2eeKeyStore implements E2eeKeySource {
  private static final byte[] MAGIC = {'C', 'K', 'K', '1'};
  /**
   * The record is a 4-byte magic, then 32 ASCII hex characters of key id, a 12-byte GCM IV, and 48
   * bytes of ciphertext (32-byte key plus 16-byte tag), 96 bytes in all.
   */
  private static final int RECORD_SIZE = MAGIC.length + 32 + 12 + 48;
  /**
   * The lock is static, so separate instances over the same directory still take turns.
   */
  private static final Object LOCK = new Object();
  private final File directory;
  private final String aliasPrefix;

  E2eeKeyStore(Context context) {
    directory = new File(context.getNoBackupFilesDir(), "e2ee-keys-v1");
    // Each wrapping key's alias is this prefix followed by the 32-character key id stored in the
    // record.
    aliasPrefix = context.getPackageName() + ".e2ee.v1.wrap.";
  }

  private AtomicFile file(Binding binding) throws Failure {
    try {
      // Hashing the binding's "slot" AAD gives each origin, household and epoch one fixed file
      // name, without raw identifiers in the path.
      byte[] slot =
          MessageDigest.getInstance("SHA-256")
              .digest(binding.aad("slot"));
      return new AtomicFile(new File(directory, E2eeLocalStore.hex(slot) + ".key"));
    } catch (GeneralSecurityException exception) {
      throw new Failure(Code.STORAGE_FAILED);
    }
  }

  @Override
  public byte[] load(Binding binding) throws Failure {
    synchronized (LOCK) {
      return read(binding);
    }
  }

  private byte[] read(Binding binding) throws Failure {
    AtomicFile file = file(binding);
    byte[] record;
    try (InputStream input = file.openRead()) {
      record = new byte[RECORD_SIZE];
      int count = 0;
      // The stream may return fewer bytes than asked, so reading loops until 96 bytes are in or
      // the stream ends.
      while (count < record.length) {
        int read = input.read(record, count, record.length - count);
        if (read == -1) {
          break;
        }
        count += read;
      }
      // A short file, or any byte past the 96th, counts as a damaged record and not as a missing
      // one.
      if (count != record.length || input.read() != -1) {
        throw new Failure(Code.RECOVERY_REQUIRED);
      }
    } catch (FileNotFoundException missing) {
      File base = file.getBaseFile();
      // If the base file or its backup is present, a record existed but could not be opened, so
      // recovery is asked for; only when neither exists is a first import required.
      boolean recoverable = base.exists() || new File(base + ".bak").exists();
      throw new Failure(
          recoverable ? Code.RECOVERY_REQUIRED : Code.KEY_REQUIRED);
    } catch (IOException exception) {
      throw new Failure(Code.RECOVERY_REQUIRED);
    }
    try {
      if (!Arrays.equals(MAGIC, Arrays.copyOfRange(record, 0, MAGIC.length))) {
        throw new Failure(Code.RECOVERY_REQUIRED);
      }
      // Bytes 4 to 35 hold the key id, which must match the lowercase hex form write produces from
      // a UUID.
      String keyId = new String(record, MAGIC.length, 32, StandardCharsets.US_ASCII);
      if (!keyId.matches("[0-9a-f]{32}")) {
        throw new Failure(Code.RECOVERY_REQUIRED);
      }
      KeyStore store = keyStore();
      String alias = aliasPrefix + keyId;
      if (!store.containsAlias(alias)) {
        throw new Failure(Code.RECOVERY_REQUIRED);
      }
      Key wrappingKey = store.getKey(alias, null);
      if (!(wrappingKey instanceof SecretKey)) {
        throw new Failure(Code.RECOVERY_REQUIRED);
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // ivOffset is 36, so the IV is bytes 36 to 47 and the ciphertext is the last 48 bytes.
      int ivOffset = MAGIC.length + 32;
      cipher.init(
          Cipher.DECRYPT_MODE,
          wrappingKey,
          new GCMParameterSpec(
              128, Arrays.copyOfRange(record, ivOffset, ivOffset + 12)));
      // The AAD ties the ciphertext to both the binding and the key id, so a record moved to
      // another slot or given another id fails the tag check.
      cipher.updateAAD(binding.aad(keyId));
      byte[] key =
          cipher.doFinal(record, ivOffset + 12, record.length - ivOffset - 12);
      if (key.length != 32) {
        Arrays.fill(key, (byte) 0);
        throw new Failure(Code.RECOVERY_REQUIRED);
      }
      return key;
    } catch (Failure failure) {
      throw failure;
    } catch (Exception exception) {
      throw new Failure(Code.RECOVERY_REQUIRED);
    } finally {
      // The raw record is wiped whether decryption worked or not.
      Arrays.fill(record, (byte) 0);
    }
  }

  /**
   * Import writes only when no record exists; a damaged record keeps failing with
   * RECOVERY_REQUIRED.
   */
  void importVerified(byte[] key, String phrase, E2eeCrypto.Context context)
      throws GeneralSecurityException {
    verified(key, phrase, context, false);
  }

  /**
   * Recovery also replaces a record that reads as RECOVERY_REQUIRED.
   */
  void recoverVerified(byte[] key, String phrase, E2eeCrypto.Context context)
      throws GeneralSecurityException {
    verified(key, phrase, context, true);
  }

  private void verified(
      byte[] key, String phrase, E2eeCrypto.Context context, boolean overwrite)
      throws GeneralSecurityException {
    // Only a 32-byte key that opens with the given phrase and context is stored.
    if (key == null || key.length != 32) {
      throw new E2eeCrypto.Failure(E2eeCrypto.Code.INVALID_KEY);
    }
    // The work is done on a clone, which is wiped at the end, so the caller's array is left as it
    // was.
    byte[] copy = key.clone();
    try {
      // The opened value is only wiped; a return from open is what lets the key go on to storage.
      byte[] ignored = E2eeCrypto.open(copy, phrase, context);
      Arrays.fill(ignored, (byte) 0);
      Binding binding = Binding.from(context);
      synchronized (LOCK) {
        try {
          byte[] existing = read(binding);
          try {
            // Storing the key that is already present is a no-op; a different
            // stored key is never replaced.
            if (!MessageDigest.isEqual(existing, copy)) {
              throw new Failure(Code.KEY_CONFLICT);
            }
          } finally {
            Arrays.fill(existing, (byte) 0);
          }
          return;
        } catch (Failure missing) {
          // KEY_REQUIRED always falls through to write, and RECOVERY_REQUIRED does so only when
          // overwrite is true; KEY_CONFLICT and STORAGE_FAILED are rethrown.
          if (missing.code != Code.KEY_REQUIRED
              && (!overwrite || missing.code != Code.RECOVERY_REQUIRED)) {
            throw missing;
          }
        }
        write(binding, copy);
      }
    } finally {
      Arrays.fill(copy, (byte) 0);
    }
  }

  private void write(Binding binding, byte[] key) throws Failure {
    // A random UUID without dashes gives 32 lowercase hex characters, the form read accepts.
    String keyId = UUID.randomUUID().toString().replace("-", "");
    String alias = aliasPrefix + keyId;
    AtomicFile file = file(binding);
    KeyStore store = null;
    // These flags record what exists so far, so the cleanup below knows whether to delete the new
    // Keystore entry.
    boolean keyMayExist = false;
    boolean recordMayExist = false;
    FileOutputStream output = null;
    try {
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException();
      }
      store = keyStore();
      // A fresh random alias is used; an existing entry under it is never overwritten.
      if (store.containsAlias(alias)) {
        throw new IOException();
      }
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec spec =
          new KeyGenParameterSpec.Builder(
                  alias,
                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setKeySize(256)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .build();
      generator.init(spec);
      SecretKey wrappingKey = generator.generateKey();
      keyMayExist = true;

      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher makes one, read back with getIV for the record.
      cipher.init(Cipher.ENCRYPT_MODE, wrappingKey);
      cipher.updateAAD(binding.aad(keyId));
      byte[] iv = cipher.getIV();
      byte[] wrapped = cipher.doFinal(key);
      // Anything but a 12-byte IV and 48 bytes of ciphertext would break the fixed 96-byte layout
      // read expects.
      if (iv.length != 12 || wrapped.length != KEY_CONTAINER) {
        throw new IOException();
      }
      output = file.startWrite();
      output.write(MAGIC);
      output.write(keyId.getBytes(StandardCharsets.US_ASCII));
      output.write(iv);
      output.write(wrapped);
      // Syncing before finishWrite makes the bytes durable before the atomic rename commits them.
      output.getFD().sync();
      file.finishWrite(output);
      // Once committed, the record refers to this alias, so the key is kept even if the reread
      // below fails and the call ends in STORAGE_FAILED.
      recordMayExist = true;
      // Reading back proves the committed record decrypts, under the stored id and AAD, to the
      // exact key given.
      byte[] verified = read(binding);
      try {
        if (!MessageDigest.isEqual(verified, key)) {
          throw new IOException();
        }
      } finally {
        Arrays.fill(verified, (byte) 0);
      }
    } catch (Exception exception) {
      // failWrite rolls back only a write that was started and never committed.
      if (output != null && !recordMayExist) {
        file.failWrite(output);
      }
      throw new Failure(Code.STORAGE_FAILED);
    } finally {
      // A wrapping key that no committed record refers to is removed again.
      if (keyMayExist && !recordMayExist && store != null) {
        try {
          store.deleteEntry(alias);
        } catch (Exception cleanup) {
          // Best effort only.
        }
      }
    }
  }

  private static KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The Android Keystore is loaded with no stream or password.
    store.load(null);
    return store;
  }

  static final class Failure extends GeneralSecurityException {
    final Code code;

    Failure(Code code) {
      // Each code carries its own user-facing message, and the code stays on the object for
      // callers to branch on.
      super(
          switch (code) {
            case KEY_REQUIRED ->
                "Bitte den Bibliotheksschlüssel auf diesem Gerät übernehmen.";
            case RECOVERY_REQUIRED ->
                "Der Bibliotheksschlüssel muss auf diesem Gerät wiederhergestellt werden.";
            case KEY_CONFLICT ->
                "Auf diesem Gerät liegt bereits ein anderer Bibliotheksschlüssel vor.";
            case STORAGE_FAILED ->
                "Der Bibliotheksschlüssel konnte nicht sicher gespeichert werden.";
          });
      this.code = code;
    }
  }

  enum Code {
    KEY_REQUIRED,
    RECOVERY_REQUIRED,
    KEY_CONFLICT,
    STORAGE_FAILED
  }

  /**
   * The 32-byte key plus the 16-byte GCM tag.
   */
  private static final int KEY_CONTAINER = 32 + 16;

  /** Identifies the household epoch whose key is stored; also used as AAD. */
  static record Binding(String origin, String householdId, String epoch) {
    /**
     * The built Context is discarded; only its checks on origin, householdId and epoch matter
     * here, with fixed values in the other fields.
     */
    Binding {
      // Validates the coordinates with the same checks as the crypto context.
      new E2eeCrypto.Context(origin, householdId, epoch, "local", "0".repeat(32), "1",
          "0".repeat(64), "0".repeat(32));
    }

    static Binding from(E2eeCrypto.Context context) {
      return new Binding(context.origin(), context.householdId(),
          context.epoch());
    }

    /**
     * The fields are joined by newlines after a fixed label; the slot is "slot" for the file name
     * or the key id for the GCM AAD.
     */
    byte[] aad(String slot) {
      return String.join("\n", "CK-E2EE-KEYSTORE-1", origin, householdId,
          epoch, slot).getBytes(StandardCharsets.UTF_8);
    }
  }
}
