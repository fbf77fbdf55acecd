/*
 * Runs file operations on a remote Linux machine by building shell commands and sending them
 * through one SSH client obtained for the given machine, while uploads, directory creation and
 * downloads go to the SCP helpers. Every path placed in a command passes through quote first.
 * Copy, move and delete return an empty string without reading the shell result; only
 * existsDirectory and md5sum inspect it. The client lives as long as the instance and is released
 * by close.
 */
package kd.bos.mc.operation;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Linux文件操作方式
 *
 */
public class LinuxOperation implements IServerOperation {

    /**
     * SSH helper shared by every call on this instance; close releases it, so close should be the
     * last call.
     */
    private final JschUtils client;
    private final static Logger LOG = LoggerBuilder.getLogger(LinuxOperation.class);

    public LinuxOperation(Machine machine) {
        this.client = JschFactory.getJschUtils(machine);
    }

    public static IServerOperation getInstance(Machine machine) {
        return new LinuxOperation(machine);
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) {
        // Unzipping is not offered on this server type; any call throws.
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) {
        // The source is joined with "/", so srcPath needs no trailing slash; -a copies directories
        // recursively and keeps file attributes.
        String shell = String.format("cp -a %s %s", quote(srcPath + "/" + fileName), quote(dstPath));
        SCPUtils.execShell(client, shell);
        return "";
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) {
        String shell = String.format("mv %s %s", quote(srcPath + "/" + fileName), quote(dstPath));
        SCPUtils.execShell(client, shell);
        return "";
    }

    @Override
    public String delete(String filePath) {
        String shell = String.format("rm -f %s", quote(filePath));
        SCPUtils.execShell(client, shell);
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        SCPUtils.uploadLocalPath2RemoteDirectory(client, file.getAbsolutePath(), dstPath);
        return "";
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        SCPUtils.createRemoteDir(client, dstPath);
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // Existence is inferred from whether cd into the quoted path succeeds.
        String cmd = String.format("cd %s", quote(dstPath));
        SCPUtils.ShellResult shellResult = SCPUtils.execShell(client, cmd);
        return SCPUtils.isResultOk(shellResult);
    }

    @Override
    public void download(String srcPath, String dstPath) {
        try {
            SCPUtils.scpGetFile(client, dstPath, srcPath);
        } catch (IOException ex) {
            throw new IllegalArgumentException("LinuxOperation download failed", ex);
        }
    }

    @Override
    public String md5sum(String filePaths) {
        String cmd = String.format("md5sum  %s", quoteEach(filePaths));
        SCPUtils.ShellResult result = SCPUtils.execShell(client, cmd);
        // Both a successful result and non-empty stdout are required; the raw md5sum text, one
        // line per file, is returned unparsed.
        if (SCPUtils.isResultOk(result) && !StringUtils.isEmpty(result.getStd_out())) {
            return result.getStd_out();
        }
        // The command, output and error text are logged before the failure is raised with code
        // 701.
        LOG.error("in: {} out: {} error: {}", result.getStd_in(), result.getStd_out(), result.getStd_err());
        throw new KDException(new ErrorCode(String.valueOf(701), "exec md5sum error."));
    }

    @Override
    public void close() throws Exception {
        JschUtils.closeQuietly(client);
    }

    private static String quote(String arg) {
        // Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
        // quote, reopen, so it's becomes 'it'\''s' and reaches the shell as one literal argument.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    private static String quoteEach(String args) {
        // Splits on runs of whitespace and quotes each token, so " a.jar  b.jar" becomes 'a.jar'
        // 'b.jar'; a path that itself contains a space is split into two arguments.
        return Arrays.stream(String.valueOf(args).trim().split("\\s+"))
                .map(LinuxOperation::quote)
                .collect(Collectors.joining(" "));
    }
}
