/*
 * Stand-in for the platform's self-upgrade engine kd.bos.mc.selfupgrade.SelfUpgradeController (patch download,
 * app-store and static-resource update, data-migration tasks, MC's own restart): it runs no upgrade stage and
 * keeps its upgrade records in memory (one running at a time; MC's restart leaves a running one interrupted).
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.mc.common.exception.MCException;
import kd.bos.mc.upgrade.consts.UpgradeFlowConst;
import kd.bos.mc.upgrade.self.SelfParamsHelper;

public class SelfUpgradeController {

    private static final LinkedList<JSONObject> RECORDS = new LinkedList<>();

    private static JSONObject running;

    public static synchronized long startUpgrade(Map<String, Object> params) {
        if (running != null) {
            throw new MCException("An upgrade is running: " + running.getLongValue(UpgradeFlowConst.PARAM_UPDATE_ID));
        }
        JSONObject record = new JSONObject();
        long id = DB.genLongId("t_mc_selfupgrade");
        record.put(UpgradeFlowConst.PARAM_UPDATE_ID, id);
        record.put(UpgradeFlowConst.PARAM_UPDATE_INFO, new JSONObject(params));
        record.put(UpgradeFlowConst.KEY_CREATETIME, new Date());
        record.put(UpgradeFlowConst.PARAM_UPDATE_STATUS, "running");
        RECORDS.addFirst(record);
        running = record;
        return id;
    }

    public static synchronized JSONObject getStatusLog(long recordId) {
        return RECORDS.stream().filter(r -> r.getLongValue(UpgradeFlowConst.PARAM_UPDATE_ID) == recordId)
                .findFirst().orElse(null);
    }

    public static synchronized JSONObject getRunningLog() {
        return running == null ? new JSONObject() : running;
    }

    public static synchronized void upgradeShutdownInit() {
        if (running != null) {
            running.put(UpgradeFlowConst.PARAM_UPDATE_STATUS, "interrupted");
            running.put(UpgradeFlowConst.KEY_FINISHTIME, new Date());
            running = null;
        }
    }

    public static synchronized JSONArray listUpgradeRecord(int start, int limit) {
        int from = Math.min(start, RECORDS.size());
        JSONArray page = new JSONArray();
        page.addAll(RECORDS.subList(from, Math.min(from + limit, RECORDS.size())));
        return page;
    }

    public static synchronized int getUpgradeRecordCount() {
        return RECORDS.size();
    }

    public static JSONArray getSegmentLog(long recordId, String processCode) {
        return new JSONArray();
    }

    public static JSONArray listDMLog(long recordId) {
        return new JSONArray();
    }

    public static JSONObject getDMContentLog(long recordId, long dmTaskId) {
        return null;
    }

    public static JSONObject getDMLog(long taskId) {
        return null;
    }

    public static String getPatchVersion() {
        return SelfParamsHelper.getInstance().getVersion();
    }

    public static JSONObject getPatchDescription() {
        JSONObject description = new JSONObject();
        description.put(UpgradeFlowConst.KEY_VERSION, getPatchVersion());
        description.put("bosVersion", SelfParamsHelper.getInstance().getBosVersion());
        return description;
    }
}
