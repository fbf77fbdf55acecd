/*
 * Stand-in for the host's kd.bos.cache.DistributeSessionlessCache (a Redis-backed cache): held in memory,
 * one region per instance; string values, hashes, lists and sets, each key with an optional lifetime
 * in seconds.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        long expireAt = Long.MAX_VALUE;

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    DistributeSessionlessCache() {
    }

    public synchronized void put(String key, String value) {
        entries.put(key, new Entry(value));
    }

    public synchronized void put(String key, String value, int timeout) {
        put(key, value);
        expire(key, timeout);
    }

    /** Sets the fields of the hash at key. */
    public synchronized void put(String key, Map<String, String> values) {
        hash(key).putAll(values);
    }

    public synchronized void put(String key, Map<String, String> values, int timeout) {
        put(key, values);
        expire(key, timeout);
    }

    public synchronized void put(String key, String field, String value, int timeout) {
        hash(key).put(field, value);
        expire(key, timeout);
    }

    public synchronized String get(String key) {
        Object value = value(key);
        return value instanceof String ? (String) value : null;
    }

    public synchronized String get(String key, String field) {
        Object value = value(key);
        return value instanceof Map ? (String) ((Map<?, ?>) value).get(field) : null;
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, String> getAll(String key) {
        Object value = value(key);
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<>();
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    /** Removes fields of the hash at key. */
    public synchronized void remove(String key, String[] fields) {
        Object value = value(key);
        if (value instanceof Map) {
            for (String field : fields) {
                ((Map<?, ?>) value).remove(field);
            }
        }
    }

    public synchronized void addList(String key, String[] values, int timeout) {
        list(key).addAll(Arrays.asList(values));
        expire(key, timeout);
    }

    @SuppressWarnings("unchecked")
    public synchronized String[] getList(String key) {
        Object value = value(key);
        return value instanceof List ? ((List<String>) value).toArray(new String[0]) : new String[0];
    }

    public synchronized int getListLength(String key) {
        return getList(key).length;
    }

    /** Removes the list items from index start up to index end (both included, clipped to the list). */
    public synchronized void removeListObjects(String key, int start, int end) {
        Object value = value(key);
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            int from = Math.max(0, start);
            int to = Math.min(list.size(), end + 1);
            if (from < to) {
                list.subList(from, to).clear();
            }
        }
    }

    public synchronized void addToSet(String key, String[] values, int timeout) {
        set(key).addAll(Arrays.asList(values));
        expire(key, timeout);
    }

    @SuppressWarnings("unchecked")
    public synchronized String[] getSetValues(String key) {
        Object value = value(key);
        return value instanceof Set ? ((Set<String>) value).toArray(new String[0]) : new String[0];
    }

    public synchronized void removeSetValues(String key, String[] values) {
        Object value = value(key);
        if (value instanceof Set) {
            ((Set<?>) value).removeAll(Arrays.asList(values));
        }
    }

    private Object value(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    private void expire(String key, int timeout) {
        Entry entry = entries.get(key);
        if (entry != null && timeout > 0) {
            entry.expireAt = System.currentTimeMillis() + timeout * 1000L;
        }
    }

    private Map<String, String> hash(String key) {
        return holder(key, Map.class, LinkedHashMap::new);
    }

    private List<String> list(String key) {
        return holder(key, List.class, ArrayList::new);
    }

    private Set<String> set(String key) {
        return holder(key, Set.class, LinkedHashSet::new);
    }

    /** The hash, list or set kept under key; a new empty one where the key holds none. */
    @SuppressWarnings("unchecked")
    private <T> T holder(String key, Class<?> kind, Supplier<T> empty) {
        Object value = value(key);
        if (kind.isInstance(value)) {
            return (T) value;
        }
        T made = empty.get();
        entries.put(key, new Entry(made));
        return made;
    }
}
