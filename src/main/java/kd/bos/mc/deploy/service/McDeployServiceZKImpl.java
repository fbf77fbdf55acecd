/*
 * Stores and reads configuration text on ZooKeeper nodes through a Curator client, for a chosen
 * environment or for the cluster this process runs in. One of the three initialize overloads must
 * run first. Each one fills alias, zkUrl and zkRootPath, validates them and the server through
 * paramsCheck, and only then obtains zkClient, so every method that touches zkClient needs it.
 * Values are stored as UTF-8 bytes. getData turns every failure into an empty string, while
 * getDataOrDefault and the write methods let Curator exceptions propagate. Writes reach ZooKeeper
 * as soon as setData or delete runs, because commit and shutdown have empty bodies.
 */
package kd.bos.mc.deploy.service;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCAddress;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.mc.utils.zookeeper.ZookeeperTester;
import kd.bos.util.StringUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

public class McDeployServiceZKImpl implements McDeployService {

    // 哪个集群，环境编码
    protected String alias;
    // 根路径
    protected String zkRootPath;

    /**
     * Connection string for the store. paramsCheck checks only the part before the first '?', so
     * for "host1:2181,host2:2181?x" it checks "host1:2181,host2:2181".
     */
    protected String zkUrl;

    /**
     * Null until an initialize overload passes paramsCheck. A failed check throws before this is
     * assigned, so any earlier client stays in place.
     */
    protected CuratorFramework zkClient;

    // 自动提交标记
    protected boolean autoCommit = true;

    /**
     * Exposes the raw Curator client for operations this interface lacks; SelfDeploySender casts
     * to this class to reach it.
     */
    public CuratorFramework getClient() {
        return this.zkClient;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    @Override
    public void initialize(long envId) {
        // The environment record is looked up by its number, not its id, so the alias has to be
        // resolved first.
        this.alias = EnvironmentService.getEnvNumber(envId);
        DynamicObject env = EnvironmentService.getEnv4Num(alias);
        this.zkUrl = EnvironmentService.getZKUrl(env, false);
        // zkRootPath为集群域名下，分几个环境，做环境隔离
        String path = EnvironmentService.getZKRootPath(envId);
        // 以/结束
        zkRootPath = path.endsWith("/") ? path : path + "/";
        // 集群、rootPath、zkUrl参数校验
        paramsCheck();
        // The client is fetched only after validation, so a bad URL or an unreachable server ends
        // in KDException before any connection is requested here.
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
    }

    @Override
    public void initialize(DynamicObject env) {
        // Reads the number and root path straight from the given record instead of looking the
        // environment up by id.
        this.alias = env.getString("number");
        this.zkUrl = EnvironmentService.getZKUrl(env, false);
        String path = env.getString("zkrootpath");
        // A linked zookeeper record overrides the environment's own zkrootpath. For example,
        // zkrootpath "a" with a linked rootpath "/b" yields "/b/". A null path throws
        // NullPointerException at the endsWith call, before paramsCheck runs.
        if (Objects.nonNull(env.get("zookeeper"))) {
            // 已接共配器
            path = env.getDynamicObject("zookeeper").getString("rootpath");
        }
        // zkRootPath为集群域名下，分几个环境，做环境隔离
        // 以/结束
        this.zkRootPath = path.endsWith("/") ? path : path + "/";
        // 集群、rootPath、zkUrl参数校验
        paramsCheck();
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
    }

    @Override
    public void initialize() {
        // Uses the configuration this process itself was started with.
        this.alias = SystemParam.getClusterName();
        this.zkUrl = SystemParam.getConfigUrl();
        // Unlike the other overloads, the root path is used exactly as parseRootPath returns it,
        // with no trailing '/' added.
        this.zkRootPath = ZooKeeperFactory.parseRootPath(zkUrl);
        // 集群、rootPath、zkUrl参数校验
        paramsCheck();
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
    }

    @Override
    public boolean isAvailable() {
        // Builds a fresh tester from zkUrl on each call and does not use zkClient, so paramsCheck
        // can call this before the client exists.
        ZookeeperTester zookeeperTester = new ZookeeperTester(zkUrl);
        return zookeeperTester.test();
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public String getRootPath() {
        return this.zkRootPath;
    }

    @Override
    public String getData(String key) throws Exception {
        // An empty key is rejected with code 626 before the try block, so this error is the only
        // one getData does not turn into "".
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("请填写key。", "McDeployServiceZKImpl_0", "bos-mc-core", new Object[0])));
        }
        try {
            // A missing node, a connection failure and an empty value all come back as "", so
            // callers cannot tell these cases apart.
            byte[] bytes = zkClient.getData().forPath(key);
            if (Objects.isNull(bytes)) {
                return StringUtils.getEmpty();
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return StringUtils.getEmpty();
        }
    }

    @Override
    public String getDataOrDefault(String key) throws Exception
    {
        // Same lookup with "" as the default, so a missing node and an empty value both read as
        // "".
        return getDataOrDefault(key, StringUtils.getEmpty());
    }

    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception
    {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("请填写key。", "McDeployServiceZKImpl_0", "bos-mc-core", new Object[0])));
        }
        // The existence check comes first because getData on a missing path throws
        // NoNodeException. A node deleted between these two calls still makes that exception
        // escape.
        if (zkClient.checkExists().forPath(key) != null)
        {
            byte[] bytes = zkClient.getData().forPath(key);
            if (bytes != null)
            {
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return defaultValue;
    }

    @Override
    public List<Pair<String, String>> getChildren(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("请填写key。", "McDeployServiceZKImpl_0", "bos-mc-core", new Object[0])));
        }
        // 以/结束的去掉
        if (key.endsWith("/")) {
            // Stripping the trailing '/' keeps child paths built as key + "/" + child from
            // containing "//".
            key = key.substring(0, key.length() - 1);
        }

        List<Pair<String, String>> result = new LinkedList<>();
        List<String> children = zkClient.getChildren().forPath(key); //获取下层节点
        // A node without children is a leaf and returns just itself, so querying a leaf gives a
        // one-element list.
        if (children == null || children.isEmpty()) {
            String strBytes = StringUtils.getEmpty();
            byte[] bytes = zkClient.getData().forPath(key);
            if (bytes != null) {
                strBytes = new String(bytes, StandardCharsets.UTF_8);
            }

            result.add(new Pair<>(key, strBytes));
            return result;
        }
        // Each level costs a ZooKeeper round trip, and the recursion depth equals the depth of the
        // tree.
        for (String child : children) {
            //递归查询子节点
            List<Pair<String, String>> tmp = getChildren(key + "/" + child);
            result.addAll(tmp);
        }
        return result;
    }

    @Override
    public void setData(String key, String value) throws Exception {
        // key和value参数校验
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("请填写key。", "McDeployServiceZKImpl_0", "bos-mc-core", new Object[0])));
        }
        // A null value is stored as an empty byte array, which getData later reads back as "".
        if (Objects.isNull(value)) {
            value = StringUtils.getEmpty();
        }

        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Missing parent nodes are created as container nodes. The new node itself is persistent,
        // so it outlives this client's session.
        if (zkClient.checkExists().forPath(key) == null) {
            zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(key, bytes);
        } else {
            zkClient.setData().forPath(key, bytes);
        }
    }

    @Override
    public void delete(String key) throws Exception {
        // Removes the node with its whole subtree; a key that does not exist is a no-op.
        if (zkClient.checkExists().forPath(key) != null) {
            zkClient.delete().deletingChildrenIfNeeded().forPath(key);
        }
    }

    @Override
    public boolean checkExists(String key) throws Exception
    {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("请填写key。", "McDeployServiceZKImpl_0", "bos-mc-core", new Object[0])));
        }

        return zkClient.checkExists().forPath(key) != null;
    }

    @Override
    public void createEphemeralNode(String path) throws Exception
    {
        // The node carries no data and is bound to zkClient's session, so ZooKeeper removes it
        // when that session ends. An existing node at the path is left untouched, whatever its
        // mode.
        if (!checkExists(path))
        {
            zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
        }
    }

    /**
     * Nothing is buffered, because setData and delete already apply each change.
     */
    @Override
    public void commit() {

    }

    @Override
    public void shutdown() {

    }

    /**
     * Validates in three stages: a non-empty URL and a non-null root path, then address parsing
     * plus a socket check on each ip:port, then a service-level test. Each failure throws
     * KDException with code 601.
     */
    private void paramsCheck() {
        if (StringUtils.isEmpty(this.zkUrl) || this.zkRootPath == null) {
            throw new KDException(new ErrorCode(String.valueOf(601), ResManager.loadKDString("配置ZK地址、配置ZK根路径和环境编码不允许为空",
                    "McDeployServiceZKImpl_1", "bos-mc-core", new Object[0])));
        }
        try {
            // The query part after '?' is cut off before parsing; any exception from parsing or
            // the socket check is replaced by one generic 601 error without its cause.
            List<MCAddress> addressList = MCAddress.convert(this.zkUrl.split("\\?")[0]);
            // 校验连通性，只检验ip:port
            MCAddress.checkValidSocket(addressList);
        } catch (Exception e) {
            throw new KDException(
                    new ErrorCode(String.valueOf(601), ResManager.loadKDString("配置ZK地址格式错误(ip:port)或集群不可用",
                            "McDeployServiceZKImpl_2", "bos-mc-core", new Object[0])));
        }
        // 校验服务可用性
        if (!isAvailable()) {
            throw new KDException(new ErrorCode(String.valueOf(601), ResManager.loadKDString("zookeeper服务不可用",
                    "McDeployServiceZKImpl_3", "bos-mc-core", new Object[0])));
        }
    }
}
