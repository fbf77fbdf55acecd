/*
 * Serves an app store directory through OpenRestyServer and registers three instances on
 * MonitorServer. It then checks which instances MonitorRestartHelper marks for restart when a
 * given jar changes, and what restart request it sends. The XML files form a chain: domain_bos.xml
 * maps domain FI to libs/fi.xml, which lists biz/fi_gl.xml, which lists fi-gl.jar. The BOSLIBS
 * property selects bos.xml or bos_lite.xml, and trd/trd.xml lists the third-party jars.
 */
package kd.bos.mc.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stubserver.MonitorServer;
import kd.bos.stubserver.OpenRestyServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J37MonitorRestartTest {

    @TempDir
    static Path dir;

    private static final MonitorServer MONITOR = new MonitorServer("monitor", "j37-pwd");
    private static OpenRestyServer appStore;

    @BeforeAll
    static void start() throws Exception {
        appStore = new OpenRestyServer(dir);
        appStore.start();
        MONITOR.start();
        // This URL reaches each instance as APPSTORE_URL, and the helper reads the XML chain from
        // there.
        String url = appStore.url() + "appstore";
        write("bos/bos.xml", "<zips><zip>bos-core.jar</zip></zips>");
        write("bos/bos_lite.xml", "<root><zips><zip>lite.jar</zip></zips></root>");
        write("domain_bos.xml", "<root><DOMAINS><DOMAIN><KEY>FI</KEY><VALUE>libs/fi.xml</VALUE></DOMAIN></DOMAINS></root>");
        write("libs/fi.xml", "<root><libs><lib>biz/fi_gl.xml</lib></libs></root>");
        write("trd/trd.xml", "<zips><zip>trd-a.jar</zip></zips>");
        write("biz/fi_gl.xml", "<zips><zip>fi-gl.jar</zip></zips>");
        // fi-1 has its jars resolved through the FI domain, hr-1 through BOSLIBS bos_lite.xml, and
        // old-1 is flagged as not running in a container.
        MONITOR.addInstance("j37", "mservice-fi", "fi-1", props(url, "true", "domain", "FI"));
        MONITOR.addInstance("j37", "mservice-hr", "hr-1", props(url, "true", "BOSLIBS", "bos_lite.xml"));
        MONITOR.addInstance("j37", "mservice-old", "old-1", props(url, "false", "BOSLIBS", "bos.xml"));
    }

    @AfterAll
    static void stop() {
        MONITOR.stop();
        appStore.stop();
    }

    @Test
    void instancesWhoseJarsChangedAreScrollRestarted() throws Exception {
        MonitorRestartHelper helper = new MonitorRestartHelper(new Monitor(MONITOR.url(), "monitor", "j37-pwd"));
        assertTrue(helper.isCurrentCluster("j37"));

        List<InstanceInfoDto> instances = helper.fetchInstanceInfo();
        // Only two of the three instances come back; the one flagged false for
        // isRunningInsideContainer is not among them.
        assertEquals(2, instances.size());
        Set<String> restart = apps(instances, "fi-gl.jar");
        assertEquals(Collections.singleton("mservice-fi"), restart);
        // mservice-fi sets no BOSLIBS yet is still matched by bos-core.jar from bos/bos.xml.
        // mservice-hr, whose BOSLIBS names bos_lite.xml, is matched only by lite.jar.
        assertEquals(Collections.singleton("mservice-fi"), apps(instances, "bos-core.jar"));
        assertEquals(Collections.singleton("mservice-hr"), apps(instances, "lite.jar"));
        // trd-a.jar from trd/trd.xml affects both fetched instances.
        assertEquals(2, apps(instances, "trd-a.jar").size());

        assertEquals(1, helper.fetchAppInstances(restart).get("mservice-fi").size());
        helper.scrollRestart(restart);
        // Reads the most recent restart form that MonitorServer recorded, which is the request
        // that scrollRestart just sent.
        JSONObject form = MONITOR.getRestarts().get(MONITOR.getRestarts().size() - 1);
        assertEquals("scroll", form.getString("restartType"));
        assertEquals("serial", form.getString("parallelType"));
        assertEquals("mservice-fi", form.getJSONArray("selectAppNames").getString(0));
    }

    @Test
    void monitorRefusalsAreReported() throws Exception {
        Monitor monitor = new Monitor(MONITOR.url(), "monitor", "j37-pwd");
        // With the right password this call must complete without throwing.
        monitor.isConnectable();
        assertTrue(monitor.isRunningInsideContainer());
        // An empty app set is refused, and the message carries the EMPTY_APP_NAME description.
        MonitorInvocationException empty = assertThrows(MonitorInvocationException.class, () -> monitor.scrollRestart(Collections.emptySet()));
        assertTrue(empty.getMessage().contains(MonitorStatus.EMPTY_APP_NAME.getDesc()), empty.getMessage());

        Monitor wrong = new Monitor(MONITOR.url(), "monitor", "bad");
        MonitorInvocationException e = assertThrows(MonitorInvocationException.class, wrong::isConnectable);
        assertTrue(e.getMessage().contains(MonitorStatus.NO_AUTH.getDesc()), e.getMessage());
        // With a bad password, isRunningInsideContainer returns false, while isConnectable throws.
        assertFalse(wrong.isRunningInsideContainer());
    }

    /**
     * Collects the app names of instances whose needRestart is true when only changedJar has
     * changed.
     */
    private static Set<String> apps(List<InstanceInfoDto> instances, String changedJar) {
        return instances.stream().filter(i -> i.needRestart(Collections.singleton(changedJar)))
                .map(InstanceInfoDto::getAppName).collect(Collectors.toSet());
    }

    /**
     * Builds an instance's properties: the app store URL, the container flag, and one extra key
     * that selects its jar list.
     */
    private static Map<String, String> props(String appStoreUrl, String inContainer, String key, String value) {
        Map<String, String> props = new HashMap<>();
        props.put("APPSTORE_URL", appStoreUrl);
        props.put("isRunningInsideContainer", inContainer);
        props.put(key, value);
        return props;
    }

    private static void write(String name, String xml) throws Exception {
        Path file = dir.resolve("appstore").resolve(name);
        Files.createDirectories(file.getParent());
        // Prepends an XML declaration to each fragment before writing it under appstore/name,
        // creating parent folders first.
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }
}
