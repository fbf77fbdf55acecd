/*
 * Reflection and query helpers for entities: one joins the values of a class's own fields into a
 * comma-separated string, the other asks the query service whether any record of an entity has a
 * field equal to a given value.
 */
package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 实体工具类
 */
public class EntityUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(EntityUtils.class);

    /**
     * 通过反射将实体字段全部转换为字符串
     *
     * @param clazz 实体的 class
     * @return 实体字段组成的字符串
     */
    public static String getAllFieldStr(Class clazz) {
        // getDeclaredFields skips inherited fields; the filter also drops synthetic fields and the
        // one named ENTITY_NAME.
        Field[] fields = clazz.getDeclaredFields();
        return Arrays.stream(fields)
                .filter(e -> !e.isSynthetic() && !"ENTITY_NAME".equals(e.getName()))
                .map(f -> {
                    try {
                        // On a static field the argument to get is ignored, so this reads the
                        // constant's value; an IllegalAccessException is logged and leaves an
                        // empty slot between commas.
                        return f.get(f.getName()).toString();
                    } catch (IllegalAccessException ex) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                        return StringUtils.getEmpty();
                    }
                }).collect(Collectors.joining(","));
    }

    /**
     * 判断参数是否存在
     *
     * @param entity 实体
     * @param field  字段
     * @param value  参数
     */
    public static boolean isParamExists(String entity, String field, Object value) {
        // A single equality condition, so exists is true as soon as any row matches.
        QFilter filter = new QFilter(field, "=", value);
        return QueryServiceHelper.exists(entity, filter.toArray());
    }
}
