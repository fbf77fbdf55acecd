/*
 * Stand-in for the host's kd.bos.algo.Row: one row of a DataSet, read by column name
 * (case-insensitive) or index, with the typed getters' conversions.
 */
package kd.bos.algo;

import java.util.Date;

public class Row {

    private final String[] columns;
    private final Object[] values;

    public Row(String[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    static int indexOf(String[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + String.join(",", columns));
    }

    public Object get(String name) {
        return values[indexOf(columns, name)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
    }

    public Integer getInteger(String name) {
        Long value = getLong(name);
        return value == null ? null : value.intValue();
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        throw new IllegalArgumentException("not a date: " + value);
    }
}
