/*
 * Stand-in for the host's kd.bos.dataentity.utils.OrmUtils: deep copies of data entities.
 */
package kd.bos.dataentity.utils;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class OrmUtils {

    private OrmUtils() {
    }

    /** A deep copy of a DynamicObject (entry rows included); with clearPrimaryKeyValue the copies' ids are 0. */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copy.rawValues().clear();
        for (Map.Entry<String, Object> entry : source.rawValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                value = copied;
            } else if (value instanceof OrmLocaleValue) {
                OrmLocaleValue locale = new OrmLocaleValue();
                locale.putAll((OrmLocaleValue) value);
                value = locale;
            }
            copy.rawValues().put(entry.getKey(), value);
        }
        if (clearPrimaryKeyValue) {
            copy.rawValues().put(source.getDataEntityType().getPkName().toLowerCase(Locale.ROOT), 0L);
        }
        return copy;
    }
}
