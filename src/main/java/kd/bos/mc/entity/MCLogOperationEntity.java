/*
 * Field names of an operation log entry: who acted, when, the operation name and its description.
 */
package kd.bos.mc.entity;

/**
 * 操作日志
 */
public class MCLogOperationEntity {
    public static final String ID = "id";
    public static final String USER = "user";
    public static final String OP_TIME = "optime";
    public static final String OP_NAME = "opname";
    public static final String OP_DESCRIPTION = "opdescription";
}
