/*
 * Publishes a single key, "mc.tenant.languages", whose value is the deploy language list of the
 * sender's environment from LanguageService, serialized to JSON with fastjson.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Set;

import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.LanguageService;

/**
 * 多语言：发布集群各租户可用数据中心需安装的语种
 */
public class LanguageDeployer extends AbstractCoreDeployer {

    private static final String PROP_TENANT_LANGUAGES = "mc.tenant.languages";

    public LanguageDeployer(McDeploySender sender) {
        super(sender);
    }

    @Override
    public Set<String> initCustomKeys() {
        return Collections.singleton(PROP_TENANT_LANGUAGES);
    }

    @Override
    public void doDeploy() throws Exception {
        // The whole list goes under the one key declared in initCustomKeys, rather than one key
        // per tenant as KmsKeyDeployer does.
        doDeploy(PROP_TENANT_LANGUAGES, JSON.toJSONString(LanguageService.getDeployLanguageList(getSender().getEnvId())));
    }
}
