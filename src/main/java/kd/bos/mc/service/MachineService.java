/*
 * Reads, checks and writes machine records (name, host, port, login user, password and key-file
 * settings) in mc_machine_entity through the platform ORM helpers. get and
 * updateNotUseKeyFileMachine load by id and throw a KDException with code MachineNotExists when no
 * row matches. Create and update both assign fields through setNotUseKeyFileMachine, so every
 * machine written here is set to password login with an empty key file. The existence checks and
 * the host and port validators keep no state; callers run them before writing.
 */
package kd.bos.mc.service;

import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.mode.Machine;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 机器管理（mc_machine_entity）
 */
public class MachineService {

    private static final String ENTITY_NAME = "mc_machine_entity";

    /**
     * Columns selected by get and updateNotUseKeyFileMachine. They cover every field that
     * setNotUseKeyFileMachine writes.
     */
    private static final String FIELDS = "id,name,ip,port,loginuser,loginpassword,usekeyfile,keyfile";

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * A host name of at most 253 characters, made of dot-separated labels of 1–63 letters, digits
     * or hyphens. A label may not start or end with a hyphen.
     */
    private static final Pattern HOST_NAME = Pattern.compile("^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

    public static Machine get(long machineId) {
        DynamicObject machine = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("id", QCP.equals, machineId)});
        // When no row has this id, the error message carries the requested id.
        if (Objects.isNull(machine)) {
            throw new KDException(new ErrorCode("MachineNotExists", String.format(
                    ResManager.loadKDString("机器[%s]不存在。", "MachineService_0", "bos-mc-core"), machineId)));
        }
        return new Machine(machine);
    }

    public static boolean isMachineExit(long machineId) {
        // True when any row has this id; the row itself is not loaded.
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("id", QCP.equals, machineId)});
    }

    public static boolean isMachineNameExit(String machineName) {
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("name", QCP.equals, machineName)});
    }

    /**
     * 除本机器外是否已有同名机器
     */
    public static boolean isMachineNameExit(long machineId, String machineName) {
        // The not_equals filter on id leaves out the machine being edited. Keeping a machine's
        // current name is therefore not reported as a clash.
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("name", QCP.equals, machineName),
                new QFilter("id", QCP.not_equals, machineId)});
    }

    /**
     * 新增密码登录的机器，返回机器id
     */
    public static long createNotUseKeyFileMachine(String machineName, String ip, int port, String username, String password) {
        DynamicObject machine = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        setNotUseKeyFileMachine(machine, machineName, ip, port, username, password);
        SaveServiceHelper.save(new DynamicObject[]{machine});
        return machine.getLong("id");
    }

    public static void updateNotUseKeyFileMachine(long machineId, String machineName, String ip, int port, String username, String password) {
        // Loads by primary key, unlike get, which uses a filter. A missing row is reported with
        // the same MachineNotExists code.
        DynamicObject machine = BusinessDataServiceHelper.loadSingle(machineId, ENTITY_NAME, FIELDS);
        if (Objects.isNull(machine)) {
            throw new KDException(new ErrorCode("MachineNotExists", String.format(
                    ResManager.loadKDString("机器[%s]不存在。", "MachineService_0", "bos-mc-core"), machineId)));
        }
        setNotUseKeyFileMachine(machine, machineName, ip, port, username, password);
        // Writes back the row loaded above instead of inserting a new one.
        SaveServiceHelper.update(new DynamicObject[]{machine});
    }

    /**
     * Shared by create and update. A password that Encrypters already reports as encrypted is
     * stored unchanged, so passing back a loaded password does not encrypt it a second time. The
     * key-file flag and key path are then reset for password login.
     */
    private static void setNotUseKeyFileMachine(DynamicObject machine, String machineName, String ip, int port, String username, String password) {
        machine.set("name", machineName);
        machine.set("ip", ip);
        machine.set("port", port);
        machine.set("loginuser", username);
        // 密码加密保存
        machine.set("loginpassword", Encrypters.isEncrypted(password) ? password : Encrypters.encode(password));
        machine.set("usekeyfile", false);
        machine.set("keyfile", StringUtils.getEmpty());
    }

    /**
     * IPv4 地址或主机名
     */
    public static boolean isHostLegal(String host) {
        if (StringUtils.isEmpty(host)) {
            return false;
        }
        return IPV4.matcher(host).matches() || HOST_NAME.matcher(host).matches() && !host.matches("[\\d.]+");
    }

    public static boolean isPortLegal(int port) {
        // Accepts TCP ports 1–65535; 0 and negative values are rejected.
        return port > 0 && port <= 65535;
    }
}
