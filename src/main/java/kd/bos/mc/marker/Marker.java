package kd.bos.mc.marker;

/**
 * 标记锁
 * 每个环境第一次调用acquire获取到锁后必须调用release释放锁
 *
 */
public interface Marker {
    /**
     * 获取锁,每次调用成功加一锁（可被其它客户端或线程持有多把锁）
     *
     * @return 操作是否成功 true成功
     * @throws Exception 异常
     */
    boolean acquire() throws Exception;

    /**
     * 检查当前环境是否持有锁
     *
     * @return 是否持有锁
     */
    boolean holdsLock();

    /**
     * 释放一把锁，释放所有锁后锁自动清除
     */
    void release();

    /**
     * 清除锁，不管当前有几把锁都清除
     */
    void forceRelease();
}
