/*
 * Checks the service that records the host and directory used for static resources, driving it
 * against an in-process SSH server stub with fixed credentials. A save first checks over SSH that
 * the directory can be written, then stores the machine and the path. Later saves find the machine
 * by id, keep its IP fixed and reject names that are already taken. A second test checks that
 * malformed paths, IPs and ports are refused before anything is stored.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.stubserver.SshServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J19StaticResourceConfigTest {

    /**
     * One temporary directory is shared by both tests; it serves as the target path on the SSH
     * stub.
     */
    @TempDir
    static Path dir;

    /**
     * The stub is started once for the class; its user and password must match the values passed
     * to every save and test call below.
     */
    private static final SshServerStub SSH = new SshServerStub("mcssh", "j19-pwd");
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = SSH.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SSH.stop();
    }

    @Test
    void locationIsSavedAfterTheSshWriteCheck() {
        String name = "J19-" + System.nanoTime();
        String path = dir.resolve("static").toString();
        // Machine id 0 asks for a new machine. The write check has to create the static directory,
        // and it leaves no validate_test file behind.
        McRsConfigService.saveMcSelfRsConfigs(0L, name, "127.0.0.1", port, "mcssh", "j19-pwd", path);

        assertTrue(Files.isDirectory(dir.resolve("static")));
        assertFalse(Files.exists(dir.resolve("static/validate_test")));
        JSONObject config = McRsConfigService.getMcSelfRsConfigs("linux");
        assertEquals(path, config.getString("path"));
        assertEquals(name, config.getString("machineName"));
        assertEquals(port, config.getIntValue("port"));
        assertFalse(config.getBooleanValue("ipCanEdit"));
        long machineId = config.getLongValue("machineId");
        // A second new machine with the same name is rejected with an "already exists" message.
        KDException taken = assertThrows(KDException.class, () -> McRsConfigService.saveMcSelfRsConfigs(0L, name,
                "127.0.0.1", port, "mcssh", "j19-pwd", path));
        assertTrue(taken.getMessage().contains("已存在"), taken.getMessage());

        // Passing the stored machineId updates that machine: its name changes and the path becomes
        // path/v2.
        McRsConfigService.saveMcSelfRsConfigs(machineId, name + "-2", "127.0.0.1", port, "mcssh", "j19-pwd", path + "/v2");
        assertEquals(path + "/v2", McRsConfigService.getMcSelfRsConfigs("linux").getString("path"));
        assertEquals(name + "-2", MachineService.get(machineId).getName());
        // The "windows" lookup reports the same path as "linux", so the two names return the same
        // stored row.
        assertEquals(path + "/v2", McRsConfigService.getMcSelfRsConfigs("windows").getString("path"));

        KDException moved = assertThrows(KDException.class, () -> McRsConfigService.saveMcSelfRsConfigs(machineId,
                name, "localhost", port, "mcssh", "j19-pwd", path));
        assertTrue(moved.getMessage().contains("IP不允许修改"), moved.getMessage());
    }

    @Test
    void shellCharactersBadHostsAndPortsAreRefused() {
        // Each bad input is refused with its own message: a path containing ";" or spaces, an IP
        // octet of 256, and a port of 65536.
        assertRefused("路径格式非法", "127.0.0.1", port, dir + "/a;rm -rf x");
        assertRefused("IP格式不正确", "256.1.1.1", port, dir.toString());
        assertRefused("端口格式不正确", "127.0.0.1", 65536, dir.toString());
        // The same call with valid values must not throw.
        McRsConfigService.testMcSelfRsConfigs("J19-x", "127.0.0.1", port, "mcssh", "j19-pwd", dir.toString());
    }

    /**
     * Runs testMcSelfRsConfigs with one bad value and checks that the thrown KDException message
     * contains the expected text.
     */
    private static void assertRefused(String message, String ip, int port, String path) {
        KDException e = assertThrows(KDException.class, () -> McRsConfigService.testMcSelfRsConfigs("J19-x",
                ip, port, "mcssh", "j19-pwd", path));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
