/*
 * Stand-in for the host's kd.bos.mvc.cache.PageCache: the values a form page keeps between requests,
 * held here in the distributed-cache stand-in as one hash per page id (a background task writes, the page reads).
 */
package kd.bos.mvc.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("pagecache");

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public void put(String key, String value) {
        CACHE.put(pageId, key, value, 3600);
    }

    public String get(String key) {
        return CACHE.get(pageId, key);
    }
}
