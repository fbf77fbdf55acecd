/*
 * Supplies one shared sender for the cluster this process belongs to, built from the cluster name
 * and the configuration URL. getInstance hands out that object, which reads and writes under this
 * cluster's environment path and can also fetch common variables.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.Pair;
import kd.bos.zk.ZKFactory;

/**
 * 本集群的连接
 */
public class SelfZookeeperSender extends BaseZookeeperSender {


    /**
     * 伪单例
     */
    private static class SingletonHolder {
        static SelfZookeeperSender sender = new SelfZookeeperSender();
    }

    public static SelfZookeeperSender getInstance() {
        return SingletonHolder.sender;
    }

    /**
     * zkUrl has to be assigned first because both the client and the root path are derived from
     * it; envNum is the cluster name, so getEnvSendPath points at this cluster.
     */
    private SelfZookeeperSender() {
        this.envNum = Instance.getClusterName();
        this.zkUrl = SystemParam.getConfigUrl();
        this.zkClient = ZKFactory.getZKClient(this.zkUrl);
        this.zkRootPath = ZKFactory.getZkRootPath(this.zkUrl);
    }

    @Override
    public boolean isAvailable() {
        // Reports available unconditionally; no connection check is made.
        return true;
    }


    @Override
    public String getDataOrDefault(String key) throws Exception {
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception {
        throw new UnsupportedOperationException("empty impl");
    }

    /**
     * 获取指定路径下的子节点
     *
     * @param key 节点数据
     * @return
     */
    @Override
    public List<Pair<String, String>> getChildren(String key) throws Exception {
        throw new UnsupportedOperationException("empty impl");
    }


    /**
     * 获取common var下的数据
     *
     * @param key
     * @return
     * @throws Exception
     */
    public String getCommonVarData(String key) throws Exception {
        // Reads under the common variable prefix through getData, so an empty key or a missing
        // node throws.
        return getData(getCommonVarPath() + key);
    }
}
