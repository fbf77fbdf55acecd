/*
 * Keeps per-environment resource-sync settings as string key/value rows in T_MC_RESOURCE_CONFIG,
 * one row per environment and key, read and written through InnerDAO. Values are parsed on read,
 * with a missing row giving 0 for the last update time, SYNC_INTERVAL for the interval and false
 * for enable. getConfigs seeds the default rows on first use; setEnable and updateLastUpdateTime
 * only issue UPDATEs, so they change nothing for an environment until those rows exist. The table
 * and its index are created when InnerDAO is first initialized.
 */
package kd.bos.mc.sec.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class SecResourceConfig {
    private static final Logger logger = LoggerBuilder.getLogger(SecResourceConfig.class);

    /**
     * 90 * 60 * 1000 = 5400000 ms.
     */
    private static final long SYNC_INTERVAL = 90 * 60 * 1000;

    public static final String KEY_ENABLE = "enable";
    public static final String KEY_LAST_UPDATE_TIME = "lastupdatetime";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_BASE_URL = "base_url";

    private final InnerDAO dao;
    private final long envId;

    public SecResourceConfig(long envId) {
        this.envId = envId;
        dao = new InnerDAO(envId);
    }

    public long getEnvId() {
        return envId;
    }

    public String baseUrl() {
        return dao.get(KEY_BASE_URL);
    }

    public long lastUpdateTime() {
        String value = dao.get(KEY_LAST_UPDATE_TIME);
        // A missing row reads as an empty string, giving 0, so isExpired is true on the first
        // check.
        return StringUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    public long interval() {
        String value = dao.get(KEY_INTERVAL);
        return StringUtils.isEmpty(value) ? SYNC_INTERVAL : Long.parseLong(value);
    }

    public void updateLastUpdateTime() {
        dao.update(KEY_LAST_UPDATE_TIME, String.valueOf(new Date().getTime()));
    }

    public void updateBaseUrl(String baseUrl) {
        // base_url is not among the defaults, so its first write must insert the row.
        if (StringUtils.isEmpty(dao.get(KEY_BASE_URL))) {
            dao.insert(KEY_BASE_URL, baseUrl);
        } else {
            dao.update(KEY_BASE_URL, baseUrl);
        }
    }

    public boolean isExpired() {
        // Checked against the constant SYNC_INTERVAL: a last update 60 minutes ago gives 3600000,
        // not above 5400000, so not expired; a time of 0 is always expired.
        return System.currentTimeMillis() - lastUpdateTime() > SYNC_INTERVAL;
    }

    public boolean isEnableSynchronize() {
        // An empty value or anything other than "true", ignoring case, gives false.
        return Boolean.parseBoolean(dao.get(KEY_ENABLE));
    }

    public void setEnable(boolean enable) {
        dao.update(KEY_ENABLE, String.valueOf(enable));
    }

    public Map<String, String> getConfigs() {
        Map<String, String> res = dao.getAll();
        // An empty map means this environment has no rows yet.
        if (res.isEmpty()) {
            createDefault();
            res = dao.getAll();
        }
        return res;
    }

    private void createDefault() {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_ENABLE, "false");
        map.put(KEY_INTERVAL, String.valueOf(SYNC_INTERVAL));
        map.put(KEY_LAST_UPDATE_TIME, String.valueOf(0));
        map.forEach(dao::insert);
    }

    public static List<Long> listEnableSynchronizeEnvIds() {
        try {
            // Any failure, including a table that could not be created, gives an empty list, so
            // the runner just sleeps until its next pass.
            return InnerDAO.listEnableEnvIds();
        } catch (Throwable throwable) {
            logger.error("list enable synchronize env ids error.", throwable);
            return Collections.emptyList();
        }
    }

    private static class InnerDAO {

        static {
            try {
                if (!existTable()) {
                    createTable();
                }
                if (!existIndex()) {
                    createIndex();
                }
            } catch (Throwable throwable) {
                logger.error("init table {} error.", InnerDAO.TABLE_NAME, throwable);
            }
        }

        private static final String TABLE_NAME = "T_MC_RESOURCE_CONFIG";
        private static final String INDEX_NAME = "IDX_MC_RES_CFG";
        private static final String PK_NAME = "PK_MC_RES_CFG";

        static List<Long> listEnableEnvIds() {
            // Selects every environment with an enable row, whether its value is true or false.
            final String sql = "SELECT FENVID FROM " + TABLE_NAME + " WHERE FKEY = ?;";
            return DB.query(DBRoute.base, sql, new Object[]{KEY_ENABLE}, rs -> {
                List<Long> res = new ArrayList<>(16);
                while (rs.next()) {
                    res.add(rs.getLong("FENVID"));
                }
                return res;
            });
        }

        private final long envId;

        private InnerDAO(long envId) {
            this.envId = envId;
        }

        void insert(String key, String value) {
            final String sql = "INSERT INTO " + TABLE_NAME + " (FID, FENVID, FKEY, FVALUE, FMODIFYTIME) VALUES (?,?,?,?,?);";
            // FID comes from DB.genLongId keyed by the table name; FMODIFYTIME is set to now.
            DB.execute(DBRoute.base, sql, new Object[]{genId(), envId, key, value, new Date()});
        }

        Map<String, String> getAll() {
            final String sql = "SELECT FKEY, FVALUE FROM " + TABLE_NAME + " WHERE FENVID = ? ;";
            return DB.query(DBRoute.base, sql, new Object[]{envId}, resultSet -> {
                Map<String, String> res = new HashMap<>(4);
                while (resultSet.next()) {
                    // If an environment has duplicate keys, the last row read wins.
                    res.put(resultSet.getString("FKEY"), resultSet.getString("FVALUE"));
                }
                return res;
            });
        }

        String get(String key) {
            final String sql = "SELECT FVALUE FROM " + TABLE_NAME + " WHERE FENVID = ? and FKEY = ? ;";
            return DB.query(DBRoute.base, sql, new Object[]{envId, key}, resultSet -> {
                // Only the first matching row is used; no row gives an empty string rather than
                // null, which callers test with isEmpty.
                if (resultSet.next()) {
                    return resultSet.getString("FVALUE");
                }
                return StringUtils.getEmpty();
            });
        }

        void update(String key, String value) {
            final String sql = "UPDATE " + TABLE_NAME + " SET FVALUE = ?, FMODIFYTIME = ? WHERE FENVID = ? AND FKEY = ? ;";
            DB.execute(DBRoute.base, sql, new Object[]{value, new Date(), envId, key});
        }

        private long genId() {
            return DB.genLongId(TABLE_NAME);
        }

        static void createTable() {
            // FVALUE is NCLOB, and FMODIFYTIME defaults to the current time.
            String createTableSql = "CREATE TABLE " + TABLE_NAME + "( FID BIGINT NOT NULL ,  FENVID BIGINT NOT NULL, FKEY VARCHAR (255) DEFAULT ' ', FVALUE NCLOB, FMODIFYTIME DATETIME DEFAULT GETDATE() NOT NULL) ;";
            DB.execute(DBRoute.base, createTableSql, null);
        }


        static void createIndex() {
            // Makes FID the primary key; the index then covers FENVID and FKEY, the columns get
            // and update filter on, and the IF NOT EXISTS guard on KSQL_INDEXES skips it if it is
            // already there.
            String createPKSql = "EXEC P_ALTERPK '" + PK_NAME + "', '" + TABLE_NAME + "', 'FID', '1';";
            DB.execute(DBRoute.base, createPKSql);

            String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + INDEX_NAME + "') " +
                    "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + " ( FENVID ,FKEY );";

            DB.execute(DBRoute.base, createIndexSql);
        }

        static boolean existIndex() {
            return DB.exitsIndex(DBRoute.base, TABLE_NAME, INDEX_NAME);
        }

        static boolean existTable() {
            return DB.exitsTable(DBRoute.base, TABLE_NAME);
        }
    }

}
