/*
 * Forces a directory's own entries to stable storage with fsync, first confirming through fstat
 * that the path is a directory, and reports every errno failure as an IOException.
 */
package de.brirolio.app;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

final class E2eeDurability {
  /** Flushes the directory entry itself so renames inside it survive a crash. */
  static void directory(File directory) throws IOException {
    FileDescriptor descriptor = null;
    try {
      descriptor = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
      if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode))
        throw new IOException("Die Bibliotheksablage ist kein Verzeichnis.");
      Os.fsync(descriptor);
    } catch (ErrnoException e) {
      throw new IOException("Die Bibliotheksablage konnte nicht dauerhaft bestätigt werden.", e);
    } finally {
      if (descriptor != null) {
        try {
          // A close failure is thrown from finally and replaces any exception raised earlier.
          Os.close(descriptor);
        } catch (ErrnoException failure) {
          throw new IOException("Die Bibliotheksablage konnte nicht abgeschlossen werden.", failure);
        }
      }
    }
  }
}
