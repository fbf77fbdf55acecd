/*
 * Wraps a java.io.File built from a path and by default rejects any path that has a .. segment.
 */
package kd.bos.mc.mode;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;

/**
 * 本地文件路径包装：默认校验路径中不含上级目录（..），防止路径穿越
 */
public class MCFile {

    private final File file;

    public MCFile(String path) {
        this(path, true);
    }

    /**
     * @param path  文件路径
     * @param check 是否校验路径穿越
     */
    public MCFile(String path, boolean check) {
        // With check false, the path is used as given.
        if (check && isTraversal(path)) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("文件路径非法：%s", "MCFile_0", "bos-mc-core"), path));
        }
        this.file = new File(path);
    }

    private static boolean isTraversal(String path) {
        // Splits on both slash and backslash, so a/../b is rejected, while a..b or .hidden pass,
        // because only an exact .. segment counts.
        for (String name : path.split("[/\\\\]")) {
            if ("..".equals(name)) {
                return true;
            }
        }
        return false;
    }

    public File getFile() {
        return file;
    }
}
