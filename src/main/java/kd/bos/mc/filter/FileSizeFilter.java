/*
 * A ZipFileFilter that stops a zip entry whose declared size exceeds 0xffffffff bytes by throwing.
 * Otherwise it lets the chain continue.
 */
package kd.bos.mc.filter;

import kd.bos.dataentity.resource.ResManager;

import org.apache.tools.zip.ZipEntry;

/**
 * <h1>文件大小校验</h1>
 */
public class FileSizeFilter implements ZipFileFilter {

    /**
     * 全0xff标识单个文件大小超过4G
     */
    private static final long MAX_SUPPORT_SIZE = 0xffffffffL;

    @Override
    public boolean doFilter(ZipEntry entry) {
        // getSize gives -1 when the size is unknown; that is below the limit, so such entries
        // pass.
        long size = entry.getSize();
        if (size > MAX_SUPPORT_SIZE) {
            throw new ValidateException(ResManager.loadKDString("压缩文件大小不合法", "FileSizeFilter_0", "bos-mc-core", new Object[0]));
        }
        // False means not rejected, so the chain moves on to the next filter.
        return false;
    }

}
