/*
 * Checks that scanning an environment's resources writes an update.json profile under dev_env in
 * the web root. The profile holds tenant names, MD5 sums of appstore zips, and MD5 sums of zip
 * archives built from the static folders. A second run through the upgrade runner leaves the
 * appstore section as it was and adds newly found web folders. One SSH server and one web server,
 * started once for the class, serve every test. The second test expects the scan to refuse when
 * appstore and static resources point at different machine records.
 */
package kd.bos.mc.sec;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mc.sec.manager.SecResourceConfig;
import kd.bos.mc.service.MachineService;
import kd.bos.stubserver.OpenRestyServer;
import kd.bos.stubserver.SshServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J36ResourceSyncTest {

    /**
     * Static, so all tests share one directory: the appstore and static trees, and the web root
     * where dev_env output is read back.
     */
    @TempDir
    static Path dir;

    /**
     * These credentials must match the ones machine() stores, or the scan cannot log in.
     */
    private static final SshServerStub SSH = new SshServerStub("mcssh", "j36-pwd");
    private static OpenRestyServer web;
    private static int sshPort;

    @BeforeAll
    static void start() throws Exception {
        // The port is picked at start and read by machine(), so this must run before any machine
        // record is created.
        sshPort = SSH.start();
        // The web server serves dir; its url() feeds the environment's url and the expected
        // baseUrl.
        web = new OpenRestyServer(dir);
        web.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SSH.stop();
        web.stop();
    }

    @Test
    void scanWritesTheProfileAndTheIncrementalRunKeepsTheUnchangedSection() throws Exception {
        Path appstore = dir.resolve("appstore");
        Path stat = dir.resolve("static");
        // Left empty on purpose: the profile must still list trd, as an empty object.
        Files.createDirectories(appstore.resolve("trd"));
        write(appstore.resolve("bos/a.zip"), "A");
        write(stat.resolve("web1/app.js"), "js");
        write(stat.resolve("web2/app.css"), "css");
        write(stat.resolve("index.html"), "<html/>");
        long machine = machine("127.0.0.1");
        // The same machine id is used for both roles, which the scan requires (see the second
        // test).
        long envId = env(machine, machine);
        save("mc_tenants", "billno", "t" + envId, "name", "租户", "cluster", envId);

        // Loaded before the scan; afterwards the same object is expected to report the web base
        // URL and a positive update time.
        SecResourceConfig config = new SecResourceConfig(envId);
        config.getConfigs();
        IFormView view = new IFormView(new IDataModel(new DynamicObject()));
        new FormResourceScanner(envId).scan(FormResourceScanner.defaultHook(view));

        // The default hook records progress, and these five values must appear in this order.
        assertEquals(Arrays.asList(10, 30, 80, 90, 100), view.getProgress());
        JSONObject profile = profile();
        assertEquals("租户", profile.getJSONObject("env").getJSONObject("tenants").getString("t" + envId));
        assertEquals("/appstore", profile.getJSONObject("appstore").getString("path"));
        assertEquals(md5(appstore.resolve("bos/a.zip")), profile.getJSONObject("appstore").getJSONObject("bos").getString("a.zip"));
        assertTrue(profile.getJSONObject("appstore").getJSONObject("trd").isEmpty());
        JSONObject files = profile.getJSONObject("webapp").getJSONObject("files");
        // web1 and web2 each become an archive; with index.html at the top level, the expected set
        // also holds webapp-other.zip.
        assertEquals(new HashSet<>(Arrays.asList("web1.zip", "web2.zip", "webapp-other.zip")), files.keySet());
        for (String zip : files.keySet()) {
            // Each listed hash must equal the MD5 of the archive actually written under
            // dev_env/webapp.
            assertEquals(md5(dir.resolve("dev_env/webapp/" + zip)), files.getString(zip));
        }
        assertEquals(web.url() + "dev_env/", config.baseUrl());
        assertTrue(config.lastUpdateTime() > 0);

        write(appstore.resolve("bos/b.zip"), "B");
        write(stat.resolve("web3/new.js"), "new");
        // b.zip and web3 are added before this second run, so the test can see which sections it
        // refreshes.
        new UpgradeResourceScanRunner(envId, false, true).run();

        JSONObject next = profile();
        // The appstore section must be identical even though bos/b.zip now exists on disk.
        assertEquals(profile.getJSONObject("appstore"), next.getJSONObject("appstore"));
        assertTrue(next.getJSONObject("webapp").getJSONObject("files").containsKey("web3.zip"));
    }

    @Test
    void appStoreAndStaticResourcesMustShareAMachine() throws Exception {
        // Two distinct machine records (different hosts, same SSH server) trigger the same-machine
        // check.
        long envId = env(machine("127.0.0.1"), machine("localhost"));
        KDException e = assertThrows(KDException.class, () -> new FormResourceScanner(envId).scan(
                FormResourceScanner.defaultHook(new IFormView(new IDataModel(new DynamicObject())))));
        assertTrue(e.getMessage().contains("不在同一机器上"), e.getMessage());
    }

    private static long machine(String ip) {
        // nanoTime keeps the machine name unique between tests and runs.
        return MachineService.createNotUseKeyFileMachine("J36-" + System.nanoTime(), ip, sshPort, "mcssh", "j36-pwd");
    }

    private static long env(long appStoreMachine, long staticMachine) {
        return id("mc_environment_entity", "number", "J36-" + System.nanoTime(), "name", "J36",
                "path", dir.resolve("appstore").toString(), "url", web.url() + "appstore",
                "static_rs_path", dir.resolve("static").toString(), "appstoremachine", appStoreMachine,
                "static_rs_machine", staticMachine, "zkurl", "127.0.0.1:2181", "zkrootpath", "/j36");
    }

    private static JSONObject profile() throws Exception {
        return JSON.parseObject(Files.readString(dir.resolve("dev_env/update.json")));
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static String md5(Path file) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest
        // starting with byte 0x0f still gives 32 hex characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
    }
}
