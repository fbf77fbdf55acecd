/*
 * Stand-in for the host platform's boot of the MC application: sets up the stand-in platform
 * (settings from system properties, an embedded ZooKeeper unless configUrl names one, the host's
 * own system-parameter group), calls new MCAppStarter().start(), prints what it started and stays up.
 */
package kd.bos.launcher;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.core.starter.MCAppStarter;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class McLauncher {

    private static ServerCnxnFactory zkFactory;

    public static void main(String[] args) throws Exception {
        start();
        SelfDeploySender sender = new SelfDeploySender();
        String propPath = sender.getCommonPropPath();
        System.out.println("MC started; config centre " + System.getProperty("configUrl") + ", properties under " + propPath);
        for (String key : new String[]{"tempfile.cachetype", "diskcache.path", "workflow.businessevent.start",
                "bos.lifecycle.servicelist", "Schedule.Store.Type"}) {
            System.out.println("  " + key + " = " + sender.getData(propPath + key));
        }
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_customparam",
                new QFilter[]{new QFilter("key", "=", "enableF7Scheme")});
        System.out.println("bos_customparam enableF7Scheme = " + (param == null ? null : param.getString("value")));
        Thread.currentThread().join();
    }

    /** The host's part of the start, then MCAppStarter; returns the config centre URL. */
    public static synchronized String start() throws Exception {
        if (System.getProperty("clusterName") == null) {
            System.setProperty("clusterName", "mc");
        }
        if (System.getProperty("configUrl") == null) {
            System.setProperty("configUrl", "127.0.0.1:" + startZooKeeper() + "/kingdee");
        }
        seedHostData();
        new MCAppStarter().start();
        return System.getProperty("configUrl");
    }

    private static int startZooKeeper() throws Exception {
        if (zkFactory == null) {
            File dir = Files.createTempDirectory("mc-zk").toFile();
            dir.deleteOnExit();
            ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
            zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            zkFactory.startup(server);
        }
        return zkFactory.getLocalPort();
    }

    /** The host platform's own system-parameter group that custom parameters belong to. */
    private static void seedHostData() {
        QFilter filter = new QFilter("number", "=", "kd_svc_customerparam");
        if (BusinessDataServiceHelper.loadSingle("bos_sysparam_group", filter.toArray()) == null) {
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bos_sysparam_group");
            group.set("number", "kd_svc_customerparam");
            group.set("name", "customer parameters");
            SaveServiceHelper.save(new DynamicObject[]{group});
        }
    }
}
