/*
 * Server types, with a lookup that compares trimmed text against constant names ignoring case; "
 * linux " returns LINUX, while null matches nothing and throws.
 */
package kd.bos.mc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 静态资源服务器类型
 */
public enum Server {
    LINUX,
    WINDOWS,
    OPENRESTY;

    public static Server getServer(String type) {
        for (Server server : values()) {
            if (server.name().equalsIgnoreCase(type == null ? null : type.trim())) {
                return server;
            }
        }
        throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("不支持的服务器类型：%s", "Server_0", "bos-mc-core"), type));
    }
}
