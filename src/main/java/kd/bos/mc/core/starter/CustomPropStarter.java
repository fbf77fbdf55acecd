/*
 * Pushes default runtime settings at startup. Some steps set only local system properties, one
 * saves a public system parameter, one creates or updates a custom parameter record, and the rest
 * publish common properties through SelfDeploySender. setDefaultProp runs the steps in a fixed
 * order. Each publishing step takes a distributed lock with tryLock, so when several nodes start
 * together only the node holding the lock sends, and the others skip without waiting. setWfsProp,
 * setLifecycle and setPropToConfigurationCenter also skip when the property is already set
 * locally.
 */
package kd.bos.mc.core.starter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.support.FunctionController;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @apiNote 自定义启动
 */
public class CustomPropStarter implements MCStarter{
    private static final Logger logger = LoggerBuilder.getLogger(CustomPropStarter.class);
    private static final String PARAM_ENABLE_F7_SCHEME = "enableF7Scheme";
    private static final String KD_SVC_CUSTOMER_PARAM = "kd_svc_customerparam";
    private static final String BOS_CUSTOM_PARAM = "bos_customparam";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    @Override
    public void start() {
        setDefaultProp();
    }

    /**
     * Only setWfsProp, setTempFileConfig and the two lifecycle publishes catch their own failures.
     * An exception from any other step skips every step after it and propagates out of start.
     */
    public static void setDefaultProp() {
        setUploadMaxFileSize();
        setThreadDeploy();
        setUploadSize();
        setTempFileConfig();
        setWfsProp();
        setCustomParameter();
        setLifecycle();
    }

    private static void setWfsProp() {
        // The publish is skipped when this node already has the property. Otherwise "false" is
        // sent as a common property.
        String property = System.getProperty("workflow.businessevent.start");
        if (StringUtils.isEmpty(property)) {
            try (DLock lock = DLock.create("mc_custom_prop_deploy_wfs")) {
                // tryLock does not wait, so a node that fails to get the lock sends nothing and
                // leaves the send to the holder.
                if (lock.tryLock()) {
                    SelfDeploySender commitExecutor = new SelfDeploySender();
                    commitExecutor.setAutoCommit(false);
                    commitExecutor.setCommonPropData("workflow.businessevent.start", "false");
                    commitExecutor.commit();
                    commitExecutor.shutdown();
                }
            } catch (Throwable throwable) {
                logger.warn("set wfs config failure.", throwable);
            }
        }
    }

    // 启动设置多线程部署参数
    private static void setThreadDeploy() {
        System.setProperty("deploy.publish.thread", "true");
    }

    // 设置上传文件最大限制
    private static void setUploadMaxFileSize() {
        System.setProperty("attachmentServer.maxFileSize", limitSize() ? "2147483647" : "4294967295");
    }

    /**
     * True in a lightweight deployment, or when FunctionController reports no support for the
     * larger limit. setUploadMaxFileSize and setUploadSize both read it, so the two limits always
     * switch together.
     */
    private static boolean limitSize() {
        return CommonUtils.isLightWeightDeploy() || !FunctionController.supportMaxFileSizeLimit();
    }

    // 设置上传文件限制
    private static void setUploadSize() {
        Map<String, Object> map = new HashMap<>(1);
        map.put("maxuploadsize", limitSize() ? "2048" : "4096");
        // Saved on every start by every node, without a lock, unlike the published properties.
        SystemParamServiceHelper.savePublicParameter(map);
    }

    // 设置临时文件配置;默认为本地缓存类型
    private static void setTempFileConfig() {
        String cacheType = System.getProperty("tempfile.cachetype");
        // Values already present in the system properties win, and only empty ones fall back to
        // disk and /tmp. The local properties are set before publishing, so this node uses them
        // even when another node holds the lock.
        cacheType = StringUtils.isEmpty(cacheType) ? "disk" : cacheType;
        System.setProperty("tempfile.cachetype", cacheType);
        String cachePath = System.getProperty("diskcache.path");
        cachePath = StringUtils.isEmpty(cachePath) ? "/tmp" : cachePath;
        System.setProperty("diskcache.path", cachePath);
        // Unlike the other publishing steps, this one sends even when the properties were already
        // set locally, using the values resolved above.
        try (DLock lock = DLock.create("mc_custom_prop_deploy")) {
            if (lock.tryLock()) {
                SelfDeploySender commitExecutor = new SelfDeploySender();
                commitExecutor.setAutoCommit(false);
                commitExecutor.setCommonPropData("tempfile.cachetype", cacheType);
                commitExecutor.setCommonPropData("diskcache.path", cachePath);
                commitExecutor.commit();
                commitExecutor.shutdown();
            }
        } catch (Throwable throwable) {
            logger.warn("setTempFileConfigError.", throwable);
        }
    }

    /**
     * 新增f7专业方案自定义参数，值为0
     */
    private static void setCustomParameter(){

        // Only the node holding this lock loads, creates or updates the record. This step has no
        // catch, so a load or save failure escapes setDefaultProp.
        try (DLock lock = DLock.create("setEnableF7CustomParameter")) {
            if (lock.tryLock()) {
                QFilter filter = new QFilter("group.number", "=", KD_SVC_CUSTOMER_PARAM);
                filter.and(new QFilter(KEY, "=", PARAM_ENABLE_F7_SCHEME));
                DynamicObject customParam = BusinessDataServiceHelper.loadSingle(BOS_CUSTOM_PARAM, filter.toArray());
                if(customParam != null){
                    String value = customParam.getString(VALUE);
                    if(kd.bos.dataentity.utils.StringUtils.equals(value,"0")){
                        // When the value is already 0, nothing is saved, and try-with-resources
                        // still closes the lock.
                        return;
                    }else{
                        customParam.set(VALUE,"0");
                    }
                }else{
                    // When no record exists yet, a new one is created in the group whose number is
                    // the group key used in the lookup filter, with key enableF7Scheme and value
                    // 0.
                    QFilter qFilter = new QFilter("number","=",KD_SVC_CUSTOMER_PARAM);
                    DynamicObject group = BusinessDataServiceHelper.loadSingle("bos_sysparam_group", qFilter.toArray());
                    customParam = BusinessDataServiceHelper.newDynamicObject(BOS_CUSTOM_PARAM);
                    customParam.set("group", group);
                    customParam.set(KEY, PARAM_ENABLE_F7_SCHEME);
                    customParam.set(VALUE, "0");
                }
                SaveServiceHelper.save(new DynamicObject[]{customParam});
            }
        }
    }

    private static void setLifecycle() {
        String key = "bos.lifecycle.servicelist";
        String property = System.getProperty(key);
        // The scheduler and executor service list is published as one newline-separated value, and
        // only when the list is not already set locally.
        if (StringUtils.isEmpty(property)) {
            try (DLock lock = DLock.create("mc_custom_prop_deploy_lifecycle")) {
                if (lock.tryLock()) {
                    SelfDeploySender commitExecutor = new SelfDeploySender();
                    commitExecutor.setAutoCommit(false);
                    String lifecycle = "scheduleservice=kd.bos.schedule.server.ScheduleService\n" +
                            "executorservice=kd.bos.schedule.executor.ExecutorService";
                    commitExecutor.setCommonPropData(key, lifecycle);
                    commitExecutor.commit();
                    commitExecutor.shutdown();
                }
            } catch (Throwable throwable) {
                logger.warn("set lifecycle config failure.", throwable);
            }
        }
        // Runs whether or not the lifecycle list was published. The store type has its own
        // local-property check and its own lock.
        setPropToConfigurationCenter("Schedule.Store.Type","redis");
    }

    private static void setPropToConfigurationCenter(String key, String value) {
        if(StringUtils.isEmpty(System.getProperty(key))){
            // The lock name includes the key, so different keys published through this method lock
            // independently of each other.
            try (DLock lock = DLock.create("mc_custom_prop_deploy_" + key)) {
                if (lock.tryLock()) {
                    SelfDeploySender commitExecutor = new SelfDeploySender();
                    commitExecutor.setAutoCommit(false);
                    commitExecutor.setCommonPropData(key, value);
                    commitExecutor.commit();
                    commitExecutor.shutdown();
                }
            } catch (Throwable throwable) {
                logger.warn("send configuration failure.", throwable);
            }
        }
    }
}
