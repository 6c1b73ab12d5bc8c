/*
 * Records the directory listings made through sources opened during a playback priority revision,
 * and later checks them against fresh listings. open wraps a source from PlaybackLibrarySource and
 * registers a Proof holding the revision at open time. Each listing made through the wrapper is
 * stored in that Proof, sorted by name. check waits for the priority to go idle, then reopens a
 * source for each proof whose revision differs from the active one and compares every stored
 * listing, throwing on any difference. A Paused exception restarts the whole pass.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlaybackInventoryEvidence {
  private final PlaybackPriority priority;
  private final List<Proof> proofs = new ArrayList<>();

  PlaybackInventoryEvidence(PlaybackPriority priority) {
    this.priority = priority;
  }

  MovieRelocation.Source open(
      PlaybackReadSource.Open<MovieRelocation.Source> factory,
      PlaybackPriority.Check valid
  ) throws Exception {
    // The revision is read before the source is opened, and the proof is tied to that value.
    var revision = priority.revision();
    var source = PlaybackLibrarySource.open(priority, factory, valid);
    var proof = new Proof(factory, valid, source, revision);
    proofs.add(proof);
    return new MovieRelocation.Source() {
      @Override public String root() { return source.root(); }
      @Override public String location() { return source.location(); }
      @Override public String binding() { return source.binding(); }

      @Override public RelocationFiles.Directory directory() {
        return path -> {
          var listed = source.directory().list(path);
          // A later listing of the same path replaces the earlier one. Sorting means the order the
          // source returned does not affect the comparison.
          proof.directories.put(path, ordered(listed));
          return listed;
        };
      }

      @Override public RelocationFiles.Entry readable(String path) throws Exception {
        return source.readable(path);
      }

      @Override public void close() throws Exception { source.close(); }
    };
  }

  private static List<RelocationFiles.Entry> ordered(List<RelocationFiles.Entry> entries)
      throws IOException {
    // A null listing is treated as incomplete and fails both recording and checking.
    if (entries == null) throw new IOException("Ordnerliste unvollständig.");
    return entries.stream().sorted(Comparator.comparing(RelocationFiles.Entry::name)).toList();
  }

  void check(PlaybackPriority.Check valid) throws IOException {
    while (true) {
      priority.awaitIdle(valid);
      long activeRevision = priority.revision();
      try {
        for (var proof : proofs) {
          valid.run();
          proof.valid.run();
          // A proof already confirmed at the active revision is skipped. A proof with no listings
          // just moves to the active revision.
          if (proof.revision == activeRevision) continue;
          if (!proof.directories.isEmpty()) {
            try (MovieRelocation.Source fresh = PlaybackLibrarySource.open(
                    priority, proof::fresh, valid)) {
              for (var entry : proof.directories.entrySet()) {
                priority.requireIdle(activeRevision);
                valid.run();
                proof.valid.run();
                var listed = ordered(fresh.directory().list(entry.getKey()));
                if (!entry.getValue().equals(listed)) {
                  throw new IOException(
                      "Der Dateibestand hat sich während der Wiedergabe geändert. "
                      + "Bitte die Prüfung erneut starten.");
                }
              }
            }
          }
          priority.requireIdle(activeRevision);
          // The proof's revision advances only after every one of its listings matched a fresh
          // one.
          proof.revision = activeRevision;
        }
        priority.requireIdle(activeRevision);
        valid.run();
        return;
      } catch (PlaybackPriority.Paused ignored) {
        continue;
      } catch (IOException error) {
        throw error;
      } catch (Exception error) {
        throw new IOException(
            "Die Medienquelle konnte nach der Wiedergabe nicht vollständig "
            + "bestätigt werden.", error);
      }
    }
  }

  /**
   * Holds the source's root, location and binding as read at open, so a later reopen can be
   * compared against them.
   */
  private static final class Proof {
    final PlaybackReadSource.Open<MovieRelocation.Source> factory;
    final PlaybackPriority.Check valid;
    final String root;
    final String location;
    final String binding;
    final Map<String, List<RelocationFiles.Entry>> directories = new LinkedHashMap<>();
    long revision;

    Proof(
        PlaybackReadSource.Open<MovieRelocation.Source> factory,
        PlaybackPriority.Check valid,
        MovieRelocation.Source source,
        long revision
    ) {
      this.factory = factory;
      this.valid = valid;
      root = source.root();
      location = source.location();
      binding = source.binding();
      this.revision = revision;
    }

    /**
     * Opens a new source through the same factory. If its root, location or binding differs from
     * the ones recorded, that source is closed and an IOException is thrown instead.
     */
    MovieRelocation.Source fresh() throws Exception {
      valid.run();
      var source = factory.open();
      if (!root.equals(source.root()) || !location.equals(source.location())
          || !binding.equals(source.binding())) {
        source.close();
        throw new IOException(
            "Die Medienquelle wurde geändert. Bitte die Prüfung erneut starten.");
      }
      return source;
    }
  }
}
