/*
 * Publishes the single key "mc.profile", holding a JSON object with this center's cluster name,
 * context URL and version.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Set;

import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.upgrade.MCVersionUtils;

/**
 * 管理中心概况：发布管理中心自身的集群名、访问地址及版本，供业务集群识别其管理中心
 */
public class MCProfileDeployer extends AbstractCoreDeployer {

    private static final String PROP_MC_PROFILE = "mc.profile";

    public MCProfileDeployer(McDeploySender sender) {
        super(sender);
    }

    @Override
    public Set<String> initCustomKeys() {
        return Collections.singleton(PROP_MC_PROFILE);
    }

    @Override
    public void doDeploy() throws Exception {
        JSONObject profile = new JSONObject();
        // Both values come from system properties read at deploy time; an unset one is left out of
        // the JSON, since fastjson's toJSONString skips null values by default.
        profile.put("clusterName", SystemParam.getClusterName());
        profile.put("contextUrl", SystemParam.getDomainContextUrl());
        profile.put("version", MCVersionUtils.getMcVersion());
        doDeploy(PROP_MC_PROFILE, profile.toJSONString());
    }
}
