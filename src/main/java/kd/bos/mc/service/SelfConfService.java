/*
 * Reads and writes key/value settings, either through the mc_selfconf_entity ORM entity or by SQL
 * on t_mc_selfconf joined to t_mc_selfconf_l on fid, with the key held in the _l table. The
 * single-key getters all go through getMCSelfConf, which returns null for a missing key and trims
 * the value. The setters differ: setMCSelfConf(String, String) inserts a missing key, while the
 * two map-based setters only update rows that already exist.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

public class SelfConfService {
    private static final Logger logger = LoggerBuilder.getLogger(SelfConfService.class);

    private SelfConfService() {
    }

    /**
     * Returns null when the key has no record; otherwise returns the value with surrounding
     * whitespace trimmed.
     */
    public static String getMCSelfConf(String key) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_selfconf_entity", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        if (obj == null) {
            return null;
        }
        return obj.getString("value").trim();
    }

    /**
     * Returns an empty JSONObject when no key matches. Values are trimmed, and keys with no record
     * are left out.
     */
    public static JSONObject getMcSelfConf(String... keys) {
        QFilter filter = new QFilter("key", "in", keys);
        String selectFields = String.join(",", "key", "value");
        DynamicObjectCollection query = QueryServiceHelper.query("mc_selfconf_entity", selectFields, filter.toArray());
        if (query == null || query.isEmpty()) {
            return new JSONObject();
        }
        JSONObject config = new JSONObject();
        query.forEach(x -> config.put(x.getString("key"), x.getString("value").trim()));
        return config;
    }

    /**
     * SQL variant that returns raw, untrimmed fvalue strings keyed by fkey. Missing keys are
     * absent from the map, and an empty map is returned when none match.
     */
    public static Map<String, String> getMcSelfConfigs(String[] keys) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t2.fkey, t1.fvalue from t_mc_selfconf t1 ");
        sql.append("inner join t_mc_selfconf_l t2 on t1.fid = t2.fid where ");
        sql.appendIn("t2.fkey", keys);
        try (DataSet data = DB.queryDataSet("getMcSelfConfigs", DBRoute.base, sql)) {
            if (data == null || data.isEmpty()) {
                return new HashMap<>(0);
            }
            Map<String, String> configs = new HashMap<>();
            for (Row datum : data) {
                configs.put(datum.getString("fkey"), datum.getString("fvalue"));
            }
            return configs;
        }
    }

    public static String getPatchWarehouseMachineId() {
        return getMCSelfConf("patchwarehousemachine");
    }

    public static String getMCAppstoreMachineId() {
        return getMCSelfConf("mcappstoremachine");
    }

    public static String getMCStaticRSMachineId() {
        return getMCSelfConf("mcstaticresourcemachine");
    }

    public static String getPatchWarehouseUrl() {
        return getMCSelfConf("patchwarehouseurl");
    }

    public static String getPatchWarehousePath() {
        return getMCSelfConf("patchwarehousepath");
    }

    public static String getMCDMTimeout() {
        return getMCSelfConf("dmtimeout");
    }

    public static String getMCAppstorePath() {
        return getMCSelfConf("mcappstorepath");
    }

    /**
     * mc静态资源路径
     */
    public static String getMCStaticRSPath() {
        return getMCSelfConf("mcstaticresourcepath");
    }

    /**
     * Loads full entities, including id, for the skip-step setting, so the caller can change and
     * save them.
     */
    public static DynamicObject[] loadMCUpgradeStep() {
        String selectProperties = "key,value,id";
        return BusinessDataServiceHelper.load("mc_selfconf_entity", selectProperties,
                new QFilter[]{new QFilter("key", "=", "mcskipstepsettings")});
    }

    public static String getMCSkipStep() {
        return getMCSelfConf("mcskipstepsettings");
    }

    @Deprecated
    public static String getMCAppendDm() {
        return getMCSelfConf("mc.upgrade.executedm");
    }

    /**
     * Upsert by key: loads the existing record or creates a new one, sets key and value, and saves
     * it.
     */
    public static void setMCSelfConf(String key, String value) {
        DynamicObject cnf = BusinessDataServiceHelper.loadSingle("mc_selfconf_entity", "id,key,value",
                new QFilter[]{new QFilter("key", "=", key)});
        if (Objects.isNull(cnf)) {
            cnf = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
        }
        cnf.set("key", key);
        cnf.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{cnf});
    }

    /**
     * Updates fvalue only for keys that already have a row. With no matching rows it returns
     * without writing, so new keys are never inserted. For {mcstaticresourcepath=/a,
     * mcstaticresourcemachine=5} with only the path stored, one update runs, on the path row's
     * fid.
     */
    public static void setMcSelfConf(Map<String, String> configs) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t1.fid, t2.fkey from t_mc_selfconf t1 ");
        sql.append("inner join t_mc_selfconf_l t2 on t1.fid = t2.fid where ");
        sql.appendIn("t2.fkey", configs.keySet().toArray(new String[0]));
        try (DataSet data = DB.queryDataSet("getMcSelfConfigs", DBRoute.base, sql)) {
            if (data == null || data.isEmpty()) {
                return;
            }
            String updateSql = "update t_mc_selfconf set fvalue = ? where fid = ?";
            List<Object[]> params = new ArrayList<>();
            for (Row datum : data) {
                String key = datum.getString("fkey");
                if (!configs.containsKey(key)) {
                    continue;
                }
                Object[] param = new Object[]{configs.get(key), datum.get("fid")};
                params.add(param);
            }
            // All collected updates are sent as a single batch on DBRoute.base.
            DB.executeBatch(DBRoute.base, updateSql, params);
        }
    }

    /**
     * The same update-only rule through the ORM: loaded records whose key is in the map get the
     * new value, and all loaded records are saved together. Keys with no record are ignored.
     */
    public static void setMCSelfConf(Map<String, String> configs) {
        String selectProperties = String.join(",", "id", "key", "value");
        QFilter filter = new QFilter("key", "in", configs.keySet());

        DynamicObject[] data = BusinessDataServiceHelper.load("mc_selfconf_entity", selectProperties, filter.toArray());
        if (data == null) {
            return;
        }
        for (DynamicObject datum : data) {
            String key = datum.getString("key");
            if (configs.containsKey(key)) {
                datum.set("value", configs.get(key));
            }
        }
        SaveServiceHelper.save(data);
    }


    /**
     * Collects the trimmed value of every enable_mc_auth_login row. Any failure is logged and
     * gives an empty list, so callers cannot tell an error from an absent setting.
     */
    public static List<String> getAuthEnvList() {
        String sql = "SELECT  FKEY, FVALUE FROM T_MC_SELFCONF WHERE FKEY = 'enable_mc_auth_login';";

        try {
            return DB.query(DBRoute.base, sql, rs -> {
                List<String> res = new LinkedList<>();

                while (rs.next()) {
                    res.add(rs.getString("FVALUE").trim());
                }

                if (res.isEmpty()) {
                    logger.info("authEnvList is Empty.");
                } else {
                    logger.info("authEnvList size: {}, content: {}", res.size(), String.join(",", res));
                }

                return res;
            });
        } catch (Throwable throwable) {
            logger.error("getAuthEnvList failure. {}", throwable.getMessage());
        }
        return new LinkedList<>();
    }
}
