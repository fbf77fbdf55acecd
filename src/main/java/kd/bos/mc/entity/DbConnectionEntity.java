/*
 * Field-name constants for database connection records; ENTITY_NAME is the entity name
 * "mc_dbconnection_entity" itself, not a field.
 */
package kd.bos.mc.entity;

/**
 * 数据库连接
 */
public class DbConnectionEntity {
    public static final String ENTITY_NAME = "mc_dbconnection_entity";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DB_TYPE = "dbtype";
    public static final String IP = "ip";
    public static final String PORT = "port";
    /**
     * URLS is named "entryentity", the same naming pattern TenantEntity uses for its parameter
     * entry collection.
     */
    public static final String URLS = "entryentity";
    public static final String IPS = "ips";
    public static final String PORTS = "ports";
    public static final String USERNAME = "username";
    public static final String PSD = "password";
    public static final String INSTANCE_NAME = "instancename";
    public static final String IS_CLUSTER = "iscluster";
    public static final String PARAMS = "params";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    /**
     * CREATE_TIME and MODIFY_TIME use the same names as in TenantEntity and LicenseFileEntity.
     */
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
}
