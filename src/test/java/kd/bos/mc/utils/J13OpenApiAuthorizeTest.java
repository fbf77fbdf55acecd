package kd.bos.mc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.deploy.DeployFixture;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J13OpenApiAuthorizeTest {

    private static ServerCnxnFactory zk;

    @BeforeAll
    static void startZk() throws Exception {
        zk = DeployFixture.startZk();
    }

    @AfterAll
    static void stopZk() {
        zk.shutdown();
    }

    @Test
    void tenantsOfTheClusterGetThirdAppsAndDeployedSecrets() throws Exception {
        String n = "j13" + Long.toString(System.nanoTime() % 2000000000L, 36);
        DynamicObject env = DeployFixture.zkCluster(n, zk.getLocalPort());
        DynamicObject other = DeployFixture.tenant(n + "x", DeployFixture.zkCluster(n + "o", zk.getLocalPort()));
        DynamicObject[] tenants = {DeployFixture.tenant(n + "a", env), DeployFixture.tenant(n + "b", env)};

        OpenApiHelper.authorize(env.getLong("id"));

        CuratorFramework client = ZooKeeperFactory.getZKClient("127.0.0.1:" + zk.getLocalPort());
        for (DynamicObject tenant : tenants) {
            long tenantId = tenant.getLong("id");
            assertTrue(QueryServiceHelper.queryOne("mc_tenants", "openapi", new QFilter("id", "=", tenantId).toArray()).getBoolean("openapi"));
            Object[] link = DB.query(DBRoute.basedata, "select fthirdappid, fthirdappval from t_mc_3rdapps where ftenantid = ?",
                    new Object[]{tenantId}, rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getString(2)} : null);
            String secret = Encrypters.decode((String) link[1]);
            DynamicObject app = QueryServiceHelper.queryOne("third_app", "number,name,syspwd,enable",
                    new QFilter("id", "=", link[0]).toArray());
            assertEquals("mc_api_" + tenant.getString("billno"), app.getString("name"));
            assertTrue(PasswordEncryptUtil.authenticate(app.getString("syspwd"), secret));
            String path = "/" + n + "/" + n + "/config/common/prop/mc.tenant." + tenant.getString("billno") + ".openapi";
            JSONObject deployed = JSONObject.parseObject(new String(client.getData().forPath(path)));
            assertEquals(app.getString("number"), deployed.getString("appnumber"));
            assertEquals(secret, Encrypters.decode(deployed.getString("appsecret")));
        }
        assertTrue(!QueryServiceHelper.queryOne("mc_tenants", "openapi", new QFilter("id", "=", other.getLong("id")).toArray()).getBoolean("openapi"));
        assertNull(DB.query(DBRoute.basedata, "select fid from t_mc_3rdapps where ftenantid = ?",
                new Object[]{other.getLong("id")}, rs -> rs.next() ? rs.getLong(1) : null));
    }
}
