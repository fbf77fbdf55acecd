/*
 * Records which version of each configuration pack has been installed: a version table keeps one
 * current row per pack name, and a history table gets one new row per install. A static
 * initializer, guarded by a distributed lock, creates both tables and their indexes when they are
 * absent. saveOrUpdate takes a per-pack distributed lock, looks up the current row, updates or
 * inserts it, and then appends a history row. exists and loadConfigPackVersions read only the
 * current-version table, and two private repositories issue parameterized SQL on the base route.
 */
package kd.bos.mc.version;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.mc.common.exception.MCException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ConfigPackVersionService {

    private static final Logger logger = LoggerBuilder.getLogger(ConfigPackVersionService.class);
    private final ConfigPackVersionRepository versionRepository = new ConfigPackVersionRepository();
    private final ConfigPackVersionRecordRepository versionRecordRepository = new ConfigPackVersionRecordRepository();

    private static final String TABLE_NAME_CONFIGPACK_VERISON = "T_MC_CONFIGPACK_VERSIONS";
    private static final String TABLE_NAME_CONFIGPACK_VERISON_RECORD = "T_MC_CONFIGPACK_VERSIONS_R";

    public ConfigPackVersionService() {
    }

    /*
     * 获取安装包名称及版本信息
     */
    public Map<String, String> loadConfigPackVersions() {

        // Maps pack name to version. An empty table gives an empty map, and if two rows share a
        // pack name, the row read last wins.
        Map<String, String> result = new HashMap<>();
        try (DataSet dataSet = versionRepository.load()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.put(row.getString("FPACKNAME"), row.getString("FVERSION"));
            }
        }
        return result;
    }

    public boolean exists(String packName) {
        // The lock key is the class name plus the pack name, the same key saveOrUpdate uses for
        // that pack.
        try (DLock dLock = DLock.create(ConfigPackVersionService.class.getName() + "_" + packName).fastMode()) {
            try (DataSet dataSet = versionRepository.load(packName)) {
                dLock.lock();
                return dataSet.hasNext();
            }
        } catch (Throwable throwable) {
            logger.error("save configPack version record failure.", throwable);
            // Any failure, including in locking or querying, is logged and reported as false
            // rather than thrown.
            return false;
        }
    }

    /*
     * 安装包安装后，记录数据
     * 版本表中每个安装包名称只保存最新安装版本数据，历史数据记录在版本记录表中
     */
    public void saveOrUpdate(String packName, String url, String prodName, String prodNumber, String version, long updateId) {
        // Validation happens before any lock is taken or any SQL runs.
        if (StringUtils.isEmpty(packName)) {
            throw new MCException("packName is null!");
        }

        // With one lock per pack name, two concurrent installs of the same pack cannot both find
        // no row and each insert a current row.
        try (DLock dLock = DLock.create(ConfigPackVersionService.class.getName() + "_" + packName).fastMode()) {
            // The lock is held before the read, so the read, the decision between update and
            // insert, and both writes happen under it.
            dLock.lock();
            try (DataSet dataSet = versionRepository.load(packName)) {
                // Only the first matching row is used. For example, the first install of pack A
                // inserts a row; a second install updates that same FID, and the history table
                // then holds two rows for A.
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // The update also stamps FEXECUTETIME with the current time, while an insert
                    // leaves that column to its database default.
                    Long fid = row.getLong("FID");
                    //覆盖每个安装包的最新版本数据，对于第一次安装的安装包则insert
                    versionRepository.update(fid, packName, url, prodName, prodNumber, version, updateId);

                } else {
                    versionRepository.insert(packName, url, prodName, prodNumber, version, updateId);
                }
                //不覆盖，保存安装包的历史版本数据
                versionRecordRepository.insert(packName, url, prodName, prodNumber, version, updateId);
            }
        } catch (Throwable throwable) {
            // Resources, including the lock, are closed before this catch runs; the failure
            // reaches the caller wrapped in MCException.
            logger.error("save configPack version record failure.", throwable);
            throw new MCException("save configPack version record failure.", throwable);
        }
    }

    /**
     * Append-only access to the history table; each insert gets a newly generated id, so repeated
     * installs of one version still add separate rows.
     */
    private static class ConfigPackVersionRecordRepository {

        void insert(String packName, String url, String prodName, String prodNumber, String version, long updateId) {
            String sql = "INSERT INTO " + TABLE_NAME_CONFIGPACK_VERISON_RECORD + " (FID ,FPACKNAME, FURL, FPRODNAME, FPRODNUMBER, FVERSION, FUPDATEID) VALUES(?,?,?,?,?,?,?) ";
            DB.execute(DBRoute.base, sql, new Object[]{
                    DB.genLongId(TABLE_NAME_CONFIGPACK_VERISON_RECORD), packName, url, prodName, prodNumber, version, updateId});
        }

    }

    /**
     * Reads and writes the current-version table, which should hold at most one row per pack name
     * when written through saveOrUpdate.
     */
    private static class ConfigPackVersionRepository {

        void insert(String packName, String url, String prodName, String prodNumber, String version, long updateId) {
            String sql = "INSERT INTO " + TABLE_NAME_CONFIGPACK_VERISON + " (FID ,FPACKNAME, FURL, FPRODNAME, FPRODNUMBER, FVERSION, FUPDATEID) VALUES(?,?,?,?,?,?,?) ";
            DB.execute(DBRoute.base, sql, new Object[]{
                    DB.genLongId(TABLE_NAME_CONFIGPACK_VERISON), packName, url, prodName, prodNumber, version, updateId});
        }

        /**
         * Every data column is rewritten, including the pack name, and the row is matched by FID.
         */
        void update(long id, String packName, String url, String prodName, String prodNumber, String version, long updateId) {
            String sql = "UPDATE " + TABLE_NAME_CONFIGPACK_VERISON + " SET FPACKNAME = ? , FURL = ?, FPRODNAME = ?, FPRODNUMBER = ?, FVERSION = ?, FEXECUTETIME = ?,  FUPDATEID = ? WHERE FID = ?";
            DB.execute(DBRoute.base, sql, new Object[]{packName, url, prodName, prodNumber, version, new Date(), updateId, id});
        }

        /**
         * Both load variants select the same columns and use the same query name; this one filters
         * by pack name, which the index on FPACKNAME can serve.
         */
        DataSet load(String packName) {
            String sql = "SELECT FID, FPACKNAME, FURL, FPRODNAME, FPRODNUMBER,  FVERSION, FEXECUTETIME, FUPDATEID, FARGS1, FARGS2 FROM " + TABLE_NAME_CONFIGPACK_VERISON +
                    " WHERE FPACKNAME = ?";
            return DB.queryDataSet("ConfigPackVersionRepository_query", DBRoute.base, sql, new Object[]{packName});
        }

        DataSet load() {
            String sql = "SELECT FID, FPACKNAME, FURL, FPRODNAME, FPRODNUMBER,  FVERSION, FEXECUTETIME, FUPDATEID, FARGS1, FARGS2 FROM " + TABLE_NAME_CONFIGPACK_VERISON;
            return DB.queryDataSet("ConfigPackVersionRepository_query", DBRoute.base, sql);
        }
    }

    /**
     * Once a table is known to exist, these flags let the init methods skip the existence check.
     * They are volatile so a value set by one thread is seen by others.
     */
    private static volatile boolean EXISTS_VERSION_TABLE = false;
    private static volatile boolean EXISTS_VERSION_RECORD_TABLE = false;

    static {
        // This lock is not in fast mode and is only tried, not waited on. A node that fails to get
        // it skips table creation during this class load.
        try (DLock dLock = DLock.create(ConfigPackVersionService.class.getName() + "_initTable")) {
            if (dLock.tryLock()) {
                initVersionTable();
                initVersionRecordTable();
            }
        }
    }

    private static void initVersionTable() {

        if (EXISTS_VERSION_TABLE) {
            return;
        }

        // If the table already exists, only the flag is set and no DDL runs.
        if (!DB.exitsTable(DBRoute.base, TABLE_NAME_CONFIGPACK_VERISON)) {
            try (TXHandle handle = TX.notSupported()) {
                try {
                    createVersionTable();
                    // The index is created after the table because it references the table's
                    // columns.
                    createVersionIndex();
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("create table {} error", TABLE_NAME_CONFIGPACK_VERISON, e);
                    // The rethrown exception is unchecked, so it leaves the static initializer and
                    // class initialization fails.
                    throw e;
                }
            }
        } else {
            EXISTS_VERSION_TABLE = true;
        }

    }

    private static void createVersionTable() {
        String createTableSql = "create table T_MC_CONFIGPACK_VERSIONS(" +
                " FID BIGINT NOT NULL primary key, " +
                " FPACKNAME VARCHAR (255) DEFAULT ' '," +
                " FPRODNAME VARCHAR (255) DEFAULT ' '," +
                " FPRODNUMBER VARCHAR (255) DEFAULT ' '," +
                " FVERSION VARCHAR (100) DEFAULT ' '," +
                " FEXECUTETIME DATETIME DEFAULT GETDATE() NOT NULL," +
                " FUPDATEID BIGINT NOT NULL," +
                " FURL VARCHAR (2000) DEFAULT ' '," +
                " FARGS1 VARCHAR (255) DEFAULT ' '," +
                " FARGS2 VARCHAR (255) DEFAULT ' '); ";
        DB.execute(DBRoute.base, createTableSql, null);
        // The flag comes from re-checking the database, not from assuming the CREATE succeeded.
        EXISTS_VERSION_TABLE = DB.exitsTable(DBRoute.base, TABLE_NAME_CONFIGPACK_VERISON);
        logger.info("create table result: {} ", EXISTS_VERSION_TABLE);
    }

    private static void createVersionIndex() {

        // The IF NOT EXISTS test against KSQL_INDEXES lets this statement run again without error
        // when the index is already present.
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_CONFIGPACK_VERSION') " +
                "CREATE INDEX IDX_MC_CONFIGPACK_VERSION ON T_MC_CONFIGPACK_VERSIONS ( FPACKNAME ,FUPDATEID ,FPRODNUMBER);";

        logger.info("create index result: {}",DB.execute(DBRoute.base, sql, null));

    }

    /**
     * Same steps as initVersionTable, applied to the history table and using its own flag.
     */
    private static void initVersionRecordTable() {
        if (EXISTS_VERSION_RECORD_TABLE) {
            return;
        }

        if (!DB.exitsTable(DBRoute.base, TABLE_NAME_CONFIGPACK_VERISON_RECORD)) {
            try (TXHandle handle = TX.notSupported()) {
                try {
                    createTable();
                    createIndex();
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("create table {} error", TABLE_NAME_CONFIGPACK_VERISON_RECORD, e);
                    throw e;
                }
            }
        } else {
            EXISTS_VERSION_RECORD_TABLE = true;
        }
    }

    private static void createTable() {
        // Same columns and defaults as the current-version table, so each history row can carry a
        // full copy of an install.
        String createTableSql = "create table T_MC_CONFIGPACK_VERSIONS_R(" +
                " FID BIGINT NOT NULL primary key, " +
                " FPACKNAME VARCHAR (255) DEFAULT ' '," +
                " FPRODNAME VARCHAR (255) DEFAULT ' '," +
                " FPRODNUMBER VARCHAR (255) DEFAULT ' '," +
                " FVERSION VARCHAR (100) DEFAULT ' '," +
                " FEXECUTETIME DATETIME DEFAULT GETDATE() NOT NULL," +
                " FUPDATEID BIGINT NOT NULL," +
                " FURL VARCHAR (2000) DEFAULT ' '," +
                " FARGS1 VARCHAR (255) DEFAULT ' '," +
                " FARGS2 VARCHAR (255) DEFAULT ' '); ";
        DB.execute(DBRoute.base, createTableSql, null);
        EXISTS_VERSION_RECORD_TABLE = DB.exitsTable(DBRoute.base, TABLE_NAME_CONFIGPACK_VERISON_RECORD);
        logger.info("create table {} result: {} ", TABLE_NAME_CONFIGPACK_VERISON_RECORD, EXISTS_VERSION_RECORD_TABLE);
    }

    private static void createIndex() {

        // Same idempotent guard as createVersionIndex, under an index name of its own.
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_CONFIGPACK_VER_R') " +
                "CREATE INDEX IDX_MC_CONFIGPACK_VER_R ON T_MC_CONFIGPACK_VERSIONS_R ( FPACKNAME ,FUPDATEID ,FPRODNUMBER);";

        boolean res = DB.execute(DBRoute.base, sql, null);

        logger.info("create index result: {}", res);
    }
}
