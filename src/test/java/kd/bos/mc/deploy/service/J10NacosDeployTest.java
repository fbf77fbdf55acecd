package kd.bos.mc.deploy.service;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.mode.Pair;
import kd.bos.stubserver.NacosServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J10NacosDeployTest {

    private static final NacosServer NACOS = new NacosServer("nacos", "na#cos");
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("JM.SNAPSHOT.PATH", Files.createTempDirectory("hc-nacos").toString());
        port = NACOS.start();
    }

    @AfterAll
    static void stop() {
        NACOS.stop();
    }

    @Test
    void senderPublishesToNacosOnCommit() throws Exception {
        String n = "j10" + System.nanoTime();
        DynamicObject nacos = save("mc_nacos_entity", "url", "http://127.0.0.1:" + port + "/",
                "username", "nacos", "password", Encrypters.encode("na#cos"));
        long envId = id("mc_environment_entity", "number", n, "name", n, "enable", "1", "nacos", nacos);

        McDeploySender sender = new McDeploySender(envId);
        assertEquals(McDeploySender.McDeployType.NACOS, sender.getDeployType());
        assertTrue(NACOS.hasNamespace(n));
        sender.setCommonPropData("j10.key", "1");
        sender.setCommonPropData("j10.properties", "a=1\nb=2");
        assertNull(NACOS.getConfig(n, "common", "prop.properties"));
        sender.shutdown();
        // 单行参数归入 prop.properties，多行配置独立存放并记入 complex.dataids
        assertEquals("j10.key=1\ncomplex.dataids=j10.properties", NACOS.getConfig(n, "common", "prop.properties"));
        assertEquals("a=1\nb=2", NACOS.getConfig(n, "common", "j10.properties"));

        McDeploySender reader = new McDeploySender(envId);
        assertEquals("1", reader.getCommonPropData("j10.key"));
        Map<String, String> children = reader.getChildren(reader.getEnvSendPath() + "config").stream()
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        assertEquals("a=1\nb=2", children.get(reader.getEnvSendPath() + "config/common/prop/j10.properties"));
        reader.delete(reader.getCommonPropPath() + "j10.key");
        reader.shutdown();
        assertEquals("", new McDeploySender(envId).getCommonPropData("j10.key"));
    }
}
