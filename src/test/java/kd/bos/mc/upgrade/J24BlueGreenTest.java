/*
 * Checks BGUtils blue-green cluster handling on saved rows. The first test pairs a blue cluster
 * with a green one and puts two tenants, each with one data centre, on blue. It saves sys.meta
 * rows so that DC-A has a normal and a B row while DC-B has only a normal row. It checks the
 * settings messages and id lookups, toggles, checks each moved flag, then toggles back. The second
 * test checks that a cluster without a pair or tenants is refused and leaves no config rows. The
 * helpers read a tenant's cluster, the background-task config value and a boolean field.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

class J24BlueGreenTest {

    @Test
    void pairIsCheckedAndToggled() throws Exception {
        String tag = "bg" + System.nanoTime();
        DynamicObject green = save("mc_environment_entity", "number", tag + "_green", "isgreencluster", true);
        DynamicObject blue = save("mc_environment_entity", "number", tag + "_blue", "bgcluster", true,
                "greencluster", green);
        long blueId = blue.getLong("id");
        long greenId = green.getLong("id");
        long t1 = id("mc_tenants", "number", tag + "_t1", "name", "T1", "cluster", blue);
        long t2 = id("mc_tenants", "number", tag + "_t2", "name", "T2", "cluster", blue);
        long dc1 = id("mc_datacenter_entity", "name", "DC-A", "tenantid", t1, "enable", "1");
        long dc2 = id("mc_datacenter_entity", "name", "DC-B", "tenantid", t2, "enable", "1");
        // DC-A gets a normal and a B meta row, which the toggle should swap. The dc2 row below is
        // normal only, so DC-B is reported.
        long metaA = id("mc_datacenter_db_entity", "datacenterid", dc1, "dbid", "sys.meta", "bluegreen", false);
        long metaB = id("mc_datacenter_db_entity", "datacenterid", dc1, "dbid", "sys.meta", "bluegreen", true);
        save("mc_datacenter_db_entity", "datacenterid", dc2, "dbid", "sys.meta", "bluegreen", false);

        // An empty string means the cluster settings pass; only the data-centre check finds DC-B.
        assertEquals("", BGUtils.checkBGSettings(blueId));
        assertEquals("数据中心[DC-B]未配置B元数据库;", BGUtils.checkDcBSettings(blueId));
        // Asking from green returns blue, and both lookups from blue return green.
        assertEquals(blueId, BGUtils.getBlueClusterId(greenId));
        assertEquals(greenId, BGUtils.isExistGreenCluster(blueId));
        assertEquals(greenId, BGUtils.getClusterId4Update(blueId));
        assertTrue(BGUtils.isCurrentGreen(greenId));

        BGUtils.execBGClusterToggle(blueId);

        // After the toggle, background tasks are off on the old blue cluster and on for green.
        // Both tenants move to green, and DC-A's two meta rows swap their bluegreen flags.
        assertEquals("false", backgroundTask(blueId));
        assertEquals("true", backgroundTask(greenId));
        assertEquals(greenId, cluster(t1));
        assertEquals(greenId, cluster(t2));
        assertTrue(flag("mc_datacenter_db_entity", metaA, "bluegreen"));
        assertFalse(flag("mc_datacenter_db_entity", metaB, "bluegreen"));
        // The old blue cluster is now marked green, loses its bgcluster flag and drops its
        // greencluster link; the old green loses isgreencluster.
        assertTrue(flag("mc_environment_entity", blueId, "isgreencluster"));
        assertFalse(flag("mc_environment_entity", blueId, "bgcluster"));
        assertNull(BusinessDataServiceHelper.loadSingle(blueId, "mc_environment_entity").get("greencluster"));
        assertFalse(flag("mc_environment_entity", greenId, "isgreencluster"));
        // The lookup from the old blue id now returns the old green id.
        assertEquals(greenId, BGUtils.getBlueClusterId(blueId));
        // DC-B still has no B row, so the check on the new blue cluster gives the same message.
        assertEquals("数据中心[DC-B]未配置B元数据库;", BGUtils.checkDcBSettings(greenId));
        // 原绿集群成为新的蓝集群，可以切换回去
        assertTrue(flag("mc_environment_entity", greenId, "bgcluster"));
        BGUtils.execBGClusterToggle(greenId);
        // Toggling back moves the tenants onto the original blue cluster.
        assertEquals(blueId, cluster(t1));
    }

    @Test
    void clustersWithoutPairOrTenantsAreRefused() {
        long single = id("mc_environment_entity", "number", "bg_single" + System.nanoTime());
        // A cluster with no tenants fails the check, and the toggle throws because no pair is
        // enabled.
        assertEquals("该集群暂无租户数据", BGUtils.checkDcBGSettings(single));
        Exception e = assertThrows(Exception.class, () -> BGUtils.execBGClusterToggle(single));
        assertEquals("该集群未开启蓝绿集群，无法进行切换操作。", e.getMessage());
        // 切换失败时回滚：已关闭的后台事务开关不留下
        assertNull(QueryServiceHelper.queryOne("mc_environment_entity", "entryentity.value", backgroundTaskRow(single)));
        // The config table holds no row for this cluster id after the failed toggle.
        assertEquals(Integer.valueOf(0), DB.<Integer>query(DBRoute.base, "SELECT COUNT(*) FROM T_MC_CONF WHERE FID = ?", new Object[]{single}, rs -> {
            rs.next();
            return rs.getInt(1);
        }));
        // With no pair the lookup returns 0, but with true it returns the cluster's own id.
        assertEquals(0L, BGUtils.getBlueClusterId(single));
        assertEquals(single, BGUtils.getBlueClusterId(single, true));
    }

    private static long cluster(long tenantId) {
        return QueryServiceHelper.queryOne("mc_tenants", "cluster", new QFilter[]{new QFilter("id", "=", tenantId)}).getLong("cluster");
    }

    private static String backgroundTask(long clusterId) {
        return QueryServiceHelper.queryOne("mc_environment_entity", "entryentity.value", backgroundTaskRow(clusterId))
                .getString("entryentity.value");
    }

    /**
     * Matches the cluster row and its entry whose config property number is
     * bos.backgroundtask.enable.
     */
    private static QFilter[] backgroundTaskRow(long clusterId) {
        return new QFilter[]{new QFilter("id", "=", clusterId),
                new QFilter("entryentity.confproperty.number", "=", "bos.backgroundtask.enable")};
    }

    private static boolean flag(String entity, long id, String field) {
        // Loads the whole row by id and reads one boolean field from it.
        return BusinessDataServiceHelper.loadSingle(id, entity).getBoolean(field);
    }
}
