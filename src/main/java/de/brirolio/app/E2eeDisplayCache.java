/*
 * Keeps decrypted display images on disk as WebP files named by a 64-hex key, each paired with a
 * JSON metadata file and scoped to one owner whose identity digest is stored in owner.json.
 * Callers first obtain a Ticket from ticket, reference or existingTicket. Every later read or
 * write checks that ticket against the current owner and a generation counter that configure and
 * clear increment, so tickets issued before a retention change or an owner switch stop working.
 * Metadata is loaded lazily per key until load indexes the whole directory and prunes it. The
 * instance lock guards all state, except during the file read in readOnlyValidated.
 */
package de.brirolio.app;

import com.android.tools.r8.RecordTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class E2eeDisplayCache {
  /**
   * Caps how many non-cover entries prune keeps; cover entries are neither counted nor evicted.
   */
  static final int MAX_ENTRIES = 10_000;
  /**
   * Default byte budget of 512 MiB for non-cover images; write also refuses any single non-cover
   * image larger than the budget.
   */
  static final long LIMIT = 512L * 1024 * 1024;
  private final File directory;
  private final LongSupplier clock;
  private final long limit;
  private final Map<String, Entry> entries = new HashMap<>();
  private String owner = "";
  /**
   * Retention in days, one of 0, 30 or 90 once configured; 0 disables the cache.
   */
  private int days = 90;
  /**
   * Incremented on every retention change and every clear; current rejects a Ticket whose
   * generation differs.
   */
  private long generation;
  private boolean loaded;
  /**
   * Once true, entry trusts the in-memory map and no longer reads metadata from disk for unknown
   * keys.
   */
  private boolean indexed;
  /**
   * Image sizes that write skipped for lack of space, so warmupSpace can ask for the real amount
   * on a later attempt.
   */
  private final Map<String, Long> deferredSizes = new HashMap<>();

  E2eeDisplayCache(File directory) {
    this(directory, System::currentTimeMillis, LIMIT);
  }

  E2eeDisplayCache(File directory, LongSupplier clock, long limit) {
    this.directory = directory; this.clock = clock; this.limit = limit;
  }

  /**
   * Owner and generation are snapshots taken when the ticket is issued; key is the digest that
   * names the image's files.
   */
  record Ticket(String owner, long generation, String key) {}

  /**
   * Times are Unix seconds, except used, which holds clock milliseconds.
   */
  private record Entry(String key, String hash, long bytes, long fetched, long expires, long stored,
                       long used, boolean cover, int validation, long refreshAfter) {}

  /** Resolves a name inside the cache directory and rejects anything that escapes it. */
  private File cacheFile(String name) throws IOException {
    File file = new File(directory, name);
    // The canonical comparison catches separators and dot segments, so a name such as "../x"
    // resolves outside and is rejected by throwing the E2eeJson.invalid() exception.
    if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) throw E2eeJson.invalid();
    return file;
  }

  private static boolean validDigest(String value) {
    return value != null && value.matches("[0-9a-f]{64}");
  }

  private void loadOwner() throws IOException {
    if (loaded) return;
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Der Bildercache konnte nicht geöffnet werden.");
    File ownerFile = cacheFile("owner.json");
    if (ownerFile.isFile()) {
      try {
        // An oversized, unreadable or malformed owner file wipes all cache files and leaves the
        // owner empty, so the next ticket call records a fresh owner.
        if (ownerFile.length() > 256L) throw E2eeJson.invalid();
        JSONObject root = E2eeJson.object(Files.readAllBytes(ownerFile.toPath()), 256);
        owner = root.getString("owner");
        if (!validDigest(owner)) throw E2eeJson.invalid();
      } catch (Exception e) { clearFiles(); owner = ""; }
    }
    // loaded is set even after a failed read, so the owner file is read at most once per instance.
    loaded = true;
  }

  private Entry entry(String key) throws IOException {
    Entry entry = entries.get(key);
    // After indexing, a miss in the map is final; before it, the metadata file on disk is
    // consulted.
    if (entry != null || indexed) return entry;
    File meta = cacheFile(key + ".json");
    if (!meta.isFile()) return null;
    try {
      if (meta.length() > 2048L) throw E2eeJson.invalid();
      JSONObject root = E2eeJson.object(Files.readAllBytes(meta.toPath()), 2048);
      String hash = root.getString("sha256");
      long bytes = root.getLong("bytes"), fetched = root.getLong("fetched_at"),
           expires = root.getLong("expires_at"), stored = root.getLong("stored_at"),
           used = root.getLong("used_at");
      // Rejects metadata whose size is outside 1 byte to 10 MiB, differs from the image file's
      // length, or whose times are out of order.
      if (!validDigest(hash) || bytes < 1 || bytes > 10_485_760L ||
          cacheFile(key + ".webp").length() != bytes || fetched <= 0 || expires <= fetched ||
          stored < fetched) throw E2eeJson.invalid();
      // The stored refresh time is capped at 30 minutes from now, so a far-future value read from
      // disk cannot postpone a refresh longer than that.
      entry = new Entry(key, hash, bytes, fetched, expires, stored, used,
          root.optBoolean("cover", false), root.optInt("validation", 0),
          Math.min(root.optLong("refresh_after", 0L), clock.getAsLong() / 1000L + 1800L));
      entries.put(key, entry);
      return entry;
    } catch (Exception e) {
      // Broken or inconsistent metadata: drop both files.
      Files.deleteIfExists(cacheFile(key + ".webp").toPath());
      Files.deleteIfExists(meta.toPath());
      return entries.get(key);
    }
  }

  private void load() throws IOException {
    loadOwner();
    if (indexed) return;
    File[] files = directory.listFiles();
    if (files != null) for (File file : files) {
      if (file.getName().matches("[0-9a-f]{64}\\.json"))
        entry(file.getName().substring(0, 64));
    }
    indexed = true;
    // Passing true also deletes orphan image files and leftover temporary files in the directory.
    prune(true);
  }

  synchronized Ticket ticket(String passwordIdentity, String reference, int requestedDays) throws IOException {
    configure(requestedDays);
    // With caching disabled the owner stays empty, so current rejects this ticket and no file is
    // touched.
    if (days == 0) return new Ticket("", generation, E2eeLocalStore.digest(reference.getBytes(StandardCharsets.UTF_8)));
    String nextOwner = E2eeLocalStore.digest(passwordIdentity.getBytes(StandardCharsets.UTF_8));
    // A different password identity wipes every cached file before the new owner is recorded.
    if (!nextOwner.equals(owner)) {
      clear();
      owner = nextOwner;
      atomic(cacheFile("owner.json"), Json.object("owner", owner).toString().getBytes(StandardCharsets.UTF_8));
    }
    return new Ticket(owner, generation, E2eeLocalStore.digest(reference.getBytes(StandardCharsets.UTF_8)));
  }

  synchronized void configure(int requestedDays) throws IOException {
    // Any other value throws the E2eeJson.invalid() exception.
    if (!Set.of(0, 30, 90).contains(requestedDays)) throw E2eeJson.invalid();
    loadOwner();
    if (days == requestedDays) return;
    generation++;
    days = requestedDays;
    // Disabling clears everything; otherwise the cache is pruned again, but only once the
    // directory has been indexed, because end depends on days.
    if (days == 0) clear();
    else if (indexed) prune(false);
  }

  synchronized Ticket reference(String passwordIdentity, String key, int requestedDays) throws IOException {
    if (!validDigest(key)) throw E2eeJson.invalid();
    // Issues a ticket for the empty reference only to obtain the current owner and generation,
    // then puts the caller's key in its place.
    Ticket ticket = ticket(passwordIdentity, "", requestedDays);
    return new Ticket(ticket.owner, ticket.generation, key);
  }

  synchronized Ticket existingTicket(
      String passwordIdentity, String reference, int requestedDays) throws IOException {
    // Never creates the directory, writes the owner file or changes retention; any mismatch yields
    // null instead.
    if (!loaded || days == 0 || days != requestedDays
        || !owner.equals(E2eeLocalStore.digest(passwordIdentity.getBytes(StandardCharsets.UTF_8))))
      return null;
    return new Ticket(owner, generation, E2eeLocalStore.digest(
        reference.getBytes(StandardCharsets.UTF_8)));
  }

  synchronized boolean available(Ticket ticket) throws IOException {
    if (!current(ticket)) return false;
    Entry entry = entry(ticket.key);
    if (entry == null) return false;
    long now = clock.getAsLong() / 1000L;
    // As a side effect, entries outside their validity window or whose image file changed size are
    // deleted from disk.
    if (now < entry.fetched || now >= end(entry) || cacheFile(entry.key + ".webp").length() != entry.bytes) {
      remove(entry.key);
      return false;
    }
    return true;
  }

  private boolean current(Ticket ticket) {
    return loaded && days > 0 && ticket.generation == generation &&
        owner.equals(ticket.owner) && validDigest(ticket.key);
  }

  synchronized boolean validated(Ticket ticket, int minimumValidation) throws IOException {
    // available has put the entry into the map, so get cannot return null here.
    return available(ticket) && entries.get(ticket.key).validation >= minimumValidation;
  }

  synchronized boolean refreshDue(Ticket ticket) throws IOException {
    // An unavailable image always counts as due.
    return !available(ticket) || entries.get(ticket.key).refreshAfter <= clock.getAsLong() / 1000L;
  }

  synchronized void deferRefresh(Ticket ticket, int retryAfterSeconds) throws IOException {
    if (!available(ticket)) return;
    Entry old = entries.get(ticket.key);
    // The delay is clamped to 1..1800 seconds; for example, 0 becomes 1 and 5000 becomes 1800.
    Entry updated = new Entry(old.key, old.hash, old.bytes, old.fetched, old.expires,
        old.stored, old.used, old.cover, old.validation,
        clock.getAsLong() / 1000L + Math.min(1800, Math.max(1, retryAfterSeconds)));
    writeMeta(updated);
    entries.put(old.key, updated);
  }

  synchronized E2eeCatalog.Image readValidated(Ticket ticket, int minimumValidation) throws IOException {
    return validated(ticket, minimumValidation) ? read(ticket) : null;
  }

  interface ReadCheck { void check() throws IOException; }

  /**
   * Reads an already indexed image without holding the lock during file I/O; the entry is
   * checked again afterwards and the buffer is wiped unless it is handed out.
   */
  E2eeCatalog.Image readOnlyValidated(
      Ticket ticket, int minimumValidation, ReadCheck allow) throws IOException {
    // allow.check runs before each step and may throw to abort; it runs once more inside the final
    // lock, just before the buffer is handed out.
    allow.check();
    Entry entry;
    File file;
    synchronized (this) {
      // Unlike read, this path uses only entries already in memory, never deletes files and does
      // not update the access time.
      if (!loaded || !current(ticket)) return null;
      entry = entries.get(ticket.key);
      long now = clock.getAsLong() / 1000L;
      if (entry == null || entry.validation < minimumValidation
          || now < entry.fetched || now >= end(entry)) return null;
      file = cacheFile(entry.key + ".webp");
    }
    byte[] bytes = null;
    boolean returned = false;
    try {
      allow.check();
      try {
        // A failed or mismatched read returns null rather than removing the entry.
        if (file.length() != entry.bytes || entry.bytes > 10_485_760L) return null;
        bytes = Files.readAllBytes(file.toPath());
      } catch (IOException e) { return null; }
      allow.check();
      if (bytes.length != entry.bytes || !E2eeLocalStore.digest(bytes).equals(entry.hash)
          || !"image/webp".equals(E2eeImageFormat.signature(bytes))) return null;
      // The entry may have been removed or replaced while the file was read without the lock, so
      // its hash, size and window are checked again.
      synchronized (this) {
        if (!current(ticket)) return null;
        Entry latest = entries.get(ticket.key);
        long now = clock.getAsLong() / 1000L;
        if (latest == null || latest.validation < minimumValidation
            || latest.bytes != bytes.length || !latest.hash.equals(entry.hash)
            || now < latest.fetched || now >= end(latest)) return null;
        allow.check();
        returned = true;
        return new E2eeCatalog.Image("image/webp", bytes,
            latest.fetched, end(latest), latest.validation, 0, 0);
      }
    } finally {
      // Zeroes image bytes that were read but then rejected, or whose return was aborted by a
      // check.
      if (!returned && bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
    }
  }

  /** Earliest of server expiry, 90 days after fetch and the configured retention after storing. */
  private long end(Entry entry) {
    // 7_776_000 seconds is 90 days. For example, with fetched 1000, expires 10_000_000, stored
    // 1000 and days 30, min(10_000_000, 7_777_000) = 7_777_000, and min(7_777_000, 2_593_000) =
    // 2_593_000.
    long hardExpiry = Math.min(entry.expires, entry.fetched + 7_776_000L);
    return Math.min(hardExpiry, entry.stored + (long) days * 86_400L);
  }

  synchronized E2eeCatalog.Image read(Ticket ticket) throws IOException {
    Entry entry;
    byte[] bytes;
    if (!current(ticket)) return null;
    entry = entry(ticket.key);
    if (entry == null) return null;
    long now = clock.getAsLong() / 1000L;
    if (now < entry.fetched || now >= end(entry)) { remove(entry.key); return null; }
    try {
      File file = cacheFile(entry.key + ".webp");
      if (file.length() != entry.bytes || file.length() > 10_485_760L) {
        remove(entry.key); return null;
      }
      bytes = Files.readAllBytes(file.toPath());
    } catch (IOException e) { remove(entry.key); return null; }
    // Checks length, SHA-256 and WebP signature; on any mismatch the buffer is wiped and both
    // files are deleted.
    if (bytes.length != entry.bytes || !E2eeLocalStore.digest(bytes).equals(entry.hash)
        || !"image/webp".equals(E2eeImageFormat.signature(bytes))) {
      java.util.Arrays.fill(bytes, (byte) 0);
      remove(entry.key);
      return null;
    }
    // Records the access time in milliseconds, which prune uses for least-recently-used ordering.
    Entry updated = new Entry(entry.key, entry.hash, entry.bytes, entry.fetched,
        entry.expires, entry.stored, clock.getAsLong(), entry.cover, entry.validation,
        entry.refreshAfter);
    entries.put(entry.key, updated);
    // Persist the access time at most once a minute.
    if (updated.used - entry.used >= 60_000L) writeMeta(updated);
    // The returned expiry is the server's expires value, not the earlier retention end.
    return new E2eeCatalog.Image("image/webp", bytes,
        entry.fetched, entry.expires, entry.validation, 0, 0);
  }

  synchronized void write(Ticket ticket, E2eeCatalog.Image image) throws IOException {
    write(ticket, image, false, false);
  }

  synchronized void keepCover(Ticket ticket) throws IOException {
    if (!current(ticket)) return;
    Entry old = entry(ticket.key);
    // An entry that is already a cover is not rewritten.
    if (old == null || old.cover) return;
    Entry updated = new Entry(old.key, old.hash, old.bytes, old.fetched, old.expires,
        old.stored, old.used, true, old.validation, old.refreshAfter);
    writeMeta(updated);
    entries.put(old.key, updated);
  }

  synchronized boolean warmupSpace(Ticket ticket) throws IOException {
    if (!current(ticket)) return false;
    if (entry(ticket.key) != null) return true;
    // Without a size recorded by a deferred write, only 1 byte plus the 64 MiB headroom is
    // required.
    long needed = deferredSizes.getOrDefault(ticket.key, 1L);
    return directory.getUsableSpace() >= needed + 64L * 1024 * 1024;
  }

  synchronized void write(Ticket ticket, E2eeCatalog.Image image,
      boolean deferWhenLowSpace, boolean cover) throws IOException {
    write(ticket, image, deferWhenLowSpace, cover, 0);
  }

  synchronized void write(Ticket ticket, E2eeCatalog.Image image,
      boolean deferWhenLowSpace, boolean cover, int validation) throws IOException {
    // Silently ignores stale tickets and non-WebP data. Covers may be up to 10 MiB; other images
    // must also fit within the byte limit.
    if (!current(ticket) || !"image/webp".equals(image.mime()) ||
        image.bytes().length > (cover ? 10_485_760L : Math.min(limit, 10_485_760L)))
      return;
    if (deferWhenLowSpace && directory.getUsableSpace() <
        image.bytes().length + 64L * 1024 * 1024) {
      // Stores nothing and only records the size for warmupSpace.
      deferredSizes.put(ticket.key, (long) image.bytes().length);
      return;
    }
    long now = clock.getAsLong() / 1000L;
    // Rejects fetch times that are zero, in the future, or not before expiry.
    if (image.fetchedAt() <= 0 || image.fetchedAt() > now ||
        image.expiresAt() <= image.fetchedAt()) return;
    load();
    Entry candidate = new Entry(ticket.key, E2eeLocalStore.digest(image.bytes()),
        image.bytes().length, image.fetchedAt(), image.expiresAt(), now,
        clock.getAsLong(), cover, validation, 0L);
    // Images already past their end, such as ones fetched more than 90 days ago, are not stored.
    if (now >= end(candidate)) return;
    // Old metadata is removed first. A crash partway through then leaves at most an orphan image,
    // which prune(true) later deletes, rather than metadata describing different bytes.
    Files.deleteIfExists(cacheFile(candidate.key + ".json").toPath());
    atomic(cacheFile(candidate.key + ".webp"), image.bytes());
    writeMeta(candidate);
    entries.put(candidate.key, candidate);
    deferredSizes.remove(candidate.key);
    // Evicts older entries if the new image pushes totals over the limits.
    prune(false);
  }

  private void writeMeta(Entry entry) throws IOException {
    atomic(cacheFile(entry.key + ".json"),
        Json.object("sha256", entry.hash, "bytes", entry.bytes,
            "fetched_at", entry.fetched, "expires_at", entry.expires,
            "stored_at", entry.stored, "used_at", entry.used,
            "cover", entry.cover, "validation", entry.validation,
            "refresh_after", entry.refreshAfter).toString().getBytes(StandardCharsets.UTF_8));
  }

  private void remove(String key) throws IOException {
    // Keys must be plain digests so they cannot form other file names.
    if (!validDigest(key)) throw E2eeJson.invalid();
    entries.remove(key);
    Files.deleteIfExists(cacheFile(key + ".json").toPath());
    Files.deleteIfExists(cacheFile(key + ".webp").toPath());
  }

  /** Drops expired entries, then evicts least recently used non-cover images over the limits. */
  private void prune(boolean removeUnindexed) throws IOException {
    long now = clock.getAsLong() / 1000L;
    long total = 0;
    int count = 0;
    for (Entry entry : new java.util.ArrayList<>(entries.values())) {
      // Only non-cover entries count toward the byte and entry limits.
      if (days == 0 || now < entry.fetched || now >= end(entry)) {
        remove(entry.key);
      } else if (!entry.cover) { total += entry.bytes; count++; }
    }
    java.util.ArrayList<Entry> ordered = new java.util.ArrayList<>(entries.values());
    // Oldest access first; eviction stops once both limits hold. For example, with limit 100 and
    // non-cover entries of 60 and then 70 bytes, removing the older 60 leaves 70, and the loop
    // stops.
    ordered.sort(Comparator.comparingLong(Entry::used));
    for (Entry entry : ordered) {
      if (total <= limit && count <= MAX_ENTRIES) break;
      if (entry.cover) continue;
      remove(entry.key); total -= entry.bytes; count--;
    }
    File[] files = removeUnindexed ? directory.listFiles() : null;
    if (files != null) for (File file : files) {
      String name = file.getName();
      // Deletes image files without a loaded entry and .tmp files left by interrupted atomic
      // writes.
      if ((name.matches("[0-9a-f]{64}\\.webp") &&
          !entries.containsKey(name.substring(0, 64))) ||
          name.matches("(?:[0-9a-f]{64}\\.(?:webp|json)|owner\\.json)\\.tmp"))
        Files.deleteIfExists(cacheFile(name).toPath());
    }
  }

  private void clearFiles() throws IOException {
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        // Only files matching the cache's own naming patterns are deleted, so other files in the
        // directory stay.
        if (file.isFile() && file.getName().matches(
            "(?:[0-9a-f]{64}\\.(?:webp|json)|owner\\.json)(?:\\.tmp)?"))
          Files.deleteIfExists(cacheFile(file.getName()).toPath());
      }
    }
  }

  synchronized void clear() throws IOException {
    generation++;
    entries.clear();
    deferredSizes.clear();
    clearFiles();
    owner = "";
    // The directory is now known to hold no entries, so later lookups skip the disk.
    indexed = true;
  }

  synchronized JSONObject summary() throws IOException {
    load();
    prune(false);
    long bytes = 0;
    // Unlike prune's total, this sum includes cover images.
    for (Entry entry : entries.values()) bytes += entry.bytes;
    return Json.object("ok", true, "days", days, "bytes", bytes, "images", entries.size());
  }

  private static void atomic(File file, byte[] bytes) throws IOException {
    File temporary = new File(file + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(bytes);
      // The data is synced before the rename, so the target is never replaced by unflushed
      // content.
      output.getFD().sync();
    }
    // After a successful move the temporary file no longer exists; after a failed move it is
    // deleted.
    try {
      Files.move(temporary.toPath(), file.toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally { Files.deleteIfExists(temporary.toPath()); }
  }
}
