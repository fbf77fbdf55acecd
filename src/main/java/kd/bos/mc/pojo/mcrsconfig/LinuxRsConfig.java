/*
 * Linux static-resource configuration that fixes the server type to LINUX and adds the target
 * machine's id, name, address, port and login user, all settable.
 */
package kd.bos.mc.pojo.mcrsconfig;

import kd.bos.mc.common.enums.Server;

/**
 * Linux 静态资源配置：路径及所在机器（SSH 登录信息，不含密码）
 */
public class LinuxRsConfig extends DefaultRsConfig {

    /**
     * The machine id is kept as a string, and nothing in this class ties it to machineName or ip.
     */
    private String machineId;

    private String machineName;

    private String ip;

    /**
     * The primitive port is 0 until set.
     */
    private int port;

    private String username;

    /** 新增机器时 IP 可编辑，已有机器的 IP 不允许修改 */
    private boolean ipCanEdit = true;

    /**
     * Calls the one-argument parent constructor, so the path stays null until setPath is called.
     */
    public LinuxRsConfig() {
        super(Server.LINUX);
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isIpCanEdit() {
        return ipCanEdit;
    }

    public void setIpCanEdit(boolean ipCanEdit) {
        this.ipCanEdit = ipCanEdit;
    }
}
