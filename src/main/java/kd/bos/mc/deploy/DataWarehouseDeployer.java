/*
 * Publishes one tenant's data warehouse settings as a properties file named
 * "qing.dw.<alias>.properties". Each enabled data center of the tenant that has a warehouse
 * contributes one line. That line maps "qing_dw_<dcId>" to a JSON object holding the warehouse
 * type, url, user name, password and instance name. The lines are joined with "\n" and sent
 * through the sender's setCommonPropData.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 环境下租户数据仓库配置信息;
 */
public class DataWarehouseDeployer extends AbstractTenantDeployer {

    private static final String PROP_NAME = "qing.dw.%s.properties";

    public DataWarehouseDeployer(McDeploySender sender, String tenantAlias) {
        super(sender, tenantAlias);
    }

    @Override
    public Set<String> initCustomKeys() {
        // The custom key is the file-name prefix used in PROP_NAME.
        return Collections.singleton("qing.dw");
    }

    @Override
    public void doDeploy() throws Exception {
        String prop = String.format(PROP_NAME, getTenantAlias());
        getSender().setCommonPropData(prop, String.join("\n", getValues()));
    }

    private List<String> getValues() {
        // The tenant is resolved by matching its alias against billno.
        long tenantId = TenantService.getId(new QFilter("billno", "=", getTenantAlias()));
        DynamicObject[] dcs = getDataCenters(tenantId);
        List<String> keyValues = new ArrayList<>(dcs.length);
        for (DynamicObject dc : dcs) {
            // Data centers without a warehouse are skipped, so a tenant that has none publishes an
            // empty value.
            if (Objects.isNull(dc.get("datawarehouse"))) {
                continue;
            }
            long dcId = dc.getLong("id");
            // For example, data center id 42 yields the line "qing_dw_42={...}".
            String key = String.format("qing_dw_%s", dcId);
            DynamicObject dw = dc.getDynamicObject("datawarehouse");
            JSONObject info = new JSONObject();
            info.put("type", dw.get("dbtype"));
            info.put("url", MCDBAddress.toString(dw));
            info.put("username", dw.getString("username"));
            info.put("password", dw.getString("password"));
            info.put("instance", dw.getString("instancename"));
            keyValues.add(String.format("%s=%s", key, info.toJSONString()));
        }
        return keyValues;
    }

    public static DynamicObject[] getDataCenters(long tenantId) {
        // Loads only the tenant's data centers whose enable flag is "1", with their id, number,
        // name and warehouse fields.
        return BusinessDataServiceHelper.load("mc_datacenter_entity", "id,number,name,datawarehouse",
            new QFilter[] {new QFilter("tenantid", "=", tenantId), new QFilter("enable", "=", "1")});
    }
}
