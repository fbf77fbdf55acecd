/*
 * Drives the McCosmicGuard form plugin through a hand-built model and view. The tenant picker
 * needs a cluster and lists only that cluster's tenants. The data-centre picker needs a tenant and
 * lists its enabled data centres, and changing the cluster clears both fields. A successful
 * confirm opens the guard URL built from the cluster's domain.contextUrl setting and closes the
 * view.
 */
package kd.bos.mc.main;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mc.TestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 苍穹卫士入口：宿主驱动 McCosmicGuard 的事件（F7 级联、确认打开卫士地址）。 */
class J02CosmicGuardTest {

    private IFormView view;
    private IDataModel model;
    private BasedataEdit tenantEdit;
    private BasedataEdit dcEdit;
    private McCosmicGuard plugin;

    /**
     * Each test gets a fresh model, view and plugin; cluster, tenant and datacenter are reference
     * properties to their entities.
     */
    @BeforeEach
    void openPage() {
        DynamicObjectType type = new DynamicObjectType("mc_cosmic_guard");
        type.addProperty(new DynamicProperty("user", "text", null, null));
        type.addProperty(new DynamicProperty("cluster", "ref", "mc_environment_entity", null));
        type.addProperty(new DynamicProperty("tenant", "ref", "mc_tenants", null));
        type.addProperty(new DynamicProperty("datacenter", "ref", "mc_datacenter_entity", null));
        model = new IDataModel(new DynamicObject(type));
        tenantEdit = new BasedataEdit(type.getProperty("tenant"));
        dcEdit = new BasedataEdit(type.getProperty("datacenter"));
        view = new IFormView(model, tenantEdit, dcEdit);
        plugin = new McCosmicGuard();
        view.addPlugin(plugin);
        // registerListener hooks the plugin into both BasedataEdit fields, so beforeF7Select on
        // them reaches it.
        plugin.registerListener(new EventObject(view));
    }

    @Test
    void pickersCascadeAndConfirmOpensTheGuard() {
        long cluster = id("mc_environment_entity", "number", "j02c" + System.nanoTime());
        long otherCluster = id("mc_environment_entity", "number", "j02o" + System.nanoTime());
        String tenantNo = "j02t" + System.nanoTime();
        long tenant = id("mc_tenants", "number", tenantNo, "cluster", cluster);
        id("mc_tenants", "number", tenantNo + "x", "cluster", otherCluster);
        long dc = id("mc_datacenter_entity", "tenantid", tenant, "enable", true);
        id("mc_datacenter_entity", "tenantid", tenant, "enable", false);
        // Stores the cluster's domain.contextUrl setting with a {tenantCode} placeholder, which
        // the plugin fills with the tenant number.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_CONF (FID, FCONFPROPERTY, FVALUE) VALUES (?, ?, ?)",
                new Object[]{cluster, TestData.domainConf().getLong("id"), "http://127.0.0.1:8022/{tenantCode}/ierp/"});

        BeforeF7SelectEvent noCluster = tenantEdit.beforeF7Select();
        assertTrue(noCluster.isCancel());
        // With no cluster chosen, the tenant picker is cancelled and a tip asks for the cluster
        // first.
        assertEquals("请先录入集群。", view.getTips().get(0));

        model.setValue("user", "j02admin");
        model.setValue("cluster", cluster);
        // Only this cluster's tenant passes the filter; the same-prefixed tenant of the other
        // cluster is excluded.
        assertEquals(List.of(tenant), ids("mc_tenants", tenantEdit.beforeF7Select()));
        assertTrue(dcEdit.beforeF7Select().isCancel());
        assertEquals("请先录入租户。", view.getTips().get(1));

        model.setValue("tenant", tenant);
        // Only the tenant's enabled data centre is listed; the disabled one is filtered out.
        assertEquals(List.of(dc), ids("mc_datacenter_entity", dcEdit.beforeF7Select()));
        model.setValue("datacenter", dc);
        // 换集群：租户、数据中心依次清空
        model.setValue("cluster", otherCluster);
        assertNull(model.getValue("tenant"));
        assertNull(model.getValue("datacenter"));

        model.setValue("cluster", cluster);
        model.setValue("tenant", tenant);
        model.setValue("datacenter", dc);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "confirm", new OperationResult(true)));
        // In the expected URL, the placeholder becomes the tenant number and the trailing slash is
        // dropped. Then come appNumber, userId from the user field, and accountId set to the
        // data-centre id.
        assertEquals(List.of("http://127.0.0.1:8022/" + tenantNo + "/ierp?appNumber=kded_cosmic_guard&userId=j02admin&accountId=" + dc),
                view.getOpenedUrls());
        assertTrue(view.isClosed());
    }

    @Test
    void clusterWithoutDomainUrlIsRefusedAndFailedConfirmDoesNothing() {
        long cluster = id("mc_environment_entity", "number", "j02n" + System.nanoTime());
        model.setValue("cluster", cluster);
        // A failed operation result makes confirm a no-op, so no tip appears.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "confirm", new OperationResult(false)));
        assertTrue(view.getTips().isEmpty());

        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "confirm", new OperationResult(true)));
        // A successful confirm on a cluster without domain.contextUrl shows an error tip, opens
        // nothing and keeps the view open.
        assertEquals("所选集群domain.contextUrl配置异常，请重新检查。", view.getTips().get(0));
        assertTrue(view.getOpenedUrls().isEmpty());
        assertFalse(view.isClosed());
    }

    private static List<Long> ids(String entity, BeforeF7SelectEvent event) {
        // Checks that the picker was not cancelled, then runs its custom filters against the
        // entity and returns the matching ids.
        assertFalse(event.isCancel());
        return QueryServiceHelper.query(entity, "id", event.getCustomQFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
