/*
 * Gates reviewing and resolving sync conflicts behind a profile login that must pass
 * require(token, true). Each operation locks the shared E2eeSync, checks that the instance is
 * still open and refreshes the confirmed state before acting. close clears the profile state,
 * after which every operation throws.
 */
package de.brirolio.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Profile check for reviewing and resolving sync conflicts; unusable once closed. */
final class E2eeConflictResolution implements AutoCloseable {
  private final E2eeSync sync;
  private final E2eeProfiles profiles;
  private boolean closed;

  E2eeConflictResolution(E2eeSync sync, E2eeProfiles.AttemptStore throttle) {
    this.sync = sync;
    // The supplier cannot throw checked exceptions, so an IOException from reading confirmed data
    // is wrapped.
    profiles = new E2eeProfiles(() -> {
      try {
        return sync.confirmed().data();
      } catch (IOException error) {
        throw new IllegalStateException(error);
      }
    }, throttle);
  }

  private void live() throws IOException {
    if (closed) throw new IOException("Bitte die Prüfung erneut öffnen.");
  }

  JSONArray profiles() throws Exception {
    synchronized (sync) {
      live();
      sync.refreshConfirmed();
      return profiles.list();
    }
  }

  String unlock(String id, String pin) throws Exception {
    synchronized (sync) {
      live();
      sync.refreshConfirmed();
      var token = profiles.login(id, pin).getString("token");
      // If the new token fails the check, profiles.clear() runs before the error is rethrown.
      try {
        profiles.require(token, true);
        return token;
      } catch (Exception error) {
        profiles.clear();
        throw error;
      }
    }
  }

  JSONObject review(String token) throws Exception {
    synchronized (sync) {
      live();
      sync.refreshConfirmed();
      profiles.require(token, true);
      return sync.conflictReview();
    }
  }

  void keepConfirmed(String token, String binding) throws Exception {
    synchronized (sync) {
      live();
      sync.refreshConfirmed();
      profiles.require(token, true);
      sync.keepConfirmed(binding);
    }
  }

  @Override
  public void close() {
    // Locking on sync keeps close from interleaving with an operation already running.
    synchronized (sync) {
      profiles.clear();
      closed = true;
    }
  }
}
