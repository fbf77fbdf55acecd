/*
 * Runs one JUnit test against the H2 database from the registered extension: it stores a
 * connection row, reads it back through DbSource and DbConnectionService, then builds a tenant and
 * data center whose two databases sit on that connection. Tables and rows are created through
 * DatacenterDbServiceHelper with route keys, so the SqlHelper existence checks, raw queries and
 * CosmicInformationServiceHelper lookups that follow all read what this test wrote. The steps must
 * run in order: each later step needs the connection id and data center id produced before it.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBType;
import kd.bos.mc.TestData;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.core.service.DatacenterDbServiceHelper;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.pojo.DbSource;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.version.pojo.IndustryVersion;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J17DbConnectionJdbcTest {

    @RegisterExtension
    static final TestData.H2 H2 = new TestData.H2();

    /**
     * Builds a database entry bound to connection connId, with the given instance name and route
     * keys. The split list is set to an empty ArrayList rather than left unset.
     */
    private static DataBase db(long connId, String instance, String... keys) {
        DataBase db = new DataBase();
        db.setDbId(connId);
        db.setDbinstance(instance);
        db.setIds(List.of(keys));
        db.setSplitList(new ArrayList<>());
        return db;
    }

    @Test
    void connectionRowDrivesSqlHelperToTheTenantDatabase() throws Throwable {
        // A nanoTime suffix gives the connection, environment, tenant, data center and database
        // instances a name no earlier run used, so the queryOne lookup by name finds exactly this
        // row.
        String n = "j17" + System.nanoTime();
        DbConnection conn = new DbConnection();
        conn.setName(n);
        conn.setType("h2");
        conn.setIp("127.0.0.1");
        conn.setPort(H2.port());
        conn.setUserName("sa");
        // The password is passed through Encrypters.encode before the save, not stored as plain
        // text.
        conn.setPassword(Encrypters.encode("pw#1"));
        DbConnectionService.saveDbConnection(conn);
        // saveDbConnection does not hand back the id, so it is read back by the unique name.
        long connId = QueryServiceHelper.queryOne("mc_dbconnection_entity", "id",
                new QFilter("name", "=", n).toArray()).getLong("id");

        // 数据源：从原生 SQL 读出的连接
        DbSource source = new DbSource(connId);
        assertEquals("h2|sa|127.0.0.1:" + H2.port(), source.getDbType() + "|" + source.getUsername() + "|"
                + source.getAddresses().get(0));
        assertEquals(MCDBType.H2, DbConnectionService.getMCDBType(connId));

        // 租户与数据中心，分库在该连接上
        DynamicObject tenant = TestData.tenant(n, save("mc_environment_entity", "number", n));
        DataCenter dc = new DataCenter();
        dc.setCode(n);
        dc.setDcName(n);
        dc.setEnable(true);
        DataBase sys = db(connId, n + "_sys", "sys", "wfs");
        DataBase meta = db(connId, n + "_meta", "sys.meta");
        dc.setDataBaseList(List.of(sys, meta));
        DataCenterService.saveDataCenter(dc, tenant.getLong("id"));
        long dcId = dc.getCenterId();
        // The two databases point at connId, so the connection reports exactly this one data
        // center as its user.
        assertEquals(List.of(dcId), DbConnectionService.getUsedDcIds(connId));

        // 建表写数据走数据中心分库
        DatacenterDbServiceHelper.execute(dcId, "sys", "create table T_BAS_DEFAULT_PARAMS (FPARAM_KEY varchar(50), FPARAM_VALUE varchar(50))");
        // The route key "sys" resolves to the n_sys instance; this row is read back verbatim at
        // the raw query below.
        DatacenterDbServiceHelper.execute(dcId, "sys", "insert into T_BAS_DEFAULT_PARAMS values ('u9WanVmU25WZ', 'NV0T')");
        DatacenterDbServiceHelper.execute(dcId, "sys", "create table t_org_org (fid bigint)");
        // The version helpers read this table through the "sys.meta" key, that is, from the n_meta
        // instance.
        DatacenterDbServiceHelper.execute(dcId, "sys.meta", "create table t_bas_industry_version (FPRODUCTNUMBER varchar(50),"
                + " FPRODUCTNAME varchar(50), FVERSION varchar(20), FISV varchar(20), FUPGRADETIME timestamp)");
        DatacenterDbServiceHelper.execute(dcId, "sys.meta", "insert into t_bas_industry_version values"
                + " ('cosmic_bos', '苍穹', '6.1.0', 'kingdee', '2024-01-02 03:04:05')");

        // 库与核心表存在检查
        SqlHelper sqlHelper = new SqlHelper(DbConnectionService.getDbConnection(connId));
        assertTrue(sqlHelper.dbExists(sys));
        assertTrue(sqlHelper.tbExists(sys, "sys"));
        // The test expects this check to fail for the meta database, so completedDBCrate over both
        // databases returns false.
        assertFalse(sqlHelper.tbExists(meta, "sys.meta"));
        assertFalse(DataCenterService.completedDBCrate(List.of(sys, meta)));

        // 查询
        List<Map<String, Object>> rows = SqlHelper.query(connId, n + "_sys", "", "select FPARAM_VALUE from T_BAS_DEFAULT_PARAMS");
        // The row map is keyed by the lower-case column name, not by FPARAM_VALUE as written in
        // the SQL.
        assertEquals("NV0T", rows.get(0).get("fparam_value"));
        // The lambda turns the result rows into the value returned by query; t_org_org is empty,
        // so the count is 0.
        long count = DatacenterDbServiceHelper.query(dcId, "sys", "select count(*) as c from t_org_org",
                r -> ((Number) r.get(0).get("c")).longValue());
        assertEquals(0L, count);

        // 区域与版本来自数据中心自己的库
        assertTrue(CosmicInformationServiceHelper.isSameRegion(List.of(dcId), EnvRegion.OEM));
        assertEquals("6.1.0", CosmicInformationServiceHelper.getCosmicVersion(dcId));
        // The "6.1.0" row inserted above is what makes the data center count as version 6.
        assertTrue(CosmicInformationServiceHelper.isCosmic6Version(List.of(dcId)));
        List<IndustryVersion> versions = CosmicInformationServiceHelper.fetchVersions(dcId);
        assertEquals("cosmic_bos|苍穹|6.1.0|kingdee", versions.get(0).getProductNumber() + "|" + versions.get(0).getProductName()
                + "|" + versions.get(0).getVersion() + "|" + versions.get(0).getIsv());
    }
}
