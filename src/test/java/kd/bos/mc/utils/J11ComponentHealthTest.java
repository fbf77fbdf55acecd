package kd.bos.mc.utils;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.fppt.jedismock.RedisServer;

import java.net.ServerSocket;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.mc.TestData;
import kd.bos.mc.utils.zookeeper.ZookeeperTester;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubserver.RabbitMqManagementServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J11ComponentHealthTest {

    /**
     * Extension supplying the ZooKeeper port() and read() used by the tests below.
     */
    @RegisterExtension
    static final TestData.Zk ZK = new TestData.Zk();
    private static RedisServer redis;
    private static final RabbitMqManagementServer MQ = new RabbitMqManagementServer("mq", "mq#pass", "/kd");
    private static int mqPort;
    private static int closedPort;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets Redis pick any free port, read back later through getBindPort.
        redis = RedisServer.newRedisServer(0).start();
        mqPort = MQ.start();
        // Binds port 0 and closes the socket at once, leaving a port number with no listener to
        // serve as the dead endpoint for every component.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        redis.stop();
        MQ.stop();
    }

    /** 集群：配置中心、会话 redis 及 MQ 配置（mq.server 为属性文本） */
    private static long cluster(String n, int zkPort, int redisPort, int mqPort, String mqPassword) {
        DynamicObject env = TestData.zkCluster(n, zkPort);
        env.set("redissession", save("mc_redis_entity", "mode", "redis", "ip", "127.0.0.1", "port", String.valueOf(redisPort)));
        // MQ settings are stored as properties text, one key=value per line; the password is
        // stored encoded, so the check has to decode it before logging in to the stub.
        TestData.conf(env, save("common_conf_entity", "number", "mq.server", "parent", "root_id"), "type=rabbitmq\nhost=127.0.0.1\nport="
                + mqPort + "\nuser=mq\nvhost=/kd\npassword=" + Encrypters.encode(mqPassword));
        // Saved only after the Redis and MQ references are set, so the stored environment carries
        // them.
        SaveServiceHelper.save(new DynamicObject[]{env});
        return env.getLong("id");
    }

    @Test
    void componentsAreCheckedOnLiveAndDeadEndpoints() throws Exception {
        String n = "j11" + System.nanoTime();
        ComponentStatusHelper live = new ComponentStatusHelper(cluster(n, ZK.port(), redis.getBindPort(), mqPort, "mq#pass"));
        // Each live check passes simply by returning without throwing.
        live.checkConfigurationCenterStatus();
        live.checkRedisStatus();
        live.checkMQStatus();
        // 按地址、根路径测试：测试节点建在配置的根路径下
        String zkAddress = "127.0.0.1:" + ZK.port();
        // Address with a trailing slash and root path /n; reading /n afterwards shows the test
        // node was created under the configured root.
        assertTrue(new ZookeeperTester(zkAddress + "/", "/" + n, null, null).test());
        assertNotNull(ZK.read("/" + n));

        ComponentStatusHelper dead = new ComponentStatusHelper(cluster(n + "d", closedPort, closedPort, closedPort, "mq#pass"));
        assertThrows(KDException.class, dead::checkConfigurationCenterStatus);
        // The Redis failure is expected only as a RuntimeException, broader than the KDException
        // the other two checks raise.
        assertThrows(RuntimeException.class, dead::checkRedisStatus);
        assertThrows(KDException.class, dead::checkMQStatus);
        // All endpoints are live but the MQ password is wrong, so the MQ check must verify
        // credentials, not just reachability.
        assertThrows(KDException.class, new ComponentStatusHelper(cluster(n + "w", ZK.port(),
                redis.getBindPort(), mqPort, "wrong"))::checkMQStatus);
        // Against the closed port this tester returns false instead of throwing.
        assertFalse(new ZookeeperTester("127.0.0.1:" + closedPort).test());
    }
}
