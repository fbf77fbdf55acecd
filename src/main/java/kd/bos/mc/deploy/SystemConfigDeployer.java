/*
 * Publishes cluster-wide system settings for one environment: the environment type, the JSON list
 * of all tenants, one data-center list per tenant, and a schedule-paused flag when the environment
 * is currently green. The constructor reads the tenant list once, and initCustomKeys, doDeploy and
 * doReport all work from that same list. As a side effect of building the per-tenant values,
 * doDeploy sorts tenants into validTenants and invalidTenants, so doReport's message depends on
 * doDeploy having run first. A failure to read any tenant's data centers aborts the whole
 * deployment before anything is sent.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.utils.WelkinLoginUtil;

public class SystemConfigDeployer extends AbstractCoreDeployer {

    private String envNum;
    private JSONArray tenants;
    /**
     * Filled only by getDcInfo: tenants with an empty data-center list go to invalidTenants, the
     * rest to validTenants; nothing in this class clears them.
     */
    private List<String> validTenants = new ArrayList<>(), invalidTenants = new ArrayList<>();

    private static final String PROP_TENANT_IDS = "mc.tenant.ids";
    /**
     * Format pattern for the per-tenant key, e.g. tenant alias "t1" gives "mc.tenant.t1.data".
     */
    private static final String PROP_TENANT_DATA = "mc.tenant.%s.data";
    private static final String PROP_TENANT_ENV_TYPE = "env.type";
    private static final String PROP_SCHEDULE_PAUSED = "Schedule.trigger.paused";

    /**
     * 构造函数
     * @param sender 配置发布器
     */
    public SystemConfigDeployer(McDeploySender sender) {
        super(sender);
        envNum = getSender().getEnvNum();
        // The tenant list is fetched once here, so tenants added after construction are not seen
        // by this instance.
        tenants = WelkinLoginUtil.getTenantList(envNum);
    }

    @Override
    public Set<String> initCustomKeys() {
        // The paused key is always in the key set, although doDeploy writes it only for a green
        // environment.
        List<String> keys = getCustomKeys(PROP_TENANT_IDS, PROP_TENANT_ENV_TYPE, PROP_SCHEDULE_PAUSED);
        for (Object tenant : tenants) {
            String tenantAlias = ((JSONObject) tenant).getString("tenantnumber");
            keys.add(getPropTenantData(tenantAlias));
        }
        // Converting to a set collapses duplicate tenant aliases into one key.
        return new HashSet<>(keys);
    }

    @Override
    public void doDeploy() throws Exception {
        Map<String, String> configMap = new HashMap<>();
        // 环境类型
        configMap.put(PROP_TENANT_ENV_TYPE, EnvironmentService.getEnvType(envNum));
        // 所有租户
        configMap.put(PROP_TENANT_IDS, tenants.toJSONString());
        // 所有数据中心
        for (Object tenant : tenants) {
            String tenantAlias = ((JSONObject) tenant).getString("tenantnumber");
            // getDcInfo also records whether the tenant has data centers; if it throws, the loop
            // stops and the final doDeploy(configMap) is never reached, so nothing is written.
            configMap.put(getPropTenantData(tenantAlias), getDcInfo((JSONObject) tenant).toJSONString());
        }

        // 是否当前是绿环境
        boolean isCurrentGreen = BGUtils.isCurrentGreen(getSender().getEnvId());
        // When the environment is not green, the paused key is left out of the map entirely rather
        // than written as false.
        if (isCurrentGreen) {
            configMap.put("Schedule.trigger.paused", Boolean.TRUE.toString());
        }

        doDeploy(configMap);
    }

    @Override
    public String doReport() {
        // With no tenants there are no data-center keys, so the message reports that only the
        // environment settings were published.
        if (tenants.isEmpty()) {
            return String.format(ResManager.loadKDString("集群[%s]无租户信息，仅环境配置发布成功。", "SystemConfigDeployer_0",
                    "bos-mc-core"), envNum);
        }
        // 输出部分租户无数据中心信息
        StringBuilder msg = new StringBuilder();
        // When every tenant has data centers, nothing is appended and an empty string is returned;
        // e.g. invalid [A, B] with valid [C] yields the tenant list "A、B" followed by the
        // partial-data-center sentence and "发布成功。".
        if (!invalidTenants.isEmpty()) {
            msg.append(String.format(
                    ResManager.loadKDString("集群[%1$s]，租户[%2$s]无可用数据中心，仅环境配置、租户信息", "SystemConfigDeployer_1",
                            "bos-mc-core"),
                    envNum, String.join("、", invalidTenants)));
            if (!validTenants.isEmpty()) {
                msg.append(ResManager.loadKDString("部分租户的数据中心。", "SystemConfigDeployer_2", "bos-mc-core"));
            }
            msg.append(ResManager.loadKDString("发布成功。", "SystemConfigDeployer_3", "bos-mc-core"));
        }
        return msg.toString();
    }

    /**
     * 获取租户的数据中心信息，并记录租户是否有数据中心
     *
     * @param tenant 租户信息
     * @return 数据中心列表
     */
    private JSONArray getDcInfo(JSONObject tenant) {
        String tenantNum = tenant.getString("tenantnumber");
        try {
            // The tenant goes into exactly one list: invalidTenants for an empty array, otherwise
            // validTenants.
            JSONArray dcInfo = WelkinLoginUtil.getAllDataCenter(tenantNum, envNum);
            if (dcInfo.isEmpty()) {
                invalidTenants.add(tenantNum);
            } else {
                validTenants.add(tenantNum);
            }
            return dcInfo;
        } catch (KDException e) {
            // Rewraps the failure with error code 609 and a message naming the cluster, the tenant
            // and the original cause, keeping the original exception as the cause.
            ErrorCode error = new ErrorCode(String.valueOf(609),
                    String.format(
                            ResManager.loadKDString("集群[%1$s]发布失败，租户[%2$s]获取数据中心异常：%3$s", "SystemConfigDeployer_4",
                                    "bos-mc-core"),
                            envNum, tenantNum, e.getMessage()));
            throw new KDException(error, e);
        }
    }

    private String getPropTenantData(String tenantAlias) {
        return String.format(PROP_TENANT_DATA, tenantAlias);
    }

}
