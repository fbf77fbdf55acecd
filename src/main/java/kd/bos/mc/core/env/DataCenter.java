/*
 * Exposes a data center's id, number, name and owning tenant.
 */
package kd.bos.mc.core.env;

/**
 * 数据中心（调用业务集群接口时的目标）
 */
public interface DataCenter {

    long getId();

    String getNumber();

    String getName();

    Tenant tenant();
}
