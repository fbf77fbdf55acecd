/*
 * Exercises the SelfUpgradeController lifecycle. upgradeShutdownInit marks a running upgrade as
 * interrupted, startUpgrade allows only one running upgrade and records it, and listUpgradeRecord
 * pages the records newest first. It then checks which data-centre-0 version row getPatchVersion
 * reports. Records from other tests may exist, so counts are checked against the starting count.
 */
package kd.bos.mc.core.selfupgrade;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.junit.jupiter.api.Test;

class J46SelfUpgradeTest {

    @Test
    void oneUpgradeRunsUntilRestartInterruptsIt() throws Exception {
        // Clears any upgrade left running by earlier tests; otherwise the startUpgrade below would
        // be refused.
        SelfUpgradeController.upgradeShutdownInit();
        int before = SelfUpgradeController.getUpgradeRecordCount();
        long first = SelfUpgradeController.startUpgrade(Map.of("path", "/patch/mc-5.0.020.zip", "product", "cosmic_mc"));
        assertTrue(SelfUpgradeController.isUpdating());
        assertEquals("cosmic_mc", SelfUpgradeController.getRunningLog().getJSONObject("updateInfo").getString("product"));
        JSONObject status = SelfUpgradeController.getStatusLog(first);
        assertEquals("running", status.getString("updateStatus"));
        assertEquals("/patch/mc-5.0.020.zip", status.getJSONObject("updateInfo").getString("path"));
        // A second start while one is running throws, and as the next assertion shows, it adds no
        // record.
        assertThrows(RuntimeException.class, () -> SelfUpgradeController.startUpgrade(Map.of("product", "cosmic_bos")));
        assertEquals(before + 1, SelfUpgradeController.getUpgradeRecordCount());

        // Simulates a restart: the running record becomes interrupted and gains a finish time.
        SelfUpgradeController.upgradeShutdownInit();
        assertFalse(SelfUpgradeController.isUpdating());
        assertEquals("interrupted", SelfUpgradeController.getStatusLog(first).getString("updateStatus"));
        assertTrue(SelfUpgradeController.getStatusLog(first).containsKey("finishtime"));

        long second = SelfUpgradeController.startUpgrade(Map.of("product", "cosmic_bos"));
        assertNotEquals(first, second);
        // Page 0 of size 2 lists newest first, so the second upgrade comes before the first. Page
        // 1 of size 1 then holds the first.
        JSONArray page = SelfUpgradeController.listUpgradeRecord(0, 2);
        assertEquals(second, page.getJSONObject(0).getLongValue("updateId"));
        assertEquals(first, page.getJSONObject(1).getLongValue("updateId"));
        assertEquals(first, SelfUpgradeController.listUpgradeRecord(1, 1).getJSONObject(0).getLongValue("updateId"));
        assertEquals(before + 2, SelfUpgradeController.getUpgradeRecordCount());
        // Leaves no running upgrade behind for other tests.
        SelfUpgradeController.upgradeShutdownInit();

        // Removes earlier version rows for data centre 0 so the reads below see only the rows
        // saved here.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER IN ('cosmic_mc', 'cosmic_bos')", new Object[0]);
        save("mc_datacenter_versions", "datacenterid", 0L, "productnumber", "cosmic_bos", "version", "5.0.018");
        // With only a cosmic_bos row, its version is returned. Once a cosmic_mc row exists,
        // 5.0.020 wins, and the bos version is still reported as bosVersion.
        assertEquals("5.0.018", SelfUpgradeController.getPatchVersion());
        save("mc_datacenter_versions", "datacenterid", 0L, "productnumber", "cosmic_mc", "version", "5.0.020");
        assertEquals("5.0.020", SelfUpgradeController.getPatchVersion());
        assertEquals("5.0.018", SelfUpgradeController.getPatchDescription().getString("bosVersion"));
    }
}
