/*
 * Reads management-center startup settings directly from JVM system properties on each call, with
 * no caching, applying a default wherever one is given.
 */
package kd.bos.mc.common.utils;

/**
 * 管理中心启动参数（系统属性）
 */
public class SystemParam {

    private static final int MC_GET_LICENSE_TIMEOUT_DEFAULT = 30000;

    private SystemParam() {
    }

    /**
     * 管理中心自身配置中心地址
     */
    public static String getConfigUrl() {
        // Returns null when the configUrl property is unset.
        return System.getProperty("configUrl");
    }

    /**
     * 配置中心类型：zookeeper（默认）或 nacos
     */
    public static String getConfigUrlType() {
        // Both the configured value and the default are lower-cased, so "Nacos" comes back as
        // "nacos"; the value is not trimmed.
        return System.getProperty("configUrlType", "zookeeper").toLowerCase();
    }

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl");
    }

    /**
     * 租户类型，如 public-test；未配置时为 null
     */
    public static String getTenantType() {
        return System.getProperty("tenant.type");
    }

    /**
     * 获取许可的超时时间（毫秒）
     */
    public static int getMcGetLicenseTimeout() {
        // Integer.getInteger falls back to 30000 ms when the property is unset or is not a valid
        // integer.
        return Integer.getInteger("mc.getlicense.timeout", MC_GET_LICENSE_TIMEOUT_DEFAULT);
    }

    public static boolean getMcKmsConfig() {
        // Boolean.getBoolean, used by every flag getter here, is true only when the property
        // equals "true" ignoring case; unset means false.
        return Boolean.getBoolean("mc.kms.config");
    }

    public static String getCosmicGuard() {
        return System.getProperty("mc.cosmic.guard");
    }

    /**
     * 是否参与用户体验改进计划（数据上报）
     */
    public static boolean isImprovement() {
        return Boolean.getBoolean("mc.improvement");
    }

    public static boolean isMcDeployDebug() {
        return Boolean.getBoolean("mc.deploy.debug");
    }

    /**
     * Nacos 各集群是否共用一个命名空间
     */
    public static boolean isNacosNamespaceInone() {
        return Boolean.getBoolean("nacos.namespace.inone");
    }

    public static String getMcMonitorRestartType() {
        // Falls back to "scroll" when unset.
        return System.getProperty("mc.monitor.restartType", "scroll");
    }

    public static String getMcMonitorParallelType() {
        // Falls back to "serial" when unset.
        return System.getProperty("mc.monitor.parallelType", "serial");
    }

    public static String getMcNginxServer() {
        return System.getProperty("mc_nginx_server");
    }

    public static String getMcNginxRootPath(String defaultPath) {
        // The caller's defaultPath applies only when mc_nginx_rootpath is unset.
        return System.getProperty("mc_nginx_rootpath", defaultPath);
    }

    public static String getLineSeparator() {
        // Comes from the running platform, not from a property that can be configured.
        return System.lineSeparator();
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    public static boolean isRunningInsideContainer() {
        return Boolean.getBoolean("isRunningInsideContainer");
    }

    /**
     * 容器内是否仍使用管理中心自带的数据库工具
     */
    public static boolean forceUseDefaultTools() {
        return Boolean.getBoolean("mc.tools.forcedefault");
    }
}
