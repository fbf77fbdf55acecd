package kd.bos.mc.deploy;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/** 配置中心相关测试的数据与嵌入式 ZooKeeper */
public final class DeployFixture {

    private DeployFixture() {
    }

    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** 嵌入式 ZooKeeper，端口由系统分配 */
    public static ServerCnxnFactory startZk() throws Exception {
        File dir = Files.createTempDirectory("hc-zk").toFile();
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        return factory;
    }

    /** 启用的集群，配置中心为 ZooKeeper（根路径 /n/） */
    public static DynamicObject zkCluster(String n, int zkPort) {
        DynamicObject zk = save("mc_zookeeper_entity", "url", "127.0.0.1:" + zkPort, "rootpath", "/" + n + "/");
        return save("mc_environment_entity", "number", n, "name", n, "enable", "1", "zookeeper", zk);
    }

    public static DynamicObject tenant(String number, DynamicObject cluster) {
        return save("mc_tenants", "billno", number, "number", number, "name", number, "cluster", cluster,
                "prodinstcode", "P" + number);
    }
}
