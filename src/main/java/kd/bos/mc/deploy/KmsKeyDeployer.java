/*
 * Publishes, for every tenant in the sender's environment, a "mc.tenant.<code>.kms" key whose
 * value is a JSON array of the master keys linked to that tenant. The tenant map is loaded once in
 * the constructor. initCustomKeys builds its key set from that map, and doDeploy loads the keys,
 * groups them per tenant and passes a single map to the inherited doDeploy.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;

/**
 * 密钥管理：发布集群各租户适用的主密钥配置
 */
public class KmsKeyDeployer extends AbstractCoreDeployer {

    private static final String PROP_TENANT_KMS = "mc.tenant.%s.kms";

    /**
     * 集群租户：id - 租户编码
     */
    private final Map<Long, String> tenants;

    public KmsKeyDeployer(McDeploySender sender) {
        super(sender);
        tenants = TenantService.getTenantNum(sender.getEnvId());
    }

    @Override
    public Set<String> initCustomKeys() {
        Set<String> keys = new HashSet<>(tenants.size());
        for (String tenantAlias : tenants.values()) {
            keys.add(String.format(PROP_TENANT_KMS, tenantAlias));
        }
        return keys;
    }

    @Override
    public void doDeploy() throws Exception {
        if (tenants.isEmpty()) {
            return;
        }
        Map<Long, JSONArray> tenantKms = new HashMap<>(tenants.size());
        // Each key record becomes one JSON object, which is added to every linked tenant that
        // belongs to this environment; links with no tenant, or to tenants outside the map, are
        // ignored.
        for (DynamicObject kms : KmsService.getKms4Zk(tenants.keySet())) {
            JSONObject info = new JSONObject();
            info.put("id", kms.getLong("id"));
            info.put("name", kms.getString("name"));
            info.put("enable", kms.getString("enable"));
            info.put("keystatus", kms.getString("keystatus"));
            info.put("encrypt", kms.getString("encrypt"));
            for (DynamicObject relation : kms.getDynamicObjectCollection("tenant")) {
                DynamicObject tenant = relation.getDynamicObject("fbasedataid");
                if (Objects.nonNull(tenant) && tenants.containsKey(tenant.getLong("id"))) {
                    tenantKms.computeIfAbsent(tenant.getLong("id"), k -> new JSONArray()).add(info);
                }
            }
        }
        Map<String, String> configMap = new HashMap<>(tenants.size());
        for (Map.Entry<Long, String> tenant : tenants.entrySet()) {
            // A tenant with no key still gets an entry, the empty array "[]", so every key from
            // initCustomKeys receives a value.
            JSONArray kmsList = tenantKms.getOrDefault(tenant.getKey(), new JSONArray());
            configMap.put(String.format(PROP_TENANT_KMS, tenant.getValue()), kmsList.toJSONString());
        }
        doDeploy(configMap);
    }
}
