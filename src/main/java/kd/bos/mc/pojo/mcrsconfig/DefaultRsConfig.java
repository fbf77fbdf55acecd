/*
 * Static-resource configuration that pairs a fixed server type with a changeable storage path.
 */
package kd.bos.mc.pojo.mcrsconfig;

import kd.bos.mc.common.enums.Server;

/**
 * 管理中心静态资源配置：服务器类型与存放路径
 */
public class DefaultRsConfig {

    private final Server server;

    /**
     * Null when built with the one-argument constructor, until setPath is called.
     */
    private String path;

    public DefaultRsConfig(Server server) {
        this.server = server;
    }

    public DefaultRsConfig(Server server, String path) {
        this.server = server;
        this.path = path;
    }

    public Server getServer() {
        return server;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
