package kd.bos.mc.marker;

import java.util.Set;

/**
 * 升级标记锁
 *
 *
 */
public interface UpgradeMarker {
    /**
     * 获取锁
     *
     * @return 操作是否成功 true成功
     */
    boolean acquire(String uniqueId) throws Exception;

    /**
     * 检查当前环境是否持有锁
     *
     * @return 是否持有锁
     */
    boolean holdsLock(String uniqueId);

    /**
     * 释放一把锁，释放所有锁后锁自动清除
     */
    void release(String uniqueId);

    /**
     * 清除锁，不管当前有几把锁都清除
     */
    void forceRelease();

    /**
     * 获取持有当前锁实例
     *
     * @return 持有当前锁实例ID
     */
    Set<String> getUniqueIds();
}
