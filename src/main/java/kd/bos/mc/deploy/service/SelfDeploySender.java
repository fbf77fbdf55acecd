/*
 * Binds one deployment service to the management center's own configuration store and pairs it
 * with a path layout built from that service's root path and alias. The store type is fixed per
 * instance from the configured URL type. Path getters read from the layout. Read, write and
 * lifecycle calls pass straight through to the service, except setCommonPropData, which prefixes
 * the common-property path.
 */
package kd.bos.mc.deploy.service;

import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.deploy.exception.UnsupportedNacosException;

import org.apache.curator.framework.CuratorFramework;

/**
 * 只针对管理中心集群的配置中心
 */
public class SelfDeploySender {

    private McDeployService deployService;
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor creates the service. The comparison is exact: "nacos" selects Nacos, while
     * "NACOS" or any other value selects ZooKeeper.
     */
    private McDeploySender.McDeployType deployType = isFromNacos() ? McDeploySender.McDeployType.NACOS
            : McDeploySender.McDeployType.ZOOKEEPER;

    /**
     * 部署路径
     */
    private McDeployPath deployPath;

    public SelfDeploySender() {
        // The layout uses the root path and alias the service resolved while being created.
        deployService = McDeploySender.createSelfDeployService(deployType);
        deployPath = new McDeployPath(deployService.getRootPath(), deployService.getAlias());
    }

    public void setAutoCommit(boolean autoCommit) {
        deployService.setAutoCommit(autoCommit);
    }

    /**
     * Only the ZooKeeper service has a Curator client. Under Nacos, the unsupported-operation
     * exception and any other failure are rethrown wrapped in RuntimeException.
     */
    public CuratorFramework getClient() {
        try {
            if (isFromNacos()) {
                throw new UnsupportedNacosException("Method getClient from nacos is unsupported.");
            }

            return ((McDeployServiceZKImpl) deployService).getClient();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public McDeploySender.McDeployType getDeployType() {
        return this.deployType;
    }

    public String getRootPath() {
        return deployPath.getRootPath();
    }

    public String getCommonPropPath() {
        return deployPath.getCommonProp();
    }

    public String getCommonVarPath() {
        return deployPath.getCommonVar();
    }

    public String getMServicePropPath() {
        return deployPath.getMServiceProp();
    }

    public String getWebPropPath() {
        return deployPath.getWebProp();
    }

    public String getRuntimePath() {
        return deployPath.getRuntime();
    }

    public void setCommonPropData(String key, String value) throws Exception {
        // The key is appended to the common-property path with no separator added between them.
        deployService.setData(deployPath.getCommonProp() + key, value);
    }

    public String getData(String key) throws Exception {
        return deployService.getData(key);
    }

    public void setData(String key, String value) throws Exception
    {
        deployService.setData(key, value);
    }

    public void delete(String key) throws Exception
    {
        deployService.delete(key);
    }

    public void commit() throws Exception {
        deployService.commit();
    }

    public void shutdown() throws Exception {
        deployService.shutdown();
    }

    private static boolean isFromNacos() {
        // Reads the configured URL type on every call, so getClient checks the current setting
        // rather than deployType.
        return McDeploySender.McDeployType.NACOS.name().toLowerCase().equals(SystemParam.getConfigUrlType());
    }
}
