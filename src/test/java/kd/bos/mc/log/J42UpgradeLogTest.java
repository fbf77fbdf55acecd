/*
 * Covers three upgrade-record services backed by the base database. UpgradeLoggerHelper step logs
 * are read back as formatted lines. ConfigPackVersionService keeps the latest version per pack
 * plus a history row per save. SQLScriptRecordService remembers executed script names. Names and
 * ids use System.nanoTime, so every run starts from absent records.
 */
package kd.bos.mc.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.exception.MCException;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.version.ConfigPackVersionService;
import kd.bos.mc.version.SQLScriptRecordService;

import org.junit.jupiter.api.Test;

class J42UpgradeLogTest {

    @Test
    void stepLogIsWrittenAndReadBackFormatted() {
        long updateId = System.nanoTime();
        UpgradeLoggerHelper logger = new UpgradeLoggerHelper(7L, updateId, ProcessCode.APPSTORE_UPDATE);
        logger.info("appstore cleaned");
        logger.warn("slow copy");
        logger.error("copy failed");
        // Same update id but a different process code, so this line must not show up in the
        // appstoreUpdate log.
        new UpgradeLoggerHelper(7L, updateId, ProcessCode.STATIC_RESOURCE).info("other step");

        JSONArray lines = UpgradeLoggerHelper.getFormatLog(updateId, "appstoreUpdate");

        assertEquals(3, lines.size());
        // Each line is a timestamp, the level in brackets, the update id in brackets, then the
        // message, joined by " - ".
        String pattern = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - \\[%s] - \\[" + updateId + "] - %s";
        assertTrue(lines.getString(0).matches(String.format(pattern, "INFO", "appstore cleaned")), lines.getString(0));
        assertTrue(lines.getString(1).matches(String.format(pattern, "WARN", "slow copy")), lines.getString(1));
        assertTrue(lines.getString(2).matches(String.format(pattern, "ERROR", "copy failed")), lines.getString(2));
    }

    @Test
    void configPackSavedTwiceKeepsTheLatestAndItsHistory() {
        String pack = "pack_" + System.nanoTime();
        ConfigPackVersionService service = new ConfigPackVersionService();
        assertFalse(service.exists(pack));

        service.saveOrUpdate(pack, "http://127.0.0.1/p1.zip", "基础", "cosmic_bos", "5.0.1", 1L);
        service.saveOrUpdate(pack, "http://127.0.0.1/p2.zip", "基础", "cosmic_bos", "5.0.2", 2L);

        assertTrue(service.exists(pack));
        // loadConfigPackVersions maps each pack name to its current version, which is the one
        // saved last.
        assertEquals("5.0.2", service.loadConfigPackVersions().get(pack));
        // History rows are ordered by update id, 1 then 2, so the versions come back in save
        // order.
        List<String> history = DB.query(DBRoute.base,
                "SELECT FVERSION FROM T_MC_CONFIGPACK_VERSIONS_R WHERE FPACKNAME = ? ORDER BY FUPDATEID",
                new Object[]{pack}, rs -> {
                    List<String> versions = new ArrayList<>();
                    while (rs.next()) {
                        versions.add(rs.getString(1));
                    }
                    return versions;
                });
        assertEquals(List.of("5.0.1", "5.0.2"), history);
        // An empty pack name is refused with MCException.
        assertThrows(MCException.class, () -> service.saveOrUpdate("", "u", "n", "p", "1", 3L));
    }

    @Test
    void scriptRecordIsFoundOnceWritten() {
        String script = "kdmc_" + System.nanoTime() + ".sql";
        assertFalse(SQLScriptRecordService.existScript(script));
        SQLScriptRecordService.writeScriptRecord(script);
        assertTrue(SQLScriptRecordService.existScript(script));
    }
}
