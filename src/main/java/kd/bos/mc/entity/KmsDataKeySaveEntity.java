/*
 * Field names of a data key storage scheme: number, enable flag, database info and door.
 */
package kd.bos.mc.entity;

/**
 * 数据密钥存储方案
 */
public class KmsDataKeySaveEntity {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String ENABLE = "enable";
    public static final String DB_INFO = "dbinfo";
    public static final String DOOR = "door";
}
