/*
 * Static helpers for the management center: writing operation log records, switching a cluster's
 * background-task config entry, uploading files over SSH, and small text, path, ID and
 * random-number conversions. A log write never throws, and an upload always closes its SSH client.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.Machine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 管理中心工具：操作日志、版本比较、路径与文本处理等
 */
public class Tools {

    private static final Logger LOGGER = LoggerBuilder.getLogger(Tools.class);

    /**
     * 管理中心操作日志实体（MCLogOperationService 分页读取的默认实体）
     */
    private static final String LOG_ENTITY = "mc_log_operation_list";

    /**
     * 集群配置项：后台事务是否开启
     */
    private static final String BACKGROUND_TASK_KEY = "bos.backgroundtask.enable";

    private static final SecureRandom RANDOM = new SecureRandom();

    private Tools() {
    }

    /**
     * 记录操作日志；日志写入失败只记录错误，不影响业务操作
     *
     * @param entityNumber 业务对象编码
     * @param opName       操作名称
     * @param message      操作描述
     */
    public static void addLog(String entityNumber, String opName, String message) {
        try {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            // The user comes from getCurrentUserId, so calls made without a request context are
            // logged as user 0.
            log.set("user", getCurrentUserId());
            log.set("optime", new Date());
            log.set("bizobj", entityNumber);
            log.set("opname", opName);
            log.set("opdescription", message);
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (Exception e) {
            LOGGER.error(String.format("Write operation log failed: [%s]%s %s", entityNumber, opName, message), e);
        }
    }

    /**
     * 版本号比较，见 {@link kd.bos.mc.common.utils.Tools#compareVersion(String, String)}
     */
    public static int compareVersion(String a, String b) {
        return kd.bos.mc.common.utils.Tools.compareVersion(a, b);
    }

    /**
     * 对象转文本，null 为空串
     */
    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 路径统一使用 / 分隔并以 / 结尾（SCPUtils 在其后直接拼接子文件名），null 为空串
     */
    public static String getPathString(String path) {
        // Trims the path, turns backslashes into slashes and adds one slash unless the text is
        // empty or already ends in one. " a\\b " gives "a/b/", and "/x/" stays "/x/".
        String result = path == null ? "" : path.trim().replace('\\', '/');
        return result.isEmpty() || result.endsWith("/") ? result : result + "/";
    }

    /**
     * 逗号分隔的ID文本转为 Long 列表
     */
    public static List<Long> getPKLongList(String ids) {
        List<Long> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        // Each piece is trimmed and blank pieces are skipped, so "1, 2,,3" gives [1, 2, 3]; a
        // non-numeric piece throws NumberFormatException.
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                list.add(Long.parseLong(id.trim()));
            }
        }
        return list;
    }

    /**
     * 生成 count 个互不相同的 digits 位随机数字串
     */
    public static List<String> getDistinctRandom(int digits, int count) {
        // LinkedHashSet drops repeats and keeps generation order. Values are strings, so leading
        // zeros survive: digits 3 can yield "007". A count of 0 or less returns an empty list.
        Set<String> set = new LinkedHashSet<>();
        while (set.size() < count) {
            StringBuilder sb = new StringBuilder(digits);
            for (int i = 0; i < digits; i++) {
                sb.append(RANDOM.nextInt(10));
            }
            set.add(sb.toString());
        }
        return new ArrayList<>(set);
    }

    /**
     * 管理中心本地目录（工作目录）
     */
    public static String getLocalDirectory() {
        return SystemParam.getUserDir();
    }

    /**
     * 设置集群的后台事务开关（集群配置项 bos.backgroundtask.enable）
     *
     * @param clusterId 集群ID
     * @param enable    "true" 开启，"false" 关闭
     */
    public static void setBackgroundTask(Long clusterId, String enable) {
        // Loads the cluster with only its id and config entries. A missing cluster or a missing
        // config property logs a warning and changes nothing.
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity",
                "id,entryentity.confproperty,entryentity.value", new QFilter[]{new QFilter("id", "=", clusterId)});
        if (Objects.isNull(env)) {
            LOGGER.warn("Cluster {} not found, background task switch skipped.", clusterId);
            return;
        }
        DynamicObject property = BusinessDataServiceHelper.loadSingle("common_conf_entity", "id,number",
                new QFilter[]{new QFilter("number", "=", BACKGROUND_TASK_KEY)});
        if (Objects.isNull(property)) {
            LOGGER.warn("Config property {} not found, background task switch skipped.", BACKGROUND_TASK_KEY);
            return;
        }
        DynamicObjectCollection configs = env.getDynamicObjectCollection("entryentity");
        // Every existing entry for the key is removed before one new entry is added, so after the
        // save the cluster holds exactly one value for it.
        configs.removeIf(conf -> conf.getDynamicObject("confproperty") != null
                && BACKGROUND_TASK_KEY.equals(conf.getDynamicObject("confproperty").getString("number")));
        DynamicObject conf = configs.addNew();
        conf.set("confproperty", property);
        conf.set("value", enable);
        SaveServiceHelper.save(new DynamicObject[]{env});
        LOGGER.info("Cluster {} background task set to {}.", clusterId, enable);
    }

    /**
     * 上传本地文件（或目录）到机器的远程目录
     */
    public static void uploadLocalFile2RemoteDirectory(Machine machine, String localPath, String remoteDir) throws IOException {
        // The client is created per call and closed in finally, even when the upload throws.
        JschUtils client = JschFactory.getJschUtils(machine);
        try {
            SCPUtils.uploadLocalPath2RemoteDirectory(client, localPath, remoteDir);
        } finally {
            JschUtils.closeQuietly(client);
        }
    }

    private static long getCurrentUserId() {
        // Returns 0 when there is no request context or the user id is blank; a non-numeric id
        // throws NumberFormatException.
        String userId = RequestContext.get() == null ? null : RequestContext.get().getUserId();
        if (userId == null || userId.trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(userId.trim());
    }
}
