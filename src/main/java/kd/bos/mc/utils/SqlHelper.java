/*
 * Wraps one configured database connection (type, address list, credentials, default schema and
 * extra JSON parameters) and uses it to open JDBC connections, run queries, updates and batches,
 * find which address accepts writes, check for core tables, and load script files with the
 * database's command-line client. The constructors normalise input in a fixed order because the
 * username depends on both the type and the parsed parameters. Writes go to the addresses flagged
 * by setWriteable and fall back to the whole list when none is flagged, so calling setWriteable
 * first changes where later statements run. Error text and check results build up in per-instance
 * maps on the object, which is why getOrCreate keeps helpers in a pool keyed by connection id.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class SqlHelper {

    /**
     * Login name actually sent to the server; for OceanBase Oracle mode it is the composed form
     * built by getUsername.
     */
    private String username;

    /**
     * Decoded password, used in JDBC properties, in tool command lines and as PGPASSWORD, and
     * masked in the logged command.
     */
    private String psd;

    private MCDBType mcdbType;

    /**
     * Default schema, never null after construction (empty when none is given); connect uses it
     * for Oracle and shared Postgres when the caller passes none.
     */
    private String schema;

    /**
     * Server addresses shared by every call; setWriteable may flag one of them, and that flag then
     * steers exeSql, exeSqlFile and exeSql4CreateDb.
     */
    private List<MCDBAddress> addresses;

    /**
     * Check results recorded by callers, keyed by the trimmed instance name.
     */
    private Map<String, Boolean> checkedMap = new HashMap<>(16);

    /**
     * Extra connection parameters; stays an empty object when the text is empty or fails to parse,
     * so getUsername can call isEmpty on it.
     */
    private JSONObject params = new JSONObject();

    /**
     * Extension that getSqlFiles looks for: "dump" for Postgres, "sql" for every other type.
     */
    private String fileSuffix;

    /**
     * Error text per instance, several messages joined by newlines; the empty-string key is the
     * fallback read by getErrorMessage.
     */
    private Map<String, String> errorMessages = new HashMap<>(32);

    private boolean readonly = false;

    /**
     * Placeholders are filled by getUsername; for example user "app", tenant "t1" and cluster "c1"
     * give "app@t1#c1".
     */
    private static final String OCEAN_BASE_USERNAME_FORMAT = "${username}@${tenant}#${cluster}";

    /**
     * Substrings matched against each line of the pg_restore listing; a matching line is left out
     * of the TOC file, so pg_restore skips that entry.
     */
    private static final String[] PG_EXEC_EXCLUDES = {"EXTENSION", "ACL", "rdsAdmin", "spatial_ref_sys", "pg_stat_statements", "geometry_columns", "geography", "geography_columns"};

    /**
     * The same value is written to the connectTimeout, socketTimeout and initialTimeout driver
     * properties.
     */
    private static final int TIMEOUT_DEFAULT = 3000;

    private static final String FILE_SUFFIX_DEFAULT = "sql";

    private static final String FILE_SUFFIX_DUMP = "dump";

    private static final String FILE_SUFFIX_TOC = "toc";

    private static final Logger LOGGER = LoggerBuilder.getLogger(SqlHelper.class);

    /**
     * Maps a database key to a core table whose presence means that database's scripts are
     * skipped; keys not listed here count as present in tbExists.
     */
    private static final Map<String, String> TABLES = new HashMap<>();

    static {
        TABLES.put("sys", "t_org_org");
        TABLES.put("log", "t_log_appsetting");
        TABLES.put("wfs", "t_wf_task");
        TABLES.put("sys.meta", "t_bas_version");
    }

    private SqlHelper() {
    }

    /**
     * Reads type, addresses, username, encoded password, instance name (kept as the default
     * schema) and params from a stored connection record.
     */
    public SqlHelper(DynamicObject conn) {
        this(conn.get("dbtype"), MCDBAddress.convert(conn), conn.getString("username"), conn.getString("password"), conn.getString("instancename"), conn.getString("params"));
    }

    public SqlHelper(Object type, List<MCDBAddress> addresses, String username, String psd, String schema) {
        this(type, addresses, username, psd, schema, StringUtils.getEmpty());
    }

    /**
     * The order matters: the type must be set before the username and the file suffix, and params
     * must be parsed before handleUsername reads them.
     */
    public SqlHelper(Object type, List<MCDBAddress> addresses, String username, String psd, String schema, String params) {
        this.addresses = addresses;
        handleType(type);
        handleParams(params);
        handleUsername(username);
        handlePsd(psd);
        handleFileSuffix();
        if (StringUtils.isEmpty(schema)) {
            schema = StringUtils.getEmpty();
        }
        this.schema = schema;
    }

    /**
     * Integer values are looked up as type codes; any other value is cast to String and looked up
     * by name.
     */
    private void handleType(Object type) {
        if (type instanceof Integer) {
            this.mcdbType = MCDBType.getByDbType((Integer) type);
        } else {
            this.mcdbType = MCDBType.getByDbName((String) type);
        }
    }

    /**
     * A parse failure is only logged, leaving params as the empty object.
     */
    private void handleParams(String params) {
        if (StringUtils.isEmpty(params)) {
            return;
        }
        try {
            this.params = JSONObject.parseObject(params);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private void handleUsername(String username) {
        this.username = getUsername(this.mcdbType, username, this.params);
    }

    private void handlePsd(String psd) {
        this.psd = Encrypters.decode(psd);
    }

    private void handleFileSuffix() {
        if (MCDBType.POSTGRES == this.mcdbType) {
            this.fileSuffix = FILE_SUFFIX_DUMP;
        } else {
            this.fileSuffix = FILE_SUFFIX_DEFAULT;
        }
    }

    public MCDBType getMcdbType() {
        return this.mcdbType;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * Falls back from the instance's own messages to those stored under the empty key, then to a
     * localized hint to check the service log.
     */
    public String getErrorMessage(String instance) {
        String msg = this.errorMessages.get(instance);
        if (StringUtils.isEmpty(msg)) {
            msg = this.errorMessages.get(StringUtils.getEmpty());
        }
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("暂无异常报告输出，请查看服务日志。", "SqlHelper_0", "bos-mc-core");
        }
        return msg;
    }

    /**
     * Appends on a new line; for example an existing "a" plus "b" gives "a\nb", while an instance
     * with no message yet just gets msg.
     */
    public void addErrorMessage(String instance, String msg) {
        String ori = this.errorMessages.get(instance);
        if (StringUtils.isEmpty(ori)) {
            this.errorMessages.put(instance, msg);
            return;
        }
        String[] errs = ori.split("\n");
        List<String> list = Arrays.stream(errs).collect(Collectors.toList());
        list.add(msg);
        this.errorMessages.put(instance, String.join("\n", list));
    }

    /**
     * Returns null for an empty name or when nothing has been recorded for that instance.
     */
    public Boolean getCheckedResult(String instance) {
        if (StringUtils.isEmpty(instance)) {
            return null;
        }
        return this.checkedMap.get(instance.trim());
    }

    public void setCheckedResult(String instance, boolean success) {
        if (StringUtils.isEmpty(instance)) {
            return;
        }
        this.checkedMap.put(instance.trim(), success);
    }

    /**
     * Oracle and shared Postgres fall back to the default schema when none is given. Types that
     * cannot check writeability get a URL over all addresses; the others get a URL for the single
     * address that MCDBAddress.getWriteable picks.
     */
    public String getWriteableJdbcUrls(String instance, String schema) {
        if ((MCDBType.ORACLE == this.mcdbType || MCDBType.POSTGRES_SHARED == this.mcdbType) && StringUtils.isEmpty(schema)) {
            schema = this.schema;
        }
        if (this.mcdbType.isUnSupportedCheckWriteable()) {
            return this.mcdbType.getURL(this.addresses, schema, instance);
        }
        MCDBAddress address = MCDBAddress.getWriteable(this.addresses);
        return this.mcdbType.getURL(Collections.singletonList(address), schema, instance);
    }

    /**
     * Needs at least one address and stops at the first one whose socket check fails, throwing
     * ConnectException.
     */
    public void checkSocket() throws Exception {
        if (this.addresses.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("数据库服务地址为空，请检查。", "SqlHelper_1", "bos-mc-core"));
        }
        for (MCDBAddress address : this.addresses) {
            if (!address.isValidSocket()) {
                throw new ConnectException(String.format("Address[%s] socket failed.", address));
            }
        }
    }

    public boolean dbExists(DataBase db) {
        return dbExists(db.getDbinstance(), db.getDbschema(), true);
    }

    /**
     * A connection that opens is closed at once and counts as existing; on failure the message
     * replaces, rather than appends to, the instance's stored error.
     */
    public boolean dbExists(String instance, String schema, boolean checkSocket) {
        if (checkSocket) {
            try {
                checkSocket();
            } catch (Exception e) {
                this.errorMessages.put(instance, e.getMessage());
                return false;
            }
        }
        try (Connection ignored = connect(instance, schema)) {
            return true;
        } catch (Exception e) {
            this.errorMessages.put(instance, e.getMessage());
            LOGGER.warn("Testing connection failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Keys without a core table return true unprobed, so only the four listed databases are really
     * checked; the result is logged at warn level.
     */
    public boolean tbExists(DataBase db, String dbKey) {
        String table = TABLES.get(dbKey);
        if (StringUtils.isEmpty(table)) {
            return true;
        }
        boolean result = tbExists0(db, table);
        LOGGER.warn(ResManager.loadKDString("实例[{}]，校验[{}]核心表结果：{}", "SqlHelper_12", "bos-mc-core"),
                db.getDbinstance(), dbKey, result);
        return result;
    }

    /**
     * The condition 1 <> 1 matches no rows, so the statement only checks that the table and its
     * fid column exist; any exception counts as absent and is kept as error text. The stack trace
     * is logged only when it mentions neither the table nor "exist", so routine missing-table
     * failures stay out of the error log.
     */
    public boolean tbExists0(DataBase db, String table) {
        String sql = String.format("select fid from %s where 1 <> 1", table);
        try (Connection connection = connect(db.getDbinstance(), db.getDbschema());
             PreparedStatement ps = connection.prepareStatement(sql)) {
            boolean hasResultSet = ps.execute();
            LOGGER.info("Table {} exist, update result: {}", table, hasResultSet);
            return true;
        } catch (Exception e) {
            this.addErrorMessage(db.getDbinstance(), e.getMessage());
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            if (!msg.contains(table) && !msg.contains("exist")) {
                LOGGER.error(msg);
            }
        }
        return false;
    }

    /**
     * With fewer than two addresses nothing is flagged and exeSql falls back to the whole list.
     * Otherwise the first address whose create-table probe succeeds is flagged and the loop stops;
     * flags set earlier are not cleared here.
     */
    public void setWriteable(DataBase db) {
        if (this.addresses.size() < 2) {
            return;
        }
        for (MCDBAddress address : this.addresses) {
            if (isWriteable(address, this.schema, db.getDbschema())) {
                address.setWriteable(true);
                break;
            }
        }
    }

    /**
     * Drops any leftover T_MC_TEST, creates it and drops it again; drop failures are swallowed, so
     * only the CREATE decides the result.
     */
    private boolean isWriteable(MCDBAddress address, String instance, String schema) {
        try {
            exeSql(Collections.singletonList(address), instance, schema, st -> {
                dropCheckTable(st);
                st.execute("CREATE TABLE T_MC_TEST (FID BIGINT NOT NULL) ");
                dropCheckTable(st);
            });
        } catch (Exception e) {
            LOGGER.warn(String.format("Address[%s] checking writable failed: %s", address.toString(), e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Throwable is caught so that a missing table on the first drop does not end the probe.
     */
    private static void dropCheckTable(Statement st) {
        try {
            st.execute("DROP TABLE T_MC_TEST ");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each row becomes a map keyed by the lower-cased column name, with values read by name;
     * columns with empty names are skipped, and an empty result gives an empty list.
     */
    public List<Map<String, Object>> query(String instance, String schema, String sql) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        exeSql(instance, schema, st -> {
            try (ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>(columnCount);
                    // JDBC columns are numbered from 1, so the loop covers 1 to columnCount.
                    for (int i = 1; i < columnCount + 1; i++) {
                        String columnName = metaData.getColumnName(i);
                        if (StringUtils.isEmpty(columnName)) {
                            continue;
                        }
                        data.put(columnName.toLowerCase(), rs.getObject(columnName));
                    }
                    list.add(data);
                }
            }
        });
        return list;
    }

    /**
     * Returns the connection still open, with auto-commit off and the statements executed but not
     * committed; the caller must commit or roll back and close it.
     */
    public Connection exeSqlBatchTransaction(String instance, String schema, List<String> sqlList) throws Exception {
        Connection connection = connect(instance, schema);
        connection.setAutoCommit(false);
        try (Statement st = connection.createStatement()) {
            exeSqlBatch(st, sqlList);
        }
        return connection;
    }

    /**
     * GaussDB runs each statement on its own with executeUpdate; other types queue them after
     * clearBatch drops anything queued earlier, then send them in one batch.
     */
    private void exeSqlBatch(Statement st, List<String> sqlList) throws Exception {
        if (MCDBType.GAUSSDB == this.mcdbType) {
            for (String sql : sqlList) {
                st.executeUpdate(sql);
            }
        } else {
            st.clearBatch();
            for (String sql : sqlList) {
                st.addBatch(sql);
            }
            st.executeBatch();
        }
    }

    /**
     * Runs with empty instance and schema, so the URL is built without a database name.
     */
    public void exeSql(String sql) throws Exception {
        exeSql(StringUtils.getEmpty(), StringUtils.getEmpty(), st -> st.executeUpdate(sql));
    }

    /**
     * Logs the failing SQL before rethrowing the original exception.
     */
    public void exeSql(DataBase db, String sql) throws Exception {
        try {
            exeSql(db.getDbinstance(), db.getDbschema(), st -> st.executeUpdate(sql));
        } catch (Exception e) {
            LOGGER.info(String.format("Source sql: %s", sql));
            throw e;
        }
    }

    /**
     * Uses only flagged addresses when setWriteable has flagged any, else all of them.
     */
    void exeSql(String instance, String schema, DbExecHelper.DbExecSqlHandler handler) throws Exception {
        List<MCDBAddress> writableList = this.addresses.stream().filter(MCDBAddress::isWriteable).collect(Collectors.toList());
        if (writableList.isEmpty()) {
            writableList = this.addresses;
        }
        exeSql(writableList, instance, schema, handler);
    }

    /**
     * The statement and the connection are both closed after the handler returns or throws.
     */
    private void exeSql(List<MCDBAddress> addresses, String instance, String schema, DbExecHelper.DbExecSqlHandler handler) throws Exception {
        try (Connection connection = connect(addresses, instance, schema)) {
            try (Statement st = connection.createStatement()) {
                handler.handle(st);
            }
        }
    }

    /**
     * Probes writeability first, then creates the database on the single address getWriteable
     * picks, connecting with empty instance and schema; the name is unquoted for Postgres and
     * backtick-quoted for the other types.
     */
    void exeSql4CreateDb(DataBase db) throws Exception {
        setWriteable(db);
        List<MCDBAddress> addresses = Collections.singletonList(MCDBAddress.getWriteable(this.addresses));
        String sql = MCDBType.POSTGRES == this.mcdbType ? String.format("create database %s", db.getDbinstance()) : String.format("create database `%s`", db.getDbinstance());
        exeSql(addresses, StringUtils.getEmpty(), StringUtils.getEmpty(), st -> st.executeUpdate(sql));
        LOGGER.info("Executed database creation.");
    }

    /**
     * Steps run in order: reject risky host, user or instance values, flag a writeable address,
     * build the Postgres TOC file, then build the OS-specific command and run it. On failure,
     * non-Postgres types throw the process message. Postgres keeps only lines containing "error"
     * but not "already exists", so "error: relation x already exists" plus "error: syntax" throws
     * just the second; an empty message counts as success.
     */
    void exeSqlFile(DataBase db, String filePath) throws Exception {
        String instance = db.getDbinstance();
        checkCurrentCommands(instance);
        setWriteable(db);
        if (MCDBType.POSTGRES == this.mcdbType) {
            exe4GenerateTocFile(filePath, PG_EXEC_EXCLUDES);
        }
        boolean isWindows = SystemParam.getOsName().toLowerCase().contains("win");
        String[] cmdArray = isWindows ? exeSqlFile4Windows(instance, filePath) : exeSqlFile4Linux(instance, filePath);
        // Puts each command argument on its own line for the log.
        String commandLog = Arrays.stream(cmdArray).map(c -> String.join(" ", c)).collect(Collectors.joining("\n"));
        commandLog = commandLog.replace(this.psd, "******");
        ProcessHelper ph = new ProcessHelper(cmdArray);
        // psql and pg_restore read the password from this variable because their commands carry
        // none.
        ph.setEnv("PGPASSWORD", this.psd);
        ph.setCommandLog(commandLog);
        if (ph.execute()) {
            return;
        }
        String message = ph.getMessage();
        if (MCDBType.POSTGRES != this.mcdbType) {
            throw new Exception(message);
        }
        if (StringUtils.isEmpty(message)) {
            return;
        }
        String[] logs = message.split("\n");
        List<String> errs = new ArrayList<>(logs.length);
        for (String log : logs) {
            log = log.toLowerCase();
            if (log.contains("error") && !log.contains("already exists")) {
                errs.add(log);
            }
        }
        if (errs.isEmpty()) {
            return;
        }
        throw new Exception(String.join("\n", errs));
    }

    /**
     * Runs only for .dump files: pg_restore -l lists the archive, excluded lines are dropped, and
     * the rest is written beside it with "dump" swapped for "toc", e.g. /x/a_sys.dump becomes
     * /x/a_sys.toc. An empty listing throws IOException, and an old TOC file is deleted first.
     */
    private void exe4GenerateTocFile(String sqlFilePath, String[] excludes) throws Exception {
        if (!sqlFilePath.endsWith(FILE_SUFFIX_DUMP)) {
            return;
        }
        String toolsPath = CommonUtils.getDirPath(getToolDir());
        String[] cmdArray = new String[]{toolsPath + "pg_restore", "-l", sqlFilePath};
        String command = String.join(" ", cmdArray);
        LOGGER.warn(String.format("Begin exe4GenerateTocFile, command is %s.", command));
        String resp = ProcessHelper.execute(cmdArray);
        LOGGER.warn(String.format("Get response size: %s", resp.length()));
        if (StringUtils.isEmpty(resp)) {
            throw new IOException(String.format("Execute [%s] return empty.", command));
        }
        List<String> sqlInTocList = Arrays.stream(resp.split("\n")).filter(sql -> !inExcludeList(sql, excludes)).collect(Collectors.toList());
        File toc = new File(sqlFilePath.replace(FILE_SUFFIX_DUMP, StringUtils.getEmpty()) + FILE_SUFFIX_TOC);
        FileUtils.deleteQuietly(toc);
        LOGGER.warn(String.format("ExcludeList size: %s, toc path: %s.", sqlInTocList.size(), toc.getAbsolutePath()));
        FileUtils.write(toc, String.join("\n", sqlInTocList), StandardCharsets.UTF_8);
    }

    /**
     * Plain substring test, so a listing line containing "EXTENSION" anywhere is excluded.
     */
    private static boolean inExcludeList(String sql, String[] excludes) {
        for (String exc : excludes) {
            if (sql.contains(exc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only MySQL is handled; parentheses in the tool path are escaped with ^ for cmd, and cmd
     * itself performs the "<" input redirection.
     */
    private String[] exeSqlFile4Windows(String instance, String filePath) throws Exception {
        MCDBAddress address = MCDBAddress.getWriteable(this.addresses);
        String host = address.getHost();
        int port = address.getPort();
        String toolPath = getToolDir().replace("(", "^(").replace(")", "^)");
        if (this.mcdbType == MCDBType.MYSQL) {
            return new String[]{"cmd", "/c", toolPath + "mysql", "-h" + host, "-u" + this.username, "-p" + this.psd, "-P" + port, "--default-character-set=utf8", instance, "<", filePath};
        }
        throw new Exception(String.format(ResManager.loadKDString("暂不支持在Windows环境下进行[%s]建库操作。", "SqlHelper_4", "bos-mc-core"), this.mcdbType.toString()));
    }

    /**
     * MySQL runs through bash with a here-document that sources the file. Postgres runs psql -f
     * for .sql files; other files go to pg_restore, which uses the TOC written by
     * exe4GenerateTocFile (-L), drops objects before recreating them (-c --if-exists) and skips
     * ownership (--no-owner).
     */
    private String[] exeSqlFile4Linux(String instance, String filePath) throws Exception {
        MCDBAddress address = MCDBAddress.getWriteable(this.addresses);
        String host = address.getHost();
        int port = address.getPort();
        String toolsPath = CommonUtils.getDirPath(getToolDir());
        switch (this.mcdbType) {
            case MYSQL:
                return new String[]{
                        "/bin/bash", "-c", "DB_HOST=\"" + host + "\"\nDB_NAME=\"" + instance + "\"\nDB_USER=\"" + this.username + "\"\nDB_PASS=\"" + this.psd + "\"\nDB_PORT=\"" + port + "\"\n" +
                        toolsPath + "mysql -u$DB_USER -P$DB_PORT -p$DB_PASS -h $DB_HOST --default-character-set=utf8 $DB_NAME <<EOF \nsource " + filePath + ";\nEOF\nexit; \n"};
            case POSTGRES:
                boolean isSql = filePath.endsWith(FILE_SUFFIX_DEFAULT);

                if (isSql) {
                    return new String[]{toolsPath + "psql", "-h", host, "-p", String.valueOf(port), "-U", this.username, "-d", instance, "-f", filePath};
                } else {
                    String tocPath = filePath.replace(FILE_SUFFIX_DUMP, StringUtils.getEmpty()) + FILE_SUFFIX_TOC;
                    return new String[]{toolsPath + "pg_restore", "--no-owner", "-c", "--if-exists", "--no-data-for-failed-tables", "--role", this.username, "-h", host, "-p", String.valueOf(port), "-U", this.username, "-d", instance, "-L", tocPath, "-v", filePath};
                }
            default:
                throw new Exception(String.format(ResManager.loadKDString("暂不支持在Linux环境下进行[%s]建库操作。", "SqlHelper_5", "bos-mc-core"), this.mcdbType.toString()));
        }
    }

    /**
     * Takes the parent of the user directory and appends db/ierp, e.g. user dir /app/bin gives
     * /app/db/ierp; returns empty when the user directory is not a directory.
     */
    public static String getSqlDir() {
        String tmp = SystemParam.getUserDir();
        if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
            tmp = tmp + File.separator;
        }
        File root = new MCFile(tmp).getFile();
        if (root.isDirectory()) {
            return root.getParent() + File.separator + "db" + File.separator + "ierp";
        }
        return StringUtils.getEmpty();
    }

    /**
     * Same parent lookup as getSqlDir, but ends in db/mc/proc, e.g. /app/bin gives
     * /app/db/mc/proc.
     */
    private static String getProcedureDir() {
        String base = SystemParam.getUserDir();
        File root = new MCFile(CommonUtils.getDirPath(base)).getFile();
        if (root.isDirectory()) {
            return root.getParent() + File.separator + "db" + File.separator + "mc" + File.separator + "proc";
        }
        return StringUtils.getEmpty();
    }

    /**
     * Collects every script under the SQL directory grouped by database key, and throws when the
     * directory is missing.
     */
    private Map<String, List<String>> getSqlFiles() throws Exception {
        String sqlDir = getSqlDir();
        File root = new MCFile(sqlDir).getFile();
        if (!root.exists() || !root.isDirectory()) {
            throw new Exception(String.format(ResManager.loadKDString("脚本文件目录不存在：%s", "SqlHelper_6", "bos-mc-core"), sqlDir));
        }
        Map<String, List<String>> res = new HashMap<>();
        getSqlFiles(root, res);
        return res;
    }

    /**
     * Skips keys whose core table already exists, converts the rest with getDbKeyNumber and
     * appends their scripts; keys without scripts add nothing, and the order follows db.getIds and
     * then the directory listing.
     */
    List<String> getSqlFiles(DataBase db) throws Exception {
        List<String> rs = new ArrayList<>();
        Map<String, List<String>> sqlFiles = this.getSqlFiles();
        for (String dbKey : db.getIds()) {
            if (Objects.nonNull(TABLES.get(dbKey)) && tbExists(db, dbKey)) {
                // 核心无需执行
                continue;
            }
            dbKey = CommonUtils.getDbKeyNumber(dbKey);
            List<String> files = sqlFiles.get(dbKey);
            if (Objects.isNull(files)) {
                continue;
            }
            rs.addAll(files);
        }
        return rs;
    }

    /**
     * Walks subdirectories recursively and groups files by the word after the last underscore
     * before the suffix; with suffix sql, "init_sys.sql" goes under "sys" and "a_b_c.sql" under
     * "c".
     */
    private void getSqlFiles(File dir, Map<String, List<String>> res) {
        File[] files = dir.listFiles();
        if (Objects.isNull(files) || files.length == 0) {
            return;
        }
        Pattern pattern = Pattern.compile(".*_(\\w+)\\." + this.fileSuffix);
        for (File file : files) {
            if (file.isDirectory()) {
                getSqlFiles(file, res);
            } else {
                String fileName = file.getName();
                Matcher matcher = pattern.matcher(fileName);
                while (matcher.find()) {
                    String dbKey = matcher.group(1);
                    if (Objects.isNull(res.get(dbKey))) {
                        res.put(dbKey, new ArrayList<>());
                    }
                    res.get(dbKey).add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Builds the path <procedure dir>/<database name>.sql.
     */
    String getProcedureFile() {
        String filename = this.mcdbType.getDbName() + "." + FILE_SUFFIX_DEFAULT;
        return getProcedureDir() + File.separator + filename;
    }

    /**
     * Inside a container, unless forced otherwise, returns an empty prefix so tool names are used
     * bare; otherwise returns the local directory followed by tools and a separator.
     */
    public static String getToolDir() {
        if (SystemParam.isRunningInsideContainer() && !SystemParam.forceUseDefaultTools()) {
            return "";
        }
        String root = Tools.getLocalDirectory();
        if (!root.endsWith("/") && !root.endsWith("\\")) {
            root = root + File.separator;
        }
        return root + "tools" + File.separator;
    }

    /**
     * The database property is set only for a non-empty instance on non-Oracle types.
     */
    private Properties getProperties(List<MCDBAddress> addresses, String instance, String schema) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", this.mcdbType.getDriver());
        prop.setProperty("url", this.mcdbType.getURL(addresses, schema, instance));
        prop.setProperty("user", this.username);
        prop.setProperty("password", this.psd);
        if (StringUtils.isNotEmpty(instance) && MCDBType.ORACLE != this.mcdbType) {
            prop.setProperty("database", instance);
        }
        return prop;
    }

    private Connection connect(String instance, String schema) throws Exception {
        return connect(this.addresses, instance, schema);
    }

    /**
     * Loads the driver class by name from the type's properties, checks the URL with the type
     * before connecting, and logs the URL it uses.
     */
    private Connection connect(List<MCDBAddress> addresses, String instance, String schema) throws Exception {
        // postgres、Oracle 新增 schema 属性
        if ((MCDBType.ORACLE == this.mcdbType || MCDBType.POSTGRES_SHARED == this.mcdbType) && StringUtils.isEmpty(schema)) {
            schema = this.schema;
        }
        Properties prop = getProperties(addresses, instance, schema);
        // 设置超时参数
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
        String url = prop.getProperty("url");
        LOGGER.info("Using JDBC: {}", url);
        this.mcdbType.checkInvalidUrl(url);
        return driver.connect(url, prop);
    }

    /**
     * Every host, the username and the instance go into command lines, so each is checked before
     * any process starts.
     */
    private void checkCurrentCommands(String instance) throws Exception {
        for (MCDBAddress address : this.addresses) {
            checkInvalidCommand(address.getHost());
        }
        checkInvalidCommand(this.username);
        checkInvalidCommand(instance);
    }

    /**
     * Rejects two dots in a row, any of | & ` ;, or the word touch; for example an instance named
     * "db;x" throws.
     */
    private static void checkInvalidCommand(String value) throws Exception {
        String commandRegex = "[.]{2}|[|&`;]+|touch";
        Pattern pattern = Pattern.compile(commandRegex);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            throw new Exception(ResManager.loadKDString("该操作存在命令注入风险，请检查参数", "SqlHelper_10", "bos-mc-core"));
        }
    }

    /**
     * Only OceanBase Oracle with non-empty params is rewritten; a missing cluster or tenant
     * becomes empty, e.g. tenant "t1" alone gives "app@t1#".
     */
    public static String getUsername(MCDBType type, String username, JSONObject params) {
        String rs = username;
        if (MCDBType.OCEAN_BASE_ORACLE == type && !params.isEmpty()) {
            rs = OCEAN_BASE_USERNAME_FORMAT.replace("${username}", username)
                    .replace("${cluster}", (String) params.getOrDefault("cluster", StringUtils.getEmpty()))
                    .replace("${tenant}", (String) params.getOrDefault("tenant", StringUtils.getEmpty()));
        }
        return rs;
    }

    /**
     * Reuses the pooled helper for the dbId; a new one is built from the stored record, gets its
     * readonly flag from db and is put in the pool, and a missing record throws.
     */
    public static SqlHelper getOrCreate(Map<Long, SqlHelper> pools, DataBase db) {
        long id = db.getDbId();
        SqlHelper sqlHelper = pools.get(id);
        if (Objects.nonNull(sqlHelper)) {
            return sqlHelper;
        }
        DynamicObject data = DbConnectionService.getDbConnection(id);
        if (Objects.isNull(data)) {
            throw new RuntimeException(String.format("Connection[dbId=%s] not exists.", id));
        }
        sqlHelper = new SqlHelper(data);
        sqlHelper.setReadonly(db.isReadOnly());
        pools.put(id, sqlHelper);
        return sqlHelper;
    }

    /**
     * Builds a fresh helper for each call instead of using a pool.
     */
    public static List<Map<String, Object>> query(long id, String instance, String schema, String sql) throws Exception {
        DynamicObject data = DbConnectionService.getDbConnection(id);
        if (Objects.isNull(data)) {
            throw new RuntimeException(String.format("Connection[dbId=%s] not exists.", id));
        }
        SqlHelper sqlHelper = new SqlHelper(data);
        return sqlHelper.query(instance, schema, sql);
    }

    /**
     * Like the instance method, returns an open, uncommitted connection that the caller must
     * finish and close.
     */
    public static Connection exeSqlBatchTransaction(long id, String instance, String schema, List<String> sqlList) throws Exception {
        DynamicObject data = DbConnectionService.getDbConnection(id);
        if (Objects.isNull(data)) {
            throw new RuntimeException(String.format("Connection[dbId=%s] not exists.", id));
        }
        SqlHelper sqlHelper = new SqlHelper(data);
        return sqlHelper.exeSqlBatchTransaction(instance, schema, sqlList);
    }
}
