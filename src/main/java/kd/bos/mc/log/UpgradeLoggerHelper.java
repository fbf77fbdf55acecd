/*
 * Records upgrade progress messages for one environment, update and process stage. Each message
 * goes to the SLF4J logger and is inserted as a row in a deploy log table. Static methods read
 * those rows back and format them as text lines. Loading the class runs the table setup once: if
 * the table is missing, it creates the table and its index and sets the shared EXIST_TABLE flag,
 * which is how the insert in writeLog finds its table.
 */
package kd.bos.mc.log;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.utils.DateUtils;

import org.slf4j.Logger;

public class UpgradeLoggerHelper implements UpgradeLogger {
    private static final Logger logger = LoggerBuilder.getLogger(UpgradeLoggerHelper.class);
    protected final static String LOG_TABLE_NAME = "t_mc_deploy_log";
    /**
     * The six placeholders are bound in writeLog as id, environment, update, stage code, type and
     * content; FARGS1, FARGS2 and FDATETIME take their column defaults.
     */
    protected static final String LOG_FMT = "insert into " + LOG_TABLE_NAME + "(FID, FENVID, FUPDATEID, FPROCESSCODE, FTYPE, FCONTENT) values (?, ?, ?, ?, ?, ?);";
    /**
     * Line layout for getFormatLog: timestamp, level name, update id, then content, for example
     * "... - [WARN] - [42] - disk low".
     */
    protected static final String FMT_LOG_OUT = "%s - [%s] - [%s] - %s";

    /**
     * Shared by all instances and set only by the existence check or by table creation; volatile
     * so other threads see the value.
     */
    protected static volatile boolean EXIST_TABLE = false;

    static {
        // 初始化日志表，没有则新建
        initLogTable();
    }

    protected final long envId;
    protected final long updateId;
    protected final ProcessCode processCode;

    public UpgradeLoggerHelper(long envId, long updateId, ProcessCode processCode) {
        this.envId = envId;
        this.updateId = updateId;
        this.processCode = processCode;
    }

    @Override
    public long getUpdateId() {
        return updateId;
    }

    public ProcessCode getProcessCode() {
        return processCode;
    }

    @SuppressWarnings("unused")
    private enum Level {
        INFO("0", "INFO"),
        WARN("1", "WARN"),
        ERROR("2", "ERROR");
        private String level;
        private String desc;

        Level(String level, String desc) {
            this.level = level;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public String getLevel() {
            return level;
        }

        /**
         * Turns a stored FTYPE code back into its name, so "1" gives "WARN"; an unknown code gives
         * null, which String.format prints as "null".
         */
        public static String getLevelDesc(String level) {
            for (Level value : Level.values()){
                if (value.level.equals(level)) {
                    return value.desc;
                }
            }
            return null;
        }
    }

    public static DataSet getLog(long updateId, String processCode) {
        String sql = "SELECT FID, FCONTENT, FDATETIME, FTYPE, FARGS1 FROM T_MC_DEPLOY_LOG WHERE FUPDATEID = ? AND FPROCESSCODE = ? ;";
        return DB.queryDataSet("getLog", DBRoute.log, sql, new Object[]{updateId, processCode});
    }
    
    /**
     * format log
     * @param updateId Upgrade record id
     * @param processCode upgrade stage
     * @return formatted log lines
     */
    public static JSONArray getFormatLog(long updateId, String processCode) {
    	JSONArray res = new JSONArray();
    	// The sort keys are passed as a single string, so rows with a larger FARGS1 come first and
    	// ties follow time order; try-with-resources closes the DataSet.
    	try(DataSet ds = getLog(updateId, processCode).orderBy(new String[] {"FARGS1 DESC, FDATETIME ASC"});){
    		while(ds.hasNext()) {
    			Row r = ds.next();
    			res.add(String.format(FMT_LOG_OUT,
    					DateUtils.formatDate(r.getDate("fdatetime"), "yyyy-MM-dd HH:mm:ss"), Level.getLevelDesc(r.getString("FTYPE")), updateId, r.getString("fcontent")));
    		}
    	}
    	return res;
    }

    @Override
    public void info(String msg) {
        logger.info("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId,
                processCode.getProcessCode(), msg);
        // The codes '0', '1' and '2' match the Level codes, so getLevelDesc can decode them when
        // the rows are read.
        writeLog('0', msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId,
                processCode.getProcessCode(), msg);
        writeLog('1', msg);
    }

    @Override
    public void error(String msg) {
        logger.error("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId,
                processCode.getProcessCode(), msg);
        writeLog('2', msg);
    }

    protected void writeLog(Character type, String content) {
        try (final TXHandle handle = TX.requiresNew()) {
            try {
                // Each row gets a new id generated for this table, and the stage is stored as its
                // process code string.
                DB.execute(DBRoute.log, LOG_FMT, new Object[]{DB.genLongId(LOG_TABLE_NAME), envId,
                        updateId, processCode.getProcessCode(), type, content});
            } catch (Exception e) {
                // After marking rollback, the error is only logged and not thrown, so a failed
                // insert never reaches the caller; the SLF4J line was already written.
                handle.markRollback();
                logger.error("write mc deploy log error.", e);
            }
        }
    }

    private static synchronized void initLogTable() {
        if (EXIST_TABLE) {
            return;
        }
        if (!DB.exitsTable(DBRoute.log, LOG_TABLE_NAME)) {
            // The DDL runs under a not-supported transaction handle. A failure is rethrown, and
            // because this runs from the static initializer, the class then fails to initialize.
            try (final TXHandle handle = TX.notSupported()) {
                try {
                    createTable();
                    createIndex();
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("create table {} error", LOG_TABLE_NAME, e);
                    throw e;
                }
            }
        } else {
            // The table already exists, so the flag is set and no index check runs.
            EXIST_TABLE = true;
        }
    }

    private static void createTable() {
        String createTableSql =
                "create table " + LOG_TABLE_NAME + "( FID BIGINT NOT NULL primary key, " +
                        " FENVID BIGINT NOT NULL, FUPDATEID BIGINT NOT NULL, FPROCESSCODE VARCHAR " +
                        "(50) DEFAULT ' ', FTYPE CHAR(1) NOT NULL,  FCONTENT "
                        + "NCLOB, FARGS1 VARCHAR (255) DEFAULT ' ', FARGS2 VARCHAR (255) DEFAULT ' ', FDATETIME "
                        + "DATETIME DEFAULT GETDATE() NOT NULL) ;";
        DB.execute(DBRoute.log, createTableSql, null);

        // check
        EXIST_TABLE = DB.exitsTable(DBRoute.log, LOG_TABLE_NAME);

        logger.info("create table result: {} ", EXIST_TABLE);
    }

    private static void createIndex() {
        // The IF NOT EXISTS guard skips the index when that name is already registered; its
        // leading columns match the FUPDATEID and FPROCESSCODE filter in getLog.
        String sql =
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_LOG_DEPLOY') CREATE INDEX " +
                        "IDX_MC_LOG_DEPLOY ON " + LOG_TABLE_NAME
                        + " ( FUPDATEID ,FPROCESSCODE ,FTYPE);";
        // The result is only logged; a false value does not stop setup.
        boolean res = DB.execute(DBRoute.log, sql, null);
        logger.info("create index result: {}", res);
    }

}
