/*
 * Runs SyncDataCenterUpdater against an H2 server from TestData.H2 and checks what OpenTenant
 * received for each tenant and action. dataCenter() saves a language, a time zone, a tenant with a
 * default language entry, and an H2 connection with an encoded password. It then builds a
 * DataCenter with sys and wfs databases on that connection. One test checks the full push on
 * success. The others check that a missing admin phone, or a database that rejects the password,
 * stops the sync with its message before a later action is received.
 */
package kd.bos.mc.tenant;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bas.tenant.actions.OpenTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.mc.TestData;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J40DataCenterInitTest {

    @RegisterExtension
    static final TestData.H2 H2 = new TestData.H2();

    private static DataCenter dataCenter(String phone, String password) {
        String tag = "j40" + System.nanoTime();
        DynamicObject lang = save("inte_language", "number", "zh_CN", "name", "简体中文");
        DynamicObject zone = save("inte_timezone", "number", "Asia/Shanghai");
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("billno", tag);
        tenant.set("name", tag);
        tenant.set("timezone", zone.getLong("id"));
        DynamicObject entry = tenant.getDynamicObjectCollection("languageentry").addNew();
        entry.set("langid", String.valueOf(lang.getLong("id")));
        entry.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        // The password is stored encoded. The root organisation later receives the plain value, as
        // the j40-pw assertion shows.
        long conn = id("mc_dbconnection_entity", "dbtype", "h2", "ip", "127.0.0.1", "port", H2.port(), "username", "sa",
                "password", Encrypters.encode(password));

        DataCenter dc = new DataCenter();
        dc.setTenantId(tenant.getLong("id"));
        dc.setDcName(tag);
        dc.setAdminPhone(phone);
        dc.setAdminEmail("admin@j40.test");
        List<DataBase> dbs = new ArrayList<>();
        for (String key : new String[]{"sys", "wfs"}) {
            DataBase db = new DataBase();
            db.setIds(Collections.singletonList(key));
            db.setDbId(conn);
            // Each instance is named after the tag and key, so the sys database is the data centre
            // name plus _sys.
            db.setDbinstance(tag + "_" + key);
            dbs.add(db);
        }
        dc.setDataBaseList(dbs);
        return dc;
    }

    @Test
    void sysDatabaseIsInitialisedThroughTheTenantActions() {
        DataCenter dc = dataCenter("13800000040", "j40-pw");
        String tenantId = String.valueOf(dc.getTenantId());
        // The two flags are passed as false and true.
        SyncDataCenterUpdater.synchronizeDataCenter(dc, false, true);

        Map<String, String> root = OpenTenant.received(tenantId, "setRootOrg");
        assertEquals(dc.getDcName(), root.get("name"));
        // The URL must reach the H2 server's port and the in-memory sys database of this data
        // centre.
        assertTrue(root.get("dburl").startsWith("jdbc:h2:tcp://127.0.0.1:" + H2.port() + "/mem:" + dc.getDcName() + "_sys"),
                root.get("dburl"));
        assertEquals("j40-pw", root.get("psd"));
        Map<String, String> params = OpenTenant.received(tenantId, "setSysParams");
        assertTrue(Long.parseLong(params.get("timezone")) > 0);
        // The language list arrives as a JSON array whose first entry has NUMBER zh_CN, the
        // language saved in dataCenter().
        assertEquals("zh_CN", JSONArray.parseArray(OpenTenant.received(tenantId, "initLanguage").get("languageList"))
                .getJSONObject(0).getString("NUMBER"));
        assertEquals("13800000040", OpenTenant.received(tenantId, "setSuperAdmin").get("phone"));
        // After a successful sync this action is never received.
        assertNull(OpenTenant.received(tenantId, "importYzjData4TenantMgr"));

        // 工作流库中的消息渠道推送到数据中心
        long channelId = DB.genLongId("t_msg_channel");
        // Channel rows go into both the channel table and its localized table on the workflow
        // route. synchronizeMsgChannel pushes both by channel id.
        DB.execute(DBRoute.workflow, "INSERT INTO t_msg_channel (FID, FNUMBER, FCATEGORY) VALUES (?, ?, ?)",
                channelId, "email-" + channelId, "email");
        DB.execute(DBRoute.workflow, "INSERT INTO t_msg_channel_l (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)",
                DB.genLongId("t_msg_channel_l"), channelId, "zh_CN", "邮件");
        SyncDataCenterUpdater.synchronizeMsgChannel(dc, channelId);
        Map<String, String> channel = OpenTenant.received(tenantId, "setMsgChannel");
        assertTrue(channel.get("t_msg_channel").contains("email-" + channelId));
        assertTrue(channel.get("t_msg_channel_l").contains("邮件"));
    }

    @Test
    void missingAdminPhoneIsRefusedWithItsMessage() {
        DataCenter dc = dataCenter(null, "j40-pw");
        KDException e = assertThrows(KDException.class, () -> SyncDataCenterUpdater.synchronizeDataCenter(dc, false, true));
        // The message wraps the server's parameter error under the admin push prefix.
        assertEquals("管理员信息推送失败：parameter phone is empty", e.getMessage());
        // setSuperAdmin is never received when the phone is missing.
        assertNull(OpenTenant.received(String.valueOf(dc.getTenantId()), "setSuperAdmin"));
    }

    @Test
    void unreachableDatabaseIsRefusedWithTheDriversMessage() throws Exception {
        DataCenter dc = dataCenter("13800000041", "wrong-pw");
        // 分库已存在，口令另有其值
        String url = "jdbc:h2:tcp://127.0.0.1:" + H2.port() + "/mem:" + dc.getDcName() + "_sys;DB_CLOSE_DELAY=-1";
        // Opening the sys database first creates it with the password j40-pw. DB_CLOSE_DELAY=-1
        // keeps it alive after close, so the sync's login with wrong-pw gets H2's error.
        DriverManager.getConnection(url, "sa", "j40-pw").close();
        KDException e = assertThrows(KDException.class, () -> SyncDataCenterUpdater.synchronizeDataCenter(dc, false, true));
        assertTrue(e.getMessage().startsWith("同步根组织数据失败：Wrong user name or password"), e.getMessage());
        // The root organisation action is never received when the connection fails.
        assertNull(OpenTenant.received(String.valueOf(dc.getTenantId()), "setRootOrg"));
    }
}
