/*
 * Base for deployers bound to one tenant alias. Subclasses push, delete and audit configuration
 * through the shared sender. Each key is first scoped to the tenant by prefixing "alias_", unless
 * it already begins with the alias. The default hooks do nothing and return null.
 */
package kd.bos.mc.deploy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

/**
 * 租户部署
 */
public class AbstractTenantDeployer extends AbstractMcDeployer {
    private McDeploySender sender;
    private String tenantAlias;

    private static final Logger LOGGER = LoggerBuilder.getLogger(AbstractTenantDeployer.class);

    public AbstractTenantDeployer(McDeploySender sender, String tenantAlias) {
        this.sender = sender;
        this.tenantAlias = tenantAlias;
    }

    public McDeploySender getSender() {
        return sender;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    @Override
    public Set<String> initCustomKeys() {
        return null;
    }

    @Override
    public void doDeploy() throws Exception {
    }

    @Override
    public String doReport() {
        return null;
    }

    /**
     * Each entry goes to sender.setCommonPropData after scoping. With alias "t1", key "db.url" is
     * sent as "t1_db.url", and "t1_db.url" is sent unchanged. The alias comes from the argument,
     * not from the field.
     */
    void doDeploy(String tenantAlias, Map<String, String> configMap) throws Exception {
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(tenantAlias)) {
                key = AbstractTenantDeployer.getTenantConfigKey(tenantAlias, key);
            }
            sender.setCommonPropData(key, entry.getValue());
        }
    }

    /**
     * Deletes each scoped key at the sender's common property path plus the key, so "db.url" for
     * "t1" removes getCommonPropPath() + "t1_db.url".
     */
    void doRemove(String tenantAlias, Set<String> keys) throws Exception {
        for (String key : keys) {
            if (!key.startsWith(tenantAlias)) {
                key = AbstractTenantDeployer.getTenantConfigKey(tenantAlias, key);
            }
            sender.delete(sender.getCommonPropPath() + key);
        }
    }

    void doAudit(String tenantAlias, Set<String> auditKeys) {
        // The try wraps the whole loop, so the first failing log write skips the remaining keys.
        // The error is only logged and never reaches the caller.
        try {
            for (String key : auditKeys) {
                Tools.addLog("mc_tenants", ResManager.loadKDString("修改租户配置项", "AbstractTenantDeployer_0", "bos-mc-core", new Object[0]),
                        String.format(ResManager.loadKDString("租户：%1$s, 修改配置项：%2$s", "AbstractTenantDeployer_1", "bos-mc-core", new Object[0]),
                                tenantAlias, key));
            }
        } catch (Exception e) {
            LOGGER.error("record audit log error ", e);
        }
    }

    static String getTenantConfigKey(String tenantAlias, String key) {
        return String.format("%s_%s", tenantAlias, key);
    }

    /**
     * Applies the same "alias_key" format as getTenantConfigKey to each key, keeping the order of
     * the arguments.
     */
    static List<String> getTenantConfigKeys(String tenantAlias, String... keys) {
        return getCustomKeys(keys).stream().map(k -> String.format("%s_%s", tenantAlias, k)).collect(Collectors.toList());
    }
}
