/*
 * Reads per-environment upgrade settings stored as a JSON string in the config_tag field of
 * mc_upgrade_option, falling back to a global record when the environment has none. The
 * JSON-returning lookup feeds the single-field lookup, which feeds the typed and named getters.
 * Separately, stored JSON entries are mapped into a key-to-string configuration map through the
 * UpgradeOption registry, with a fixed default map when nothing is stored.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.upgrade.consts.UpgradeFlowConst;
import kd.bos.mc.upgrade.entity.UpgradeOption;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpgradeOptionService {
    private static final int DEFAULT_MAX_QUEUE = 3;


    /**
     * defaultValue must be non-null because its runtime class selects the conversion. For example,
     * a stored "7" with default 3 becomes Integer 7. Boolean conversion yields true only for
     * "true", ignoring case, so "1" gives false. Any other target class falls back to
     * defaultValue.
     */
    public static <T> T getUpgradeOption(String field, long envId, T defaultValue) {
        Object value = getUpgradeOption(field, envId);
        if (Objects.isNull(value)) {
            return defaultValue;
        }

        Class<T> clazz = (Class<T>) defaultValue.getClass();

        if (clazz.isInstance(value)) {
            return (T) value;
        }

        String valueStr = String.valueOf(value);

        if (clazz == Integer.class) {
            return (T) Integer.valueOf(valueStr);
        } else if (clazz == Long.class) {
            return (T) Long.valueOf(valueStr);
        } else if (clazz == Boolean.class) {
            return (T) Boolean.valueOf(valueStr);
        }
        return defaultValue;
    }


    /**
     * Returns null whenever the parsed JSON is null or empty, even if the registry has a default
     * for the field. The registry default is used only when some JSON exists but lacks this field.
     */
    public static Object getUpgradeOption(String field, long envId) {
        JSONObject configs = getUpgradeOption(envId);
        if (configs != null && !configs.isEmpty()) {
            Object value = configs.get(field);
            if (Objects.nonNull(value)) {
                return value;
            } else {
                UpgradeOption option = UpgradeOption.OPTIONS.get(field);
                if (Objects.nonNull(option)) {
                    return option.getDefValue();
                }
            }
        }
        return null;
    }

    /**
     * Queries by environment id first. If no row matches, it loads the row whose id is
     * DEF_OPTION_ID. A blank config_tag in either row yields null rather than an empty object.
     */
    public static JSONObject getUpgradeOption(long envId) {
        QFilter filter = new QFilter("envid", "=", envId);
        DynamicObject data = QueryServiceHelper.queryOne("mc_upgrade_option", "config_tag", filter.toArray());

        //回滚点查询是否有全局配置
        if (data == null) {
            filter = new QFilter("id", "=", UpgradeFlowConst.DEF_OPTION_ID);
            data = QueryServiceHelper.queryOne("mc_upgrade_option", "config_tag", filter.toArray());
        }

        String config = DynamicObjectUtils.getString(data, "config_tag");
        if (StringUtils.isBlank(config)) {
            return null;
        }
        return JSON.parseObject(config);
    }

    /**
     * The id is passed to the environment lookup. When stored JSON exists, the result holds only
     * keys the registry knows. Missing keys are not merged with defaultConfigMap, so an empty JSON
     * object yields an empty map.
     */
    public static Map<String, String> getClusterAdvanceCfgMap(long clusterId) {
        Map<String, String> res = new HashMap<>();
        JSONObject configs = getUpgradeOption(clusterId);
        if (configs == null) {
            return defaultConfigMap();
        }
        for (Map.Entry<String, Object> entry: configs.entrySet()) {
            setUpgradeConfValue(res, entry.getKey(), entry.getValue());
        }
        return res;
    }

    public static String getPriorityDM(Long envId) {
        // If no value is found, String.valueOf turns the null into the text "null".
        return String.valueOf(getUpgradeOption("priority_dm_tag", envId));
    }

    public static int getMaxQ(long envId) {
        Object maxQ = getUpgradeOption("max_q", envId);
        if(maxQ != null) {
            // The fallback of 3 applies only when the lookup returns null. A stored value is
            // parsed as-is.
            return ObjectUtil.parseInt(maxQ);
        } else {
            return DEFAULT_MAX_QUEUE;
        }
    }

    /**
     * 获取重建并发数量
     * @param envId EnvId
     * @return 并发数量
     */
    public static int getRebuildParallelSize(long envId) {
        Object parallelSize = getUpgradeOption("rebuild_parallel_size", envId);
        if(parallelSize != null) {
            return ObjectUtil.parseInt(parallelSize);
        } else {
            return 5;
        }
    }

    /**
     * dmtimeout is in milliseconds: 4800000 ms is 80 minutes.
     */
    public static Map<String, String> defaultConfigMap() {
        Map<String, String> res = new HashMap<>();
        res.put("mc.upgrade.appstore", "true");
        res.put("mc.upgrade.staticresource", "true");
        res.put("mc.upgrade.clusterrestart", "true");
        res.put("mc.upgrade.jarhotswap", "false");
        res.put("mc.upgrade.datacenter", "true");
        res.put("mc.upgrade.metadata", "true");
        res.put("mc.upgrade.syncstate", "false");
        res.put("mc.upgrade.maxq", "3");
        res.put("mc.upgrade.dmtimeout", "4800000");
        res.put("mc.upgrade.prioritydm", "");
        res.put("mc.upgrade.disablerebuild", "false");
        res.put("mc.upgrade.ignorefailed", "false");
        res.put("mc.upgrade.splitdcupgrade", "false");
        res.put("mc.upgrade.rebuildparallelsize", "5");
        res.put("mc.upgrade.jarverify", "false");
        return res;
    }

    public static void setUpgradeConfValue(Map<String, String> res, String fieldKey, Object value) {
        UpgradeOption option = UpgradeOption.OPTIONS.get(fieldKey);
        // Fields not in the UpgradeOption registry are silently skipped.
        if (option == null) {
            return;
        }

        List<String> valueRange = option.getValueRange();
        String defValue = option.getDefValue();
        String confValue;
        switch (fieldKey) {
            case "cluster_restart":
                // Only the exact text "1" maps to "true". Any other value, including "true", maps
                // to "false".
                boolean clusterRestart = StringUtils.equals(String.valueOf(value), "1");
                confValue = String.valueOf(clusterRestart);
                break;
            case "dm_timeout":
                // The stored value is read as minutes. For example, 80 becomes 4800000
                // milliseconds.
                confValue = String.valueOf(TimeUnit.MINUTES.toMillis(ObjectUtil.parseLong(value)));
                break;
            default:
                confValue = String.valueOf(value);
                // A value outside the option's allowed range is replaced by its default. Options
                // with no range accept any value.
                if (valueRange != null && !valueRange.contains(confValue)) {
                    confValue = defValue;
                }
                break;
        }
        // The result is stored under the option's own key, not under the JSON field name.
        res.put(option.getKey(), confValue);
    }
}
