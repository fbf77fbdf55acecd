/*
 * Runs a fixed list of tenant deployer classes once for each selected tenant. setTenantIds stores
 * the ids and loads an id-to-billno map for the sender's environment. call then creates a fresh
 * deployer for each class and tenant, passing the billno as the tenant alias. initCustomKeys and
 * doDeploy go through that path, while doReport collects nothing from the children. Tenant ids
 * must be set first, because with an empty map call builds no deployers.
 */
package kd.bos.mc.deploy;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 租户部署类
 */
public class BaseTenantDeployer extends AbstractMcDeployer {

    private McDeploySender sender;
    private Set<Long> tenantIds = new HashSet<>();
    private Map<Long, String> tenantInfo = new HashMap<>();
    private static final List<String> SERVICE_LIST = new ArrayList<>();
    private static final Logger LOGGER = LoggerBuilder.getLogger(BaseTenantDeployer.class);

    static {
        SERVICE_LIST.add("kd.bos.mc.deploy.TenantDbConfigDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.VectorDbDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.ESBizDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.DataWarehouseDeployer");
    }

    public BaseTenantDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public McDeploySender getSender() {
        return sender;
    }

    /**
     * The map is loaded only while it is empty, so a later call with other ids replaces tenantIds
     * but keeps the tenants already loaded.
     */
    public void setTenantIds(Set<Long> tenantIds) {
        this.tenantIds = tenantIds;
        if (tenantInfo.isEmpty()) {
            setTenantInfo();
        }
    }

    public void setTenantInfo() {
        // Selects tenants whose cluster equals the sender's environment id and whose id is in
        // tenantIds. Entries are added and never cleared, so repeated calls merge their results.
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,billno",
                new QFilter[]{
                        new QFilter("cluster", "=", Long.valueOf(sender.getEnvId())),
                        new QFilter("id", "in", tenantIds)
                });
        for (DynamicObject tenant : tenants) {
            tenantInfo.put(tenant.getLong("id"), tenant.getString("billno"));
        }
    }

    @Override
    public Set<String> initCustomKeys() {
        Set<String> keys = new HashSet<>();
        call(d -> keys.addAll(d.initCustomKeys()));
        return keys;
    }

    @Override
    public void doDeploy() throws Exception {
        call(AbstractMcDeployer::doDeploy);
    }

    @Override
    public String doReport() {
        return StringUtils.getEmpty();
    }

    /**
     * A failure in one class is logged with its stack trace, and the next class still runs.
     */
    void call(McDeployHandler h) {
        for (String className : SERVICE_LIST) {
            try {
                call(className, h);
            } catch (Exception e) {
                LOGGER.info(String.format("Invoke %s failed: %s", className, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * Unlike BaseCoreDeployer, nothing is cached: each tenant gets a new instance built with
     * (sender, billno). An exception for one tenant stops the remaining tenants of that class.
     */
    void call(String className, McDeployHandler h) throws Exception {
        Class<?> clazz = Class.forName(className);
        for (Map.Entry<Long, String> entry : tenantInfo.entrySet()) {
            Constructor<?> constructor = clazz.getConstructor(McDeploySender.class, String.class);
            AbstractTenantDeployer deployer = (AbstractTenantDeployer) constructor.newInstance(sender, entry.getValue());
            h.handle(deployer);
        }
    }

}
