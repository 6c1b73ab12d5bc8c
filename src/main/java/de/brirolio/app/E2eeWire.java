/*
 * Sends JSON requests to the E2EE endpoints below BASE and turns each reply into either a
 * validated JSONObject or an IOException. request checks the path, method, epoch and optional
 * authorization before opening a connection, caps the sizes of the request and the reply, and maps
 * failures to Rejected, Unavailable or a neutral error. status sends the single GET path through
 * request and then hands the reply to the static status and head parsers, which reject any
 * unexpected key, value format or limit. Connections supplies each connection, so a caller can
 * pass its own opener instead of ApiClient.
 */
package de.brirolio.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** HTTP transport for the E2EE endpoints; response bodies are validated before use. */
final class E2eeWire {
  /**
   * Opens a connection for a full path, an HTTP method and a token; request passes the epoch as
   * the token, or an empty string when none is given.
   */
  @FunctionalInterface
  interface Connections { HttpURLConnection open(String path, String method, String token) throws IOException; }

  record Head(String epoch, String revision, String hash, String manifestId) {}

  /**
   * Parsed /status reply; origin and household are the caller's expected values, which the parser
   * has already found equal to the reply.
   */
  record Status(String origin, String household, String device, String mode, Head current,
      boolean rekeyRequired, boolean migrationAvailable, String migrationId, String rotationId,
      String schemaFingerprint) {}

  /**
   * The server rejected the request; the message is chosen from the error code only,
   * so free-form server text is never shown.
   */
  static final class Rejected extends IOException {
    final String code;
    /**
     * Both the code and the HTTP status are kept so callers can branch on them; the user-facing
     * text depends on the code alone.
     */
    Rejected(String code, int status) { super(message(code)); this.code=code; httpStatus=status; }
    final int httpStatus;
    /**
     * Codes not listed, including the fallback "request_rejected" from request, get the generic
     * message.
     */
    private static String message(String code) {
      return switch (code) {
        case "unauthorized", "forbidden" -> "Die Gerätefreigabe konnte nicht bestätigt werden.";
        case "sync_authorization_required", "sync_authorization_invalid", "rekey_required" ->
          "Die Freigabe dieses Geräts muss aktualisiert werden.";
        case "legacy_frozen" -> "Die Bibliothek wird gerade umgestellt.";
        case "head_conflict", "operation_conflict" ->
          "Die Bibliothek wurde inzwischen geändert. Deine Änderung bleibt erhalten.";
        case "client_update_required" -> "Update erforderlich. Bitte aktualisiere Brirolio, um deine Bibliothek zu öffnen.";
        case "history_pruned" -> "Der ältere Verlauf wurde bereinigt. Bitte dieses Gerät mit dem aktuellen Wiederherstellungscode verbinden.";
        default -> "Der Bibliotheksabgleich konnte nicht abgeschlossen werden.";
      };
    }
  }

  /** The connection failed on the socket level or the host could not be resolved. */
  static final class Unavailable extends IOException {
    Unavailable() { super("Brirolio ist momentan nicht erreichbar."); }
  }

  static final String BASE="/api/e2ee/v1";
  /**
   * Every path except /status must be listed here, and only these are sent as POST with a non-null
   * body.
   */
  private static final Set<String> POST=Set.of("/blobs/put","/blobs/get","/blobs/get-batch",
      "/commits/read","/commits/read-batch","/commits/commit","/operations/status",
      "/migration/begin","/migration/export","/migration/verify","/migration/activate",
      "/keys/rotation/begin","/keys/rotation/commit");
  /**
   * Only these paths may carry an X-E2EE-Authorization header.
   */
  private static final Set<String> SYNC=Set.of("/blobs/put","/commits/commit","/keys/rotation/begin",
      "/keys/rotation/commit");
  /**
   * The accepted values of the status reply's mode field; any other value fails parsing.
   */
  private static final Set<String> MODES=Set.of("legacy","legacy_frozen","cipher_verified",
      "e2ee_active_legacy_retained","cleanup_pending","e2ee_active_clean");
  /**
   * Writes on these paths get the X-CK-Image-Policy header.
   */
  private static final Set<String> IMAGE_POLICY_WRITES=Set.of("/blobs/put","/commits/commit",
      "/migration/begin","/migration/verify","/migration/activate","/keys/rotation/begin","/keys/rotation/commit");
  private final Connections connections;
  final E2eeReadBatch.Capabilities readBatches=new E2eeReadBatch.Capabilities();
  E2eeWire(Connections connections){this.connections=connections;}
  E2eeWire(ApiClient client){this(client::connect);}

  JSONObject request(String path, JSONObject body, String epoch, String authorization) throws IOException {
    boolean get=path.equals("/status");
    // /status must come without a body; any other path must be in POST and have one, so
    // "/blobs/put" with a null body fails here before any connection is opened.
    if(get ? body!=null : !POST.contains(path) || body==null) throw E2eeJson.invalid();
    // Epochs starting with "ck-local-" are refused and never sent.
    if(epoch!=null && epoch.startsWith("ck-local-")) throw E2eeJson.invalid();
    if(authorization!=null) {
      if(!SYNC.contains(path)) throw E2eeJson.invalid();
      // The authorization value must pass E2eeCrypto.decode with the given lengths; the decoded
      // bytes are zeroed at once and only the original string is sent.
      try{java.util.Arrays.fill(E2eeCrypto.decode(authorization, 32, 32),(byte)0);}
      catch(E2eeCrypto.Failure error){throw E2eeJson.invalid();}
    }
    var connection=(java.net.HttpURLConnection) null;
    byte[] bytes=body==null?null:E2eeJson.canonical(body).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    // Blob uploads may be up to 3 MiB (3145728 bytes), everything else up to 1 MiB (1048576), the
    // same figures that status demands as upload_bytes and commit_bytes.
    int maximum=path.equals("/blobs/put")?3*1024*1024:1024*1024;
    if(bytes!=null && bytes.length>maximum) throw E2eeJson.invalid();
    try {
      connection=connections.open(BASE+path, get?"GET":"POST", epoch==null?"":epoch);
      // Registered so cancellation can reach the open connection; the finally block undoes this
      // before disconnecting.
      E2eeCancellation.opened(connection);
      // Redirects are not followed, so a 3xx reply is handled as a non-200 status below.
      connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Cache-Control","no-store");
      if(IMAGE_POLICY_WRITES.contains(path)) connection.setRequestProperty("X-CK-Image-Policy","central-images-1");
      if(authorization!=null) connection.setRequestProperty("X-E2EE-Authorization", authorization);
      if(bytes!=null){connection.setDoOutput(true); connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
        try(var output=connection.getOutputStream()){output.write(bytes);}}
      int status=connection.getResponseCode(); JSONObject response;
      // Error replies are read as well, capped at 3 MiB, since the code field is needed for the
      // message.
      try(var input=ApiClient.body(connection)){response=E2eeJson.object(ApiClient.readBytes(input,3*1024*1024),3*1024*1024);}
      // Success needs both HTTP 200 and an ok field that is exactly Boolean true.
      if(status==200 && Boolean.TRUE.equals(response.opt("ok"))) return response;
      // Only a short lowercase code is trusted; for example "Head-Conflict" fails the pattern and
      // becomes "request_rejected".
      String code=response.opt("code") instanceof String candidate && candidate.matches("[a-z_]{1,64}")
          ? candidate : "request_rejected";
      // For the two batch reads, an "unavailable" reply must have exactly ok, code, error and
      // retryable, with ok and retryable false and error a string; any other shape fails as
      // invalid instead of becoming Rejected.
      if(status==503 && code.equals("feature_unavailable")
          && Set.of("/commits/read-batch","/blobs/get-batch").contains(path)) {
        E2eeLibraryData.exact(response, Set.of("ok","code","error","retryable"));
        if(!Boolean.FALSE.equals(response.opt("ok")) || !(response.opt("error") instanceof String)
            || !Boolean.FALSE.equals(response.opt("retryable"))) throw E2eeJson.invalid();
      }
      throw new Rejected(code, status);
    } catch(Rejected rejected) { throw rejected; }
    catch(java.net.SocketException | java.net.SocketTimeoutException | java.net.UnknownHostException ignored) {
      throw new Unavailable(); }
    // Any other I/O failure is reported as a neutral invalid-response error.
    catch(IOException ignored) { throw new IOException("Brirolio hat keine gültige Antwort gesendet."); }
    finally { if(connection!=null){E2eeCancellation.closed(connection);connection.disconnect();} if(bytes!=null) java.util.Arrays.fill(bytes,(byte)0); }
  }

  Status status(String expectedOrigin, String expectedHousehold) throws IOException {
    return status(request("/status", null, null, null), expectedOrigin, expectedHousehold);
  }
  /**
   * Accepts the reply only when its key set is exactly the listed one, ok is true, protocol is
   * "ck-e2ee-1" and origin and household match the expected values; JSON type errors and
   * IllegalArgumentException are reported as an invalid reply.
   */
  static Status status(JSONObject response, String expectedOrigin, String expectedHousehold)
      throws IOException {
    try {
      E2eeLibraryData.exact(response, Set.of("ok","protocol","origin","household_id","device_id",
          "mode","current","rekey_required","migration_id","rotation_id","migration_available",
          "schema_fingerprint","limits"));
      if(!Boolean.TRUE.equals(response.opt("ok")) || !"ck-e2ee-1".equals(E2eeJson.string(response,"protocol"))
          || !expectedOrigin.equals(E2eeJson.string(response,"origin"))
          || !expectedHousehold.equals(E2eeJson.string(response,"household_id")))
        throw E2eeJson.invalid();
      String device=id(response,"device_id"), mode=E2eeJson.string(response,"mode"),
          fingerprint=E2eeJson.string(response,"schema_fingerprint");
      if(!MODES.contains(mode) || !fingerprint.matches("[0-9a-f]{64}")) throw E2eeJson.invalid();
      Head current=head(response.getJSONObject("current"));
      // The Binding is discarded; it is built only so its constructor runs on these values, and an
      // IllegalArgumentException from it is caught below.
      new E2eeKeyStore.Binding(expectedOrigin, expectedHousehold, current.epoch());
      if(!(response.opt("rekey_required") instanceof Boolean rekey)
          || !(response.opt("migration_available") instanceof Boolean available))
        throw E2eeJson.invalid();
      // A JSON null means no migration or rotation; any other value must be a 32-digit lowercase
      // hex id.
      String migration=response.isNull("migration_id")?null:id(response,"migration_id");
      String rotation=response.isNull("rotation_id")?null:id(response,"rotation_id");
      var limits=response.getJSONObject("limits");
      E2eeLibraryData.exact(limits, Set.of("plaintext_bytes","upload_bytes","commit_bytes",
          "export_page_bytes"));
      // Each limit must be an Integer equal to the value the client uses: 2097152, 3145728,
      // 1048576 and 524288 bytes; a missing, larger or non-integer value fails.
      for(var expected: Map.of("plaintext_bytes",2*1024*1024,"upload_bytes",3*1024*1024,
          "commit_bytes",1024*1024,"export_page_bytes",512*1024).entrySet())
        if(!(limits.opt(expected.getKey()) instanceof Integer value)
            || value.intValue() != expected.getValue().intValue()) throw E2eeJson.invalid();
      return new Status(expectedOrigin, expectedHousehold, device, mode, current, rekey, available,
          migration, rotation, fingerprint);
    } catch(org.json.JSONException | IllegalArgumentException error) { throw E2eeJson.invalid(); }
  }
  /**
   * The head must have exactly these four keys, counter-formatted epoch and revision, and a
   * 64-digit lowercase hex hash.
   */
  static Head head(JSONObject value) throws IOException {
    E2eeLibraryData.exact(value, Set.of("epoch","revision","head","manifest_object_id"));
    String epoch=E2eeJson.string(value,"epoch"), revision=E2eeJson.string(value,"revision"),
        head=E2eeJson.string(value,"head");
    if(!E2eeLibraryData.counter(epoch,false) || !E2eeLibraryData.counter(revision,true)
        || !head.matches("[0-9a-f]{64}")) throw E2eeJson.invalid();
    String manifest=value.isNull("manifest_object_id")?null:id(value,"manifest_object_id");
    // Revision "0" goes with a null manifest and an all-zero hash, and any other revision needs a
    // manifest; for example revision "5" with a null manifest is rejected.
    if((revision.equals("0") != (manifest==null)) || (manifest==null && !head.equals("0".repeat(64))))
      throw E2eeJson.invalid();
    return new Head(epoch,revision,head,manifest);
  }
  /**
   * Reads a string field and requires exactly 32 lowercase hex digits.
   */
  private static String id(JSONObject object,String key) throws IOException {
    String value=E2eeJson.string(object,key); if(!value.matches("[0-9a-f]{32}")) throw E2eeJson.invalid();
    return value;
  }
}
