/*
 * Creates named thread pools for gray release, stopping gray runs and rebuild work, and runs
 * one-off tasks that carry the caller's request context, all through ThreadPools. Pool names embed
 * the environment id and app group or the update id so their threads can be told apart. The invoke
 * pools also append the current time in milliseconds, so repeated calls get distinct names.
 */
package kd.bos.mc.utils;

import java.util.concurrent.ExecutorService;

import kd.bos.mc.sec.UpgradeResourceScanRunner;
import kd.bos.threads.ThreadPools;

/**
 * 创建各种任务执行器
 */
public class ExecutorFactory {

    /**
     * 灰度执行器
     */
    public static ExecutorService getReleaseGrayExecutor(long envId, String appGroup) {
        // No time suffix, so every call for the same environment and app group uses the same pool
        // name.
        return ThreadPools.newExecutorService("releaseGrayExecutor-" + envId + "-" + appGroup, 1);
    }

    /**
     * 灰度发布执行器
     */
    public static ExecutorService getReleaseGrayInvokeExecutor(long envId, String appGroup) {
        // For example, env 3 and group "a" at time T give "releaseGrayInvokerExecutor-3-a-T".
        String poolName = "releaseGrayInvokerExecutor-" + envId + "-" + appGroup + "-" + System.currentTimeMillis();
        return ThreadPools.newCachedExecutorService(poolName, 1, 5);
    }

    /**
     * 停止灰度运行执行器
     */
    public static ExecutorService getStopGrayInvokeExecutor(long envId, String appGroup) {
        String poolName = "stopGrayInvokerExecutor-" + envId + "-" + appGroup + "-" + System.currentTimeMillis();
        return ThreadPools.newCachedExecutorService(poolName, 1, 5);
    }

    /**
     * 重建后的并行执行器
     */
    public static ExecutorService getRebuildExecutor(long updateId, int parallelSize) {
        // The caller's parallelSize takes the place held by the fixed 5 in the gray invoke pools.
        return ThreadPools.newCachedExecutorService(
                "afterDCParallelPool-" + updateId
                , 1
                , parallelSize
        );
    }


    /**
     * 重建操作线程池
     *
     * @return ExecutorService
     */
    @Deprecated
    public static ExecutorService rebuildExecutor(long updateId, int queueSize) {
        return ThreadPools.newCachedExecutorService("rebuildPools-" + updateId, 1, queueSize);
    }

    public static void executeGrayOperation(String name, Runnable worker) {
        // 通过一次性执行器执行，并携带请求上下文
        ThreadPools.executeOnceIncludeRequestContext(name, worker);
    }

    /**
     * 开发资源同步
     * @param envId  环境id
     * @param runner 执行方法
     */
    public static void executeDevelopResourceSynchronize(long envId, UpgradeResourceScanRunner runner) {
        // Named by environment id, so synchronize runs for different environments can be told
        // apart.
        ThreadPools.executeOnceIncludeRequestContext("develop-resource-synchronize-" + envId, runner);
    }
}
