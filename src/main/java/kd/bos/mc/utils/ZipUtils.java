/*
 * Extracts zip archives into a directory and builds zip archives from files or folder trees with
 * the Apache Ant zip classes. Extraction passes each entry through a NameFilter and FileSizeFilter
 * chain before writing it, so a rejected entry aborts with a ValidateException and leaves the
 * entries already written on disk. Archive creation walks the source recursively and writes each
 * file as its own entry through compressFile. Afterwards the source can be deleted through
 * deleteSrcFile.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.filter.FileSizeFilter;
import kd.bos.mc.filter.NameFilter;
import kd.bos.mc.filter.ValidateException;
import kd.bos.mc.filter.ZipFileFilterChain;
import kd.bos.mc.mode.MCFile;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private ZipUtils() {
        throw new UnsupportedOperationException("utility class");
    }

    /**
     * 解压文件
     *
     * @param file            解压的文件
     * @param unzipFilePath   解压后的文件地址
     * @param includeZipFileName 是否包含压缩文件名
     * @throws IOException IO操作异常
     */
    public static void unzip(File file, String unzipFilePath, boolean includeZipFileName) throws IOException {
        // A null file or an empty target path is rejected before any directory is created.
        if (file == null || StringUtils.isEmpty(unzipFilePath)) {
            throw new IllegalArgumentException(ResManager.loadKDString("不正确的压缩路径参数", "ZipUtils_0", "bos-mc-core", new Object[0]));
        }

        if (includeZipFileName) {
            String fileName = file.getName();
            // Only the last extension is cut, so archive.tar.zip extracts into
            // unzipFilePath/archive.tar, and a name with no dot is used whole.
            if (StringUtils.isNotEmpty(fileName) && fileName.lastIndexOf('.') >= 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
            unzipFilePath = unzipFilePath + File.separator + fileName;
        }

        File unzipFileDir = new MCFile(unzipFilePath).getFile();
        if (!unzipFileDir.exists() || !unzipFileDir.isDirectory()) {
            unzipFileDir.mkdirs();
        }

        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<ZipEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Validation runs before anything for the entry is written.
                checkEntry(entry);
                if (entry.isDirectory()) {
                    // Directory entries only create folders, which keeps empty directories from
                    // the archive.
                    File directory = new MCFile(unzipFilePath + "/" + entry.getName(), false).getFile();
                    directory.mkdirs();
                    continue;
                }
                File unzipPath = new MCFile(unzipFilePath + "/" + entry.getName()).getFile();
                // Parents are created here because an archive may list a file before its directory
                // entry, or without one.
                if (!unzipPath.getParentFile().exists()) {
                    unzipPath.getParentFile().mkdirs();
                }
                // Both streams are closed for each entry, and an existing file at the target path
                // is truncated and overwritten.
                try (InputStream is = zipFile.getInputStream(entry);
                     OutputStream os = Files.newOutputStream(unzipPath.toPath())) {
                    IOUtils.copy(is, os);
                }
            }
        }
    }


    /**
     * 
     * 文件压缩
     * 
     * @param file
     *            待压缩的文件或文件夹
     * @param zipFilePath
     *            目标压缩包全路径
     * @param keepDirStructure
     *            是否保持原文件的目录结构,true：保留空的目录, false：忽略空的目录
     * @param keepSrcFile
     *            是否保持待压缩目录, true：保留, false：删除
     * @param keepRoot
     *            是否包含待压缩的文件或文件夹本身,true：包含, false：不包含
     * @throws Exception
     *             抛出的异常
     */
    public static void zip(File file, String zipFilePath, boolean keepDirStructure, boolean keepSrcFile, boolean keepRoot)
            throws Exception {
        // The output file is created or truncated first, and the source is deleted only if
        // compress returns normally, while the archive stream is still open.
        try (OutputStream os = Files.newOutputStream(Paths.get(zipFilePath));
             ZipOutputStream out = new ZipOutputStream(os)) {
            // The source's own name seeds the entry paths, so zipping folder docs with keepRoot
            // true gives entries like docs/a.txt.
            compress(file, out, file.getName(), keepDirStructure, keepRoot);
            deleteSrcFile(keepSrcFile, file);
        }
    }

    public static void patchZip(File file, String zipFilePath) throws IOException {
        try (OutputStream os = Files.newOutputStream(Paths.get(zipFilePath));
             ZipOutputStream out = new ZipOutputStream(os)) {
            // A non-directory or empty folder returns early, leaving an archive with no entries
            // and the source undeleted.
            if (!file.isDirectory()) return;
            File[] files = file.listFiles();
            if (files == null || files.length == 0) return;
            String fileName = file.getName();
            // Subfolders are skipped, so only the folder's top-level files are zipped.
            for (File f : files) {
                if (!f.isDirectory()) {
                    // Each entry is prefixed with the folder's name, for example patch/a.jar for
                    // a.jar in folder patch where the separator is a slash.
                    compressFile(out, f, fileName + File.separator + f.getName());
                }
            }
            // The whole folder is removed, including subfolders that were never zipped.
            deleteSrcFile(false, file);
        }
    }

    /**
     * A fresh chain is built for each entry, and a false result becomes a ValidateException that
     * unzip does not catch.
     */
    private static void checkEntry(ZipEntry entry) {
        ZipFileFilterChain chain = new ZipFileFilterChain(entry);
        chain.add(new NameFilter());
        chain.add(new FileSizeFilter());
        if (!chain.doFilter()) {
            throw new ValidateException(ResManager.loadKDString("压缩文件内容不合法","ZipUtils_1",
                    "bos-mc-core",new Object[]{}));
        }
    }

    /**
     * 
     * 递归压缩文件
     * 
     * @param file
     *            待压缩的文件路径
     * @param out
     *            压缩文件输出流
     * @param fileName
     *            要压缩的文件或文件夹名称
     * @param keepDirStructure
     *            是否保持原文件的目录结构,true：保留目录结构, false：不保留
     * @param keepRoot
     *            是否包含待压缩的文件或文件夹本身,true：包含, false：不包含
     * @throws IOException
     *             抛出IO操作异常至调用者进行统一处理
     */
    private static void compress(File file, ZipOutputStream out, String fileName,
            boolean keepDirStructure, boolean keepRoot) throws IOException {
        if (file.isDirectory()) {// 判断是否为目录
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (File f : files) {
                    String name = f.getName();
                    // 判断是否包含待压缩的文件或文件夹本身
                    String newFileName = (keepDirStructure && keepRoot) ? fileName + "/" + name : name;
                    // 递归文件夹
                    compress(f, out, newFileName,keepDirStructure, true);
                }
            }else {// 如果是空文件夹
                // A null listing is handled like an empty folder, which becomes a slash-terminated
                // directory entry or is dropped without keepDirStructure.
                if(keepDirStructure) {// 如果是保留目录结构
                    out.putNextEntry(new ZipEntry(fileName + "/"));
                    out.closeEntry();
                }
            }
        } else {
            compressFile(out, file, fileName);
        }
    }

    /**
     * 
     * 将文件作为一个单独的压缩单元写入压缩文件
     * 
     * @param out
     *            压缩文件输出流
     * @param inputFile
     *            要压缩的文件
     * @param entryName
     *            压缩文件的实体名称 'path/entryName'，如 'path/test.txt'。
     * @throws IOException
     *             抛出IO操作异常至调用者进行统一处理
     */
    private static void compressFile(ZipOutputStream out, File inputFile, String entryName)
            throws IOException {
        // Data is copied in 2048-byte chunks, and closeEntry is reached only if reading succeeds.
        byte[] buf = new byte[2048];
        int len;
        out.putNextEntry(new ZipEntry(entryName));
        try (FileInputStream in = new FileInputStream(inputFile)) {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        out.closeEntry();
    }

    /**
     * 删除待压缩的文件
     *
     * @param keepSrcFile
     *            是否保持待压缩目录, true：保留, false：删除
     * @param file
     *            待压缩的文件或文件夹
     * @throws IOException
     *             抛出的异常
     */
    private static void deleteSrcFile(boolean keepSrcFile, File file) throws IOException {
        if (!keepSrcFile) {
            if (file.isDirectory()) {
                // Directories are removed recursively, while a single file goes through
                // FileUtils.delete, which throws if the file cannot be deleted.
                org.apache.commons.io.FileUtils.deleteDirectory(file);
                return;
            }
            org.apache.commons.io.FileUtils.delete(file);
        }
    }

}
