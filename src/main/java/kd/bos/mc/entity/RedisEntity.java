/*
 * Field names of a Redis setting; MODE, URLS, IP and PORT describe the connection, and PSD names
 * the password field.
 */
package kd.bos.mc.entity;

/**
 * Redis 配置
 */
public class RedisEntity {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String MODE = "mode";
    public static final String URLS = "urls";
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String PSD = "password";
}
