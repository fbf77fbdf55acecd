/*
 * Static helpers for local file work: streaming an input stream into a file, emptying and removing
 * a directory tree, copying from a local path or an http(s) URL, listing a directory as absolute
 * paths, creating a directory, splitting a name at its last dot, and writing bytes to a file.
 * delFolder and delAllFile call each other: delAllFile empties a directory, and delFolder empties
 * it and then removes it. Most methods log failures instead of throwing; copy and delAllFile
 * throw.
 */
package kd.bos.mc.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class FileUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(FileUtils.class);

    /**
     * 通过文件流转文件
     *
     * @param inputStream
     * @param tempFile
     */
    public static void saveFileByInputStream(InputStream inputStream, File tempFile) {
        // With either argument null the method returns at once and no file is created.
        if (tempFile == null || inputStream == null) {
            return;
        }
        // The counter tracks read calls, not bytes, so with the 2 KiB buffer a flush happens every
        // 5120 reads, at most about 10 MiB written between flushes.
        int flushStep = 5 * 1024;
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[2 * 1024];
            int len;
            int step = 0;
            while (((len = inputStream.read(buffer)) != -1)) {
                step++;
                fos.write(buffer, 0, len);
                if (step == flushStep) {
                    fos.flush();
                    step = 0;
                }
            }
            // Pushes out whatever was written since the last periodic flush.
            fos.flush();
        } catch (IOException e) {
            // Read or write failures are only logged, so the caller cannot tell success from
            // failure and a partly written file may remain.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            try {
                // The caller's stream is closed here on both the success and failure paths, so it
                // must not be reused after this call.
                inputStream.close();
            } catch (IOException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * 删除文件夹
     *
     * @param folderPath 文件夹完整绝对路径
     */
    public static void delFolder(String folderPath) {
        try {
            // The contents go first because File.delete fails on a directory that is not empty.
            delAllFile(folderPath); //删除完里面所有内容
            File myFilePath = new MCFile(folderPath).getFile();
            // A failed delete is logged, not thrown; exceptions from delAllFile are also caught
            // and logged below.
            if (!myFilePath.delete()) {
                LOGGER.error(String.format(ResManager.loadKDString("文件%s删除失败", "FileUtils_0", "bos-mc-core"), folderPath));
            } //删除空文件夹
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public static void delAllFile(String path) throws Exception {
        File file = new MCFile(path, false).getFile();
        boolean isExists = file.exists();
        boolean isDir = file.isDirectory();
        // A missing path or a regular file is left untouched.
        if (!(isExists && isDir)) {
            return;
        }
        File[] files = file.listFiles();
        // listFiles returns null when the directory cannot be read.
        if (Objects.isNull(files)) {
            return;
        }
        for (File subFile : files) {
            // The first regular file that cannot be deleted aborts the walk with an exception, and
            // later entries stay in place.
            if (subFile.isFile() && !subFile.delete()) {
                String msg = String.format(ResManager.loadKDString("删除临时文件失败：%s", "FileUtils_1", "bos-mc-core"), subFile.getPath());
                throw new Exception(msg);
            } else if (subFile.isDirectory()) {
                // 删除当前文件夹中的所有文件
                delAllFile(path + File.separator + subFile.getName());
                // Each subdirectory is emptied recursively and then removed by delFolder, which
                // logs rather than rethrows its own failures.
                delFolder(path + File.separator + subFile.getName()); // 删除文件夹
            }
        }
    }

    /**
     * 拷贝文件
     *
     * @param src 源文件
     * @param des 目标文件
     */
    public static void copy(String src, String des) throws IOException {
        // Empty paths are rejected as FileNotFoundException before anything is logged or copied.
        if (StringUtils.isEmpty(src)) {
            throw new FileNotFoundException(ResManager.loadKDString("源文件路径为空", "FileUtils_2", "bos-mc-core"));
        }
        if (StringUtils.isEmpty(des)) {
            throw new FileNotFoundException(ResManager.loadKDString("目标文件路径为空", "FileUtils_3", "bos-mc-core"));
        }
        LOGGER.info(String.format(ResManager.loadKDString("源路径：%1$s，目标路径：%2$s，正在复制......", "FileUtils_4", "bos-mc-core"), src, des));
        // 若为url则通过流直接拷贝到目标文件
        if (!src.startsWith("http")) {
            org.apache.commons.io.FileUtils.copyFile(new MCFile(src).getFile(),
                    new MCFile(des).getFile());
            return;
        }
        // Both streams are closed by try-with-resources, and any IOException reaches the caller.
        try (InputStream is = new URL(src).openStream();
             FileOutputStream fos = new FileOutputStream(new MCFile(des).getFile())) {
            IOUtils.copy(is, fos);
        }
    }

    /**
     * 获取文件夹下所有文件
     *
     * @param dir 文件夹
     * @return 文件列表
     */
    public static String[] listFile(File dir) {
        // Entries are joined with "/" whatever the platform, e.g. dir /tmp/x holding a.txt gives
        // "/tmp/x/a.txt". Returns null when dir is not a readable directory.
        String absolutPath = dir.getAbsolutePath();
        String[] files;
        String[] paths = dir.list();
        if (Objects.isNull(paths)) {
            return null;
        }
        files = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = absolutPath + "/" + paths[i];
        }
        return files;
    }

    public static void createDir(String des) {
        // The directory comes from CommonUtils.getDirPath(des) and is created with any missing
        // ancestors; a false result from mkdirs is only logged.
        File dir = new MCFile(CommonUtils.getDirPath(des)).getFile();
        if (!dir.exists()) { //若目录不存在，则创建目录
            if (!dir.mkdirs()) {
                LOGGER.error(String.format("Make dir return false, path:%s", dir.getPath()));
            }
        }
    }


    /**
     * 获取文件扩展名
     *
     * @return extensionName
     */
    public static String getExtensionName(String filename) {
        // Takes the text after the last dot: "a.tar.gz" gives "gz". A name with no dot or ending
        // in a dot, such as "readme" or "name.", is returned whole, as are null and "".
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * 获取不带扩展名的文件名
     *
     * @return fileNameNoEx
     */
    public static String getFileNameNoEx(String filename) {
        // Cuts at the last dot: "a.tar.gz" gives "a.tar", "name." gives "name", and ".bashrc"
        // gives "". A name without a dot is returned unchanged.
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * 将二进制数据转换成文件
     *
     * @param buf      二进制数组
     * @param filePath 文件存放路径
     * @param fileName 文件名称
     * @return
     */
    public static File byte2File(byte[] buf, String filePath, String fileName) {
        // The target is filePath plus the platform separator plus fileName; the directory is
        // created first if missing.
        File file = new File(filePath + File.separator + fileName);
        File dir = new File(filePath);
        if (!dir.exists() && !dir.isDirectory()) {//判断文件目录是否存在
            dir.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            bos.write(buf);
        } catch (Exception e) {
            // Write errors are only logged and the File is returned anyway, so it may be missing
            // or incomplete.
            LOGGER.error(String.format("byte conversion File abnormality:%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        return file;
    }
}
