/*
 * Routes app requests through a per-household native session and checks that the household
 * identity stays the same across each operation. Each entry point reads the identity supplier; a
 * session is opened from the factory for that identity and replaced when the identity differs.
 * Synchronized methods do their work under the router lock, while outside() takes a lease, runs
 * the action unlocked, then re-checks identity and session under the lock. changedHousehold and
 * close invalidate pending reads first, then close and drop the session.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Native-only route and logical-household authority. */
final class E2eeRouter implements AutoCloseable {
  interface Session extends AutoCloseable {
    JSONObject route(String path, String method, JSONObject body, String clientId) throws Exception;

    default void invalidateReads() {
    }

    default E2eeSummaryReads.Change summaryProfileChange() {
      return E2eeSummaryReads.unchanged();
    }

    void clearProfiles();

    boolean legacyOnline() throws Exception;

    @Override
    void close();
  }

  interface Factory {
    Session open(Identity identity) throws Exception;
  }

  interface NativeAction<T> {
    T run(Session session) throws Exception;
  }

  /**
   * Record equality compares all five fields, so a new generation alone counts as a different
   * identity and forces a new session.
   */
  record Identity(String origin, String household, String deviceFingerprint, long generation, boolean changing) {
  }

  record Lease(Identity identity, Session session) {
  }

  private final Supplier<Identity> identity;
  private final Factory factory;
  private Identity owner;
  private volatile Session session;
  /**
   * Only close() sets this, and once it is true current() always throws.
   */
  private boolean closed;

  E2eeRouter(Supplier<Identity> identity, Factory factory) {
    this.identity = identity;
    this.factory = factory;
  }

  /**
   * route() refuses these paths and direct() lets them through unchecked; for example, an image
   * path needs exactly 64 lowercase hex digits, so uppercase hex does not match.
   */
  static boolean transport(String path) {
    return path != null && (path.matches(
        "/api/e2ee/v1/(?:status|blobs/(?:put|get|get-batch)|commits/(?:read|read-batch|commit)|operations/status|migration/(?:begin|export|verify|activate)|keys/rotation/(?:begin|commit))")
      || path.matches("/api/catalog/v1/(?:resolve|components|search|image|image/source|images/resolve-legacy|images/refresh|images/demand|images/[0-9a-f]{64})")
      || path.matches("/api/profile-images/v1/(?:put|[0-9a-f]{32})"));
  }

  static void bridge(String path) throws IOException {
    String route = E2eeFacade.parse(path).route();
    // The check uses the route parsed by E2eeFacade.parse rather than the raw path.
    if (route.startsWith("/api/e2ee/") || route.startsWith("/api/catalog/")
      || route.startsWith("/api/device/") || route.startsWith("/api/profile-images/")) {
      throw new IOException("Interner Gerätezugriff.");
    }
  }

  private Identity current() throws IOException {
    if (closed) throw changed();
    Identity value = identity.get();
    // A null identity, a pending change, or an empty household or fingerprint all count as a
    // changed household.
    if (value == null || value.changing() || value.household() == null || value.household().isEmpty()
      || value.deviceFingerprint() == null || value.deviceFingerprint().isEmpty()) {
      throw changed();
    }
    // The Binding is built and discarded, so only what its constructor checks or throws on origin
    // and household matters here.
    new E2eeKeyStore.Binding(value.origin(), value.household(), "1");
    return value;
  }

  private Session session(Identity value) throws Exception {
    if (!Objects.equals(owner, value)) {
      if (session != null) session.close();
      // Fields are cleared before opening, so a failed open leaves no stale session or owner.
      session = null;
      owner = null;
      Session opened = factory.open(value);
      try {
        // The identity is read again after open; if it moved meanwhile, the new session is closed
        // and the error rethrown.
        if (!value.equals(current())) throw changed();
      } catch (Exception e) {
        opened.close();
        throw e;
      }
      session = opened;
      owner = value;
    }
    return session;
  }

  JSONObject route(String path, String method, JSONObject body, String clientId) throws Exception {
    if ("/api/activate".equals(path) && "POST".equals(method)) return null;
    // The parse result is unused; it runs only so that parse can throw on the path.
    E2eeFacade.parse(path);
    if (transport(path)) throw new IOException("Interner Gerätezugriff.");
    return outside(session -> session.route(path, method, body, clientId));
  }

  void direct(String path, String method, String clientId) throws Exception {
    // Client ids with this prefix belong to private sessions and are rejected before any other
    // check.
    if (clientId != null && clientId.startsWith("ck-local-")) {
      throw new IOException("Private Sitzung darf nicht an den Server gesendet werden.");
    }
    if (transport(path) || "/api/activate".equals(path) && "POST".equals(method)) return;
    synchronized (this) {
      if (path == null || !path.startsWith("/api/") && !path.matches("/media/(?:images|profiles)/[A-Za-z0-9_.%-]+")) {
        throw E2eeJson.invalid();
      }
      Identity value = current();
      // The session must report legacyOnline and the identity must not change during that call.
      if (!session(value).legacyOnline() || !value.equals(current())) {
        throw new IOException("Die privaten Daten werden auf diesem Gerät geöffnet.");
      }
    }
  }

  synchronized void profileState(Runnable change) {
    E2eeSummaryReads.Change reads = session == null ? E2eeSummaryReads.unchanged() : session.summaryProfileChange();
    // try-with-resources closes the change after the Runnable, even when it throws.
    try (reads) {
      change.run();
    }
  }

  void clearProfiles() {
    // Reads are invalidated on a snapshot of the volatile field without waiting for the router
    // lock.
    Session invalidating = session;
    if (invalidating != null) invalidating.invalidateReads();
    synchronized (this) {
      if (session != null) session.clearProfiles();
    }
  }

  synchronized <T> T nativeAction(NativeAction<T> action) throws Exception {
    Identity value = current();
    // The whole action runs under the lock, so the session cannot be replaced meanwhile; the later
    // check catches supplier changes.
    T result = action.run(session(value));
    if (!value.equals(current())) throw changed();
    return result;
  }

  <T> T outside(NativeAction<T> action) throws Exception {
    // Run the action without holding the router lock. Lease equality proves
    // that the identity and session were not replaced between the start and
    // the finish of the action.
    Lease lease = lease();
    T result = action.run(lease.session());
    // The unlocked result is returned only if leased() confirms the same identity and session.
    return leased(lease, leased -> result);
  }

  synchronized Lease lease() throws Exception {
    Identity value = current();
    return new Lease(value, session(value));
  }

  synchronized <T> T leased(Lease lease, NativeAction<T> action) throws Exception {
    // Owner is checked as well, since a lease is only valid while its identity still owns the
    // session.
    if (!lease.identity().equals(current()) || !lease.identity().equals(owner) || lease.session() != session) {
      throw changed();
    }
    T result = action.run(session);
    if (!lease.identity().equals(current()) || lease.session() != session) {
      throw changed();
    }
    return result;
  }

  /** Invalidates pending reads, then closes and forgets the current session. */
  void changedHousehold() {
    Session invalidating = this.session;
    if (invalidating != null) invalidating.invalidateReads();
    synchronized (this) {
      if (session != null) session.close();
      session = null;
      owner = null;
    }
  }

  @Override
  public void close() {
    Session closing = session;
    if (closing != null) closing.invalidateReads();
    synchronized (this) {
      // changedHousehold re-enters the lock it already holds, because Java monitors are reentrant.
      changedHousehold();
      closed = true;
    }
  }

  private static IOException changed() {
    return new IOException("Bitte den Haushalt erneut öffnen.");
  }

}
