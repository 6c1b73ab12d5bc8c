/*
 * Resolves an HTTP Range header against a known size into an inclusive start and end; partial
 * tells whether a range was requested.
 */
package de.brirolio.app;

final class ByteRange {
  final long start;
  final long end;
  final boolean partial;

  ByteRange(long start, long end, boolean partial) {
    this.start = start;
    this.end = end;
    this.partial = partial;
  }

  long length() {
    // The end is inclusive, so 0..99 has length 100; the floor keeps the empty range 0..-1 at
    // zero.
    return Math.max(0, end - start + 1);
  }

  static ByteRange parse(String header, long size) {
    if (size < 0) {
      throw new IllegalArgumentException("Unknown length");
    }
    if (header == null || header.isEmpty()) {
      return new ByteRange(0, size - 1, false);
    }
    if (!header.startsWith("bytes=") || header.contains(",") || size == 0) {
      throw new IllegalArgumentException("Invalid range");
    }
    String[] parts = header.substring(6).split("-", -1);
    if (parts.length != 2) {
      throw new IllegalArgumentException("Invalid range");
    }
    long start;
    long end;
    if (parts[0].isEmpty()) {
      long suffix = Long.parseLong(parts[1]);
      if (suffix <= 0) {
        throw new IllegalArgumentException("Invalid suffix");
      }
      // For size 1000, bytes=-200 gives 800..999; a larger suffix starts at 0.
      start = Math.max(0, size - suffix);
      end = size - 1;
    } else {
      start = Long.parseLong(parts[0]);
      // An end past the resource is clamped: bytes=900-5000 on size 1000 gives 900..999.
      end = parts[1].isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(parts[1]));
    }
    if (start < 0 || start >= size || end < start) {
      throw new IllegalArgumentException("Unsatisfiable range");
    }
    return new ByteRange(start, end, true);
  }
}
