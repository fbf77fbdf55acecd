/*
 * Runs the microservice client utilities against an in-process MserviceServer standing in for a
 * business cluster. setUp saves a cluster whose service URL is the stub, plus a tenant with two
 * enabled data centres. It also hands the tenant's open-API secret to the stub so the stub can
 * verify login signatures. Tests then fetch tokens, broadcast and delete announcements, and send a
 * hot-swap deploy. The ids are static and shared, and pushes are never cleared, so counts are
 * taken relative to a starting value.
 */
package kd.bos.mc.utils;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.mode.Jar;
import kd.bos.orm.query.QFilter;
import kd.bos.stubserver.MserviceServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J38MserviceCallsTest {

    static final MserviceServer SERVER = new MserviceServer();
    static long clusterId;
    static long tenantId;
    static String tenantNo;
    static String dc1;
    static String dc2;

    @BeforeAll
    static void setUp() throws Exception {
        SERVER.start();
        String tag = "j38" + System.nanoTime();
        // The saved serviceurl is what token info later reports as mserviceUrl.
        clusterId = id("mc_environment_entity", "number", tag, "name", tag, "serviceurl", SERVER.url());
        tenantNo = tag;
        tenantId = id("mc_tenants", "number", tag, "billno", tag, "name", tag, "cluster", clusterId);
        dc1 = String.valueOf(id("mc_datacenter_entity", "number", tag + "a", "tenantid", tenantId, "enable", "1"));
        dc2 = String.valueOf(id("mc_datacenter_entity", "number", tag + "b", "tenantid", tenantId, "enable", "1"));
        // 首次取密钥时为租户生成第三方应用；业务集群据此密钥校验登录签名
        SERVER.addTenant(tenantNo, tenantApp()[1], dc1, dc2);
    }

    static String[] tenantApp() throws Exception {
        // Returns the tenant's app number at index 0 and secret at index 1, creating the app on
        // first call and reusing it after.
        return OpenApiHelper.getTenantApp(OpenApiHelper.getTenants(new QFilter("id", "=", tenantId)).get(0));
    }

    @AfterAll
    static void tearDown() {
        SERVER.stop();
    }

    @Test
    void tokenIsIssuedForTheTenantsDataCentreWithItsOneApp() throws Exception {
        String[] app = tenantApp();
        // Lookup by ids: the cluster URL and tenant number are resolved from the saved records.
        JSONObject info = MserviceApiUtil.getCosmicTokenInfo(tenantId, Long.parseLong(dc1));
        assertEquals(SERVER.url(), info.getString("mserviceUrl"));
        assertEquals(tenantNo, info.getString("tenantNumber"));
        assertFalse(info.getString("accessToken").isEmpty());
        // Direct lookup by URL, tenant number and data-centre id also works for the second data
        // centre.
        assertFalse(MserviceApiUtil.getAccessToken(SERVER.url(), tenantNo, dc2, false).isEmpty());
        // The pair is unchanged, so fetching tokens did not create another app.
        assertEquals(Arrays.asList(app), Arrays.asList(tenantApp()));
    }

    @Test
    void announcementToTwoDataCentresIsStoredFoundAndDeleted() throws Exception {
        String title = "升级通知" + System.nanoTime();
        // Data-centre ids are joined with a comma; true means the announcement was sent.
        assertTrue(BroadcastUtils.messageBroadcast(clusterId, dc1 + "," + dc2, title, "<p>今晚升级</p>", 30));
        // Only this test pushes to dc1, so its one key is this message's code, and dc2 must hold
        // the same code.
        String msgCode = SERVER.pushes(dc1).keySet().iterator().next();
        assertEquals("<p>今晚升级</p>", SERVER.pushes(dc2).get(msgCode).getString("message"));

        DynamicObjectCollection history = BroadcastUtils.getHistoryBroadcastMessage(String.valueOf(clusterId),
                new ArrayList<>(Collections.singletonList(new QFilter("title", "=", title))), null, 0, 10);
        // The unique title narrows the history to exactly this record.
        assertEquals(1, history.size());
        assertEquals(title, history.get(0).getString("title"));
        long msgId = history.get(0).getLong("id");
        // The stored record keeps the code used for the pushes.
        assertEquals(msgCode, BroadcastUtils.getMessageCode(msgId));

        // Deleting the record also withdraws the message from both data centres.
        assertTrue(BroadcastUtils.deleteBroadcast(msgId));
        assertFalse(SERVER.pushes(dc1).containsKey(msgCode));
        assertFalse(SERVER.pushes(dc2).containsKey(msgCode));
    }

    @Test
    void announcementsSentInOneSecondKeepTheirOwnCodes() throws Exception {
        // dc2 also holds pushes from other tests whose order is not fixed, so only the increase is
        // checked.
        int before = SERVER.pushes(dc2).size();
        BroadcastUtils.messageBroadcast(clusterId, dc2, "一", "<p>1</p>", 5);
        BroadcastUtils.messageBroadcast(clusterId, dc2, "二", "<p>2</p>", 5);
        // Two sends within the same second must get distinct codes; a shared code would overwrite
        // one entry in the stub's map and the count would rise by only one.
        assertEquals(before + 2, SERVER.pushes(dc2).size());
    }

    @Test
    void refusedTokenGivesTheCodesError() {
        KDException e = assertThrows(KDException.class,
                () -> MserviceApiUtil.getAccessToken(SERVER.url(), tenantNo, "404", false));
        // Code 626, with the server's reason quoted in the message.
        assertEquals("626", e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains("请求返回错误[tenant or account not found]"), e.getMessage());
    }

    @Test
    void hotSwapDeploySendsTheJarList() throws Exception {
        Invocation invocation = Invocation.newBuilder(SERVER.url(), tenantNo, Long.parseLong(dc2)).build();
        // The token must be on the invocation before the helper uses it.
        invocation.setAccessToken(MserviceApiUtil.getAccessToken(invocation, false));
        HotSwapHelper helper = new HotSwapHelper(invocation);
        helper.setIsv("kingdee");
        helper.setArgs("http://127.0.0.1:8080/appstore", Arrays.asList(
                Jar.create().outPath("biz/lib").name("a.jar").build(),
                Jar.create().outPath("biz/lib").name("b.jar").build()));
        helper.deploy();

        // The last recorded request is the one this test just sent.
        JSONObject request = SERVER.deployRequests().get(SERVER.deployRequests().size() - 1);
        assertEquals("deploy", request.getString("opType"));
        assertEquals(tenantNo, request.getString("tenant"));
        JSONArray args = request.getJSONArray("args");
        assertEquals("http://127.0.0.1:8080/appstore/biz/lib/a.jar", args.getJSONObject(0).getString("url"));
        assertEquals("http://127.0.0.1:8080/appstore/biz/lib/b.jar", args.getJSONObject(1).getString("url"));
    }
}
