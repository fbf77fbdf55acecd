/*
 * Tests UpgradeOptionService and UpgradeRecordService on rows saved by the tests. Option values
 * are read from an environment's own JSON row first, then from a global row with a fixed id, and
 * then from a default that does not depend on the default the caller passes. The advance config
 * map converts raw option strings into typed text. Record validation compares an environment's
 * stored upgrade records against the product versions and patch names passed in, and returns an
 * ErrorCode that names the offending records, or null.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J25UpgradeOptionRecordTest {

    /**
     * Fixed id of the global option row consulted when an environment has no row or no value for
     * an option.
     */
    private static final long GLOBAL_OPTION_ID = 1559560200514451456L;

    @Test
    void optionsOfAClusterFallBackToTheGlobalRowAndToEachOptionsDefault() {
        long envId = System.nanoTime();
        DynamicObject own = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_option");
        own.set("envid", envId);
        // jar_hotswap "maybe" is not a recognised value; the map below turns it into "false".
        own.set("config_tag", "{\"max_q\":\"10\",\"cluster_restart\":\"1\",\"dm_timeout\":\"20\",\"jar_hotswap\":\"maybe\"}");
        // The global row is updated if it exists and created with this id if not; either way its
        // config_tag is overwritten with max_q 5.
        DynamicObject global = BusinessDataServiceHelper.loadSingle(GLOBAL_OPTION_ID, "mc_upgrade_option");
        if (global == null) {
            global = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_option");
            global.set("id", GLOBAL_OPTION_ID);
        }
        global.set("config_tag", "{\"max_q\":\"5\"}");
        SaveServiceHelper.save(new DynamicObject[]{own, global});

        assertEquals(10, UpgradeOptionService.getMaxQ(envId));
        // Neither row sets rebuild_parallel_size, yet 5 is expected rather than the 0 passed in.
        assertEquals(5, UpgradeOptionService.getUpgradeOption("rebuild_parallel_size", envId, 0));
        Map<String, String> cfg = UpgradeOptionService.getClusterAdvanceCfgMap(envId);
        assertEquals("10", cfg.get("mc.upgrade.maxq"));
        assertEquals("true", cfg.get("mc.upgrade.clusterrestart"));
        // dm_timeout "20" becomes 20 × 60000 = 1200000, matching minutes converted to
        // milliseconds.
        assertEquals("1200000", cfg.get("mc.upgrade.dmtimeout"));
        assertEquals("false", cfg.get("mc.upgrade.jarhotswap"));

        long noOwnRow = envId + 1;
        assertEquals(5, UpgradeOptionService.getMaxQ(noOwnRow));
        // This environment has no row and the global row lacks upgrade_appstore, yet TRUE is
        // expected over the FALSE passed in.
        assertEquals(Boolean.TRUE, UpgradeOptionService.getUpgradeOption("upgrade_appstore", noOwnRow, Boolean.FALSE));
    }

    @Test
    void backPortCheckRefusesRecordsMissingFromThePatch() {
        long envId = System.nanoTime();
        UpgradeRecordService.addNewUpgradeRecords(envId, "cosmic_bos", "5.0.1", "bos_fix_1", "app", "ptc");
        UpgradeRecordService.addNewUpgradeRecords(envId, "cosmic_biz", "5.0.1", "biz_fix_1", "app", "ptc");
        // cosmic_bos is targeted at 5.0.2, unlike its 5.0.1 record; cosmic_biz stays at 5.0.1.
        Map<String, String> products = Map.of("cosmic_bos", "5.0.2", "cosmic_biz", "5.0.1");

        // Only the cosmic_bos record is reported, because its product version differs and "other"
        // does not include bos_fix_1.
        ErrorCode error = UpgradeRecordService.upgradeRecordValidate(envId, products, Set.of("other"), "app", 2);

        assertEquals("MC-009-001", error.getCode());
        assertTrue(error.getMessage().contains("bos_fix_1"), error.getMessage());
        assertFalse(error.getMessage().contains("biz_fix_1"), error.getMessage());
        // Listing bos_fix_1 among the patch names clears the check.
        assertNull(UpgradeRecordService.upgradeRecordValidate(envId, products, Set.of("bos_fix_1"), "app", 7));
        // With the last argument 3, and "other" as the patch name, the same records pass.
        assertNull(UpgradeRecordService.upgradeRecordValidate(envId, products, Set.of("other"), "app", 3));
        // 无产品版本时不按产品过滤
        assertTrue(UpgradeRecordService.upgradeRecordValidate(envId, Map.of(), Set.of("other"), "app", 2).getMessage()
                .contains("biz_fix_1"));

        UpgradeRecordService.addNewUpgradeRecords(envId, "cosmic_bos", "5.0.1", "bos_dc_fix", "dc", "ptc");
        // The list overload checks "dc" type records and prefixes each entry with the environment
        // id in brackets.
        ErrorCode dcError = UpgradeRecordService.upgradeRecordValidate(List.of(envId), products, Set.of(), 5);
        assertTrue(dcError.getMessage().contains("[" + envId + "]-> 安装记录：bos_dc_fix"), dcError.getMessage());

        // Deleting bos_fix_1 for type "app" leaves only the cosmic_biz record, which passes the
        // product version check.
        UpgradeRecordService.deleteUpgradeRecords(envId, Set.of("bos_fix_1"), "app");
        assertNull(UpgradeRecordService.upgradeRecordValidate(envId, products, Set.of("other"), "app", 2));
    }
}
