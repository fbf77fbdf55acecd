/*
 * Stand-in for the host's kd.bos.orm.ORM: flat queries, counts and DataSet conversion on the in-memory
 * entity store.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Every count and existence check runs a full EntityStore query on the id column: count takes the
 * size of all matching rows, and exists limits the query to one row. algoKey is never read.
 * Converted rows share one undeclared row type, named after the entity, or empty when built from a
 * DataSet.
 */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int start, int limit) {
        EntityStore.Result result = EntityStore.get().query(entityName, selectFields, filters, orderBys, start, limit);
        return new DataSet(result.columns, result.rows);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return EntityStore.get().query(entityName, "id", filters, null, 0, -1).rows.size();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.get().query(entityName, "id", filters, null, 0, 1).rows.isEmpty();
    }

    /** Reads the rest of the DataSet into flat DynamicObjects keyed by its column names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] columns = dataSet.getColumns();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return toCollection("", columns, rows);
    }

    /** Flat rows as a collection of DynamicObjects of one undeclared row type (shared with QueryServiceHelper). */
    public static DynamicObjectCollection toCollection(String entityName, String[] columns, List<Object[]> rows) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection collection = new DynamicObjectCollection(type, null);
        for (Object[] values : rows) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < columns.length; i++) {
                object.set(columns[i], values[i]);
            }
            collection.add(object);
        }
        return collection;
    }
}
