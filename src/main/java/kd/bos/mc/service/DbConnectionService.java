/*
 * Data access for database connection records in mc_dbconnection_entity and for the data center
 * and environment records that point at them. Callers load connections as entity objects or as
 * DbConnection values built by converseDbConnection, and read a connection's stored password or
 * database type. They also create new connections from a DbConnection. Finally, they list the ids
 * of connections whose decoded password contains a word from the weak-password dictionary.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.MCProperties;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DbConnectionService {

    public static DynamicObject getDbConnection(long id) {
        return BusinessDataServiceHelper.loadSingle("mc_dbconnection_entity",
            EntityUtils.getAllFieldStr(DbConnectionEntity.class), new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * Loads every connection whose id is in the given collection, as full entity objects.
     */
    public static DynamicObject[] getDbConnections(Collection<?> ids) {
        return BusinessDataServiceHelper.load("mc_dbconnection_entity",
            EntityUtils.getAllFieldStr(DbConnectionEntity.class), new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Returns the password column as stored, or null when no connection has this id;
     * getWeakPsdDbIds decodes this stored form before comparing it.
     */
    public static String getPassword(long id) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_dbconnection_entity", "password",
            new QFilter[] {new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return null;
        }
        return data.getString("password");
    }

    public static List<Long> getUsedDcIds(long id) {
        // The id is compared as text against dbsource.
        DynamicObjectCollection list =
            QueryServiceHelper.query("mc_datacenter_db_entity", "id,datacenterid",
                new QFilter[] {new QFilter("dbsource", "=", String.valueOf(id))});
        List<Long> rs = new ArrayList<>(list.size());
        for (DynamicObject data : list) {
            long dcId = data.getLong("datacenterid");
            // Duplicates are dropped while first-seen order is kept: rows pointing at data centers
            // 5, 5 and 7 give [5, 7].
            if (!rs.contains(dcId)) {
                rs.add(dcId);
            }
        }
        return rs;
    }

    /**
     * Environments whose monitordb field refers to this connection, returned as id, number and
     * name.
     */
    public static DynamicObjectCollection getUsedEnvList(long id) {
        return QueryServiceHelper.query("mc_environment_entity", "id,number,name",
            new QFilter[] {new QFilter("monitordb", "=", id)});
    }

    public static MCDBType getMCDBType(long id) {
        // 查询数据库连接类型
        DynamicObject data = QueryServiceHelper.queryOne("mc_dbconnection_entity", "dbtype",
            new QFilter[] {new QFilter("id", "=", id)});
        // A missing connection falls back to MYSQL instead of null.
        if (Objects.isNull(data)) {
            return MCDBType.MYSQL;
        }
        String type = data.getString("dbtype");
        return MCDBType.getByDbName(type);
    }

    public static DynamicObject[] getALL() {
        // Null filters load every connection record.
        return BusinessDataServiceHelper.load("mc_dbconnection_entity",
            EntityUtils.getAllFieldStr(DbConnectionEntity.class), null);
    }

    public static List<DbConnection> getDBInfoByIds(List<Long> dbIds) {
        // 查询数据库连接
        List<DbConnection> dbConnectionList = new ArrayList<>(100);

        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("mc_dbconnection_entity",
                EntityUtils.getAllFieldStr(DbConnectionEntity.class), new QFilter[] {new QFilter("id", "in", dbIds)});

        for (DynamicObject dynamicObject : dynamicObjects) {
            // Null array entries are skipped, so the list can be shorter than dbIds.
            if (dynamicObject != null) {
                dbConnectionList.add(converseDbConnection(dynamicObject));
            }
        }

        return dbConnectionList;
    }

    /**
     * Always creates a new record, with a random 16-digit number, fixed status and enable values,
     * and the current time as both create and modify time.
     */
    public static void saveDbConnection(DbConnection dbConnection) {
        DynamicObject dbConn = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        DynamicObjectCollection entryentity = dbConn.getDynamicObjectCollection("entryentity");

        dbConn.set("name", dbConnection.getName());
        dbConn.set("dbtype", dbConnection.getType());
        boolean isCluster = dbConnection.isCluster();

        // Address rows are added only when the type supports clusters and the cluster flag is set.
        // Urls must be a comma-separated list of host:port entries, e.g. h1:3306,h2:3307 gives
        // rows (h1, 3306) and (h2, 3307); an entry without a colon or with a non-numeric port
        // throws.
        if (MCDBType.getByDbName(dbConnection.getType()).isSupportedCluster() && isCluster) {
            String urls = dbConnection.getUrls();
            String[] _urls = urls.split(",");
            for (String _url : _urls) {
                String[] str = _url.split(":");
                String ip = str[0];
                int port = Integer.parseInt(str[1]);

                DynamicObject address = entryentity.addNew();
                address.set("ips", ip);
                address.set("ports", port);
            }
            dbConn.set("entryentity", entryentity);
        }
        // The single ip and port are stored in cluster mode too.
        dbConn.set("ip", dbConnection.getIp());
        dbConn.set("port", dbConnection.getPort());
        dbConn.set("username", dbConnection.getUserName());
        dbConn.set("password", dbConnection.getPassword());
        dbConn.set("number", StringUtils.randomNumber(16));
        dbConn.set("instancename", dbConnection.getInstanceName());
        dbConn.set("iscluster", isCluster);
        dbConn.set("status", "C");
        dbConn.set("enable", "1");
        dbConn.set("createtime", new Date());
        dbConn.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {dbConn});
    }

    /**
     * Copies id, ip, port, credentials, type and the address string built by MCDBAddress into a
     * DbConnection; name, instance name and cluster flag are not copied.
     */
    private static DbConnection converseDbConnection(DynamicObject dynamicObject) {

        DbConnection dbConnection = new DbConnection();

        String ip = dynamicObject.getString("ip");
        int port = dynamicObject.getInt("port");

        dbConnection.setId(dynamicObject.getLong("id"));
        dbConnection.setIp(ip);
        dbConnection.setPort(port);
        dbConnection.setUserName(dynamicObject.getString("username"));
        dbConnection.setPassword(dynamicObject.getString("password"));
        dbConnection.setType(dynamicObject.getString("dbtype"));
        dbConnection.setUrls(MCDBAddress.toString(dynamicObject));

        return dbConnection;
    }

    /**
     * 获取所有密码为弱密码的数据库连接
     */
    public static List<Long> getWeakPsdDbIds() {
        // Only rows with a stored password are scanned; if there are none, an empty list is
        // returned.
        DynamicObjectCollection dbs = QueryServiceHelper.query("mc_dbconnection_entity", "id,password",
            new QFilter[] {new QFilter("password", "is not null", null)});
        if (dbs.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> dict = MCProperties.getWeakPsdDict();
        List<Long> ids = new ArrayList<>(dbs.size());
        for (DynamicObject db : dbs) {
            String psd = db.getString("password");
            // 解密密码
            psd = Encrypters.decode(psd);
            for (String dic : dict) {
                // Matching is a case-insensitive substring test, and empty dictionary words are
                // skipped because every string contains the empty string; decoded Admin@123
                // matches the word admin.
                if (StringUtils.isEmpty(dic) || !psd.toLowerCase().contains(dic.toLowerCase())) {
                    // ignore
                } else {
                    ids.add(db.getLong("id"));
                    // Break after the first match so each connection id is added once.
                    break;
                }
            }
        }
        return ids;
    }

}
