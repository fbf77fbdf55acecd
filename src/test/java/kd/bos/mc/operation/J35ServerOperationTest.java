/*
 * Runs one sequence of file operations against three IServerOperation backends: Linux over SSH,
 * Windows on the local disk, and OpenResty over HTTP. A function from server paths to local Paths
 * lets each test check the results on disk, as identity for the first two and a mapping into the
 * nginx root for OpenResty. A last test checks that an mc_nginx_server URL with nothing listening
 * is refused.
 */
package kd.bos.mc.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.mc.common.enums.Server;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.stubserver.OpenRestyServer;
import kd.bos.stubserver.SshServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J35ServerOperationTest {

    @TempDir
    static Path dir;

    /**
     * The user and password here must match the ones given to Machine in linuxOverSsh.
     */
    private static final SshServerStub SSH = new SshServerStub("mcssh", "j35-pwd");
    private static OpenRestyServer nginx;
    private static int sshPort;

    @BeforeAll
    static void start() throws Exception {
        sshPort = SSH.start();
        // The nginx document root is dir/nginx, and nginx::file maps request paths into that
        // folder.
        nginx = new OpenRestyServer(Files.createDirectory(dir.resolve("nginx")));
        nginx.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SSH.stop();
        nginx.stop();
    }

    @Test
    void linuxOverSsh() throws Exception {
        Machine machine = new Machine("J35", "127.0.0.1", sshPort, "mcssh", "j35-pwd", false, null);
        String base = dir.resolve("linux").toString();
        try (IServerOperation op = ServerOperation.getInstance(Server.LINUX, machine, null)) {
            // Path::of works as the mapping because the test expects files written over SSH to
            // appear at the same paths on this machine.
            exercise(op, base, Path::of, base + "/moved/a.txt");
            assertTrue(op.md5sum(base + "/moved/a.txt").startsWith("7fc56270e7a70fa81a5935b72eacbe29"));
            assertTrue(op.existsDirectory(base + "/moved"));
            assertFalse(op.existsDirectory(base + "/none"));
        }
    }

    @Test
    void windowsOnTheLocalDisk() throws Exception {
        String base = dir.resolve("windows").toString();
        // The Windows backend gets neither a machine nor an nginx server and works on paths
        // directly.
        try (IServerOperation op = ServerOperation.getInstance(Server.WINDOWS, null, null)) {
            exercise(op, base, Path::of, base + "/moved/a.txt");
            unzip(op, base, Path::of);
        }
    }

    @Test
    void openRestyOverHttp() throws Exception {
        // NginxUtils.getNginxServer reads this property, and it is cleared in finally so it cannot
        // leak into anUnreachableMcNginxServerIsRefused.
        System.setProperty("mc_nginx_server", nginx.url());
        try (IServerOperation op = ServerOperation.getInstance(Server.OPENRESTY, null, NginxUtils.getNginxServer(0L))) {
            // The download source is a full URL for OpenResty but a plain path for the other
            // backends.
            exercise(op, "/j35", nginx::file, nginx.url() + "j35/moved/a.txt");
            unzip(op, "/j35", nginx::file);
        } finally {
            System.clearProperty("mc_nginx_server");
        }
    }

    @Test
    void anUnreachableMcNginxServerIsRefused() throws Exception {
        // Binds port 0 and closes it at once, leaving a local port that most likely has no
        // listener.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("mc_nginx_server", "http://127.0.0.1:" + closedPort);
        try {
            assertThrows(IllegalArgumentException.class, NginxUtils::getMCNginxServer);
        } finally {
            System.clearProperty("mc_nginx_server");
        }
    }

    /**
     * Creates three folders, uploads a file and then a folder tree, and checks copy, move, delete
     * and download one after another. Each step depends on the files left by the step before it.
     */
    private static void exercise(IServerOperation op, String base, Function<String, Path> local, String downloadSrc) throws Exception {
        Path a = Files.writeString(Files.createTempFile(dir, "up", ".txt"), "A");
        op.mkdir(base + "/in");
        op.mkdir(base + "/out");
        op.mkdir(base + "/moved");
        assertTrue(Files.isDirectory(local.apply(base + "/in")));

        op.upload2Server(a.toFile(), base + "/in");
        // The upload keeps the temp file's generated name, so it is renamed locally to a.txt so
        // that copy and mv can refer to a fixed name.
        Files.move(local.apply(base + "/in/" + a.getFileName()), local.apply(base + "/in/a.txt"));
        // copy and mv take the file name, the source folder with a trailing slash, and the target
        // folder.
        op.copy("a.txt", base + "/in/", base + "/out");
        assertEquals("A", Files.readString(local.apply(base + "/out/a.txt")));
        op.mv("a.txt", base + "/in/", base + "/moved");
        assertFalse(Files.exists(local.apply(base + "/in/a.txt")));
        op.delete(base + "/out/a.txt");
        assertFalse(Files.exists(local.apply(base + "/out/a.txt")));

        Path tree = Files.createTempDirectory(dir, "tree");
        Files.writeString(Files.createDirectories(tree.resolve("sub")).resolve("x.txt"), "X");
        op.upload2Server(tree.toFile(), base + "/tree");
        assertEquals("X", Files.readString(local.apply(base + "/tree/sub/x.txt")));

        Path back = Files.createTempDirectory(dir, "back");
        op.download(downloadSrc, back.resolve("a.txt").toString());
        // A download may produce either a file a.txt or a folder a.txt holding the file, and both
        // layouts are accepted.
        Path got = Files.isDirectory(back.resolve("a.txt")) ? back.resolve("a.txt/a.txt") : back.resolve("a.txt");
        assertEquals("A", Files.readString(got));
    }

    private static void unzip(IServerOperation op, String base, Function<String, Path> local) throws Exception {
        // The zip is written straight into the in folder on the local side, so unzip is tested
        // without relying on upload.
        try (OutputStream out = Files.newOutputStream(local.apply(base + "/in/w.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("web/index.html"));
            zip.write("<html/>".getBytes());
        }
        op.unzip("w.zip", base + "/in/", base + "/site");
        assertEquals("<html/>", Files.readString(local.apply(base + "/site/web/index.html")));
    }
}
