package kd.bos.mc.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J32KmsKeyDeployTest {

    private static ServerCnxnFactory zk;

    @BeforeAll
    static void startZk() throws Exception {
        zk = DeployFixture.startZk();
    }

    @AfterAll
    static void stopZk() {
        zk.shutdown();
    }

    @Test
    void masterKeysOfTheClustersTenantsAppearInItsConfigCentre() throws Exception {
        String n = "j32" + System.nanoTime();
        DynamicObject env = DeployFixture.zkCluster(n, zk.getLocalPort());
        DynamicObject withKey = DeployFixture.tenant(n + "a", env);
        DeployFixture.tenant(n + "b", env);
        DynamicObject elsewhere = DeployFixture.tenant(n + "x", DeployFixture.zkCluster(n + "o", zk.getLocalPort()));
        DynamicObject kms = DeployFixture.save("mc_kms_entity", "name", n, "enable", "1", "keystatus", "1", "encrypt", "sm4");
        kms.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", withKey);
        kms.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", elsewhere);
        SaveServiceHelper.save(new DynamicObject[]{kms});

        new EnvironmentDeployer(env).doDeploy();

        CuratorFramework client = new McDeploySender(env.getLong("id")).getClient();
        String propPath = "/" + n + "/" + n + "/config/common/prop/mc.tenant.";
        JSONArray keys = JSONArray.parseArray(new String(client.getData().forPath(propPath + n + "a.kms")));
        JSONObject key = keys.getJSONObject(0);
        assertEquals(1, keys.size());
        assertEquals(kms.getLong("id"), key.getLongValue("id"));
        assertEquals("sm4", key.getString("encrypt"));
        assertEquals("[]", new String(client.getData().forPath(propPath + n + "b.kms")));
        assertEquals(null, client.checkExists().forPath(propPath + n + "x.kms"));
    }
}
