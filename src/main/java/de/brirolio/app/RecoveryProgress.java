/*
 * Reports each recovery phase to an observer and records how long each phase took in
 * StartupTimings. A call to phase() ends the timing of the previous phase before starting the
 * next, and close() records the last one, so the object belongs in try-with-resources.
 */
package de.brirolio.app;

import java.util.Locale;
import java.util.function.Consumer;

final class RecoveryProgress implements AutoCloseable {
  enum Phase { DEVICE("Gerätefreigabe prüfen …"), CODE("Code prüfen …"), ANCHOR("Gesicherten Bibliotheksstand laden und prüfen …"),
    HISTORY("Änderungsverlauf prüfen …"), LIBRARY("Aktuelle Bibliothek laden und prüfen …"), CONFIRM("Freigabe und Bibliotheksstand bestätigen …"),
    STORE("Bibliothek auf diesem Gerät speichern …"), PROFILES("Profile vorbereiten …"); final String label; Phase(String label){this.label=label;} }

  private final Consumer<Phase> observer; private Phase current; private long started;
  RecoveryProgress(Consumer<Phase> observer) { this.observer=observer; }
  /**
   * finish() must run before started is reset, or the previous phase would be timed from the new
   * start.
   */
  void phase(Phase next) { finish(); current=next; started=System.nanoTime(); observer.accept(next); }
  /**
   * Keys look like "recovery-history" for HISTORY; clearing current makes a second finish or close
   * record nothing.
   */
  private void finish() { if(current!=null) StartupTimings.duration("recovery-"+current.name().toLowerCase(Locale.ROOT), System.nanoTime()-started); current=null; }
  @Override public void close() { finish(); }
}
