/*
 * Binds one environment to a config-center service, a ZooKeeper or Nacos implementation, plus the
 * McDeployPath built from that service's root and alias, and forwards reads, writes and deletes to
 * it. The type comes from the environment record: a ZooKeeper reference or zkurl takes priority
 * over Nacos, and having neither throws DeployTypeException. The service is switched off
 * auto-commit at construction, and shutdown is the only method here that calls commit, so a sender
 * is used between construction and shutdown. Static factories build services without a sender,
 * either initialised with no environment, by environment id, or from an environment record.
 */
package kd.bos.mc.deploy.service;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.MCAddress;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.deploy.exception.DeployTypeException;
import kd.bos.mc.mode.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;

public class McDeploySender {

    private long envId;
    private McDeployService deployService;
    private McDeployType deployType;
    private McDeployPath deployPath;

    private static final Logger LOGGER = LoggerBuilder.getLogger(McDeploySender.class);

    private McDeploySender() {
    }

    /**
     * 构造函数
     *
     * @param envId 集群id
     */
    public McDeploySender(long envId) {
        // Reads the environment record only to choose the type, then delegates to the two-argument
        // constructor.
        this(envId, getDeployType(envId));
    }

    /**
     * 构造函数
     *
     * @param envId 集群id
     * @param type  发布类型
     */
    public McDeploySender(long envId, McDeployType type) {
        this.envId = envId;
        this.deployType = type;
        this.deployService = createEnvDeployService(this.deployType, envId);
        // 设置非自动提交事务
        this.deployService.setAutoCommit(false);
        // 设置发布路径
        this.deployPath = new McDeployPath(deployService.getRootPath(),
                deployService.getAlias());
    }

    /**
     * 工厂方法
     *
     * @param type 发布类型
     * @return 自己的配置中心服务
     */
    public static McDeployService createSelfDeployService(McDeployType type) {
        McDeployService selfDeployService = construct(type);
        // Uses the no-argument initialize, unlike createEnvDeployService, which initialises
        // against an environment id or record.
        selfDeployService.initialize();
        return selfDeployService;
    }

    /**
     * 工厂方法
     *
     * @return 环境下的发布配置中心服务
     */
    public static McDeployService createEnvDeployService(McDeployType type, long envId) {
        McDeployService envDeployService = construct(type);
        envDeployService.initialize(envId);
        return envDeployService;
    }

    /**
     * 工厂方法
     *
     * @param env 环境
     * @return 环境下的发布配置中心服务
     */
    public static McDeployService createEnvDeployService(DynamicObject env) {
        McDeployService envDeployService = construct(getDeployType(env));
        envDeployService.initialize(env);
        return envDeployService;
    }

    /**
     * 构造发布服务
     *
     * @param type 发布类型
     * @return 发布服务
     */
    private static McDeployService construct(McDeployType type) {
        // Any value other than NACOS, including null, yields the ZooKeeper implementation.
        return
                McDeployType.NACOS == type
                        ? new McDeployServiceNacosImpl()
                        : new McDeployServiceZKImpl();
    }

    public McDeployType getDeployType() {
        return deployType;
    }

    public CuratorFramework getClient() {
        // Returns null for a Nacos service, so callers must check before using the Curator client.
        if (deployService instanceof McDeployServiceZKImpl) {
            return ((McDeployServiceZKImpl) deployService).getClient();
        }
        return null;
    }

    public long getEnvId() {
        return envId;
    }

    public String getEnvNum() {
        // The environment number is the service alias, the same value that forms the alias segment
        // of every path.
        return this.deployService.getAlias();
    }

    /**
     * 运行时路径
     */
    public String runtimePath() {
        return deployPath.getRuntime();
    }

    /**
     * 公共配置前缀路径
     */
    public String getCommonPropPath() {
        return deployPath.getCommonProp();
    }

    /**
     * 公共变量前缀路径
     */
    public String getCommonVarPath() {
        return deployPath.getCommonVar();
    }

    public void syncCommonPropData(String key) throws Exception {
        CuratorFramework client = getClient();
        // Only the ZooKeeper service exposes a Curator client; for Nacos this throws with a
        // localised message.
        if (Objects.isNull(client)) {
            throw new Exception(
                    ResManager.loadKDString(
                            "当前仅ZooKeeper配置中心支持该方法。",
                            "McDeploySender_0", "bos-mc-core"));
        }
        client
                .sync()
                .forPath(getCommonPropPath() + key);
    }

    public String getCommonPropData(String key) throws Exception {
        // The key is relative to the common prop path; e.g. root "/mc", alias "e1" and key "a"
        // read "/mc/e1/config/common/prop/a".
        return getData(getCommonPropPath() + key);
    }

    public void setCommonPropData(String key, String value) throws Exception {
        setData(getCommonPropPath() + key, value);
    }

    public void setCommonVarData(String key, String value) throws Exception {
        setData(getCommonVarPath() + key, value);
    }

    /**
     * Takes a full path, unlike the common-prop and common-var helpers, which prefix the
     * environment path.
     */
    public String getData(String key) throws Exception {
        return this.deployService.getData(key);
    }

    public String getDataOrDefault(String key) throws Exception {
        return this.deployService.getDataOrDefault(key);
    }

    public List<Pair<String, String>> getChildren(String key) throws Exception {
        return this.deployService.getChildren(key);
    }

    public void setData(String key, String value) throws Exception {
        if (SystemParam.isMcDeployDebug()) {
            // Logs only the key, never the value, and only when deploy debugging is on.
            LOGGER.info(String.format("Deploying data: key=%s...", key));
        }
        this.deployService.setData(key, value);
    }

    public void delete(String key) throws Exception {
        this.deployService.delete(key);
    }

    /**
     * 获取发送路径
     *
     * @return 发送路径
     */
    public String getEnvSendPath() {
        return deployPath.getAliasPath();
    }

    /**
     * 获取根路径
     *
     * @return 配置中心根路径
     */
    public String getRootPath() {
        return deployPath.getRootPath();
    }

    /**
     * 获取发布类型
     *
     * @param envId 集群标识
     * @return 发布类型
     */
    public static McDeployType getDeployType(long envId) {
        // Loads just the fields getDeployType(DynamicObject) reads.
        DynamicObject env = BusinessDataServiceHelper
                .loadSingle("mc_environment_entity",
                        "id,zookeeper,nacos,zkurl",
                        new QFilter[]{
                                new QFilter("id", "=", envId)
                        });
        return getDeployType(env);
    }

    /**
     * 获取发布类型
     *
     * @param env 集群
     * @return 发布类型
     */
    public static McDeployType getDeployType(DynamicObject env) {
        // A missing ZooKeeper reference counts as id 0.
        long zkId = Objects.isNull(env.get("zookeeper")) ? 0 : env.getDynamicObject("zookeeper").getLong("id");
        // ZooKeeper wins whenever either its reference or zkurl is set; e.g. zookeeper id 0,
        // non-empty zkurl and nacos id 5 give ZOOKEEPER.
        if (0L != zkId || StringUtils.isNotEmpty(env.getString("zkurl"))) {
            return McDeployType.ZOOKEEPER;
        } else if (Objects.nonNull(env.get("nacos")) && 0L != env.getDynamicObject("nacos").getLong("id")) {
            return McDeployType.NACOS;
        }
        // Reached only when neither ZooKeeper nor a non-zero Nacos reference is configured.
        throw new DeployTypeException(
                ResManager.loadKDString(
                        "该集群无可用配置中心类型，请检查集群中的ZooKeeper或Nacos配置。",
                        "McDeploySender_1", "bos-mc-core"));
    }

    public void shutdown() throws Exception {
        try {
            // If commit throws, the finally block still closes the service and the commit
            // exception propagates.
            deployService.commit();
        } finally {
            try {
                deployService.shutdown();
            } catch (Exception ex) {
                // A close failure is logged and not rethrown, so it never hides a commit
                // exception.
                LOGGER.error("MC deploy service shutdown error: {}", ex.getMessage());
            }
        }
    }

    /**
     * 校验集群中配置中心的有效性
     *
     * @return true - 集群中的配置中心正常可用。
     */
    public boolean isAvailable() {
        return deployService.isAvailable();
    }

    /**
     * 是否环境可连通
     *
     * @param env 环境
     * @return true - 环境配置中心可连通
     * @throws IOException e
     */
    public static boolean isConnectable(DynamicObject env) throws IOException {
        // URL priority: the ZooKeeper record's url replaces zkurl, and the Nacos url is used only
        // if the result is still empty.
        String url = env.getString("zkurl");
        DynamicObject zk = env.getDynamicObject("zookeeper");
        if (Objects.nonNull(zk)) {
            url = zk.getString("url");
        }
        if (StringUtils.isEmpty(url)) {
            DynamicObject nacos = env.getDynamicObject("nacos");
            if (Objects.nonNull(nacos)) {
                url = nacos.getString("url");
            }
        }
        // No URL at all returns false without any network check.
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        List<MCAddress> addressList = MCAddress.convert(url);
        MCAddress.checkValidSocket(addressList);
        // Reached only when checkValidSocket returns normally; a failed check leaves by exception
        // rather than returning false.
        return true;
    }

    /**
     * 发布配置中心类型
     */
    public enum McDeployType {

        /**
         * The two kinds of config center a sender can target; construct maps every value other
         * than NACOS to the ZooKeeper service.
         */
        ZOOKEEPER, NACOS

    }

}
