/*
 * Builds environment-scoped znode paths and performs string reads, writes, deletes and existence
 * checks through a Curator client held by subclasses. Subclasses must set zkRootPath, envNum and
 * zkClient before any call, because every path method concatenates the first two and every
 * operation goes through the client. Keys for common properties and variables are appended to
 * getEnvSendPath plus a fixed prefix, then passed to setData or getData, which encode and decode
 * values as UTF-8. Subclasses still have to supply isAvailable and getChildren.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * 与zookeeper 交互的操作
 */
public abstract class BaseZookeeperSender implements CuratorOperation {

    /**
     * 多环境下zookeeper 根路径
     */
    protected String zkRootPath;

    /**
     * 环境
     */
    protected String envNum;

    /**
     * zookeeper 的 zk_connect
     */
    protected String zkUrl;

    /**
     * 公共属性路径前缀
     */
    public static final String COMMON_PROP = "config/common/prop/";

    /**
     * 公共变量路径前缀
     */
    public static final String COMMON_VAR = "config/common/var/";

    /**
     * Written as the node data when setData receives a null value.
     */
    public static final byte[] EMPTY_BYTES = "".getBytes(StandardCharsets.UTF_8);

    /**
     * zookeeper 客户端
     */
    protected CuratorFramework zkClient;


    public CuratorFramework getClient() {
        return zkClient;
    }

    public abstract boolean isAvailable();


    /**
     * Built on getEnvSendPath, so with zkRootPath "/r/" and envNum "e" this returns
     * "/r/e/runtime/".
     */
    public String runtimePath() {
        return getEnvSendPath() + "runtime/";
    }

    /**
     * Adds suffix only when url does not already end with it: ("a", "/") gives "a/", while ("a/",
     * "/") stays "a/"; url must be non-null.
     */
    public String appendSuffix(String url, String suffix) {
        return url.endsWith(suffix) ? url : (url + suffix);
    }


    /**
     * 获取指定环境 运行期zookeeper数据
     *
     * @return zkRootPath+envNum/
     */
    public String getEnvSendPath() {
        // No separator is inserted between zkRootPath and envNum, so zkRootPath needs its own
        // trailing one; the result always ends with "/" so callers can append a relative key.
        return zkRootPath + envNum + "/";
    }

    public String getCommonPropPath() {
        return getEnvSendPath() + COMMON_PROP;
    }

    public String getCommonVarPath() {
        //config/common/var/
        return getEnvSendPath() + COMMON_VAR;
    }


    /**
     * Goes through setData, so a missing node and its parents are created and an existing node is
     * overwritten.
     */
    public void setCommonPropData(String key, String value) throws Exception {
        setData(getCommonPropPath() + key, value);
    }

    public void syncCommonPropData(String key) throws Exception {
        // Issues a Curator sync on the same path that setCommonPropData writes; no data is read or
        // returned.
        this.zkClient.sync().forPath(getCommonPropPath() + key);
    }


    /**
     * Goes through getData, so a key whose node is missing makes Curator throw instead of
     * returning an empty string.
     */
    public String getCommonPropData(String key) throws Exception {
        return getData(getCommonPropPath() + key);
    }


    public void setCommonVarData(String key, String value) throws Exception {
        setData(getCommonVarPath() + key, value);
    }

    public String getZkRootPath() {
        return zkRootPath;
    }

    public String getEnvNum() {
        return envNum;
    }

    public String getZkUrl() {
        return zkUrl;
    }

    /**
     * 获取指定ZNode路径的数据
     *
     * @param key znode path
     * @return
     * @throws Exception
     */
    @Override
    public String getData(String key) throws Exception {
        // An empty or null key is rejected with error code 626 before any ZooKeeper call; the same
        // check guards setData, checkExists and getDataOrDefault.
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("请填写key。", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        // Curator throws when the node does not exist; only null node data maps to the empty
        // string.
        byte[] res = zkClient.getData().forPath(key);
        if (res != null) {
            return new String(res, StandardCharsets.UTF_8);
        }
        return "";
    }


    /**
     * 设置ZNode路径数据
     *
     * @param key   znode path
     * @param value data value
     * @throws Exception
     */
    @Override
    public void setData(String key, String value) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("请填写key。", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        // A null value becomes EMPTY_BYTES, so create and setData are never handed null data.
        byte[] data = null == value ? EMPTY_BYTES : value.getBytes(StandardCharsets.UTF_8);
        // Existence decides between create and overwrite; create also builds any missing parents
        // as container nodes and makes the leaf persistent, so it outlives this client's session.
        Stat res = zkClient.checkExists().forPath(key);
        if (res == null) {
            //永久结点
            zkClient.create().creatingParentContainersIfNeeded()
                    .withMode(CreateMode.PERSISTENT).forPath(key, data);
        } else {
            zkClient.setData().forPath(key, data);
        }
    }

    /**
     * 删除指定节点及其子节点
     *
     * @param key znode path
     * @throws Exception
     */
    @Override
    public void delete(String key) throws Exception {
        // Checking first turns deleting an absent path into a no-op instead of an error;
        // deletingChildrenIfNeeded removes the whole subtree.
        Stat stat = zkClient.checkExists().forPath(key);
        if (stat != null) {
            zkClient.delete().deletingChildrenIfNeeded().forPath(key);
        }
    }


    /**
     * 判断指定节点是否存在
     *
     * @param key znode path
     * @throws Exception
     */
    @Override
    public boolean checkExists(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("请填写key。", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        return zkClient.checkExists().forPath(key) != null;
    }

    /**
     * 获取当前路径的数据，如果不存在就返回默认值
     *
     * @param key
     * @return
     */
    @Override
    public String getDataOrDefault(String key) throws Exception {
        // Delegates with an empty default, so a missing node reads as an empty string.
        return getDataOrDefault(key, "");
    }


    /**
     * 获取当前路径的数据，如果不存在就返回默认值
     *
     * @param key
     * @param defaultValue 返回默认值
     * @return
     */
    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("请填写key。", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        // Unlike getData, a missing node yields defaultValue instead of throwing; an existing node
        // with null data also yields defaultValue.
        Stat res = zkClient.checkExists().forPath(key);
        if (res != null) {
            byte[] data = zkClient.getData().forPath(key);
            if (data != null) {
                return new String(data, StandardCharsets.UTF_8);
            }
        }
        return defaultValue;
    }

    /**
     * 创建临时节点，父节点不存在时会递归创建
     *
     * @param key
     */
    @Override
    public void createEphemeralNode(String key) throws Exception {
        // Goes through checkExists, so an empty key fails with the same error, and an existing
        // node is left untouched; the new node carries no data and is removed when the client's
        // session ends.
        if (!checkExists(key)) {
            //临时结点
            zkClient.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(CreateMode.EPHEMERAL)
                    .forPath(key);
        }
    }


}
