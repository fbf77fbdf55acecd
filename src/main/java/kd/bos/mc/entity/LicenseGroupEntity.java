/*
 * Field names of a license group record: id, number, name, type and status.
 */
package kd.bos.mc.entity;

/**
 * 许可分组
 */
public class LicenseGroupEntity {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String STATUS = "status";
}
