/*
 * Before JAXB marshals an object, fills its null properties with empty strings by reflection.
 * Getters and setters are matched to fields by lowercased name with the accessor prefix removed,
 * and a field is filled only when its getter returns null and a setter exists.
 */
package kd.bos.mc.xml;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.Marshaller;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Jaxb Marshaller Listener
 */
public class MarshallerListener extends Marshaller.Listener {

    private static final Logger LOGGER = LoggerBuilder.getLogger(MarshallerListener.class);

    public MarshallerListener() {
        super();
    }

    @Override
    public void beforeMarshal(Object source) {

        super.beforeMarshal(source);

        Class<?> clazz = source.getClass();

        Map<String, String> getters = new HashMap<>();
        Map<String, String> setters = new HashMap<>();

        // Only methods and fields declared on the runtime class are seen, not inherited ones.
        Method[] methods = clazz.getDeclaredMethods();
        // 是为了对get/set分类保存
        for (Method method : methods) {
            String methodName = method.getName();
            // For example, "getName" becomes "name" with prefix "get", while "toString" keeps
            // "tostring" with an empty prefix and lands in neither map.
            String fieldFromMethod = methodName.toLowerCase().replaceFirst("get|set|is", StringUtils.getEmpty());
            String methodPrefix = methodName.toLowerCase().replace(fieldFromMethod, StringUtils.getEmpty());
            if (methodPrefix.contains("set")) {
                setters.put(fieldFromMethod, methodName);
            } else if (methodPrefix.contains("get") || methodPrefix.contains("is")) {
                getters.put(fieldFromMethod, methodName);
            }
        }
        // 是为了判断字段值是否为空
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            String fieldName = f.getName().toLowerCase();
            String getter = getters.get(fieldName);
            // 字段-方法名-值
            if (!StringUtils.isEmpty(getter)) {
                try {
                    // The getter is looked up with no parameters; a non-String field type makes
                    // the setter lookup or call throw.
                    Object val = clazz.getDeclaredMethod(getter).invoke(source);
                    if (null == val) {
                        String setter = setters.get(fieldName);
                        if (!StringUtils.isEmpty(setter)) {
                            // 空值字段改为赋空字符串
                            clazz.getDeclaredMethod(setter, f.getType()).invoke(source, StringUtils.getEmpty());
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged per field, so the remaining fields and the marshalling
                    // itself still proceed.
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }

    }
}
