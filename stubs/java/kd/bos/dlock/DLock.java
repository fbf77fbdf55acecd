/*
 * Stand-in for the host's kd.bos.dlock.DLock (a distributed lock): a JVM-wide lock per name, reentrant
 * for the holding thread; close() releases whatever this handle still holds.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Fast mode of the distributed lock; the same lock here. */
    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    public boolean tryLock(long timeoutMillis) {
        try {
            if (lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
                holds++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            lock.unlock();
            holds--;
        }
    }

    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
