/*
 * Test fixtures. Static helpers build and save ORM entities from alternating field/value pairs,
 * with shortcuts for enabled clusters, tenants, fixed common-config rows and cluster config rows.
 * Three JUnit 5 extensions run an embedded ZooKeeper, a NacosServer and an H2 TCP server. Each
 * extension starts its server on a system-chosen port in beforeAll and stops it in afterAll, so
 * port(), client() and cluster() work only between those callbacks. That is why tests register
 * them as static fields.
 */
package kd.bos.mc;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubserver.NacosServer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.h2.tools.Server;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** 测试数据：按键值保存的实体、集群与租户，以及每个测试类自己的嵌入式 ZooKeeper、Nacos、H2 TCP 服务 */
public final class TestData {

    /** 集群域名配置项的固定 id（EnvironmentService.getDomainContextUrl） */
    public static final long DOMAIN_CONF_ID = 612950655291622402L;

    /** 公共配置树 config 节点的固定 id（CommonConfService.listDeployNodePaths 取其下两层） */
    public static final long CONFIG_ROOT_ID = 606411542828681216L;

    private TestData() {
    }

    /**
     * kv alternates field name and value: save("e", "a", 1, "b", 2) sets a=1 and b=2. Keys must be
     * Strings and kv must have even length.
     */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static long id(String entity, Object... kv) {
        // For tests that only need the id of the saved row, read after the save.
        return save(entity, kv).getLong("id");
    }

    /** 启用的集群，配置中心为该端口上的 ZooKeeper（根路径 /n/） */
    public static DynamicObject zkCluster(String n, int zkPort) {
        // The ZooKeeper row is saved first because the environment row refers to it. The root path
        // wraps the cluster number, so "c1" gives "/c1/".
        DynamicObject zk = save("mc_zookeeper_entity", "url", "127.0.0.1:" + zkPort, "rootpath", "/" + n + "/");
        return save("mc_environment_entity", "number", n, "name", n, "enable", "1", "zookeeper", zk);
    }

    /** 租户，cluster 为集群或其 id */
    public static DynamicObject tenant(String number, Object cluster) {
        // The product instance code is "P" plus the number, so tenant "t1" gets "Pt1".
        return save("mc_tenants", "billno", number, "number", number, "name", number, "cluster", cluster,
                "prodinstcode", "P" + number);
    }

    /** 公共配置树根下的 domain.contextUrl 配置项 */
    public static DynamicObject domainConf() {
        // Saved with the fixed id, not a generated one, so lookups by DOMAIN_CONF_ID find this
        // row.
        return save("common_conf_entity", "id", DOMAIN_CONF_ID, "number", "domain.contextUrl", "parent", "root_id");
    }

    /** 公共配置树根下的 config 节点 */
    public static DynamicObject configRoot() {
        return save("common_conf_entity", "id", CONFIG_ROOT_ID, "number", "config", "parent", "root_id");
    }

    /** 集群的一行配置（随集群保存） */
    public static void conf(DynamicObject env, DynamicObject property, String value) {
        // Not saved here. The row is written only when the caller saves env afterwards, so call
        // this before that save.
        DynamicObject row = env.getDynamicObjectCollection("entryentity").addNew();
        row.set("confproperty", property);
        row.set("value", value);
    }

    /** 嵌入式 ZooKeeper，端口由系统分配：{@code @RegisterExtension static final TestData.Zk ZK = new TestData.Zk();} */
    public static final class Zk implements BeforeAllCallback, AfterAllCallback {

        private ServerCnxnFactory factory;

        @Override
        public void beforeAll(ExtensionContext context) throws Exception {
            // One temp directory serves as both the snapshot and the transaction-log directory.
            File dir = Files.createTempDirectory("hc-zk").toFile();
            // Port 0 lets the OS pick a free port, which port() reads back. 100 is the per-client
            // connection limit.
            factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            // 2000 is the server tick time in milliseconds.
            factory.startup(new ZooKeeperServer(dir, dir, 2000));
        }

        @Override
        public void afterAll(ExtensionContext context) {
            factory.shutdown();
        }

        public int port() {
            return factory.getLocalPort();
        }

        public CuratorFramework client() {
            // Each call asks ZooKeeperFactory for a client on this server's address; read() calls
            // it twice.
            return ZooKeeperFactory.getZKClient("127.0.0.1:" + port());
        }

        /** 节点内容，节点不存在时为 null */
        public String read(String path) throws Exception {
            // The exists check comes first so a missing node gives null instead of an exception.
            // Bytes are decoded with the platform default charset.
            return client().checkExists().forPath(path) == null ? null : new String(client().getData().forPath(path));
        }

        /** 启用的集群，配置中心为本 ZooKeeper（根路径 /n/） */
        public DynamicObject cluster(String n) {
            return zkCluster(n, port());
        }
    }

    /** Nacos 替身（用户 nacos，口令 na#cos），端口由系统分配：{@code @RegisterExtension static final TestData.Nacos NACOS = new TestData.Nacos();} */
    public static final class Nacos implements BeforeAllCallback, AfterAllCallback {

        public final NacosServer server = new NacosServer("nacos", "na#cos");
        private int port;

        @Override
        public void beforeAll(ExtensionContext context) throws Exception {
            // Gives each test class a fresh temp directory for the JM.SNAPSHOT.PATH property, set
            // before the server starts.
            System.setProperty("JM.SNAPSHOT.PATH", Files.createTempDirectory("hc-nacos").toString());
            // start() returns the bound port, which nacos() uses to build the URL.
            port = server.start();
        }

        @Override
        public void afterAll(ExtensionContext context) {
            server.stop();
        }

        /** 该口令的 Nacos 连接 */
        public DynamicObject nacos(String password) {
            // The user is always nacos; only the password varies. It is stored encoded with
            // Encrypters.
            return save("mc_nacos_entity", "url", "http://127.0.0.1:" + port + "/", "username", "nacos",
                    "password", Encrypters.encode(password));
        }

        /** 启用的集群，配置中心为本 Nacos（命名空间 n） */
        public DynamicObject cluster(String n) {
            // Uses the same password the NacosServer was created with, so the connection matches
            // the server's credentials.
            return save("mc_environment_entity", "number", n, "name", n, "enable", "1", "nacos", nacos("na#cos"));
        }
    }

    /** H2 TCP 服务（连接时按需建内存库），端口由系统分配：{@code @RegisterExtension static final TestData.H2 H2 = new TestData.H2();} */
    public static final class H2 implements BeforeAllCallback, AfterAllCallback {

        private Server server;

        @Override
        public void beforeAll(ExtensionContext context) throws Exception {
            // "-tcpPort 0" lets the OS choose the port, which port() returns. "-ifNotExists"
            // allows a database to be created on first connect.
            server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        }

        @Override
        public void afterAll(ExtensionContext context) {
            server.stop();
        }

        public int port() {
            return server.getPort();
        }
    }
}
