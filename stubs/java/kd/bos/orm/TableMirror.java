/*
 * Part of the entity-store stand-in (no such host class). On the host an entity's data lives in its tables,
 * so raw SQL (kd.bos.db.DB) reads what the ORM wrote. Here EntityStore hands every saved or deleted entity
 * that names a "table" in mc_entities.json to this class, which writes it into the H2 database of DB:
 * the main row MERGEd by FID, "<table>_L" rows in zh_CN, entry rows (FENTRYID, parent FID, FSEQ) and
 * multi-basedata rows (FPKID, FBASEDATAID, parent FID or, below an entry, FENTRYID) replaced; a field goes to
 * column "f" + name unless the metadata names another, and only columns the table has. Before a load or query
 * the store asks it to read back what raw SQL inserted, updated or deleted in those tables since (read).
 */
package kd.bos.orm;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class TableMirror {

    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();
    /** Table -> key -> the row as the store last wrote or read it. */
    private static final Map<String, Map<Long, Map<String, Object>>> SEEN = new ConcurrentHashMap<>();

    private TableMirror() {
    }

    static void write(DynamicObject stored) {
        DynamicObjectType type = stored.getDataEntityType();
        String table = type.getTable();
        Object id = stored.getPkValue();
        Map<String, Object> row = table == null ? Collections.emptyMap() : values(type, stored, table, false);
        if (row.containsKey("FID")) {
            merge(table, row);
            remember(table, "FID", "FID", id);
            Map<String, Object> locale = values(type, stored, table + "_l", false);
            locale.keySet().removeIf(c -> "FID".equals(c) || "FLOCALEID".equals(c));
            if (!locale.isEmpty()) {
                DB.execute(DBRoute.base, "DELETE FROM " + table + "_L WHERE FID = ?", id);
                locale.put("FID", id);
                locale.put("FLOCALEID", LocaleString.CURRENT_LANG);
                insert(table + "_L", locale);
            }
        }
        rows(stored, "FID", id, true);
    }

    static void delete(DynamicObject stored) {
        String table = stored.getDataEntityType().getTable();
        for (String one : table == null ? new String[0] : new String[]{table, table + "_l"}) {
            if (columns(one).contains("FID")) {
                DB.execute(DBRoute.base, "DELETE FROM " + one + " WHERE FID = ?", stored.getPkValue());
            }
        }
        rows(stored, "FID", stored.getPkValue(), false);
    }

    /** Replaces (or only deletes) the owner's entry and multi-basedata rows in their tables, then their rows' own. */
    private static void rows(DynamicObject owner, String parentColumn, Object parentId, boolean write) {
        for (Object value : owner.rawValues().values()) {
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
            String rowTable = rowType.getTable();
            boolean linked = rowTable != null && columns(rowTable).contains(parentColumn);
            if (linked) {
                DB.execute(DBRoute.base, "DELETE FROM " + rowTable + " WHERE " + parentColumn + " = ?", parentId);
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (linked && write) {
                    Map<String, Object> entryRow = values(rowType, row, rowTable, true);
                    entryRow.put(parentColumn, parentId);
                    insert(rowTable, entryRow);
                }
                rows(row, "FENTRYID", row.getPkValue(), write);
            }
            if (linked && write) {
                remember(rowTable, keyColumn(rowType), parentColumn, parentId);
            }
        }
    }

    /**
     * Brings the stored objects of a type (and their entry and multi-basedata rows) in line with the tables they
     * name: rows raw SQL inserted are added, columns it changed since the mirror last wrote or read them are set,
     * rows it deleted are dropped. Values are read back as field "f" + name unless the metadata maps the column.
     */
    static void read(DynamicObjectType type, Map<Long, DynamicObject> stored) {
        if (type.getTable() != null) {
            sync(type, "FID", null, null, null, stored);
        }
        readRows(type, stored, "FID");
    }

    private static void readRows(DynamicObjectType type, Map<Long, DynamicObject> owners, String parentColumn) {
        for (DynamicProperty property : type.getProperties()) {
            DynamicObjectType rowType = property.getItemType();
            if (rowType == null || rowType.getTable() == null
                    && rowType.getProperties().stream().noneMatch(DynamicProperty::isCollection)) {
                continue;
            }
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (DynamicObject owner : owners.values()) {
                for (DynamicObject row : owner.getDynamicObjectCollection(property.getName())) {
                    rows.put(EntityStore.idOf(row.getPkValue()), row);
                }
            }
            if (rowType.getTable() != null && columns(rowType.getTable()).contains(parentColumn)) {
                sync(rowType, keyColumn(rowType), parentColumn, owners, property.getName(), rows);
            }
            readRows(rowType, rows, "FENTRYID");
        }
    }

    private static void sync(DynamicObjectType type, String key, String parentColumn, Map<Long, DynamicObject> owners,
                             String field, Map<Long, DynamicObject> rows) {
        String table = type.getTable().toUpperCase(Locale.ROOT);
        if (!columns(table).contains(key)) {
            return;
        }
        Map<Long, Map<String, Object>> now = select(table, key, "");
        Map<Long, Map<String, Object>> seen = SEEN.getOrDefault(table, Collections.emptyMap());
        for (Long id : seen.keySet()) {
            if (!now.containsKey(id) && rows.containsKey(id)) {
                DynamicObject gone = rows.remove(id);
                if (owners != null) {
                    owners.values().forEach(owner -> owner.getDynamicObjectCollection(field).remove(gone));
                }
            }
        }
        for (Map.Entry<Long, Map<String, Object>> entry : now.entrySet()) {
            DynamicObject row = rows.get(entry.getKey());
            Map<String, Object> before = seen.get(entry.getKey());
            if (row == null) {
                DynamicObject owner = owners == null ? null : owners.get(EntityStore.idOf(entry.getValue().get(parentColumn)));
                if (owners != null && owner == null) {
                    continue;
                }
                row = new DynamicObject(type);
                row.rawValues().put(type.getPkName(), entry.getKey());
                if (owner != null) {
                    owner.getDynamicObjectCollection(field).add(row);
                }
                rows.put(entry.getKey(), row);
                before = null;
            } else if (before == null) {
                continue;
            }
            for (Map.Entry<String, Object> column : entry.getValue().entrySet()) {
                String name = field(type, column.getKey());
                Object value = column.getValue();
                if (name == null || column.getKey().equals(key) || column.getKey().equals(parentColumn) || (before == null
                        ? value == null || String.valueOf(value).trim().isEmpty() : Objects.equals(before.get(column.getKey()), value))) {
                    continue;
                }
                DynamicProperty property = type.getProperty(name);
                row.set(name, property == null ? value : EntityStore.convert(property.getKind(), value));
            }
        }
        SEEN.put(table, now);
    }

    /** The field a column holds: the one the metadata maps onto it, else the column without its "f". */
    private static String field(DynamicObjectType type, String column) {
        for (Map.Entry<String, String> mapped : type.getColumns().entrySet()) {
            if (mapped.getValue().equalsIgnoreCase(column)) {
                return mapped.getKey();
            }
        }
        String name = column.substring(1).toLowerCase(Locale.ROOT);
        return type.getColumns().containsKey(name) ? null : name;
    }

    private static String keyColumn(DynamicObjectType rowType) {
        return "pkid".equals(rowType.getPkName()) ? "FPKID" : "FENTRYID";
    }

    /** Notes the rows as they are now, so that only later changes by raw SQL are read back. */
    private static void remember(String table, String key, String where, Object value) {
        SEEN.computeIfAbsent(table.toUpperCase(Locale.ROOT), k -> new HashMap<>())
                .putAll(select(table, key, " WHERE " + where + " = ?", value));
    }

    private static Map<Long, Map<String, Object>> select(String table, String key, String where, Object... params) {
        return DB.query(DBRoute.base, "SELECT * FROM " + table + where, params, rs -> {
            Map<Long, Map<String, Object>> rows = new HashMap<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                }
                Long id = EntityStore.idOf(row.get(key));
                if (id != null) {
                    rows.put(id, row);
                }
            }
            return rows;
        });
    }

    /** Column -> value for the columns this table has (refs as ids, booleans as '1'/'0', texts in zh_CN). */
    private static Map<String, Object> values(DynamicObjectType type, DynamicObject object, String table, boolean entry) {
        Set<String> columns = columns(table);
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : object.rawValues().entrySet()) {
            Object value = field.getValue();
            String column = type.getColumns().get(field.getKey());
            if (column == null) {
                column = entry && "id".equals(field.getKey()) ? "fentryid" : "f" + field.getKey();
                if (type.getColumns().containsValue(column)) {
                    // the column belongs to the field the metadata maps onto it
                    continue;
                }
            }
            column = column.toUpperCase(Locale.ROOT);
            if (value == null || value instanceof DynamicObjectCollection || !columns.contains(column)) {
                continue;
            }
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            } else if (value instanceof DynamicObject) {
                value = EntityStore.idOf(value);
            }
            row.put(column, value);
        }
        return row;
    }

    private static void merge(String table, Map<String, Object> row) {
        DB.execute(DBRoute.base, "MERGE INTO " + table + " (" + String.join(", ", row.keySet()) + ") KEY (FID) VALUES ("
                + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
    }

    private static void insert(String table, Map<String, Object> row) {
        DB.execute(DBRoute.base, "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
    }

    /** The table's columns (upper case) from H2's metadata; none if the table does not exist (yet). */
    private static Set<String> columns(String table) {
        Set<String> known = COLUMNS.get(table.toUpperCase(Locale.ROOT));
        if (known != null) {
            return known;
        }
        Set<String> columns = DB.query(DBRoute.base, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?", new Object[]{table.toUpperCase(Locale.ROOT)}, rs -> {
                    Set<String> names = new HashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toUpperCase(Locale.ROOT));
                    }
                    return names;
                });
        if (!columns.isEmpty()) {
            COLUMNS.put(table.toUpperCase(Locale.ROOT), columns);
        }
        return columns;
    }
}
