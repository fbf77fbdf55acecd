/*
 * String constants for the data-center database instance entity and its fields: source, instance,
 * schema, names and ids, read-only flag, load factor, blue-green and archive flags.
 */
package kd.bos.mc.entity;

/**
 *
 * @Deacription: 数据中心数据库实例
 */
public class DBInstanceEntity {
    public static final String ENTITY_NAME = "mc_datacenter_db_entity";
    public static final String ID = "id";
    public static final String DB_SOURCE = "dbsource";
    public static final String DB_INSTANCE = "dbinstance";
    public static final String DB_SCHEMA = "dbschema";
    public static final String DATA_CENTER_ID = "datacenterid";
    public static final String DB_NAME = "dbname";
    /**
     * DB_NAME and DB_ID are separate keys, "dbname" and "dbid", holding two different fields.
     */
    public static final String DB_ID = "dbid";
    /**
     * This key keeps an underscore, "db_split", unlike the other keys in this class.
     */
    public static final String DB_SPLIT = "db_split";
    public static final String READONLY = "readonly";
    public static final String LOAD_FACTOR = "loadfactor";
    public static final String DEFAULT_PROPERTIES = "defaultproperties";
    public static final String BLUE_GREEN = "bluegreen";
    /**
     * 是否归档库
     */
    public static final String ARCHIVE_DB = "archivedb";
}
