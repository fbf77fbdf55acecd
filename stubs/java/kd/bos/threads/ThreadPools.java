/*
 * Stand-in for the host's kd.bos.threads.ThreadPools: named thread pools on java.util.concurrent and
 * one-off threads, the latter optionally carrying the caller's request context.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContextCreator;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {

    private ThreadPools() {
    }

    /** A pool of a fixed number of threads. */
    public static ExecutorService newExecutorService(String name, int size) {
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), factory(name));
    }

    /** A pool that grows from coreSize up to maxSize threads; idle extra threads end after a minute. */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory(name));
        pool.allowCoreThreadTimeOut(coreSize < maxSize);
        return pool;
    }

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, new RequestContextRunnable(task, RequestContextCreator.createForThreadPool()));
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
