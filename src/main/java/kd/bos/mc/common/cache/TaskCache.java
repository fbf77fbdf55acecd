/*
 * Writes a background task's progress text and result text into a page cache under two fixed
 * public keys, which readers use to fetch them.
 */
package kd.bos.mc.common.cache;

import kd.bos.mvc.cache.PageCache;

/**
 * 后台任务的进度与结果，记录在页面缓存中
 */
public class TaskCache {

    public static final String KEY_PROGRESS = "taskprogress";

    public static final String KEY_RETURN_DATA = "taskreturndata";

    private TaskCache() {
    }

    public static void setProgress(PageCache cache, String progress) {
        cache.put(KEY_PROGRESS, progress);
    }

    public static void setReturnData(PageCache cache, String data) {
        cache.put(KEY_RETURN_DATA, data);
    }
}
