/*
 * Stand-in for the host's kd.bos.cache.CacheConfigInfo: settings of a local memory cache
 * (most items kept, item lifetime in seconds).
 */
package kd.bos.cache;

public class CacheConfigInfo {

    private int maxItemSize = 1000;
    private int timeout = 3600;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
