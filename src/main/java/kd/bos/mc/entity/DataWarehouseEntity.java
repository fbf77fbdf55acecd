/*
 * String constants for the data-warehouse connection entity: database type, addresses,
 * credentials, instance name, cluster flag, owner ids, cluster and tenant names, timestamps and
 * parameters.
 */
package kd.bos.mc.entity;

public class DataWarehouseEntity {
    public static final String ENTITY_NAME = "mc_data_warehouse_entity";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DB_TYPE = "dbtype";
    public static final String IP = "ip";
    public static final String PORT = "port";
    /**
     * The key is "entryentity", the same key DbCenterTemplateEntity's MAIN_LIST uses, and not
     * "url".
     */
    public static final String URLS = "entryentity";
    public static final String URL = "url";
    /**
     * IPS and PORTS ("ips", "ports") are keys of their own, separate from the single IP and PORT
     * keys.
     */
    public static final String IPS = "ips";
    public static final String PORTS = "ports";
    public static final String USERNAME = "username";
    /**
     * Its key is "password".
     */
    public static final String PSD = "password";
    public static final String INSTANCE_NAME = "instancename";
    public static final String IS_CLUSTER = "iscluster";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    public static final String MASTER_ID = "masterid";
    public static final String CLUSTER = "clustername";
    public static final String TENANT = "tenantname";
    public static final String PARAMS = "params";
}
