/*
 * Base for core deployers that share one McDeploySender. The default hooks do nothing, return an
 * empty key set or return an empty report. Subclasses push configuration through the
 * package-private doDeploy overloads, which hand every key/value pair to the sender.
 */
package kd.bos.mc.deploy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.util.StringUtils;

/**
 * McDeployer抽象类
 */
public class AbstractCoreDeployer extends AbstractMcDeployer {
    private McDeploySender sender;

    public AbstractCoreDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public McDeploySender getSender() {
        return sender;
    }

    @Override
    public Set<String> initCustomKeys() {
        return new HashSet<>();
    }

    @Override
    public void doDeploy() throws Exception {
    }

    @Override
    public String doReport() {
        return StringUtils.getEmpty();
    }

    /**
     * Wraps the pair in a single-entry map so both overloads share one loop.
     */
    void doDeploy(String key, String value) throws Exception {
        doDeploy(Collections.singletonMap(key, value));
    }

    void doDeploy(Map<String, String> configMap) throws Exception {
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            sender.setCommonPropData(entry.getKey(), entry.getValue());
        }
    }

    void doSync(Set<String> keys) throws Exception {
    }
}
