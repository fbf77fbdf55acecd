/*
 * Stand-in for the host's kd.bos.thread.ThreadLifeCycleManager: wraps a task so that its failure is
 * logged instead of lost (the host's thread bookkeeping has nothing else to do here).
 */
package kd.bos.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadLifeCycleManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadLifeCycleManager.class);

    private ThreadLifeCycleManager() {
    }

    public static Runnable wrapRunnable(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOGGER.error("thread {} failed", Thread.currentThread().getName(), e);
                throw e;
            }
        };
    }
}
