/*
 * Tests several small services, each against rows that the test saves itself through the TestData
 * helpers or the save helpers. They cover lookups and uniqueness checks for data warehouse, Redis
 * and Nacos rows, the link from a vector database to its tenants, ISV values and database tasks,
 * web client file lists, and archive keys per data center. Each test works on its own rows; one
 * nanoTime-based TAG, or a nanoTime environment id, keeps the rows apart from other runs.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.service.WebClientFilesDataService.WebClientFiles;
import kd.bos.mc.utils.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J20SmallRegistriesTest {

    /**
     * One unique prefix per class for numbers and names, so the existence and uniqueness checks
     * only see rows from this run.
     */
    private static final String TAG = "J20-" + System.nanoTime();

    @Test
    void connectionRegistries() {
        // id saves the row from field and value pairs and returns its id.
        long dw = id("mc_data_warehouse_entity", "number", TAG, "password", "dw-psd");
        // The second argument is the id to leave out: with 0 the row counts as a duplicate, and
        // with its own id it does not.
        assertTrue(DataWarehouseService.exists(TAG, 0L));
        assertFalse(DataWarehouseService.exists(TAG, dw));
        assertEquals("dw-psd", DataWarehouseService.getPassword(dw));

        long redis = id("mc_redis_entity", "name", TAG, "ip", "127.0.0.1", "port", "6379", "password", "r-psd");
        // uniqueName is false when another row has the name, and true when the only match is the
        // row being edited.
        assertFalse(RedisService.uniqueName(0L, TAG));
        assertTrue(RedisService.uniqueName(redis, TAG));
        assertEquals("r-psd", RedisService.getPassword(redis));
        assertEquals("127.0.0.1", RedisService.queryOne(redis).getString("ip"));

        long nacos = id("mc_nacos_entity", "number", TAG, "url", "127.0.0.1:8848");
        assertEquals("127.0.0.1:8848", NacosService.get(nacos).getString("url"));
    }

    @Test
    void vectorDbsHandOutTheirTenants() {
        DynamicObject tenant = save("mc_tenants", "billno", TAG, "name", TAG);
        DynamicObject db = BusinessDataServiceHelper.newDynamicObject("mc_vector_db_entity");
        db.set("number", TAG);
        db.set("url", "http://127.0.0.1:19530");
        // The tenant is attached through the tenants collection entry's fbasedataid.
        db.getDynamicObjectCollection("tenants").addNew().set("fbasedataid", tenant);
        SaveServiceHelper.save(new DynamicObject[]{db});
        long other = id("mc_vector_db_entity", "number", TAG + "-b");

        // For a tenant, the deploy lookup returns the vector database that lists it.
        assertEquals("http://127.0.0.1:19530", VectorDbService.get4Deploy(tenant.getLong("id")).getString("url"));
        // Seen from the other database, the tenant counts as assigned elsewhere; the database that
        // holds it does not list it as other.
        assertTrue(VectorDbService.getOtherDistributedTenantIds(other).contains(tenant.getLong("id")));
        assertFalse(VectorDbService.getOtherDistributedTenantIds(db.getLong("id")).contains(tenant.getLong("id")));
    }

    @Test
    void isvInfoAndDatabaseTasks() {
        // A nanoTime value stands in as a unique environment id, and is reused as the data center
        // id of the task.
        long env = System.nanoTime();
        save("mc_datasave_isv_entity", "envid", env, "tenantid", 7L, "dcid", 8L, "value", "isv-a");
        assertEquals("isv-a", IsvInfoService.get4Deploy(env).get(0).getString("value"));
        assertEquals("isv-a", IsvInfoService.get4Save(env, 7L, 8L).getString("value"));
        // get4Save matches on environment, tenant and data center together; data center 9 has no
        // row, so it returns null.
        assertNull(IsvInfoService.get4Save(env, 7L, 9L));

        DataBaseTask task = new DataBaseTask();
        task.setStatus("1");
        task.setDataCenterId(env);
        task.setLogs("start");
        task.setCreateTime(new Date());
        // The first save inserts and returns the new id. After setId, the second save must update
        // that same row and return the same id.
        long id = DataBaseTaskService.save(task);
        task.setId(id);
        task.setStatus("2");
        task.setLogs("done");
        task.setConsumeTime(new Date());
        Date modified = new Date();
        task.setModifyTime(modified);
        task.setLogsTag("done\nwith details");
        assertEquals(id, DataBaseTaskService.save(task));
        DynamicObject row = DataBaseTaskService.get4Api(id);
        // The task fields map to columns: status to exestatus, logs to exelogs, logsTag to
        // exelogs_tag.
        assertEquals("2", row.getString("exestatus"));
        assertEquals("done", row.getString("exelogs"));
        assertEquals("done\nwith details", row.getString("exelogs_tag"));
        assertEquals(modified, row.getDate("modifytime"));
        assertEquals(env, row.getLong("datacenterid"));
    }

    @Test
    void webClientFilesAreReplacedPerTenantAndKeys() {
        WebClientFiles files = new WebClientFiles();
        files.setTenantId(TAG);
        files.setKeys("k1");
        files.setDcid("1");
        files.setIsv("kingdee");
        files.setFiles(Arrays.asList(file("a.js"), file("b.js")));
        WebClientFilesDataService.saveWebClientFiles(files);
        // A second save for the same tenant and keys replaces the list: only c.js remains, not
        // three files.
        files.setFiles(Collections.singletonList(file("c.js")));
        WebClientFilesDataService.saveWebClientFiles(files);

        WebClientFiles read = WebClientFilesDataService.getWebClientFilesByKeysAndTenant("k1", TAG);
        assertEquals(1, read.getFiles().size());
        assertEquals("c.js", read.getFiles().get(0).getName());
        assertEquals("/web/c.js", read.getFiles().get(0).getDestPath());
        assertTrue(read.getFiles().get(0).isNeedUpdate());
        assertEquals("kingdee", read.getIsv());
        // Unknown keys still return an object, but its file list is null.
        assertNull(WebClientFilesDataService.getWebClientFilesByKeysAndTenant("k2", TAG).getFiles());
    }

    /**
     * Builds a file entry whose destination is "/web/" plus its name, marked as needing an update.
     */
    private static WebClientFilesDataService.File file(String name) {
        WebClientFilesDataService.File file = new WebClientFilesDataService.File();
        file.setName(name);
        file.setDestPath("/web/" + name);
        file.setNeedUpdate(true);
        return file;
    }

    @Test
    void archiveKeysPerDataCentre() {
        DynamicObject dbKey = save("mc_dbkey_entity", "number", TAG);
        // The comma-separated routekey value "r1,r2" is split into a list.
        save("routekey_entity", "dbkey", dbKey, "routekey", "r1,r2");
        assertEquals(Arrays.asList("r1", "r2"), ArchiveKeyService.getRouteKeys(dbKey.getLong("id")));

        DynamicObject def = ArchiveKeyService.get(dbKey);
        // The proposed archive number is the dbkey number, an underscore and the current year.
        assertEquals(TAG + "_" + DateUtils.getYear(), def.getString("number"));
        ArchiveKeyService.save(def.getString("number"), "归档", "说明", dbKey, 11L);
        // Saving the same number for data center 11 again updates the name instead of adding a
        // row.
        ArchiveKeyService.save(def.getString("number"), "归档2", "说明", dbKey, 11L);
        DynamicObject saved = ArchiveKeyService.get(def.getString("number"), 11L);
        assertEquals("归档2", saved.getString("name"));
        assertEquals(TAG, saved.getDynamicObject("routekey").getString("number"));
        // Archive keys are per data center, so data center 12 finds nothing.
        assertNull(ArchiveKeyService.get(def.getString("number"), 12L));
    }
}
