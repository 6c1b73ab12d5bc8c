/*
 * Moves a stored sort value out of the WebView's LevelDB local storage before any WebView starts,
 * then removes it from that database. beforeWebView runs retire on each storage directory that
 * exists. retire checks the files and snapshots each one as sealed, hash-verified chunks while
 * holding the LOCK file, then sends each matching value through PrivateSorts. It then erases and
 * compacts through the native methods and checks that all other rows stay unchanged across a
 * reopen. Every failed check throws the same IOException.
 */
package de.brirolio.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

final class BrowserSortRetirement {
  /**
   * Store key whose value "1" marks the migration as done; beforeWebView skips all work once it
   * reads that value.
   */
  static final String COMPLETED = "browser-retirement:completed-v1";

  static {
    // The native open, rows, erase, compact and close methods below depend on this library, which
    // is loaded once when the class is initialized.
    System.loadLibrary("cklegacydb");
  }

  private final Context context;
  private final SecureStore store;
  /**
   * Content-addressed store of sealed chunks, kept under the no-backup files directory.
   */
  private final File archive;

  BrowserSortRetirement(Context context, SecureStore store) {
    this.context = context;
    this.store = store;
    this.archive = new File(context.getNoBackupFilesDir(), "protected-browser-v1");
  }

  static void beforeWebView(Context context, SecureStore store) throws Exception {
    if ("1".equals(store.get(COMPLETED, ""))) return;
    BrowserSortRetirement retirement = new BrowserSortRetirement(context, store);
    // The named profile maps to app_webview/Default/Local Storage/leveldb and the empty one to
    // app_webview/Local Storage/leveldb; missing directories are skipped.
    for (String profile : List.of("Default", "")) {
      File directory = profile.isEmpty()
          ? new File(context.getApplicationInfo().dataDir, "app_webview/Local Storage/leveldb")
          : new File(context.getApplicationInfo().dataDir, "app_webview/" + profile + "/Local Storage/leveldb");
      if (directory.exists()) retirement.retire(directory);
    }
    // Reached only when every existing directory retired without throwing, so a failure leaves the
    // flag unset and the whole pass repeats on the next start; the value is read back to confirm
    // the store kept it.
    store.put(COMPLETED, "1");
    if (!"1".equals(store.get(COMPLETED, ""))) throw invalid();
  }

  private static String hex(byte[] bytes) { return E2eeLocalStore.hex(bytes); }

  /**
   * Returns rather than throws, so callers write throw invalid(); every check in the class shares
   * this message.
   */
  private static IOException invalid() {
    return new IOException("Die bisherigen App-Einstellungen konnten nicht sicher übernommen werden. Bitte die App neu starten.");
  }

  /**
   * The lexically normalized path must lie under the normalized data directory. Each component of
   * the remainder is then resolved from the canonical data directory and must not be a symbolic
   * link. Finally the file's canonical path must equal that resolution; dataDir/app_webview/x, for
   * example, is checked as app_webview, then app_webview/x.
   */
  private void safe(File file) throws IOException {
    File data = new File(context.getApplicationInfo().dataDir);
    Path root = data.toPath().toAbsolutePath().normalize();
    Path realRoot = data.getCanonicalFile().toPath();
    Path path = file.toPath().toAbsolutePath().normalize();
    if (!path.startsWith(root)) throw invalid();
    Path relative = root.relativize(path);
    Path current = realRoot;
    for (Path part : relative) {
      current = current.resolve(part);
      if (Files.isSymbolicLink(current)) throw invalid();
    }
    if (!file.getCanonicalFile().toPath().equals(realRoot.resolve(relative))) throw invalid();
  }

  private List<File> files(File directory) throws IOException {
    safe(directory);
    File[] children = directory.listFiles();
    // listFiles returns null when the directory can't be listed, which counts as failure rather
    // than as empty.
    if (children == null) throw invalid();
    List<File> list = new ArrayList<>();
    long total = 0;
    for (File child : children) {
      safe(child);
      // Each child must be a regular file with a LevelDB-style name; the running size total, added
      // only after the name check passes, must stay at or below 512 MiB.
      if (!child.isFile() || !child.getName().matches(
          "(?:CURRENT|LOCK|LOG(?:\\.old)?|MANIFEST-[0-9]+|[0-9]+\\.(?:ldb|sst|log|dbtmp))")
          || (total += child.length()) > 512L * 1024L * 1024L)
        throw invalid();
      list.add(child);
    }
    // Sorting by name gives the snapshot manifest a stable order regardless of listing order.
    list.sort(Comparator.comparing(File::getName));
    return list;
  }

  private String protect(byte[] bytes) throws Exception {
    String digest = E2eeLocalStore.digest(bytes);
    if (!archive.isDirectory() && !archive.mkdirs()) throw invalid();
    safe(archive);
    File file = new File(archive, digest + ".bin");
    safe(file);
    AtomicFile atomic = new AtomicFile(file);
    String alias = "browser-retirement:v1/" + digest;
    // The file name is the content digest, so an existing file or AtomicFile .bak already holds
    // this content and the write is skipped; the read-back check below runs either way.
    if (!file.exists() && !new File(file + ".bak").exists()) {
      byte[] sealed = store.sealBlob(alias, bytes);
      FileOutputStream out = null;
      try {
        out = atomic.startWrite();
        out.write(sealed);
        out.getFD().sync();
        atomic.finishWrite(out);
      } catch (IOException e) {
        // failWrite discards the partial file so no truncated chunk remains under a digest name.
        if (out != null) atomic.failWrite(out);
        throw e;
      } finally { java.util.Arrays.fill(sealed, (byte) 0); }
    }
    byte[] opened;
    try (InputStream in = atomic.openRead()) {
      // The sealed file is read back with a fixed cap and opened under the same alias, and the
      // result must equal the input before the digest is returned.
      opened = store.openBlob(alias, ApiClient.readBytes(in, 1048604));
    }
    try {
      if (!java.util.Arrays.equals(bytes, opened)) throw invalid();
    } finally { java.util.Arrays.fill(opened, (byte) 0); }
    return digest;
  }

  /**
   * Archives every file and stores a JSON manifest of name, length, SHA-256 and chunk digests
   * under browser-retirement:<manifest digest>, returning that digest.
   */
  private String snapshot(File directory) throws Exception {
    JSONArray entries = new JSONArray();
    for (File file : files(directory)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      JSONArray chunks = new JSONArray();
      long length = 0;
      byte[] buffer = new byte[1024 * 1024];
      try (InputStream in = new FileInputStream(file)) {
        while (true) {
          int count = 0;
          // Fills the buffer until it is full or the stream ends, so every chunk except the last
          // is exactly 1 MiB: a 2.5 MiB file yields 1 MiB, 1 MiB and 0.5 MiB.
          while (count < buffer.length) {
            int read = in.read(buffer, count, buffer.length - count);
            if (read < 0) break;
            if (read > 0) count += read;
          }
          // An empty file yields no chunks and length 0.
          if (count == 0) break;
          byte[] part = Arrays.copyOf(buffer, count);
          try {
            digest.update(part);
            length += count;
            chunks.put(protect(part));
          } finally { Arrays.fill(part, (byte) 0); }
        }
      } finally { Arrays.fill(buffer, (byte) 0); }
      String sha = hex(digest.digest());
      // A second, independent read must give the same hash, and the chunked length must match the
      // current size, so a file that changed while it was being chunked is rejected.
      try (InputStream in = new FileInputStream(file)) {
        MessageDigest check = MessageDigest.getInstance("SHA-256");
        byte[] checkBuffer = new byte[65_536];
        for (int n; (n = in.read(checkBuffer)) != -1; ) check.update(checkBuffer, 0, n);
        Arrays.fill(checkBuffer, (byte) 0);
        if (!sha.equals(hex(check.digest())) || length != file.length()) throw invalid();
      }
      entries.put(Json.object("name", file.getName(), "bytes", length, "sha256", sha, "chunks", chunks));
    }
    String manifest = entries.toString();
    String key = E2eeLocalStore.digest(manifest.getBytes(StandardCharsets.UTF_8));
    store.put("browser-retirement:" + key, manifest);
    if (!manifest.equals(store.get("browser-retirement:" + key, ""))) throw invalid();
    return key;
  }

  // LevelDB key layout: "_" + origin + NUL + encoding flag (1 = Latin-1, 0 = UTF-16LE) + item key.
  static boolean target(byte[] key) {
    byte[] base = "_https://appassets.androidplatform.net\0".getBytes(StandardCharsets.UTF_8);
    for (Charset charset : List.of(StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16LE)) {
      byte[] itemKey = "ck-sorts".getBytes(charset);
      byte[] copy = Arrays.copyOf(base, base.length + 1 + itemKey.length);
      copy[base.length] = (byte) (charset.equals(StandardCharsets.ISO_8859_1) ? 1 : 0);
      System.arraycopy(itemKey, 0, copy, base.length + 1, itemKey.length);
      if (Arrays.equals(copy, key)) return true;
    }
    return false;
  }

  private static Map<String, byte[]> records(byte[][] rows) throws IOException {
    // Rows alternate key and value, so a null array or an odd count is rejected; Base64 keys
    // compare by content, and a repeated key fails.
    if (rows == null || rows.length % 2 != 0) throw invalid();
    Map<String, byte[]> map = new TreeMap<>();
    for (int index = 0; index < rows.length; index += 2) {
      if (map.put(Base64.getEncoder().encodeToString(rows[index]), rows[index + 1]) != null)
        throw invalid();
    }
    return map;
  }

  private static void equal(Map<String, byte[]> expected, byte[][] rows) throws IOException {
    Map<String, byte[]> actual = records(rows);
    if (!expected.keySet().equals(actual.keySet())) throw invalid();
    for (String key : expected.keySet()) {
      if (!java.util.Arrays.equals(expected.get(key), actual.get(key))) throw invalid();
    }
  }

  void retire(File directory) throws Exception {
    // Validates names, links and total size before anything is touched; the call at the end
    // repeats this after the native operations.
    files(directory);
    if (!new File(directory, "CURRENT").isFile() || !new File(directory, "LOCK").isFile())
      throw invalid();
    try (FileChannel channel = new RandomAccessFile(new File(directory, "LOCK"), "rw").getChannel();
        FileLock lock = channel.tryLock()) {
      if (lock == null) throw invalid();
      snapshot(directory);
    }
    Map<String, byte[]> remainder;
    {
      long database = open(directory.getCanonicalPath());
      try {
        byte[][] before = rows(database);
        // Starts with every row; matching keys are removed below, leaving the rows that must
        // survive unchanged.
        remainder = records(before);
        List<byte[]> targets = new ArrayList<>();
        for (int index = 0; index < before.length; index += 2) {
        if (!target(before[index])) continue;
        byte[] value = before[index + 1];
        // Byte 0 is the encoding flag and at least one payload byte must follow.
        if (value.length < 2 || (value[0] != 0 && value[0] != 1)) throw invalid();
        Charset charset = value[0] == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE;
        String legacy = charset.newDecoder().onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
            .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(value, 1, value.length - 1)).toString();
        // All matching values are sent before any key is erased, so a failing request or decode
        // leaves the database unmodified.
        PrivateSorts.request(store, "POST", Json.object("value", legacy, "legacy", legacy), PrivateSorts.BASIC);
        targets.add(before[index]);
        remainder.remove(Base64.getEncoder().encodeToString(before[index]));
      }
      for (byte[] key : targets) erase(database, key);
      compact(database);
      equal(remainder, rows(database));
      } finally {
        close(database);
      }
    }
    {
      // Reopening confirms the erasure persisted across close; a second compaction must still
      // leave exactly the remainder.
      long database = open(directory.getCanonicalPath());
      try {
        equal(remainder, rows(database));
        compact(database);
        equal(remainder, rows(database));
      } finally {
        close(database);
      }
    }
    files(directory);
  }

  private static native long open(String path) throws IOException;

  private static native byte[][] rows(long handle) throws IOException;

  private static native void erase(long handle, byte[] key) throws IOException;

  private static native void compact(long handle) throws IOException;

  private static native void close(long handle);
}
