/*
 * String constants for the database task entity: data center, execution logs, status, time
 * consumed, and creation and modification times.
 */
package kd.bos.mc.entity;

public class DataBaseTaskEntity {
    public static final String ENTITY_NAME = "mc_database_task_entity";
    public static final String ID = "id";
    public static final String DATA_CENTER_ID = "datacenterid";
    public static final String LOGS = "exelogs";
    /**
     * A distinct key, "exelogs_tag", separate from LOGS' "exelogs".
     */
    public static final String LOGS_TAG = "exelogs_tag";
    /**
     * The key is "exestatus", not "status".
     */
    public static final String STATUS = "exestatus";
    public static final String CONSUME_TIME = "consumetime";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
}
