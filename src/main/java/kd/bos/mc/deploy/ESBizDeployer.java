/*
 * Publishes one tenant's business Elasticsearch settings as "es.biz.<alias>.properties". Every
 * data center returned by DataCenterService gets a line "es_biz_<dcId>_list=" followed by a JSON
 * array, with one element per business ES record bound to that data center. Each element carries
 * the record number, host, port, credentials, schema, urls and a params object merged from the
 * record's params JSON. The lines are joined with "\n" and sent via setCommonPropData.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.entity.ESBizEntity;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 环境下租户ES配置信息;
 */
public class ESBizDeployer extends AbstractTenantDeployer {

    private static final String PROP_NAME = "es.biz.%s.properties";

    private static final Logger LOGGER = LoggerBuilder.getLogger(AbstractCoreDeployer.class);

    public ESBizDeployer(McDeploySender sender, String tenantAlias) {
        super(sender, tenantAlias);
    }

    @Override
    public Set<String> initCustomKeys() {
        return Collections.singleton("es.biz");
    }

    @Override
    public void doDeploy() throws Exception {
        String prop = String.format(PROP_NAME, getTenantAlias());
        getSender().setCommonPropData(prop, String.join("\n", getValues()));
    }

    private List<String> getValues() {
        long tenantId = TenantService.getId(new QFilter("billno", "=", getTenantAlias()));
        DynamicObjectCollection dcs = DataCenterService.getDataCenterBaseInfo(tenantId);
        List<String> keyValues = new ArrayList<>(dcs.size());
        for (DynamicObject dc : dcs) {
            long dcId = dc.getLong("id");
            String key = String.format("es_biz_%s_list", dcId);
            // Every data center yields a line; with no ES records bound to it, the value is "[]".
            DynamicObject[] esList = get(dcId);
            JSONArray esValues = new JSONArray();
            for (DynamicObject o : esList) {
                JSONObject json = new JSONObject();
                // The record's es reference is read directly for connection fields.
                DynamicObject es = o.getDynamicObject("es");
                json.put("number", o.get("number"));
                json.put("host", es.getString("host"));
                json.put("port", es.getString("port"));
                json.put("userName", es.getString("username"));
                json.put("passwd", es.getString("password"));
                json.put("schema", es.getString("schema"));
                json.put("urls", es.getString("urls"));
                // The params array's elements are merged into this single object, and later
                // elements override earlier keys; for example, [{"a":1},{"a":2,"b":3}] gives
                // {"a":2,"b":3}.
                JSONObject r = new JSONObject();
                String params = o.getString("params");
                if (StringUtils.isNotEmpty(params)) {
                    try {
                        JSONArray list = JSONArray.parseArray(params);
                        for (Object p : list) {
                            JSONObject pa = (JSONObject)p;
                            r.putAll(pa);
                        }
                    } catch (Exception ex) {
                        LOGGER.error(
                            String.format(ResManager.loadKDString("转换业务ES参数失败：%s", "ESBizDeployer_0", "bos-mc-core", new Object[0]),
                                ex.getMessage()));
                    }
                }
                json.put("params", r);
                esValues.add(json);
            }
            keyValues.add(String.format("%s=%s", key, esValues.toJSONString()));
        }
        return keyValues;
    }

    public static DynamicObject[] get(long dcId) {
        // Loads mc_es_biz records with every field declared by ESBizEntity, filtered to the given
        // data center.
        return BusinessDataServiceHelper.load("mc_es_biz", EntityUtils.getAllFieldStr(ESBizEntity.class),
            new QFilter[] {new QFilter("dc", "=", dcId)});
    }
}
