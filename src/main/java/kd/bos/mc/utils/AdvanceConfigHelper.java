/*
 * Loads an environment's restart pod-check interval and retry count from the advanced
 * configuration table. It keeps only positive integer values and fills any missing key with a
 * default.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AdvanceConfigHelper {

    /**
     * The returned map always holds both keys. retrytimes defaults to 10 and interval to 20 when
     * absent, non-positive or unreadable, e.g. a stored interval of 0 gives 20.
     */
    public static Map<String, Integer> getRestartPodCheckConfig(long envId) {
        String sql = "select fadvancekey, fadvancevalue from t_mc_advanceconf where fadvancekey in"
                + " ('mc.upgrade.restart.podcheck.interval', 'mc.upgrade.restart.podcheck.retrytimes') and fid = ? ";
        Object[] params = {envId};

        // try-with-resources closes the DataSet even if the loop throws.
        try (DataSet data = DB.queryDataSet("getRestartPodCheckConfig", DBRoute.base, sql, params)) {

            Map<String, Integer> configs = new HashMap<>(2);
            if (data == null || data.isEmpty()) {
                // do nothing
            } else {
                for (Row datum : data) {
                    String advanceKey = datum.getString("fadvancekey");
                    int advanceValue;
                    try {
                        // A value that can't be read as an integer, including null, becomes 0 and
                        // is then dropped by the positive check.
                        advanceValue = datum.getInteger("fadvancevalue");
                    } catch (Exception ignore) {
                        advanceValue = 0;
                    }
                    if (advanceValue > 0) {
                        configs.put(advanceKey, advanceValue);
                    }
                }
            }

            configs.putIfAbsent("mc.upgrade.restart.podcheck.retrytimes", 10);
            configs.putIfAbsent("mc.upgrade.restart.podcheck.interval", 20);
            return configs;
        }
    }
}
