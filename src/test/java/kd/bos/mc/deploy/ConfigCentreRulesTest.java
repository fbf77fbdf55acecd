/*
 * Checks three config-centre rules against a ZooKeeper extension. It covers how a cluster's deploy
 * type is chosen, that a tenant setting commented out with a leading # disappears from ZooKeeper
 * on the next deploy, and that a forbidden-service rule over one megabyte is refused before
 * anything is written. Each deploy test names its cluster and tenant with a System.nanoTime
 * suffix, so runs do not share nodes.
 */
package kd.bos.mc.deploy;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.TestData;
import kd.bos.mc.deploy.exception.DeployTypeException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.deploy.service.McDeploySender.McDeployType;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ConfigCentreRulesTest {

    /**
     * Shared ZooKeeper extension: cluster(n) creates an environment bound to it, and read(path)
     * returns a node's value, or null when the node is absent.
     */
    @RegisterExtension
    static final TestData.Zk ZK = new TestData.Zk();

    @Test
    void deployTypeFollowsTheClustersConfigCentre() {
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        // A fresh environment with neither zkurl nor nacos set has no config centre, so
        // getDeployType throws DeployTypeException.
        assertThrows(DeployTypeException.class, () -> McDeploySender.getDeployType(env));
        env.set("nacos", save("mc_nacos_entity", "url", "127.0.0.1:1"));
        assertEquals(McDeployType.NACOS, McDeploySender.getDeployType(env));
        // ZooKeeper 优先于 Nacos
        env.set("zkurl", "127.0.0.1:2");
        assertEquals(McDeployType.ZOOKEEPER, McDeploySender.getDeployType(env));
    }

    @Test
    void commentedTenantConfigIsRemovedOnTheNextDeploy() throws Exception {
        String n = "rule" + System.nanoTime();
        DynamicObject env = ZK.cluster(n);
        DynamicObject tenant = TestData.tenant(n + "t", env);
        DynamicObject conf = tenant.getDynamicObjectCollection("entryentity1").addNew();
        conf.set("key", "pool");
        conf.set("value", "20");
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        new EnvironmentDeployer(env).doDeploy();
        // Tenant settings are published under the common prop node as tenant number, underscore,
        // key; here that is n + "t_pool".
        String path = "/" + n + "/" + n + "/config/common/prop/" + n + "t_pool";
        assertEquals("20", ZK.read(path));

        // A value starting with # counts as commented out, so the redeploy must delete the node
        // rather than keep the old 20.
        conf.set("value", "#20");
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        new EnvironmentDeployer(env).doDeploy();
        assertNull(ZK.read(path));
    }

    @Test
    void forbiddenRulesOverOneMegabyteAreRefused() throws Exception {
        String n = "rule" + System.nanoTime();
        DynamicObject env = ZK.cluster(n);
        DynamicObject tenant = TestData.tenant(n + "t", env);
        DynamicObject dc = save("mc_datacenter_entity", "number", n, "name", n, "tenantid", tenant.getLong("id"));
        // The notes field alone is 1 << 20 = 1,048,576 characters, which pushes the serialized
        // rule past the one-megabyte limit that saveForBiddenInfo2Zk checks.
        DynamicObject rule = save("mc_service_forbidden", "cluster", env, "tenant", tenant, "datacenter", dc,
                "formid", "bos_user", "entrymethod", "2", "type", "1", "funkeyparams", "k", "funmethodnameparams", "m",
                "starttime", new Date(), "endtime", new Date(), "notes", StringUtils.repeat('x', 1 << 20));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ForBiddenService.saveForBiddenInfo2Zk(List.of(rule)));
        assertTrue(e.getMessage().contains("内容大小超过1M"));
        // The key the rule would be stored under is tenant number, data-centre id, then
        // .forbiddenprop. An empty string from getCommonPropData shows that nothing was written.
        String key = n + "t" + dc.getLong("id") + ".forbiddenprop";
        assertEquals("", new McDeploySender(env.getLong("id")).getCommonPropData(key));
    }
}
