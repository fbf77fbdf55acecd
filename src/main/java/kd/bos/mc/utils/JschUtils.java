/*
 * Wraps one JSch SSH session per instance for a target machine. getSession builds and caches the
 * session with a password and/or key identity and a known_hosts file, and every channel goes
 * through openChannel, which connects that session on first use. execCmd runs a command on an exec
 * channel and leaves the exit code, stdout and stderr in instance fields that the getters read
 * afterwards, so one instance should run one command at a time. scpPutFile and scpGetFile speak
 * the scp protocol directly over exec channels, using checkAck and readLine for the remote's
 * status bytes, and disConnect or closeQuietly end the session.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.Machine;

import org.slf4j.Logger;

/**
 * SSH 客户端（JSch）：执行命令、scp 上传下载、sftp 创建目录；首次使用时建立连接
 */
public class JschUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(JschUtils.class);

    /**
     * Key looked up in MCProperties for the known_hosts path; a value starting with "~" is
     * resolved against user.home.
     */
    private static final String KNOWN_HOSTS = "ssh.knownHosts";

    private final String username;
    private final String password;
    private final String ip;
    private final int port;
    private final String keyFile;

    /**
     * Milliseconds, used as the session socket timeout when the session is created and as the
     * connect timeout of the session and of every channel; calling setTimeout after getSession
     * changes only the later connect timeouts.
     */
    private int timeout = 60000;
    private Session session;

    /**
     * Results of the last execCmd call, replaced at the start of each call; exitStatus stays -1
     * when the command fails before its exit status is read.
     */
    private int exitStatus = -1;
    private StringBuilder outBuffer = new StringBuilder();
    private StringBuilder error = new StringBuilder();

    public JschUtils(Machine machine) {
        // The key file is passed only when the machine is flagged to use one; otherwise it is null
        // and getSession adds no identity.
        this(machine.getUsername(), machine.getPassword(), machine.getIp(), machine.getPort(),
                machine.isUseKeyFile() ? machine.getKeyFile() : null);
    }

    public JschUtils(String username, String password, String ip, int port) {
        this(username, password, ip, port, null);
    }

    private JschUtils(String username, String password, String ip, int port, String keyFile) {
        this.username = username;
        this.password = password;
        this.ip = ip;
        this.port = port;
        this.keyFile = keyFile;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 会话（未连接时只创建不连接）。主机密钥记在 known_hosts：首次连接时记下，之后须与记下的一致
     */
    public Session getSession() {
        // Built once and cached; JSch and file errors become a KDException with error code 701
        // carrying the original message.
        if (session == null) {
            try {
                JSch jsch = new JSch();
                if (keyFile != null && !keyFile.isEmpty()) {
                    jsch.addIdentity(keyFile);
                }
                session = jsch.getSession(username, ip, port);
                // A password is set whenever one is given, even alongside a key identity.
                if (password != null) {
                    session.setPassword(password);
                }
                String file = MCProperties.get(KNOWN_HOSTS);
                // For example "~/.ssh/known_hosts" becomes user.home joined with
                // "/.ssh/known_hosts"; any other value is used as given.
                Path knownHosts = file.startsWith("~")
                        ? Paths.get(System.getProperty("user.home"), file.substring(1)) : Paths.get(file);
                if (Files.notExists(knownHosts)) {
                    // toAbsolutePath is needed because a bare relative file name has no parent,
                    // and the empty file lets setKnownHosts read a file that exists.
                    Files.createDirectories(knownHosts.toAbsolutePath().getParent());
                    Files.createFile(knownHosts);
                }
                jsch.setKnownHosts(knownHosts.toString());
                String host = port == 22 ? ip : "[" + ip + "]:" + port;
                boolean known = jsch.getHostKeyRepository().getHostKey(host, null).length > 0;
                // With no recorded key, "no" makes JSch accept the server key and write it to
                // known_hosts on connect; once a key is recorded, "yes" makes a different server
                // key fail the connection.
                session.setConfig("StrictHostKeyChecking", known ? "yes" : "no");
                session.setTimeout(timeout);
            } catch (JSchException | IOException e) {
                throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
            }
        }
        return session;
    }

    /**
     * Connects only when not already connected, so it is called before every channel without
     * reconnecting.
     */
    public void connect() throws JSchException {
        Session s = getSession();
        if (!s.isConnected()) {
            s.connect(timeout);
        }
    }

    public void execCmd(String cmd) throws IOException {
        execCmd(cmd, null);
    }

    /**
     * 执行命令，结束后可取退出码、标准输出与错误输出
     */
    public void execCmd(String cmd, UpgradeLogger logger) throws IOException {
        // Cleared first so that, after a failure, the getters never return the previous command's
        // results.
        exitStatus = -1;
        outBuffer = new StringBuilder();
        error = new StringBuilder();
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) openChannel("exec");
            channel.setCommand(cmd);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            // The stream is taken before connect so no output written right after the command
            // starts is lost.
            InputStream in = channel.getInputStream();
            channel.connect(timeout);
            // readAllBytes blocks until the remote closes stdout; the loop below then waits for
            // the channel to close, because the exit status is only set once the channel has
            // closed.
            outBuffer.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            exitStatus = channel.getExitStatus();
            // Stderr is gathered by JSch into the byte buffer and decoded only after the channel
            // closes, when it is complete.
            error.append(err.toString(StandardCharsets.UTF_8));
        } catch (JSchException e) {
            if (logger != null) {
                logger.error("exec command failed: " + e.getMessage());
            }
            throw new IOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public StringBuilder getOutBuffer() {
        return outBuffer;
    }

    public StringBuilder getError() {
        return error;
    }

    /**
     * scp 上传本地文件，远程路径为目录时保存为同名文件
     */
    public void scpPutFile(String localFile, String remote) throws IOException {
        File file = new File(localFile);
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) openChannel("exec");
            // "scp -t" runs the remote side as a receiver: it answers each step with a status
            // byte, zero for success, which checkAck reads.
            channel.setCommand("scp -t " + remote);
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect(timeout);
            checkAck(in);
            // Control line with mode 0644, size and bare name; a 5-byte local.txt sends "C0644 5
            // local.txt". A remote path that is a directory makes the remote scp store the file
            // under this name.
            out.write(("C0644 " + file.length() + " " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            checkAck(in);
            try (InputStream fis = new FileInputStream(file)) {
                fis.transferTo(out);
            }
            // A single zero byte marks the end of the file data, and the remote acknowledges it
            // once more.
            out.write(0);
            out.flush();
            checkAck(in);
            out.close();
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * scp 下载远程文件，本地路径为目录时保存为同名文件
     */
    public void scpGetFile(String local, String remoteFile) throws IOException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) openChannel("exec");
            // "scp -f" runs the remote side as a sender; it waits for a zero byte before sending
            // each header and the data.
            channel.setCommand("scp -f " + remoteFile);
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect(timeout);
            out.write(0);
            out.flush();
            int c = in.read();
            // A file header starts with 'C'; anything else, such as an error status byte, fails
            // with the rest of that line as the message.
            if (c != 'C') {
                throw new IOException("scp get " + remoteFile + " failed: " + readLine(in));
            }
            // The rest of the header, e.g. "0644 5 local.txt", split at most three ways so a file
            // name containing spaces stays whole; part 1 is the size and part 2 the name.
            String[] header = readLine(in).split(" ", 3);
            long size = Long.parseLong(header[1]);
            File localFile = new File(local);
            if (localFile.isDirectory()) {
                localFile = new File(localFile, header[2]);
            }
            out.write(0);
            out.flush();
            try (OutputStream fos = new FileOutputStream(localFile)) {
                byte[] buf = new byte[8192];
                while (size > 0) {
                    // Each read is capped at the bytes still due, so the status byte that follows
                    // the data is never written into the file; for size 5, at most 5 bytes are
                    // read.
                    int n = in.read(buf, 0, (int) Math.min(buf.length, size));
                    if (n < 0) {
                        throw new IOException("scp get " + remoteFile + " interrupted");
                    }
                    fos.write(buf, 0, n);
                    size -= n;
                }
            }
            // The remote ends the data with a zero byte, and the final zero reply completes the
            // exchange.
            checkAck(in);
            out.write(0);
            out.flush();
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * The connected channel belongs to the caller, who must disconnect it; the session stays open.
     */
    public ChannelSftp getChannelSftp() throws JSchException {
        ChannelSftp channel = (ChannelSftp) openChannel("sftp");
        channel.connect(timeout);
        return channel;
    }

    /**
     * 逐级创建目录（已存在则跳过）
     *
     * @return 目录是否已就绪
     */
    public static boolean createParentRootList(ChannelSftp sftp, String path) throws SftpException, IOException {
        // Backslashes become slashes, and a leading slash is kept: "/tmp/a/b" checks "/tmp",
        // "/tmp/a", "/tmp/a/b", while "a\\b" checks "a" then "a/b". Empty segments from "//" are
        // skipped.
        String dir = path.replace('\\', '/');
        StringBuilder current = new StringBuilder();
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            current.append(current.length() > 0 || dir.startsWith("/") ? "/" : "").append(part);
            try {
                if (!sftp.stat(current.toString()).isDir()) {
                    throw new IOException(current + " is not a directory");
                }
            } catch (SftpException e) {
                // Only "no such file" leads to mkdir; other sftp errors are rethrown, and an
                // existing non-directory fails as an IOException.
                if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    throw e;
                }
                sftp.mkdir(current.toString());
            }
        }
        return true;
    }

    public void disConnect() {
        // Leaves the session object cached; it only closes a connection that is open.
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }

    /**
     * Accepts null and logs failures instead of throwing, so it can be used in finally blocks.
     */
    public static void closeQuietly(JschUtils client) {
        if (client == null) {
            return;
        }
        try {
            client.disConnect();
        } catch (Exception e) {
            LOGGER.warn("close ssh session failed. {}", e.getMessage());
        }
    }

    private Channel openChannel(String type) throws JSchException {
        // Each channel connects the session first if needed, which makes the connection happen on
        // first use.
        connect();
        return session.openChannel(type);
    }

    /**
     * scp status byte: 0 is success, a positive value is followed by a message line, and -1 means
     * the stream ended.
     */
    private static void checkAck(InputStream in) throws IOException {
        int b = in.read();
        if (b != 0) {
            throw new IOException("scp failed: " + (b > 0 ? readLine(in) : "no response"));
        }
    }

    /**
     * Reads to a newline or end of stream, casting each byte to a char, so multibyte UTF-8 text is
     * not decoded.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString();
    }
}
