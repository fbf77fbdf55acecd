package kd.bos.mc.operation;

import java.io.File;
import java.io.IOException;

/**
 * 操作接口
 *
 */
public interface IServerOperation extends AutoCloseable {

    /**
     * 解压
     *
     * @param fileName 文件名
     * @param filePath 源地址
     * @param dstPath  目的地址
     */
    default String unzip(String fileName, String filePath, String dstPath) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * 复制
     *
     * @param fileName 文件名称
     * @param srcPath  源文件地址
     * @param dstPath  目的文件地址
     */
    default String copy(String fileName, String srcPath, String dstPath) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * 移动
     *
     * @param fileName 文件名
     * @param srcPath  源地址
     * @param dstPath  目的地址
     */
    default String mv(String fileName, String srcPath, String dstPath) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * 删除文件
     *
     * @param filePath 文件地址
     */
    default String delete(String filePath) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * 上传文件到服务器中
     *
     * @param file    文件
     * @param dstPath 目的地址
     */
    default String upload2Server(File file, String dstPath) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * 创建文件夹
     *
     * @param dstPath 目的地址
     */
    default void mkdir(String dstPath) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * 判断文件夹是否存在
     *
     * @param dstPath 目的地址
     * @return 是否存在
     */
    default boolean existsDirectory(String dstPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * 清除临时目录
     *
     * @param dstPath 目的地址
     */
    default void clearTempDir(String dstPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * 下载
     *
     * @param srcPath 源地址
     * @param dstPath 目的地址
     */
    default void download(String srcPath, String dstPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * md5校验
     *
     * @param filePaths 文件地址
     */
    default String md5sum(String filePaths) {
        throw new UnsupportedOperationException();
    }

}
