/*
 * Runs one resource scan for an environment while holding a distributed lock obtained for its
 * envId. scan takes the lock and builds a scanner from the factory. doScan then runs the scanner
 * steps in a fixed order and records the sync time and base URL in the config. close runs after
 * every doScan, even on failure, and errors are logged rather than thrown.
 */
package kd.bos.mc.sec.manager;

import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.ResourceCharacterScanner;
import kd.bos.mc.sec.ResourceCharacterScannerFactory;

import org.slf4j.Logger;

public class SimpleResourceScanner {
    private static final Logger logger = LoggerBuilder.getLogger(SimpleResourceScanner.class);

    private ResourceCharacterScanner scanner;

    private final long envId;
    private final SecResourceConfig config;

    SimpleResourceScanner(SecResourceConfig config) {
        this.envId = config.getEnvId();
        this.config = config;
    }

    public void scan() {
        try (DLock lock = ResourceScannerManager.getLock(envId)) {
            // When tryLock returns false, nothing is scanned and only a warning is logged.
            if (lock.tryLock()) {
                scanner = ResourceCharacterScannerFactory.get(envId);
                doScan();
            } else {
                logger.warn("try lock failure. envId:{}", envId);
            }
        }
    }

    private void doScan() {
        try {
            // set Env
            scanner.setEnv();
            scanner.scanAppStore();
            scanner.scanStaticResource();
            scanner.scanSetAppEnvFile();
            // 上传profile文件
            scanner.uploadProfile();

            // 更新最新同步时间
            config.updateLastUpdateTime();
            // Reached only if every scanner step above succeeded; any throw skips both config
            // updates.
            config.updateBaseUrl(scanner.getSecBaseUrl());

        } catch (Throwable throwable) {
            // Catching Throwable keeps errors away from scan's caller, and the lock is still
            // closed by try-with-resources.
            logger.error("resource scan error.", throwable);
        } finally {
            close();
        }
    }

    // clear resource
    private void close() {
        try {
            // A close failure is only logged, so it cannot replace an earlier scan error.
            scanner.close();
        } catch (Throwable throwable) {
            logger.error("close scanner error.", throwable);
        }
    }
}
