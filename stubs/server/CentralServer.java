// Replacement for the app's central server and the outside hosts that it calls, for runs and tests
// on this machine (not app code: the build does not compile it). One JDK-only program, started with
//   java stubs/server/CentralServer.java --state DIR [--code CODE] [--keystore FILE]
//        [--catalog FILE] [--schema FILE] [--release FILE] [--apk FILE]
// from the project folder. It listens with TLS on 127.0.0.1:443 and answers by the Host header:
// www.media-server.example (activation, /api/e2ee/v1, the legacy routes of a new household,
// /api/catalog/v1, /api/profile-images/v1), updates.example and www.app-downloads.example (release
// file and APK), image.tmdb.org, www.youtube.com (oEmbed) and www.youtube-nocookie.com (embed
// page). It keeps one household in DIR, stores the encrypted objects and commits it is sent and
// never decrypts them, and draws the film catalog from stubs/server/catalog.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CentralServer {
  static final String ORIGIN="https://www.app-origin.example";
  static final String FINGERPRINT="1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53";
  static final String ZERO="0".repeat(64), HEX32="[0-9a-f]{32}", HEX64="[0-9a-f]{64}",
      COUNTER="0|[1-9][0-9]{0,15}", SEQUENCE="[1-9][0-9]{0,15}", LANGUAGE="[a-z]{2}-[A-Z]{2}",
      PROVIDER_ID="[1-9][0-9]{0,9}", B64URL="[A-Za-z0-9_-]*", IMAGE_PATH="/[A-Za-z0-9_-]{1,200}\\.(?:jpg|jpeg|png|webp)";
  static final Set<String> ACTIVE=Set.of("e2ee_active_legacy_retained","cleanup_pending","e2ee_active_clean");
  static final Set<String> POLICY=Set.of("/blobs/put","/commits/commit","/migration/begin","/migration/verify",
      "/migration/activate","/keys/rotation/begin","/keys/rotation/commit");
  static final long POSTER_LIFETIME=90L*24*60*60;
  static final int MIB=1024*1024;
  static final SecureRandom RANDOM=new SecureRandom();

  /** A reply other than success: its HTTP status, its code and a German text the page may show. */
  static final class Failure extends Exception {
    final int status; final String code;
    Failure(int status, String code, String message) { super(message); this.status=status; this.code=code; }
  }

  record Reply(int status, String type, byte[] body, Map<String,String> headers) {}

  /** An object as the devices uploaded it, with the hash of its ciphertext and its context. */
  record Stored(Map<String,Object> value, String sha, Map<String,Object> context) {}

  final Path state, release, apk, schemaFile;
  final Map<String,Object> household;
  final Map<String,Map<String,Object>> titles=new LinkedHashMap<>(), people=new LinkedHashMap<>();
  final Map<String,Boolean> imagePaths=new HashMap<>();
  final Map<String,Map<String,Object>> videos=new HashMap<>();
  final String language;

  @SuppressWarnings("unchecked")
  CentralServer(Map<String,String> options) throws Exception {
    state=Path.of(options.get("--state"));
    release=options.containsKey("--release")?Path.of(options.get("--release")):null;
    apk=options.containsKey("--apk")?Path.of(options.get("--apk")):null;
    schemaFile=Path.of(options.get("--schema"));
    for(String folder: List.of("objects","commits","images","profile-images"))
      Files.createDirectories(state.resolve(folder));
    Path saved=state.resolve("household.json");
    if(Files.exists(saved)) household=map(parse(Files.readString(saved)));
    else {
      // A new household: legacy, with nothing set up and the migration to encryption open.
      household=object("id",hex(random(16)),"code",code(),"mode","legacy","epoch","1","revision","0",
          "head",ZERO,"manifest_object_id",null,"auth_hash",null,"migration",null,"rotation",null,
          "devices",new LinkedHashMap<>(),"operations",new LinkedHashMap<>());
    }
    if(options.containsKey("--code")) household.put("code",options.get("--code"));
    save();
    var catalog=map(parse(Files.readString(Path.of(options.get("--catalog")))));
    language=(String) catalog.get("language");
    for(Object each: list(catalog.get("titles"))) {
      var title=map(each); var core=map(title.get("core"));
      titles.put(title.get("media_type")+":"+title.get("id"),title);
      imagePaths.put((String) core.get("poster_path"),false);
      imagePaths.put((String) core.get("backdrop_path"),true);
      for(Object path: list(title.getOrDefault("backdrops",List.of()))) imagePaths.put((String) path,true);
      for(Object season: list(core.getOrDefault("seasons",List.of())))
        if(map(season).get("poster_path") instanceof String path) imagePaths.put(path,false);
      for(Object role: list(title.get("cast"))) {
        var cast=map(role);
        people.computeIfAbsent(String.valueOf(cast.get("id")),id->object("id",cast.get("id"),
            "media_type","person","name",cast.get("name"),"profile_path",cast.get("profile_path"),
            "known_for_department","Acting"));
        if(cast.get("profile_path") instanceof String path) imagePaths.put(path,false);
      }
      for(Object video: list(title.get("videos"))) videos.put((String) map(video).get("key"),title);
    }
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless","true");
    var options=new HashMap<>(Map.of("--keystore","target/stubs/server.p12",
        "--catalog","stubs/server/catalog.json","--schema","src/main/assets/e2ee-private-schema-v1.json"));
    for(int index=0; index+1<args.length; index+=2) options.put(args[index],args[index+1]);
    if(!options.containsKey("--state") || args.length%2!=0) {
      System.err.println("usage: java stubs/server/CentralServer.java --state DIR [--code CODE]"
          +" [--keystore FILE] [--catalog FILE] [--schema FILE] [--release FILE] [--apk FILE]");
      System.exit(2);
    }
    var server=new CentralServer(options);
    char[] password="changeit".toCharArray();
    var keys=KeyStore.getInstance("PKCS12");
    try(InputStream input=Files.newInputStream(Path.of(options.get("--keystore")))){keys.load(input,password);}
    var managers=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys,password);
    var tls=SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(),null,null);
    var https=HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),443),64);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/",server::handle);
    https.start();
    System.out.println("household "+server.household.get("id")+", activation code "+server.household.get("code"));
    System.out.println("listening on https://127.0.0.1:443");
  }

  // One exchange at a time, so the household's state needs no further locking.
  synchronized void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String host=String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$","")
          .toLowerCase(Locale.ROOT);
      String path=exchange.getRequestURI().getRawPath();
      reply=switch(host) {
        case "www.media-server.example" -> central(exchange,path);
        case "updates.example" -> file(exchange,path.equals("/downloads/android/release.json")?release:null);
        case "www.app-downloads.example" -> file(exchange,apk!=null
            && path.equals("/downloads/android/"+apk.getFileName())?apk:null);
        case "image.tmdb.org" -> cdn(path);
        case "www.youtube.com" -> oembed(exchange,path);
        case "www.youtube-nocookie.com" -> embed(path);
        default -> text(404,"Not Found");
      };
    } catch(Failure failure) {
      reply=json(failure.status,object("ok",false,"code",failure.code,"error",failure.getMessage()));
    } catch(Exception error) {
      error.printStackTrace();
      reply=json(500,object("ok",false,"code","internal_error","error","Interner Serverfehler."));
    }
    exchange.getRequestBody().close();
    var headers=exchange.getResponseHeaders();
    headers.set("Content-Type",reply.type());
    headers.set("Cache-Control","no-store");
    reply.headers().forEach(headers::set);
    exchange.sendResponseHeaders(reply.status(),reply.body().length==0?-1:reply.body().length);
    try(OutputStream output=exchange.getResponseBody()){output.write(reply.body());}
  }

  // ---- www.media-server.example

  Reply central(HttpExchange exchange, String path) throws Exception {
    String method=exchange.getRequestMethod();
    if(path.equals("/api/activate") && method.equals("POST")) return activate(exchange);
    if(!path.startsWith("/api/") && !path.startsWith("/media/")) throw notFound();
    var device=device(exchange);
    if(path.startsWith("/api/e2ee/v1/")) return e2ee(exchange,path.substring("/api/e2ee/v1".length()),device);
    if(path.startsWith("/api/catalog/v1/")) return catalog(exchange,path.substring("/api/catalog/v1".length()));
    if(path.startsWith("/api/profile-images/v1/")) return profileImage(exchange,path.substring("/api/profile-images/v1/".length()));
    // A new household has neither profiles nor a library: the app sets it up encrypted, through
    // the migration, so the legacy API answers only what the app asks before that.
    boolean legacy=household.get("mode").equals("legacy");
    String route=method+" "+path;
    if(Set.of("GET /api/setup/status","GET /api/profiles","POST /api/setup").contains(route) && !legacy)
      throw new Failure(409,"legacy_frozen","Die Bibliothek wird verschlüsselt geführt.");
    return switch(route) {
      case "GET /api/setup/status" -> ok("configured",false,"profiles",List.of());
      case "GET /api/profiles" -> ok("profiles",List.of());
      case "POST /api/setup" -> throw new Failure(409,"encrypted_setup_required",
          "Dieser Haushalt wird verschlüsselt eingerichtet.");
      default -> throw notFound();
    };
  }

  Reply activate(HttpExchange exchange) throws Exception {
    var body=body(exchange,64*1024);
    String code=field(body,"code",".{1,200}");
    field(body,"installation_id",".{1,100}");
    if(!code.trim().equalsIgnoreCase((String) household.get("code")))
      throw new Failure(403,"activation_invalid","Der Freischaltcode ist ungültig.");
    // A device that activates again keeps its id; its previous token stops working.
    var previous=known(exchange.getRequestHeaders().getFirst("X-Device-Token"));
    String id=previous!=null && !Boolean.TRUE.equals(previous.get("revoked"))
        ?(String) previous.get("device_id"):hex(random(16));
    if(previous!=null) previous.put("revoked",true);
    String token=Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
    map(household.get("devices")).put(sha256(token.getBytes(StandardCharsets.UTF_8)),object(
        "device_id",id,"installation_id",body.get("installation_id"),"device_name",body.get("device_name"),
        "app_version",body.get("app_version"),"revoked",false));
    save();
    return ok("device_token",token,"household_id",household.get("id"));
  }

  Map<String,Object> known(String token) throws Failure {
    if(token==null) return null;
    Object device=map(household.get("devices")).get(sha256(token.getBytes(StandardCharsets.UTF_8)));
    return device==null?null:map(device);
  }

  Map<String,Object> device(HttpExchange exchange) throws Failure {
    var device=known(exchange.getRequestHeaders().getFirst("X-Device-Token"));
    if(device==null) throw new Failure(401,"unauthorized","Dieses Gerät ist nicht freigeschaltet.");
    if(Boolean.TRUE.equals(device.get("revoked")))
      throw new Failure(403,"device_revoked","Die Freigabe dieses Geräts wurde zurückgezogen.");
    return device;
  }

  // ---- /api/e2ee/v1: stores what the devices send and checks only what is plain: contexts,
  // hashes, dependencies and the head.

  Reply e2ee(HttpExchange exchange, String path, Map<String,Object> device) throws Exception {
    if(path.equals("/status")) {
      if(!exchange.getRequestMethod().equals("GET")) throw notFound();
      return status(device);
    }
    if(!exchange.getRequestMethod().equals("POST")) throw notFound();
    if(POLICY.contains(path) && !"central-images-1".equals(exchange.getRequestHeaders().getFirst("X-CK-Image-Policy")))
      throw new Failure(426,"client_update_required","Bitte aktualisiere Brirolio.");
    var body=body(exchange,path.equals("/blobs/put")?3*MIB:MIB);
    return switch(path) {
      case "/blobs/put" -> put(exchange,body);
      case "/blobs/get" -> {
        var stored=stored(field(body,"object_id",HEX32));
        yield ok("envelope",stored.value().get("envelope"),"dependencies",stored.value().get("dependencies"));
      }
      case "/blobs/get-batch" -> batch(body,"object_ids",HEX32,"objects","remaining_object_ids",id->{
        var stored=stored(id);
        return object("object_id",id,"envelope",stored.value().get("envelope"),"dependencies",stored.value().get("dependencies"));
      });
      case "/commits/read" -> json(200,read(field(body,"revision",SEQUENCE)));
      case "/commits/read-batch" -> batch(body,"revisions",SEQUENCE,"commits","remaining_revisions",revision->{
        var commit=read(revision); commit.remove("ok"); return commit;
      });
      case "/commits/commit" -> commit(exchange,body);
      case "/operations/status" -> {
        var receipt=receipt(field(body,"operation_id",HEX32));
        yield ok("state",receipt==null?"unknown":"committed","receipt",receipt);
      }
      case "/migration/begin" -> begin(body);
      case "/migration/export" -> export(body);
      case "/migration/verify" -> verify(body);
      case "/migration/activate" -> activateMigration(body);
      case "/keys/rotation/begin" -> rotationBegin(exchange,body);
      case "/keys/rotation/commit" -> rotationCommit(exchange,body);
      default -> throw notFound();
    };
  }

  Reply status(Map<String,Object> device) {
    String mode=(String) household.get("mode");
    var migration=(Map<?,?>) household.get("migration");
    var rotation=(Map<?,?>) household.get("rotation");
    return ok("protocol","ck-e2ee-1","origin",ORIGIN,"household_id",household.get("id"),
        "device_id",device.get("device_id"),"mode",mode,"current",head(),"rekey_required",false,
        "migration_id",migration!=null && Set.of("legacy_frozen","cipher_verified").contains(mode)?migration.get("id"):null,
        "rotation_id",rotation==null?null:rotation.get("id"),"migration_available",mode.equals("legacy"),
        "schema_fingerprint",FINGERPRINT,"limits",object("plaintext_bytes",2*MIB,"upload_bytes",3*MIB,
            "commit_bytes",MIB,"export_page_bytes",512*1024));
  }

  Map<String,Object> head() {
    return object("epoch",household.get("epoch"),"revision",household.get("revision"),
        "head",household.get("head"),"manifest_object_id",household.get("manifest_object_id"));
  }

  Reply put(HttpExchange exchange, Map<String,Object> body) throws Exception {
    // While a migration uploads its first objects the server does not know the sync secret yet.
    if(household.get("auth_hash")!=null || !household.get("mode").equals("legacy_frozen")) authorize(exchange);
    var envelope=map(body.get("envelope"));
    var value=object("envelope",envelope,"dependencies",list(body.get("dependencies")));
    var context=context(envelope);
    var rotation=(Map<?,?>) household.get("rotation");
    if(!context.get("epoch").equals(household.get("epoch"))
        && (rotation==null || !context.get("epoch").equals(rotation.get("next_epoch"))))
      throw new Failure(409,"epoch_mismatch","Der Bibliotheksschlüssel passt nicht.");
    var dependencies=list(body.get("dependencies"));
    if(dependencies.size()>1024 || !context.get("purpose").equals("manifest") && !dependencies.isEmpty()) throw invalid();
    for(Object each: dependencies) {
      var dependency=map(each);
      var target=stored(field(dependency,"object_id",HEX32));
      if(!target.sha().equals(field(dependency,"ciphertext_sha256",HEX64))
          || !target.context().get("epoch").equals(context.get("epoch"))
          || Long.parseLong((String) target.context().get("revision"))>Long.parseLong((String) context.get("revision")))
        throw new Failure(409,"dependency_mismatch","Ein verknüpftes Objekt fehlt.");
    }
    String id=(String) context.get("object_id");
    Path file=state.resolve("objects").resolve(id+".json");
    boolean reused=Files.exists(file);
    if(reused && !canonical(parse(Files.readString(file))).equals(canonical(value)))
      throw new Failure(409,"object_conflict","Das Objekt ist bereits anders gespeichert.");
    if(!reused) write(file,json(value));
    return ok("object",object("object_id",id,"ciphertext_sha256",cipherSha(envelope)),"reused",reused);
  }

  /** Checks the plain parts of an envelope and returns its context. */
  Map<String,Object> context(Map<String,Object> envelope) throws Failure {
    var context=map(envelope.get("context"));
    if(!Long.valueOf(1).equals(envelope.get("v")) || !"A256GCM-HKDF-SHA256".equals(envelope.get("alg"))
        || !ORIGIN.equals(context.get("origin")) || !household.get("id").equals(context.get("household_id"))
        || !Set.of("snapshot","manifest","blob","operation").contains(context.get("purpose"))
        || context.size()!=8 || envelope.size()!=6) throw invalid();
    field(context,"epoch",SEQUENCE); field(context,"object_id",HEX32); field(context,"revision",SEQUENCE);
    field(context,"operation_id",HEX32);
    if(field(context,"parent_commit",HEX64).equals(ZERO)!=context.get("revision").equals("1")) throw invalid();
    if(decode(envelope,"salt").length!=32 || decode(envelope,"nonce").length!=12) throw invalid();
    int length=decode(envelope,"ciphertext").length;
    if(length<16 || length>2*MIB+16) throw invalid();
    return context;
  }

  String cipherSha(Map<String,Object> envelope) throws Failure { return sha256(decode(envelope,"ciphertext")); }

  static byte[] decode(Map<String,Object> envelope, String key) throws Failure {
    try { return Base64.getUrlDecoder().decode(field(envelope,key,B64URL)); }
    catch(IllegalArgumentException error) { throw invalid(); }
  }

  Stored stored(String id) throws Exception {
    Path file=state.resolve("objects").resolve(id+".json");
    if(!Files.exists(file)) throw new Failure(404,"object_not_found","Das Objekt ist nicht gespeichert.");
    var value=map(parse(Files.readString(file)));
    var envelope=map(value.get("envelope"));
    return new Stored(value,cipherSha(envelope),map(envelope.get("context")));
  }

  Map<String,Object> read(String revision) throws Exception {
    if(Long.parseLong(revision)>Long.parseLong((String) household.get("revision")))
      throw new Failure(404,"commit_not_found","Diese Version gibt es nicht.");
    var receipt=map(map(parse(Files.readString(state.resolve("commits").resolve(revision+".json")))).get("receipt"));
    return object("ok",true,"receipt",receipt,"manifest",stored((String) receipt.get("manifest_object_id")).value().get("envelope"));
  }

  interface Lookup { Map<String,Object> get(String key) throws Exception; }

  /** Answers a batch read with the longest prefix that fits a 3 MiB reply, and the rest. */
  Reply batch(Map<String,Object> body, String key, String pattern, String found, String remaining, Lookup lookup)
      throws Exception {
    var keys=list(body.get(key));
    if(keys.isEmpty() || keys.size()>32 || new LinkedHashSet<>(keys).size()!=keys.size()) throw invalid();
    long last=0;
    for(Object each: keys) {
      if(!(each instanceof String text) || !text.matches(pattern)) throw invalid();
      if(key.equals("revisions") && Long.parseLong(text)<=last) throw invalid();
      if(key.equals("revisions")) last=Long.parseLong(text);
    }
    var items=new ArrayList<Object>(); int size=256;
    for(Object each: keys) {
      var item=lookup.get((String) each);
      size+=json(item).length()+1;
      // Some room is left for the escapes that a client's own serialization may add.
      if(!items.isEmpty() && size>3*MIB-64*1024) break;
      items.add(item);
    }
    return ok(found,items,remaining,new ArrayList<>(keys.subList(items.size(),keys.size())));
  }

  Reply commit(HttpExchange exchange, Map<String,Object> body) throws Exception {
    authorize(exchange);
    active();
    var earlier=replay(field(body,"operation_id",HEX32),body);
    if(earlier!=null) return ok("receipt",earlier);
    return ok("receipt",advance(body,(String) household.get("epoch"),"commit",true));
  }

  /**
   * Checks the manifest that a commit names against the head (compare-and-swap) and, when apply
   * is set, moves the head to it.
   */
  Map<String,Object> advance(Map<String,Object> commit, String epoch, String kind, boolean apply) throws Exception {
    String operation=field(commit,"operation_id",HEX32), revision=field(commit,"expected_revision",COUNTER),
        expected=field(commit,"expected_head",HEX64);
    var manifest=map(commit.get("manifest"));
    String id=field(manifest,"object_id",HEX32), sha=field(manifest,"ciphertext_sha256",HEX64);
    if(!epoch.equals(field(commit,"epoch",SEQUENCE)) || !revision.equals(household.get("revision"))
        || !expected.equals(household.get("head")))
      throw new Failure(409,"head_conflict","Die Bibliothek wurde inzwischen geändert.");
    var root=stored(id);
    String next=Long.toString(Long.parseLong(revision)+1);
    if(!root.sha().equals(sha) || !root.context().get("purpose").equals("manifest")
        || !root.context().get("epoch").equals(epoch) || !root.context().get("revision").equals(next)
        || !root.context().get("parent_commit").equals(expected) || !root.context().get("operation_id").equals(operation))
      throw new Failure(409,"manifest_mismatch","Der Stand passt nicht zur Änderung.");
    var receipt=object("operation_id",operation,"kind",kind,"state","committed","epoch",epoch,
        "revision",next,"head",sha,"manifest_object_id",id);
    if(apply) {
      write(state.resolve("commits").resolve(next+".json"),json(object("receipt",receipt,"request",commit)));
      household.putAll(Map.of("epoch",epoch,"revision",next,"head",sha,"manifest_object_id",id));
      map(household.get("operations")).put(operation,next);
      // A commit moves the head away from the base of a begun key rotation.
      household.put("rotation",null);
      save();
    }
    return receipt;
  }

  Map<String,Object> receipt(String operation) throws Exception {
    Object revision=map(household.get("operations")).get(operation);
    if(revision==null) return null;
    return map(map(parse(Files.readString(state.resolve("commits").resolve(revision+".json")))).get("receipt"));
  }

  /** The receipt of an operation sent again, or null if it is new; another body is a conflict. */
  Map<String,Object> replay(String operation, Map<String,Object> request) throws Exception {
    Object revision=map(household.get("operations")).get(operation);
    if(revision==null) return null;
    var record=map(parse(Files.readString(state.resolve("commits").resolve(revision+".json"))));
    if(!canonical(record.get("request")).equals(canonical(request)))
      throw new Failure(409,"operation_conflict","Die Änderung wurde schon anders gespeichert.");
    return map(record.get("receipt"));
  }

  void active() throws Failure {
    if(!ACTIVE.contains(household.get("mode")))
      throw new Failure(409,"legacy_frozen","Die Bibliothek wird gerade umgestellt.");
  }

  /** Checks X-E2EE-Authorization against the hash of the sync secret; the secret is not kept. */
  void authorize(HttpExchange exchange) throws Failure {
    String hash=(String) household.get("auth_hash"), header=exchange.getRequestHeaders().getFirst("X-E2EE-Authorization");
    if(hash==null || header==null)
      throw new Failure(401,"sync_authorization_required","Die Freigabe dieses Geräts muss aktualisiert werden.");
    byte[] secret;
    try { secret=header.matches("[A-Za-z0-9_-]{43}")?Base64.getUrlDecoder().decode(header):new byte[0]; }
    catch(IllegalArgumentException error) { secret=new byte[0]; }
    if(secret.length!=32 || !MessageDigest.isEqual(sha256(secret).getBytes(StandardCharsets.US_ASCII),
        hash.getBytes(StandardCharsets.US_ASCII)))
      throw new Failure(403,"sync_authorization_invalid","Die Freigabe dieses Geräts muss aktualisiert werden.");
  }

  Map<String,Object> migration(Map<String,Object> body, String mode) throws Failure {
    var migration=maybe(household.get("migration"));
    if(migration==null || !migration.get("id").equals(field(body,"migration_id",HEX32)) || !household.get("mode").equals(mode))
      throw new Failure(409,"migration_changed","Die Umstellung wurde inzwischen geändert.");
    return migration;
  }

  Reply begin(Map<String,Object> body) throws Exception {
    String operation=field(body,"operation_id",HEX32);
    if(!FINGERPRINT.equals(body.get("schema_fingerprint")) || !"central-images-1".equals(body.get("image_policy")))
      throw new Failure(409,"client_update_required","Bitte aktualisiere Brirolio.");
    var migration=maybe(household.get("migration"));
    boolean again=migration!=null && household.get("mode").equals("legacy_frozen") && migration.get("operation_id").equals(operation);
    if(!again) {
      if(!household.get("mode").equals("legacy") || !household.get("revision").equals("0"))
        throw new Failure(409,"migration_unavailable","Die Umstellung ist nicht möglich.");
      migration=object("id",hex(random(16)),"operation_id",operation,"cursor","0");
      household.put("migration",migration);
      // From here the legacy routes are frozen.
      household.put("mode","legacy_frozen");
      save();
    }
    return ok("migration_id",migration.get("id"),"mode","legacy_frozen","schema_fingerprint",FINGERPRINT,
        "cursor",migration.get("cursor"));
  }

  /**
   * The legacy library of a household that was never set up is empty, so the export is one page:
   * a header, each table of the private schema without rows, and the end line.
   */
  Reply export(Map<String,Object> body) throws Exception {
    var migration=migration(body,"legacy_frozen");
    if(!migration.get("cursor").equals(body.get("cursor"))) throw invalid();
    if(!Files.exists(schemaFile)) throw new Failure(503,"feature_unavailable","Das Bibliotheksschema fehlt.");
    var schema=map(parse(Files.readString(schemaFile)));
    if(!"ck-private-library-1".equals(schema.get("id")) || !FINGERPRINT.equals(schema.get("tables_fingerprint_sha256")))
      throw new Failure(503,"feature_unavailable","Das Bibliotheksschema passt nicht.");
    var lines=new StringBuilder(json(object("type","header","schema","ck-private-library-1",
        "household_id",household.get("id"),"migration_id",migration.get("id"),"schema_fingerprint",FINGERPRINT,
        "image_policy","central-images-1"))).append('\n');
    var rows=new LinkedHashMap<String,Object>();
    for(Object name: list(schema.get("table_order"))) {
      var table=map(map(schema.get("tables")).get(name));
      var columns=new ArrayList<Object>();
      for(Object column: list(table.get("columns"))) columns.add(map(column).get("name"));
      lines.append(json(object("type","table","name",name,"columns",columns,"primary_key",table.get("primary_key")))).append('\n');
      rows.put((String) name,"0");
    }
    lines.append(json(object("type","end","rows",rows,"assets","0"))).append('\n');
    byte[] page=lines.toString().getBytes(StandardCharsets.UTF_8);
    String digest=sha256(page);
    migration.put("export_sha256",digest);
    save();
    return ok("migration_id",migration.get("id"),"schema_fingerprint",FINGERPRINT,"page","0",
        "data",Base64.getUrlEncoder().withoutPadding().encodeToString(page),"page_sha256",digest,
        "next_cursor",null,"complete",true,"export_sha256",digest);
  }

  Reply verify(Map<String,Object> body) throws Exception {
    var commit=map(body.get("commit"));
    var migration=maybe(household.get("migration"));
    if(household.get("mode").equals("cipher_verified") && migration!=null && canonical(commit).equals(canonical(migration.get("commit"))))
      return ok("receipt",migration.get("receipt"),"mode","cipher_verified","verification_id",migration.get("verification_id"));
    migration=migration(body,"legacy_frozen");
    String hash=field(body,"authorization_hash",HEX64);
    if(!field(body,"export_sha256",HEX64).equals(migration.get("export_sha256"))
        || !Boolean.TRUE.equals(body.get("decrypted_readback_matches")) || !Boolean.TRUE.equals(body.get("recovery_roundtrip_verified"))
        || !migration.get("operation_id").equals(commit.get("operation_id")))
      throw new Failure(409,"migration_changed","Die Umstellung wurde inzwischen geändert.");
    // The first commit is checked now and takes the head only when the migration is activated.
    var receipt=advance(commit,(String) household.get("epoch"),"migration",false);
    migration.putAll(Map.of("commit",commit,"receipt",receipt,"verification_id",hex(random(16))));
    household.put("auth_hash",hash);
    household.put("mode","cipher_verified");
    save();
    return ok("receipt",receipt,"mode","cipher_verified","verification_id",migration.get("verification_id"));
  }

  Reply activateMigration(Map<String,Object> body) throws Exception {
    var migration=maybe(household.get("migration"));
    if(ACTIVE.contains(household.get("mode")) && migration!=null && migration.get("id").equals(body.get("migration_id"))
        && migration.get("verification_id").equals(body.get("verification_id")))
      return ok("receipt",receipt((String) migration.get("operation_id")),"mode",household.get("mode"));
    migration=migration(body,"cipher_verified");
    var receipt=map(migration.get("receipt"));
    if(!migration.get("verification_id").equals(body.get("verification_id")) || !receipt.get("head").equals(body.get("expected_head"))
        || !"ACTIVATE_E2EE".equals(body.get("confirmation")))
      throw new Failure(409,"migration_changed","Die Umstellung wurde inzwischen geändert.");
    // Nothing legacy is left to keep: the household was never set up.
    household.put("mode","e2ee_active_clean");
    return ok("receipt",advance(map(migration.get("commit")),(String) household.get("epoch"),"migration",true),
        "mode","e2ee_active_clean");
  }

  Reply rotationBegin(HttpExchange exchange, Map<String,Object> body) throws Exception {
    authorize(exchange);
    active();
    String operation=field(body,"operation_id",HEX32);
    var rotation=maybe(household.get("rotation"));
    if(rotation==null || !rotation.get("operation_id").equals(operation)) {
      if(!household.get("revision").equals(field(body,"expected_revision",COUNTER))
          || !household.get("head").equals(field(body,"expected_head",HEX64)))
        throw new Failure(409,"head_conflict","Die Bibliothek wurde inzwischen geändert.");
      rotation=object("id",hex(random(16)),"operation_id",operation,
          "next_epoch",Long.toString(Long.parseLong((String) household.get("epoch"))+1),
          "next_revision",Long.toString(Long.parseLong((String) household.get("revision"))+1),
          "parent_commit",household.get("head"));
      household.put("rotation",rotation);
      save();
    }
    return ok("rotation_id",rotation.get("id"),"next_epoch",rotation.get("next_epoch"),
        "next_revision",rotation.get("next_revision"),"parent_commit",rotation.get("parent_commit"));
  }

  Reply rotationCommit(HttpExchange exchange, Map<String,Object> body) throws Exception {
    authorize(exchange);
    active();
    var commit=map(body.get("commit"));
    var earlier=replay(field(commit,"operation_id",HEX32),commit);
    if(earlier!=null) return ok("receipt",earlier);
    var rotation=maybe(household.get("rotation"));
    if(rotation==null || !rotation.get("id").equals(body.get("rotation_id"))
        || !rotation.get("operation_id").equals(commit.get("operation_id")))
      throw new Failure(409,"rotation_changed","Der Schlüsselwechsel wurde inzwischen geändert.");
    String next=field(body,"next_authorization_hash",HEX64);
    if(!Boolean.TRUE.equals(body.get("decrypted_readback_matches")) || !Boolean.TRUE.equals(body.get("recovery_roundtrip_verified"))
        || !"ROTATE_KEY".equals(body.get("confirmation"))) throw invalid();
    var receipt=advance(commit,(String) rotation.get("next_epoch"),"rotation",true);
    household.put("auth_hash",next);
    save();
    return ok("receipt",receipt);
  }

  // ---- /api/catalog/v1, image.tmdb.org and YouTube, from the catalog data file

  Reply catalog(HttpExchange exchange, String path) throws Exception {
    if(path.matches("/images/[0-9a-f]{64}") && exchange.getRequestMethod().equals("GET")) return poster(path.substring(8));
    if(!exchange.getRequestMethod().equals("POST")) throw notFound();
    var body=body(exchange,4096);
    var validated=Map.of("X-CK-Poster-Validation","2");
    switch(path) {
      case "/resolve": {
        var identity=identity(body);
        return envelope(identity,core(identity));
      }
      case "/components": {
        var identity=identity(body);
        return envelope(identity,component(identity,field(body,"component","[a-z]{1,20}")));
      }
      case "/search": return search(body);
      case "/image": {
        var identity=identity(object("provider",body.get("provider"),"media_type",body.get("media_type"),
            "provider_id",body.get("provider_id"),"language",language));
        String poster=field(body,"path",IMAGE_PATH);
        if(!"poster".equals(body.get("usage")) || identity.get("media_type").equals("person")
            || !list(map(component(identity,"images")).get("posters")).stream().anyMatch(each->maybe(each).get("file_path").equals(poster)))
          throw providerNotFound();
        return new Reply(200,"application/json; charset=utf-8",
            json(descriptor(poster,size(body),false)).getBytes(StandardCharsets.UTF_8),validated);
      }
      case "/image/source": {
        String source=field(body,"path",IMAGE_PATH), usage=field(body,"usage","person|backdrop|gallery");
        if(!"tmdb".equals(body.get("provider")) || !imagePaths.containsKey(source)) throw providerNotFound();
        return ok("storage","transient","usage",usage,"url","https://image.tmdb.org/t/p/"+size(body)+source);
      }
      case "/images/resolve-legacy": {
        field(body,"reference","/media/images/[A-Za-z0-9_.-]{1,255}");
        // This server never held legacy images.
        return ok("storage","missing","url","","reason","image_reference_removed");
      }
      case "/images/refresh": {
        var record=posterRecord(field(body,"asset_id",HEX64));
        if(record==null) throw providerNotFound();
        return new Reply(200,"application/json; charset=utf-8",
            json(descriptor((String) record.get("path"),(String) record.get("size"),true)).getBytes(StandardCharsets.UTF_8),validated);
      }
      case "/images/demand": {
        var ids=list(body.get("asset_ids"));
        if(ids.size()>50) throw invalid();
        var images=new ArrayList<Object>(); var unavailable=new ArrayList<Object>();
        for(Object id: new LinkedHashSet<>(ids)) {
          if(!(id instanceof String text) || !text.matches(HEX64)) throw invalid();
          var record=posterRecord(text);
          if(record==null) unavailable.add(text);
          else images.add(object("previous_asset_id",text,"image",
              descriptor((String) record.get("path"),(String) record.get("size"),false)));
        }
        return new Reply(200,"application/json; charset=utf-8",
            json(object("ok",true,"images",images,"unavailable",unavailable)).getBytes(StandardCharsets.UTF_8),validated);
      }
      default: throw notFound();
    }
  }

  /** A map that may be null. */
  @SuppressWarnings("unchecked")
  static Map<String,Object> maybe(Object value) { return (Map<String,Object>) value; }

  Map<String,Object> identity(Map<String,Object> body) throws Failure {
    var identity=object("provider",body.get("provider"),"media_type",field(body,"media_type","movie|tv|person"),
        "provider_id",field(body,"provider_id",PROVIDER_ID),"language",field(body,"language",LANGUAGE));
    if(!"tmdb".equals(identity.get("provider"))) throw invalid();
    return identity;
  }

  Reply envelope(Map<String,Object> identity, Map<String,Object> data) {
    return ok("identity",identity,"revision",sha256(canonical(data).getBytes(StandardCharsets.UTF_8)),"stale",false,
        "requested_language",identity.get("language"),"effective_language",language,"data",data);
  }

  Map<String,Object> core(Map<String,Object> identity) throws Failure {
    String id=(String) identity.get("provider_id");
    if(identity.get("media_type").equals("person")) {
      var person=people.get(id);
      if(person==null) throw providerNotFound();
      return new LinkedHashMap<>(person);
    }
    var title=titles.get(identity.get("media_type")+":"+id);
    if(title==null) throw providerNotFound();
    var core=object("id",title.get("id"),"media_type",title.get("media_type"));
    core.putAll(map(title.get("core")));
    return core;
  }

  Map<String,Object> component(Map<String,Object> identity, String component) throws Failure {
    var core=core(identity);
    String media=(String) identity.get("media_type");
    var result=object("id",core.get("id"));
    if(media.equals("person")) {
      switch(component) {
        case "images" -> result.put("profiles",core.get("profile_path")==null?List.of():List.of(image((String) core.get("profile_path"))));
        case "filmography" -> {
          var roles=new ArrayList<Object>();
          for(var title: titles.values()) for(Object role: list(title.get("cast"))) {
            if(!map(role).get("id").equals(core.get("id"))) continue;
            var work=map(title.get("core")); boolean movie=title.get("media_type").equals("movie");
            roles.add(object("id",title.get("id"),"media_type",title.get("media_type"),
                movie?"title":"name",work.get(movie?"title":"name"),"character",map(role).get("character"),
                movie?"release_date":"first_air_date",work.get(movie?"release_date":"first_air_date"),
                "poster_path",work.get("poster_path")));
          }
          result.put("cast",roles);
        }
        default -> throw invalid();
      }
      return result;
    }
    var title=titles.get(media+":"+identity.get("provider_id"));
    switch(component) {
      case "credits" -> {
        var cast=new ArrayList<Object>();
        for(Object role: list(title.get("cast"))) {
          var entry=new LinkedHashMap<>(map(role)); entry.put("order",cast.size()); cast.add(entry);
        }
        result.putAll(object("cast",cast,"crew",title.get("crew")));
      }
      case "releases" -> result.put("results",List.of(object("iso_3166_1","DE","certification",title.get("certification"))));
      case "videos" -> {
        var results=new ArrayList<Object>();
        for(Object video: list(title.get("videos"))) {
          var entry=object("site","YouTube"); entry.putAll(map(video)); results.add(entry);
        }
        result.put("results",results);
      }
      case "images" -> {
        var backdrops=new ArrayList<Object>(List.of(image((String) core.get("backdrop_path"))));
        for(Object path: list(title.getOrDefault("backdrops",List.of()))) backdrops.add(image((String) path));
        var posters=new ArrayList<Object>(List.of(image((String) core.get("poster_path"))));
        for(Object season: list(core.getOrDefault("seasons",List.of())))
          if(map(season).get("poster_path") instanceof String path) posters.add(image(path));
        result.putAll(object("backdrops",backdrops,"posters",posters));
      }
      case "seasons" -> {
        if(!media.equals("tv")) throw invalid();
        result.put("seasons",core.get("seasons"));
      }
      default -> throw invalid();
    }
    return result;
  }

  Map<String,Object> image(String path) {
    int[] size=dimensions(path,"original");
    return object("file_path",path,"width",size[0],"height",size[1]);
  }

  Reply search(Map<String,Object> body) throws Failure {
    String media=field(body,"media_type","movie|tv"), query=field(body,"query","(?s).{1,200}").toLowerCase(Locale.ROOT),
        page=field(body,"page","[1-9][0-9]{0,8}");
    field(body,"language",LANGUAGE);
    Object year=body.get("year");
    if(year!=null && !(year instanceof String text && text.matches("[0-9]{4}")) || !"tmdb".equals(body.get("provider"))) throw invalid();
    var results=new ArrayList<Object>();
    for(var title: titles.values()) {
      var core=map(title.get("core"));
      String name=String.valueOf(core.getOrDefault("title",core.get("name"))), original=String.valueOf(
          core.getOrDefault("original_title",core.get("original_name"))),
          date=String.valueOf(core.getOrDefault("release_date",core.get("first_air_date")));
      if(title.get("media_type").equals(media) && (name.toLowerCase(Locale.ROOT).contains(query)
          || original.toLowerCase(Locale.ROOT).contains(query)) && (year==null || date.startsWith(year+"-")))
        results.add(core(object("media_type",media,"provider_id",String.valueOf(title.get("id")))));
    }
    // Every hit fits on the first page.
    return ok("page",page,"total_pages",results.isEmpty()?"0":"1",
        "results",page.equals("1")?results.subList(0,Math.min(20,results.size())):List.of());
  }

  static String size(Map<String,Object> body) throws Failure { return field(body,"size","w185|w500|w1280|original"); }

  /**
   * Draws a poster, keeps it by its sha256 and describes it; a stored poster that has not expired
   * keeps its times unless it is fetched again.
   */
  Map<String,Object> descriptor(String path, String size, boolean fresh) throws Exception {
    byte[] bytes=draw(path,size);
    String sha=sha256(bytes);
    var record=posterRecord(sha);
    long now=System.currentTimeMillis()/1000;
    if(record==null || fresh || Long.parseLong((String) record.get("expires_at"))<=now) {
      int[] dimensions=dimensions(path,size);
      record=object("ok",true,"storage","poster","asset_id",sha,"url","/api/catalog/v1/images/"+sha,
          "mime",mime(path),"width",dimensions[0],"height",dimensions[1],"bytes",Long.toString(bytes.length),
          "sha256",sha,"fetched_at",Long.toString(now),"expires_at",Long.toString(now+POSTER_LIFETIME),
          "path",path,"size",size);
      Files.write(state.resolve("images").resolve(sha),bytes);
      write(state.resolve("images").resolve(sha+".json"),json(record));
    }
    var descriptor=new LinkedHashMap<>(record);
    descriptor.remove("path"); descriptor.remove("size");
    return descriptor;
  }

  Map<String,Object> posterRecord(String sha) throws Exception {
    Path file=state.resolve("images").resolve(sha+".json");
    return Files.exists(file)?map(parse(Files.readString(file))):null;
  }

  Reply poster(String sha) throws Exception {
    var record=posterRecord(sha);
    if(record==null) throw notFound();
    if(Long.parseLong((String) record.get("expires_at"))<=System.currentTimeMillis()/1000)
      throw new Failure(410,"image_expired","Das Bild muss neu geladen werden.");
    return new Reply(200,(String) record.get("mime"),Files.readAllBytes(state.resolve("images").resolve(sha)),Map.of());
  }

  /**
   * image.tmdb.org serves the stored picture at many sizes, among them w92, w342 and w780. Here
   * only w185, w500, w1280 and original answer, and only for a path listed in the catalog, with a
   * one-colour drawing; anything else gives a plain 404.
   */
  Reply cdn(String path) throws Exception {
    var match=java.util.regex.Pattern.compile("/t/p/(w185|w500|w1280|original)("+IMAGE_PATH+")").matcher(path);
    if(!match.matches() || !imagePaths.containsKey(match.group(2))) return text(404,"Not Found");
    return new Reply(200,mime(match.group(2)),draw(match.group(2),match.group(1)),Map.of("Cache-Control","max-age=2592000"));
  }

  /**
   * A TMDB size fixes only the width and keeps the picture's own proportions. Here every poster is
   * 2:3 and every backdrop 16:9: a w500 poster is 500x750, a w1280 backdrop 1280x720, and an
   * original poster 1000x1500 or an original backdrop 1920x1080.
   */
  int[] dimensions(String path, String size) {
    boolean wide=Boolean.TRUE.equals(imagePaths.get(path));
    int width=switch(size) {
      case "w185" -> 185; case "w500" -> 500; case "w1280" -> 1280; default -> wide?1920:1000;
    };
    return new int[] {width,wide?width*9/16:width*3/2};
  }

  static String mime(String path) {
    return path.endsWith(".png")?"image/png":path.endsWith(".webp")?"image/webp":"image/jpeg";
  }

  /** A plain image in one colour taken from the path, so that each image looks different. */
  byte[] draw(String path, String size) throws Exception {
    int[] dimensions=dimensions(path,size);
    byte[] seed=MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8));
    var image=new BufferedImage(dimensions[0],dimensions[1],BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics=image.createGraphics();
    graphics.setColor(new Color(48+(seed[0]&127),48+(seed[1]&127),48+(seed[2]&127)));
    graphics.fillRect(0,0,dimensions[0],dimensions[1]);
    graphics.dispose();
    if(mime(path).equals("image/webp")) return webp(image);
    var output=new java.io.ByteArrayOutputStream();
    ImageIO.write(image,mime(path).equals("image/png")?"png":"jpg",output);
    return output.toByteArray();
  }

  /**
   * YouTube's oEmbed gives the channel as author_name and adds thumbnail fields. Here author_name
   * is the name of the catalog title that lists the video, no thumbnail is given, and a video that
   * is not in the catalog gives 404.
   */
  Reply oembed(HttpExchange exchange, String path) {
    var query=query(exchange.getRequestURI().getRawQuery());
    var match=java.util.regex.Pattern.compile("https://www\\.youtube\\.com/watch\\?v=([A-Za-z0-9_-]{11})")
        .matcher(query.getOrDefault("url",""));
    if(!path.equals("/oembed") || !match.matches() || !videos.containsKey(match.group(1))
        || !"json".equals(query.getOrDefault("format","json"))) return text(404,"Not Found");
    String key=match.group(1);
    return new Reply(200,"application/json; charset=utf-8",json(object("title",video(key).get("name"),
        "author_name",maybe(videos.get(key).get("core")).getOrDefault("title",maybe(videos.get(key).get("core")).get("name")),
        "type","video","version","1.0","provider_name","YouTube","provider_url","https://www.youtube.com/",
        "width",200,"height",113,"html","<iframe width=\"200\" height=\"113\" src=\"https://www.youtube.com/embed/"+key
            +"?feature=oembed\" frameborder=\"0\" allowfullscreen></iframe>")).getBytes(StandardCharsets.UTF_8),Map.of());
  }

  /** The embed page of a listed trailer, with the playability status that the app reads from it. */
  Reply embed(String path) {
    var match=java.util.regex.Pattern.compile("/embed/([A-Za-z0-9_-]{11})").matcher(path);
    if(!match.matches() || !videos.containsKey(match.group(1))) return text(404,"Not Found");
    String key=match.group(1), name=String.valueOf(video(key).get("name")).replace("<","&lt;");
    // YouTube's embed page is the full player. This page holds only the title and this object,
    // whose status is OK and embeddable for each listed key.
    String status=json(object("playabilityStatus",object("status","OK","playableInEmbed",true),
        "videoDetails",object("videoId",key,"title",video(key).get("name"))));
    return new Reply(200,"text/html; charset=utf-8",("<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>"
        +name+"</title></head><body><p>"+name+"</p><script>var ytInitialPlayerResponse = "+status.replace("<","\\u003c")
        +";</script></body></html>").getBytes(StandardCharsets.UTF_8),Map.of());
  }

  Map<String,Object> video(String key) {
    for(Object video: (List<?>) videos.get(key).get("videos")) if(maybe(video).get("key").equals(key)) return maybe(video);
    throw new IllegalStateException(key);
  }

  static Map<String,String> query(String raw) {
    var result=new HashMap<String,String>();
    if(raw!=null) for(String pair: raw.split("&")) {
      int equals=pair.indexOf('=');
      if(equals>0) result.put(URLDecoder.decode(pair.substring(0,equals),StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(equals+1),StandardCharsets.UTF_8));
    }
    return result;
  }

  // ---- /api/profile-images/v1: pictures are kept as the 512x512 WebP the app accepts

  Reply profileImage(HttpExchange exchange, String name) throws Exception {
    String method=exchange.getRequestMethod();
    if(name.equals("put") && method.equals("POST")) return profilePut(exchange);
    if(!name.matches(HEX32)) throw notFound();
    Path file=state.resolve("profile-images").resolve(name+".webp");
    if(method.equals("GET")) {
      if(!Files.exists(file)) throw notFound();
      return new Reply(200,"image/webp",Files.readAllBytes(file),Map.of());
    }
    if(!method.equals("DELETE")) throw notFound();
    authorize(exchange);
    // Deleting twice is no error: the picture is gone either way.
    Files.deleteIfExists(file);
    Files.deleteIfExists(state.resolve("profile-images").resolve(name+".json"));
    return ok();
  }

  Reply profilePut(HttpExchange exchange) throws Exception {
    authorize(exchange);
    var body=body(exchange,8*MIB);
    String operation=field(body,"operation_id",HEX32),
        url=field(body,"data_url","data:image/(?:webp|png|jpeg|jpg);base64,[A-Za-z0-9+/]+={0,2}");
    String source=sha256(url.getBytes(StandardCharsets.UTF_8));
    Path meta=state.resolve("profile-images").resolve(operation+".json");
    Map<String,Object> record;
    if(Files.exists(meta)) {
      record=map(parse(Files.readString(meta)));
      if(!record.get("source").equals(source))
        throw new Failure(409,"operation_conflict","Das Profilbild wurde schon anders gespeichert.");
    } else {
      byte[] bytes=Base64.getDecoder().decode(url.substring(url.indexOf(',')+1));
      if(bytes.length<100 || bytes.length>5*MIB) throw new Failure(413,"image_too_large","Dieses Bild ist zu groß.");
      byte[] webp=avatar(bytes);
      Files.write(state.resolve("profile-images").resolve(operation+".webp"),webp);
      record=object("source",source,"sha256",sha256(webp),"bytes",Long.toString(webp.length));
      write(meta,json(record));
    }
    return ok("asset_id",operation,"url","/api/profile-images/v1/"+operation,"sha256",record.get("sha256"),
        "mime","image/webp","bytes",record.get("bytes"),"width",512,"height",512);
  }

  /** The middle square of the picture, scaled to 512x512 and encoded as WebP by cwebp. */
  static byte[] avatar(byte[] bytes) throws Exception {
    BufferedImage source;
    if(bytes.length>12 && new String(bytes,8,4,StandardCharsets.US_ASCII).equals("WEBP")) {
      Path input=Files.createTempFile("avatar",".webp"), output=Files.createTempFile("avatar",".png");
      try {
        Files.write(input,bytes);
        run("dwebp","-quiet",input.toString(),"-o",output.toString());
        source=ImageIO.read(output.toFile());
      } finally { Files.deleteIfExists(input); Files.deleteIfExists(output); }
    } else source=ImageIO.read(new ByteArrayInputStream(bytes));
    if(source==null) throw new Failure(422,"image_invalid","Das Bild konnte nicht gelesen werden.");
    int side=Math.min(source.getWidth(),source.getHeight());
    var square=new BufferedImage(512,512,BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics=square.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    int left=(source.getWidth()-side)/2, top=(source.getHeight()-side)/2;
    graphics.drawImage(source,0,0,512,512,left,top,left+side,top+side,null);
    graphics.dispose();
    return webp(square);
  }

  static byte[] webp(BufferedImage image) throws Exception {
    Path input=Files.createTempFile("image",".png"), output=Files.createTempFile("image",".webp");
    try {
      ImageIO.write(image,"png",input.toFile());
      run("cwebp","-quiet","-q","85",input.toString(),"-o",output.toString());
      return Files.readAllBytes(output);
    } finally { Files.deleteIfExists(input); Files.deleteIfExists(output); }
  }

  static void run(String... command) throws Exception {
    var process=new ProcessBuilder(command).redirectErrorStream(true).start();
    byte[] output=process.getInputStream().readAllBytes();
    if(process.waitFor()!=0) throw new IOException(String.join(" ",command)+": "+new String(output,StandardCharsets.UTF_8));
  }

  // ---- updates.example and www.app-downloads.example

  /** A file given at start, resumable from a byte offset, or 404 when none was given. */
  Reply file(HttpExchange exchange, Path file) throws IOException {
    if(file==null || !Files.isRegularFile(file) || !exchange.getRequestMethod().equals("GET")) return text(404,"Not Found");
    String type=file.toString().endsWith(".json")?"application/json; charset=utf-8":"application/vnd.android.package-archive";
    long total=Files.size(file), start=0;
    String range=exchange.getRequestHeaders().getFirst("Range");
    if(range!=null && range.matches("bytes=[0-9]{1,18}-")) start=Long.parseLong(range.substring(6,range.length()-1));
    if(start>=total && start>0) return new Reply(416,"text/plain",new byte[0],Map.of("Content-Range","bytes */"+total));
    byte[] bytes=new byte[(int) (total-start)];
    try(var input=new RandomAccessFile(file.toFile(),"r")){input.seek(start); input.readFully(bytes);}
    return start==0?new Reply(200,type,bytes,Map.of())
        :new Reply(206,type,bytes,Map.of("Content-Range","bytes "+start+"-"+(total-1)+"/"+total));
  }

  // ---- helpers

  void save() throws IOException { write(state.resolve("household.json"),json(household)); }

  static void write(Path file, String text) throws IOException {
    Path temporary=file.resolveSibling(file.getFileName()+".tmp");
    Files.writeString(temporary,text);
    Files.move(temporary,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
  }

  static Map<String,Object> body(HttpExchange exchange, int limit) throws Exception {
    byte[] bytes=exchange.getRequestBody().readNBytes(limit+1);
    if(bytes.length>limit) throw new Failure(413,"request_too_large","Die Anfrage ist zu groß.");
    return map(parse(new String(bytes,StandardCharsets.UTF_8)));
  }

  static Reply ok(Object... pairs) {
    var value=object("ok",true); value.putAll(object(pairs));
    return json(200,value);
  }

  static Reply json(int status, Object value) {
    return new Reply(status,"application/json; charset=utf-8",json(value).getBytes(StandardCharsets.UTF_8),Map.of());
  }

  static Reply text(int status, String text) {
    return new Reply(status,"text/plain; charset=utf-8",text.getBytes(StandardCharsets.UTF_8),Map.of());
  }

  static Failure invalid() { return new Failure(400,"invalid_request","Die Anfrage ist ungültig."); }
  static Failure notFound() { return new Failure(404,"not_found","Nicht gefunden."); }
  static Failure providerNotFound() {
    return new Failure(404,"provider_not_found","Dieser Titel wurde beim Filmdatenanbieter nicht gefunden.");
  }

  static String field(Map<String,Object> object, String key, String pattern) throws Failure {
    if(!(object.get(key) instanceof String text) || !text.matches(pattern)) throw invalid();
    return text;
  }

  @SuppressWarnings("unchecked")
  static Map<String,Object> map(Object value) throws Failure {
    if(value instanceof Map) return (Map<String,Object>) value;
    throw invalid();
  }

  @SuppressWarnings("unchecked")
  static List<Object> list(Object value) throws Failure {
    if(value instanceof List) return (List<Object>) value;
    throw invalid();
  }

  static Map<String,Object> object(Object... pairs) {
    var result=new LinkedHashMap<String,Object>();
    for(int index=0; index<pairs.length; index+=2) result.put((String) pairs[index],pairs[index+1]);
    return result;
  }

  static byte[] random(int length) { byte[] bytes=new byte[length]; RANDOM.nextBytes(bytes); return bytes; }

  static String code() {
    String letters="ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    var code=new StringBuilder();
    for(int index=0; index<12; index++) code.append(index>0 && index%4==0?"-":"").append(letters.charAt(RANDOM.nextInt(letters.length())));
    return code.toString();
  }

  static String hex(byte[] bytes) {
    var text=new StringBuilder();
    for(byte value: bytes) text.append(String.format("%02x",value));
    return text.toString();
  }

  static String sha256(byte[] bytes) {
    try { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    catch(java.security.NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
  }

  // ---- JSON: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or BigDecimal.

  static String json(Object value) { var out=new StringBuilder(); write(out,value,false); return out.toString(); }

  /** Sorted keys, so that two values compare equal whatever the order of their keys. */
  static String canonical(Object value) { var out=new StringBuilder(); write(out,value,true); return out.toString(); }

  static void write(StringBuilder out, Object value, boolean sorted) {
    if(value instanceof Map<?,?> map) {
      out.append('{'); boolean first=true;
      for(var entry: (sorted?new TreeMap<>(map):map).entrySet()) {
        if(!first) out.append(',');
        first=false; write(out,entry.getKey(),sorted); out.append(':'); write(out,entry.getValue(),sorted);
      }
      out.append('}');
    } else if(value instanceof List<?> list) {
      out.append('[');
      for(int index=0; index<list.size(); index++) { if(index>0) out.append(','); write(out,list.get(index),sorted); }
      out.append(']');
    } else if(value instanceof String text) {
      out.append('"');
      for(char each: text.toCharArray()) {
        if(each=='"' || each=='\\') out.append('\\').append(each);
        else if(each<0x20) out.append(String.format("\\u%04x",(int) each));
        else out.append(each);
      }
      out.append('"');
    } else out.append(value==null?"null":value.toString());
  }

  static Object parse(String text) throws Failure {
    var parser=new Parser(text);
    Object value=parser.value(0);
    parser.space();
    if(parser.at!=text.length()) throw invalid();
    return value;
  }

  static final class Parser {
    final String text; int at;
    Parser(String text) { this.text=text; }

    void space() { while(at<text.length() && " \t\r\n".indexOf(text.charAt(at))>=0) at++; }

    boolean take(char expected) { space(); if(at<text.length() && text.charAt(at)==expected) { at++; return true; } return false; }

    void expect(char expected) throws Failure { if(!take(expected)) throw invalid(); }

    Object value(int depth) throws Failure {
      space();
      if(depth>64 || at>=text.length()) throw invalid();
      char first=text.charAt(at);
      if(first=='{') {
        at++; var map=new LinkedHashMap<String,Object>();
        if(take('}')) return map;
        do {
          space();
          if(at>=text.length() || text.charAt(at)!='"') throw invalid();
          String key=string(); expect(':');
          if(map.put(key,value(depth+1))!=null || map.size()>100_000) throw invalid();
        } while(take(','));
        expect('}');
        return map;
      }
      if(first=='[') {
        at++; var list=new ArrayList<Object>();
        if(take(']')) return list;
        do list.add(value(depth+1)); while(take(','));
        expect(']');
        return list;
      }
      if(first=='"') return string();
      for(var literal: List.of("true","false","null")) if(text.startsWith(literal,at)) {
        at+=literal.length();
        return literal.equals("null")?null:Boolean.valueOf(literal);
      }
      var number=java.util.regex.Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matcher(text).region(at,text.length());
      if(!number.lookingAt()) throw invalid();
      at=number.end();
      var value=new BigDecimal(number.group());
      if(number.group(1)==null && number.group(2)==null && value.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE))<=0) return value.longValue();
      return value;
    }

    String string() throws Failure {
      at++; var out=new StringBuilder();
      while(at<text.length()) {
        char each=text.charAt(at++);
        if(each=='"') return out.toString();
        if(each<0x20) throw invalid();
        if(each!='\\') { out.append(each); continue; }
        if(at>=text.length()) throw invalid();
        char escape=text.charAt(at++);
        switch(escape) {
          case '"', '\\', '/' -> out.append(escape);
          case 'b' -> out.append('\b'); case 'f' -> out.append('\f'); case 'n' -> out.append('\n');
          case 'r' -> out.append('\r'); case 't' -> out.append('\t');
          case 'u' -> {
            if(at+4>text.length() || !text.substring(at,at+4).matches("[0-9a-fA-F]{4}")) throw invalid();
            out.append((char) Integer.parseInt(text.substring(at,at+4),16)); at+=4;
          }
          default -> throw invalid();
        }
      }
      throw invalid();
    }
  }
}
