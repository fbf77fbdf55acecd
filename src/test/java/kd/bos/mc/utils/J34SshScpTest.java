/*
 * Runs JschUtils through JschFactory and SCPUtils against an SSH server started once for the class
 * on a loopback port. Remote and local paths both lie under each test's temporary directory, which
 * the server and the test share because both run on the same machine, so results are checked by
 * reading files directly. The tests cover directory creation, scp both ways and command execution,
 * the Machine overloads, a wrong password, and the known_hosts record kept on first connection.
 */
package kd.bos.mc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import kd.bos.exception.KDException;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.stubserver.SshServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J34SshScpTest {

    /**
     * One server for all tests, accepting only this user and password; its port is read at start.
     */
    private static final SshServerStub SSH = new SshServerStub("mcssh", "j34-pwd");
    private static int port;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        port = SSH.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SSH.stop();
    }

    @Test
    void execScpAndMkdirOnARegisteredMachine() throws Exception {
        // Registers a password-login machine so JschFactory can build a client from its id.
        long id = MachineService.createNotUseKeyFileMachine("J34-" + System.nanoTime(), "127.0.0.1", port, "mcssh", "j34-pwd");
        Path remote = dir.resolve("remote/a/b");
        Path local = Files.writeString(dir.resolve("local.txt"), "hello");
        Path back = Files.createDirectory(dir.resolve("back"));
        JschUtils client = JschFactory.getJschUtils(id);
        try {
            assertTrue(SCPUtils.createRemoteDir(client, remote.toString()));
            SCPUtils.scpPutFile(client, local.toString(), remote.toString());
            assertEquals("hello", Files.readString(remote.resolve("local.txt")));

            // The trimmed md5sum output, digest plus two spaces and the file name, must match the
            // fixed expected line.
            SCPUtils.ShellResult md5 = SCPUtils.execShell(client, "cd " + remote + " && md5sum local.txt");
            assertTrue(SCPUtils.isResultOk(md5));
            assertEquals("5d41402abc4b2a76b9719d911017c592  local.txt", md5.getStd_out().trim());

            SCPUtils.scpGetFile(client, back.toString(), remote.resolve("local.txt").toString());
            assertEquals("hello", Files.readString(back.resolve("local.txt")));

            // ls on a path that does not exist exits non-zero and writes the error to stderr.
            SCPUtils.ShellResult missing = SCPUtils.execShell(client, "ls " + dir.resolve("missing"));
            assertFalse(SCPUtils.isResultOk(missing));
            assertTrue(missing.getStd_err().contains("No such file"), missing.getStd_err());
        } finally {
            // Closes the session even when an assertion fails.
            JschUtils.closeQuietly(client);
        }
    }

    @Test
    void machineOverloadsConnectOnFirstUse() {
        Machine machine = MachineService.get(MachineService.createNotUseKeyFileMachine("J34-" + System.nanoTime(),
                "127.0.0.1", port, "mcssh", "j34-pwd"));
        // The Machine overloads open their own connection without a client from the caller.
        assertTrue(SCPUtils.createRemoteDir(machine, dir.resolve("x/y").toString()));
        assertTrue(Files.isDirectory(dir.resolve("x/y")));
        assertEquals("ok", SCPUtils.execShell(machine, "echo ok").getStd_out().trim());
    }

    @Test
    void aBadPasswordFailsWithTheConnectionError() {
        // A wrong password fails with error code 701 and JSch's "Auth fail" message.
        KDException e = assertThrows(KDException.class, () -> JschFactory.getJschUtils("127.0.0.1", port, "mcssh", "wrong"));
        assertEquals("701", e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains("Auth fail"), e.getMessage());
        Machine machine = new Machine("J34-bad", "127.0.0.1", port, "mcssh", "wrong", false, null);
        // The Machine overload returns null instead of throwing.
        assertNull(SCPUtils.execShell(machine, "echo ok"));
    }

    @Test
    void theHostKeyIsRecordedOnFirstUseAndMustMatchAfterwards() throws Exception {
        Path knownHosts = dir.resolve("ssh/known_hosts");
        // Points known_hosts to a file in the temp directory; the previous value is restored in
        // finally.
        String configured = System.setProperty("ssh.knownHosts", knownHosts.toString());
        try {
            JschUtils.closeQuietly(JschFactory.getJschUtils("127.0.0.1", port, "mcssh", "j34-pwd"));
            String recorded = Files.readString(knownHosts);
            assertTrue(recorded.startsWith("[127.0.0.1]:" + port + " ecdsa-sha2-nistp256 "), recorded);
            // A second connection finds the recorded key and succeeds because it matches.
            JschUtils.closeQuietly(JschFactory.getJschUtils("127.0.0.1", port, "mcssh", "j34-pwd"));
            // 记下的是另一把密钥：不连接
            KeyPair other = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
            Files.writeString(knownHosts, "[127.0.0.1]:" + port + " ecdsa-sha2-nistp256 "
                    + Base64.getEncoder().encodeToString(other.getPublicKeyBlob()) + "\n");
            KDException e = assertThrows(KDException.class, () -> JschFactory.getJschUtils("127.0.0.1", port, "mcssh", "j34-pwd"));
            assertTrue(e.getMessage().contains("HostKey has been changed"), e.getMessage());
        } finally {
            System.setProperty("ssh.knownHosts", configured);
        }
    }
}
