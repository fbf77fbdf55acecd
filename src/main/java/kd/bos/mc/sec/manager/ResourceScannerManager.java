/*
 * Starts the scan thread once, in the static initializer, when the class is first initialized;
 * start() has no body and only triggers that. The thread runs ResourceScanRunner with a request
 * context and lifecycle wrapper, and as a daemon it does not keep the JVM alive.
 */
package kd.bos.mc.sec.manager;

import kd.bos.context.RequestContextCreator;
import kd.bos.dlock.DLock;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

public class ResourceScannerManager {

    private static final String LOCK_PREFIX = "resource-scanner-";
    public static final long TRY_LOCK_TIMEOUT = 5 * 60 * 1000;

    static {
        wrapThread().start();
    }

    public static void start() {
    }

    public static DLock getLock(long envId) {
        // One distributed lock per environment, e.g. envId 42 gives "resource-scanner-42".
        return DLock.create(LOCK_PREFIX + envId).fastMode();
    }

    private static Thread wrapThread() {
        Runnable runnable = new RequestContextRunnable(new ResourceScanRunner(), RequestContextCreator.createForThreadPool());
        runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
        Thread thread = new Thread(runnable, "mc_resource_scan_daemon");
        thread.setDaemon(true);
        return thread;
    }
}
