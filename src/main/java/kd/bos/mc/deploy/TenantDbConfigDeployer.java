/*
 * Publishes one tenant's configuration from the tenant config records loaded through
 * TenantService, optionally replaced by values edited on a page. Without setPageConfigMap the
 * stored records are published as they are; with it, the page values are published, keys only in
 * the store are removed, and keys whose values differ between page and store are passed to
 * doAudit. On both paths any entry whose trimmed value starts with "#" counts as a comment: it
 * goes through the deploy call and is then removed.
 */
package kd.bos.mc.deploy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.TenantService;
import kd.bos.util.StringUtils;

public class TenantDbConfigDeployer extends AbstractTenantDeployer {

    /**
     * Null until setPageConfigMap is called; null selects the stored-records path in doDeploy.
     */
    private Map<String, String> pageConfigMap;

    protected static final String CONF_KEY = "key";
    protected static final String CONF_VALUE = "value";

    public TenantDbConfigDeployer(McDeploySender sender, String tenantAlias) {
        super(sender, tenantAlias);
    }

    public void setPageConfigMap(DynamicObjectCollection tenantConf) {
        this.pageConfigMap = toConfigMap(tenantConf);
    }

    @Override
    public Set<String> initCustomKeys() {
        String tenantAlias = getTenantAlias();
        DynamicObjectCollection cfs = TenantService.loadTenantConfig(tenantAlias);
        List<String> keys = getTenantConfigKeys(tenantAlias,
                cfs.stream().map(cf -> cf.getString(CONF_KEY)).toArray(String[]::new));
        return new HashSet<>(keys);
    }

    @Override
    public void doDeploy() throws Exception {
        String tenantAlias = getTenantAlias();
        Map<String, String> dbConfigMap = toConfigMap(TenantService.loadTenantConfig(tenantAlias));
        // 页面配置为空时，按数据库中的配置发布
        if (Objects.isNull(pageConfigMap)) {
            // Comment entries are written here and deleted by the next call; the order matters
            // because the removal must follow the write.
            doDeploy(tenantAlias, dbConfigMap);
            // 删除注释
            doRemove(tenantAlias, doRemoveComments(dbConfigMap));
            return;
        }
        // 按照页面同步数据
        doDeploy(tenantAlias, pageConfigMap);
        // 数据库中有但页面上没有的配置项，从配置中心删除
        Set<String> removeKeys = dbConfigMap.keySet().stream()
                .filter(k -> !pageConfigMap.containsKey(k))
                .collect(Collectors.toSet());
        // 删除注释
        removeKeys.addAll(doRemoveComments(pageConfigMap));
        // 删除无用 key
        doRemove(tenantAlias, removeKeys);

        // 页面与数据库中取值不同的配置项记录审计
        Set<String> allKeys = new HashSet<>(pageConfigMap.keySet());
        allKeys.addAll(dbConfigMap.keySet());
        Set<String> auditKeys = new HashSet<>(allKeys.size());
        // Keys missing on one side compare as null; e.g. page {a=1, c=3} and store {a=1, b=2}
        // audit {b, c}.
        for (String k : allKeys) {
            if (Objects.equals(pageConfigMap.get(k), dbConfigMap.get(k))) {
                continue;
            }
            auditKeys.add(k);
        }
        doAudit(tenantAlias, auditKeys);
    }

    /**
     * 获取注释部分的 key，用于删除
     *
     * @param configMap {key: value, ...}
     * @return {key1, key2, ...}
     */
    private static Set<String> doRemoveComments(Map<String, String> configMap) {
        Set<String> commentKeys = new HashSet<>(configMap.size());
        for (Map.Entry<String, String> e : configMap.entrySet()) {
            String content = e.getValue();
            // Swaps a null or empty value before trim() so a null value cannot throw there.
            if (StringUtils.isEmpty(content)) {
                content = StringUtils.getEmpty();
            }
            if (content.trim().startsWith("#")) {
                commentKeys.add(e.getKey());
            }
        }
        return commentKeys;
    }

    private static Map<String, String> toConfigMap(DynamicObjectCollection cfs) {
        Map<String, String> configMap = new HashMap<>(cfs.size());
        for (DynamicObject cf : cfs) {
            // If two records share a key, the later record's value wins.
            configMap.put(cf.getString(CONF_KEY), cf.getString(CONF_VALUE));
        }
        return configMap;
    }

}
