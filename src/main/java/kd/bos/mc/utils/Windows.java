/*
 * Copies and moves files and directories, either by running cmd commands through ProcessHelper or
 * in-process with commons-io. Each entry point first passes the destination through getTruePath.
 * The shell-based methods throw an Exception carrying ProcessHelper's message when the command
 * reports failure.
 */
package kd.bos.mc.utils;

import java.io.File;

import kd.bos.mc.mode.MCFile;
import kd.bos.util.StringUtils;

public class Windows {
    public static void copyFile(String src, String des) throws Exception {
        copy4IO(src, des, true);
    }

    //使用xcopy /Y，目标已存在时不提示直接覆盖
    public static void copy(String src, String des, boolean isFile) throws Exception {
        String truePath = getTruePath(des);
        String[] cmd;
        if (isFile) {
            // xcopy asks whether the target is a file or a directory; the piped f or d answers
            // that prompt.
            cmd = new String[]{"cmd", "/c", "echo", "f", "|", "xcopy", "/Y", src, truePath};
        } else {
            // Copying src\* with /E copies the directory's contents, including empty
            // subdirectories, into the target rather than the directory itself.
            cmd = new String[]{"cmd", "/c", "echo", "d", "|", "xcopy", "/Y", "/E", src + "\\*", truePath};
        }
        ProcessHelper processHelper = new ProcessHelper(cmd);
        if (!processHelper.execute()) {
            throw new Exception(processHelper.getMessage());
        }
    }

    public static void moveFile(String src, String des) throws Exception {
        String truePath = getTruePath(des);
        String[] cmd = new String[]{"cmd", "/c", "echo", "d", "|", "move", "/Y",  src, truePath};
        ProcessHelper processHelper = new ProcessHelper(cmd);
        if (!processHelper.execute()) {
            throw new Exception(processHelper.getMessage());
        }
    }

    /**
     * The source is deleted only after the copy returns, so a failed copy leaves it in place; the
     * destination is treated as a directory.
     */
    public static void move(String src, String des) throws Exception {
        copy4IO(src, des, true);
        org.apache.commons.io.FileUtils.delete(new MCFile(src).getFile());
    }

    public static void copy4IO(String src, String des, boolean isFile) throws Exception {
        String truePath = getTruePath(des);
        File srcFile = new MCFile(src).getFile();
        File destFile = new MCFile(truePath).getFile();
        // The destination is the directory that receives srcFile, not the target file name.
        if (isFile)
            org.apache.commons.io.FileUtils.copyFileToDirectory(srcFile, destFile);
        else
            org.apache.commons.io.FileUtils.copyDirectoryToDirectory(srcFile,destFile);
    }

    public static String getTruePath(String path) {
        String result = Tools.getPathString(path);
        if (StringUtils.isNotEmpty(path)) {
            result = result.replaceFirst("file://", StringUtils.getEmpty());
        }
        return result;
    }
}
