/*
 * Lists each supported database kind with its name, type code, SQL dialect code, JDBC driver class
 * and two capability flags, and builds JDBC URLs from address lists. Lookup works by name,
 * ignoring case and accepting either the short name or the constant name, or by type code; both
 * lookups throw when nothing matches. getURL puts every address into the URL for MySQL, OceanBase
 * and the PostgreSQL-style kinds, builds an address list for Oracle, and uses only the first
 * address for SQLSERVER, DM and H2. checkInvalidUrl rejects URLs that contain any listed
 * parameter.
 */
package kd.bos.mc;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * 管理中心支持的数据库类型：JDBC 驱动与连接串。
 * dbType 为下发给业务集群的数据库类型编码，ksType 为 KSQL 翻译的目标方言。
 */
public enum MCDBType {

    MYSQL("mysql", 1, 1, "com.mysql.jdbc.Driver", true, false),
    ORACLE("oracle", 2, 2, "oracle.jdbc.OracleDriver", true, true),
    SQLSERVER("sqlserver", 3, 3, "com.microsoft.sqlserver.jdbc.SQLServerDriver", false, true),
    POSTGRES("postgres", 4, 4, "org.postgresql.Driver", true, false),
    /**
     * Shares dialect code 4 and the PostgreSQL driver with POSTGRES, but getURL treats the schema
     * as the database name here.
     */
    POSTGRES_SHARED("postgres_shared", 5, 4, "org.postgresql.Driver", true, false),
    DM("dm", 6, 6, "dm.jdbc.driver.DmDriver", false, true),
    GAUSSDB("gaussdb", 7, 4, "org.postgresql.Driver", true, false),
    OCEAN_BASE_ORACLE("oceanbase_oracle", 8, 2, "com.oceanbase.jdbc.Driver", true, true),
    OCEAN_BASE_MYSQL("oceanbase_mysql", 9, 1, "com.oceanbase.jdbc.Driver", true, true),
    H2("h2", 10, 10, "org.h2.Driver", false, false);

    /**
     * 连接串中不允许出现的参数（可被用来读取本地文件、反序列化或执行脚本）
     */
    private static final String[] UNSAFE_URL_PARAMS = {"autodeserialize", "allowloadlocalinfile",
            "allowurlinlocalinfile", "socketfactory", "sslfactory", "loggerfile", "queryinterceptors",
            "statementinterceptors", "init=", "runscript"};

    private final String dbName;

    /**
     * Distinct for every constant, which getByDbType relies on; ksType repeats, for example
     * GAUSSDB and POSTGRES_SHARED both use 4.
     */
    private final int dbType;

    private final int ksType;

    private final String driver;

    private final boolean supportedCluster;

    private final boolean unSupportedCheckWriteable;

    MCDBType(String dbName, int dbType, int ksType, String driver, boolean supportedCluster,
             boolean unSupportedCheckWriteable) {
        this.dbName = dbName;
        this.dbType = dbType;
        this.ksType = ksType;
        this.driver = driver;
        this.supportedCluster = supportedCluster;
        this.unSupportedCheckWriteable = unSupportedCheckWriteable;
    }

    /**
     * 按名称取类型（忽略大小写，名称或枚举名均可）
     */
    public static MCDBType getByDbName(String name) {
        if (name != null) {
            String n = name.trim();
            for (MCDBType type : values()) {
                // "postgres_shared" and "POSTGRES_SHARED" both return POSTGRES_SHARED, and
                // surrounding spaces are trimmed first.
                if (type.dbName.equalsIgnoreCase(n) || type.name().equalsIgnoreCase(n)) {
                    return type;
                }
            }
        }
        // A null or unknown name reaches this point, and the message is loaded as a localized
        // resource.
        throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("不支持的数据库类型：%s", "MCDBType_0", "bos-mc-core"), name));
    }

    public static MCDBType getByDbType(int dbType) {
        for (MCDBType type : values()) {
            if (type.dbType == dbType) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("不支持的数据库类型：%s", "MCDBType_0", "bos-mc-core"), dbType));
    }

    public String getDbName() {
        return dbName;
    }

    public int getDbType() {
        return dbType;
    }

    public int getKsType() {
        return ksType;
    }

    public String getDriver() {
        return driver;
    }

    /**
     * 是否支持集群（多地址）模式
     */
    public boolean isSupportedCluster() {
        return supportedCluster;
    }

    /**
     * 是否不支持逐个地址检测可写节点（由驱动按多地址连接串自行选择节点）
     */
    public boolean isUnSupportedCheckWriteable() {
        return unSupportedCheckWriteable;
    }

    /**
     * JDBC 连接串。
     * Oracle 以 schema（数据源实例名）为服务名；Postgres 共享模式以 schema 为库名、instance 为模式。
     */
    public String getURL(List<MCDBAddress> addresses, String schema, String instance) {
        if (addresses == null || addresses.isEmpty()) {
            throw new IllegalArgumentException("Database address is empty.");
        }
        String hosts = addresses.stream().map(MCAddress::toString).collect(Collectors.joining(","));
        MCDBAddress first = addresses.get(0);
        // A null instance becomes empty, so MySQL without an instance gives a URL ending in
        // "/?useUnicode=...".
        String inst = instance == null ? "" : instance;
        boolean hasSchema = schema != null && !schema.isEmpty();
        switch (this) {
            case MYSQL:
                return "jdbc:mysql://" + hosts + "/" + inst + "?useUnicode=true&characterEncoding=utf8";
            case OCEAN_BASE_MYSQL:
            case OCEAN_BASE_ORACLE:
                return "jdbc:oceanbase://" + hosts + "/" + inst;
            case POSTGRES:
            case GAUSSDB:
                return "jdbc:postgresql://" + hosts + "/" + inst + (hasSchema ? "?currentSchema=" + schema : "");
            case POSTGRES_SHARED:
                // Schema "s" with instance "i" gives ".../s?currentSchema=i"; without a schema the
                // instance becomes the database and no currentSchema is added.
                return "jdbc:postgresql://" + hosts + "/" + (hasSchema ? schema : inst)
                        + (hasSchema && !inst.isEmpty() ? "?currentSchema=" + inst : "");
            case ORACLE:
                // The schema is the service name when it is present; otherwise the instance is
                // used.
                return getOracleURL(addresses, hasSchema ? schema : inst);
            case SQLSERVER:
                // Only the first address is used here and for DM and H2, even when several are
                // passed.
                return "jdbc:sqlserver://" + first + (inst.isEmpty() ? "" : ";databaseName=" + inst);
            case DM:
                return "jdbc:dm://" + first + (inst.isEmpty() ? "" : "?schema=" + inst);
            case H2:
                // 内存库经 H2 TCP 服务访问，实例名即库名
                return "jdbc:h2:tcp://" + first + "/mem:" + (inst.isEmpty() ? "mc" : inst) + ";DB_CLOSE_DELAY=-1";
            default:
                throw new IllegalArgumentException("Unsupported database type: " + this);
        }
    }

    /**
     * 拒绝含有危险参数的连接串
     */
    public void checkInvalidUrl(String url) throws Exception {
        // The check is a case-insensitive substring test over the whole URL, so a null URL passes
        // and a listed word anywhere in the URL is rejected.
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        for (String param : UNSAFE_URL_PARAMS) {
            if (lower.contains(param)) {
                throw new Exception(String.format(
                        ResManager.loadKDString("数据库连接串包含不安全的参数：%s", "MCDBType_1", "bos-mc-core"), param));
            }
        }
    }

    private static String getOracleURL(List<MCDBAddress> addresses, String service) {
        if (addresses.size() == 1) {
            // One address gives the short form, for example "jdbc:oracle:thin:@//h:1521/orcl".
            return "jdbc:oracle:thin:@//" + addresses.get(0) + "/" + service;
        }
        // Several addresses give one ADDRESS entry per node inside a DESCRIPTION, with load
        // balancing and failover turned on.
        StringBuilder sb = new StringBuilder("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=");
        for (MCDBAddress address : addresses) {
            sb.append("(ADDRESS=(PROTOCOL=TCP)(HOST=").append(address.getHost())
                    .append(")(PORT=").append(address.getPort()).append("))");
        }
        sb.append("(LOAD_BALANCE=yes)(FAILOVER=yes))(CONNECT_DATA=(SERVICE_NAME=").append(service).append(")))");
        return sb.toString();
    }
}
