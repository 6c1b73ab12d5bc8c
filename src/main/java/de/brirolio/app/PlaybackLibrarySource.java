/*
 * Opens a library source whose reads give way to playback, by wrapping a reopenable
 * MovieRelocation.Source in a PlaybackReadSource. The first opened source fixes root, location and
 * binding, and every later reopen must report the same three values. One source is opened right
 * away so that the identity is known and errors show up early. The returned Source forwards
 * directory listings and readable lookups through reads.read, so each call can wait for playback
 * and reopen the source.
 */
package de.brirolio.app;

import java.io.IOException;

final class PlaybackLibrarySource {
    static MovieRelocation.Source open(PlaybackPriority priority, PlaybackReadSource.Open<MovieRelocation.Source> open, PlaybackPriority.Check valid) throws Exception {
        // Holds root, location and binding; the open lambda writes it and the returned Source
        // reads it.
        var identity = new String[3];
        var reads = new PlaybackReadSource<MovieRelocation.Source>(priority, () -> {
            valid.run(); var source = open.open();
            try {
                // The first opened source fixes the identity; reopened ones must match it.
                if (identity[0] == null) { identity[0] = source.root(); identity[1] = source.location(); identity[2] = source.binding(); }
                else if (!identity[0].equals(source.root()) || !identity[1].equals(source.location()) || !identity[2].equals(source.binding())) throw new IOException("Die Medienquelle wurde geändert. Bitte die Bibliothek erneut prüfen.");
                return source;
            } catch (Exception e) { source.close(); throw e; }
        });
        // A read with a callback that does nothing forces the first open; on failure the read
        // source and its listener are closed.
        try { reads.read(source -> true, valid); } catch (Exception e) { reads.close(); throw e; }
        return new MovieRelocation.Source() {
            public String root() { return identity[0]; }
            public String location() { return identity[1]; }
            public String binding() { return identity[2]; }
            public RelocationFiles.Directory directory() { return name -> reads.read(source -> source.directory().list(name), valid); }
            public RelocationFiles.Entry readable(String name) throws Exception { return reads.read(source -> source.readable(name), valid); }
            public void close() { reads.close(); }
        };
    }
}
