/*
 * Reaches the self-upgrade controller class in kd.bos.mc.selfupgrade only by reflection, so this
 * module compiles without depending on it. The class is loaded once when this class is
 * initialised, and each static method looks up the matching static method by name and parameter
 * types and invokes it with no instance. The result is cast to the expected JSONObject, JSONArray
 * or primitive type. These operations cover starting an upgrade, which returns a record id, and
 * then reading status, segment, data-migration and paging logs keyed by that id.
 */
package kd.bos.mc.core.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.reflection.ReflectHelper;

import org.slf4j.Logger;

public class SelfUpgradeController {

    private static final Logger logger = LoggerBuilder.getLogger(SelfUpgradeController.class);

    /**
     * Stays null when the class is missing from the classpath; the failure is only logged, so the
     * error appears on the first method call instead of during class loading.
     */
    private static Class<?> target;

    static {
        try {
            target = Class.forName("kd.bos.mc.selfupgrade.SelfUpgradeController");
        } catch (ClassNotFoundException e) {
            logger.error("initialize selfUpgradeController error.", e);
        }
    }

    /**
     * 启动升级
     *
     * @param params 升级参数
     * @return 升级记录id
     */
    public static long startUpgrade(Map<String, Object> params) {
        // The Method is looked up again on every call rather than cached, and the parameter type
        // array must match the target's declared signature exactly.
        Method startUpgrade = ReflectHelper.getDeclaredMethod(target, "startUpgrade", new Class[]{Map.class});
        // The reflective result is an Object that must be a Long; the cast then unboxes it, so a
        // null result would throw a NullPointerException.
        return (long) ReflectHelper.invoke(null, startUpgrade, params);
    }

    /**
     * 获取升级状态日志
     *
     * @param recordId 升级记录id
     * @return 日志信息
     */
    public static JSONObject getStatusLog(long recordId) {
        Method getStatusLog = ReflectHelper.getDeclaredMethod(target, "getStatusLog", new Class[]{long.class});
        return (JSONObject) ReflectHelper.invoke(null, getStatusLog, recordId);
    }

    public static JSONObject getRunningLog() {
        Method getRunningLog = ReflectHelper.getDeclaredMethod(target, "getRunningLog");
        return (JSONObject) ReflectHelper.invoke(null, getRunningLog);
    }

    /**
     * An upgrade counts as running only when the running log exists and has at least one entry; a
     * null or empty log both mean no upgrade is in progress.
     */
    public static boolean isUpdating() {
        JSONObject runningLog = getRunningLog();
        return runningLog != null && !runningLog.isEmpty();
    }

    public static JSONArray getSegmentLog(long recordId, String processCode) {
        Method getSegmentLog = ReflectHelper.getDeclaredMethod(target, "getSegmentLog", new Class[]{long.class, String.class});
        return (JSONArray) ReflectHelper.invoke(null, getSegmentLog, recordId, processCode);
    }

    public static JSONArray listDMLog(long recordId) {
        Method listDMLog = ReflectHelper.getDeclaredMethod(target, "listDMLog", new Class[]{long.class});
        return (JSONArray) ReflectHelper.invoke(null, listDMLog, recordId);
    }

    /**
     * start and limit are passed through unchanged for paging, for example start 0 and limit 20
     * for the first twenty records; getUpgradeRecordCount gives the total needed to work out the
     * page count.
     */
    public static JSONArray listUpgradeRecord(int start, int limit) {
        Method listUpgradeRecord = ReflectHelper.getDeclaredMethod(target, "listUpgradeRecord", new Class[]{int.class, int.class});
        return (JSONArray) ReflectHelper.invoke(null, listUpgradeRecord, start, limit);
    }

    public static int getUpgradeRecordCount() {
        Method getUpgradeRecordCount = ReflectHelper.getDeclaredMethod(target, "getUpgradeRecordCount");
        return (int) ReflectHelper.invoke(null, getUpgradeRecordCount);
    }

    public static JSONObject getDMContentLog(long recordId, long dmTaskId) {
        Method getDMContentLog = ReflectHelper.getDeclaredMethod(target, "getDMContentLog", new Class[]{long.class, long.class});
        return (JSONObject) ReflectHelper.invoke(null, getDMContentLog, recordId, dmTaskId);
    }

    public static JSONObject getDMLog(long taskId) {
        Method getDMLog = ReflectHelper.getDeclaredMethod(target, "getDMLog", new Class[]{long.class});
        return (JSONObject) ReflectHelper.invoke(null, getDMLog, taskId);
    }

    public static JSONObject getPatchDescription() {
        Method getPatchDescription = ReflectHelper.getDeclaredMethod(target, "getPatchDescription");
        return (JSONObject) ReflectHelper.invoke(null, getPatchDescription);
    }

    public static String getPatchVersion() throws Exception {
        Method getPatchVersion = ReflectHelper.getDeclaredMethod(target, "getPatchVersion");
        // The Object cast makes the call use String.valueOf(Object), so a null result becomes the
        // text "null" rather than throwing.
        return String.valueOf((Object) ReflectHelper.invoke(null, getPatchVersion));
    }

    /**
     * Returns nothing; any effect of the initialisation happens inside the reflectively called
     * method.
     */
    public static void upgradeShutdownInit() {
        Method upgradeShutdownInit = ReflectHelper.getDeclaredMethod(target, "upgradeShutdownInit");
        ReflectHelper.invoke(null, upgradeShutdownInit);
    }
}
