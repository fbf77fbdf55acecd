/*
 * Runs a fixed, ordered list of deployer classes as one core deployer. call loads each class by
 * name, builds it once with the shared sender, caches it and then applies the given action.
 * initCustomKeys merges every child's keys with two fixed ones, doDeploy deploys each child in
 * list order, and doReport joins the non-empty child reports with newlines. Instances are cached
 * per class, so any state a child keeps carries over between these calls.
 */
package kd.bos.mc.deploy;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 基础部署者, 顺序执行子部署者
 */
public class BaseCoreDeployer extends AbstractCoreDeployer {

    /**
     * Keyed by class name and filled lazily in call.
     */
    private Map<String, AbstractMcDeployer> deployerMap = new HashMap<>();
    /**
     * The order here is the order of every call. Each named class needs a public constructor
     * taking McDeploySender and must extend AbstractMcDeployer; otherwise call logs the failure
     * and moves on.
     */
    private static final List<String> SERVICE_LIST = new ArrayList<>();
    private static final Logger LOGGER = LoggerBuilder.getLogger(BaseCoreDeployer.class);

    static {
        SERVICE_LIST.add("kd.bos.mc.deploy.SystemConfigDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.LanguageDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.MonitorDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.KmsKeyDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.IsvInfoDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.OpenApiDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.MCProfileDeployer");

        // 灰度部署
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.MainAppGroupUtil");
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.PreMainAppGroupProcessor");
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.GrayStrategyProcessor");
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.GrayingAppGroupProcessor");
    }

    public BaseCoreDeployer(McDeploySender sender) {
        super(sender);
    }

    @Override
    public Set<String> initCustomKeys() {
        Set<String> keys = new HashSet<>();
        call(d -> keys.addAll(d.initCustomKeys()));
        keys.add("sys.portal.isUpdating");
        keys.add(".forbiddenprop");
        return keys;
    }

    @Override
    public void doDeploy() throws Exception {
        call(AbstractMcDeployer::doDeploy);
    }

    @Override
    public String doReport() {
        List<String> reports = new ArrayList<>(SERVICE_LIST.size());
        call(d -> {
            String rep = d.doReport();
            if (StringUtils.isNotEmpty(rep)) {
                reports.add(rep);
            }
        });
        return AbstractCoreDeployer.doReport(reports);
    }

    void call(McDeployHandler h) {
        McDeploySender sender = getSender();
        for (String className : BaseCoreDeployer.SERVICE_LIST) {
            try {
                LOGGER.info(String.format("Invoking %s...", className));
                AbstractMcDeployer deployer = deployerMap.get(className);
                // A failed construction caches nothing, so the next call tries again.
                if (Objects.isNull(deployer)) {
                    Class<?> clazz = Class.forName(className);
                    Constructor<?> constructor = clazz.getConstructor(McDeploySender.class);
                    deployer = (AbstractMcDeployer) constructor.newInstance(sender);
                    deployerMap.put(className, deployer);
                }
                h.handle(deployer);
            } catch (KDException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                LOGGER.info(String.format("Invoke %s failed: %s", className, e.getMessage()));
            }
        }
    }

}
