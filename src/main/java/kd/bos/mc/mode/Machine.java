/*
 * Immutable connection details for a machine, built either from a stored record or from explicit
 * values. The stored password is decoded once here, so getPassword returns plain text.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;

/**
 * 机器信息（mc_machine_entity），用于 SSH 访问应用仓库、静态资源等机器
 */
public class Machine {

    private final String name;
    private final String ip;
    private final int port;
    private final String username;
    private final String password;
    private final boolean useKeyFile;
    private final String keyFile;

    /**
     * @param machine 机器记录，记录为空或端口非法时抛出异常
     */
    public Machine(DynamicObject machine) {
        // A null record or null port throws NullPointerException. A port such as " 22 " is trimmed
        // to 22, while "abc" throws NumberFormatException.
        this(machine.getString("name"),
                machine.getString("ip"),
                Integer.parseInt(machine.getString("port").trim()),
                machine.getString("loginuser"),
                machine.getString("loginpassword"),
                machine.getBoolean("usekeyfile"),
                machine.getString("keyfile"));
    }

    public Machine(String name, String ip, int port, String username, String password, boolean useKeyFile, String keyFile) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.username = username;
        // 库中保存的是加密后的密码，这里保存明文
        this.password = password != null && Encrypters.isEncrypted(password) ? Encrypters.decode(password) : password;
        this.useKeyFile = useKeyFile;
        this.keyFile = keyFile;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseKeyFile() {
        return useKeyFile;
    }

    public String getKeyFile() {
        return keyFile;
    }
}
