/*
 * Counts login attempts for one machine account and records a wait deadline, both in a distributed
 * cache. Keys combine ip, port and username. tryLock raises the counter, markAwaitTime stores an
 * absolute deadline, the getRemaining methods read both back, and releaseLock deletes both keys.
 * Each write gives its entry a 1800-second lifetime, so stale counters and deadlines also expire
 * on their own.
 */
package kd.bos.mc.main;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 机器用户登录安全锁
 **/
public class MachineLock {
    /**
     * One cache region shared by all instances of the class.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory
        .getCommonCacheFactory().getDistributeSessionlessCache("mc_machine_lock");

    private static final int MAX_ATTEMPTS_COUNT = 5;

    private static final int DEFAULT_AWAIT_TIME = 1800;

    /**
     * Both keys embed ip, port and username, so the same user on another host or port has its own
     * counter and deadline.
     */
    private static final String FORMAT_ATTEMPTS_COUNTER = "machine:login:attempts:<%s:%d>:<%s>";
    private static final String FORMAT_AWAIT_TIME = "machine:login:await:<%s:%d>:<%s>";

    /** 用户名 */
    private final String username;
    /** ip */
    private final String ip;
    /** 端口 */
    private final int port;

    public MachineLock(final String username, final String ip, final int port) {
        this.username = username;
        this.ip = ip;
        this.port = port;
    }

    public String getAttemptsCounterKey() {
        return String.format(FORMAT_ATTEMPTS_COUNTER, ip, port, username);
    }

    public String getAwaitTimeKey() {
        return String.format(FORMAT_AWAIT_TIME, ip, port, username);
    }

    /**
     * 尝试加锁
     * 
     * @return true: 加锁成功；false: 加锁失败
     */
    public boolean tryLock() {
        synchronized (MachineLock.class) {
            int count = getAttemptsCount();

            // Once the stored count is already past the limit, nothing is written, so the entry
            // keeps its existing expiry.
            if (count > MAX_ATTEMPTS_COUNT) {
                return false;
            }

            count++;
            // Each accepted attempt rewrites the value and restarts its 1800-second lifetime.
            CACHE.put(getAttemptsCounterKey(), String.valueOf(count), getDefaultAwaitTime());

            // Trace: calls that store counts 1 to 5 return true, the sixth call stores 6 and
            // returns false, and later calls stop at the check above.
            return count <= MAX_ATTEMPTS_COUNT;
        }
    }

    /**
     * 获取尝试次数
     *
     * @return
     */
    public int getAttemptsCount() {
        final String counter = CACHE.get(getAttemptsCounterKey());
        if (StringUtils.isBlank(counter)) {
            return 0;
        }

        return Integer.parseInt(counter);
    }

    /**
     * 获取剩余尝试次数
     *
     * @return
     */
    public int getRemainingAttemptsCount() {
        int count = MAX_ATTEMPTS_COUNT - getAttemptsCount();
        // Clamped at 0 because the stored count can reach 6 after a rejected attempt.
        return Math.max(count, 0);
    }

    /**
     * 标记等待时间
     */
    public void markAwaitTime() {
        // Stores an absolute deadline in epoch milliseconds, 30 minutes ahead, rather than a
        // duration.
        final long curr = System.currentTimeMillis() + getDefaultAwaitMillSecond();
        CACHE.put(getAwaitTimeKey(), String.valueOf(curr), getDefaultAwaitTime());
    }

    /**
     * 获取等待时间剩余毫秒数
     * 
     * @return
     */
    public long getRemainingAwaitTime() {
        final String time = CACHE.get(getAwaitTimeKey());
        if (StringUtils.isBlank(time)) {
            return 0;
        }

        // Difference between the stored deadline and now; a missing or blank entry yields 0.
        return Long.parseLong(time) - System.currentTimeMillis();
    }

    /**
     * 获取等待时间剩余分钟数
     * 
     * @return
     */
    public long getRemainingAwaitMinute() {
        // Rounds up so a partial minute counts as a whole one: 61,000 ms gives ceil(1.017) = 2.
        final double time = Math.ceil(getRemainingAwaitTime() / (1.0 * 60 * 1000));
        return (long)time;
    }

    /**
     * 释放锁，清空标记
     */
    public void releaseLock() {
        CACHE.remove(getAttemptsCounterKey());
        CACHE.remove(getAwaitTimeKey());
    }

    /**
     * 获取默认等待时间（单位：秒）
     * 
     * @return
     */
    public int getDefaultAwaitTime() {
        return DEFAULT_AWAIT_TIME;
    }

    /**
     * 获取默认等待时间（单位：分钟）
     *
     * @return
     */
    public int getDefaultAwaitMinute() {
        return DEFAULT_AWAIT_TIME / 60;
    }

    /**
     * 获取默认等待时间（单位：毫秒）
     *
     * @return
     */
    private long getDefaultAwaitMillSecond() {
        return DEFAULT_AWAIT_TIME * 1000L;
    }
}
