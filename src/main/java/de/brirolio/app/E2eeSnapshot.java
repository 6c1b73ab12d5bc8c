/*
 * Turns library data into snapshot parts of at most 2 MiB (2097152 bytes) of canonical JSON and
 * reassembles them. write goes table by table, packing rows into table parts; a row too large even
 * alone becomes a run of record_fragment parts sharing a fresh id, the count and a digest of the
 * whole record. Reader takes parts in written order: table parts go straight to the library data,
 * while fragments must arrive consecutively from index 0 with matching id, digest and count, and
 * the joined record is digest-checked and parsed as a table part. Buffers holding record bytes are
 * zeroed after use.
 */
package de.brirolio.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class E2eeSnapshot {
    interface Sink { void part(JSONObject part) throws Exception; }

    static void write(E2eeLibraryData data, Sink sink) throws Exception {
        for (String table : data.tableNames()) {
            List<E2eeLibraryData.Row> rows = new ArrayList<>();
            // base is the size of this table's part with no rows; each row adds its own size plus
            // 1 for a separator.
            int base = bytes(data.snapshotPart(table, List.of())).length;
            List<E2eeLibraryData.Row> tableRows = data.rows(table);
            // An empty table still emits one part so the table is present in the snapshot.
            if (tableRows.isEmpty()) {
                sink.part(data.snapshotPart(table, Collections.emptyList()));
                continue;
            }
            int size = base;
            for (var row : tableRows) {
                int rowSize = E2eeJson.canonical(row.values()).getBytes(StandardCharsets.UTF_8).length;
                // Example: base 100 plus rows of 1,000,000 and 1,000,000 bytes gives 2,000,101; a
                // further 100,000-byte row would make 2,100,102, over the limit, so the batch is
                // sent first.
                if (!rows.isEmpty() && size + rowSize + 1 > 2097152) {
                    sink.part(data.snapshotPart(table, rows));
                    rows = new ArrayList<>();
                    size = base;
                }
                // A row that cannot fit even in an empty part is fragmented on its own and never
                // joins a batch.
                if (base + rowSize > 2097152) {
                    fragment(data.snapshotPart(table, List.of(row)), sink);
                    continue;
                }
                size += rowSize + (rows.isEmpty() ? 0 : 1);
                rows.add(row);
            }
            if (!rows.isEmpty()) sink.part(data.snapshotPart(table, rows));
        }
    }

    // Splits a record too large for one part into hashed 1 MiB fragments.
    private static void fragment(JSONObject record, Sink sink) throws Exception {
        byte[] data = bytes(record);
        try {
            // The 64 MiB cap allows at most 64 fragments of 1 MiB, matching the reader's count
            // limit of 64.
            if (data.length > 67108864) throw E2eeJson.invalid();
            String hash = E2eeLocalStore.digest(data);
            String id = E2eeObjects.id();
            // Ceiling division: 2,500,000 bytes gives 3 fragments, the last holding 402,848 bytes.
            int count = (data.length + 1048575) / 1048576;
            for (int index = 0; index < count; index++) {
                int start = index * 1048576;
                int end = Math.min(data.length, start + 1048576);
                byte[] value = Arrays.copyOfRange(data, start, end);
                try {
                    JSONObject part = Json.object("schema", "ck-private-library-1",
                            "kind", "record_fragment", "record_id", id,
                            "index", Integer.toString(index), "count", Integer.toString(count),
                            "record_sha256", hash, "data", E2eeCrypto.b64(value));
                    // Even after base64 and the other fields, each fragment part must fit the 2
                    // MiB part limit.
                    if (bytes(part).length > 2097152) throw E2eeJson.invalid();
                    sink.part(part);
                } finally {
                    Arrays.fill(value, (byte) 0);
                }
            }
        } finally {
            Arrays.fill(data, (byte) 0);
        }
    }

    static byte[] bytes(JSONObject value) throws IOException {
        return E2eeJson.canonical(value).getBytes(StandardCharsets.UTF_8);
    }

    static final class Reader {
        private final E2eeLibraryData data;
        private String id, hash;
        private int index, count;
        /**
         * Non-null while a fragment run is open; id, hash, index and count describe that run.
         */
        private ByteArrayOutputStream pending;
        Reader(String library, JSONObject manifest) throws IOException { data = new E2eeLibraryData(library, manifest); }

        void part(byte[] plaintext) throws IOException {
            JSONObject part = E2eeJson.object(plaintext, 2097152);
            String kind = E2eeJson.string(part, "kind");
            if (kind.equals("table")) {
                // A table part may not arrive in the middle of a fragment run.
                if (pending != null) throw E2eeJson.invalid();
                data.addSnapshotPart(part);
                return;
            }
            if (!kind.equals("record_fragment"))
                throw E2eeJson.invalid();
            E2eeLibraryData.exact(part, Set.of("schema", "kind", "record_id", "index", "count", "record_sha256", "data"));
            if (!"ck-private-library-1".equals(E2eeJson.string(part, "schema"))) throw E2eeJson.invalid();
            String recordId = E2eeJson.string(part, "record_id"), recordHash = E2eeJson.string(part, "record_sha256");
            String idx = E2eeJson.string(part, "index"), total = E2eeJson.string(part, "count");
            // The id must be 32 hex digits, the digest 64, the count at most 64 and the index
            // below the count.
            if (!recordId.matches("[0-9a-f]{32}") || !recordHash.matches("[0-9a-f]{64}")
                    || !E2eeLibraryData.counter(idx, true) || !E2eeLibraryData.counter(total, false)
                    || Long.parseLong(total) > 64 || Long.parseLong(idx) >= Long.parseLong(total)) throw E2eeJson.invalid();
            if (pending == null) {
                // A new run must start at index 0.
                if (!idx.equals("0")) throw E2eeJson.invalid();
                pending = new ByteArrayOutputStream(); id = recordId; hash = recordHash; count = Integer.parseInt(total); index = 0;
            }
            // Index and count are compared in their plain decimal string form against the run's
            // expected values, so fragments must come in exact order.
            if (!id.equals(recordId) || !hash.equals(recordHash) || !total.equals(Integer.toString(count)) || !idx.equals(Integer.toString(index)))
                throw E2eeJson.invalid();
            byte[] chunk;
            try {
                // Fragment data must decode to 1 to 2097152 bytes; decoding failures are reported
                // as invalid input.
                chunk = E2eeCrypto.decode(E2eeJson.string(part, "data"), 1, 2097152);
            } catch (E2eeCrypto.Failure error) {
                throw E2eeJson.invalid();
            }
            try {
                if (pending.size() + chunk.length > 67108864) throw E2eeJson.invalid();
                pending.write(chunk);
            } finally { Arrays.fill(chunk, (byte) 0); }
            // After the last fragment the record must match its digest and parse as a table part;
            // pending is reset only on success.
            if (++index == count) {
                byte[] record = pending.toByteArray();
                try {
                    if (!E2eeLocalStore.digest(record).equals(hash)) throw E2eeJson.invalid();
                    JSONObject table = E2eeJson.object(record, 67108864);
                    if (!"table".equals(E2eeJson.string(table, "kind"))) throw E2eeJson.invalid();
                    data.addSnapshotPart(table); pending = null;
                } finally { Arrays.fill(record, (byte) 0); }
            }
        }
        E2eeLibraryData finish() throws IOException {
            // Fails if a fragment run was left unfinished.
            if (pending != null) throw E2eeJson.invalid(); data.finishSnapshot(); return data;
        }
    }
}
