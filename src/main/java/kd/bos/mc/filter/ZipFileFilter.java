package kd.bos.mc.filter;

import org.apache.tools.zip.ZipEntry;

/**
 * <h1>压缩文件过滤器</h1>
 */
public interface ZipFileFilter {

    /**
     * 判断文件是否应被过滤
     *
     * @param entry 文件
     * @return 需过滤为 true，反之为false
     */
    boolean doFilter(ZipEntry entry);

}
