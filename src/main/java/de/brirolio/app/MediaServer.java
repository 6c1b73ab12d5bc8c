/*
 * Serves registered SMB files over local HTTP on 127.0.0.1. register stores the path, resolved
 * credentials and an optional ReadStatus under a random token and returns its URL; serve resolves
 * the token, opens the file per request, applies any Range header and streams at most 1 MiB per
 * SMB read; revoke drops the token. ReadStatus is shared between server threads and its holder,
 * recording counts, progress and failure, and a PlaybackPriority pause stops further reads.
 */
package de.brirolio.app;

import com.hierynomus.smbj.share.File;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class MediaServer extends NanoHTTPD {
    private record Stream(SmbPath path, JSONObject credentials, ReadStatus status) {}
    // Read progress and failure state of a registered stream.
    static final class ReadStatus {
        final AtomicLong bytesRead = new AtomicLong();
        final AtomicInteger requests = new AtomicInteger();
        final AtomicInteger ranges = new AtomicInteger();
        final PlaybackPriority priority;
        /**
         * Priority revision captured at creation and passed to requireIdle on every admission.
         */
        final long revision;
        /**
         * Offset just past the last delivered byte, written by serving threads.
         */
        volatile long deliveredEnd;
        volatile long length;
        /**
         * Set by read errors other than pauses; check reports it to the holder.
         */
        volatile boolean failed;
        volatile boolean preempted;

        ReadStatus() { this((PlaybackPriority) null); }

        ReadStatus(PlaybackPriority priority) {
            this.priority = priority;
            this.revision = priority == null ? 0 : priority.revision();
        }

        void admit() throws PlaybackPriority.Paused {
            // Once paused, every further read is refused.
            try {
                if (preempted) throw new PlaybackPriority.Paused();
                // With a null priority only the preempted flag can refuse a read.
                if (priority != null) priority.requireIdle(revision);
            } catch (PlaybackPriority.Paused error) {
                preempted = true;
                throw error;
            }
        }

        /**
         * Turns a failure recorded by any serving thread into an IOException for the status
         * holder.
         */
        void check() throws IOException {
            if (failed) throw new IOException("Die Datei konnte während der Analyse nicht " +
                "zuverlässig vom NAS gelesen werden. Bitte Verbindung und Leserechte prüfen.");
        }
    }
    private final SmbAccess smb;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    MediaServer(SmbAccess smb) throws IOException {
        // Port 0 lets the system choose a free port, which register reads back for its URLs.
        super("127.0.0.1", 0);
        this.smb = smb;
        // Starts with a 30000 ms socket read timeout on a daemon thread.
        start(30_000, true);
    }

    String register(SmbPath path, String credentials) {
        return register(path, credentials, null);
    }

    String register(SmbPath path, String credentials, ReadStatus status) {
        // The token is the only key to a stream, so unknown or revoked tokens get 404.
        String token = UUID.randomUUID().toString();
        streams.put(token, new Stream(path, smb.credentials(path, credentials), status));
        return "http://127.0.0.1:" + getListeningPort() + "/" + token + "/video";
    }

    void revoke(String url) {
        // The path /token/video splits into "", the token and video, so index 1 is the token; a
        // malformed URL is ignored.
        try { streams.remove(URI.create(url).getPath().split("/")[1]); } catch (Exception ignored) {}
    }

    @Override public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.GET && session.getMethod() != Method.HEAD) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain",
                "GET/HEAD only");
        }
        String[] parts = session.getUri().split("/");
        // Only URIs with exactly three segments are looked up.
        Stream stream = parts.length == 3 ? streams.get(parts[1]) : null;
        if (stream == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        SmbPath item = stream.path();
        // Counters rise before admission, so refused and failed requests are counted too.
        if (stream.status() != null) {
            stream.status().requests.incrementAndGet();
            if (session.getHeaders().containsKey("range")) stream.status().ranges.incrementAndGet();
        }
        SmbAccess.Handle handle = null;
        File source = null;
        try {
            // A paused stream is refused before any SMB handle is opened.
            if (stream.status() != null) stream.status().admit();
            handle = new SmbAccess.Handle(item, stream.credentials());
            source = handle.file(item.path);
            long length = source.getFileInformation().getStandardInformation().getEndOfFile();
            if (stream.status() != null) stream.status().length = length;
            ByteRange range;
            try {
                range = ByteRange.parse(session.getHeaders().get("range"), length);
            } catch (IllegalArgumentException error) {
                source.close(); handle.close();
                Response rejected = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                    "text/plain", "Invalid range");
                rejected.addHeader("Content-Range", "bytes */" + length);
                return rejected;
            }
            // The anonymous stream takes over both resources and releases them in its close.
            File input = source; SmbAccess.Handle owned = handle;
            InputStream streamed = new InputStream() {
                // position is the absolute file offset; remaining counts down from the range
                // length and ends the stream at 0.
                long position = range.start, remaining = range.length(); boolean closed;
                final byte[] single = new byte[1];
                @Override public int read() throws IOException {
                    int read = read(single, 0, 1);
                    return read < 0 ? -1 : single[0] & 0xff;
                }
                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    if (closed || remaining == 0) return -1;
                    if (length == 0) return 0;
                    try {
                        // Admission is checked before and after each SMB read, so a pause during a
                        // read discards that chunk.
                        if (stream.status() != null) stream.status().admit();
                        // Reads at most 1 MiB and never past the range: a 100-byte range read into
                        // an 8192-byte buffer asks for 100 bytes.
                        int read = input.read(buffer, position, offset,
                            (int) Math.min(Math.min(length, 1024 * 1024), remaining));
                        if (stream.status() != null) stream.status().admit();
                        if (read > 0) {
                            if (stream.status() != null) stream.status().bytesRead.addAndGet(read);
                            position += read;
                            remaining -= read;
                            if (stream.status() != null) stream.status().deliveredEnd = position;
                            return read;
                        }
                        // A read returning no bytes before the range is used up counts as a broken
                        // connection.
                        throw new EOFException("NAS-Verbindung während der Wiedergabe unterbrochen.");
                    } catch (IOException | RuntimeException error) {
                        // Pauses propagate without marking the stream failed.
                        if (stream.status() != null &&
                            !(error instanceof PlaybackPriority.Paused)) stream.status().failed = true;
                        throw new IOException("NAS-Verbindung unterbrochen.", error);
                    }
                }
                @Override public void close() {
                    if (!closed) { closed = true;
                        // The handle is closed even if closing the file throws.
                        try { input.close(); } finally { owned.close(); }
                    }
                }
            };
            // The body length equals the range length, so a fixed Content-Length is sent.
            Response response = newFixedLengthResponse(range.partial ? Response.Status.PARTIAL_CONTENT :
                Response.Status.OK, "application/octet-stream",
                new BufferedInputStream(streamed, 1024 * 1024), range.length());
            // Compression stays off so the body is exactly the requested bytes.
            response.setGzipEncoding(false);
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Cache-Control", "no-store");
            if (range.partial)
                response.addHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + length);
            // HEAD sends no body, so the file and handle are released immediately.
            if (session.getMethod() == Method.HEAD) streamed.close();
            return response;
        } catch (Exception error) {
            // Other failures mark the status failed, close whatever was opened and answer 503; a
            // pause also ends here, but without the failure flag.
            if (stream.status() != null && !(error instanceof PlaybackPriority.Paused)) stream.status().failed = true;
            try { if (source != null) source.close(); } catch (Exception ignored) {}
            if (handle != null) handle.close();
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain",
                "NAS unavailable");
        }
    }
}
