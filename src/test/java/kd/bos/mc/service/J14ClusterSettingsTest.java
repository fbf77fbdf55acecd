/*
 * Saves a cluster environment with Zookeeper, domain and MQ configuration, one advanced setting, a
 * tenant, one enabled and one disabled data center and a version record. It then checks how
 * EnvironmentService, AdvanceConfigHelper, EnvironmentConfigHelper and InvocationFactory read
 * these values back, including decoding, defaults and the exclusion of the disabled data center. A
 * second test checks that the cloud assistant completeness check agrees whether given an id or an
 * entity.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestData;
import kd.bos.mc.core.api.InvocationFactory;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.mc.utils.EnvironmentConfigHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J14ClusterSettingsTest {

    @Test
    void clusterSettingsAreReadFromTheRegistry() {
        // A nanoTime suffix keeps numbers unique across runs against the same data.
        String n = "j14" + System.nanoTime();
        DynamicObject zk = save("mc_zookeeper_entity", "url", "127.0.0.1:2181", "rootpath", "/kd/",
                "username", "zkuser", "password", Encrypters.encode("zk#pass"));
        DynamicObject mq = save("common_conf_entity", "number", "mq.server", "parent", "root_id");
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", n);
        env.set("name", "集群" + n);
        env.set("serviceurl", "127.0.0.1:8080");
        env.set("zookeeper", zk);
        TestData.conf(env, TestData.domainConf(), "http://127.0.0.1:8000/ierp");
        // MQ settings are stored as properties text whose password is encoded.
        TestData.conf(env, mq, "host=127.0.0.1\nport=5672\nuser=mq\npassword=" + Encrypters.encode("mq#pass"));
        DynamicObject adv = env.getDynamicObjectCollection("advanceconfig").addNew();
        adv.set("advancekey", "mc.upgrade.restart.podcheck.interval");
        adv.set("advancevalue", "5");
        // Saved after the configuration and advanced rows are attached so the id used by every
        // lookup below is assigned.
        SaveServiceHelper.save(new DynamicObject[]{env});
        long envId = env.getLong("id");
        DynamicObject tenant = save("mc_tenants", "billno", n + "t", "name", "租户" + n, "cluster", env);
        long tenantId = tenant.getLong("id");
        DynamicObject dc = save("mc_datacenter_entity", "number", n + "dc", "name", "数据中心" + n,
                "tenantid", tenantId, "enable", true);
        DynamicObject off = save("mc_datacenter_entity", "number", n + "off", "name", "停用", "tenantid", tenantId,
                "enable", false);
        save("mc_datacenter_versions", "datacenterid", dc.getLong("id"), "productnumber", "COSMIC_BOS", "version", "5.0.1");

        // ZK 地址：解密后拼接；encode 时保留加密密码
        assertEquals("127.0.0.1:2181/kd/?user=zkuser&password=zk#pass", EnvironmentService.getZKUrl(envId));
        assertEquals("127.0.0.1:2181/kd/?user=zkuser&password=" + Encrypters.encode("zk#pass"),
                EnvironmentService.getZKUrl(envId, true));
        assertEquals("http://127.0.0.1:8080/ierp/", EnvironmentService.getMserviceUrl(envId));

        // 域名：集群配置，集群 0 取系统参数
        assertEquals("http://127.0.0.1:8000/ierp", EnvironmentService.getDomainContextUrl(envId));
        // Cluster id 0 reads the system property; it is cleared in finally so later tests see no
        // leftover value.
        System.setProperty("domain.contextUrl", "http://127.0.0.1:9000/ierp");
        try {
            assertEquals("http://127.0.0.1:9000/ierp", EnvironmentService.getDomainContextUrl(0));
        } finally {
            System.clearProperty("domain.contextUrl");
        }

        // 启用的数据中心及其版本
        String dcId = String.valueOf(dc.getLong("id"));
        // Only the enabled data center appears; the disabled one saved above is left out.
        assertEquals(Set.of(dcId), EnvironmentService.getEnableDcIds(envId));
        // The version is keyed by the product number in lower case.
        assertEquals("5.0.1", EnvironmentService.getEnableDcInfo(envId).getJSONObject("dcVersions").getString("cosmic_bos"));

        // 高级配置：已配置的取值，未配置的取默认
        Map<String, Integer> podCheck = AdvanceConfigHelper.getRestartPodCheckConfig(envId);
        // The interval comes from the saved advanced row, while the unconfigured retry count falls
        // back to 10.
        assertEquals(5, podCheck.get("mc.upgrade.restart.podcheck.interval"));
        assertEquals(10, podCheck.get("mc.upgrade.restart.podcheck.retrytimes"));
        assertEquals(5, EnvironmentService.getInteger(envId, "mc.upgrade.restart.podcheck.interval", 1));
        // An unknown key returns the default passed in, here 7.
        assertEquals(7, EnvironmentService.getInteger(envId, "mc.other", 7));

        // MQ 配置按属性文本解析，密码解密
        EnvironmentConfigHelper.MQConfig mqConfig = new EnvironmentConfigHelper(envId).getMQConnection();
        assertEquals("127.0.0.1:5672:mq:mq#pass", mqConfig.getIp() + ":" + mqConfig.getPort() + ":" + mqConfig.getUser()
                + ":" + mqConfig.getPsd());
        // 整体参数未写端口时与逐项配置一样用默认端口
        DynamicObject noPort = save("mc_environment_entity", "number", n + "np");
        TestData.conf(noPort, mq, "host=127.0.0.1\nuser=mq");
        SaveServiceHelper.save(new DynamicObject[]{noPort});
        assertEquals(15672, new EnvironmentConfigHelper(noPort.getLong("id")).getMQConnection().getPort());

        // 数据中心的调用信息；停用的数据中心没有
        Invocation invocation = InvocationFactory.createByDataCenterId(dc.getLong("id"), true);
        assertEquals("http://127.0.0.1:8080/ierp/|" + n + "t|集群" + n + "|数据中心" + n,
                String.join("|", invocation.getMserviceUrl(), invocation.getTenantAlias(),
                        invocation.getClusterName(), invocation.getDataCenterName()));
        // The disabled data center yields no invocation, so the environment produces one
        // invocation, for the enabled data center only.
        assertNull(InvocationFactory.createByDataCenterId(off.getLong("id")));
        assertEquals(1, InvocationFactory.createByEnvironmentId(envId).size());
    }

    @Test
    void cloudAssistantNeedsAllItsFieldsBySqlAndByEntity() {
        // Only the ukey is set, so both checks below fail until the six remaining fields are
        // filled.
        DynamicObject env = save("mc_environment_entity", "number", "j14c" + System.nanoTime(), "isusekdcloud", true,
                "xconsoleukey", "ukey");
        long envId = env.getLong("id");
        assertFalse(EnvironmentService.checkKdCloudOperationsInfo(envId));
        assertFalse(EnvironmentService.checkKdCloudOperationsInfo(env));
        for (String field : new String[]{"xapiclientid", "xapiclientsecret", "region", "pid", "cname", "cloudaddress"}) {
            env.set(field, field + "-1");
        }
        // Saved before the id-based check so that path sees the new fields, while the entity-based
        // check reads the object directly.
        SaveServiceHelper.save(new DynamicObject[]{env});
        assertTrue(EnvironmentService.checkKdCloudOperationsInfo(envId));
        assertTrue(EnvironmentService.checkKdCloudOperationsInfo(env));
    }
}
