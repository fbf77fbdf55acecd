/*
 * Remote-machine helpers over JschUtils: scp upload and download, creating remote directories over
 * SFTP, running shell commands, and uploading a local file or directory tree. Overloads that take
 * a Machine build their own JschUtils and disconnect it in finally. Overloads that take a
 * JschUtils leave the session open for the caller, closing only SFTP channels they open
 * themselves. Shell runs go through execute(), which packs the exit status and either stdout or
 * stderr into a ShellResult. The execShell wrappers swallow exceptions and return null, which
 * isResultOk and getErrorMessage treat as failure.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class SCPUtils {

    private SCPUtils() {
    }

    private static final Logger LOGGER = LoggerBuilder.getLogger(SCPUtils.class);

    /**
     * Uses the caller's client and leaves it connected; an IOException is logged with its stack
     * trace and rethrown unchanged.
     */
    public static void scpPutFile(JschUtils client, String localDir, String remoteFile) throws IOException {
        try {
            //scp 文件上传服务器
            client.scpPutFile(localDir, remoteFile);
        } catch (IOException e) {

            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * Owns the connection it creates, so the session is closed even when the upload fails.
     */
    public static void scpPutFile(Machine machine, String localDir, String remoteFile) throws IOException {
        //获取ssh连接
        JschUtils jschUtils = new JschUtils(machine);
        try {
            //scp 文件上传服务器
            jschUtils.scpPutFile(localDir, remoteFile);
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        } finally {
            jschUtils.disConnect();
        }

    }

    /**
     * Only an IOException reaches the caller; any other exception is logged and swallowed, so the
     * method returns normally without the file.
     */
    public static void scpGetFile(JschUtils client, String localDir, String remoteFile) throws IOException {
        try {
            //scp 从服务器下载文件
            client.scpGetFile(localDir, remoteFile);
        } catch (IOException ie) {
            throw ie;
        } catch (Exception e) {

            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    /**
     * 下载文件
     *
     * @param machine
     * @throws IOException
     */
    public static void scpGetFile(Machine machine, String localDir, String remoteFile) throws IOException {
        //获取ssh连接
        JschUtils jschUtils = new JschUtils(machine);
        // Same handling as the client overload, but the connection created here is always closed
        // afterwards.
        try {
            //scp 从服务器下载文件
            jschUtils.scpGetFile(localDir, remoteFile);
        } catch (IOException ie) {
            throw ie;
        } catch (Exception e) {

            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            jschUtils.disConnect();
        }

    }

    /**
     * 在机器上创建目录
     *
     * @param machine
     * @param remotePath
     */
    public static boolean createRemoteDir(Machine machine, String remotePath) {
        // Opens its own connection and SFTP channel and closes both in finally. JSch, SFTP and IO
        // failures become a KDException with error code "701".
        boolean isCreate;
        JschUtils jschUtils = new JschUtils(machine);
        ChannelSftp channelSftp = null;
        try {
            channelSftp = jschUtils.getChannelSftp();
            isCreate = JschUtils.createParentRootList(channelSftp, remotePath);
        } catch (JSchException | SftpException | IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
        } finally {
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
            jschUtils.disConnect();
        }
        return isCreate;
    }


    /**
     * 在机器上创建目录
     *
     * @param client
     * @param remotePath
     */
    public static boolean createRemoteDir(JschUtils client, String remotePath) {
        // Closes only the SFTP channel it opened; the caller's session stays connected for further
        // use.
        boolean isCreate;
        ChannelSftp channelSftp = null;
        try {
            channelSftp = client.getChannelSftp();
            isCreate = JschUtils.createParentRootList(channelSftp, remotePath);
        } catch (JSchException | SftpException | IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
        } finally {
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
        }
        return isCreate;
    }

    /**
     * Result of one remote command: the command text, its exit status, and either stdout (status
     * 0) or stderr (any other status). The other output field stays null.
     */
    public static class ShellResult {
        private String std_out;
        private String std_err;
        private String std_in;
        private int exist_status;

        public String getStd_out() {
            return std_out;
        }

        public void setStd_out(String std_out) {
            this.std_out = std_out;
        }

        public String getStd_err() {
            return std_err;
        }

        public void setStd_err(String std_err) {
            this.std_err = std_err;
        }

        public String getStd_in() {
            return std_in;
        }

        public void setStd_in(String std_in) {
            this.std_in = std_in;
        }

        public int getExist_status() {
            return exist_status;
        }

        public void setExist_status(int exist_status) {
            this.exist_status = exist_status;
        }
    }

    /**
     * 执行脚本
     *
     * @param machine
     * @param shell
     */
    public static ShellResult execShell(Machine machine, String shell, int timeout) {
        // The timeout is applied to the new connection before running. Any exception is logged and
        // yields null, and the connection is always closed.
        ShellResult shellResult = null;

        JschUtils jschUtils = new JschUtils(machine);
        jschUtils.setTimeout(timeout);
        try {
            shellResult = execute(jschUtils, shell);
        } catch (Exception e) {
            LOGGER.error("execute shell error.", e);
        } finally {
            jschUtils.disConnect();
        }
        return shellResult;
    }

    /**
     * 执行脚本
     *
     * @param machine
     * @param shell
     */
    public static ShellResult execShell(Machine machine, String shell) {
        // Returns null on any exception. An exception message containing "Auth fail" additionally
        // logs the machine's ip, port and user to help identify the refused login.
        ShellResult shellResult = null;
        JschUtils jschUtils = new JschUtils(machine);
        try {
            shellResult = execute(jschUtils, shell);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("Auth fail")) {
                String message = String.format(ResManager.loadKDString("机器(ip=%1$s,port=%2$d,user=%3$s)访问失败",
                        "SCPUtils_0", "bos-mc-core"), machine.getIp(), machine.getPort(), machine.getUsername());
                LOGGER.info(message);
            }
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            jschUtils.disConnect();
        }
        return shellResult;
    }


    /**
     * 执行脚本
     *
     * @param machine
     * @param shell
     */
    public static ShellResult execShell(Machine machine, String shell, UpgradeLoggerHelper loggerHelper) {
        // Same as the Machine overload, but messages go to the supplied upgrade log instead of the
        // class logger.
        ShellResult shellResult = null;
        JschUtils jschUtils = new JschUtils(machine);
        try {
            shellResult = execute(jschUtils, shell, loggerHelper);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("Auth fail")) {
                loggerHelper.info(String.format(ResManager.loadKDString("机器访问失败(ip=%1$s,port=%2$d,user=%3$s)", "SCPUtils_1", "bos-mc-core"), machine.getIp(), machine.getPort(), machine.getUsername()));
            }
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            jschUtils.disConnect();
        }
        return shellResult;
    }


    /**
     * 执行脚本
     *
     * @param shell
     */
    public static ShellResult execShell(JschUtils jschUtils, String shell) {
        // Reuses the caller's session and never disconnects it. A session that is not connected is
        // only logged, and the command is still attempted; a failure then yields null.
        ShellResult shellResult = null;
        Session session = jschUtils.getSession();
        try {
            if (!session.isConnected()) {
                LOGGER.info(String.format(ResManager.loadKDString("机器访问失败(ip=%1$s,port=%2$d,user=%3$s)", "SCPUtils_1", "bos-mc-core"), session.getHost(), session.getPort(), session.getUserName()));
            }
            LOGGER.info("connected from " + session.getHost() + ".");

            shellResult = execute(jschUtils, shell);

        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("Auth fail")) {
                LOGGER.warn(String.format(ResManager.loadKDString("机器访问失败(ip=%1$s,port=%2$d,user=%3$s)", "SCPUtils_1", "bos-mc-core"), session.getHost(), session.getPort(), session.getUserName()));
            }
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return shellResult;
    }

    /**
     * 执行脚本
     *
     * @param shell
     */
    public static ShellResult execShell(JschUtils jschUtils, String shell, UpgradeLogger loggerHelper) {
        // Like the plain JschUtils overload, but the stack trace and any "Auth fail" hint are
        // written to the upgrade log.
        ShellResult shellResult = null;
        Session session = jschUtils.getSession();
        try {
            if (!session.isConnected()) {
                loggerHelper.info(String.format(ResManager.loadKDString("机器访问失败(ip=%1$s,port=%2$d,user=%3$s)", "SCPUtils_1", "bos-mc-core"), session.getHost(), session.getPort(), session.getUserName()));
            }
            LOGGER.info("connected from " + session.getHost() + ".");

            shellResult = execute(jschUtils, shell, loggerHelper);

        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = e.getMessage();
            if (msg != null && msg.contains("Auth fail")) {
                loggerHelper.info(String.format(ResManager.loadKDString("机器访问失败(ip=%1$s,port=%2$d,user=%3$s)", "SCPUtils_1", "bos-mc-core"), session.getHost(), session.getPort(), session.getUserName()));
            }
        }
        return shellResult;
    }


    /**
     * 执行命令行
     *
     * @param jschUtils
     * @param shell
     * @return
     * @throws IOException
     */
    public static ShellResult execute(JschUtils jschUtils, String shell, UpgradeLogger loggerHelper) throws IOException {
        // Runs the command, then reads the exit status and the buffers from jschUtils. stdout is
        // kept for status 0 and stderr otherwise, and the command, response and status are all
        // written to the upgrade log.
        jschUtils.execCmd(shell, loggerHelper);
        int exitStatus = jschUtils.getExitStatus();
        ShellResult shellResult = new ShellResult();
        shellResult.setStd_in(shell);
        shellResult.setExist_status(exitStatus);
        if (exitStatus == 0) {
            shellResult.setStd_out(jschUtils.getOutBuffer().toString());
        } else {
            if (jschUtils.getError() != null) {
                shellResult.setStd_err(jschUtils.getError().toString());
            }
        }

        loggerHelper.info(String.format("in:%n%s", shellResult.getStd_in()));
        loggerHelper.info(String.format("resp:%n%s%n%s", shellResult.getStd_out(), shellResult.getStd_err() == null ? "" : shellResult.getStd_err()));
        loggerHelper.info(String.format("Shell Exist Status: %s", shellResult.getExist_status()));
        return shellResult;
    }

    /**
     * Logs the command and response by default.
     */
    public static ShellResult execute(JschUtils jschUtils, String shell) throws IOException {
        return execute(jschUtils, shell, true);
    }


    /**
     * Builds the result the same way as the UpgradeLogger overload. Pass log=false to keep the
     * command text and output out of the class log.
     */
    public static ShellResult execute(JschUtils jschUtils, String shell, boolean log) throws IOException {
        jschUtils.execCmd(shell);
        int exitStatus = jschUtils.getExitStatus();
        ShellResult shellResult = new ShellResult();
        shellResult.setStd_in(shell);
        shellResult.setExist_status(exitStatus);
        if (exitStatus == 0) {
            shellResult.setStd_out(jschUtils.getOutBuffer().toString());
        } else {
            if (jschUtils.getError() != null) {
                shellResult.setStd_err(jschUtils.getError().toString());
            }
        }
        if (log) {
            LOGGER.info(String.format("in:%n%s", shellResult.getStd_in()));
            LOGGER.info(String.format("resp:%n%s%n%s", shellResult.getStd_out(), shellResult.getStd_err() == null ? "" : shellResult.getStd_err()));
            LOGGER.info(String.format("Shell Exist Status: %s", shellResult.getExist_status()));

        }

        return shellResult;
    }

    /**
     * A default text replaces an empty message, but it is returned only when shellResult is null.
     * Otherwise stderr is returned, which is null after a zero exit.
     */
    public static String getErrorMessage(String message, ShellResult shellResult) {
        String localMessage = message;
        if (StringUtils.isEmpty(message)) {
            localMessage = ResManager.loadKDString("执行命令失败", "SCPUtils_2", "bos-mc-core");
        }
        return shellResult == null ? localMessage : shellResult.getStd_err();
    }

    /**
     * A null result, as returned by a failed execShell, counts as not OK, just like a nonzero exit
     * status.
     */
    public static boolean isResultOk(ShellResult shellResult) {
        return shellResult != null && shellResult.getExist_status() == 0;
    }


    /**
     * Checks the preconditions once at the top: a non-null client, and local and remote paths that
     * are non-empty and pass CommonUtils.isIllegalPath. The recursion below then skips these
     * checks.
     */
    public static void uploadLocalPath2RemoteDirectory(JschUtils client, String localPath, String remotePath) throws IOException {
        Objects.requireNonNull(client, ResManager.loadKDString("JschUtils不能为空。", "SCPUtils_3", "bos-mc-core"));
        if (kd.bos.util.StringUtils.isEmpty(localPath) || CommonUtils.isIllegalPath(localPath)) {
            throw new IllegalArgumentException(ResManager.loadKDString("本地文件路径为空，或格式非法。", "SCPUtils_4", "bos-mc-core"));
        }
        if (kd.bos.util.StringUtils.isEmpty(remotePath) || CommonUtils.isIllegalPath(remotePath)) {
            throw new IllegalArgumentException(ResManager.loadKDString("远程路径为空，或格式非法。", "SCPUtils_5", "bos-mc-core"));
        }
        _uploadLocalPath2RemoteDirectory(client, localPath, remotePath);
    }

    /**
     * Works recursively. A plain file is uploaded straight to the remote path. A directory first
     * has its remote path created over a channel that is closed right away, then each child is
     * processed in turn.
     */
    private static void _uploadLocalPath2RemoteDirectory(JschUtils client, String localPath, String remotePath) throws IOException {
        File localDir = new MCFile(localPath,false).getFile();
        if (!localDir.exists()) {
            throw new FileNotFoundException(String.format(ResManager.loadKDString("本地路径%s不存在", "SCPUtils_6", "bos-mc-core"), localPath));
        }

        if (kd.bos.util.StringUtils.isEmpty(remotePath)) {
            throw new FileNotFoundException(ResManager.loadKDString("远程路径不能为空", "SCPUtils_7", "bos-mc-core"));
        }

        // Child paths below are built by plain concatenation onto these two normalized strings.
        String remoteRealPath = Tools.getPathString(remotePath);
        String localRealPath = Tools.getPathString(localPath);

        if (!localDir.isDirectory()) {
            try {
                client.scpPutFile(localRealPath, remoteRealPath);
            } catch (IOException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        } else {
            ChannelSftp channelSftp = null;
            try {
                channelSftp = client.getChannelSftp();
                JschUtils.createParentRootList(channelSftp, remoteRealPath);
            } catch (JSchException | SftpException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
            } finally {
                if (channelSftp != null) {
                    channelSftp.disconnect();
                }
            }

            // listFiles gives null when the directory cannot be listed; the null check then makes
            // that an empty directory and no error is raised.
            File[] files = localDir.listFiles();
            if (files != null) {
                // With normalized paths L and R, a child file f recurses as (L+f, R) and is
                // uploaded into R itself. A child directory d recurses as (L+d, R+d), so the tree
                // is mirrored remotely.
                for (File file : files) {
                    if (file.isDirectory()) {
                        _uploadLocalPath2RemoteDirectory(client, localRealPath + file.getName(), remoteRealPath + file.getName());
                    } else {
                        _uploadLocalPath2RemoteDirectory(client, localRealPath + file.getName(), remoteRealPath);
                    }
                }
            }
        }
    }
}
