/*
 * Publishes a "mc.tenant.<billno>.openapi" key for each tenant of the sender's environment that
 * has open API enabled and a linked third-party app, with the app number and stored secret as
 * JSON. Tenants are queried once in the constructor. initCustomKeys declares a key for every
 * loaded tenant, while doDeploy writes values only for the tenants that qualify.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.utils.OpenApiHelper;
import kd.bos.orm.query.QFilter;

/**
 * 开放平台：发布集群中已授权租户的第三方应用（编码及秘钥，秘钥保持加密）
 */
public class OpenApiDeployer extends AbstractCoreDeployer {

    private static final String PROP_TENANT_OPENAPI = "mc.tenant.%s.openapi";

    private final DynamicObjectCollection tenants;

    public OpenApiDeployer(McDeploySender sender) {
        super(sender);
        tenants = OpenApiHelper.getTenants(new QFilter("cluster", "=", sender.getEnvId()));
    }

    @Override
    public Set<String> initCustomKeys() {
        Set<String> keys = new HashSet<>(tenants.size());
        for (DynamicObject tenant : tenants) {
            keys.add(String.format(PROP_TENANT_OPENAPI, tenant.getString("billno")));
        }
        return keys;
    }

    @Override
    public void doDeploy() throws Exception {
        for (DynamicObject tenant : tenants) {
            // Tenants whose openapi flag is off, or whose app lookup gives null, get no value,
            // though their key is still in initCustomKeys.
            if (!tenant.getBoolean("openapi")) {
                continue;
            }
            JSONObject app = getApp(tenant.getLong("id"));
            if (Objects.nonNull(app)) {
                doDeploy(String.format(PROP_TENANT_OPENAPI, tenant.getString("billno")), app.toJSONString());
            }
        }
    }

    private static JSONObject getApp(long tenantId) {
        DynamicObject app = OpenApiHelper.getMcThirdApp(tenantId);
        if (Objects.isNull(app)) {
            return null;
        }
        DynamicObject thirdApp = OpenApiHelper.getThirdApp(app.getLong("thirdappid"));
        if (Objects.isNull(thirdApp)) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("appnumber", thirdApp.getString(OpenApiHelper.ThirdAppEntity.NUMBER));
        // The secret is copied as stored on the tenant's app link, not read from the third-party
        // app record.
        info.put("appsecret", app.getString("thirdappval"));
        return info;
    }
}
