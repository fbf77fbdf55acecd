/*
 * Checks the rows written by the audit log and the operation log. Audit rows are read back by the
 * saved object's id in id order; the tests expect an add, a modify with only the changed fields,
 * and a delete. Deleting a tenant is expected to write an audit row that includes its language
 * entry fields, plus an operation log line. Operation logs written under a chosen request user are
 * then read back in pages, newest first, with the system user's row left out of pages but still
 * counted.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J23AuditAndOperationLogTest {

    @Test
    void auditedSavesLeaveAddModifyAndDeleteRows() {
        DynamicObject redis = save("mc_redis_entity", "name", "J23-a-" + System.nanoTime(), "ip", "127.0.0.1");
        String[] fields = {"name", "ip"};
        // The first call for a new object records an add entry that lists every field passed in.
        AuditLogService.addAuditLog(redis, fields);

        redis.set("ip", "127.0.0.2");
        SaveServiceHelper.save(new DynamicObject[]{redis});
        // After the ip change, the same call records a modify entry that lists only ip.
        AuditLogService.addAuditLog(redis, fields);
        // delOp writes the delete entry without deleting the Redis row.
        MCAduitLog.delOp(new DynamicObject[]{redis}, fields);

        DynamicObjectCollection rows = QueryServiceHelper.query("mc_audit_log",
                "userid,opname,modifycontent,modifyfields,bizobjnumber,bizobjname,modifybillno",
                new QFilter[]{new QFilter("modifybillid", "=", String.valueOf(redis.getPkValue()))}, "id");
        // Sorted by id, the three rows appear in the order they were written.
        assertEquals(3, rows.size());
        assertEquals("新增", rows.get(0).getString("opname"));
        assertEquals("name,ip", rows.get(0).getString("modifyfields"));
        assertEquals("mc_redis_entity", rows.get(0).getString("bizobjnumber"));
        assertEquals("Redis", rows.get(0).getString("bizobjname"));
        // The add entry is expected to carry user id 1 from the request context in effect.
        assertEquals(1L, rows.get(0).getLong("userid"));

        DynamicObject modify = rows.get(1);
        assertEquals("修改", modify.getString("opname"));
        assertEquals("ip", modify.getString("modifyfields"));
        // The content holds the field in brackets and the old and new values in quotes.
        assertEquals("[ip] 从\"127.0.0.1\" 更新为 \"127.0.0.2\"", modify.getString("modifycontent"));
        assertEquals("删除", rows.get(2).getString("opname"));
        assertEquals("name,ip", rows.get(2).getString("modifyfields"));
    }

    @Test
    void deletingATenantAuditsItsLanguageEntriesAndLogsTheDeletion() {
        String billNo = "J23-t-" + System.nanoTime();
        kd.bos.mc.mode.Tenant tenant = new kd.bos.mc.mode.Tenant();
        tenant.setBillNo(billNo);
        kd.bos.mc.mode.Language zh = new kd.bos.mc.mode.Language();
        zh.setNumber("zh_CN");
        kd.bos.mc.mode.Language en = new kd.bos.mc.mode.Language();
        en.setNumber("en_US");
        tenant.setLanguage(java.util.Arrays.asList(zh, en));
        // The tenant has no id, so updateTenant creates it along with its two language entries.
        TenantService.updateTenant(tenant);
        long id = TenantService.getTenantIdByNumber(billNo);

        TenantService.deleteTenantById(id);
        // getTenantIdByNumber returns 0, not null, once no tenant has the number.
        assertEquals(0L, TenantService.getTenantIdByNumber(billNo));
        DynamicObject row = QueryServiceHelper.queryOne("mc_audit_log", "opname,modifyfields,modifybillno",
                new QFilter[]{new QFilter("modifybillid", "=", String.valueOf(id))});
        assertEquals("删除", row.getString("opname"));
        assertEquals(billNo, row.getString("modifybillno"));
        // The delete audit covers language entry fields, not only fields of the tenant header.
        assertTrue(row.getString("modifyfields").contains("languageentry.langnumber"));
        // The operation log text embeds the tenant id, so exactly one row matches.
        assertEquals(1, MCLogOperationService.count4Log(new QFilter[]{new QFilter("bizobj", "=", "mc_tenants"),
                new QFilter("opdescription", "=", "删除租户" + id + "成功")}));
    }

    @Test
    void operationLogsComeBackPagedNewestFirstWithoutSystemUser() throws Exception {
        String biz = "J23-op-" + System.nanoTime();
        // create starts a new request context; its user 2301 is written into each log row.
        RequestContext.create().setUserId("2301");
        for (int i = 0; i < 3; i++) {
            Tools.addLog(biz, "保存", "第" + i + "次");
            // A 2 ms pause gives each log a distinct time, so newest-first order is deterministic:
            // 第2次, 第1次, 第0次.
            Thread.sleep(2);
        }
        // User id "-1" marks the system user; this fourth row is left out of the pages below.
        RequestContext.get().setUserId("-1");
        Tools.addLog(biz, "保存", "系统");
        // A fresh context replaces the one carrying the system user.
        RequestContext.create();

        List<DynamicObject> page1 = page(biz, 0, 2);
        List<DynamicObject> page2 = page(biz, 2, 2);
        assertEquals(2, page1.size());
        assertEquals(1, page2.size());
        assertEquals("第2次", page1.get(0).getString("opdescription"));
        assertEquals("第0次", page2.get(0).getString("opdescription"));
        assertEquals(2301L, page1.get(0).getLong("user"));
        assertEquals("1", page1.get(0).getString("v_user_name"));
        Set<String> opNames = new HashSet<>();
        page1.forEach(r -> opNames.add(r.getString("opname")));
        assertTrue(opNames.contains("保存"));
        // 计数不排除系统用户
        assertEquals(4, MCLogOperationService.count4Log(new QFilter[]{new QFilter("bizobj", "=", biz)}));
    }

    /**
     * Wraps the paged query with only a bizobj filter, passing null as the second argument; start
     * is a row offset and limit is the page size.
     */
    private static List<DynamicObject> page(String biz, int start, int limit) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizobj", "=", biz));
        return MCLogOperationService.getAllMCLogOperation(filters, null, start, limit);
    }
}
