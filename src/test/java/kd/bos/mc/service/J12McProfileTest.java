/*
 * Checks that MCProfileService.doDeploy writes an mc.profile property, holding the context URL and
 * MC version, to every enabled ZooKeeper cluster and skips disabled ones. A separate test checks
 * the same property is committed to a Nacos cluster.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.TestData;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.upgrade.MCVersionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J12McProfileTest {

    @RegisterExtension
    static final TestData.Zk ZK = new TestData.Zk();

    @RegisterExtension
    static final TestData.Nacos NACOS = new TestData.Nacos();

    private static String profile(String n) throws Exception {
        // The cluster name appears twice in the path, as root and as cluster segment.
        return ZK.read("/" + n + "/" + n + "/config/common/prop/mc.profile");
    }

    @Test
    void profileLandsOnEveryEnabledCluster() throws Exception {
        String n = "j12" + System.nanoTime();
        ZK.cluster(n + "a");
        ZK.cluster(n + "b");
        DynamicObject off = ZK.cluster(n + "c");
        // Cluster c is disabled after creation, so the deploy must skip it.
        off.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{off});
        // The deploy takes contextUrl from this system property; clearing it in finally keeps it
        // from leaking into other tests.
        System.setProperty("domain.contextUrl", "http://127.0.0.1:8000/mc");
        try {
            new MCProfileService().doDeploy();
        } finally {
            System.clearProperty("domain.contextUrl");
        }
        for (String cluster : new String[]{n + "a", n + "b"}) {
            JSONObject profile = JSONObject.parseObject(profile(cluster));
            assertEquals("http://127.0.0.1:8000/mc", profile.getString("contextUrl"));
            assertEquals(MCVersionUtils.getMcVersion(), profile.getString("version"));
        }
        // Nothing was written for the disabled cluster, so the read returns null.
        assertNull(profile(n + "c"));
    }

    @Test
    void profileIsCommittedToANacosCluster() throws Exception {
        long envId = NACOS.cluster("j12n" + System.nanoTime()).getLong("id");
        new MCProfileService().doDeploy();
        JSONObject profile = JSONObject.parseObject(new McDeploySender(envId).getCommonPropData("mc.profile"));
        assertEquals(MCVersionUtils.getMcVersion(), profile.getString("version"));
    }
}
