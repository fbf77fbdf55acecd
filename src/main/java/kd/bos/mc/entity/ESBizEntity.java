/*
 * Field names of a business Elasticsearch setting: its ES link, parameters and data center.
 */
package kd.bos.mc.entity;

/**
 * 业务 ES 配置
 */
public class ESBizEntity {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String ES = "es";
    public static final String PARAMS = "params";
    public static final String DC = "dc";
}
