package de.brirolio.app;

import android.media.MediaDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

final class BoundedMetadataSource extends MediaDataSource {
    private final URL url;
    private final MetadataProbe.Cancellation cancellation;
    private final long deadline, budget;
    private byte[] block = new byte[0];
    private long at = -1, length = -1;
    long bytes;
    int requests;
    IOException failure;
    private boolean closed;

    BoundedMetadataSource(String address, MetadataProbe.Cancellation cancellation,
                          long deadline, long budget) throws Exception {
        url = new URL(address);
        if (!"http".equals(url.getProtocol()) || !"127.0.0.1".equals(url.getHost())
                || url.getUserInfo() != null) throw new IOException("Ungültiger Medienzugriff.");
        this.cancellation = cancellation;
        this.deadline = deadline;
        this.budget = budget;
    }

    BoundedMetadataSource(String address, MetadataProbe.Cancellation cancellation,
                          long deadline) throws Exception {
        this(address, cancellation, deadline, 64L << 20);
    }

    synchronized void check() throws IOException {
        if (failure != null) throw failure;
        try { cancellation.check(); }
        catch (Exception e) { throw failure = new IOException("Medienanalyse abgebrochen.", e); }
        if (closed || System.nanoTime() >= deadline || bytes >= budget || requests >= 8192) {
            throw failure = new IOException(
                    "Das Leselimit der ergänzenden Analyse wurde erreicht.");
        }
    }

    /**
     * Requests at most 64 KiB or the rest of the budget, clipped to the known end: at position
     * 100000 in a 120000-byte file the range is bytes=100000-119999. The reply must be 206 with a
     * Content-Range starting exactly at position, ending inside the request and keeping the
     * earlier total, and the cache changes only after the whole range arrived.
     */
    private void fetch(long position) throws IOException {
        check();
        long end = Math.min(64 * 1024, budget - bytes) + position - 1;
        if (length >= 0) end = Math.min(end, length - 1);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        connection.setRequestProperty("Range", "bytes=" + position + "-" + end);
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            requests++;
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("Der Dateiausschnitt konnte nicht gelesen werden.");
            var header = connection.getHeaderField("Content-Range");
            if (header == null || !header.matches("bytes " + position + "-[0-9]+/[0-9]+"))
                throw new IOException("Ungültiger Dateiausschnitt.");
            // "bytes 100-199/500" becomes "100-199/500" and splits into 100, 199 and 500.
            var parts = header.substring(6).split("[-/]");
            long actualEnd = Long.parseLong(parts[1]), total = Long.parseLong(parts[2]);
            if (actualEnd < position || actualEnd > end || total <= actualEnd
                    || length >= 0 && total != length)
                throw new IOException("Die Dateigröße hat sich während der Analyse verändert.");
            var next = new byte[(int) (actualEnd - position + 1)];
            int complete = 0;
            try (var input = connection.getInputStream()) {
                while (complete < next.length) {
                    // Checking before each chunk lets the deadline or cancellation stop a slow
                    // transfer mid-block.
                    check();
                    int read = input.read(next, complete, next.length - complete);
                    if (read <= 0) throw new EOFException("Unvollständiger Dateiausschnitt.");
                    complete += read;
                    bytes += read;
                }
            }
            length = total;
            at = position;
            block = next;
        } catch (IOException e) {
            failure = e;
            throw e;
        } finally { connection.disconnect(); }
    }

    /**
     * Comparing offset with length minus count avoids overflow. Returns -1 at or past the known
     * end, otherwise at most the rest of the cached block, so reads can be short; the initial at
     * of -1 with an empty block forces the first fetch.
     */
    @Override public synchronized int readAt(long position, byte[] destination, int offset, int count)
            throws IOException {
        check();
        if (position < 0 || offset < 0 || count < 0 || offset > destination.length - count)
            throw new IOException("Ungültiger Lesezugriff.");
        if (count == 0) return 0;
        if (length >= 0 && position >= length) return -1;
        if (position < at || position >= at + block.length) fetch(position);
        int n = (int) Math.min(count, at + block.length - position);
        System.arraycopy(block, (int) (position - at), destination, offset, n);
        return n;
    }

    /**
     * Returns the byte as 0 to 255 and throws at end of data.
     */
    int byteAt(long index) throws IOException {
        var one = new byte[1];
        if (readAt(index, one, 0, 1) != 1) throw new EOFException();
        return one[0] & 0xff;
    }

    /**
     * The size comes from the Content-Range total, so an unknown size costs one fetch at position
     * 0.
     */
    @Override public synchronized long getSize() throws IOException {
        if (length < 0) fetch(0);
        return length;
    }

    /**
     * Marks the source closed so every later check fails, and zeroes the cached bytes before
     * dropping them.
     */
    @Override public synchronized void close() {
        closed = true;
        Arrays.fill(block, (byte) 0);
        block = new byte[0];
    }
}
