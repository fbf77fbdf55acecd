/*
 * Part of the entity-store stand-in (no such host class). On the host an entity's data lives in its tables,
 * so raw SQL (kd.bos.db.DB) reads what the ORM wrote. Here EntityStore hands every saved or deleted entity
 * that names a "table" in mc_entities.json to this class, which writes it into the H2 database of DB:
 * the main row MERGEd by FID, "<table>_L" rows in zh_CN, entry rows (FENTRYID, parent FID, FSEQ) replaced;
 * a field goes to column "f" + name unless the metadata names another, and only columns the table has.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class TableMirror {

    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

    private TableMirror() {
    }

    static void write(DynamicObject stored) {
        DynamicObjectType type = stored.getDataEntityType();
        String table = type.getTable();
        if (table == null) {
            return;
        }
        Object id = stored.getPkValue();
        Map<String, Object> row = values(type, stored, table, false);
        if (!row.containsKey("FID")) {
            return;
        }
        merge(table, row);
        Map<String, Object> locale = values(type, stored, table + "_l", false);
        locale.keySet().removeIf(c -> "FID".equals(c) || "FLOCALEID".equals(c));
        if (!locale.isEmpty()) {
            DB.execute(DBRoute.base, "DELETE FROM " + table + "_L WHERE FID = ?", id);
            locale.put("FID", id);
            locale.put("FLOCALEID", LocaleString.CURRENT_LANG);
            insert(table + "_L", locale);
        }
        for (Object value : stored.rawValues().values()) {
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            String entryTable = rows.getDynamicObjectType().getTable();
            if (entryTable == null) {
                continue;
            }
            DB.execute(DBRoute.base, "DELETE FROM " + entryTable + " WHERE FID = ?", id);
            for (DynamicObject entry : rows) {
                Map<String, Object> entryRow = values(entry.getDataEntityType(), entry, entryTable, true);
                if (columns(entryTable).contains("FID")) {
                    entryRow.put("FID", id);
                }
                insert(entryTable, entryRow);
            }
        }
    }

    static void delete(DynamicObject stored) {
        DynamicObjectType type = stored.getDataEntityType();
        String table = type.getTable();
        if (table == null) {
            return;
        }
        Object id = stored.getPkValue();
        List<String> tables = new ArrayList<>();
        tables.add(table);
        tables.add(table + "_l");
        for (Object value : stored.rawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                tables.add(((DynamicObjectCollection) value).getDynamicObjectType().getTable());
            }
        }
        for (String one : tables) {
            if (one != null && columns(one).contains("FID")) {
                DB.execute(DBRoute.base, "DELETE FROM " + one + " WHERE FID = ?", id);
            }
        }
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
