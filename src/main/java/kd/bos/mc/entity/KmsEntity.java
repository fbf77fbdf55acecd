/*
 * Field names of the master key record, matching the literals KmsKeyDeployer reads: id, name,
 * enable, keystatus, encrypt and tenant.
 */
package kd.bos.mc.entity;

/**
 * 主密钥
 */
public class KmsEntity {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String ENABLE = "enable";
    public static final String KEY_STATUS = "keystatus";
    public static final String ENCRYPT = "encrypt";
    public static final String NOTE = "note";
    public static final String TENANT = "tenant";
}
