package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.DeployFixture;
import kd.bos.mc.upgrade.MCVersionUtils;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J12McProfileTest {

    private static ServerCnxnFactory zk;

    @BeforeAll
    static void startZk() throws Exception {
        zk = DeployFixture.startZk();
    }

    @AfterAll
    static void stopZk() {
        zk.shutdown();
    }

    private static String profile(CuratorFramework client, String n) throws Exception {
        String path = "/" + n + "/" + n + "/config/common/prop/mc.profile";
        return client.checkExists().forPath(path) == null ? null : new String(client.getData().forPath(path));
    }

    @Test
    void profileLandsOnEveryEnabledCluster() throws Exception {
        String n = "j12" + System.nanoTime();
        DeployFixture.zkCluster(n + "a", zk.getLocalPort());
        DeployFixture.zkCluster(n + "b", zk.getLocalPort());
        DynamicObject off = DeployFixture.zkCluster(n + "c", zk.getLocalPort());
        off.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{off});
        System.setProperty("domain.contextUrl", "http://127.0.0.1:8000/mc");
        try {
            new MCProfileService().doDeploy();
        } finally {
            System.clearProperty("domain.contextUrl");
        }
        CuratorFramework client = ZooKeeperFactory.getZKClient("127.0.0.1:" + zk.getLocalPort());
        for (String cluster : new String[]{n + "a", n + "b"}) {
            JSONObject profile = JSONObject.parseObject(profile(client, cluster));
            assertEquals("http://127.0.0.1:8000/mc", profile.getString("contextUrl"));
            assertEquals(MCVersionUtils.getMcVersion(), profile.getString("version"));
        }
        assertNull(profile(client, n + "c"));
    }
}
