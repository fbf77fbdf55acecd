/*
 * Checks the version-record service against rows saved in mc_datacenter_versions. Two data-centre
 * ids get five product rows with product numbers in mixed case. The test then checks the
 * per-centre current-version map, loading by product, the row list of one centre, and the ids with
 * no loaded version. Last, it builds the merged VersionDetail list row by row.
 */
package kd.bos.mc.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.core.env.version.VersionDetail;
import kd.bos.mc.core.env.version.VersionRecord;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J26VersionRecordTest {

    @Test
    void currentVersionsPerProductKeepTheHighest() {
        // System.nanoTime gives ids unlikely to match rows saved by earlier runs; dc2 + 1 then
        // serves as a centre with no rows at all.
        long dc1 = System.nanoTime();
        long dc2 = dc1 + 1;
        SaveServiceHelper.save(new DynamicObject[]{version(dc1, "COSMIC_BOS", "6.0.3", 1000), version(dc1, "cosmic_biz", "6.1.0", 2000),
                version(dc2, "COSMIC_BOS", "6.0.12", 3000), version(dc2, "cosmic_biz", "6.0.9", 4000),
                version(dc2, "cosmic_hr", "5.0.1", 5000)});

        // Keys come back lower-cased (COSMIC_BOS is saved, cosmic_bos is expected), and cosmic_hr
        // is absent because only dc2 has it.
        assertEquals(Map.of("cosmic_bos", "6.0.3", "cosmic_biz", "6.1.0"), VersionRecordService.getMapCurrVersions(dc1));
        assertEquals("6.0.12", VersionRecordService.loadCurrentVersions(List.of(dc1, dc2), Set.of("COSMIC_BOS"))
                .get(String.valueOf(dc2)).get("cosmic_bos"));
        assertEquals("cosmic_biz", VersionRecordService.getCurrentVersions(dc1).get(0).getString("productnumber"));
        // dc1 and dc2 both have COSMIC_BOS loaded, so of the three ids only dc2 + 1 is expected to
        // remain.
        assertEquals(List.of(dc2 + 1), VersionRecordService.filterNewDatacenterIds(List.of(dc1, dc2, dc2 + 1),
                VersionRecordService.listLoadCurrentVersion(List.of(dc1, dc2), "COSMIC_BOS")));

        VersionRecord record = new VersionRecord(VersionRecord.Version.JSON);
        record.setVersionDetails(VersionRecordService.initVersionDetails());
        List<VersionDetail> details = record.getVersionDetails().get("v");
        try (DataSet rows = ORM.create().queryDataSet("J26", "mc_datacenter_versions",
                "productnumber fproductnumber, version fversion, productname fproductname, isv fisv, region fregion,"
                        + " formatver fformatver, displayname fdisplayname, executetime fexecutetime",
                new QFilter[]{new QFilter("datacenterid", "in", List.of(dc1, dc2))})) {
            for (Row row : rows) {
                // Five rows go in and two details are expected out. COSMIC_BOS from dc1 and dc2
                // merge into 6.0.12 at time 3000. cosmic_biz keeps dc1's 6.1.0 with its time 2000,
                // not dc2's later 4000. cosmic_hr 5.0.1 is dropped. No displayname was saved, yet
                // the expected display name equals the version.
                VersionRecordService.createVersionDetail(row, details);
            }
        }
        // 6.0.12 is above 6.0.3 (numeric parts); versions below 6.0 are left out
        assertEquals(List.of("COSMIC_BOS 6.0.12 6.0.12 3000", "cosmic_biz 6.1.0 6.1.0 2000"), details.stream()
                .map(d -> d.getProductNumber() + " " + d.getVersion() + " " + d.getDisplayName() + " " + d.getLastUpdateTime())
                .collect(Collectors.toList()));
    }

    private static DynamicObject version(long dcId, String product, String version, long executeTime) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_versions");
        obj.set("datacenterid", dcId);
        obj.set("productnumber", product);
        obj.set("version", version);
        obj.set("executetime", new Date(executeTime));
        return obj;
    }
}
