/*
 * Field-name constants for rows of a configuration comparison result, so that readers and writers
 * agree on each name.
 */
package kd.bos.mc.entity;

/**
 * 配置比对结果
 */
public class ConfCompareEntity {
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String INHERIT = "inherit";
    public static final String LEAF = "leaf";
    public static final String ENCRYPTED = "encrypted";
    /**
     * OLD_VALUE and NEW_VALUE hold the two sides being compared for one item.
     */
    public static final String OLD_VALUE = "oldvalue";
    public static final String NEW_VALUE = "newvalue";
    public static final String CONFIG_TYPE = "configtype";
    public static final String FILE = "file";
}
