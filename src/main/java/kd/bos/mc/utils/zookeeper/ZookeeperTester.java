/*
 * Checks whether a ZooKeeper service at a given address can be reached and written to. A
 * constructor fixes the URL, root path and Curator client; test() then runs ZookeeperTestRunner
 * once on a pool thread and waits on a latch for at most ten seconds. The runner takes a
 * distributed lock on the same URL, creates an ephemeral probe node under the root path and
 * deletes it again. Its outcome reaches test() through a shared AtomicBoolean.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.ComponentTester;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;

public class ZookeeperTester implements ComponentTester {

    private static final Logger logger = LoggerBuilder.getLogger(ZookeeperTester.class);

    private final String url;

    private final String rootPath;

    private final CuratorFramework zkClient;

    /**
     * Root path and client are both derived from the full URL.
     */
    public ZookeeperTester(String url) {
        this.url = url;
        //当前根路径信息
        this.rootPath = ZooKeeperFactory.parseRootPath(url);
        //获取当前zookeeper客户端，如果zookeeper链接有问题，这里就无法执行
        this.zkClient = ZooKeeperFactory.getZKClient(url);
    }

    /**
     * Inputs are normalised before the URL is built: addrs "h:2181/" becomes "h:2181" and rootPath
     * "kd" becomes "kd/"; a null rootPath becomes "/" because defaultString maps null to an empty
     * string.
     */
    public ZookeeperTester(String addrs, String rootPath, String userName, String psd) {
        //去掉末尾多余的/
        if (addrs.endsWith("/")) {
            addrs = addrs.substring(0, addrs.length() - 1);
        }
        if (!StringUtils.endsWith(rootPath, "/")) {
            rootPath = StringUtils.defaultString(rootPath) + "/";
        }
        this.url = toUrl(addrs, rootPath, userName, psd);
        //当前根路径信息
        this.rootPath = rootPath;
        //获取当前zookeeper客户端，如果zookeeper链接有问题，这里就无法执行
        this.zkClient = ZooKeeperFactory.getZKClient(url);
    }

    @Override
    public boolean test() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean isConnect = new AtomicBoolean(false);
        ThreadPools.executeOnce("zkConnectTest", new ZookeeperTestRunner(isConnect, latch));
        try {
            // Returns when the runner counts down or after TIMEOUT milliseconds, whichever comes
            // first; after a timeout the flag is read as it stands at that moment.
            latch.await(ZookeeperTestRunner.TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("zookeeper wait timeout {}", e.getMessage());
        }
        return isConnect.get();
    }


    private String toUrl(String addrs, String rootPath, String userName, String pass) {
        // Credentials are appended only when both userName and pass are non-empty, with pass
        // decoded first; for example addrs "h:2181", rootPath "/kd/" and user "u" give
        // "h:2181/kd/?user=u&password=" followed by the decoded password.
        return StringUtils.isAnyEmpty(userName, pass) ? addrs + rootPath : addrs + rootPath + "?user=" + userName + "&password=" + Encrypters.decode(pass);
    }

    private class ZookeeperTestRunner implements Runnable {

        /**
         * Serves both as the latch wait in test() and as the tryLock argument in doTest.
         */
        private static final long TIMEOUT = 10000L;

        private final CountDownLatch latch;

        private final AtomicBoolean isConnect;

        private ZookeeperTestRunner(AtomicBoolean isConnect, CountDownLatch latch) {
            this.latch = latch;
            this.isConnect = isConnect;
        }

        @Override
        public void run() {
            // The flag becomes true only if doTest finishes without throwing.
            try {
                this.doTest();
                isConnect.set(true);
            } catch (Exception e) {
                logger.error("doTest error ", e);
                isConnect.set(false);
            }
            // Counted down on both branches, so test() stops waiting as soon as the attempt ends.
            latch.countDown();
        }


        public void doTest() throws Exception {
            // try-with-resources closes the lock on every exit path; if tryLock does not succeed,
            // the probe is skipped and doTest returns normally.
            try (DLock lock = DLock.create(ZookeeperTester.this.url).fastMode()) {
                if (lock.tryLock(TIMEOUT)) {
                    String tmpPath = ZookeeperTester.this.rootPath + "zkConnectTest";
                    // The probe node is created only if absent and then deleted either way, so a
                    // successful run leaves no node behind; being ephemeral, it would also vanish
                    // when the session ends.
                    Stat stat = zkClient.checkExists().forPath(tmpPath);
                    if (stat == null) {
                        //临时唯一路径
                        zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(tmpPath);
                    }
                    //直接删除
                    zkClient.delete().forPath(tmpPath);
                }
            }
        }
    }
}
