/*
 * Fetches catalog records and images from a remote catalog API, keeps JSON replies in a local
 * cache with time-based freshness, and turns cached records into display metadata. Public lookups
 * build an identity body, and request() validates it against the contract's request schemas,
 * serves a fresh cached envelope or calls the transport, checks the reply with check() and stores
 * a new envelope. Images go through binary(): stored poster paths are resolved through descriptors
 * that remember() records in shared concurrent maps, and the fetched bytes are verified against
 * them. metadata() serves derived views, shared per cache generation or per thread inside a
 * ReadScope; derived(store) must be called before fingerprint-keyed caching is used.
 */
package de.brirolio.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the library view's catalog; close() releases the derived views, the cache and all
 * remembered image descriptors and metadata views.
 */
final class E2eeCatalog implements E2eeLibraryView.Catalog, AutoCloseable {

	/**
	 * Maps an image URL to the canonical descriptor text, recorded only when the reply was a
	 * still-unchanged confirmed response; binary() reports validation 2 only when the descriptor
	 * it used matches this text.
	 */
	private final Map<String, String> descriptorProofs = new ConcurrentHashMap<>();
	/**
	 * Candidate image for the current thread, set only inside reusing(), so binary() can skip a
	 * download when the candidate's bytes already match the descriptor.
	 */
	private final ThreadLocal<Image> reusable = new ThreadLocal<>();
	interface Transport {
		JSONObject call(String path, JSONObject body) throws IOException;
	}
	/**
	 * Per-thread memo of built metadata keyed by canonical reference; present only while a
	 * ReadScope is open and consulted only when the cache reports a negative generation.
	 */
	private final ThreadLocal<Map<String, JSONObject>> readViews = new ThreadLocal<>();
	/**
	 * Shared metadata views in insertion order, guarded by synchronizing on this map together with
	 * metadataViewCost (sum of estimatedBytes) and metadataGeneration (the cache generation the
	 * entries belong to, -1 for none).
	 */
	private final Map<String, E2eeReplyView> metadataViews = new LinkedHashMap<>();
	private int metadataViewCost;
	private long metadataGeneration = -1;
	private E2eeMetadataViews derived;
	static final String BASE = "/api/catalog/v1";
	/**
	 * 10 MiB cap on reply bodies, image bytes and stored cache envelopes.
	 */
	static final int LIMIT = 10_485_760;
	/**
	 * 16 MiB budget for the summed estimatedBytes of all shared metadata views.
	 */
	private static final int METADATA_VIEW_BUDGET = 16_777_216;
	/**
	 * Defaults make a cache report generation -1, which sends metadata() to the thread-local scope
	 * path, and a null fingerprint, which makes readMetadata() skip the derived views.
	 */
	interface Cache {
		default long generation() throws Exception { return -1; }
		byte[] read(String id) throws Exception;
		void write(String id, byte[] bytes) throws Exception;
		default String fingerprint(java.util.List<String> ids) throws Exception {
			return null;
		}
		default void close() {
		}
	}
	interface TimedImageTransport {
		Image get(String path) throws IOException;
	}
	/**
	 * Fetcher for allowed CDN URLs, replaceable through transientTransport().
	 */
	private TimedImageTransport cdn = E2eeCdn::fetch;
	/**
	 * Fetcher for stored poster paths; instances made with the four-argument constructor keep this
	 * one, so every poster byte fetch on them fails.
	 */
	private BinaryTransport binary = path -> { throw new IOException("Der Bildabruf ist nicht verfügbar."); };
	private final Transport transport;
	private final Cache cache;
	private final JSONObject schemas, requests;
	private final java.util.function.LongSupplier clock;
	private final Map<String, JSONObject> imageDescriptors = new ConcurrentHashMap<>();

	/**
	 * True only for a ConfirmedResponse whose canonical form still equals the one taken when it
	 * was received; a plain JSONObject or a modified copy yields false.
	 */
	private static boolean confirmed(JSONObject json) throws IOException {
		return json instanceof ConfirmedResponse r && r.unchanged();
	}

	E2eeCatalog(Transport transport, Cache cache, JSONObject contract,
			java.util.function.LongSupplier clock) throws JSONException {
		this.transport = transport;
		this.cache = cache;
		this.schemas = contract.getJSONObject("data_schemas");
		this.requests = contract.getJSONObject("requests");
		this.clock = clock;
	}

	/**
	 * The finally block removes the candidate, so a later binary() call on the same thread cannot
	 * reuse bytes meant for this call.
	 */
	Image reusing(Image candidate, E2eeImageLoads.Fetch body) throws Exception {
		reusable.set(candidate);
		try {
			return body.run();
		} finally {
			reusable.remove();
		}
	}

	/**
	 * Stores a reparsed copy of the canonical text (parse cap 1 MiB) under the descriptor's URL,
	 * so later changes to the passed object do not reach the stored descriptor. An unvalidated
	 * descriptor also drops any earlier proof, so an old confirmation cannot mark a new descriptor
	 * as confirmed.
	 */
	private void remember(JSONObject image, boolean validated) throws IOException {
		String url = image.optString("url");
		String canonical = E2eeJson.canonical(image);
		imageDescriptors.put(url, E2eeJson.object(canonical, 1024 * 1024));
		if (validated) descriptorProofs.put(url, canonical);
		else descriptorProofs.remove(url);
	}

	/**
	 * The field initializer runs before the constructor body, so the outer scope's map is captured
	 * before a fresh one is installed; closing restores it, which makes nested scopes work when
	 * they are closed in reverse order on the same thread.
	 */
	final class ReadScope implements AutoCloseable {
		private final Map<String, JSONObject> previous = readViews.get();

		ReadScope() {
			readViews.set(new HashMap<>());
		}

		@Override
		public void close() {
			if (previous == null) readViews.remove();
			else readViews.set(previous);
		}
	}

	ReadScope readScope() {
		return new ReadScope();
	}

	/**
	 * The generation value is discarded; the call only raises an exception early when the cache is
	 * closed or unreadable.
	 */
	void preloadLocal() throws Exception {
		cache.generation();
	}

	private E2eeSummaryReads<?> summaryReads;

	void summaryReads(E2eeSummaryReads<?> view) {
		summaryReads = view;
	}

	/**
	 * Returns the change scope that request() keeps open around cache.write; without registered
	 * summary reads it falls back to an unchanged marker.
	 */
	private E2eeSummaryReads.Change summaryChange() {
		var reads = summaryReads;
		return reads == null ? E2eeSummaryReads.unchanged() : reads.change();
	}

	long metadataVersion() throws Exception {
		return cache.generation();
	}

	/**
	 * The derived-view namespace includes a digest of the schema contract, so a changed contract
	 * gives views under a different prefix.
	 */
	E2eeCatalog derived(E2eeLocalStore store) throws IOException {
		derived = new E2eeMetadataViews(store, "metadata-v1:" + E2eeLocalStore.digest(
				schemas.toString().getBytes(StandardCharsets.UTF_8)));
		return this;
	}

	/**
	 * Wraps a plain byte fetcher for CDN URLs; the MIME type comes from the byte signature and the
	 * fetch and expiry times stay 0.
	 */
	E2eeCatalog transientTransport(BinaryTransport transport) {
		this.cdn = path -> {
			byte[] bytes = transport.get(path);
			return new Image(E2eeImageFormat.signature(bytes), bytes);
		};
		return this;
	}

	interface BinaryTransport {
		byte[] get(String path) throws IOException;
	}

	E2eeCatalog(Transport transport, Cache cache, JSONObject contract,
			java.util.function.LongSupplier clock, BinaryTransport binary) throws JSONException {
		this(transport, cache, contract, clock);
		this.binary = binary;
	}

	/**
	 * Builds a catalog with empty schema and request tables and a cache that never has entries, so
	 * every path that looks up a request schema is rejected; resolveLegacy, refreshImage, demand
	 * and binary work because they skip that lookup.
	 */
	static E2eeCatalog imageOnly(E2eeWire.Connections connections) throws IOException {
		try {
			return new E2eeCatalog(transport(connections), new Cache() {
				@Override public void write(String id, byte[] bytes) {
					throw new IllegalStateException("Image-only transport has no disk cache");
				}

				@Override public byte[] read(String id) { return null; }
			}, Json.object("data_schemas", new JSONObject(), "requests", new JSONObject()),
			System::currentTimeMillis, images(connections));
		} catch (JSONException e) {
			throw E2eeJson.invalid();
		}
	}

	/**
	 * A legacy reference is first resolved to a URL; a poster descriptor is remembered before
	 * binary() so no extra refresh is needed. The bytes are zeroed when validation fails and again
	 * when the returned stream is closed.
	 */
	static E2eeImages.Image publicImage(E2eeWire.Connections connections,
			String reference) throws Exception {
		E2eeCatalog catalog = imageOnly(connections);
		if (reference.startsWith("/media/images/")) {
			JSONObject resolved = catalog.resolveLegacy(reference);
			if ("poster".equals(resolved.opt("storage")))
				catalog.remember(resolved, confirmed(resolved));
			reference = resolved.getString("url");
		}
		Image image = catalog.binary(reference);
		byte[] bytes = image.bytes();
		try {
			E2eeImageFormat.validateDescriptor(image);
			if (!E2eeImageFormat.decode(bytes).equals(image.mime()))
				throw E2eeJson.invalid();
		} catch (Exception e) {
			Arrays.fill(bytes, (byte) 0);
			throw e;
		}
		return new E2eeImages.Image(image.mime(), new ByteArrayInputStream(bytes) {
			@Override public void close() {
				Arrays.fill(bytes, (byte) 0);
			}
		}, image.fetchedAt(), image.expiresAt(), image.validation());
	}

	/**
	 * Accepts only stored image paths (base plus /images/ plus 64 lowercase hex digits) and does
	 * not follow redirects. Non-200 statuses map to codes, for example 410 becomes image_expired,
	 * which binary() answers with one descriptor refresh; 5xx is marked retryable, always with no
	 * retry delay.
	 */
	static BinaryTransport images(E2eeWire.Connections connections) {
		return path -> {
			if (!path.matches(BASE + "/images/[0-9a-f]{64}")) throw E2eeJson.invalid();
			HttpURLConnection c = connections.open(path, "GET", "");
			try {
				E2eeCancellation.opened(c);
				c.setInstanceFollowRedirects(false);
				c.setUseCaches(false);
				c.setRequestProperty("Cache-Control", "no-store");
				int status = c.getResponseCode();
				if (status != 200) throw new Rejected(
						status == 401 ? "unauthorized" :
						status == 403 ? "forbidden" :
						status == 410 ? "image_expired" : "provider_unavailable",
						status, status >= 500, 0);
				try (var in = ApiClient.body(c)) {
					return ApiClient.readBytes(in, LIMIT);
				}
			} finally {
				E2eeCancellation.closed(c);
				c.disconnect();
			}
		};
	}

	/**
	 * Only the listed endpoints may be called, and the canonical body must fit in 4096 bytes. The
	 * response body is parsed before the status is judged, so a server error code can be reported.
	 */
	static Transport transport(E2eeWire.Connections connections) {
		return (path, body) -> {
			Set<String> paths = Set.of("/resolve", "/components", "/search", "/image",
					"/image/source", "/images/resolve-legacy", "/images/refresh",
					"/images/demand");
			if (!paths.contains(path)) throw E2eeJson.invalid();
			byte[] bytes = E2eeJson.canonical(body).getBytes(StandardCharsets.UTF_8);
			if (bytes.length > 4096) throw E2eeJson.invalid();
			HttpURLConnection c = connections.open(BASE + path, "POST", "");
			try {
				E2eeCancellation.opened(c);
				c.setInstanceFollowRedirects(false);
				c.setRequestProperty("Cache-Control", "no-store");
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(bytes);
				}
				int status = c.getResponseCode();
				JSONObject payload;
				try (var in = ApiClient.body(c)) {
					payload = E2eeJson.object(ApiClient.readBytes(in, LIMIT), LIMIT);
				}
				// The code is kept only if it matches [a-z_]{1,64}, and the retry delay is clamped
				// to 0..60 seconds; for example 300 becomes 60, and a missing value is 2 for
				// fetch_pending and 0 otherwise.
				if (status != 200 || !Boolean.TRUE.equals(payload.opt("ok"))) {
					String code = payload.optString("code", "request_rejected");
					int fallback = code.equals("fetch_pending") ? 2 : 0;
					throw new Rejected(code.matches("[a-z_]{1,64}") ? code : "request_rejected",
							status, Boolean.TRUE.equals(payload.opt("retryable")),
							Math.min(60, Math.max(0, payload.optInt("retry_after_seconds", fallback))));
				}
				// The confirmation header is honoured only on image endpoints; the wrapped reply
				// later lets remember() record a proof.
				if ("2".equals(c.getHeaderField("X-CK-Poster-Validation"))
						&& Set.of("/image", "/images/refresh", "/images/demand",
								"/images/resolve-legacy").contains(path)) {
					try {
						return new ConfirmedResponse(payload);
					} catch (JSONException e) {
						throw E2eeJson.invalid();
					}
				}
				return payload;
			} finally {
				E2eeCancellation.closed(c);
				c.disconnect();
				// The serialized request body is zeroed after every call, successful or not.
				Arrays.fill(bytes, (byte) 0);
			}
		};
	}

	/**
	 * Copies the payload by reparsing its text and records the canonical form, so unchanged() can
	 * detect any later modification of this object.
	 */
	private static final class ConfirmedResponse extends JSONObject {
		private final String canonical;

		ConfirmedResponse(JSONObject payload) throws JSONException, IOException {
			super(payload.toString());
			this.canonical = E2eeJson.canonical(this);
		}

		boolean unchanged() throws IOException {
			return canonical.equals(E2eeJson.canonical(this));
		}
	}

	/**
	 * Store-backed cache. Read bytes are memoized per opened catalog in verified, and clear()
	 * zeroes them before dropping them. Members are synchronized except generation(), which relies
	 * on the volatile closed flag.
	 */
	static Cache cache(E2eeLocalStore store) throws Exception {
		return new Cache() {
			private E2eeLocalStore.CatalogRecords catalog;
			private final Map<String, byte[]> verified = new LinkedHashMap<>();
			private volatile boolean closed;

			private void clear() {
				if (catalog != null) catalog.close();
				catalog = null;
				for (byte[] cached : verified.values())
					if (cached != null) Arrays.fill(cached, (byte) 0);
				verified.clear();
			}

			@Override public long generation() throws IOException {
				if (closed) throw new IOException("Filmdaten geschlossen.");
				return store.catalogGeneration();
			}

			@Override public synchronized String fingerprint(java.util.List<String> ids)
					throws Exception {
				// Up to three attempts; each CatalogChanged drops the opened catalog so ready()
				// reopens it before the next try.
				for (int attempt = 0; attempt < 3; attempt++) {
					ready();
					try {
						return catalog.fingerprint(ids);
					} catch (E2eeLocalStore.CatalogChanged changed) {
						clear();
					}
				}
				throw new IOException("Die Filmdaten wurden inzwischen geändert. Bitte erneut versuchen.");
			}

			// A read counts only if the opened catalog's generation still equals the store's after
			// reading; otherwise everything is cleared and retried, up to three attempts. The
			// clone keeps callers from touching memoized bytes, which clear() later zeroes.
			@Override public synchronized byte[] read(String id) throws Exception {
				for (int attempt = 0; attempt < 3; attempt++) {
					ready();
					try {
						if (!verified.containsKey(id)) {
							byte[] bytes = catalog.read(id);
							if (bytes != null) verified.put(id, bytes);
						}
						if (catalog.generation == store.catalogGeneration()) {
							byte[] bytes = verified.get(id);
							return bytes == null ? null : bytes.clone();
						}
						clear();
					} catch (E2eeLocalStore.CatalogChanged changed) {
						clear();
					}
				}
				throw new IOException("Die Filmdaten wurden inzwischen geändert. Bitte erneut versuchen.");
			}

			// Clearing in finally forces the next read to reopen the catalog whether or not the
			// update succeeded.
			@Override public synchronized void write(String id, byte[] bytes) throws Exception {
				if (closed) throw new IOException("Filmdaten geschlossen.");
				try {
					store.updateCatalog(id, bytes);
				} finally {
					clear();
				}
			}

			@Override public synchronized void close() {
				closed = true;
				clear();
			}

			// Reopens when there is no catalog or its generation is behind the store. If the
			// opened catalog has retired images, the store is updated with null id and bytes and
			// reopened.
			private void ready() throws Exception {
				if (closed) throw new IOException("Filmdaten geschlossen.");
				if (catalog == null || catalog.generation != store.catalogGeneration()) {
					clear();
					catalog = store.openCatalog();
					if (catalog.hasRetiredImages()) {
						clear();
						store.updateCatalog(null, null);
						catalog = store.openCatalog();
					}
				}
			}
		};
	}

	@Override public void close() {
		if (derived != null) derived.close();
		cache.close();
		imageDescriptors.clear();
		synchronized (metadataViews) {
			metadataViews.clear();
			metadataViewCost = 0;
			metadataGeneration = -1;
		}
	}

	/**
	 * Identical path and canonical body always give the same id; the newline keeps the path
	 * separate from the body text.
	 */
	private static String cacheId(String path, JSONObject body) throws IOException {
		return E2eeLocalStore.digest((path + "\n" + E2eeJson.canonical(body))
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Non-IO failures from the cache are wrapped so callers only deal with IOException.
	 */
	private JSONObject cached(String path, JSONObject body) throws IOException {
		try {
			byte[] bytes = cache.read(cacheId(path, body));
			return bytes == null ? null : E2eeJson.object(bytes, LIMIT);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Die gespeicherten Filmdaten konnten nicht gelesen werden.", e);
		}
	}

	/**
	 * Serves a cached value while it is younger than age milliseconds; for example, saved 1000
	 * with age 86_400_000 stays fresh until now is 86_400_999. A clock reading before saved counts
	 * as stale. A cached envelope is checked before use, so an invalid one fails even if the
	 * network could answer.
	 */
	private JSONObject request(String path, JSONObject body, String schema, long age)
			throws IOException {
		validate(body, requests.optJSONObject("POST " + path), 0);
		JSONObject envelope = cached(path, body);
		if (envelope != null) {
			check(envelope.optJSONObject("value"), body, schema);
			String saved = E2eeJson.string(envelope, "saved");
			// Up to 16 digits without leading zeros keeps Long.parseLong within range.
			if (!saved.matches("0|[1-9][0-9]{0,15}"))
				throw E2eeJson.invalid();
			long savedMilliseconds = Long.parseLong(saved);
			long now = clock.getAsLong();
			if (now >= savedMilliseconds && now - savedMilliseconds < age)
				return envelope.optJSONObject("value");
		}
		JSONObject value;
		try {
			// On failure, a stale cached value is returned for plain IO errors and for
			// provider_unavailable or fetch_pending rejections; other rejections, or any failure
			// with no cache entry, propagate.
			value = transport.call(path, body);
		} catch (IOException e) {
			if (envelope == null) throw e;
			if (!(e instanceof Rejected rejected))
				return envelope.optJSONObject("value");
			if (!Set.of("provider_unavailable", "fetch_pending")
					.contains(rejected.code)) throw e;
			return envelope.optJSONObject("value");
		}
		// Only a reply that passes check() is stored, stamped with the current clock inside the
		// summary change scope.
		check(value, body, schema);
		try {
			byte[] cachedBytes = Json.object("saved", Long.toString(clock.getAsLong()),
					"value", value).toString().getBytes(StandardCharsets.UTF_8);
			if (cachedBytes.length > LIMIT) throw E2eeJson.invalid();
			try (E2eeSummaryReads.Change changes = summaryChange()) {
				cache.write(cacheId(path, body), cachedBytes);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Die Filmdaten konnten nicht gespeichert werden.", e);
		}
		return value;
	}

	/**
	 * Provider ids must be 1 to 10 digits without a leading zero, and languages must look like
	 * "de-DE"; the provider is always "tmdb".
	 */
	static JSONObject identity(String media, String provider, String language)
			throws IOException {
		if (!Set.of("movie", "tv", "person").contains(media)
				|| provider == null || !provider.matches("[1-9][0-9]{0,9}")
				|| language == null || !language.matches("[a-z]{2}-[A-Z]{2}"))
			throw E2eeJson.invalid();
		return Json.object("provider", "tmdb", "media_type", media,
				"provider_id", provider, "language", language);
	}
	private static JSONObject identity(JSONObject value) throws IOException {
		return identity(E2eeJson.string(value, "media_type"),
				E2eeJson.string(value, "provider_id"),
				E2eeJson.string(value, "language"));
	}

	JSONObject resolve(String media, String provider, String language)
			throws IOException {
		// Core records stay fresh for one day.
		return request("/resolve", identity(media, provider, language), "core", 86_400_000);
	}

	JSONObject component(String media, String provider, String language, String component)
			throws IOException {
		// Not every media type has every component; for example "seasons" with "movie" is rejected
		// before any lookup.
		boolean valid = switch (component) {
			case "videos", "releases", "credits" ->
					Set.of("movie", "tv").contains(media);
			case "seasons" -> "tv".equals(media);
			case "filmography" -> "person".equals(media);
			case "images" -> Set.of("movie", "tv", "person").contains(media);
			default -> false;
		};
		if (!valid) throw E2eeJson.invalid();
		JSONObject body = identity(media, provider, language);
		E2eeJson.put(body, "component", component);
		// Components stay fresh for three days.
		return request("/components", body, component, 3 * 86_400_000L);
	}

	/**
	 * Bypasses the cache entirely; cancellation is checked before the call and again before the
	 * reply is checked.
	 */
	private JSONObject transientRequest(String path, JSONObject body, String schema)
			throws IOException {
		E2eeCancellation.check();
		validate(body, requests.optJSONObject("POST " + path), 0);
		JSONObject value = transport.call(path, body);
		E2eeCancellation.check();
		check(value, body, schema);
		return value;
	}

	JSONObject transientComponent(String media, String provider, String language,
			String component) throws IOException {
		JSONObject body = identity(media, provider, language);
		E2eeJson.put(body, "component", component);
		// Unlike component(), there is no media and component table here; the request schema and
		// check() decide.
		return transientRequest("/components", body, component).optJSONObject("data");
	}

	JSONObject transientCore(String media, String provider, String language)
			throws IOException {
		return transientRequest("/resolve",
				identity(media, provider, language), "core").optJSONObject("data");
	}

	Image transientImage(String path, String size) throws IOException {
		return transientImage(path, size, "gallery");
	}

	/**
	 * The reply must have exactly four keys, declare transient storage, echo the usage and give
	 * the same CDN reference computed locally; only then are the bytes fetched through the CDN
	 * path of binary().
	 */
	Image transientImage(String path, String size, String usage) throws IOException {
		if (!Set.of("person", "backdrop", "gallery").contains(usage))
			throw E2eeJson.invalid();
		String reference = E2eeCdn.reference(path, size);
		JSONObject body = Json.object("provider", "tmdb", "path", path,
				"size", size, "usage", usage);
		validate(body, requests.optJSONObject("POST /image/source"), 0);
		JSONObject reply = transport.call("/image/source", body);
		E2eeLibraryData.exact(reply, Set.of("ok", "storage", "usage", "url"));
		if (!Boolean.TRUE.equals(reply.opt("ok"))
				|| !"transient".equals(reply.opt("storage"))
				|| !usage.equals(reply.opt("usage"))
				|| !reference.equals(reply.opt("url")))
			throw E2eeJson.invalid();
		return binary(reference);
	}
	/**
	 * The reply takes one of three forms: a poster descriptor checked like an image reply, a
	 * "missing" marker with an empty URL and a fixed reason, or a transient CDN URL with a known
	 * usage.
	 */
	JSONObject resolveLegacy(String reference) throws IOException {
		if (reference == null || !reference.matches("/media/images/[A-Za-z0-9_.-]{1,255}"))
			throw E2eeJson.invalid();
		JSONObject reply = transport.call("/images/resolve-legacy", Json.object("reference", reference));
		if ("poster".equals(reply.opt("storage"))) {
			check(reply, new JSONObject(), "image");
			return reply;
		}
		if ("missing".equals(reply.opt("storage"))) {
			E2eeLibraryData.exact(reply, Set.of("ok", "storage", "url", "reason"));
			if (!Boolean.TRUE.equals(reply.opt("ok")) || !"".equals(reply.opt("url"))
					|| !"image_reference_removed".equals(reply.opt("reason")))
				throw E2eeJson.invalid();
		} else {
			E2eeLibraryData.exact(reply, Set.of("ok", "storage", "usage", "url"));
			if (!Boolean.TRUE.equals(reply.opt("ok")) || !"transient".equals(reply.opt("storage"))
					|| !Set.of("person", "backdrop", "gallery").contains(reply.optString("usage"))
					|| !E2eeCdn.allowed(reply.optString("url")))
				throw E2eeJson.invalid();
		}
		return reply;
	}

	/**
	 * Poster descriptors are remembered so binary() can use them without a refresh; a missing
	 * image ends in an IOException.
	 */
	Image legacyImage(String reference) throws IOException {
		JSONObject reply = resolveLegacy(reference);
		if ("poster".equals(reply.opt("storage"))) remember(reply, confirmed(reply));
		if ("missing".equals(reply.opt("storage")))
			throw new IOException("Bild nicht verfügbar.");
		return binary(reply.optString("url"));
	}

	JSONObject search(String media, String query, String language, String year, int page)
			throws IOException {
		// Rejects blank input, more than 200 code points, control characters, backslashes and
		// drive-letter paths such as "C:/x"; the query is trimmed before sending.
		if (query == null || query.isBlank() || query.codePointCount(0, query.length()) > 200
				|| query.chars().anyMatch(value -> value < 32 || value == 127)
				|| query.contains("\\")
				|| query.matches("(?i).*[a-z]:[/\\\\].*"))
			throw new IOException("Bitte nur einen Filmtitel eingeben.");
		// Search pages stay fresh for 15 minutes; the page travels as a string, and a missing year
		// becomes JSON null.
		return request("/search", Json.object("provider", "tmdb",
				"media_type", media, "query", query.trim(),
				"language", language, "year", year == null ? JSONObject.NULL : year,
				"page", Integer.toString(page)), "search", 15 * 60_000);
	}

	/**
	 * Posters exist only for movies and series; person identities are rejected.
	 */
	private static JSONObject posterRequest(JSONObject reference, String path,
			String size) throws IOException {
		JSONObject identity = identity(reference);
		if (!Set.of("movie", "tv").contains(identity.optString("media_type")))
			throw E2eeJson.invalid();
		return Json.object("provider", "tmdb",
				"media_type", identity.optString("media_type"),
				"provider_id", identity.optString("provider_id"),
				"path", path, "size", size, "usage", "poster");
	}

	/**
	 * The descriptor is remembered with a proof only if the reply is a confirmed response.
	 */
	JSONObject image(JSONObject reference, String path, String size) throws IOException {
		JSONObject value = transientRequest("/image",
				posterRequest(reference, path, size), "image");
		remember(value, confirmed(value));
		return value;
	}

	/**
	 * Takes poster_path or backdrop_path from the core record, cached or fetched; a JSON null or
	 * empty path means no image. Posters go through a stored descriptor at w500, backdrops through
	 * the transient CDN at w1280.
	 */
	Image cover(JSONObject reference, String kind) throws IOException {
		validatedReference(reference);
		if (!Set.of("poster", "backdrop").contains(kind)) {
			throw E2eeJson.invalid();
		}
		JSONObject core = resolve(reference.optString("media_type"),
				reference.optString("provider_id"),
				reference.optString("language")).optJSONObject("data");
		String source = core.isNull(kind + "_path")
				? "" : core.optString(kind + "_path");
		if (source.isEmpty()) {
			throw new IOException("Kein Bild verfügbar.");
		}
		return kind.equals("poster")
				? binary(image(reference, source, "w500").optString("url"))
				: transientImage(source, "w1280", "backdrop");
	}

	/**
	 * After remembering the new descriptor under its own URL, it is also stored under the old
	 * asset path, so binary() called with the old path finds the fresh descriptor.
	 */
	JSONObject refreshImage(String assetId) throws IOException {
		if (assetId == null || !assetId.matches("[0-9a-f]{64}"))
			throw E2eeJson.invalid();
		JSONObject reply = transport.call("/images/refresh", Json.object("asset_id", assetId));
		check(reply, new JSONObject(), "image");
		remember(reply, confirmed(reply));
		imageDescriptors.put(BASE + "/images/" + assetId, imageDescriptors.get(reply.optString("url")));
		return reply;
	}
	/**
	 * Sends ids in batches of 50 (120 ids make 50, 50 and 20). Returns only entries whose URL
	 * changed, mapping the old image path to the new URL.
	 */
	Map<String, String> demand(Set<String> assetIds) throws IOException {
		var result = new LinkedHashMap<String, String>();
		var requested = new ArrayList<String>(assetIds);
		for (String assetId : requested)
			if (!assetId.matches("[0-9a-f]{64}")) throw E2eeJson.invalid();
		// Every id in a batch must be answered exactly once across images and unavailable; the
		// count check plus the answered set enforce this.
		for (int offset = 0; offset < requested.size(); offset += 50) {
			var batch = new LinkedHashSet<String>(requested.subList(offset,
					Math.min(offset + 50, requested.size())));
			var answered = new HashSet<String>();
			JSONObject reply = transport.call("/images/demand",
					Json.object("asset_ids", new JSONArray(batch)));
			E2eeLibraryData.exact(reply, Set.of("ok", "images", "unavailable"));
			if (!Boolean.TRUE.equals(reply.opt("ok")))
				throw E2eeJson.invalid();
			JSONArray images = reply.optJSONArray("images");
			JSONArray unavailable = reply.optJSONArray("unavailable");
			if (images == null || unavailable == null
					|| images.length() + unavailable.length() != batch.size())
				throw E2eeJson.invalid();
			boolean confirmed = confirmed(reply);
			var descriptors = new ArrayList<JSONObject>();
			var changes = new LinkedHashMap<String, String>();
			for (int index = 0; index < images.length(); index++) {
				JSONObject item = images.optJSONObject(index);
				if (item == null) throw E2eeJson.invalid();
				E2eeLibraryData.exact(item, Set.of("previous_asset_id", "image"));
				String previous = E2eeJson.string(item, "previous_asset_id");
				if (!batch.contains(previous) || !answered.add(previous))
					throw E2eeJson.invalid();
				JSONObject image = item.optJSONObject("image");
				check(image, new JSONObject(), "image");
				String url = image.optString("url");
				descriptors.add(image);
				if (!url.equals(BASE + "/images/" + previous))
					changes.put(BASE + "/images/" + previous, url);
			}
			for (int index = 0; index < unavailable.length(); index++) {
				Object previous = unavailable.opt(index);
				if (!(previous instanceof String id) || !batch.contains(id)
						|| !answered.add(id)) throw E2eeJson.invalid();
			}
			// Descriptors are remembered only after the whole batch has passed validation, so a
			// bad reply leaves the map untouched.
			for (JSONObject image : descriptors) remember(image, confirmed);
			result.putAll(changes);
		}
		return result;
	}
	/**
	 * Allowed CDN URLs are fetched directly with no descriptor. Stored paths resolve through a
	 * remembered descriptor, refreshed when missing or expired; the bytes must then match its
	 * length, digest and MIME type, and the URL must end with the digest. Any failure zeroes the
	 * fetched bytes.
	 */
	Image binary(String pathOrUrl) throws IOException {
		boolean allowed = E2eeCdn.allowed(pathOrUrl);
		if (!allowed && (pathOrUrl == null || !pathOrUrl.matches(BASE + "/images/[0-9a-f]{64}")))
			throw E2eeJson.invalid();
		JSONObject descriptor = null;
		String url = pathOrUrl;
		byte[] bytes = null;
		try {
			if (!allowed) {
				descriptor = imageDescriptors.get(pathOrUrl);
				// The descriptor counts as expired when expires_at, in seconds, is at or before
				// the current time in seconds; the substring strips the base and the 8-character
				// "/images/" to leave the asset id.
				if (descriptor == null || E2eePosterPolicy.seconds(descriptor, "expires_at")
						<= clock.getAsLong() / 1000) descriptor = refreshImage(pathOrUrl.substring(BASE.length() + 8));
				E2eePosterPolicy.validate(descriptor, clock.getAsLong());
				url = descriptor.optString("url");
			}
			Image mapped = null;
			try {
				E2eeCancellation.check();
				if (allowed) {
					mapped = cdn.get(url);
					bytes = mapped.bytes();
				} else {
					// Bereits geladene Bytes wiederverwenden, wenn sie zur Beschreibung passen.
					Image current = reusable.get();
					if (current != null && current.mime().equals(descriptor.optString("mime"))
							&& Long.toString(current.bytes().length).equals(descriptor.optString("bytes"))
							&& E2eeLocalStore.digest(current.bytes()).equals(descriptor.optString("sha256")))
						bytes = current.bytes().clone();
					else
						bytes = binary.get(url);
				}
			} catch (Rejected e) {
				// An expired stored image gets exactly one refresh and refetch; a second expiry
				// propagates.
				if (allowed || !"image_expired".equals(e.code)) throw e;
				descriptor = refreshImage(url.substring(BASE.length() + 8));
				url = descriptor.optString("url");
				bytes = binary.get(url);
			}
			E2eeCancellation.check();
			if (bytes == null || bytes.length == 0 || bytes.length > LIMIT)
				throw E2eeJson.invalid();
			String mime = E2eeImageFormat.signature(bytes);
			if (!allowed) {
				E2eePosterPolicy.validate(descriptor, clock.getAsLong());
				String digest = E2eeLocalStore.digest(bytes);
				if (!url.endsWith("/" + digest)) throw E2eeJson.invalid();
				if (descriptor != null && (!Long.toString(bytes.length).equals(descriptor.optString("bytes"))
						|| !digest.equals(descriptor.optString("sha256"))
						|| !mime.equals(descriptor.optString("mime"))))
					throw E2eeJson.invalid();
			}
			// Times come from the descriptor in seconds, or from the CDN image when there is none;
			// validation is 2 only when the descriptor equals the recorded proof for its URL.
			return new Image(mime, bytes,
					descriptor == null ? mapped == null ? 0 : mapped.fetchedAt() : E2eePosterPolicy.seconds(descriptor, "fetched_at"),
					descriptor == null ? mapped == null ? 0 : mapped.expiresAt() : E2eePosterPolicy.seconds(descriptor, "expires_at"),
					descriptor != null && E2eeJson.canonical(descriptor).equals(descriptorProofs.get(url)) ? 2 : 0,
					descriptor == null ? 0 : descriptor.optInt("width"),
					descriptor == null ? 0 : descriptor.optInt("height"));
		} catch (IOException | RuntimeException e) {
			if (bytes != null) Arrays.fill(bytes, (byte) 0);
			throw e;
		}
	}

	/**
	 * Here validation is 0 or 2; width and height stay 0 when no descriptor supplied them.
	 */
	record Image(String mime, byte[] bytes, long fetchedAt, long expiresAt,
			int validation, int width, int height) {
		Image(String mime, byte[] bytes, long fetchedAt, long expiresAt) {
			this(mime, bytes, fetchedAt, expiresAt, 0, 0, 0);
		}
		Image(String mime, byte[] bytes) { this(mime, bytes, 0, 0); }
	}

	static final class Rejected extends IOException {
		final int httpStatus;
		final String code;
		final boolean retryable;
		final int retryAfterSeconds;
		/**
		 * Without an HTTP status, fetch_pending and provider_unavailable count as retryable, and
		 * fetch_pending suggests a 2-second wait.
		 */
		Rejected(String code) {
			this(code, 0,
					code.equals("fetch_pending") || code.equals("provider_unavailable"),
					code.equals("fetch_pending") ? 2 : 0);
		}
		Rejected(String code, int httpStatus, boolean retryable, int retryAfterSeconds) {
			super(message(code));
			this.code = code;
			this.httpStatus = httpStatus;
			this.retryable = retryable;
			this.retryAfterSeconds = retryAfterSeconds;
		}

		private static String message(String code) {
			return switch (code) {
				case "image_too_large" -> "Dieses Bild ist zu groß.";
				case "provider_not_found" -> "Dieser Titel wurde beim Filmdatenanbieter nicht gefunden.";
				case "provider_invalid" -> "Der Filmdatenanbieter hat keine gültigen Angaben gesendet.";
				case "fetch_pending" -> "Die Filmdaten werden gerade geladen. Bitte kurz warten.";
				case "unauthorized", "forbidden" -> "Die Gerätefreigabe konnte nicht bestätigt werden.";
				default -> "Die Filmdaten konnten gerade nicht geladen werden.";
			};
		}
	}

	/**
	 * Fetching credits and releases here caches them for later cache-only reads; their results are
	 * not returned. Person records load only the core.
	 */
	JSONObject hydrate(String media, String provider, String language) throws IOException {
		JSONObject core = resolve(media, provider, language);
		if (!media.equals("person")) {
			component(media, provider, language, "credits");
			component(media, provider, language, "releases");
			core.optJSONObject("data");
		}
		return core;
	}

	/**
	 * Warms the cache; temporary network errors and the provider_unavailable, fetch_pending and
	 * provider_not_found rejections are swallowed, while all other errors propagate.
	 */
	@Override
	public void prepare(JSONObject reference) throws IOException {
		validatedReference(reference);
		try {
			hydrate(reference.optString("media_type"),
					reference.optString("provider_id"),
					reference.optString("language"));
		} catch (java.net.SocketException | java.net.SocketTimeoutException
				| java.net.UnknownHostException | E2eeWire.Unavailable temporary) {
			// Vorübergehende Netzwerkfehler werden hier ignoriert.
		} catch (Rejected rejected) {
			if (!Set.of("provider_unavailable", "fetch_pending", "provider_not_found")
					.contains(rejected.code))
				throw rejected;
		}
	}

	/**
	 * A reference must have exactly the five keys, provider "tmdb" and a 64-hex revision, and its
	 * identity fields must pass identity().
	 */
	private static void validatedReference(JSONObject reference) throws IOException {
		Set<String> actual = new HashSet<>();
		reference.keys().forEachRemaining(actual::add);
		if (!actual.equals(Set.of("provider", "media_type", "provider_id",
				"language", "revision")) || !"tmdb".equals(E2eeJson.string(reference, "provider"))
				|| !E2eeJson.string(reference, "revision").matches("[0-9a-f]{64}"))
			throw E2eeJson.invalid();
		identity(reference);
	}

	/**
	 * Reads from the cache only, with no freshness limit and no network call; returns null when
	 * nothing is cached.
	 */
	private JSONObject cachedComponent(JSONObject reference, String component) throws IOException {
		JSONObject body = identity(reference);
		E2eeJson.put(body, "component", component);
		JSONObject envelope = cached("/components", body);
		if (envelope == null) return null;
		JSONObject value = envelope.optJSONObject("value");
		check(value, body, component);
		return value.optJSONObject("data");
	}

	/**
	 * Returns the smallest numeric German certification among cached releases; for example "12"
	 * and "16" give 12, while "" or "FSK 12" is skipped. Null when nothing is cached or no entry
	 * qualifies.
	 */
	Integer ageForPrivateDecision(JSONObject identity) throws IOException {
		JSONObject releases = cachedComponent(identity(identity), "releases");
		if (releases == null) return null;
		JSONArray results = releases.optJSONArray("results");
		Integer age = null;
		for (int index = 0; index < results.length(); index++) {
			JSONObject release = results.optJSONObject(index);
			String certification = release.optString("certification", "");
			if (release.optString("iso_3166_1").equals("DE") && certification.matches("[0-9]{1,2}")) {
				int value = Integer.parseInt(certification);
				age = age == null ? value : Math.min(age, value);
			}
		}
		return age;
	}

	/**
	 * A null or empty path gives an empty reference instead of a CDN URL.
	 */
	private static String sourceReference(String path, String size) throws IOException {
		return path == null || path.isEmpty() ? "" : E2eeCdn.reference(path, size);
	}

	static JSONObject reference(JSONObject summary) throws IOException {
		JSONObject identity = summary.optJSONObject("identity");
		if (identity == null) throw E2eeJson.invalid();
		JSONObject result = identity(identity);
		E2eeJson.put(result, "revision", E2eeJson.string(summary, "revision"));
		return result;
	}
	/**
	 * Three reply shapes are checked: search pages, image descriptors, and identity envelopes for
	 * core and component data. Each requires "ok" to be true.
	 */
	private void check(JSONObject value, JSONObject body, String schema) throws IOException {
		if (value == null || !Boolean.TRUE.equals(value.opt("ok")))
			throw E2eeJson.invalid();
		if (schema.equals("search")) {
			E2eeLibraryData.exact(value, Set.of("ok", "page", "total_pages", "results"));
			// The reply must echo the requested page and list at most 20 results, each valid under
			// the core schema and of the requested media type.
			if (!E2eeJson.string(body, "page").equals(E2eeJson.string(value, "page"))
					|| !E2eeJson.string(value, "total_pages").matches("0|[1-9][0-9]{0,8}"))
				throw E2eeJson.invalid();
			JSONArray results = value.optJSONArray("results");
			if (results == null || results.length() > 20) throw E2eeJson.invalid();
			for (int index = 0; index < results.length(); index++) {
				JSONObject summary = results.optJSONObject(index);
				validate(summary, schemas.optJSONObject("core"), 0);
				if (!body.optString("media_type").equals(summary.optString("media_type")))
					throw E2eeJson.invalid();
			}
		} else if (schema.equals("image")) {
			E2eeLibraryData.exact(value, Set.of("ok", "storage", "asset_id", "url",
					"mime", "width", "height", "bytes", "sha256", "fetched_at",
					"expires_at"));
			E2eePosterPolicy.validate(value, clock.getAsLong());
			String asset = E2eeJson.string(value, "asset_id");
			String digest = E2eeJson.string(value, "sha256");
			if (!"poster".equals(value.opt("storage")) || !asset.matches("[0-9a-f]{64}")
					|| !asset.equals(digest)
					|| !E2eeJson.string(value, "url").equals(BASE + "/images/" + asset)
					|| !Set.of("image/jpeg", "image/png", "image/webp")
						.contains(E2eeJson.string(value, "mime")))
				throw E2eeJson.invalid();
			Object widthValue = value.opt("width");
			Object heightValue = value.opt("height");
			if (!(widthValue instanceof Number) || !(heightValue instanceof Number)) throw E2eeJson.invalid();
			var width = number(widthValue);
			var height = number(heightValue);
			// Width and height must be positive integers whose product is at most 40,000,000; for
			// example 8000 by 5000 passes and 8000 by 5001 fails.
			if (width.signum() <= 0 || height.signum() <= 0
					|| width.stripTrailingZeros().scale() > 0
					|| height.stripTrailingZeros().scale() > 0
					|| width.multiply(height).compareTo(java.math.BigDecimal.valueOf(40_000_000L)) > 0)
				throw E2eeJson.invalid();
			String bytes = E2eeJson.string(value, "bytes");
			if (!bytes.matches("[1-9][0-9]{0,8}") || Long.parseLong(bytes) > LIMIT)
				throw E2eeJson.invalid();
		} else {
			E2eeLibraryData.exact(value, Set.of("ok", "identity", "revision",
					"stale", "requested_language", "effective_language", "data"));
			JSONObject identity = value.optJSONObject("identity");
			// The identity must canonically equal the one rebuilt from the request body;
			// effective_language may be null, otherwise it must look like "de-DE".
			if (identity == null || !E2eeJson.canonical(identity)
					.equals(E2eeJson.canonical(identity(body))))
				throw E2eeJson.invalid();
			if (!E2eeJson.string(value, "revision").matches("[0-9a-f]{64}") ||
					!(value.opt("stale") instanceof Boolean) ||
					!body.optString("language").equals(E2eeJson.string(value,
							"requested_language")) ||
					!value.isNull("effective_language")
					&& !E2eeJson.string(value, "effective_language")
						.matches("[a-z]{2}-[A-Z]{2}")) throw E2eeJson.invalid();
			JSONObject data = value.optJSONObject("data");
			validate(data, schemas.optJSONObject(schema), 0);
			// Core data must also name the requested id and media type.
			if (schema.equals("core") && (!body.optString("provider_id")
					.equals(data.optString("id")) || !body.optString("media_type")
					.equals(data.optString("media_type"))))
				throw E2eeJson.invalid();
		}
	}

	/**
	 * With a non-negative generation, views are shared and dropped as a whole when the generation
	 * changes. With a negative one, only an open ReadScope memoizes results. Callers always get
	 * their own copy.
	 */
	@Override public JSONObject metadata(JSONObject reference) throws IOException {
		long generation;
		try {
			generation = cache.generation();
		} catch (Exception e) {
			throw new IOException("Die gespeicherten Filmdaten konnten nicht gelesen werden.", e);
		}
		if (generation >= 0) {
			String key = E2eeJson.canonical(reference);
			E2eeReplyView view;
			synchronized (metadataViews) {
				if (metadataGeneration != generation) {
					metadataViews.clear();
					metadataViewCost = 0;
					metadataGeneration = generation;
				}
				view = metadataViews.get(key);
			}
			// The view is built outside the lock and inserted only if the generation is still the
			// same; when parsing gives no view, the built text is returned without caching.
			if (view == null) {
				String built = readMetadata(reference).toString();
				view = E2eeReplyView.parse(built, METADATA_VIEW_BUDGET);
				if (view == null) return E2eeJson.object(built, LIMIT);
				synchronized (metadataViews) {
					if (metadataGeneration == generation) {
						// A replaced entry is removed first so its cost is subtracted and the new
						// view goes to the end. The oldest entries are evicted until fewer than
						// 2000 remain and the new view fits the byte budget.
						var previous = metadataViews.remove(key);
						if (previous != null) metadataViewCost -= previous.estimatedBytes;
						while (!metadataViews.isEmpty() && (metadataViews.size() >= 2_000
								|| metadataViewCost + view.estimatedBytes > METADATA_VIEW_BUDGET)) {
							var eldest = metadataViews.entrySet().iterator();
							metadataViewCost -= eldest.next().getValue().estimatedBytes;
							eldest.remove();
						}
						metadataViews.put(key, view);
						metadataViewCost += view.estimatedBytes;
					}
				}
			}
			return view.copy();
		}
		Map<String, JSONObject> scoped = readViews.get();
		if (scoped == null) return readMetadata(reference);
		String key = E2eeJson.canonical(reference);
		JSONObject found = scoped.get(key);
		if (found == null) {
			JSONObject built = readMetadata(reference);
			// The memo keeps a reparsed copy and later hits return another copy, so callers cannot
			// change what the memo holds.
			scoped.put(key, E2eeJson.object(built.toString(), LIMIT));
			return built;
		}
		return E2eeJson.object(found.toString(), LIMIT);
	}

	/**
	 * Derived views are keyed by reference and a cache fingerprint over the core, credits and
	 * videos entries. A result is stored only if it is non-empty and the fingerprint is unchanged
	 * after building, so a write during the build cannot store mixed data.
	 */
	private JSONObject readMetadata(JSONObject reference) throws IOException {
		if (derived == null) return readMetadataSources(reference);
		validatedReference(reference);
		JSONObject core = identity(reference);
		java.util.List<String> ids = new java.util.ArrayList<>();
		ids.add(cacheId("/resolve", core));
		for (String name : java.util.List.of("credits", "videos")) {
			JSONObject body = identity(reference);
			E2eeJson.put(body, "component", name);
			ids.add(cacheId("/components", body));
		}
		try {
			String fingerprint = cache.fingerprint(ids);
			String key = E2eeJson.canonical(reference);
			if (fingerprint == null) return readMetadataSources(reference);
			JSONObject cached = derived.get(key, fingerprint);
			if (cached != null) return cached;
			JSONObject built = readMetadataSources(reference);
			if (fingerprint.equals(cache.fingerprint(ids)) && built.length() > 0)
				derived.put(key, fingerprint, built);
			return built;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Die gespeicherten Filmdaten konnten nicht gelesen werden.", e);
		}
	}

	/**
	 * Builds display metadata from cached records only and returns an empty object when no core
	 * record is cached.
	 */
	private JSONObject readMetadataSources(JSONObject reference) throws IOException {
		validatedReference(reference);
		JSONObject body = identity(reference);
		JSONObject envelope = cached("/resolve", body);
		if (envelope == null) return new JSONObject();
		JSONObject value = envelope.optJSONObject("value");
		check(value, body, "core");
		JSONObject core = value.optJSONObject("data");
		String media = body.optString("media_type");
		String date = core.optString(media.equals("tv") ? "first_air_date" : "release_date", "");
		// Only dates starting with a four-digit year 1xxx or 2xxx give a year; "1999-05-01" gives
		// 1999, anything else null.
		Object year = date.matches("[12][0-9]{3}-.*")
				? Integer.parseInt(date.substring(0, 4)) : JSONObject.NULL;
		JSONArray genres = new JSONArray();
		JSONArray coreGenres = core.optJSONArray("genres");
		if (coreGenres != null) for (int index = 0; index < coreGenres.length(); index++)
			genres.put(coreGenres.optJSONObject(index).optString("name"));
		Object runtime = core.opt("runtime");
		JSONArray episodeRuntimes = core.optJSONArray("episode_run_time");
		// When runtime is missing or null, the first episode runtime is used.
		if ((runtime == null || runtime == JSONObject.NULL) && episodeRuntimes != null
				&& episodeRuntimes.length() > 0) runtime = episodeRuntimes.opt(0);
		JSONObject metadata = Json.object(
				"display_title", core.optString(media.equals("tv") ? "name" : "title", ""),
				"overview", core.opt("overview"),
				"tagline", core.opt("tagline"),
				"rating", core.opt("vote_average"),
				"votes", core.opt("vote_count"),
				"year", year,
				"release_date", date,
				"runtime", runtime,
				"genres", genres,
				"status", core.opt("status"),
				"total_seasons", core.opt("number_of_seasons"),
				"total_episodes", core.opt("number_of_episodes"));
		JSONObject collection = core.optJSONObject("belongs_to_collection");
		if (collection != null) E2eeJson.put(metadata, "collection", collection.opt("name"));
		// The poster is always left empty here; the backdrop becomes a w1280 CDN reference.
		E2eeJson.put(metadata, "poster", "");
		E2eeJson.put(metadata, "backdrop", sourceReference(core.isNull("backdrop_path")
				? null : core.optString("backdrop_path", null), "w1280"));
		JSONObject credits = cachedComponent(body, "credits");
		JSONObject videos = cachedComponent(body, "videos");
		JSONArray cast = new JSONArray();
		Set<String> directors = new LinkedHashSet<>(), writers = new LinkedHashSet<>();
		if (credits != null) {
			JSONArray actors = credits.optJSONArray("cast");
			// At most the first 16 cast entries are kept, each with a w185 photo reference.
			for (int index = 0; index < Math.min(16, actors.length()); index++) {
				JSONObject actor = actors.optJSONObject(index);
				cast.put(Json.object("id", actor.opt("id"), "name", actor.opt("name"),
						"character", actor.opt("character"), "photo", sourceReference(
								actor.isNull("profile_path") ? null
								: actor.optString("profile_path"), "w185")));
			}
			JSONArray crew = credits.optJSONArray("crew");
			for (int index = 0; index < crew.length(); index++) {
				JSONObject person = crew.optJSONObject(index);
				String job = person.optString("job");
				String name = person.optString("name");
				if (Set.of("Director", "Series Director").contains(job)) directors.add(name);
				if (Set.of("Writer", "Screenplay", "Story").contains(job)) writers.add(name);
			}
		}
		// Series without a listed director fall back to their creators.
		if (media.equals("tv") && directors.isEmpty()) {
			JSONArray creators = core.optJSONArray("created_by");
			if (creators != null) for (int index = 0; index < creators.length(); index++)
				directors.add(creators.optJSONObject(index).optString("name"));
		}
		E2eeJson.put(metadata, "cast", cast);
		// Directors and writers are de-duplicated in first-seen order and cut to three each.
		E2eeJson.put(metadata, "crew", Json.object("director", new JSONArray(new java.util.ArrayList<>(directors)
						.subList(0, Math.min(3, directors.size()))), "writer",
				new JSONArray(new java.util.ArrayList<>(writers)
						.subList(0, Math.min(3, writers.size())))));
		String trailer = "";
		if (videos != null) {
			JSONArray videoResults = videos.optJSONArray("results");
			int score = -1;
			for (int index = 0; index < videoResults.length(); index++) {
				JSONObject video = videoResults.optJSONObject(index);
				if (!video.optString("site").equals("YouTube") || !video.optString("key")
						.matches("[A-Za-z0-9_-]{11}")) continue;
				// Trailers score 10 and other videos 3, plus 4 for German and 2 for official; for
				// example an official German teaser scores 9 and loses to any trailer. Only
				// strictly higher scores replace, so the earliest entry wins a tie.
				int candidate = (video.optString("type").equals("Trailer") ? 10 : 3)
						+ (video.optString("iso_639_1").equals("de") ? 4 : 0)
						+ (video.optBoolean("official") ? 2 : 0);
				if (candidate > score) {
					trailer = video.optString("key");
					score = candidate;
				}
			}
		}
		E2eeJson.put(metadata, "trailer", trailer);
		return metadata;
	}

	/**
	 * Converts through the number's text; NaN and infinite values are rejected.
	 */
	private static java.math.BigDecimal number(Object value) throws IOException {
		if (value instanceof Number number && Double.isFinite(number.doubleValue()))
			try {
				return new java.math.BigDecimal(number.toString());
			} catch (NumberFormatException ignored) {
				throw E2eeJson.invalid();
			}
		throw E2eeJson.invalid();
	}

	/**
	 * Checks a subset of JSON Schema. A null schema or nesting deeper than 64 rejects, so a
	 * missing request schema rejects the request. With anyOf, the first matching branch decides
	 * and the other keywords at that level are skipped.
	 */
	static void validate(Object value, JSONObject schema, int depth) throws IOException {
		if (schema == null || depth > 64) throw E2eeJson.invalid();
		JSONArray choices = schema.optJSONArray("anyOf");
		if (choices != null) {
			for (int index = 0; index < choices.length(); index++) try {
				validate(value, choices.optJSONObject(index), depth + 1);
				return;
			} catch (IOException ignored) {
			}
			throw E2eeJson.invalid();
		}
		Object typeValue = schema.opt("type");
		java.util.List<String> types = typeValue instanceof String text
				? java.util.List.of(text)
				: typeValue instanceof JSONArray list ? E2eeLibraryData.strings(list)
				: java.util.List.of();
		String actual = value == null || value == JSONObject.NULL ? "null"
				: value instanceof JSONObject ? "object"
				: value instanceof JSONArray ? "array"
				: value instanceof String ? "string"
				: value instanceof Boolean ? "boolean"
				: value instanceof Number ? "number" : "unknown";
		// A number without a fractional part, such as 3.0, also satisfies the "integer" type; an
		// empty type list accepts any type.
		boolean integer = actual.equals("number") && number(value).stripTrailingZeros().scale() <= 0;
		if (!types.isEmpty() && !types.contains(actual)
				&& (!integer || !types.contains("integer"))) throw E2eeJson.invalid();
		if (schema.has("const") && !Objects.equals(schema.opt("const"), value))
			throw E2eeJson.invalid();
		JSONArray allowed = schema.optJSONArray("enum");
		if (allowed != null) {
			boolean match = false;
			for (int index = 0; index < allowed.length(); index++)
				match |= Objects.equals(allowed.opt(index), value);
			if (!match) throw E2eeJson.invalid();
		}
		if (value instanceof String text) {
			int length = text.codePointCount(0, text.length());
			// Length counts code points, and the pattern must match the whole string, as
			// String.matches requires.
			if (length < schema.optInt("minLength", 0) ||
					length > schema.optInt("maxLength", Integer.MAX_VALUE) ||
					schema.has("pattern") && !text.matches(schema.optString("pattern")))
				throw E2eeJson.invalid();
		}
		if (actual.equals("number")) {
			var number = number(value);
			if (schema.has("minimum") && number.compareTo(number(schema.opt("minimum"))) < 0 ||
					schema.has("maximum") && number.compareTo(number(schema.opt("maximum"))) > 0)
				throw E2eeJson.invalid();
		}
		if (value instanceof JSONObject object) {
			JSONObject properties = schema.optJSONObject("properties");
			JSONArray required = schema.optJSONArray("required");
			// Every required key must be present; keys without a property schema fail only when
			// additionalProperties is false.
			if (required != null) for (String key : E2eeLibraryData.strings(required))
				if (!object.has(key)) throw E2eeJson.invalid();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (properties != null && properties.has(key))
					validate(object.opt(key), properties.optJSONObject(key), depth + 1);
				else if (Boolean.FALSE.equals(schema.opt("additionalProperties")))
					throw E2eeJson.invalid();
			}
		}
		// Array length is checked against minItems and maxItems, then each element against the
		// items schema.
		if (value instanceof JSONArray list) {
			if (list.length() < schema.optInt("minItems", 0) ||
					list.length() > schema.optInt("maxItems", Integer.MAX_VALUE))
				throw E2eeJson.invalid();
			JSONObject itemSchema = schema.optJSONObject("items");
			if (itemSchema != null) for (int index = 0; index < list.length(); index++)
				validate(list.opt(index), itemSchema, depth + 1);
		}
	}
}
