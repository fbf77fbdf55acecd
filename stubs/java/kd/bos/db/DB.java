/*
 * Stand-in for the host's kd.bos.db.DB: raw SQL on one in-memory H2 database shared by every DBRoute,
 * created on first use from mc_schema.sql on the classpath. The KSQL spellings the code uses
 * (trailing ';', ISNULL, GETDATE(), KSQL_INDEXES guards, EXEC P_ALTERPK) are rewritten to H2; VALUE is
 * not a keyword here, as the code uses it as a column alias. Inside a transaction scope of kd.bos.db.tx.TXHandle
 * a thread's statements go through the scope's connection; reads see what other scopes have not committed yet,
 * as the entity store (not transactional) already shows it.
 */
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

    private static final String URL = "jdbc:h2:mem:mc;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
    private static final String SCHEMA = "mc_schema.sql";
    private static final String SEQUENCE = "MC_GEN_ID_SEQ";

    private static final Pattern TRAILING_SEMICOLON = Pattern.compile("[;\\s]+$");
    private static final Pattern ISNULL = Pattern.compile("(?i)\\bISNULL\\s*\\(");
    private static final Pattern GETDATE = Pattern.compile("(?i)\\bGETDATE\\s*\\(\\s*\\)");
    private static final Pattern INDEX_GUARD = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+INDEX\\s+");
    private static final Pattern ALTER_PK = Pattern.compile(
            "(?is)^\\s*EXEC\\s+P_ALTERPK\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'([^']+)'.*$");

    private static volatile boolean ready;

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (Connection con = connect(); PreparedStatement ps = prepare(con, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw error(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(toH2(sql))) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw error(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = connect(); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw error(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSQL(), builder.getParams());
    }

    /** A new id from one database sequence shared by all names. */
    public static long genLongId(String name) {
        return query(DBRoute.base, "SELECT NEXT VALUE FOR " + SEQUENCE, rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    public static String genStringId(String name) {
        return Long.toString(genLongId(name), 36).toUpperCase();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[]{tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static boolean exitsIndex(DBRoute route, String tableName, String indexName) {
        return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(TABLE_NAME) = UPPER(?)"
                        + " AND UPPER(INDEX_NAME) = UPPER(?)",
                new Object[]{tableName, indexName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** A connection of its own with auto-commit off, for a transaction scope (kd.bos.db.tx.TXHandle). */
    public static Connection beginTransaction() {
        try {
            Connection con = open();
            con.setAutoCommit(false);
            return con;
        } catch (SQLException e) {
            throw error("BEGIN", e);
        }
    }

    /** The thread's transaction connection (left open when the caller closes it), or a new one. */
    private static Connection connect() throws SQLException {
        Connection scope = TXHandle.currentConnection();
        if (scope == null) {
            return open();
        }
        return (Connection) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName())) {
                        return null;
                    }
                    try {
                        return method.invoke(scope, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static Connection open() throws SQLException {
        if (!ready) {
            synchronized (DB.class) {
                if (!ready) {
                    try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:/" + SCHEMA + "'");
                        st.execute("CREATE SEQUENCE IF NOT EXISTS " + SEQUENCE + " START WITH 100000000000");
                    }
                    ready = true;
                }
            }
        }
        Connection con = DriverManager.getConnection(URL);
        con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        return con;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(toH2(sql));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /** KSQL → H2. */
    static String toH2(String sql) {
        String text = TRAILING_SEMICOLON.matcher(sql).replaceAll("");
        Matcher pk = ALTER_PK.matcher(text);
        if (pk.matches()) {
            return "ALTER TABLE " + pk.group(2) + " ADD CONSTRAINT IF NOT EXISTS " + pk.group(1)
                    + " PRIMARY KEY (" + pk.group(3) + ")";
        }
        text = INDEX_GUARD.matcher(text).replaceFirst("CREATE INDEX IF NOT EXISTS ");
        text = ISNULL.matcher(text).replaceAll("COALESCE(");
        return GETDATE.matcher(text).replaceAll("CURRENT_TIMESTAMP");
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        String[] columns = new String[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = meta.getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                Object value = rs.getObject(i + 1);
                row[i] = value instanceof Clob ? rs.getString(i + 1) : value;
            }
            rows.add(row);
        }
        return new DataSet(columns, rows);
    }

    private static KDException error(String sql, Exception e) {
        return new KDException(e, new ErrorCode("db.sql", "SQL failed: " + sql + " : " + e.getMessage()));
    }
}
