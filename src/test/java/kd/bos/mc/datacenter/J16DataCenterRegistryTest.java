/*
 * Builds data centres with DefaultDataCenterBuilder from a tenant, a two-level database template
 * and a connection. It saves them with DataCenterService and reads them back by tenant, by id and
 * by cluster. The template helper saves one entry row per template with the given database keys.
 * Saving a second default data centre for the same tenant leaves only the newer one marked
 * default.
 */
package kd.bos.mc.datacenter;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J16DataCenterRegistryTest {

    /**
     * Each template gets one entry row named dbName whose dbkey collection holds the given key
     * rows. A null parent makes a top-level template.
     */
    private static DynamicObject template(String number, DynamicObject parent, String dbName, DynamicObject... keys) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
        tpl.set("number", number);
        tpl.set("parent", parent);
        DynamicObject row = tpl.getDynamicObjectCollection("entryentity").addNew();
        row.set("dbname", dbName);
        for (DynamicObject key : keys) {
            row.getDynamicObjectCollection("dbkey").addNew().set("fbasedataid", key);
        }
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        return tpl;
    }

    /**
     * Chains the tenant by number, no Yzj company, the template by id and the connection by id,
     * then the default and enable flags. create() returns the assembled DataCenter.
     */
    private static DataCenter build(String code, String tenant, long templateId, long connId, boolean isDefault) throws Exception {
        DataCenter dc = new DataCenter();
        dc.setCode(code);
        dc.setDcName("数据中心" + code);
        return new DefaultDataCenterBuilder(dc).createTenant(tenant).createYzjCompany(null)
                .createDbCenterTemplate(templateId).createDataBase(connId).isDefault(isDefault).isEnable(true).create();
    }

    @Test
    void dataCenterIsBuiltFromTenantTemplateAndConnectionThenSavedAndListed() throws Exception {
        String n = "j16" + System.nanoTime();
        DynamicObject env = save("mc_environment_entity", "number", n, "name", "集群" + n);
        long envId = env.getLong("id");
        DynamicObject tenant = save("mc_tenants", "billno", n + "t", "name", "租户" + n, "cluster", env);
        long tenantId = tenant.getLong("id");
        DynamicObject sys = save("mc_dbkey_entity", "number", "sys", "name", "系统库");
        DynamicObject meta = save("mc_dbkey_entity", "number", "sys.meta", "name", "元数据库");
        DynamicObject wfs = save("mc_dbkey_entity", "number", "wfs", "name", "流程库");
        // The parent holds sys and sys.meta, the child holds wfs and sys, so sys appears in both.
        DynamicObject parent = template(n + "p", null, "主库", sys, meta);
        template(n + "c", parent, "流程库", wfs, sys);
        long connId = id("mc_dbconnection_entity", "number", n + "db");

        // 子模板在前，重复的分库标识只取一次；实例名为 数据中心编码_首个分库标识
        DataCenter dc = build(n + "a", n + "t", parent.getLong("id"), connId, true);
        // For code n+"a", the child row gives [wfs, sys] with instance n+"a_wfs". The parent's sys
        // is already taken, leaving [sys.meta] with instance n+"a_meta", the part after the dot.
        assertEquals(tenantId, dc.getTenantId());
        assertEquals(n + "p", dc.getDbRule());
        assertEquals("2", dc.getLoginType());
        assertEquals(List.of("[wfs, sys]@" + n + "a_wfs", "[sys.meta]@" + n + "a_meta"), dc.getDataBaseList().stream()
                .map(db -> db.getIds() + "@" + db.getDbinstance()).collect(Collectors.toList()));
        // One comma-joined string for the single child template, in the child's key order.
        assertEquals(List.of("wfs,sys"), DbCenterTemplateService.getChildrenDbKeys(parent.getLong("id")));

        // Saving assigns the id that getCenterId then returns.
        DataCenterService.saveDataCenter(dc, tenantId);
        long dcId = dc.getCenterId();
        DataCenter second = build(n + "b", n + "t", parent.getLong("id"), connId, true);
        DataCenterService.saveDataCenter(second, tenantId);

        // 按租户读回：分库、默认数据中心只有一个
        List<DataCenter> byTenant = DataCenterService.getDataCenterListByTenantID(tenantId);
        assertEquals(2, byTenant.size());
        DataCenter first = byTenant.stream().filter(d -> d.getCenterId() == dcId).findFirst().orElseThrow();
        // Both were built as default, but after the second save only the second keeps the flag.
        assertFalse(first.isDefault());
        assertTrue(DataCenterService.getDataCenterById(second.getCenterId()).isDefault());
        // The sys entry comes from the child row, so its instance is n+"a_wfs" on connection
        // connId.
        DataBase sysDb = DbSourceService.getSysDbSource(first.getDataBaseList());
        assertEquals(connId, sysDb.getDbId());
        assertEquals(n + "a_wfs", sysDb.getDbinstance());
        assertEquals(n + "a_meta", DbSourceService.getSysMetaDbSource(first.getDataBaseList()).getDbinstance());

        // 按集群列出：ORM 与原生 SQL 两条路径
        Set<Long> ids = Set.of(dcId, second.getCenterId());
        // The cluster lookup and the tenant-ids lookup must both return exactly the two saved ids.
        assertEquals(ids, Set.copyOf(DataCenterService.getEnableDCIDByClusterID(envId)));
        assertEquals(ids, DataCenterService.getEnableDCIdsByTenantIds(List.of(tenantId)));
        assertEquals(ids, DataCenterService.getEnableDCByClusterID(envId).stream().map(DataCenter::getCenterId)
                .collect(Collectors.toSet()));
        Map<Long, String> names = DataCenterService.getDcIdNameMap(envId);
        // Names are keyed by data centre id and taken from the DataCenter's name.
        assertEquals("数据中心" + n + "a", names.get(dcId));
        // The tenant number is the tenant's billno n+"t". getCluster returns the environment id
        // the tenant belongs to.
        assertEquals(n + "t", DataCenterService.getTenantNumByDCId(dcId));
        assertEquals(envId, DataCenterService.getCluster(dcId));
    }
}
