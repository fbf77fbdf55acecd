/*
 * Reads, validates and saves where static resources are kept, stored as the
 * mcstaticresourcemachine and mcstaticresourcepath entries of the self-config table through
 * SelfConfService. Reading builds a DefaultRsConfig, or a LinuxRsConfig filled from the bound
 * machine for Linux, and falls back to the default config on any failure. Saving with machine
 * details first validates the fields, then proves over SSH that the path is writable, under a
 * MachineLock that limits failed attempts. Only then does it create or update the machine and
 * write the entries in a new transaction, which is rolled back on any exception. Every failure
 * reaches the caller as a KDException carrying code 601.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.main.MachineLock;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.pojo.mcrsconfig.DefaultRsConfig;
import kd.bos.mc.pojo.mcrsconfig.LinuxRsConfig;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;

import org.slf4j.Logger;

/**
 * 静态资源配置服务。
 */
public class McRsConfigService {

    private static final Logger LOG = LoggerBuilder.getLogger(McRsConfigService.class);

    /**
     * Returns the stored config as JSON for the given server type. When there are no stored
     * entries, or on any exception, the default config for that server type is returned instead.
     */
    public static JSONObject getMcSelfRsConfigs(String serverType) {
        Server server = Server.getServer(serverType);
        try {
            // 1、获取静态资源相关配置
            Map<String, String> conf = SelfConfService.getMcSelfConfigs(
                    new String[]{"mcstaticresourcemachine", "mcstaticresourcepath"});
            // An empty map means neither key has a row in the self-config table.
            if (conf.isEmpty()) {
                DefaultRsConfig config = getDefaultRsConfig(server);
                return toJson(config);
            }
            String path = conf.get("mcstaticresourcepath");
            // A blank stored path becomes the JVM's file separator, for example "/" on Linux.
            if (StringUtils.isBlank(path)) {
                path = File.separator;
            }
            // 2、如果非Linux资源的场景处理
            if (Server.LINUX != server) {
                DefaultRsConfig config = new DefaultRsConfig(server, path);
                return toJson(config);
            }
            // 3、linux场景的处理
            LinuxRsConfig config = new LinuxRsConfig();
            config.setPath(path);

            String machineId = conf.get("mcstaticresourcemachine");
            // A blank id or "0" means no machine is bound, so the Linux config carries only the
            // path and ipCanEdit is not set to false.
            if (StringUtils.isNotBlank(machineId) && !StringUtils.equals(machineId, "0")) {
                // A non-numeric id or a failed machine lookup ends in the catch below, which
                // returns the default config.
                Machine machine = MachineService.get(Long.parseLong(machineId));
                config.setMachineId(machineId);
                config.setMachineName(machine.getName());
                config.setIp(machine.getIp());
                config.setPort(machine.getPort());
                config.setUsername(machine.getUsername());
                config.setIpCanEdit(false);
            }
            return toJson(config);
        } catch (Exception ex) {
            LOG.error("获取mc静态资源配置异常", ex);
            DefaultRsConfig config = getDefaultRsConfig(server);
            return toJson(config);
        }
    }

    /**
     * Runs the same field checks and SSH write check as saving but stores nothing. It returns
     * normally on success and throws KDException otherwise, and each failed SSH check uses up one
     * of the machine lock's attempts.
     */
    public static void testMcSelfRsConfigs(String machineName, String ip, int port, String username, String password, String path) {
        // 1、检测参数合法性
        checkMachineParams(machineName, ip, port, username, password, path);
    }

    /**
     * machineId 0 means a new machine: the name must be unused, the machine is created, and both
     * its new id and the path are stored. A non-zero id must exist and match the stored resource
     * machine id, its name must not clash with another machine, and its IP must be unchanged; then
     * the machine is updated and only the path is stored.
     */
    public static void saveMcSelfRsConfigs(long machineId, String machineName, String ip, int port, String username, String password, String path) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 1、检测参数合法性
                checkMachineParams(machineName, ip, port, username, password, path);
                // 2、将机器配置、路径保存到t_mc_selfconf
                // 2.1:新增页面
                if (machineId == 0L) {
                    if (MachineService.isMachineNameExit(machineName)) {
                        throw error(String.format("机器名称[%s]已存在。", machineName));
                    }
                    // The id returned for the new machine replaces the 0, so the stored
                    // mcstaticresourcemachine points at it.
                    machineId = MachineService.createNotUseKeyFileMachine(machineName, ip, port, username, password);
                    saveRsConfigMachineAndPath(machineId, path);
                } else {
                    // 2.2:编辑页面，当机器不属于静态资源配置页面的编辑，被篡改的情况
                    if (!MachineService.isMachineExit(machineId) || !isMcSelfRsMachineConf(machineId)) {
                        throw error(ResManager.loadKDString("非法[machineId]参数。", "McRsConfigService_0", "bos-mc-core", new Object[0]));
                    }
                    // 2.3:不能存在同名机器
                    if (MachineService.isMachineNameExit(machineId, machineName)) {
                        throw error(String.format(ResManager.loadKDString("机器名称[%s]已存在。", "McRsConfigService_1", "bos-mc-core", new Object[0]), machineName));
                    }
                    // 2.4:已有机器不能修改它的ip
                    checkIpIsModify(machineId, ip);
                    // 2.5:更新机器配置，如果更新成功，则更新静态资源相关配置，失败则抛出异常，以便事务回滚
                    MachineService.updateNotUseKeyFileMachine(machineId, machineName, ip, port, username, password);
                    saveRsConfigPath(path);
                }
            } catch (Exception ex) {
                // Rollback undoes the machine insert or update if a later step fails. The
                // exception is rewrapped, so callers see only its message, under code 601.
                handle.markRollback();
                throw error(ex.getMessage());
            }
        }
    }

    /**
     * Path-only save: it checks only that the path is non-blank, with no format or SSH check, then
     * updates the stored path in its own transaction.
     */
    public static void saveMcSelfRsConfigs(String path) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 1、检测参数合法性
                checkPath(path);
                // 2、将路径保存到t_mc_selfconf
                saveRsConfigPath(path);
            } catch (Exception ex) {
                handle.markRollback();
                throw error(ex.getMessage());
            }
        }
    }

    // 参数合法性检测
    private static void checkParamsLegitimacy(String machineName, String ip, int port, String username, String password, String path) {
        // The blank checks run in this order, so the first missing field is the one reported.
        // Format checks on path, IP and port follow only once every field is filled.
        checkParamIsBlank(ResManager.loadKDString("机器名称", "McRsConfigService_2", "bos-mc-core"), machineName);
        checkParamIsBlank("IP", ip);
        checkParamIsBlank(ResManager.loadKDString("用户名", "McRsConfigService_3", "bos-mc-core"), username);
        checkParamIsBlank(ResManager.loadKDString("密码", "McRsConfigService_4", "bos-mc-core"), password);
        checkParamIsBlank(ResManager.loadKDString("路径", "McRsConfigService_5", "bos-mc-core"), path);

        if (!CommonUtils.isLegalDirPath(path)) {
            throw error(ResManager.loadKDString("路径格式非法，不允许携带|、;、&、$、&&、||、>、>>、<、..等字符。", "McRsConfigService_6", "bos-mc-core", new Object[0]));
        }
        if (!MachineService.isHostLegal(ip)) {
            throw error(ResManager.loadKDString("IP格式不正确。", "McRsConfigService_7", "bos-mc-core", new Object[0]));
        }
        if (!MachineService.isPortLegal(port)) {
            throw error(ResManager.loadKDString("端口格式不正确。", "McRsConfigService_8", "bos-mc-core", new Object[0]));
        }
    }

    /**
     * Proves the user can write under path by creating and then removing a validate_test
     * subdirectory over SSH. A trailing slash is added first, so "/data/rs" gives "mkdir -p
     * /data/rs/validate_test".
     */
    private static void checkMachinePermission(String ip, int port, String username, String password, String path) {
        JschUtils client = null;
        path = path.endsWith("/") ? path : path + "/";
        MachineLock lock = new MachineLock(username, ip, port);
        boolean isLock = false;
        try {
            // When the lock refuses, isLock is set so that the catch passes this wait message
            // through unchanged, instead of counting another attempt through formatMessage.
            if (!lock.tryLock()) {
                isLock = true;
                throw error(String.format(ResManager.loadKDString("超过最大重试次数，请%s分钟后重试。", "McRsConfigService_9", "bos-mc-core", new Object[0]), lock.getRemainingAwaitMinute()));
            }

            // 1、尝试登录机器，然后验证权限：在校验的path下创建临时目录‘validate_test’，成功后会删除该目录
            if (Encrypters.isEncrypted(password)) {
                password = Encrypters.decode(password);
            }
            client = JschFactory.getJschUtils(ip, port, username, password);
            String ssh = "mkdir -p " + path + "validate_test";
            SCPUtils.ShellResult shell = SCPUtils.execute(client, ssh, false);
            // A non-zero exit status fails the check. A stderr containing "Permission denied" is
            // replaced by a localized message naming the path.
            if (shell.getExist_status() != 0) {
                String stdErr = shell.getStd_err();
                if (stdErr.contains("Permission denied")) {
                    stdErr = String.format(ResManager.loadKDString("权限被拒绝，无法在【%s】下创建目录。", "McRsConfigService_10", "bos-mc-core", new Object[0]), path);
                }
                throw new JSchException(stdErr);
            }
            ssh = "rm -rf " + path + "validate_test";
            shell = SCPUtils.execute(client, ssh, false);
            // A failure to remove the test directory is only logged, so the check still passes.
            if (shell.getExist_status() != 0) {
                String stdErr = "delete validateTempDir error: " + shell.getStd_err();
                LOG.error(stdErr);
            }
            // The lock is released only after both commands have run. Every exception path goes to
            // formatMessage instead, unless the lock itself refused.
            lock.releaseLock();
        } catch (Exception ex) {
            LOG.error("staticRs config error", ex);
            String message = isLock ? ex.getMessage() : formatMessage(lock, ex);
            throw error(message);
        } finally {
            // The SSH session is closed whether the check passed or failed.
            if (client != null) {
                client.disConnect();
            }
        }
    }

    /**
     * The field checks run first, so malformed input never opens an SSH connection or uses up a
     * lock attempt.
     */
    private static void checkMachineParams(String machineName, String ip, int port, String username, String password, String path) {
        checkParamsLegitimacy(machineName, ip, port, username, password, path);
        checkMachinePermission(ip, port, username, password, path);
    }

    private static void checkPath(String path) {
        checkParamIsBlank(ResManager.loadKDString("路径", "McRsConfigService_5", "bos-mc-core", new Object[0]), path);
    }

    private static void checkParamIsBlank(String caption, String value) {
        if (StringUtils.isBlank(value)) {
            throw error(String.format(ResManager.loadKDString("请填写“%s“", "McRsConfigService_11", "bos-mc-core"), caption));
        }
    }

    private static void checkIpIsModify(long machineId, String ip) {
        String sql = "select fip from t_mc_machine where fid = ? ";
        Object[] param = {machineId};
        try (DataSet data = DB.queryDataSet("checkIpIsModify", DBRoute.base, sql, param)) {
            if (data != null && !data.isEmpty()) {
                Row datum = data.next();
                String ipFromDb = datum.getString("fip");
                if (StringUtils.isNotBlank(ipFromDb) && !StringUtils.equals(ip, ipFromDb)) {
                    throw error(ResManager.loadKDString("已有机器的IP不允许修改。", "McRsConfigService_12", "bos-mc-core", new Object[0]));
                }
            }
        }
    }

    /**
     * Updates only the path entry, keeping the bound machine id unchanged on edit.
     */
    private static void saveRsConfigPath(String path) {
        Map<String, String> configs = new HashMap<>();
        configs.put("mcstaticresourcepath", path);
        SelfConfService.setMcSelfConf(configs);
    }

    private static void saveRsConfigMachineAndPath(long machineId, String path) {
        Map<String, String> configs = new HashMap<>();
        configs.put("mcstaticresourcemachine", String.valueOf(machineId));
        configs.put("mcstaticresourcepath", path);
        SelfConfService.setMcSelfConf(configs);
    }

    /**
     * True only when the stored mcstaticresourcemachine value is non-blank and parses to the given
     * id.
     */
    private static boolean isMcSelfRsMachineConf(long machineId) {
        Map<String, String> conf = SelfConfService.getMcSelfConfigs(new String[]{"mcstaticresourcemachine"});
        String rsMachineId = conf.get("mcstaticresourcemachine");
        return StringUtils.isNotBlank(rsMachineId) && machineId == ObjectUtil.parseLong(rsMachineId);
    }

    // 返回静态资源的默认配置
    private static DefaultRsConfig getDefaultRsConfig(Server server) {
        // On Linux the default is an empty LinuxRsConfig, with no machine and no path set.
        if (Server.LINUX == server) {
            return new LinuxRsConfig();
        }
        return new DefaultRsConfig(server);
    }

    private static JSONObject toJson(Object o) {
        return (JSONObject) JSON.toJSON(o);
    }

    /**
     * Wraps any message in a KDException with the fixed error code 601.
     */
    private static KDException error(String message) {
        ErrorCode errorCode = new ErrorCode(String.valueOf(601), message);
        return new KDException(errorCode);
    }

    /**
     * Adds attempt information to a failed check's message. When no attempts remain, markAwaitTime
     * starts the waiting period and the message gives the default wait in minutes; otherwise it
     * reports how many attempts remain, for example "..., 2 attempts left".
     */
    private static String formatMessage(MachineLock lock, Exception ex) {
        String message = CommonUtils.getErrorMessage(ex.getMessage(), false);
        int remainingAttemptsCount = lock.getRemainingAttemptsCount();
        if (remainingAttemptsCount == 0) {
            lock.markAwaitTime();
            message = String.format(ResManager.loadKDString("%1$s, 请%2$s分钟后重试。", "McRsConfigService_13",
                    "bos-mc-core"), message, lock.getDefaultAwaitMinute());
        } else {
            message = String.format(ResManager.loadKDString("%1$s, 剩余尝试次数%2$s次。", "McRsConfigService_14",
                    "bos-mc-core"), message, remainingAttemptsCount);
        }
        return message;
    }
}
