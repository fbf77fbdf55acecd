/*
 * PermissionService.save writes a user's cluster and tenant grants along with their operation
 * codes, and PermissionServiceHelper answers checks for the user set in RequestContext. One test
 * saves the grants, changes them, clears them by cluster and saves an id in the int range. The
 * other checks what an admin with no grant rows gets.
 */
package kd.bos.mc.permit;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.service.MCLogOperationService;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class J22PermissionsTest {

    /**
     * Returns a mutable ArrayList rather than the fixed-size view from Arrays.asList.
     */
    private static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** 授权 id 按调用方的用法读取：List&lt;Long&gt; */
    private static List<Long> longs(List<Long> ids) {
        // Sorting lets the lists be compared without depending on the order the store returns.
        return ids.stream().sorted().collect(Collectors.toList());
    }

    @AfterEach
    void leaveUser() {
        // A fresh RequestContext after each test stops the user id from carrying over into the
        // next test.
        RequestContext.create();
    }

    @Test
    void permissionsAreSavedMatchedChangedAndCleaned() {
        String tag = "J22-" + System.nanoTime();
        long user = id("mc_user", "number", tag, "name", "授权用户", "isadmin", false, "isguest", false);
        long e1 = id("mc_environment_entity", "number", tag + "e1", "name", tag + "集群1");
        long e2 = id("mc_environment_entity", "number", tag + "e2", "name", tag + "集群2");
        long t1 = id("mc_tenants", "billno", tag + "t1", "name", tag + "租户1", "cluster", e1);
        // The helper methods below take the user from this context rather than from a parameter.
        RequestContext.create().setUserId(String.valueOf(user));

        PermissionService.save(user, list(e1, e2), list(t1), list("cluster#view", "cluster#deploy"), list("tenant#view"));
        assertEquals(Arrays.asList(e1, e2), longs(PermissionServiceHelper.getClusterPerm()));
        assertTrue(PermissionServiceHelper.getClusterPerm().contains(e1));
        assertEquals(Collections.singletonList(t1), longs(PermissionServiceHelper.getTenantPerm()));
        assertTrue(PermissionServiceHelper.clusterView());
        assertTrue(PermissionServiceHelper.clusterDeploy());
        assertFalse(PermissionServiceHelper.clusterDelete());
        assertTrue(PermissionServiceHelper.tenantView());
        assertFalse(PermissionServiceHelper.tenantModify());
        assertTrue(PermissionServiceHelper.hasPerm());
        // Saving writes exactly one mc_assign_permit log row whose description mentions the second
        // cluster's name.
        assertEquals(1, MCLogOperationService.count4Log(new QFilter[]{new QFilter("bizobj", "=", "mc_assign_permit"),
                new QFilter("opdescription", "like", "%" + tag + "集群2%")}));

        // 改授权：去掉 e2 与 cluster#deploy，加 cluster#modify；缓存随保存清除
        PermissionService.save(user, list(e1), list(t1), list("cluster#view", "cluster#modify"), list("tenant#view"));
        assertEquals(Collections.singletonList(e1), longs(PermissionServiceHelper.getClusterPerm()));
        assertFalse(PermissionServiceHelper.clusterDeploy());
        assertTrue(PermissionServiceHelper.clusterModify());
        assertEquals(Arrays.asList("cluster#modify", "cluster#view"),
                PermissionServiceHelper.getClusterPermDetail().stream().sorted().collect(Collectors.toList()));

        // 删除集群时清除集群及其租户的授权
        PermissionService.cleanClusterPerm(list(e1));
        assertTrue(PermissionServiceHelper.getClusterPerm().isEmpty());
        assertTrue(PermissionServiceHelper.getTenantPerm().isEmpty());
        // hasPerm turns false once the cluster and tenant grants are gone, even though operation
        // codes remain.
        assertFalse(PermissionServiceHelper.hasPerm());
        // 操作明细不随集群清除
        assertTrue(PermissionServiceHelper.clusterView());

        // 数值在 int 范围内的 id 读回仍是 Long
        long small = id("mc_environment_entity", "id", 4242L, "number", tag + "e3");
        PermissionService.save(user, list(small), list(), list("cluster#view"), list());
        assertTrue(PermissionServiceHelper.getClusterPerm().contains(small));
    }

    @Test
    void adminMatchesEverythingWithoutPermissionRows() {
        long admin = id("mc_user", "number", "J22-admin-" + System.nanoTime(), "isadmin", true, "isguest", false);
        RequestContext.create().setUserId(String.valueOf(admin));
        assertTrue(PermissionServiceHelper.isAdmin());
        // The admin passes clusterDelete and tenantDelete through the helper with no grant rows at
        // all.
        assertTrue(PermissionServiceHelper.clusterDelete());
        assertTrue(PermissionServiceHelper.tenantDelete());
        // By contrast, match with an explicit user and tenantAdd both return false for the admin,
        // and the admin has no cached operation detail.
        assertFalse(PermissionService.match(admin, "mc_tenants", "tenant#delete"));
        assertFalse(PermissionServiceHelper.tenantAdd());
        assertTrue(PermCacheMrg.getPermDetail(admin).isEmpty());
    }
}
