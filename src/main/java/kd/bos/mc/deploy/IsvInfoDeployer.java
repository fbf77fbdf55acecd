/*
 * Publishes the environment's registration info as "isvLic.properties". Records from
 * IsvInfoService are grouped by data center id, and each non-empty value is decoded with
 * Encrypters and parsed as a JSON array. Distinct elements are collected per data center in
 * first-seen order. Each data center becomes a line "isv_info_<dcId>=<json array>", and the lines
 * are joined with "\n".
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.IsvInfoService;
import kd.bos.util.StringUtils;

/**
 * 注册信息
 */
public class IsvInfoDeployer extends AbstractCoreDeployer {

    public static final String PROP_NAME = "isvLic.properties";

    public static final String KEY_NAME = "isv_info_${dcId}";

    public IsvInfoDeployer(McDeploySender sender) {
        super(sender);
    }

    @Override
    public Set<String> initCustomKeys() {
        return Collections.singleton("isvLic.properties");
    }

    @Override
    public void doDeploy() throws Exception {
        doDeploy(PROP_NAME, getValue(getSender().getEnvId()));
    }

    public static String getValue(long envId) {
        DynamicObjectCollection list = IsvInfoService.get4Deploy(envId);
        Map<Long, List<String>> dcInfoMap = new HashMap<>();
        for (DynamicObject data : list) {
            long dcId = data.getLong("dcid");
            // getOrDefault hands back a new list for an unseen data center, and the list is stored
            // only after a non-empty value, so a data center with only empty values produces no
            // line.
            List<String> infoList = dcInfoMap.getOrDefault(dcId, new ArrayList<>(4));
            String value = data.getString("value");
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            JSONArray dcValues = JSONArray.parseArray(Encrypters.decode(value));
            for (Object o : dcValues) {
                String dcValue = String.valueOf(o);
                // Duplicates are skipped in first-seen order; for example, ["a","b"] and ["b","c"]
                // for data center 7 give isv_info_7=["a","b","c"].
                if (!infoList.contains(dcValue)) {
                    infoList.add(dcValue);
                }
            }
            dcInfoMap.put(dcId, infoList);
        }
        List<String> values = new ArrayList<>(dcInfoMap.size());
        for (Map.Entry<Long, List<String>> entry : dcInfoMap.entrySet()) {
            values.add(String.format("%s=%s", KEY_NAME.replace("${dcId}", String.valueOf(entry.getKey())),
                JSONArray.toJSONString(entry.getValue())));
        }
        return String.join("\n", values);
    }
}
