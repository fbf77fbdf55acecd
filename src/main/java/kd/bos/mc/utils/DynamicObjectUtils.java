/*
 * Null-tolerant readers for DynamicObject values, which return 0 or an empty string instead of
 * failing when the object or value is missing.
 */
package kd.bos.mc.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 取值工具，对象为空时返回默认值
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 对象主键，对象为空时为 0
     */
    public static long getPkValue(DynamicObject object) {
        if (object == null) {
            return 0L;
        }
        Object pk = object.getPkValue();
        // Numeric keys are narrowed with longValue. Other keys are parsed from their trimmed text,
        // so " 42 " gives 42 and a non-numeric key throws NumberFormatException.
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null || pk.toString().trim().isEmpty() ? 0L : Long.parseLong(pk.toString().trim());
    }

    /**
     * 引用属性的主键，未引用时为 0
     */
    public static long getPkValue(DynamicObject object, String refProperty) {
        // Chains through getDynamicObject, so both a null object and an empty reference end in 0.
        return getPkValue(getDynamicObject(object, refProperty));
    }

    public static DynamicObject getDynamicObject(DynamicObject object, String property) {
        return object == null ? null : object.getDynamicObject(property);
    }

    /**
     * 文本值，对象为空时为空串
     */
    public static String getString(DynamicObject object, String property) {
        if (object == null) {
            return "";
        }
        String value = object.getString(property);
        return value == null ? "" : value;
    }
}
