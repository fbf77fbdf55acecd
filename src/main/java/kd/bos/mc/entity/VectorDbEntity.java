/*
 * Field-name constants for a vector database record: its id, number, URL, login credentials and
 * tenants.
 */
package kd.bos.mc.entity;

/**
 * 向量数据库
 */
public class VectorDbEntity {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PSD = "password";
    public static final String TENANTS = "tenants";
}
