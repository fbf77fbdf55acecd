/*
 * Looks up declared methods by reflection and invokes them, turning checked reflection failures
 * into MCException so callers need no checked handling. getDeclaredMethod resolves a method and
 * opens its access, and invoke then calls it, letting the target's own RuntimeException through
 * unchanged.
 */
package kd.bos.mc.common.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.mc.common.exception.MCException;

/**
 * 反射调用工具，反射异常统一转为运行时异常
 */
public class ReflectHelper {

    private ReflectHelper() {
    }

    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null) {
            throw new MCException(String.format("Class of method [%s] is not loaded.", name));
        }
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            // Needed so that private or package-private methods can be called through invoke
            // afterwards.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new MCException(String.format("Method [%s] not found in %s.", name, clazz.getName()), e);
        }
    }

    public static Object invoke(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwraps the target's runtime exception so callers see its original type instead of
            // InvocationTargetException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new MCException(String.format("Invoke method [%s] failed: %s", method.getName(), cause.getMessage()), cause);
        } catch (IllegalAccessException e) {
            throw new MCException(String.format("Invoke method [%s] failed.", method.getName()), e);
        }
    }
}
