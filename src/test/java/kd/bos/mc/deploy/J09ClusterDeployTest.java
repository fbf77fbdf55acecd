/*
 * Deploys one ZooKeeper cluster twice. Before each deploy it checks the change list from
 * EnvironmentDeployer.getCompareList, and after each deploy it checks the nodes doDeploy wrote.
 * The first run adds a tenant setting, a common configuration tree with one plain key and one
 * .properties node with two children, and an encrypted ISV record, then expects each under
 * config/common/prop. The second run edits the key and deletes the properties node. It then
 * expects a modify entry, a delete entry and matching ZooKeeper state, while the system-published
 * tenant list stays.
 */
package kd.bos.mc.deploy;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestData;
import kd.bos.mc.mode.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J09ClusterDeployTest {

    @RegisterExtension
    static final TestData.Zk ZK = new TestData.Zk();

    @Test
    void clusterConfigurationIsPublishedWithItsDiff() throws Exception {
        String n = "j09" + System.nanoTime();
        DynamicObject env = ZK.cluster(n);
        DynamicObject tenant = TestData.tenant(n + "t", env);
        DynamicObject conf = tenant.getDynamicObjectCollection("entryentity1").addNew();
        conf.set("key", "db.pool");
        conf.set("value", "20");
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        // 公共配置树：config/common/prop 下一个键，和一个 properties 节点的两个属性
        DynamicObject config = TestData.configRoot();
        // The tree is linked by parent ids (config root, then common, then prop), and its leaves
        // carry isleaf and a value.
        DynamicObject common = save("common_conf_entity", "number", "common", "parent", config.getString("id"));
        DynamicObject prop = save("common_conf_entity", "number", "prop", "parent", common.getString("id"));
        DynamicObject key = save("common_conf_entity", "number", n + ".key", "parent", prop.getString("id"),
                "isleaf", true, "value", "v1");
        DynamicObject props = save("common_conf_entity", "number", n + ".properties", "parent", prop.getString("id"));
        save("common_conf_entity", "number", "a", "parent", props.getString("id"), "isleaf", true, "value", "1");
        // Child b has a #-prefixed value, so it is left out when the properties node is flattened,
        // and the node reads a=1 only.
        save("common_conf_entity", "number", "b", "parent", props.getString("id"), "isleaf", true, "value", "#off");
        // This is the ISV record for data centre 7, stored encoded; deploy decodes it and
        // publishes it inside isvLic.properties as isv_info_7.
        save("mc_datasave_isv_entity", "envid", env.getLong("id"), "dcid", 7L,
                "value", Encrypters.encode("[\"isv-a\"]"));

        EnvironmentDeployer deployer = new EnvironmentDeployer(env);
        String propPath = "/" + n + "/" + n + "/config/common/prop/";
        // The comparison runs before deploying, so a key not yet in ZooKeeper comes back with
        // modify type 0 and its new value.
        List<Pair<String, String>> diff = deployer.getCompareList();
        Pair<String, String> added = diff.stream().filter(p -> p.getKey().equals(propPath + n + ".key")).findFirst().get();
        assertEquals("0", added.getModifyType());
        assertEquals("v1", added.getValue());
        deployer.doDeploy();

        assertEquals("v1", ZK.read(propPath + n + ".key"));
        assertEquals("a=1", ZK.read(propPath + n + ".properties"));
        assertEquals("20", ZK.read(propPath + n + "t_db.pool"));
        assertEquals("isv_info_7=[\"isv-a\"]", ZK.read(propPath + "isvLic.properties"));
        // mc.tenant.ids holds a JSON array of tenant objects, and the first one is this test's
        // tenant.
        assertEquals(n + "t", JSONArray.parseArray(ZK.read(propPath + "mc.tenant.ids")).getJSONObject(0).getString("tenantnumber"));

        // 改值、删键后再比对、再发布：修改的显示旧值，删除的键从配置中心移除，系统发布的键保留
        key.set("value", "v2");
        SaveServiceHelper.save(new DynamicObject[]{key});
        // One filter matches the properties node and both its children, so the whole subtree
        // leaves the tree.
        DeleteServiceHelper.delete("common_conf_entity", new QFilter("id", "=", props.getLong("id")).or("parent", "=", props.getString("id")).toArray());
        EnvironmentDeployer second = new EnvironmentDeployer(env);
        // 只看本测试的键：其他测试留下的公共配置不在此列
        List<String> changes = second.getCompareList().stream().filter(p -> p.getKey().startsWith(propPath + n))
                .map(p -> p.getModifyType() + ":" + p.getKey().substring(propPath.length())).sorted().collect(Collectors.toList());
        // Once sorted, the list expects modify type 1 for the changed key and modify type 2 for
        // the deleted properties node.
        assertEquals(List.of("1:" + n + ".key", "2:" + n + ".properties"), changes);
        second.doDeploy();
        assertEquals("v2", ZK.read(propPath + n + ".key"));
        assertNull(ZK.read(propPath + n + ".properties"));
        // mc.tenant.ids is published by the deploy itself rather than from the tree, so the second
        // deploy keeps it even though no tree entry names it.
        assertTrue(ZK.read(propPath + "mc.tenant.ids").contains(n + "t"));
    }
}
