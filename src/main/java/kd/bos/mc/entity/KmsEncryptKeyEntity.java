/*
 * Field names of a data center's key-pair record; the two key fields use camelCase names.
 */
package kd.bos.mc.entity;

/**
 * 数据中心加密密钥（RSA 公私钥）
 */
public class KmsEncryptKeyEntity {
    public static final String ID = "id";
    public static final String DC = "dc";
    public static final String ENABLE = "enable";
    public static final String PUBLIC_KEY = "publicKey";
    public static final String PRIVATE_KEY = "privateKey";
}
