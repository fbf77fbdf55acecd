/*
 * Field names of a data key record, tied to a master key (cmk), a schema and a data center id.
 */
package kd.bos.mc.entity;

/**
 * 数据密钥
 */
public class KmsDataKeyEntity {
    public static final String ID = "id";
    public static final String CMK = "cmk";
    public static final String SCHEMA = "schema";
    public static final String DC_ID = "dcid";
    public static final String DATA_KEY = "datakey";
    public static final String ENABLE = "enable";
}
