/*
 * Carries out the sync client's file and shell operations on a remote Linux host through one SSH
 * session, opened in the constructor with a timeout read from the environment setting
 * mc.ssh.session.timeout. Most methods build a shell command, run it with SCPUtils.execShell on
 * that shared session and judge success with SCPUtils.isResultOk; remote files are copied by SCP
 * into the local temp directory. listFiles returns raw ls -l lines, which grepDirectories and
 * grepFiles then filter by type and reduce to names. getSetAppEnv copies the fixed setappenv.sh
 * into the temp directory, grepLibsConfigs parses its export lines, and close ends the session and
 * deletes that local copy.
 */
package kd.bos.mc.sec.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.sec.AbstractSecClient;
import kd.bos.mc.sec.AppStoreDir;
import kd.bos.mc.sec.ProfileWriter;
import kd.bos.mc.sec.SecSyncParams;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

public class LinuxSecClient extends AbstractSecClient {

    private static final Logger logger = LoggerBuilder.getLogger(LinuxSecClient.class);

    private static final String FILE_SET_APP_ENV = "/kingdee/cosmic/mservice/mservice/bin/setappenv.sh";
    public static final String KEY_SSH_SESSION_TIMEOUT = "mc.ssh.session.timeout";
    /**
     * 5 * 60 * 1000 = 300000 ms, passed as the fallback when the environment gives no session
     * timeout.
     */
    public static final int DEFAULT_SYNC_SSH_SESSION_TIMEOUT = 5 * 60 * 1000;

    /**
     * Shared by every shell and SCP call of this client; it is released only in close.
     */
    private final JschUtils client;

    public LinuxSecClient(SecSyncParams secSyncParams) {
        super(secSyncParams);
        this.client = JschFactory.getJschUtils(secSyncParams.getAppStore(),
                EnvironmentService.getInteger(secSyncParams.getEnvId(),
                        KEY_SSH_SESSION_TIMEOUT,
                        DEFAULT_SYNC_SSH_SESSION_TIMEOUT));
    }

    @Override
    public File getFile(String path) throws IOException {
        // The remote file lands in the temp directory under its own name, so the returned File is
        // rebuilt from the last name element of the remote path, e.g. /x/y/setappenv.sh becomes
        // tempDir/setappenv.sh.
        File tmpDir = getTempDir();
        SCPUtils.scpGetFile(client, tmpDir.getAbsolutePath(), path);
        String remoteFileName = CommonUtils.getFilePath(path);
        return new File(tmpDir.getAbsolutePath(), FilenameUtils.getName(remoteFileName));
    }

    @Override
    public File download(String url, File local) throws IOException {
        // Runs locally over HTTPS, not on the remote host.
        return new HttpsHelper(url).download(local.getAbsolutePath());
    }

    @Override
    public void upload(File local, String desPath) throws IOException {
        // Goes through the app store connection in Tools rather than the shared session.
        Tools.uploadLocalFile2RemoteDirectory(this.secSyncParams.getAppStore(), local.getAbsolutePath(), desPath);
    }

    @Override
    public String hash(String file) {
        // md5sum prints "<digest>  <path>", so the first space-separated token at the return is
        // the digest.
        String cmd = String.format("md5sum  %s", file);
        SCPUtils.ShellResult result = SCPUtils.execShell(client, cmd);
        // A failed command or empty output is logged with all three streams and raised as a
        // RuntimeException.
        if (!SCPUtils.isResultOk(result) || StringUtils.isEmpty(result.getStd_out())) {
            logger.error(String.format("in: %s %n out: %s %n error: %s", result.getStd_in(), result.getStd_out(), result.getStd_err()));
            throw new RuntimeException("sum md5 error.");
        }

        return result.getStd_out().split(" ")[0];
    }

    @Override
    public Map<String, String> hashFiles(String dir) {
        String command = dir.endsWith("/") ?
                "md5sum " + dir + "*.*" :
                "md5sum " + dir + "/*.*";
        SCPUtils.ShellResult result = SCPUtils.execShell(client, command);
        // A non-OK result still yields a map if md5sum printed any lines; only empty output
        // returns an empty map.
        if (!SCPUtils.isResultOk(result)) {
            logger.error(String.format("in: %s %n out: %s %n error: %s",
                    result.getStd_in(), result.getStd_out(), result.getStd_err()));
            if (StringUtils.isEmpty(result.getStd_out())) {
                return new HashMap<>();
            }
        }
        // Each line splits on whitespace into digest and path; the key is the bare file name, the
        // value the digest.
        return Arrays.stream(result.getStd_out().split(System.lineSeparator()))
                .map(s -> s.split("\\s+"))
                .collect(Collectors.toMap(arr -> FilenameUtils.getName(arr[1]), arr -> arr[0]));
    }

    @Override
    public List<String> listFiles(String path) {
        // Lines come back verbatim, including the "total N" header of ls -l, which grepDirectories
        // and grepFiles drop because it starts with neither "d" nor "-".
        SCPUtils.ShellResult result = SCPUtils.execShell(client, "ls -l " + path);
        if (!SCPUtils.isResultOk(result)) {
            logger.error("list file error " + System.lineSeparator() +
                            "in:{}" + System.lineSeparator() +
                            "out:{}" + System.lineSeparator() +
                            "error:{}",
                    result.getStd_in(), result.getStd_out(), result.getStd_err());
            return new ArrayList<>();
        }
        return Arrays.stream(result.getStd_out().split(System.lineSeparator()))
                .collect(Collectors.toList());
    }

    @Override
    public void zip(String archiveFile, String targetFile) {
        zip(archiveFile, targetFile, null, null);
    }

    /**
     * zip命令的定义
     */
    @Override
    public void zip(String source, String targetFile, String[] files, String[] exclude) {

        // With no file list, everything under the directory entered by cd is archived.
        String includeFiles = "./";
        String excludeFiles = "";

        if (files != null && files.length != 0) {
            includeFiles = String.join(" ", files);
        }
        if (exclude != null && exclude.length != 0) {
            excludeFiles = "-x " + String.join(" ", exclude);
        }

        // targetFile is the directory entered and source the archive name, so a relative archive
        // path resolves inside it: ("/tmp/a.zip", "/data/app", {"lib","conf"}, {"*.log"}) gives
        // "cd /data/app &&  zip -r /tmp/a.zip lib conf  -x *.log".
        String cmd = String.format("cd %s &&  zip -r %s %s  %s", targetFile, source, includeFiles, excludeFiles);
        SCPUtils.ShellResult result = SCPUtils.execShell(client, cmd);
        // Success needs both an OK status and non-empty output, since zip lists each entry it
        // adds.
        if (!SCPUtils.isResultOk(result) || StringUtils.isEmpty(result.getStd_out())) {
            String error = String.format("zip file failed. command : %s %n, result: %s", cmd, result.getStd_err());
            logger.error(error);
            throw new RuntimeException("zip file failed. command :" + cmd);
        }
    }

    @Override
    public boolean existsDirectory(String path) {
        // An OK exit from cd means the path exists and can be entered.
        String cmd = String.format("cd %s", path);
        SCPUtils.ShellResult shellResult = SCPUtils.execShell(client, cmd);
        return SCPUtils.isResultOk(shellResult);
    }

    @Override
    public boolean isEmptyDirectory(String path) {
        // "Empty" means no name matching *.*: ls fails when the glob matches nothing, so a missing
        // directory, or one holding only dot-less files or subdirectories, also counts as empty.
        String cmd = path.endsWith("/") ?
                "ls " + path + "*.*" :
                "ls " + path + "/*.*";
        SCPUtils.ShellResult shellResult = SCPUtils.execShell(client, cmd);
        return !SCPUtils.isResultOk(shellResult);
    }


    /**
     * Takes the last whitespace-separated field of an ls -l line, e.g. "drwxr-xr-x 2 u g 4096 Jan
     * 1 10:00 conf" gives "conf".
     */
    private static final Function<String, String> LAST_INDEX_VALUE = s -> {
        String[] split = s.split("\\s+");
        return split[split.length - 1];
    };

    @Override
    public List<String> grepDirectories(List<String> files) {
        return files.stream()
                .filter(s -> s.startsWith("d"))
                .map(LAST_INDEX_VALUE)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> grepFiles(List<String> files) {
        return files.stream()
                .filter(s -> s.startsWith("-"))
                .map(LAST_INDEX_VALUE)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, String> grepLibsConfigs(File appEnvFile) {
        // A null file, as getSetAppEnv returns on failure, and an empty file both give
        // ProfileWriter.EMPTY_SET_APP.
        if (appEnvFile == null) {
            return ProfileWriter.EMPTY_SET_APP;
        }

        List<String> lines = readFile(appEnvFile);
        if (lines.isEmpty()) {
            return ProfileWriter.EMPTY_SET_APP;
        }

        // readFile already trimmed lines, so indented comments are dropped too; "export KEY=VALUE"
        // becomes KEY mapped to VALUE, kept only when KEY is in AppStoreDir.getLibsArray().
        return lines.stream().filter(s -> !s.startsWith("#")) // 过滤注释
                .map(s -> s.replace("export ", StringUtils.getEmpty()).trim()) // 删除export
                .filter(s -> ArrayUtils.contains(AppStoreDir.getLibsArray(), s.split("=")[0]))
                .collect(Collectors.toMap(s -> s.split("=")[0], s -> s.split("=")[1]));  // 获取key, value, 重新组装有效配置
    }

    @Override
    public File getSetAppEnv() {
        try {
            // An IOException is logged and null returned instead of thrown.
            return getFile(FILE_SET_APP_ENV);
        } catch (IOException e) {
            logger.warn("get setAppEnv file failure. cause by: {}", e.getMessage());
        }
        return null;
    }

    @Override
    public boolean makeDirectory(String path) {
        return SCPUtils.createRemoteDir(client, path);
    }

    @Override
    public void close() throws Exception {
        // The session is closed first; removing the local copy then swallows its own errors, so
        // close does not fail on it.
        JschUtils.closeQuietly(client);
        removeSetAppEnv();
    }

    private void removeSetAppEnv() {
        try {
            // Same name that getFile derives from FILE_SET_APP_ENV.
            File file = new File(getTempDir().getAbsolutePath(), "setappenv.sh");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            logger.warn("remove setappenv.sh fail. {}", e.getMessage());
        }
    }

    private List<String> readFile(File file) {
        // On a read error the lines read so far are returned rather than an exception.
        List<String> lines = new ArrayList<>(16);
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line.trim());
            }
        } catch (IOException e) {
            logger.error("read file error.", e);
        }
        return lines;
    }
}
