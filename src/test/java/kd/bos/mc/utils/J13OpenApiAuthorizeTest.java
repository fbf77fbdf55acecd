/*
 * Checks that OpenApiHelper.authorize covers every tenant of one cluster. Each such tenant gets
 * its openapi flag set and a linked third-party app whose stored password hash matches the linked
 * secret. The app number and encoded secret are written as a common property to the cluster's
 * config centre, ZooKeeper or Nacos. A tenant on a different cluster is the control and must stay
 * untouched.
 */
package kd.bos.mc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestData;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J13OpenApiAuthorizeTest {

    @RegisterExtension
    static final TestData.Zk ZK = new TestData.Zk();

    @RegisterExtension
    static final TestData.Nacos NACOS = new TestData.Nacos();

    @Test
    void tenantsOfTheClusterGetThirdAppsAndDeployedSecrets() throws Exception {
        // nanoTime modulo 2000000000 in base 36 stays within six characters, since 36^6 is about
        // 2.18 billion, keeping names short yet different per run.
        String n = "j13" + Long.toString(System.nanoTime() % 2000000000L, 36);
        DynamicObject env = ZK.cluster(n);
        // Tenant on a separate cluster, created only so the test can show authorize leaves it
        // alone.
        DynamicObject other = TestData.tenant(n + "x", ZK.cluster(n + "o"));
        DynamicObject[] tenants = {TestData.tenant(n + "a", env), TestData.tenant(n + "b", env)};

        OpenApiHelper.authorize(env.getLong("id"));

        for (DynamicObject tenant : tenants) {
            long tenantId = tenant.getLong("id");
            assertTrue(QueryServiceHelper.queryOne("mc_tenants", "openapi", new QFilter("id", "=", tenantId).toArray()).getBoolean("openapi"));
            DynamicObject link = OpenApiHelper.getMcThirdApp(tenantId);
            // The link keeps the secret encoded; it is decoded once and compared everywhere below.
            String secret = Encrypters.decode(link.getString("thirdappval"));
            DynamicObject app = QueryServiceHelper.queryOne("third_app", "number,name,syspwd,enable",
                    new QFilter("id", "=", link.getLong("thirdappid")).toArray());
            assertEquals("mc_api_" + tenant.getString("billno"), app.getString("name"));
            // syspwd holds a salted hash, so the secret is checked with authenticate rather than
            // compared directly.
            assertTrue(PasswordEncryptUtil.authenticate(app.getString("syspwd"), secret));
            // Path built from the cluster name twice, then config/common/prop and the key
            // mc.tenant.<billno>.openapi.
            String path = "/" + n + "/" + n + "/config/common/prop/mc.tenant." + tenant.getString("billno") + ".openapi";
            JSONObject deployed = JSONObject.parseObject(ZK.read(path));
            assertEquals(app.getString("number"), deployed.getString("appnumber"));
            assertEquals(secret, Encrypters.decode(deployed.getString("appsecret")));
            // 再次取用时沿用已关联的应用
            String[] again = OpenApiHelper.getTenantApp(OpenApiHelper.getTenants(new QFilter("id", "=", tenantId)).get(0));
            assertEquals(Arrays.asList(app.getString("number"), secret), Arrays.asList(again));
        }
        // The other cluster's tenant keeps openapi false and has no linked app.
        assertTrue(!QueryServiceHelper.queryOne("mc_tenants", "openapi", new QFilter("id", "=", other.getLong("id")).toArray()).getBoolean("openapi"));
        assertNull(OpenApiHelper.getMcThirdApp(other.getLong("id")));
    }

    @Test
    void secretsAreCommittedToANacosCluster() throws Exception {
        String n = "j13n" + Long.toString(System.nanoTime() % 2000000000L, 36);
        DynamicObject env = NACOS.cluster(n);
        DynamicObject tenant = TestData.tenant(n + "a", env);

        OpenApiHelper.authorize(env.getLong("id"));

        String key = "mc.tenant." + tenant.getString("billno") + ".openapi";
        // On Nacos the same key is read back through McDeploySender instead of a ZooKeeper path.
        JSONObject deployed = JSONObject.parseObject(new McDeploySender(env.getLong("id")).getCommonPropData(key));
        assertEquals(OpenApiHelper.getTenantApp(tenant)[0], deployed.getString("appnumber"));
    }
}
