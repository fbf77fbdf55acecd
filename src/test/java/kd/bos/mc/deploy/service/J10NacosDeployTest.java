/*
 * Exercises McDeploySender against a stub Nacos server. Writes are buffered and published only on
 * shutdown: single-line values are merged into the prop.properties config, and multi-line ones
 * become their own data ids recorded in complex.dataids. Reads, child listing and deletes go
 * through the same sender. A second test shows that a wrong password either fails to create the
 * namespace or, if the namespace already exists, leaves the sender unavailable, so the commit
 * throws and nothing is published.
 */
package kd.bos.mc.deploy.service;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestData;
import kd.bos.mc.mode.Pair;
import kd.bos.stubserver.NacosServer;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J10NacosDeployTest {

    @RegisterExtension
    static final TestData.Nacos NACOS = new TestData.Nacos();

    /**
     * Direct handle on the stub server, used to inspect namespaces and stored configs.
     */
    private static final NacosServer SERVER = NACOS.server;

    @Test
    void senderPublishesToNacosOnCommit() throws Exception {
        String n = "j10" + System.nanoTime();
        long envId = NACOS.cluster(n).getLong("id");

        McDeploySender sender = new McDeploySender(envId);
        assertEquals(McDeploySender.McDeployType.NACOS, sender.getDeployType());
        // Constructing the sender has created namespace n on the server.
        assertTrue(SERVER.hasNamespace(n));
        assertTrue(sender.isAvailable());
        sender.setCommonPropData("j10.key", "1");
        sender.setCommonPropData("j10.properties", "a=1\nb=2");
        // Nothing has reached the server before shutdown.
        assertNull(SERVER.getConfig(n, "common", "prop.properties"));
        sender.shutdown();
        // 单行参数归入 prop.properties，多行配置独立存放并记入 complex.dataids
        assertEquals("j10.key=1\ncomplex.dataids=j10.properties", SERVER.getConfig(n, "common", "prop.properties"));
        assertEquals("a=1\nb=2", SERVER.getConfig(n, "common", "j10.properties"));

        McDeploySender reader = new McDeploySender(envId);
        assertEquals("1", reader.getCommonPropData("j10.key"));
        // getChildren under config returns each stored item keyed by its full path, including the
        // standalone multi-line config.
        Map<String, String> children = reader.getChildren(reader.getEnvSendPath() + "config").stream()
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        assertEquals("a=1\nb=2", children.get(reader.getEnvSendPath() + "config/common/prop/j10.properties"));
        reader.delete(reader.getCommonPropPath() + "j10.key");
        reader.shutdown();
        // After shutdown commits the delete, a fresh sender reads the key back as an empty string.
        assertEquals("", new McDeploySender(envId).getCommonPropData("j10.key"));
        // 只删除独立配置（未读入缓存）也在提交时生效
        McDeploySender remover = new McDeploySender(envId);
        remover.delete(remover.getCommonPropPath() + "j10.properties");
        remover.shutdown();
        assertNull(SERVER.getConfig(n, "common", "j10.properties"));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        String n = "j10w" + System.nanoTime();
        DynamicObject nacos = NACOS.nacos("wrong");
        long envId = id("mc_environment_entity", "number", n, "name", n, "enable", "1", "nacos", nacos);
        // 命名空间不存在：建不成
        assertThrows(RuntimeException.class, () -> new McDeploySender(envId));
        assertFalse(SERVER.hasNamespace(n));

        // 命名空间已有：连得上但不可用，提交时失败，什么也不发布
        nacos.set("password", Encrypters.encode("na#cos"));
        SaveServiceHelper.save(new DynamicObject[]{nacos});
        // Connecting once with the right password creates the namespace, so the following
        // wrong-password sender constructs without error.
        new McDeploySender(envId).shutdown();
        nacos.set("password", Encrypters.encode("wrong"));
        SaveServiceHelper.save(new DynamicObject[]{nacos});
        McDeploySender sender = new McDeploySender(envId);
        assertFalse(sender.isAvailable());
        // Either setCommonPropData or shutdown may throw; the test only requires that one of them
        // does.
        assertThrows(Exception.class, () -> {
            sender.setCommonPropData("j10.key", "1");
            sender.shutdown();
        });
        assertNull(SERVER.getConfig(n, "common", "prop.properties"));
    }
}
