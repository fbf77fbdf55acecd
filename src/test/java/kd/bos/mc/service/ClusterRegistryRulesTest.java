/*
 * Checks how the service layer resolves environments and data centres. A green cluster linked from
 * a blue one reports the blue cluster's enabled data centres. Missing version rows get a default
 * only when asked for. The domain URL prefers the entry's tag value, and bad advance-config values
 * fall back to defaults. Upgrade info fills the tenant code into the domain template, and deleted
 * data centres vanish from the results.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mc.TestData;
import kd.bos.mc.upgrade.entity.UpgradeDcInfo;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class ClusterRegistryRulesTest {

    /**
     * Adds an unsaved row to the environment's advanceconfig collection; it is stored only when
     * the environment itself is saved.
     */
    private static void advance(DynamicObject env, String key, String value) {
        DynamicObject row = env.getDynamicObjectCollection("advanceconfig").addNew();
        row.set("advancekey", key);
        row.set("advancevalue", value);
    }

    @Test
    void greenClusterSeesTheBlueClustersDataCentersAndVersionsDefault() {
        String n = "rb" + System.nanoTime();
        DynamicObject green = save("mc_environment_entity", "number", n + "g");
        // Only blue carries bgcluster and the greencluster link; the tenant belongs to blue, yet
        // green must report the same data centres.
        DynamicObject blue = save("mc_environment_entity", "number", n + "b", "bgcluster", true, "greencluster", green);
        long tenantId = id("mc_tenants", "billno", n, "cluster", blue);
        long dc = id("mc_datacenter_entity", "number", n + "1", "tenantid", tenantId, "enable", "1");
        // This data centre deliberately has no version row, to exercise the default.
        long old = id("mc_datacenter_entity", "number", n + "2", "tenantid", tenantId, "enable", "1");
        save("mc_datacenter_versions", "datacenterid", dc, "productnumber", "cosmic_bos", "version", "5.0.2");

        Set<String> ids = Set.of(String.valueOf(dc), String.valueOf(old));
        assertEquals(ids, EnvironmentService.getEnableDcIds(green.getLong("id")));
        assertEquals(ids, EnvironmentService.getEnableDcIds(blue.getLong("id")));
        // 无版本记录的数据中心：需要默认值时为 3.0.000，否则为空
        assertEquals(Map.of(dc, "5.0.2", old, "3.0.000"), DataCenterService.getDCVersion(blue.getLong("id"), "cosmic_bos", true));
        // Without the default, the key is still present but maps to an empty string.
        assertEquals("", DataCenterService.getDCVersion(blue.getLong("id"), "cosmic_bos", false).get(old));
        // Only dc has a version row, so the environment version comes out as 5.0.2.
        assertEquals("5.0.2", EnvironmentService.getEnvVersionFromDcs(blue.getLong("id"), "cosmic_bos"));
    }

    @Test
    void clusterValuesPreferTheTagAndAdvanceConfigFallsBackOnBadValues() {
        String n = "rc" + System.nanoTime();
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", n);
        TestData.conf(env, TestData.domainConf(), "http://127.0.0.1:8001/ierp");
        // The first entry row gets a tag; getDomainUrl must return the tag, while
        // getDomainContextUrl keeps the plain value.
        env.getDynamicObjectCollection("entryentity").get(0).set("value_tag", "http://127.0.0.1:8002/ierp");
        // A non-numeric interval and a zero retry count are both expected to be replaced, by 20
        // and 10.
        advance(env, "mc.upgrade.restart.podcheck.interval", "abc");
        advance(env, "mc.upgrade.restart.podcheck.retrytimes", "0");
        SaveServiceHelper.save(new DynamicObject[]{env});
        long envId = env.getLong("id");

        assertEquals("http://127.0.0.1:8002/ierp", EnvironmentService.getDomainUrl(envId));
        assertEquals("http://127.0.0.1:8001/ierp", EnvironmentService.getDomainContextUrl(envId));
        assertEquals(Map.of("mc.upgrade.restart.podcheck.interval", 20, "mc.upgrade.restart.podcheck.retrytimes", 10),
                AdvanceConfigHelper.getRestartPodCheckConfig(envId));
        assertEquals(envId, EnvironmentService.getEnvironmentId(n));
        // An unknown environment number throws rather than returning a sentinel id.
        assertThrows(RuntimeException.class, () -> EnvironmentService.getEnvironmentId(n + "x"));
        // A null second argument is expected to raise KDException.
        assertThrows(KDException.class, () -> DataCenterService.getDataBasesByIds(List.of(envId), null));
    }

    @Test
    void upgradeInfoFillsTheTenantIntoTheDomainAndDeletedDataCentersDisappear() {
        String n = "ru" + System.nanoTime();
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", n);
        // The {tenantCode} placeholder is later replaced by the tenant's billno, n.
        TestData.conf(env, TestData.domainConf(), "http://127.0.0.1:8000/{tenantCode}/ierp");
        SaveServiceHelper.save(new DynamicObject[]{env});
        long tenantId = id("mc_tenants", "billno", n, "cluster", env);
        long dcId = id("mc_datacenter_entity", "number", n, "name", "中心" + n, "tenantid", tenantId, "enable", "1");

        List<UpgradeDcInfo> infos = DataCenterService.getUpgradeDcInfo(String.valueOf(dcId), env.getLong("id"));
        assertEquals("中心" + n + "|" + n + "|http://127.0.0.1:8000/" + n + "/ierp", infos.get(0).getName() + "|"
                + infos.get(0).getTenant() + "|" + infos.get(0).getServiceUrl());
        // An empty string signals the delete succeeded.
        assertEquals("", DataCenterService.deleteDBDataCenterById(dcId));
        assertEquals(Set.of(), EnvironmentService.getEnableDcIds(env.getLong("id")));
        // Once deleted, the data centre is neither enabled nor listed in upgrade info.
        assertEquals(List.of(), DataCenterService.getUpgradeDcInfo(String.valueOf(dcId), env.getLong("id")));
    }
}
