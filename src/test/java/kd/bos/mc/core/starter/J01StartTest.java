/*
 * Starts the launcher and checks what start-up publishes. That means default common properties
 * under the cluster's ZooKeeper prop path, the enableF7Scheme custom parameter set to "0", a
 * public maxuploadsize parameter and a running mc_resource_scan_daemon thread. The second test
 * shows that CustomPropStarter.setDefaultProp resets a hand-edited parameter in place instead of
 * adding a row.
 */
package kd.bos.mc.core.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.McLauncher;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;

class J01StartTest {

    /**
     * Filter shared by both tests: the enableF7Scheme key in the kd_svc_customerparam group.
     */
    private static final QFilter[] F7_PARAM = {new QFilter("group.number", "=", "kd_svc_customerparam"),
            new QFilter("key", "=", "enableF7Scheme")};

    @Test
    void startPublishesDefaultPropertiesAndParameters() throws Exception {
        // The returned configuration address is used below as the ZooKeeper connect string.
        String configUrl = McLauncher.start();

        String propPath = new SelfDeploySender().getCommonPropPath();
        // The path is built from the clusterName system property, so cluster "dev" gives
        // /kingdee/dev/config/common/prop/.
        assertEquals("/kingdee/" + System.getProperty("clusterName") + "/config/common/prop/", propPath);
        CuratorFramework zk = ZooKeeperFactory.getZKClient(configUrl);
        assertEquals("disk", read(zk, propPath + "tempfile.cachetype"));
        assertEquals("/tmp", read(zk, propPath + "diskcache.path"));
        assertEquals("redis", read(zk, propPath + "Schedule.Store.Type"));

        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_customparam", F7_PARAM);
        assertEquals("0", param.getString("value"));
        assertNotNull(SystemParamServiceHelper.getPublicParameter("maxuploadsize"));
        // The scan daemon is found by name among all live threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "mc_resource_scan_daemon".equals(t.getName())));
    }

    @Test
    void customParameterChangedByHandIsSetBackWithoutADuplicate() throws Exception {
        // Started again here so this test does not depend on the other test running first.
        McLauncher.start();
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_customparam", F7_PARAM);
        param.set("value", "1");
        SaveServiceHelper.save(new DynamicObject[]{param});

        CustomPropStarter.setDefaultProp();

        DynamicObject[] params = BusinessDataServiceHelper.load("bos_customparam", "key,value", F7_PARAM);
        // A single row shows the value was reset in place rather than a second row being inserted.
        assertEquals(1, params.length);
        assertEquals("0", params[0].getString("value"));
    }

    private static String read(CuratorFramework zk, String path) throws Exception {
        // Node data is decoded as UTF-8.
        return new String(zk.getData().forPath(path), StandardCharsets.UTF_8);
    }
}
