/*
 * Stand-in for the host's kd.bos.algo.DataSet: a forward-only result set held in memory
 * (column names and rows), as returned by DB.queryDataSet and ORM/QueryServiceHelper queries.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String[] columns;
    private final List<Object[]> rows;
    private int cursor;

    /** columns: the names a Row is read by (case-insensitive); rows: one value per column. */
    public DataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public String[] getColumns() {
        return columns.clone();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(columns, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Sorts the remaining rows; each item is "field [ASC|DESC]", several may stand in one item split by ",". */
    public DataSet orderBy(String[] orders) {
        List<String> items = new ArrayList<>();
        for (String order : orders) {
            items.addAll(Arrays.asList(order.split(",")));
        }
        Comparator<Object[]> comparator = null;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int index = Row.indexOf(columns, parts[0]);
            Comparator<Object[]> one = (a, b) -> compare(a[index], b[index]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        if (comparator != null) {
            rest.sort(comparator);
        }
        return new DataSet(columns, rest);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
