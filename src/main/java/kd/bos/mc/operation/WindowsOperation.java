/*
 * Carries out file operations directly on the local filesystem with Apache Commons IO, NIO and the
 * zip helper, so no connection is held and close does nothing. Source paths are formed by plain
 * concatenation of directory and file name, so directories passed in need their trailing
 * separator. Errors surface as IOException from the library calls, except download, which wraps
 * them and silently does nothing when the source is absent.
 */
package kd.bos.mc.operation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Windows方式操作文件
 *
 */
public class WindowsOperation implements IServerOperation {

    public static IServerOperation getInstance() {
        return new WindowsOperation();
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) throws IOException {
        // filePath + fileName has no separator added, so filePath must end with one.
        ZipUtils.unzip(new File(filePath + fileName), dstPath, false);
        return "";
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws IOException {
        // An empty file name copies the whole srcPath directory's contents into dstPath; otherwise
        // the single file is copied into the dstPath directory.
        if (StringUtils.isEmpty(fileName)) {
            FileUtils.copyDirectory(new File(srcPath), new File(dstPath));
        } else {
            FileUtils.copyFileToDirectory(new File(srcPath + fileName), new File(dstPath));
        }
        return "";
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws IOException {
        srcPath = srcPath + fileName;
        // true lets the destination directory be created when missing; the moved item keeps its
        // name inside it.
        FileUtils.moveToDirectory(new MCFile(srcPath).getFile(), new MCFile(dstPath).getFile(), true);
        return "";
    }

    @Override
    public String delete(String filePath) throws IOException {
        File file = new MCFile(filePath).getFile();
        // A missing file is not an error; a non-empty directory makes this throw.
        Files.deleteIfExists(file.toPath());
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        // A directory is uploaded by its contents: child files and child directories are copied
        // into dstPath, not the directory itself.
        if (file.isDirectory()) {
            // requireNonNull turns an unreadable directory listing into a NullPointerException.
            for (File subFile : Objects.requireNonNull(file.listFiles())) {
                if (subFile.isFile()) {
                    FileUtils.copyFileToDirectory(subFile, new MCFile(dstPath).getFile());
                } else {
                    FileUtils.copyDirectoryToDirectory(subFile, new MCFile(dstPath).getFile());
                }
            }
        } else {
            FileUtils.copyFileToDirectory(file, new MCFile(dstPath).getFile());
        }
        return "";
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        // Creates missing parent directories too and succeeds if the directory already exists.
        FileUtils.forceMkdir(new MCFile(dstPath).getFile());
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // exists is also true for a plain file at that path.
        return new MCFile(dstPath).getFile().exists();
    }

    @Override
    public void download(String srcPath, String dstPath) {
        File releaseFile = new File(srcPath);
        // An absent source leaves the destination untouched and returns without error.
        if (releaseFile.exists()) {
            try {
                Windows.copyFile(srcPath, dstPath);
            } catch (Exception ex) {
                throw new IllegalArgumentException("WindowsOperation download failed", ex);
            }
        }
    }

    @Override
    public void close() throws Exception {
        //empty impl.
    }
}
