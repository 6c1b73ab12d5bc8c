/*
 * Caches image bytes on disk in sealed form. `SecureStore` seals and opens each blob, and the
 * result is written through `AtomicFile` under a file name derived from a digest of kind and URL.
 * One static lock serializes every read, write, delete and migration across all instances. `write`
 * reads back and compares every image it stores. `take` and `retireLegacy` move loose files from
 * cache/images/<household> into this cache and delete the originals only after verification.
 * `retireCacheFiles` deletes matching files in the cache directory and the legacy tree once, then
 * records a flag in the store.
 */
package de.brirolio.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class ProtectedImages {
    /**
     * Upper bound for image bytes passed to `write` and `take`; `read` accepts up to `MAX` + 28
     * stored bytes.
     */
    static final int MAX = 20 * 1024 * 1024;
    /**
     * Static, so separate instances pointing at the same directory still exclude each other.
     */
    private static final Object LOCK = new Object();
    final File directory;
    private final SecureStore store;

    ProtectedImages(Context context, SecureStore store) {
        this.store = store;
        directory = new File(context.getNoBackupFilesDir(), "protected-images-v1");
    }

    /**
     * The same id forms both the file name and the blob label given to `sealBlob`/`openBlob`, so a
     * stored blob is opened under the label it was sealed with.
     */
    private String id(String kind, String url) {
        return OfflineMedia.digest("https://www.media.example\n" + kind + "\n" + url);
    }

    File file(String kind, String url) {
        return new File(directory, id(kind, url) + ".image");
    }

    boolean has(String kind, String url) {
        File file = file(kind, url);
        // Also counts the `.bak` file, because `AtomicFile` keeps one during a write and
        // `openRead` restores from it.
        return file.isFile() || new File(file + ".bak").isFile();
    }

    byte[] read(String kind, String url) throws IOException {
        synchronized (LOCK) {
            // Returns null when no entry exists, rather than throwing.
            if (!has(kind, url)) return null;
            try (InputStream input = new AtomicFile(file(kind, url)).openRead()) {
                return store.openBlob(
                        "image-cache:v1/" + id(kind, url),
                        ApiClient.readBytes(input, MAX + 28)
                );
            }
        }
    }

    void write(
            String kind,
            String url,
            byte[] bytes
    ) throws IOException {
        synchronized (LOCK) {
            // Oversized input, or a cache directory that neither exists nor can be created, fails
            // before anything is sealed.
            if (bytes.length > MAX || !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Das Bild konnte nicht gespeichert werden.");
            }
            byte[] protectedBytes = store.sealBlob("image-cache:v1/" + id(kind, url), bytes);
            AtomicFile atomic = new AtomicFile(file(kind, url));
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(protectedBytes);
                // Flushes to storage before `finishWrite` renames the new file into place, so the
                // rename never exposes unsynced data.
                output.getFD().sync();
                atomic.finishWrite(output);
            } catch (IOException error) {
                if (output != null) atomic.failWrite(output);
                throw error;
            }
            // Reads the entry back through `openBlob` and compares it with the input; the decoded
            // copy is zeroed even when the comparison fails.
            byte[] written = read(kind, url);
            try {
                if (!Arrays.equals(bytes, written)) {
                    throw new IOException("Die gespeicherten Bilddaten konnten nicht bestätigt werden.");
                }
            } finally {
                if (written != null) Arrays.fill(written, (byte) 0);
            }
        }
    }

    void remove(String kind, String url) {
        synchronized (LOCK) {
            new AtomicFile(file(kind, url)).delete();
        }
    }

    void retireCacheFiles(Context context) throws IOException {
        synchronized (LOCK) {
            // Once the flag is stored, later calls do nothing; a failed deletion throws before the
            // flag is set, so the next call tries again.
            if (store.get("retired-image-cache-v1", "").equals("done")) return;
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) {
                // Only entries whose canonical path still sits directly in the cache directory are
                // deleted, so links that resolve elsewhere are left alone.
                if (file.isFile() && file.getName().matches("[0-9a-f]{64}\\.image(?:\\.bak|\\.new)?") &&
                        file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()) &&
                        !file.delete()) {
                    throw new IOException("Bisheriger Bildcache konnte nicht entfernt werden.");
                }
            }
            File parent = new File(context.getCacheDir(), "images");
            File[] households = parent.listFiles();
            if (households != null) for (File household : households) {
                if (household.isDirectory() && household.getName().matches("[A-Za-z0-9_-]{1,80}") &&
                        household.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())) {
                    File[] images = household.listFiles();
                    if (images != null) for (File file : images) {
                        if (file.isFile() && file.getName().matches("[0-9a-f]{1,8}-[A-Za-z0-9_.%-]+") &&
                                file.getCanonicalFile().getParentFile().equals(household.getCanonicalFile()) &&
                                !file.delete()) {
                            throw new IOException("Bisheriger Bildcache konnte nicht entfernt werden.");
                        }
                    }
                    // The result is ignored; a household directory that still holds files stays.
                    household.delete();
                }
            }
            store.put("retired-image-cache-v1", "done");
        }
    }

    /**
     * Moves one source file into the cache. An existing entry with different bytes is kept, and
     * the new data goes under the URL extended with "/retired/" and a digest of the bytes. The
     * source is deleted only after the stored copy is verified and a second read shows the source
     * unchanged.
     */
    void take(
            File source,
            String kind,
            String url
    ) throws IOException {
        synchronized (LOCK) {
            // A missing source or one that is not a regular file is silently skipped.
            if (!source.isFile()) return;
            byte[] value;
            try (InputStream input = new FileInputStream(source)) {
                value = ApiClient.readBytes(input, MAX);
            }
            try {
                byte[] current = read(kind, url);
                if (current != null) {
                    try {
                        if (!Arrays.equals(current, value)) {
                            url += "/retired/" + E2eeLocalStore.digest(value);
                        }
                    } finally {
                        Arrays.fill(current, (byte) 0);
                    }
                }
                write(kind, url, value);
                try (InputStream input = new FileInputStream(source)) {
                    byte[] sourceAfterCopy = ApiClient.readBytes(input, MAX);
                    try {
                        if (!Arrays.equals(value, sourceAfterCopy)) {
                            throw new IOException("Die bisherigen Bilddaten wurden geändert.");
                        }
                    } finally {
                        Arrays.fill(sourceAfterCopy, (byte) 0);
                    }
                }
                if (!source.delete()) {
                    throw new IOException("Die bisherige Bildablage konnte nicht bereinigt werden.");
                }
            } finally {
                // The plaintext copy is zeroed on every path, including failures.
                Arrays.fill(value, (byte) 0);
            }
        }
    }

    void retireLegacy(Context context, String household) throws IOException {
        // The household name is limited to 1–80 of these characters, and the directory's canonical
        // parent must be cache/images, so a name cannot reach outside that folder.
        if (!household.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new IOException("Ungültiger Haushalt.");
        }
        File parent = new File(context.getCacheDir(), "images");
        File directory = new File(parent, household);
        if (!directory.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())) {
            throw new IOException("Ungültige Bildablage.");
        }
        File[] files = directory.listFiles();
        if (files == null) return;
        // Files with other names or whose canonical path leaves the directory are skipped; each
        // remaining file is stored with the household as kind and "legacy/" plus its name as URL.
        for (File file : files) {
            if (!file.isFile() || !file.getName().matches("[0-9a-f]{1,8}-[A-Za-z0-9_.%-]+") ||
                    !file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) {
                continue;
            }
            take(file, household, "legacy/" + file.getName());
        }
        // Removes the directory only if it ended up empty; the result is not checked.
        directory.delete();
    }
}
