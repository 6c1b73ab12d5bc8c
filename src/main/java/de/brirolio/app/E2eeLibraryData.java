/*
 * Holds a household's private library database in memory as tables of string rows, checked against
 * a manifest of table definitions. A snapshot is loaded through addSnapshotPart calls and then
 * sealed by finishSnapshot. After that, reads are allowed, and edits are allowed only if every
 * table matched its definition. Copies share Table objects and clone one only on the first write,
 * so changesFrom can diff a working copy against its base by checking just the keys that were
 * touched. Remote operations go through apply, which checks before-rows and reset generations and
 * then rechecks unique and foreign-key constraints on a staged table map before making it current.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class E2eeLibraryData {
    /**
     * Manifest definitions keyed by table name, in table_order order; the copy constructor copies
     * the entries into each new instance.
     */
    private final LinkedHashMap<String, Definition> definitions = new LinkedHashMap<>();
    /**
     * Current tables by name. A Table here may also belong to other instances, so it is changed in
     * place only after writableTable or apply has made a private clone for this instance.
     */
    private LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    /**
     * Names of tables whose current Table object this instance created since the last copy or
     * apply, so writing to them needs no further clone.
     */
    private Set<String> owned = new HashSet<>();
    /**
     * One-element set holding [household], used as the parent key set for foreign keys that
     * reference households(id).
     */
    private final Set<List<String>> householdIndex;
    /**
     * Set by finishSnapshot; after that, addSnapshotPart is refused and row reads are allowed.
     */
    private boolean complete;
    /**
     * Set when a snapshot table has no definition or differs from it in columns or primary key; it
     * keeps the library readable but makes writable() false.
     */
    private boolean unknown;
    /**
     * The constructor rejects any manifest whose id or tables fingerprint differs from these
     * constants.
     */
    static final String SCHEMA = "ck-private-library-1";
    static final String FINGERPRINT = "1c599c04c1cf95a8d2bf6b06a4edcdc8684f3d88f5ff0eea5a362038ffb5eb53";
    final String household;

    /**
     * Shares every Table object and copies the definitions. owned starts empty, so any write to
     * this copy clones the table first.
     */
    private E2eeLibraryData(E2eeLibraryData source) {
        household = source.household;
        householdIndex = source.householdIndex;
        definitions.putAll(source.definitions);
        tables.putAll(source.tables);
        complete = source.complete;
        unknown = source.unknown;
    }

    /**
     * The household must be 32 lowercase hex characters. Any parse failure, a missing table entry
     * or an empty table_order list all become the same invalid error.
     */
    E2eeLibraryData(String household, JSONObject manifest) throws IOException {
        if (household == null || !household.matches("[0-9a-f]{32}")) throw E2eeJson.invalid();
        this.household = household;
        householdIndex = Set.of(List.of(household));
        try {
            if (!SCHEMA.equals(manifest.getString("id")) || !FINGERPRINT.equals(manifest.getString("tables_fingerprint_sha256"))) throw E2eeJson.invalid();
            for (String table : strings(manifest.getJSONArray("table_order")))
                definitions.put(table, new Definition(manifest.getJSONObject("tables").getJSONObject(table)));
            if (definitions.isEmpty()) throw E2eeJson.invalid();
        } catch (Exception ignored) {
            throw E2eeJson.invalid();
        }
    }

    /**
     * After this call, both instances share every Table, so this instance's owned set is cleared
     * too; otherwise its next write would change a table the copy still sees.
     */
    synchronized E2eeLibraryData copy() {
        owned.clear();
        return new E2eeLibraryData(this);
    }

    // Tables are shared between copies; the first write to a table in this instance clones it.
    private Table writableTable(String name) {
        Table table = tables.get(name);
        // owned.add is true only the first time for a name. The clone keeps the shared table as
        // its origin, which changesFrom uses to diff only recorded keys.
        if (owned.add(name)) {
            table = new Table(table);
            tables.put(name, table);
        }
        return table;
    }

    /**
     * Each part adds rows to one table, and several parts for the same table append to each other.
     */
    synchronized void addSnapshotPart(JSONObject part) throws IOException {
        if (complete) throw E2eeJson.invalid();
        try {
            // The part must have exactly these keys, no more and no fewer.
            exact(part, Set.of("schema", "kind", "table", "columns", "primary_key", "rows"));
            if (!SCHEMA.equals(part.getString("schema")) || !"table".equals(part.getString("kind"))) throw E2eeJson.invalid();
            String name = part.getString("table");
            if (!identifier(name)) throw E2eeJson.invalid();
            List<String> columns = strings(part.getJSONArray("columns"));
            List<String> primary = strings(part.getJSONArray("primary_key"));
            // For example, columns [household_id, id, title] with primary key [household_id, id]
            // pass. Repeating id, naming a key column that is not in the list, leaving out
            // household_id or giving more than 256 columns fails.
            if (columns.isEmpty() || columns.size() > 256 || primary.isEmpty() || new HashSet<>(columns).size() != columns.size() || new HashSet<>(primary).size() != primary.size() || !columns.containsAll(primary) || !columns.contains("household_id")) throw E2eeJson.invalid();
            for (String column : columns) if (!identifier(column)) throw E2eeJson.invalid();
            Definition definition = definitions.get(name);
            // A mismatch with the manifest is not rejected; it only makes the library read-only
            // through the unknown flag.
            if (definition == null || !definition.columns.equals(columns) || !definition.pk.equals(primary)) unknown = true;
            Table existing = tables.get(name);
            // An existing table is cloned without an origin, so appending never changes a Table
            // that another instance might hold.
            Table table = existing == null ? new Table(columns, primary) : new Table(existing, false);
            // Every part of one table must repeat the same columns and primary key, in the same
            // order.
            if (!table.columns.equals(columns) || !table.pk.equals(primary)) throw E2eeJson.invalid();
            JSONArray rows = part.getJSONArray("rows");
            for (int index = 0; index < rows.length(); index++) {
                Row row = row(name, table, rows.getJSONArray(index));
                List<String> key = row.key(primary);
                // A duplicate primary key is rejected, whether it appears in one part or across
                // parts.
                if (table.rows.putIfAbsent(key, row) != null) throw E2eeJson.invalid();
            }
            // Rows were added directly rather than through replace, so the version is bumped and
            // the cached validation and indexes are dropped here.
            table.version++;
            table.validation = null;
            table.indexes.clear();
            tables.put(name, table);
        } catch (JSONException ignored) {
            throw E2eeJson.invalid();
        }
    }

    /**
     * Every manifest table must have arrived (extra tables are allowed) and all constraints must
     * pass before the snapshot counts as complete.
     */
    synchronized void finishSnapshot() throws IOException {
        if (!tables.keySet().containsAll(definitions.keySet())) throw E2eeJson.invalid();
        constraints(tables);
        complete = true;
    }

    synchronized boolean writable() {
        return complete && !unknown;
    }

    synchronized List<String> tableNames() {
        return new ArrayList<>(tables.keySet());
    }

    /**
     * Returns a new list in insertion order, so later writes do not change what the caller holds.
     */
    synchronized List<Row> rows(String table) throws IOException {
        if (!complete) throw E2eeJson.invalid();
        Table rows = tables.get(table);
        if (rows == null) throw E2eeJson.invalid();
        return new ArrayList<>(rows.rows.values());
    }

    /**
     * The key lists primary key values in pk order; the result is null when no row has that key.
     */
    synchronized Row find(String table, List<String> key) throws IOException {
        if (!complete || !tables.containsKey(table)) throw E2eeJson.invalid();
        return tables.get(table).rows.get(key);
    }

    /**
     * Unlike rows and find, this works before the snapshot is complete.
     */
    synchronized List<String> primaryKey(String table) throws IOException {
        Table rows = tables.get(table);
        if (rows == null) throw E2eeJson.invalid();
        return rows.pk;
    }

    synchronized List<String> columns(String table) throws IOException {
        Table rows = tables.get(table);
        if (rows == null) throw E2eeJson.invalid();
        return rows.columns;
    }

    /**
     * Merges the values into the row with the same primary key, or into an all-null row. For
     * example, {household_id:h, id:"7", title:"B"} with pk [household_id, id] gives key [h, "7"];
     * if that row exists with title "A", only title changes. Every pk column must be present, and
     * only tables whose role is active accept writes.
     */
    synchronized void put(String table, Map<String, String> values) throws IOException {
        if (!writable() || !definitions.containsKey(table) || !definitions.get(table).role.equals("active")) throw E2eeJson.invalid();
        Table current = tables.get(table);
        if (!current.columns.containsAll(values.keySet())) throw E2eeJson.invalid();
        List<String> key = new ArrayList<>();
        for (String column : current.pk) key.add(values.get(column));
        if (key.contains(null)) throw E2eeJson.invalid();
        Row old = current.rows.get(key);
        List<String> cells = old == null ? new ArrayList<>(Collections.nCopies(current.columns.size(), null)) : new ArrayList<>(old.cells);
        for (Map.Entry<String, String> value : values.entrySet()) cells.set(current.columns.indexOf(value.getKey()), value.getValue());
        // row re-checks the merged cells for household, a complete key and required columns.
        Row next = row(table, current, new JSONArray(cells));
        // Leaving an unchanged row alone avoids cloning, so the table stays shared with the base.
        if (old != null && old.cells.equals(next.cells)) return;
        writableTable(table).replace(key, next);
    }

    /**
     * Deleting a key that is not there does nothing and does not clone the table.
     */
    synchronized void delete(String table, List<String> key) throws IOException {
        if (!writable() || !definitions.containsKey(table) || !definitions.get(table).role.equals("active")) throw E2eeJson.invalid();
        if (tables.get(table).rows.containsKey(key)) writableTable(table).replace(key, null);
    }

    /**
     * Lists the row operations that turn base into this instance, each with table, key, before and
     * after, where JSON null stands for an insert or a delete. Constraints must pass before the
     * diff is taken.
     */
    synchronized JSONArray changesFrom(E2eeLibraryData base) throws IOException {
        if (!writable() || !base.writable() || !household.equals(base.household)) throw E2eeJson.invalid();
        constraints(tables);
        JSONArray operations = new JSONArray();
        for (String table : tables.keySet()) {
            Table rows = tables.get(table), baseRows = base.tables.get(table);
            if (baseRows == null || !rows.columns.equals(baseRows.columns) || !rows.pk.equals(baseRows.pk)) throw E2eeJson.invalid();
            // The same Table object means neither side has written to it since the copy.
            if (rows == baseRows) continue;
            // A table cloned directly from the base only needs its recorded keys compared.
            Set<List<String>> keys = rows.origin == baseRows ? rows.changedKeys : new LinkedHashSet<>(baseRows.rows.keySet());
            // Without a direct origin link, the union of both key sets is compared row by row.
            if (rows.origin != baseRows) keys.addAll(rows.rows.keySet());
            for (List<String> key : keys) {
                Row before = baseRows.rows.get(key), after = rows.rows.get(key);
                // A key counts as unchanged when it is absent on both sides or its cell lists are
                // equal.
                if (before == null ? after == null : after != null && before.cells.equals(after.cells)) continue;
                // A difference in a table whose role is not active cannot be sent as an operation.
                if (!definitions.get(table).role.equals("active")) throw E2eeJson.invalid();
                operations.put(Json.object("table", table, "key", new JSONArray(key), "before", before == null ? JSONObject.NULL : before.values(), "after", after == null ? JSONObject.NULL : after.values()));
            }
        }
        return operations;
    }

    /**
     * Encodes the given rows with this table's columns and primary key, in the same shape
     * addSnapshotPart accepts.
     */
    synchronized JSONObject snapshotPart(String table, List<Row> rows) throws IOException {
        Table data = tables.get(table);
        if (data == null) throw E2eeJson.invalid();
        JSONArray encoded = new JSONArray();
        for (Row row : rows) encoded.put(row.values());
        return Json.object("schema", SCHEMA, "kind", "table", "table", table, "columns", new JSONArray(data.columns), "primary_key", new JSONArray(data.pk), "rows", encoded);
    }

    /**
     * Builds, without applying it, the change object that apply expects for one row. Key values
     * fill the pk columns first, then values override named columns, on top of the current row or
     * all nulls. An unknown column name is rejected.
     */
    synchronized JSONObject change(String table, List<String> key, Map<String, String> values, boolean delete) throws IOException {
        // A read-only library gets this user-facing message instead of the generic invalid error.
        if (!writable()) throw new IOException("Die Bibliothek benötigt eine neuere App-Version.");
        Table rows = tables.get(table);
        if (rows == null || !definitions.get(table).role.equals("active") || key.size() != rows.pk.size()) throw E2eeJson.invalid();
        Row before = rows.rows.get(key);
        List<String> cells = before == null ? new ArrayList<>(Collections.nCopies(rows.columns.size(), null)) : new ArrayList<>(before.cells);
        for (int index = 0; index < key.size(); index++) cells.set(rows.columns.indexOf(rows.pk.get(index)), key.get(index));
        for (Map.Entry<String, String> value : values.entrySet()) {
            int column = rows.columns.indexOf(value.getKey());
            if (column < 0) throw E2eeJson.invalid();
            cells.set(column, value.getValue());
        }
        // For a delete, the after side is null and before still records the row being removed.
        Row after = delete ? null : row(table, rows, new JSONArray(cells));
        // values may overwrite a pk column, so the finished row must still carry the requested
        // key.
        if (after != null && !after.key(rows.pk).equals(key)) throw E2eeJson.invalid();
        return Json.object("table", table, "key", new JSONArray(key), "before", before == null ? JSONObject.NULL : before.values(), "after", after == null ? JSONObject.NULL : after.values());
    }

    synchronized String resetGeneration(String profile) throws IOException {
        return resetGeneration(tables, profile);
    }

    /**
     * Reads the settings row keyed [household, "history_reset_generation:<profile>"]; a missing
     * row means generation "0".
     */
    private String resetGeneration(Map<String, Table> data, String profile) throws IOException {
        Table settings = data.get("settings");
        if (settings == null) throw E2eeJson.invalid();
        Row row = settings.rows.get(List.of(household, "history_reset_generation:" + profile));
        if (row == null) return "0";
        // setting_value holds JSON text, which is wrapped in an object so it parses as a JSON
        // value. A stored "\"4\"" yields "4", while the number 4 or a null cell fails the String
        // test below.
        Object value = E2eeJson.object("{\"value\":" + row.get("setting_value") + "}", 1024).opt("value");
        if (value instanceof String generation && counter(generation, true)) return generation;
        throw E2eeJson.invalid();
    }

    /**
     * Applies one remote operation all or nothing. Tables change only after every check and the
     * constraint pass have succeeded.
     */
    synchronized void apply(JSONObject operation) throws IOException {
        if (!writable()) throw new IOException("Die Bibliothek benötigt eine neuere App-Version.");
        try {
            exact(operation, Set.of("schema", "kind", "operation_id", "base_revision", "base_head", "actor_device_id", "actor_profile_id", "action", "reset_generations", "changes"));
            // E2eeJson.string is called on each listed field before the format checks on the next
            // line.
            for (String field : List.of("schema", "kind", "operation_id", "base_revision", "base_head", "actor_device_id", "actor_profile_id", "action")) E2eeJson.string(operation, field);
            // The ids must be lowercase hex of 32 or 64 characters, base_revision must be a
            // positive counter, the actor profile must pass profileId, and the action must not be
            // empty.
            if (!SCHEMA.equals(operation.getString("schema")) || !"operation".equals(operation.getString("kind")) || !operation.getString("operation_id").matches("[0-9a-f]{32}") || !counter(operation.getString("base_revision"), false) || !operation.getString("base_head").matches("[0-9a-f]{64}") || !operation.getString("actor_device_id").matches("[0-9a-f]{32}") || !profileId(operation.getString("actor_profile_id")) || operation.getString("action").isEmpty()) throw E2eeJson.invalid();
            JSONObject generations = operation.getJSONObject("reset_generations");
            Iterator<String> names = generations.keys();
            while (names.hasNext()) {
                String profile = names.next();
                Object value = generations.get(profile);
                // A declared generation that differs from the current one means a history reset
                // happened since the operation's base, which is reported as a Conflict.
                if (!(value instanceof String generation) || !profileId(profile) || !generation.equals(resetGeneration(tables, profile))) throw conflict();
            }
            // The staged map starts out sharing every Table; a table is cloned only when its first
            // real change arrives.
            LinkedHashMap<String, Table> next = new LinkedHashMap<>(tables);
            Set<String> mutated = new HashSet<>();
            Set<String> changedRows = new HashSet<>();
            JSONArray changes = operation.getJSONArray("changes");
            for (int index = 0; index < changes.length(); index++) {
                JSONObject change = changes.getJSONObject(index);
                exact(change, Set.of("table", "key", "before", "after"));
                String name = change.getString("table");
                Definition definition = definitions.get(name);
                Table rows = next.get(name);
                if (rows == null || definition == null || !definition.role.equals("active")) throw E2eeJson.invalid();
                List<String> key = strings(change.getJSONArray("key"));
                // Each table and key pair may appear only once per operation; the canonical JSON
                // of the key makes the pair comparable as one string.
                if (key.size() != rows.pk.size() || key.contains(null) || !changedRows.add(name + ":" + E2eeJson.canonical(new JSONArray(key)))) throw E2eeJson.invalid();
                Row current = rows.rows.get(key);
                Row before = change.isNull("before") ? null : row(name, rows, change.getJSONArray("before"));
                if (before != null && !before.key(rows.pk).equals(key)) throw E2eeJson.invalid();
                // The stated before must match the current row exactly, meaning both are absent or
                // their cells are equal; anything else is a Conflict rather than an invalid
                // operation.
                if (current == null ? before != null : before == null || !current.cells.equals(before.cells)) throw conflict();
                Row after = change.isNull("after") ? null : row(name, rows, change.getJSONArray("after"));
                if (after != null && !after.key(rows.pk).equals(key)) throw E2eeJson.invalid();
                // Every profile touched by a change must have its reset generation declared.
                for (Row side : new Row[]{before, after}) {
                    if (side != null) {
                        String changedProfile = side.get("profile_id");
                        if (changedProfile != null && !generations.has(changedProfile)) throw E2eeJson.invalid();
                    }
                }
                // A change that leaves the row as it already is changes nothing and does not clone
                // the table.
                if (current == null ? after != null : after == null || !current.cells.equals(after.cells)) {
                    if (mutated.add(name)) {
                        // The clone has no origin, so a later changesFrom against an older base
                        // compares all keys.
                        rows = new Table(rows, false);
                        next.put(name, rows);
                    }
                    rows.replace(key, after);
                }
            }
            // Constraints run on the staged map, and tables are swapped only if they pass. The
            // clones made here become this instance's owned set.
            constraints(next);
            tables = next;
            owned = mutated;
        } catch (JSONException ignored) {
            throw E2eeJson.invalid();
        }
    }

    /**
     * Checks every defined table in staged: its columns, its unique keys and its foreign keys. A
     * table is skipped when its version and parent key sets match its last successful validation.
     */
    private void constraints(Map<String, Table> staged) throws IOException {
        for (Map.Entry<String, Definition> entry : definitions.entrySet()) {
            String name = entry.getKey();
            Definition definition = entry.getValue();
            Table rows = staged.get(name);
            if (rows == null || !rows.columns.containsAll(definition.columns)) throw E2eeJson.invalid();
            List<Set<List<String>>> parents = new ArrayList<>();
            for (ForeignKey key : definition.foreign) {
                Set<List<String>> parent;
                if (key.table.equals("households")) {
                    // A reference to households may only target id; its single valid value is this
                    // household.
                    if (!key.target.equals(List.of("id"))) throw E2eeJson.invalid();
                    parent = householdIndex;
                } else {
                    Table target = staged.get(key.table);
                    if (target == null || !target.columns.containsAll(key.target)) throw E2eeJson.invalid();
                    // index is cached per Table, so an unchanged parent returns the same set
                    // object, which lets the validation cache hit.
                    parent = target.index(key.target);
                }
                parents.add(parent);
            }
            // Skip tables already validated against the same version and parent indexes.
            Validation validation = rows.validation;
            if (validation != null && validation.matches(rows, parents)) continue;
            for (List<String> unique : definition.unique) {
                Set<List<String>> seen = new HashSet<>();
                for (Row row : rows.rows.values()) {
                    List<String> key = row.key(unique);
                    // For example, with unique [household_id, isbn], two rows (h, "123") fail,
                    // while rows whose isbn is null are never compared.
                    if (!key.contains(null) && !seen.add(key)) throw new IOException("Die Bibliothek enthält widersprüchliche eindeutige Zuordnungen.");
                }
            }
            for (int index = 0; index < definition.foreign.size(); index++) {
                ForeignKey foreign = definition.foreign.get(index);
                Set<List<String>> parent = parents.get(index);
                for (Row row : rows.rows.values()) {
                    List<String> key = row.key(foreign.columns);
                    // A foreign key with any null column is skipped; otherwise its values must
                    // exist in the parent's key set.
                    if (!key.contains(null) && !parent.contains(key)) throw new IOException("Die Bibliothek enthält eine unvollständige Zuordnung.");
                }
            }
            // Stores the version together with the exact parent set objects; Validation.matches
            // compares those sets by identity.
            rows.validation = new Validation(rows.version, List.copyOf(parents));
        }
    }

    /**
     * Turns a positional JSON array into a Row. Every cell must be a string or JSON null,
     * household_id must equal this household, and the primary key must have no nulls.
     */
    private Row row(String table, Table rows, JSONArray values) throws IOException {
        if (values.length() != rows.columns.size()) throw E2eeJson.invalid();
        List<String> cells = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            if (value != JSONObject.NULL && !(value instanceof String)) throw E2eeJson.invalid();
            cells.add(value == JSONObject.NULL ? null : (String) value);
        }
        Row row = new Row(rows.columns, cells);
        if (!household.equals(row.get("household_id")) || row.key(rows.pk).contains(null)) throw E2eeJson.invalid();
        Definition definition = definitions.get(table);
        // Columns the definition marks as not nullable must be non-null, but only if the table
        // actually has that column.
        if (definition != null) for (String column : definition.columns) if (rows.columns.contains(column) && !definition.nullable.contains(column) && row.get(column) == null) throw E2eeJson.invalid();
        return row;
    }

    /**
     * Immutable row whose cells are positional and match the table's column list.
     */
    static final class Row {
        final List<String> cells;
        private final List<String> columns;

        /**
         * The columns list is kept by reference, while the cells are copied into an unmodifiable
         * list.
         */
        Row(List<String> columns, List<String> cells) {
            this.columns = columns;
            this.cells = Collections.unmodifiableList(new ArrayList<>(cells));
        }

        /**
         * Returns null both for a column the row does not have and for a null cell.
         */
        String get(String column) {
            int index = columns.indexOf(column);
            return index < 0 ? null : cells.get(index);
        }

        /**
         * Returns an unmodifiable list compared by value, so it works directly as a map key or a
         * set element.
         */
        List<String> key(List<String> names) {
            List<String> values = new ArrayList<>();
            for (String name : names) values.add(get(name));
            return Collections.unmodifiableList(values);
        }

        /**
         * Builds a column-name object, with JSON null for null cells, unlike values, which keeps
         * only positions.
         */
        JSONObject fields() throws JSONException {
            JSONObject result = new JSONObject();
            for (int index = 0; index < columns.size(); index++)
                result.put(columns.get(index), cells.get(index) == null ? JSONObject.NULL : cells.get(index));
            return result;
        }

        JSONArray values() {
            return new JSONArray(cells);
        }
    }

    /**
     * A table's rows by primary key, plus cached key indexes and a version counter used for
     * validation caching.
     */
    private static final class Table {
        final List<String> columns, pk;
        final Map<List<String>, Row> rows;
        /**
         * The table this one was cloned from when remember was true, otherwise null; changesFrom
         * uses it to diff only changedKeys.
         */
        final Table origin;
        /**
         * Incremented by each real replace and each snapshot part; it is copied on clone, so a
         * carried-over validation stays valid until the next change.
         */
        long version;
        volatile Validation validation;
        /**
         * Keys replaced since this Table was created; each new Table starts with an empty set.
         */
        final Set<List<String>> changedKeys = new LinkedHashSet<>();
        private final Map<List<String>, Set<List<String>>> indexes = new HashMap<>();

        Table(List<String> columns, List<String> primary) {
            this.columns = List.copyOf(columns);
            pk = List.copyOf(primary);
            rows = new LinkedHashMap<>();
            origin = null;
        }

        Table(Table source) {
            this(source, true);
        }

        /**
         * The rows map is copied while the Row objects are shared. The cached validation and
         * indexes are carried over as well.
         */
        Table(Table source, boolean remember) {
            columns = source.columns;
            pk = source.pk;
            rows = new LinkedHashMap<>(source.rows);
            origin = remember ? source : null;
            version = source.version;
            validation = source.validation;
            // index fills source.indexes under source's monitor, so copying from it takes the same
            // lock.
            synchronized (source) {
                indexes.putAll(source.indexes);
            }
        }

        /**
         * Builds each key set lazily and keeps it until replace drops it; returning the same
         * object each time is what Validation relies on.
         */
        synchronized Set<List<String>> index(List<String> columns) {
            return indexes.computeIfAbsent(columns, name -> {
                Set<List<String>> result = new HashSet<>();
                for (Row row : rows.values()) result.add(row.key(name));
                return Collections.unmodifiableSet(result);
            });
        }

        synchronized void replace(List<String> key, Row next) {
            Row prior = rows.get(key);
            if (prior == null ? next == null : next != null && prior.cells.equals(next.cells)) return;
            // An index stays only when the row both existed before and after and its key on those
            // columns is unchanged. For example, an [author_id] index survives a title edit, but
            // any insert or delete drops every index.
            indexes.entrySet().removeIf(entry -> prior == null || next == null || !prior.key(entry.getKey()).equals(next.key(entry.getKey())));
            if (next == null) rows.remove(key);
            else rows.put(key, next);
            version++;
            changedKeys.add(key);
        }
    }

    /**
     * A separate subtype lets callers tell an outdated base apart from malformed input.
     */
    static final class Conflict extends IOException {
        Conflict() {
            super("Dieser Stand wurde auf einem anderen Gerät geändert. Deine Änderung bleibt erhalten.");
        }
    }

    private static IOException conflict() {
        return new Conflict();
    }

    /**
     * matches only when the version is equal and each parent set is the very same object, by
     * identity rather than by equality.
     */
    private record Validation(long version, List<Set<List<String>>> parents) {
        boolean matches(Table table, List<Set<List<String>>> parents) {
            if (version != table.version || this.parents.size() != parents.size()) return false;
            for (int index = 0; index < this.parents.size(); index++)
                if (this.parents.get(index) != parents.get(index)) return false;
            return true;
        }
    }

    /**
     * One table's manifest entry, giving its columns, which of them may be null, primary key,
     * role, unique keys and parsed foreign keys.
     */
    private static final class Definition {
        final List<String> pk;
        final String role;
        final List<List<String>> unique = new ArrayList<>();
        final List<ForeignKey> foreign = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
        final Set<String> nullable = new HashSet<>();

        Definition(JSONObject table) throws Exception {
            JSONArray columns = table.getJSONArray("columns");
            for (int index = 0; index < columns.length(); index++) {
                JSONObject column = columns.getJSONObject(index);
                this.columns.add(column.getString("name"));
                if (column.getBoolean("nullable")) nullable.add(column.getString("name"));
            }
            pk = strings(table.getJSONArray("primary_key"));
            role = table.getString("role");
            JSONArray unique = table.getJSONArray("unique_keys");
            for (int index = 0; index < unique.length(); index++) this.unique.add(strings(unique.getJSONArray(index)));
            // For example, "FOREIGN KEY (book_id, household_id) REFERENCES books (id,
            // household_id)" gives local [book_id, household_id], table books and target [id,
            // household_id].
            Pattern pattern = Pattern.compile("FOREIGN KEY\\s*\\(([^)]+)\\)\\s*REFERENCES\\s+([a-z_]+)\\s*\\(([^)]+)\\)");
            for (String value : strings(table.getJSONArray("foreign_keys"))) {
                Matcher match = pattern.matcher(value);
                if (!match.find()) throw E2eeJson.invalid();
                List<String> localColumns = Arrays.asList(match.group(1).split("\\s*,\\s*"));
                List<String> targetColumns = Arrays.asList(match.group(3).split("\\s*,\\s*"));
                // Both sides must have the same number of columns, and every local column must be
                // defined on this table.
                if (localColumns.size() != targetColumns.size() || !this.columns.containsAll(localColumns)) throw E2eeJson.invalid();
                foreign.add(new ForeignKey(localColumns, match.group(2), targetColumns));
            }
        }
    }

    private record ForeignKey(List<String> columns, String table, List<String> target) {
    }

    /**
     * Every element must be a string, so a JSON null or a number is rejected.
     */
    static List<String> strings(JSONArray values) throws IOException {
        List<String> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            if (!(value instanceof String)) throw E2eeJson.invalid();
            result.add((String) value);
        }
        return result;
    }

    /**
     * The object's key set must equal keys exactly, with nothing missing and nothing extra.
     */
    static void exact(JSONObject value, Set<String> keys) throws IOException {
        Set<String> actual = new HashSet<>();
        value.keys().forEachRemaining(actual::add);
        if (!actual.equals(keys)) throw E2eeJson.invalid();
    }

    /**
     * Allows 1 to 32 characters drawn from letters, digits, underscore and hyphen.
     */
    static boolean profileId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,32}");
    }

    /**
     * Accepts a decimal without leading zeros, of at most 16 digits and no more than 2^53−1, the
     * largest integer a double holds exactly. "0" passes only when zeroAllowed is set, and
     * "9007199254740992" matches the pattern but fails the limit.
     */
    static boolean counter(String value, boolean zeroAllowed) {
        if (value == null || !value.matches(zeroAllowed ? "0|[1-9][0-9]{0,15}" : "[1-9][0-9]{0,15}")) return false;
        try {
            return Long.parseLong(value) <= 9_007_199_254_740_991L;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Accepts a lowercase letter followed by up to 79 lowercase letters, digits or underscores.
     */
    private static boolean identifier(String value) {
        return value != null && value.matches("[a-z][a-z0-9_]{0,79}");
    }
}
