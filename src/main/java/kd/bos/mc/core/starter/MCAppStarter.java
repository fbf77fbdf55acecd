/*
 * Startup entry that runs a fixed list of MCStarter implementations by class name and then a
 * cluster data source repair, all loaded by reflection. Loading the class first builds a request
 * context from the first tenant and the first account of the current environment, and a failure
 * there is only logged. The starters run in list order, and a failure in one is logged without
 * stopping the rest.
 */
package kd.bos.mc.core.starter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.tenant.TenantInfo;

import org.slf4j.Logger;

/**
 * @apiNote mc内部使用的启动入口
 */
public class MCAppStarter implements AppStarter {

    private static final Logger log = LoggerBuilder.getLogger(MCAppStarter.class);

    /**
     * Each name must denote a class with a public no-argument constructor that implements
     * MCStarter. The listed order is the run order.
     */
    private static final String[] STARTER_CLASS_NAMES = {
            "kd.bos.mc.upgrade.framework.manager.UpgradeStatusMaintenanceStarter",
            "kd.bos.mc.upgrade.framework.manager.UpgradeShutdownInitStarter",
            "kd.bos.mc.sec.ResourceScannerStarter",
            "kd.bos.mc.core.starter.CustomPropStarter",
    };

    static {
        // The failure is caught and logged so that class initialization still completes and the
        // starters can run.
        try {
            initRequestContent();
        } catch (Throwable e) {
            log.error("MCAppStarter initRequestContent failed.", e);
        }
    }

    @Override
    public void start() {
        load();
    }

    private static void load() {
        for (String className : STARTER_CLASS_NAMES) {
            load0(className);
        }

        doForMcInit();
    }

    private static void load0(String className) {
        try {
            // A missing class, a failed constructor, a failed cast or an exception from start is
            // logged, and the next name is still tried.
            MCStarter starter = (MCStarter) Class.forName(className).newInstance();
            starter.start();
        } catch (Throwable ex) {
            log.error("load {} starter failed", className, ex);
        }
    }

    /**
     * 构建上下文
     */
    private static void initRequestContent() {
        LoginMCServiceZKImpl zk = new LoginMCServiceZKImpl();
        List<TenantInfo> tenantInfos = zk.getWholeTenantsByCurrentEnv();
        // The Optional covers only a null first element. An empty list throws from get(0) instead,
        // and both cases end in the static block's log.
        Optional<TenantInfo> tenantInfoOptional = Optional.ofNullable(tenantInfos.get(0));
        if (!tenantInfoOptional.isPresent()) {
            throw new KDException(new ErrorCode(String.valueOf(609),
                    ResManager.loadKDString("升级状态维护构建上下文对象异常，无法获取tenantId", "MCAppStarter_0",
                        "bos-mc-core", new Object[0])), new Object[0]);
        }
        String tenantId = tenantInfoOptional.get().getId();

        List<Account> accounts = zk.getAllAccounts(tenantId);

        Optional<Account> accountOptional = Optional.ofNullable(accounts.get(0));
        if (!accountOptional.isPresent()) {
            throw new KDException(new ErrorCode(String.valueOf(609),
                ResManager.loadKDString("升级状态维护构建上下文对象异常，无法获取accountId", "MCAppStarter_1", "bos-mc-core", new Object[0])), new Object[0]);
        }
        // The context gets the first tenant's id and that tenant's first account id.
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountOptional.get().getAccountId());
    }

    private static void doForMcInit(){
        try {
            Class<?> initZkHelper = Class.forName("kd.bos.mc.init.helper.McInitConfigHelper");
            Method method=initZkHelper.getMethod("repairClusterDataSource");
            method.invoke(initZkHelper.newInstance());
        }catch (Exception e){
            // Only the exception message is logged, not its stack trace. Errors are not caught
            // here.
            log.error("Invoke McInitConfigHelper.repairClusterDataSource failed: " + e.getMessage());
        }
    }

}
