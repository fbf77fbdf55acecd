/*
 * Checks service-forbidden (downgrade) rules. A rule is validated, saved to the database, written
 * to the config centre under a tenant-plus-data-centre node, and restored from the config centre
 * if its database row is lost. The restore fills the display name from the business cluster's form
 * function list, which the class-wide HTTP server returns. Validation flags duplicates of a stored
 * rule and an end time in the past.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.mc.TestData;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.tenant.serviceforbidden.ServiceForbiddenValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubserver.MserviceServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J06ServiceForbiddenTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    @RegisterExtension
    static final TestData.Zk ZK = new TestData.Zk();
    private static final MserviceServer MSERVICE = new MserviceServer();

    @BeforeAll
    static void start() throws Exception {
        // The registered handler returns one function, key toolbar, method export, args [all],
        // named 导出; rule() uses the same key, method and args.
        MSERVICE.start();
        // 业务集群的表单功能列表
        MSERVICE.register("/api/mc/metadata/getFormFunctions.do", (account, query, body) -> new JSONObject()
                .fluentPut("functionLists", JSONArray.parseArray("[{\"name\":\"导出\",\"key\":\"toolbar\",\"methodName\":\"export\",\"args\":[\"all\"]}]"))
                .fluentPut("functionForms", new JSONArray()));
    }

    @AfterAll
    static void stop() {
        MSERVICE.stop();
    }

    /**
     * Builds an unsaved rule for the user form; the caller picks the end time, so the same helper
     * yields both valid and expired rules.
     */
    private static DynamicObject rule(DynamicObject env, DynamicObject tenant, DynamicObject dc, Date end) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("mc_service_forbidden");
        FormFunctionInfo.Params fun = new FormFunctionInfo.Params();
        fun.setKey("toolbar");
        fun.setMethodName("export");
        fun.setArgs(Collections.singletonList("all"));
        // funname is the hash of the key/method/args Params, so two rules built here carry the
        // same value. The array alternates field name and value and must have even length.
        Object[] kv = {"cluster", env, "tenant", tenant, "datacenter", dc, "formid", "bos_user", "entrymethod", "1",
                "type", "1", "funname", String.valueOf(fun.hashCode()), "funkeyparams", "toolbar",
                "funmethodnameparams", "export", "funargsparams", "all", "starttime", new Date(), "endtime", end,
                "enable", true};
        for (int i = 0; i < kv.length; i += 2) {
            rule.set((String) kv[i], kv[i + 1]);
        }
        return rule;
    }

    private static List<String> validate(DynamicObject rule) {
        ServiceForbiddenValidator validator = new ServiceForbiddenValidator();
        validator.initialize("save", new ExtendedDataEntity[]{new ExtendedDataEntity(rule)});
        // initialize must come first, with the save operation and the rule wrapped as the only
        // data entity.
        validator.validate();
        return validator.getErrorMessages();
    }

    @Test
    void rulesAreValidatedKeptInConfigCentreAndSyncedBack() throws Exception {
        String n = "j06" + System.nanoTime();
        DynamicObject env = ZK.cluster(n);
        env.set("serviceurl", MSERVICE.url());
        SaveServiceHelper.save(new DynamicObject[]{env});
        DynamicObject tenant = TestData.tenant(n + "t", env);
        DynamicObject dc = save("mc_datacenter_entity", "number", n + "dc", "name", n, "tenantid", tenant.getLong("id"), "enable", "1");
        // Registers the tenant with the data centre id on the server, which the later sync from
        // the config centre relies on.
        MSERVICE.addTenant(n + "t", null, dc.getString("id"));

        DynamicObject rule = rule(env, tenant, dc, new Date(System.currentTimeMillis() + DAY));
        assertEquals(List.of(), validate(rule));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        ForBiddenService.saveForBiddenInfo2Zk(List.of(rule));
        // A second rule with identical fields now clashes with the stored one.
        assertEquals(List.of("已存在相同服务的降级规则。"), validate(rule(env, tenant, dc, new Date(System.currentTimeMillis() + DAY))));
        // An end time a day in the past fails three checks, reported in this order: end before
        // now, start not before end, and the duplicate.
        assertEquals(List.of("失效时间不能早于当前时间。", "生效时间必须在失效时间之前。", "已存在相同服务的降级规则。"),
                validate(rule(env, tenant, dc, new Date(System.currentTimeMillis() - DAY))));

        McDeploySender sender = new McDeploySender(env.getLong("id"));
        // The node name is tenant number plus data centre id plus ".forbiddenprop"; it holds a
        // JSON array whose entries carry the rule id and method as "m".
        JSONArray node = JSONArray.parseArray(sender.getCommonPropData(n + "t" + dc.getLong("id") + ".forbiddenprop"));
        assertEquals(rule.getLong("id"), node.getJSONObject(0).getLongValue("id"));
        assertEquals("export", node.getJSONObject(0).getString("m"));

        // 库中记录丢失后，由配置中心同步回库，并补上功能名称
        QFilter byId = new QFilter("id", "=", rule.getLong("id"));
        DeleteServiceHelper.delete("mc_service_forbidden", byId.toArray());
        // The row was deleted just before, so only the config-centre copy can bring it back.
        ForBiddenService.syncZk2Db(TenantService.getTenantByTenantNumber(n + "t"));
        DynamicObject back = QueryServiceHelper.queryOne("mc_service_forbidden", "id,displayfunname,funargsparams,datacenter.id", byId.toArray());
        assertEquals("导出", back.getString("displayfunname"));
        assertEquals("all", back.getString("funargsparams"));
        assertEquals(dc.getLong("id"), back.getLong("datacenter.id"));
    }
}
