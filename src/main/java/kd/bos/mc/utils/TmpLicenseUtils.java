/*
 * Reaches license services by class name at run time through reflection instead of importing them.
 * Each method looks up a method by name and parameter types, invokes it and casts the result. Any
 * failure, including a missing class, is caught and logged at info level with a localized message.
 * The caller then gets a neutral fallback: an empty object or collection, zero, null or false.
 * get4Cosmic and hasGroupRight call hasDevOpsRight first and return their fallback when it is
 * false.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

public class TmpLicenseUtils {
    private static final Logger LOGGER = LoggerBuilder.getLogger(TmpLicenseUtils.class);

    /**
     * Returns the tenant's license info for the signature, or an empty JSONObject when the rights
     * check fails or the reflective call throws, so callers cannot tell these cases apart.
     */
    public static JSONObject get4Cosmic(long tenantId, String signature) {
        if (!hasDevOpsRight()) {
            return new JSONObject();
        }
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.utils.LicenseUtil");
            Method method = clazz.getDeclaredMethod("getLicInfo", long.class, String.class);
            // The receiver argument is ignored when the target method is static; a non-static
            // target throws IllegalArgumentException, which the catch turns into an empty result.
            return (JSONObject) method.invoke(TmpLicenseUtils.class, tenantId, signature);

        } catch (Exception e) {
            LOGGER.info(String.format(ResManager.loadKDString("临时许可服务调用失败：%s", "TmpLicenseUtils_0", "bos-mc-core", new Object[0]), e.getMessage()));
            return new JSONObject();
        }
    }

    public static DynamicObjectCollection get4Display(long tenantId, int start, int limit) {
        // Pre-set to an empty collection so that a failure before the assignment returns an empty
        // collection rather than null.
        DynamicObjectCollection rs = new DynamicObjectCollection();
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("get4Display", long.class, int.class, int.class);
            rs = (DynamicObjectCollection) method.invoke(clazz, tenantId, start, limit);

        } catch (Exception e) {
            LOGGER.info(String.format(ResManager.loadKDString("临时许可服务调用失败：%s", "TmpLicenseUtils_0", "bos-mc-core", new Object[0]), e.getMessage()));
        }
        return rs;
    }

    public static int getCount4Display(long tenantId) {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("getCount4Display", long.class);
            // A null return unboxes into a NullPointerException, which the catch turns into 0.
            return (Integer) method.invoke(TmpLicenseUtils.class, tenantId);

        } catch (Exception e) {
            LOGGER.info(String.format(ResManager.loadKDString("临时许可服务调用失败：%s", "TmpLicenseUtils_0", "bos-mc-core", new Object[0]), e.getMessage()));
            return 0;
        }
    }

    public static DynamicObject get4DataOne(long tenantId) {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("get4DataOne", long.class);
            return (DynamicObject) method.invoke(TmpLicenseUtils.class, tenantId);

        } catch (Exception e) {
            LOGGER.info(String.format(ResManager.loadKDString("临时许可服务调用失败：%s", "TmpLicenseUtils_0", "bos-mc-core", new Object[0]), e.getMessage()));
            // Null signals a failed call, so callers must null-check the result.
            return null;
        }
    }

    public static void delete4Display(long tenantId) {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            // Delegates to disableAll; errors are only logged, so the caller gets no signal that
            // the call failed.
            Method method = clazz.getDeclaredMethod("disableAll", long.class);
            method.invoke(TmpLicenseUtils.class, tenantId);

        } catch (Exception e) {
            LOGGER.info(String.format(ResManager.loadKDString("临时许可服务调用失败：%s", "TmpLicenseUtils_0", "bos-mc-core", new Object[0]), e.getMessage()));
        }
    }

    public static boolean hasGroupRight(long tenantId, long groupId) {
        if (!hasDevOpsRight()) {
            return false;
        }

        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("hasGroupRight", long.class, long.class);
            return (Boolean) method.invoke(TmpLicenseUtils.class, tenantId, groupId);

        } catch (Exception e) {
            LOGGER.info(String.format(ResManager.loadKDString("临时许可服务调用失败：%s", "TmpLicenseUtils_0", "bos-mc-core", new Object[0]), e.getMessage()));
            return false;
        }
    }

    public static boolean hasDevOpsRight() {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.utils.LicenseUtil");
            Method method = clazz.getDeclaredMethod("hasTempLicenseRights");
            // Unlike the other methods, this catch does not log, so a missing license class
            // silently reads as having no rights.
            return (Boolean) method.invoke(TmpLicenseUtils.class);

        } catch (Exception e) {
            return false;
        }
    }

}
