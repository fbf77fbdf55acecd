package kd.bos.mc.core.env;

/**
 * 租户
 */
public interface Tenant {

    /**
     * 租户所在的集群环境
     */
    Environment environment();

    /**
     * 租户编码（租户别名）
     */
    String getNumber();
}
