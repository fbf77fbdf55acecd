/*
 * Runs forever on the daemon thread started by ResourceScannerManager: every five minutes it loads
 * the environment ids that have an enable row, re-reads each one's config, and scans those that
 * are enabled and expired with a SimpleResourceScanner. A RuntimeException from one environment is
 * logged so the remaining environments are still processed.
 */
package kd.bos.mc.sec.manager;

import java.util.List;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * @see ResourceScannerManager#wrapThread()
 */
public class ResourceScanRunner implements Runnable {
    private static final Logger logger = LoggerBuilder.getLogger(ResourceScanRunner.class);

    /**
     * 5min
     */
    private static final long LOOP_INTERVAL = 5 * 60 * 1000;

    @Override
    public void run() {
        // 无限循环
        while (true) {
            // Ids come from every environment with an enable row, whatever its value, hence the
            // re-check below.
            List<Long> envIds = SecResourceConfig.listEnableSynchronizeEnvIds();
            if (null != envIds && !envIds.isEmpty()) {
                for (Long envId : envIds) {
                    try {
                        SecResourceConfig config = new SecResourceConfig(envId);
                        if (!config.isEnableSynchronize()) {
                            continue;
                        }

                        if (config.isExpired()) {
                            SimpleResourceScanner scanner = new SimpleResourceScanner(config);
                            scanner.scan();
                        }
                    } catch (RuntimeException e) {
                        logger.error("resource scan failed, envId: " + envId, e);
                    }
                }
            }

            try {
                // An interrupt is logged and the loop goes on, so it does not end the thread.
                Thread.sleep(LOOP_INTERVAL);
            } catch (InterruptedException e) {
                logger.error("thread is interrupted.", e);
            }
        }
    }
}
