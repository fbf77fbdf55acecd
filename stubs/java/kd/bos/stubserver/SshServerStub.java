/*
 * Stand-in for a managed Linux machine's SSH server (Apache MINA sshd): password login for one user,
 * exec channels running the command through /bin/sh on this machine (ls, zip, md5sum, mkdir, cp ...),
 * scp to and from this machine's file system, and the sftp subsystem. Listens on a loopback port chosen
 * at start. Its host key is ssh_host_ecdsa_key beside this class: one key for every stand-in machine, kept
 * across starts as a real machine keeps its own.
 */
package kd.bos.stubserver;

import java.io.IOException;
import java.util.Collections;

import org.apache.sshd.common.keyprovider.ClassLoadableResourceKeyPairProvider;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshServerStub {

    private final String username;
    private final String password;
    private SshServer server;

    public SshServerStub(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * 启动并返回端口（本机回环地址，端口由系统分配）
     */
    public int start() throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new ClassLoadableResourceKeyPairProvider(SshServerStub.class.getClassLoader(),
                "kd/bos/stubserver/ssh_host_ecdsa_key"));
        server.setPasswordAuthenticator((user, pwd, session) -> username.equals(user) && password.equals(pwd));
        server.setCommandFactory(new ScpCommandFactory.Builder()
                .withDelegate((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel))
                .build());
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.start();
        return server.getPort();
    }

    public void stop() throws IOException {
        if (server != null) {
            server.stop(true);
        }
    }
}
