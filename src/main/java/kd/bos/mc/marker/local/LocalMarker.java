/*
 * Keeps an in-process counter lock. acquire increments the count while it is not negative, and
 * release decrements it. When the count reaches zero it is set to -1 and the marker's key is
 * dropped from LocalMarkerManager, so Markers builds a new one next time.
 */
package kd.bos.mc.marker.local;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mc.marker.Marker;

/**
 * 本地局部的指标，一般用于单机轻量化场景下
 */
public abstract class LocalMarker implements Marker {

    private final AtomicInteger count = new AtomicInteger();

    protected final String envNum;

    public abstract String getKey();

    protected LocalMarker(String envNum) {
        this.envNum = envNum;
    }

    @Override
    public boolean acquire() throws Exception {
        synchronized (this) {
            // A count of -1 marks a finished marker. For example, after a release takes 1 to 0 and
            // stores -1, acquire returns false.
            if (count.get() >= 0) {
                return count.incrementAndGet() != 0;
            }
            return false;
        }
    }

    @Override
    public boolean holdsLock() {
        return count.get() > 0;
    }

    @Override
    public void release() {
        synchronized (this) {
            if (holdsLock()) {
                if (count.decrementAndGet() == 0) {
                    count.set(-1);
                    LocalMarkerManager.del(getKey());
                }
            }
        }
    }

    @Override
    public void forceRelease() {
        synchronized (this) {
            count.getAndSet(-1);
            LocalMarkerManager.del(getKey());
        }
    }
}
