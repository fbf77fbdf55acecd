/*
 * Checks that deploying a cluster publishes a mc.tenant.<number>.kms node for each of its tenants,
 * listing the master keys assigned to that tenant. One key is bound to tenant a of this cluster
 * and to a tenant of another cluster. Tenant a therefore gets a one-entry array, tenant b an empty
 * array, and the foreign tenant no node at all.
 */
package kd.bos.mc.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.TestData;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J32KmsKeyDeployTest {

    @RegisterExtension
    static final TestData.Zk ZK = new TestData.Zk();

    @Test
    void masterKeysOfTheClustersTenantsAppearInItsConfigCentre() throws Exception {
        String n = "j32" + System.nanoTime();
        DynamicObject env = ZK.cluster(n);
        DynamicObject withKey = TestData.tenant(n + "a", env);
        TestData.tenant(n + "b", env);
        // Tenant x belongs to a second cluster; it is assigned the key but must not appear in this
        // cluster's config centre.
        DynamicObject elsewhere = TestData.tenant(n + "x", ZK.cluster(n + "o"));
        DynamicObject kms = TestData.save("mc_kms_entity", "name", n, "enable", "1", "keystatus", "1", "encrypt", "sm4");
        kms.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", withKey);
        kms.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", elsewhere);
        SaveServiceHelper.save(new DynamicObject[]{kms});

        new EnvironmentDeployer(env).doDeploy();

        String propPath = "/" + n + "/" + n + "/config/common/prop/mc.tenant.";
        JSONArray keys = JSONArray.parseArray(ZK.read(propPath + n + "a.kms"));
        JSONObject key = keys.getJSONObject(0);
        assertEquals(1, keys.size());
        // The published entry carries the master key's id and its cipher name.
        assertEquals(kms.getLong("id"), key.getLongValue("id"));
        assertEquals("sm4", key.getString("encrypt"));
        assertEquals("[]", ZK.read(propPath + n + "b.kms"));
        assertNull(ZK.read(propPath + n + "x.kms"));
    }
}
