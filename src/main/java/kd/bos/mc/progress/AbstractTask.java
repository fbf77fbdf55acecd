/*
 * Base Runnable for background tasks that report through a page-scoped PageCache. run is empty
 * here. updateProgress stores "100" as the progress, and setReturnData stores the result map as a
 * JSON string.
 */
package kd.bos.mc.progress;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mvc.cache.PageCache;

/**
 * 后台任务，执行完成后，记录任务结果到缓存
 */
public class AbstractTask implements Runnable {

    protected PageCache cache;

    public AbstractTask(String pageId) {
        this.cache = new PageCache(pageId);
    }

    @Override
    public void run() {

    }

    /**
     * 执行完成，更新进度信息到缓存，100%
     */
    protected void updateProgress() {
        TaskCache.setProgress(cache, "100");
    }

    protected void setReturnData(Map<String, Object> result) {
        TaskCache.setReturnData(this.cache, JSON.toJSONString(result));
    }
}
