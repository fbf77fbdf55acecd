package kd.bos.mc.core.env;

/**
 * 集群环境
 */
public interface Environment {

    /**
     * 集群服务地址
     */
    String mserviceUrl();
}
