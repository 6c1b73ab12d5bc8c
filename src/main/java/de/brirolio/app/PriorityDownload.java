/*
 * Copies a remote file into a local file with resume support, while giving way to playback tracked
 * by `PlaybackPriority`. Each connection attempt first waits for playback to be idle and takes a
 * revision snapshot. `requireIdle(revision)` is called around every blocking step, and the
 * playback callback disconnects the live connection when playback becomes busy. Failures that
 * coincide with playback activity restart the loop from the bytes already on disk. Other failures
 * propagate. `cancel()` may be called from another thread to abort the current copy.
 */
package de.brirolio.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

final class PriorityDownload {
    private final PlaybackPriority priority;
    /**
     * Volatile because `cancel()` and the playback callback read it from other threads to
     * disconnect the request in flight.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    interface Connections {
        HttpURLConnection open() throws IOException;
    }

    PriorityDownload(PlaybackPriority priority) {
        this.priority = priority;
    }

    void cancel() {
        cancelled = true;
        disconnect();
    }

    private void disconnect() {
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    void copy(
            Connections connections,
            File output,
            long total,
            BooleanSupplier stopped,
            LongConsumer progress
    ) throws Exception {
        // Cleared at the start of every copy so a cancel from an earlier copy does not end this
        // one.
        cancelled = false;
        PlaybackPriority.Check check = () -> {
            if (cancelled || stopped.getAsBoolean()) {
                throw new IOException("Download beendet. Bitte das Update erneut starten.");
            }
        };
        // The callback stays registered until the copy returns or throws; closing `grant`
        // unregisters it.
        try (AutoCloseable grant = priority.onPlayback(() -> {
            if (priority.busy()) disconnect();
        })) {
            try (RandomAccessFile file = new RandomAccessFile(output, "rw")) {
                // The bytes already on disk are the resume point; a file longer than `total`
                // cannot belong to this download and is truncated.
                long done = file.length();
                if (done > total) {
                    done = 0;
                    file.setLength(0);
                }
                file.seek(done);
                while (true) {
                    // Even a complete file waits for playback to be idle before the method
                    // returns.
                    if (done >= total) {
                        priority.awaitIdle(check);
                        return;
                    }
                    priority.awaitIdle(check);
                    long revision = priority.revision();
                    HttpURLConnection active = connections.open();
                    // Published before the request is configured or sent, so `cancel()` can abort
                    // connecting as well as reading.
                    connection = active;
                    try {
                        priority.requireIdle(revision);
                        check.run();
                        active.setInstanceFollowRedirects(false);
                        active.setConnectTimeout(15_000);
                        active.setReadTimeout(60_000);
                        active.setRequestProperty("Accept-Encoding", "identity");
                        if (done > 0) {
                            active.setRequestProperty("Range", "bytes=" + done + "-");
                        }
                        int responseCode = active.getResponseCode();
                        priority.requireIdle(revision);
                        // For example, with 40 bytes already on disk and `total` 100, the header
                        // must read exactly "bytes 40-99/100".
                        if (done > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            String expected = "bytes " + done + "-" + (total - 1L) + "/" + total;
                            if (!expected.equals(active.getHeaderField("Content-Range"))) {
                                throw new IOException("Der fortgesetzte Update-Download stimmt nicht.");
                            }
                        } else if (responseCode == HttpURLConnection.HTTP_OK) {
                            done = 0;
                            file.setLength(0);
                            file.seek(0);
                        } else {
                            throw new IOException("Der Update-Download ist gerade nicht erreichbar.");
                        }
                        // A length of -1 (unknown) is accepted; any known length must match the
                        // remaining bytes.
                        long length = active.getContentLengthLong();
                        if (length >= 0 && length != total - done) {
                            throw new IOException("Die Größe des Updates stimmt nicht.");
                        }
                        try (InputStream stream = active.getInputStream()) {
                            byte[] buffer = new byte[64 * 1024];
                            while (true) {
                                check.run();
                                priority.requireIdle(revision);
                                int read = stream.read(buffer);
                                priority.requireIdle(revision);
                                if (read < 0) break;
                                if (read == 0) continue;
                                // Stops a server that sends more than `total` from growing the
                                // file past the expected size.
                                if (done + read > total) {
                                    throw new IOException("Die Größe des Updates stimmt nicht.");
                                }
                                file.write(buffer, 0, read);
                                done += read;
                                progress.accept(done);
                            }
                        }
                        if (done != total) {
                            throw new IOException("Der Update-Download ist unvollständig.");
                        }
                    } catch (IOException error) {
                        // Runs first so that a cancel or `stopped` condition throws its own error
                        // and is never retried.
                        check.run();
                        // Failures caused by playback taking priority are retried once it is idle again.
                        if (error instanceof PlaybackPriority.Paused
                                || priority.revision() != revision
                                || priority.busy()) {
                            continue;
                        }
                        throw error;
                    } finally {
                        // Disconnects every attempt, but clears the shared field only if no newer
                        // connection replaced it.
                        active.disconnect();
                        if (connection == active) connection = null;
                    }
                }
            }
        }
    }
}
