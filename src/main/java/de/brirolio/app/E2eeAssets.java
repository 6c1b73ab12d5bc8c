/*
 * Models private assets (images and journals) and moves them to and from a chunked JSON form.
 * Asset is a validated, immutable description whose bytes come from a Content. Content is either
 * an in-memory copy or a StoredContent that streams chunks back from a Chunks store. write splits
 * each asset into parts of at most 1 MiB, hands each part to a snapshot sink, and verifies the
 * declared SHA-256 against the streamed bytes. Reader does the reverse one decrypted part at a
 * time: it stores each chunk through Chunks and checks ordering, identity, size and hash. Only
 * after an asset's last part does it emit an Asset backed by the stored chunk references. rebind
 * points such assets at another Chunks store.
 */
package de.brirolio.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

final class E2eeAssets {
        /**
         * 1 GiB (1073741824 bytes), which still fits in an int. Reader relies on that when it
         * parses total_bytes with Integer.parseInt.
         */
        static final int MAX_ASSET = 1024 * 1024 * 1024;
        /**
         * The only categories an Asset may carry. Anything else fails the Asset constructor.
         */
        private static final Set<String> CATEGORIES = Set.of("household_image",
                        "profile_image", "repair_journal");

        /**
         * put returns a reference for the bytes it keeps, and get must return the bytes for a
         * reference that put produced.
         */
        interface Chunks {
                String put(byte[] data) throws IOException;
                byte[] get(String reference) throws IOException;
        }

        /**
         * write relies on open yielding exactly size() bytes. It fails on a stream that ends early
         * and on one with bytes left over.
         */
        interface Content {
                InputStream open() throws IOException;
                long size();
        }

        /**
         * Immutable. Equality covers every field, and toString hides them all.
         */
        static final class Asset {
                private final String id;
                private final String category;
                private final String path;
                private final String mime;
                private final Content content;
                private final String sha256;

                Asset(String id, String category, String path, String mime,
                                Content content, String sha256) {
                        // Accepted values: id is 32 lowercase hex characters, path passes path(),
                        // mime is at most 128 characters of the form type/subtype, size is between
                        // 0 and MAX_ASSET, and sha256 is 64 lowercase hex characters. The digest
                        // is not compared with the content here. write and Reader.part do that.
                        if (id == null || !id.matches("[0-9a-f]{32}")
                                        || !CATEGORIES.contains(category)
                                        || !E2eeAssets.path(path) || mime == null
                                        || mime.length() > 128
                                        || !mime.matches(
                                                        "[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
                                        || content == null
                                        || content.size() > MAX_ASSET
                                        || content.size() < 0 || sha256 == null
                                        || !sha256.matches("[0-9a-f]{64}"))
                                throw new IllegalArgumentException(
                                                "Invalid private asset");
                        this.id = id; this.category = category; this.path = path;
                        this.mime = mime; this.content = content;
                        this.sha256 = sha256;
                }

                Asset(String id, String category, String path, String mime,
                                byte[] data) throws IOException {
                        // memory copies the array, so later changes by the caller do not reach the
                        // asset. The string from E2eeLocalStore.digest must pass the 64-hex check
                        // of the main constructor, or an IllegalArgumentException is thrown.
                        this(id, category, path, mime, memory(data),
                                        E2eeLocalStore.digest(data));
                }

                public String id() { return id; }
                public String category() { return category; }
                public String path() { return path; }
                public String mime() { return mime; }
                public Content content() { return content; }
                /**
                 * Loads the whole content into memory only up to 64 MiB (67108864 bytes). It
                 * refuses larger declared sizes before opening and passes the same limit to
                 * ApiClient.readBytes while reading.
                 */
                byte[] bytes() throws IOException {
                        if (content.size() > 67108864L)
                                throw E2eeJson.invalid();
                        try (InputStream input = content.open()) {
                                return ApiClient.readBytes(input, 67108864);
                        }
                }
                public String sha256() { return sha256; }
                /**
                 * Content from memory() is an anonymous class with identity equality, so two
                 * Assets built from equal arrays are not equal. StoredContent is a record and
                 * compares its storage, chunk list and size.
                 */
                @Override public final boolean equals(Object o) {
                        if (!(o instanceof Asset)) return false;
                        Asset other = (Asset) o;
                        return Objects.equals(id, other.id)
                                        && Objects.equals(category, other.category)
                                        && Objects.equals(path, other.path)
                                        && Objects.equals(mime, other.mime)
                                        && Objects.equals(content, other.content)
                                        && Objects.equals(sha256, other.sha256);
                }
                @Override public final int hashCode() {
                        return Objects.hash(id, category, path, mime, content, sha256);
                }
                @Override public String toString() { return "PrivateAsset[protected]"; }
        }

        /**
         * The clone is shared by every stream that open returns. Each open starts at byte 0, so
         * the content can be read any number of times.
         */
        private static Content memory(byte[] bytes) {
                byte[] stored = bytes.clone();
                return new Content() {
                        @Override public InputStream open() {
                                return new ByteArrayInputStream(stored);
                        }
                        @Override public long size() { return stored.length; }
                };
        }

        /**
         * Accepts only a relative, non-empty path of at most 4096 characters, with no backslash or
         * colon. The -1 limit keeps trailing empty segments, so "a/" and "a//b" fail on an empty
         * segment. "." and ".." segments and control characters below 32 or equal to 127 are also
         * rejected. "photos/a.jpg" passes, while "photos/../a.jpg" does not.
         */
        private static boolean path(String value) {
                if (value == null || value.isEmpty() || value.length() > 4096
                                || value.startsWith("/") || value.contains("\\")
                                || value.contains(":")) return false;
                for (String part : value.split("/", -1)) {
                        if (part.isEmpty() || part.equals(".") || part.equals("..")
                                        || part.chars().anyMatch(c -> c < 32 || c == 127))
                                return false;
                }
                return true;
        }

        /**
         * Fills exactly length bytes or fails. End of stream before that is treated as invalid
         * data, and a read that returns zero bytes is simply repeated.
         */
        private static byte[] readChunk(InputStream input, int length)
                        throws IOException {
                byte[] result = new byte[length];
                int position = 0;
                while (position < length) {
                        int bytes = input.read(result, position,
                                        length - position);
                        if (bytes < 0) throw E2eeJson.invalid();
                        if (bytes != 0) position += bytes;
                }
                return result;
        }

        /**
         * Parts are emitted in list order. A duplicate id or a duplicate category:path pair stops
         * the loop before that asset's first part, but parts of earlier assets have already
         * reached the sink.
         */
        static void write(List<Asset> assets, E2eeSnapshot.Sink sink)
                        throws Exception {
                E2eeImagePolicy.requireWritable(assets);
                Set<String> ids = new HashSet<>();
                Set<String> paths = new HashSet<>();
                for (Asset asset : assets) {
                        if (!ids.add(asset.id) || !paths.add(
                                        asset.category + ":" + asset.path))
                                throw E2eeJson.invalid();
                        long size = asset.content.size();
                        // The chunk count is the ceiling of size over 1 MiB, with at least one
                        // chunk, so an empty asset still yields one part with empty data. For
                        // 2,500,000 bytes, (2,500,000 + 1,048,575) / 1,048,576 = 3, and the parts
                        // hold 1,048,576, 1,048,576 and 402,848 bytes.
                        long chunkSize = 1048576;
                        int chunks = Math.max(1,
                                        (int) ((size + chunkSize - 1) / chunkSize));
                        MessageDigest whole = MessageDigest.getInstance("SHA-256");
                        long remaining = asset.content.size();
                        try (InputStream input = asset.content.open()) {
                                for (int index = 0; index < chunks; index++) {
                                        // Every chunk but the last is a full 1 MiB, and the last
                                        // takes whatever is left.
                                        int expected = (int) Math.min(
                                                        chunkSize, remaining);
                                        byte[] bytes = readChunk(input, expected);
                                        try {
                                                if (bytes.length != expected)
                                                        throw E2eeJson.invalid();
                                                remaining -= bytes.length;
                                                whole.update(bytes);
                                                // index, count and total_bytes are written as
                                                // decimal strings because Reader.part reads every
                                                // field with E2eeJson.string. The fields other than
                                                // index and data repeat in each part, and Reader
                                                // compares them across the parts of one asset.
                                                JSONObject part = Json.object("schema", "ck-private-library-1",
                                                                "kind", "asset", "asset_id", asset.id,
                                                                "category", asset.category, "relative_path", asset.path,
                                                                "mime", asset.mime, "index", Integer.toString(index),
                                                                "count", Integer.toString(chunks),
                                                                "total_bytes", Long.toString(asset.content.size()),
                                                                "sha256", asset.sha256,
                                                                "data", E2eeCrypto.b64(bytes));
                                                // Keeps each serialized part within the 2 MiB limit
                                                // that Reader.part passes to E2eeJson.object when
                                                // parsing it back.
                                                if (E2eeSnapshot.bytes(part).length > 2097152)
                                                        throw E2eeJson.invalid();
                                                sink.part(part);
                                        } finally {
                                                Arrays.fill(bytes, (byte) 0);
                                        }
                                }
                                // Checked only after every part has gone to the sink. Extra bytes
                                // beyond size, or a digest that differs from the declared sha256,
                                // fail the write after the parts were already emitted.
                                if (input.read() != -1
                                                || !hex(whole.digest()).equals(
                                                                asset.sha256))
                                        throw E2eeJson.invalid();
                        }
                }
        }

        /**
         * The list is copied, so changes to the caller's list do not alter the content.
         */
        static Content content(Chunks storage, List<String> chunks, long size) {
                return new StoredContent(storage, List.copyOf(chunks), size);
        }

        /**
         * size is the declared total and is not recomputed from the chunks. Each stream fetches
         * chunks from storage lazily, one at a time, in list order.
         */
        private record StoredContent(Chunks storage, List<String> chunks,
                        long size) implements Content {
                @Override public InputStream open() {
                        return new InputStream() {
                                // chunk is the index of the next reference to fetch, and offset is
                                // the read position inside current.
                                private int chunk;
                                private int offset;
                                private byte[] current;
                                private boolean closed;

                                // Makes sure current has at least one unread byte. Each exhausted
                                // chunk is zeroed and dropped before the next is fetched, and the
                                // loop skips empty chunks. Returns false once all references are
                                // used, and throws after close.
                                private boolean ready() throws IOException {
                                        if (closed)
                                                throw new IOException("Closed private image");
                                        while (current == null
                                                        || offset == current.length) {
                                                if (current != null)
                                                        Arrays.fill(current, (byte) 0);
                                                current = null;
                                                if (chunk == chunks.size())
                                                        return false;
                                                current = storage.get(chunks.get(chunk++));
                                                offset = 0;
                                        }
                                        return true;
                                }

                                @Override public int read() throws IOException {
                                        if (!ready())
                                                return -1;
                                        // Masking returns 0 to 255, so a byte of value -1 is not
                                        // mistaken for end of stream.
                                        return current[offset++] & 0xff;
                                }

                                @Override public int read(byte[] target,
                                                int position, int requested)
                                                throws IOException {
                                        // The check is written as position > target.length -
                                        // requested so that a large position + requested cannot
                                        // overflow int and slip through.
                                        if (position < 0 || requested < 0
                                                        || position > target.length
                                                                        - requested)
                                                throw new IndexOutOfBoundsException();
                                        // A zero-length request returns 0 even at end of stream,
                                        // without fetching a chunk.
                                        if (requested == 0) return 0;
                                        if (!ready()) return -1;
                                        // One call never crosses a chunk boundary, so it can
                                        // return fewer bytes than requested before the end.
                                        // readChunk loops for that reason.
                                        int count = Math.min(requested,
                                                        current.length - offset);
                                        System.arraycopy(current, offset,
                                                        target, position, count);
                                        offset += count;
                                        return count;
                                }

                                // Can be called repeatedly. Any later read throws the "Closed
                                // private image" IOException from ready.
                                @Override public void close() {
                                        if (current != null)
                                                Arrays.fill(current, (byte) 0);
                                        current = null;
                                        closed = true;
                                }
                        };
                }
        }

        /**
         * Only assets whose content is StoredContent are accepted, and an in-memory asset makes
         * the whole call fail. The chunk references and size are kept and resolved in the new
         * storage, so they must exist there. The returned list is unmodifiable.
         */
        static List<Asset> rebind(List<Asset> assets, Chunks storage)
                        throws IOException {
                List<Asset> result = new ArrayList<>();
                for (Asset asset : assets) {
                        if (!(asset.content instanceof StoredContent stored))
                                throw E2eeJson.invalid();
                        result.add(new Asset(asset.id, asset.category, asset.path,
                                        asset.mime, new StoredContent(storage,
                                                        stored.chunks, stored.size),
                                        asset.sha256));
                }
                return List.copyOf(result);
        }

        private static String hex(byte[] data) { return E2eeLocalStore.hex(data); }

        /**
         * Stateful parser for the parts that write emits, fed one decrypted plaintext at a time.
         * Only one asset can be in progress, so its parts must arrive consecutively with indexes 0
         * to count-1. finish must be called at the end.
         */
        static final class Reader {
                private final Chunks storage;
                private final List<Asset> result = new ArrayList<>();
                private final Set<String> ids = new HashSet<>();
                private final Set<String> paths = new HashSet<>();
                /**
                 * identity holds the fields that must stay equal across one asset's parts. index
                 * is the next expected part, size is the declared total, received counts the bytes
                 * so far, and pending collects the chunk references. pending is null between
                 * assets.
                 */
                private JSONObject identity; private int count; private int index;
                private int size; private long received; private List<String> pending;
                private MessageDigest digest;
                Reader(Chunks storage) { this.storage = Objects.requireNonNull(storage); }
                String part(byte[] plaintext) throws IOException {
                        // Parses with the same 2 MiB cap that write enforces, and checks the key
                        // set against exactly the eleven fields write puts in a part.
                        JSONObject object = E2eeJson.object(plaintext, 2097152);
                        E2eeLibraryData.exact(object, Set.of("schema", "kind", "asset_id",
                                        "category", "relative_path", "mime", "index", "count",
                                        "total_bytes", "sha256", "data"));
                        if (!"ck-private-library-1".equals(E2eeJson.string(object, "schema"))
                                        || !"asset".equals(E2eeJson.string(object, "kind")))
                                throw E2eeJson.invalid();
                        String chunk = E2eeJson.string(object, "index");
                        String total = E2eeJson.string(object, "total_bytes");
                        String chunks = E2eeJson.string(object, "count");
                        // Caps count at 65536 parts and total_bytes at MAX_ASSET before either
                        // value is used.
                        if (!E2eeLibraryData.counter(chunk, true)
                                        || !E2eeLibraryData.counter(total, true)
                                        || !E2eeLibraryData.counter(chunks, false)
                                        || Long.parseLong(chunks) > 65536L
                                        || Long.parseLong(total) > MAX_ASSET)
                                throw E2eeJson.invalid();
                        // Includes every field except index and data, so any change to them
                        // between parts of one asset is detected.
                        JSONObject partIdentity = Json.object();
                        for (String key : List.of("asset_id", "category", "relative_path",
                                        "mime", "count", "total_bytes", "sha256"))
                                E2eeJson.put(partIdentity, key, E2eeJson.string(object, key));
                        // A new asset can only start with index "0". Its count, size and a fresh
                        // SHA-256 state are fixed from this first part.
                        if (pending == null) {
                                if (!chunk.equals("0")) throw E2eeJson.invalid();
                                identity = partIdentity; index = 0;
                                count = Integer.parseInt(chunks); size = Integer.parseInt(total);
                                received = 0; pending = new ArrayList<>();
                                try { digest = MessageDigest.getInstance("SHA-256"); }
                                catch (GeneralSecurityException error) { throw E2eeJson.invalid(); }
                        }
                        // The part must carry the next expected index and the same identity as the
                        // asset's first part. Interleaving two assets, or skipping or repeating a
                        // part, is rejected. For the first part this compares the identity with
                        // itself.
                        if (!chunk.equals(Integer.toString(index))
                                        || !E2eeJson.canonical(identity).equals(
                                                        E2eeJson.canonical(partIdentity)))
                                throw E2eeJson.invalid();
                        byte[] data;
                        // Decodes at most 2 MiB, and a decode failure is reported as invalid data.
                        try { data = E2eeCrypto.decode(E2eeJson.string(object, "data"),
                                        0, 2097152); }
                        catch (E2eeCrypto.Failure error) { throw E2eeJson.invalid(); }
                        try {
                                received += data.length;
                                // Fails as soon as the running total exceeds the declared size,
                                // before the chunk is hashed or stored.
                                if (received > size) throw E2eeJson.invalid();
                                digest.update(data);
                                // The chunk is stored at once, and only its reference is kept. The
                                // decoded array is zeroed afterwards either way.
                                pending.add(storage.put(data));
                        } finally { Arrays.fill(data, (byte) 0); }
                        index++;
                        // With count 3, parts 0, 1 and 2 arrive, index becomes 3 after the last
                        // one, and the asset is completed.
                        if (index == count) {
                                try {
                                        String sha = E2eeJson.string(object, "sha256");
                                        // The received bytes must equal total_bytes exactly, and
                                        // the running digest must match the sha256 that every part
                                        // of this asset repeats.
                                        if (received != size
                                                        || !hex(digest.digest()).equals(sha))
                                                throw E2eeJson.invalid();
                                        // The constructor checks id, category, path, mime, size
                                        // and hash format again. Its IllegalArgumentException is
                                        // turned into the same invalid-data error below.
                                        Asset asset = new Asset(
                                                        E2eeJson.string(object, "asset_id"),
                                                        E2eeJson.string(object, "category"),
                                                        E2eeJson.string(object, "relative_path"),
                                                        E2eeJson.string(object, "mime"),
                                                        content(storage, List.copyOf(pending), size),
                                                        sha);
                                        // The sets persist for the whole Reader, so a repeated id
                                        // or category:path pair in a later asset fails as in
                                        // write.
                                        if (!ids.add(asset.id) || !paths.add(
                                                        asset.category + ":" + asset.path))
                                                throw E2eeJson.invalid();
                                        // Resetting pending lets the next part start a new asset
                                        // at index 0.
                                        result.add(asset); pending = null;
                                } catch (IllegalArgumentException error) {
                                        throw E2eeJson.invalid();
                                }
                        }
                        // Returns the part's asset_id for every part, not just the last one of an
                        // asset.
                        return E2eeJson.string(object, "asset_id");
                }
                /**
                 * An asset left unfinished makes finish fail. With no parts at all it returns an
                 * empty list. The list is an unmodifiable copy.
                 */
                List<Asset> finish() throws IOException {
                        if (pending != null) throw E2eeJson.invalid();
                        return List.copyOf(result);
                }
        }
}
