/*
 * Stand-in for the host's entity storage (no such host class): the one in-memory store of entity data behind
 * ORM, BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper and DeleteServiceHelper. It keeps
 * saved copies per entity (refs kept as ids), evaluates QFilters for real and answers loads and flat queries.
 * Entities that name a table are also written to (and deleted from) that H2 table, as raw SQL reads them, and
 * what raw SQL wrote there is read back before each load, query or delete (TableMirror). Inside a transaction
 * scope (kd.bos.db.tx.TXHandle) the objects of each entity are kept as they were before the scope changed them,
 * so that a rollback can give them back.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final EntityStore INSTANCE = new EntityStore();
    private static final Object NO_ROW = new Object();
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.+?)\\s+(?:as\\s+)?([A-Za-z_][A-Za-z0-9_]*)$");

    private final Map<String, LinkedHashMap<Long, DynamicObject>> data = new HashMap<>();

    private EntityStore() {
    }

    public static EntityStore get() {
        return INSTANCE;
    }

    /** Empties the store (between test runs). */
    public static void clear() {
        synchronized (INSTANCE) {
            INSTANCE.data.clear();
        }
    }

    /** What a transaction scope changed: each entity's stored objects as they were before it first changed them. */
    public static final class Journal {
        private final Map<String, LinkedHashMap<Long, DynamicObject>> before = new HashMap<>();
    }

    /** Gives back the objects of the entities a rolled-back scope changed. */
    public synchronized void undo(Journal journal) {
        data.putAll(journal.before);
    }

    /** Keeps a copy of the entity's objects, once per open transaction scope of this thread, before they change. */
    private void journal(String entity) {
        Journal journal = TXHandle.currentJournal();
        if (journal != null && !journal.before.containsKey(entity)) {
            LinkedHashMap<Long, DynamicObject> copy = new LinkedHashMap<>();
            data.getOrDefault(entity, new LinkedHashMap<>())
                    .forEach((id, stored) -> copy.put(id, (DynamicObject) OrmUtils.clone(stored, false, false)));
            journal.before.put(entity, copy);
        }
    }

    /** The flat result of a query: column names and one value per column for each row. */
    public static final class Result {
        public final String[] columns;
        public final List<Object[]> rows;

        Result(String[] columns, List<Object[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }

    // ---------------------------------------------------------------- values

    /** The id held by a ref value: a DynamicObject's pk, a number or a numeric string; null if none. */
    public static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    private static boolean isEmptyPk(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L;
        }
        String text = String.valueOf(pk).trim();
        return text.isEmpty() || "0".equals(text);
    }

    private static MainEntityType mainType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    // ---------------------------------------------------------------- save / delete

    public synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            MainEntityType type = mainType(object.getDataEntityType().getName());
            if (type.getViewOf() != null) {
                throw new IllegalStateException("entity " + type.getName() + " cannot be saved");
            }
            assignIds(object);
            journal(type.getName());
            DynamicObject stored = toStored(object, type);
            data.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(idOf(object.getPkValue()), stored);
            TableMirror.write(stored);
        }
    }

    private void assignIds(DynamicObject object) {
        String pkName = object.getDataEntityType().getPkName().toLowerCase(Locale.ROOT);
        if (isEmptyPk(object.rawValues().get(pkName))) {
            object.rawValues().put(pkName, DB.genLongId(object.getDataEntityType().getName()));
        }
        for (Object value : object.rawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    seq++;
                    // entry rows without a seq get their position (1, 2, ...)
                    if (row.getDataEntityType().getProperty("seq") != null && isEmptyPk(row.rawValues().get("seq"))) {
                        row.rawValues().put("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy for the store: refs become ids, declared kinds get their value types. */
    private static DynamicObject toStored(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        copy.rawValues().clear();
        for (Map.Entry<String, Object> entry : source.rawValues().entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectType rowType = property != null && property.isCollection()
                        ? property.getItemType() : rows.getDynamicObjectType();
                DynamicObjectCollection storedRows = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : rows) {
                    storedRows.add(toStored(row, rowType));
                }
                value = storedRows;
            } else if (value instanceof DynamicObject || property != null && property.isRef()) {
                value = idOf(value);
            } else if (property != null && value != null) {
                value = convert(property.getKind(), value);
            }
            copy.rawValues().put(entry.getKey(), value);
        }
        return copy;
    }

    static Object convert(String kind, Object value) {
        try {
            return convertOrFail(kind, value);
        } catch (RuntimeException e) {
            // a value the kind cannot take (e.g. "" for a long) is kept as it was set
            return value;
        }
    }

    private static Object convertOrFail(String kind, Object value) {
        switch (kind) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).trim());
            case "bool":
                return toBoolean(value);
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            case "text":
                return value instanceof String ? value : String.valueOf(value);
            case "locale":
                OrmLocaleValue locale = new OrmLocaleValue();
                locale.putAll((OrmLocaleValue) value);
                return locale;
            default:
                return value;
        }
    }

    /** "1"/"true" (any case), a non-zero number or true; false otherwise (null too). */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** A deep copy for a caller (loaded objects are copies; refs are resolved when read). */
    private static DynamicObject toLoaded(DynamicObject stored) {
        DynamicObject copy = (DynamicObject) OrmUtils.clone(stored, false, false);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        MainEntityType type = mainType(entity);
        refresh(type);
        Map<Long, DynamicObject> rows = data.getOrDefault(type.getName(), new LinkedHashMap<>());
        int count = 0;
        Context context = new Context(type, filters);
        for (Iterator<DynamicObject> it = rows.values().iterator(); it.hasNext(); ) {
            DynamicObject row = it.next();
            if (context.matches(row, Collections.emptyMap())) {
                it.remove();
                TableMirror.delete(row);
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- load

    /** A loaded copy of the object with this id, or null (unknown entity or id). */
    public synchronized DynamicObject findCopy(String entity, Object id) {
        DynamicObject stored = find(entity, idOf(id));
        return stored == null ? null : toLoaded(stored);
    }

    private DynamicObject find(String entity, Long id) {
        if (id == null) {
            return null;
        }
        Map<Long, DynamicObject> rows = data.get(entity.toLowerCase(Locale.ROOT));
        return rows == null ? null : rows.get(id);
    }

    /** What raw SQL wrote into the tables the entity (or the entity a view shows) names. */
    private void refresh(MainEntityType type) {
        MainEntityType main = type.getViewOf() == null ? type : mainType(type.getViewOf());
        journal(main.getName());
        TableMirror.read(main, data.computeIfAbsent(main.getName(), k -> new LinkedHashMap<>()));
    }

    /** The rows an entity holds: its saved objects, or, for an entry view, its parents' entry rows. */
    private List<DynamicObject> rows(MainEntityType type) {
        if (type.getViewOf() == null) {
            return new ArrayList<>(data.getOrDefault(type.getName(), new LinkedHashMap<>()).values());
        }
        MainEntityType parentType = mainType(type.getViewOf());
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject parent : data.getOrDefault(parentType.getName(), new LinkedHashMap<>()).values()) {
            Object entries = parent.rawValues().get(type.getViewEntry());
            if (!(entries instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entryRow : (DynamicObjectCollection) entries) {
                DynamicObject row = new DynamicObject(type);
                row.rawValues().clear();
                for (Map.Entry<String, Object> value : parent.rawValues().entrySet()) {
                    if (!(value.getValue() instanceof DynamicObjectCollection)) {
                        row.rawValues().put(value.getKey(), value.getValue());
                    }
                }
                row.rawValues().putAll(entryRow.rawValues());
                type.getColumns().forEach((field, entryField) -> row.rawValues().put(field, entryRow.rawValues().get(entryField)));
                row.rawValues().put(type.getViewParentKey(), parent.getPkValue());
                result.add(row);
            }
        }
        return result;
    }

    public synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = mainType(entity);
        refresh(type);
        Context context = new Context(type, filters);
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject row : rows(type)) {
            if (context.matches(row, Collections.emptyMap())) {
                matched.add(new Object[]{row, Collections.emptyMap()});
            }
        }
        context.sort(matched, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] row : matched) {
            result.add(toLoaded((DynamicObject) row[0]));
        }
        return result;
    }

    public synchronized List<DynamicObject> load(Object[] pks, String entity) {
        MainEntityType type = mainType(entity);
        refresh(type);
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = find(type.getName(), idOf(pk));
            if (stored != null) {
                result.add(toLoaded(stored));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- query

    public synchronized Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        MainEntityType type = mainType(entity);
        refresh(type);
        Context context = new Context(type, filters);
        List<String[]> items = parseSelect(selectFields);
        Set<String> paths = new LinkedHashSet<>();
        for (String[] item : items) {
            if (item[2] == null) {
                paths.add(context.normalize(item[0]));
            }
        }
        paths.addAll(context.filterPaths());
        paths.addAll(context.orderPaths(orderBy));
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject row : rows(type)) {
            for (Map<String, Object> bind : context.expand(row, paths)) {
                if (context.matches(row, bind)) {
                    matched.add(new Object[]{row, bind});
                }
            }
        }
        context.sort(matched, orderBy);
        int from = Math.min(Math.max(start, 0), matched.size());
        int to = limit > 0 ? Math.min(matched.size(), from + limit) : matched.size();
        String[] columns = new String[items.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = items.get(i)[1];
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] pair : matched.subList(from, to)) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                String[] item = items.get(i);
                if (item[2] != null) {
                    values[i] = literal(item[2]);
                } else {
                    Object value = first(context.resolve((DynamicObject) pair[0], item[0], bindOf(pair)));
                    // a multi-basedata field named alone reads as the id of the row holding it
                    values[i] = value instanceof DynamicObjectCollection
                            && "pkid".equals(((DynamicObjectCollection) value).getDynamicObjectType().getPkName())
                            ? plain(((DynamicObjectCollection) value).getParent()) : plain(value);
                }
            }
            result.add(values);
        }
        return new Result(columns, result);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bindOf(Object[] pair) {
        return (Map<String, Object>) pair[1];
    }

    /** Each item: {expression, column name, literal text or null}. */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        List<String> parts = new ArrayList<>();
        for (char c : selectFields.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        for (String part : parts) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String expression = text;
            String name = text;
            Matcher matcher = ALIAS.matcher(text);
            if (matcher.matches()) {
                expression = matcher.group(1).trim();
                name = matcher.group(2);
            }
            String literal = null;
            if (expression.startsWith("'") || expression.matches("-?\\d+(\\.\\d+)?")) {
                literal = expression;
            }
            items.add(new String[]{expression, name, literal});
        }
        return items;
    }

    private static Object literal(String text) {
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text.contains(".") ? new BigDecimal(text) : (Object) Long.valueOf(text);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** A value as a flat query row holds it: locale texts in the current language, refs as ids. */
    private static Object plain(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            return null;
        }
        return value;
    }

    // ---------------------------------------------------------------- evaluation

    /** Resolves property paths of one entity's rows, with joins and entry/multi-basedata rows. */
    private final class Context {

        private final MainEntityType type;
        private final QFilter[] filters;
        /** join alias entity -> {local path, remote path}. */
        private final Map<String, String[]> joins = new HashMap<>();

        Context(MainEntityType type, QFilter[] filters) {
            this.type = type;
            this.filters = filters == null ? new QFilter[0] : filters;
            for (QFilter filter : this.filters) {
                if (filter != null && filter.isJoin()) {
                    String remote = String.valueOf(filter.getValue());
                    int dot = remote.indexOf('.');
                    joins.put(remote.substring(0, dot).toLowerCase(Locale.ROOT),
                            new String[]{filter.getProperty(), remote.substring(dot + 1)});
                }
            }
        }

        /** Lower case; a leading field of an entry gets its entry's name in front. */
        String normalize(String path) {
            String lower = path.trim().toLowerCase(Locale.ROOT);
            String head = lower.split("\\.")[0];
            if (type.getProperty(head) != null || joins.containsKey(head) || "id".equals(head)) {
                return lower;
            }
            for (DynamicProperty property : type.getProperties()) {
                if (property.isCollection() && "entry".equals(property.getKind())
                        && property.getItemType().getProperty(head) != null) {
                    return property.getName().toLowerCase(Locale.ROOT) + "." + lower;
                }
            }
            return lower;
        }

        Set<String> filterPaths() {
            Set<String> paths = new LinkedHashSet<>();
            for (QFilter filter : filters) {
                collectPaths(filter, paths);
            }
            return paths;
        }

        private void collectPaths(QFilter filter, Set<String> paths) {
            if (filter == null || filter.isJoin()) {
                return;
            }
            paths.add(normalize(filter.getProperty()));
            for (Object[] nest : filter.getNests()) {
                collectPaths((QFilter) nest[1], paths);
            }
        }

        List<String[]> orderItems(String orderBy) {
            List<String[]> items = new ArrayList<>();
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return items;
            }
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    items.add(new String[]{normalize(parts[0]), parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "asc"});
                }
            }
            return items;
        }

        Set<String> orderPaths(String orderBy) {
            Set<String> paths = new LinkedHashSet<>();
            for (String[] item : orderItems(orderBy)) {
                paths.add(item[0]);
            }
            return paths;
        }

        void sort(List<Object[]> rows, String orderBy) {
            Comparator<Object[]> comparator = null;
            for (String[] item : orderItems(orderBy)) {
                Comparator<Object[]> one = (a, b) -> compareForSort(
                        plain(first(resolve((DynamicObject) a[0], item[0], bindOf(a)))),
                        plain(first(resolve((DynamicObject) b[0], item[0], bindOf(b)))));
                if ("desc".equals(item[1])) {
                    one = one.reversed();
                }
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
            if (comparator != null) {
                rows.sort(comparator);
            }
        }

        /** One binding (collection path -> chosen row) per flat row: entries and multi-basedata rows are joined in. */
        List<Map<String, Object>> expand(DynamicObject root, Set<String> paths) {
            Set<String> prefixes = new LinkedHashSet<>();
            for (String path : paths) {
                String[] segments = path.split("\\.");
                if (joins.containsKey(segments[0]) && type.getProperty(segments[0]) == null) {
                    continue;
                }
                StringBuilder prefix = new StringBuilder();
                for (int i = 0; i < segments.length - 1; i++) {
                    prefix.append(i == 0 ? "" : ".").append(segments[i]);
                    prefixes.add(prefix.toString());
                }
            }
            List<String> ordered = new ArrayList<>(prefixes);
            ordered.sort(Comparator.comparingInt(p -> p.split("\\.").length));
            List<Map<String, Object>> binds = new ArrayList<>();
            binds.add(new HashMap<>());
            for (String prefix : ordered) {
                List<Map<String, Object>> next = new ArrayList<>();
                for (Map<String, Object> bind : binds) {
                    List<Object> values = resolve(root, prefix, bind);
                    Object value = values.size() == 1 ? values.get(0) : null;
                    if (value instanceof DynamicObjectCollection) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) value;
                        if (rows.isEmpty()) {
                            Map<String, Object> copy = new HashMap<>(bind);
                            copy.put(prefix, NO_ROW);
                            next.add(copy);
                        }
                        for (DynamicObject row : rows) {
                            Map<String, Object> copy = new HashMap<>(bind);
                            copy.put(prefix, row);
                            next.add(copy);
                        }
                    } else {
                        next.add(bind);
                    }
                }
                binds = next;
            }
            return binds;
        }

        /** The values a path reaches from a root row; an unbound collection fans out to all its rows. */
        List<Object> resolve(DynamicObject root, String path, Map<String, Object> bind) {
            String normalized = normalize(path);
            String[] segments = normalized.split("\\.");
            String[] join = joins.get(segments[0]);
            if (join != null && type.getProperty(segments[0]) == null) {
                List<Object> result = new ArrayList<>();
                Object local = first(resolve(root, join[0], bind));
                MainEntityType joined = mainType(segments[0]);
                Context joinedContext = new Context(joined, null);
                for (DynamicObject other : rows(joined)) {
                    if (segments.length > 1 && equal(first(joinedContext.resolve(other, join[1], Collections.emptyMap())), local)) {
                        result.addAll(joinedContext.walk(other, segments, 1, segments[0], Collections.emptyMap()));
                    }
                }
                return result;
            }
            return walk(root, segments, 0, "", bind);
        }

        List<Object> walk(DynamicObject object, String[] segments, int index, String prefix, Map<String, Object> bind) {
            if (object == null) {
                return Collections.singletonList(null);
            }
            String segment = segments[index];
            DynamicObjectType objectType = object.getDataEntityType();
            if ("pkid".equals(objectType.getPkName()) && objectType.getProperty(segment) == null
                    && !"fbasedataid_id".equals(segment)) {
                // a multi-basedata row: "tenants.number" reads the referenced data, as "tenants.fbasedataid.number"
                String[] through = new String[segments.length + 1];
                System.arraycopy(segments, 0, through, 0, index);
                through[index] = "fbasedataid";
                System.arraycopy(segments, index, through, index + 1, segments.length - index);
                return walk(object, through, index, prefix, bind);
            }
            String path = prefix.isEmpty() ? segment : prefix + "." + segment;
            DynamicProperty property = objectType.getProperty(segment);
            Object value;
            if (property == null && segment.endsWith("_id")
                    && objectType.getProperty(segment.substring(0, segment.length() - 3)) != null
                    && objectType.getProperty(segment.substring(0, segment.length() - 3)).isRef()) {
                property = objectType.getProperty(segment.substring(0, segment.length() - 3));
                value = idOf(object.rawValues().get(property.getName().toLowerCase(Locale.ROOT)));
                return Collections.singletonList(value == null ? 0L : value);
            }
            value = object.rawValues().get(segment);
            if (bind.containsKey(path)) {
                value = bind.get(path);
                if (value == NO_ROW) {
                    return Collections.singletonList(null);
                }
            }
            boolean last = index == segments.length - 1;
            if (value instanceof DynamicObjectCollection) {
                if (last) {
                    return Collections.singletonList(value);
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (rows.isEmpty()) {
                    return Collections.singletonList(null);
                }
                List<Object> result = new ArrayList<>();
                for (DynamicObject row : rows) {
                    result.addAll(walk(row, segments, index + 1, path, bind));
                }
                return result;
            }
            if (last) {
                if (value instanceof DynamicObject && !bind.containsKey(path)) {
                    return Collections.singletonList(((DynamicObject) value).getPkValue());
                }
                if (property != null && property.isRef()) {
                    Long id = idOf(value);
                    return Collections.singletonList(id == null ? 0L : id);
                }
                return Collections.singletonList(value);
            }
            if (value instanceof DynamicObject) {
                return walk((DynamicObject) value, segments, index + 1, path, bind);
            }
            if (property != null && property.isRef()) {
                Long id = idOf(value);
                if (index + 1 == segments.length - 1 && "id".equals(segments[index + 1])) {
                    return Collections.singletonList(id == null ? 0L : id);
                }
                DynamicObject target = find(property.getRefEntity(), id);
                return walk(target, segments, index + 1, path, bind);
            }
            return Collections.singletonList(null);
        }

        boolean matches(DynamicObject root, Map<String, Object> bind) {
            for (QFilter filter : filters) {
                if (filter != null && !evaluate(filter, root, bind)) {
                    return false;
                }
            }
            return true;
        }

        private boolean evaluate(QFilter filter, DynamicObject root, Map<String, Object> bind) {
            boolean result = filter.isJoin() || test(resolve(root, filter.getProperty(), bind), filter.getCP(), filter.getValue());
            for (Object[] nest : filter.getNests()) {
                boolean other = evaluate((QFilter) nest[1], root, bind);
                result = "and".equals(nest[0]) ? result && other : result || other;
            }
            return result;
        }
    }

    // ---------------------------------------------------------------- comparison

    private static boolean test(List<Object> values, String cp, Object expected) {
        List<Object> actuals = values.isEmpty() ? Collections.singletonList(null) : values;
        for (Object actual : actuals) {
            if (compare(actual, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "=":
                return equal(actual, expected);
            // A null value passes != and <> here (and not in, below) whenever the expected value
            // is not null. In SQL, a NULL column makes <> and NOT IN unknown, so the database
            // would leave that row out.
            case "!=":
            case "<>":
                return !equal(actual, expected);
            case ">":
                return actual != null && compareForSort(actual, expected) > 0;
            case ">=":
                return actual != null && compareForSort(actual, expected) >= 0;
            case "<":
                return actual != null && compareForSort(actual, expected) < 0;
            case "<=":
                return actual != null && compareForSort(actual, expected) <= 0;
            // A null value matches an in-list that holds a null, because equal counts two nulls as
            // equal. In SQL, IN never matches a NULL column.
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private static boolean isNull(Object value) {
        Object plain = plain(value);
        return plain == null || plain instanceof String && ((String) plain).trim().isEmpty();
    }

    private static boolean in(Object actual, Object expected) {
        for (Object one : asCollection(expected)) {
            if (equal(actual, one)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(Object actual, Object pattern) {
        Object plain = plain(actual);
        if (plain == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(pattern).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(plain)).matches();
    }

    private static boolean equal(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return toBoolean(x) == toBoolean(y);
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if ((x instanceof Number || y instanceof Number) && nx != null && ny != null) {
            return nx.compareTo(ny) == 0;
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).getTime() == ((Date) y).getTime();
        }
        return String.valueOf(x).equals(String.valueOf(y));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(String.valueOf(value));
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareForSort(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == y) {
            return 0;
        }
        if (x == null) {
            return -1;
        }
        if (y == null) {
            return 1;
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if ((x instanceof Number || y instanceof Number) && nx != null && ny != null) {
            return nx.compareTo(ny);
        }
        if (x instanceof Date && y instanceof Date) {
            return Long.compare(((Date) x).getTime(), ((Date) y).getTime());
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(toBoolean(x), toBoolean(y));
        }
        if (x instanceof Comparable && x.getClass().isInstance(y)) {
            return ((Comparable) x).compareTo(y);
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }
}
