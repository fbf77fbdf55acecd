/*
 * Checks database connection handling: cluster connections take their addresses from the
 * comma-separated urls and single ones from ip and port. Weak passwords are flagged per
 * connection. An unreachable database yields an error message plus default version and region
 * answers. Unsafe JDBC parameters are rejected before any connection is attempted.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.pojo.DbSource;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

class DbConnectionRulesTest {

    /**
     * Saves through the service, then reads the id back by name, so each name must be unique
     * (hence the nanoTime prefixes). The password is stored encoded.
     */
    private static long saveConnection(String name, String type, boolean cluster, String urls, int port, String psd) {
        DbConnection conn = new DbConnection();
        conn.setName(name);
        conn.setType(type);
        conn.setCluster(cluster);
        conn.setUrls(urls);
        conn.setIp("127.0.0.1");
        conn.setPort(port);
        conn.setUserName("sa");
        conn.setPassword(Encrypters.encode(psd));
        DbConnectionService.saveDbConnection(conn);
        return QueryServiceHelper.queryOne("mc_dbconnection_entity", "id", new QFilter("name", "=", name).toArray()).getLong("id");
    }

    @Test
    void clusterAddressesAndWeakPasswordsAreFoundPerConnection() {
        String n = "rd" + System.nanoTime();
        long cluster = saveConnection(n + "c", "mysql", true, "127.0.0.1:3306,127.0.0.1:3307", 0, "Admin@2024");
        long single = saveConnection(n + "s", "mysql", false, null, 3308, "Zx9#kq");

        // A cluster connection splits urls on commas; a single one is built from ip and port.
        assertEquals("[127.0.0.1:3306, 127.0.0.1:3307]", new DbSource(cluster).getAddresses().toString());
        assertEquals("[127.0.0.1:3308]", new DbSource(single).getAddresses().toString());
        assertEquals("127.0.0.1:3306,127.0.0.1:3307", DbConnectionService.getDBInfoByIds(List.of(cluster)).get(0).getUrls());
        // The first connection's password is expected in the weak list, the second's not.
        List<Long> weak = DbConnectionService.getWeakPsdDbIds();
        assertTrue(weak.contains(cluster));
        assertFalse(weak.contains(single));
    }

    @Test
    void unreachableDatabaseGivesDefaults() throws Exception {
        int port;
        // Port 0 asks the OS for a free port; the socket closes on leaving the block, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String n = "ru" + System.nanoTime();
        long connId = saveConnection(n, "h2", false, null, port, "pw");
        DataBase db = new DataBase();
        db.setDbId(connId);
        db.setDbinstance(n);
        db.setIds(List.of("sys", "sys.meta"));
        db.setSplitList(new ArrayList<>());
        SqlHelper sqlHelper = new SqlHelper(DbConnectionService.getDbConnection(connId));
        assertFalse(sqlHelper.dbExists(db));
        // The error text for the instance name must mention the socket failure.
        assertTrue(sqlHelper.getErrorMessage(n).contains("socket failed"));

        DataCenter dc = new DataCenter();
        dc.setCode(n);
        dc.setDataBaseList(List.of(db));
        DataCenterService.saveDataCenter(dc, id("mc_tenants", "billno", n));
        // With the database unreachable, the version falls back to 6.0.1, the region check passes
        // for STANDARD, and no versions are fetched.
        assertEquals("6.0.1", CosmicInformationServiceHelper.getCosmicVersion(dc.getCenterId()));
        assertTrue(CosmicInformationServiceHelper.isSameRegion(List.of(dc.getCenterId()), EnvRegion.STANDARD));
        assertTrue(CosmicInformationServiceHelper.fetchVersions(dc.getCenterId()).isEmpty());
    }

    @Test
    void unsafeJdbcParametersAreRefusedBeforeConnecting() {
        long connId = saveConnection("rs" + System.nanoTime(), "h2", false, null, 1, "pw");
        // The check is case-insensitive: autoDeserialize is reported in lower case. Port 1 is
        // never dialled because the refusal comes first.
        Exception e = assertThrows(Exception.class, () -> SqlHelper.query(connId, "db?autoDeserialize=true", "", "select 1"));
        assertTrue(e.getMessage().contains("不安全的参数：autodeserialize"), e.getMessage());
    }
}
