/*
 * Exercises the self-configuration store through both its ORM-based and its SQL-based accessors,
 * plus the patch-warehouse settings SelfParamsHelper builds from those keys and the way the
 * management version is chosen from data-centre version rows. Each test writes through
 * SelfConfService and reads back along another path. Keys that must not clash get a nanoTime
 * suffix, while fixed keys such as patchwarehousemachine are simply overwritten.
 */
package kd.bos.mc.upgrade.self;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.MCVersionUtils;

import org.junit.jupiter.api.Test;

class J19SelfConfigTest {

    private final SelfParamsHelper helper = SelfParamsHelper.getInstance();

    @Test
    void selfConfigValuesAreReadByOrmAndBySql() {
        // The nanoTime suffix keeps this run's key apart from rows left in the shared database by
        // earlier runs.
        String key = "j19." + System.nanoTime();
        SelfConfService.setMCSelfConf(key, " v1 ");
        SelfConfService.setMCSelfConf(key, " v2 ");
        // Writing the same key twice keeps the second value, and this read returns it trimmed: "
        // v2 " comes back as "v2".
        assertEquals("v2", SelfConfService.getMCSelfConf(key));
        assertEquals("v2", SelfConfService.getMcSelfConf(key, "j19.none").getString(key));
        // A missing key yields null rather than an exception.
        assertNull(SelfConfService.getMCSelfConf("j19.none"));
        // The SQL bulk read returns the value untrimmed, spaces included, so the two read paths
        // differ on whitespace.
        assertEquals(" v2 ", SelfConfService.getMcSelfConfigs(new String[]{key}).get(key));

        // 按键批量改值（SQL），再按 SQL 读取
        SelfConfService.setMcSelfConf(Collections.singletonMap(key, "v3"));
        Map<String, String> configs = SelfConfService.getMcSelfConfigs(new String[]{key, "j19.none"});
        // The absent key j19.none is left out of the map, not mapped to null.
        assertEquals(Collections.singletonMap(key, "v3"), configs);
    }

    @Test
    void selfUpgradeParamsAndMachines() {
        // The password is stored encoded; the Machine read back later must expose the plain
        // "secret".
        DynamicObject machine = save("mc_machine_entity", "ip", "127.0.0.1", "port", 2222, "loginuser", "mc",
                "loginpassword", Encrypters.encode("secret"), "usekeyfile", false);
        SelfConfService.setMCSelfConf("patchwarehousemachine", machine.getString("id"));
        SelfConfService.setMCSelfConf("patchwarehouseurl", "http://127.0.0.1/patch");
        SelfConfService.setMCSelfConf("mcstaticresourcepath", "/static" + File.separator);

        Machine read = helper.getPatchWarehouse();
        assertEquals("127.0.0.1", read.getIp());
        assertEquals(2222, read.getPort());
        assertEquals("secret", read.getPassword());
        // The URL was stored without a trailing separator and gains one on read; the static path
        // already ends with one and comes back unchanged, not doubled.
        assertEquals("http://127.0.0.1/patch" + File.separator, helper.getPatchWarehouseUrl());
        assertEquals("/static" + File.separator, helper.getStaticResourcePath());
        assertEquals(machine.getString("id"), SelfConfService.getPatchWarehouseMachineId());

        SelfConfService.setMCSelfConf("enable_mc_auth_login", "dev");
        assertTrue(SelfConfService.getAuthEnvList().contains("dev"));
    }

    @Test
    void mcVersionPrefersCosmicMcOverCosmicBos() {
        // Clears data-centre 0 rows for both products so only the rows saved below count.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER IN ('cosmic_mc', 'cosmic_bos')", new Object[0]);
        version("cosmic_bos", "5.0.018");
        // With only cosmic_bos present the version falls back to 5.0.018; once cosmic_mc is saved,
        // 5.0.019 wins, while getBosVersion still reports the cosmic_bos row.
        assertEquals("5.0.018", MCVersionUtils.getMcVersion());
        version("cosmic_mc", "5.0.019");
        assertEquals("5.0.019", MCVersionUtils.getMcVersion());
        assertEquals("5.0.018", helper.getBosVersion());
    }

    private static void version(String product, String version) {
        save("mc_datacenter_versions", "datacenterid", 0L, "productnumber", product, "version", version);
    }
}
