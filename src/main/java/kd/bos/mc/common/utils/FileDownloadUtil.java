/*
 * Saves a stream into the shared temporary file cache under the given file name and returns the
 * download URL the cache hands back; each saved file expires after 7200 seconds.
 */
package kd.bos.mc.common.utils;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/**
 * 文件下载：内容存入临时文件缓存，返回下载地址
 */
public class FileDownloadUtil {

    /**
     * 临时文件有效期（秒）
     */
    private static final int TIMEOUT_SECONDS = 2 * 60 * 60;

    private FileDownloadUtil() {
    }

    public static String upload(InputStream is, String filename) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(filename, is, TIMEOUT_SECONDS);
    }
}
