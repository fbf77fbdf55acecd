/*
 * Stand-in for the host's kd.bos.dataentity.entity.DynamicObject: a map-backed data entity (names are
 * case-insensitive) with the typed getters' conversions. A "ref" field may hold a DynamicObject or an id;
 * an id is resolved from the in-memory entity store when the field is read. "x_id" reads/writes the id of
 * ref field x.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(key(property.getName()), defaultValue(property));
        }
    }

    private Object defaultValue(DynamicProperty property) {
        if (property.isCollection()) {
            return new DynamicObjectCollection(property.getItemType(), this);
        }
        switch (property.getKind()) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "locale":
                return new OrmLocaleValue();
            default:
                return null;
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The ref property whose id "name" reads ("group_id" for ref "group"), or null. */
    private DynamicProperty idAlias(String key) {
        if (key.endsWith("_id") && type.getProperty(key) == null) {
            DynamicProperty base = type.getProperty(key.substring(0, key.length() - 3));
            if (base != null && base.isRef()) {
                return base;
            }
        }
        return null;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The live value map of this stand-in (lower-case names), used by the entity store. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public Object get(String name) {
        String key = key(name);
        DynamicProperty alias = idAlias(key);
        if (alias != null) {
            return EntityStore.idOf(values.get(key(alias.getName())));
        }
        Object value = values.get(key);
        DynamicProperty property = type.getProperty(key);
        if (property != null && property.isRef() && value != null && !(value instanceof DynamicObject)) {
            DynamicObject target = EntityStore.get().findCopy(property.getRefEntity(), value);
            if (target != null) {
                values.put(key, target);
            }
            return target;
        }
        if (property != null && property.isCollection() && value == null) {
            value = new DynamicObjectCollection(property.getItemType(), this);
            values.put(key, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        String key = key(name);
        DynamicProperty alias = idAlias(key);
        if (alias != null) {
            values.put(key(alias.getName()), value);
            return;
        }
        DynamicProperty property = type.getProperty(key);
        if (property != null && "locale".equals(property.getKind()) && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue locale = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    locale.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
            } else if (value != null) {
                Object old = values.get(key);
                if (old instanceof OrmLocaleValue) {
                    locale.putAll((OrmLocaleValue) old);
                }
                locale.setLocaleValue(String.valueOf(value));
            }
            values.put(key, locale);
            return;
        }
        values.put(key, value);
    }

    public Object getPkValue() {
        Object pk = values.get(key(type.getPkName()));
        return pk == null ? 0L : pk;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : String.valueOf(value));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return EntityStore.toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        throw new ClassCastException(name + " is not a date: " + value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The value of the declared property at this position (multi-basedata rows: 0 pkid, 1 fbasedataid). */
    public Object get(int index) {
        return get(new java.util.ArrayList<>(type.getProperties()).get(index).getName());
    }

    public DynamicObject getDynamicObject(int index) {
        Object value = get(index);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(key(name)), this);
            values.put(key(name), value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
