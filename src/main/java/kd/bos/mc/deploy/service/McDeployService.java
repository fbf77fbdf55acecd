package kd.bos.mc.deploy.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Pair;

/**
 * 配置中心发布服务
 */
public interface McDeployService {

    /**
     * 设置是否自动提交
     * <p>
     * 若 auto 为 false，由调用方负责提交。
     *
     * @param auto 是否自动提交
     */
    void setAutoCommit(boolean auto);

    /**
     * 配置中心服务初始化
     *
     * @param envId 环境标识
     */
    void initialize(long envId);

    /**
     * 配置中心服务初始化
     *
     * @param env 环境
     */
    void initialize(DynamicObject env);

    /**
     * 配置中心服务初始化
     */
    void initialize();

    /**
     * 校验配置中心的有效性
     *
     * @return true - 配置中心正常可用。
     */
    boolean isAvailable();

    /**
     * 获取别名
     *
     * @return 别名
     */
    String getAlias();

    /**
     * 获取根路径
     *
     * @return 配置中心根路径
     */
    String getRootPath();

    /**
     * 读取存储数据
     *
     * @param key 键
     * @return 数据
     * @throws Exception e
     */
    String getData(String key) throws Exception;

    /**
     * 读取存储数据
     *
     * @param key 键
     * @return 数据或者空
     * @throws Exception e
     */
    String getDataOrDefault(String key) throws Exception;

    /**
     * 读取存储数据
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 数据或者默认值
     * @throws Exception e
     */
    String getDataOrDefault(String key, String defaultValue) throws Exception;

    /**
     * 读取存储数据子节点
     *
     * @param key 键
     * @return 数据子节点
     * @throws Exception e
     */
    List<Pair<String, String>> getChildren(String key) throws Exception;

    /**
     * 存储数据
     *
     * @param key   键
     * @param value 值
     * @throws Exception e
     */
    void setData(String key, String value) throws Exception;

    /**
     * 删除数据
     *
     * @param key 键
     * @throws Exception e
     */
    void delete(String key) throws Exception;

    /**
     * 检测路径是否存在
     *
     * @param path 路径
     * @return true - 路径存在
     * @throws Exception e
     */
    boolean checkExists(String path) throws Exception;

    /**
     * 创建临时节点
     *
     * @param path 路径
     * @throws Exception e
     */
    void createEphemeralNode(String path) throws Exception;

    /**
     * 提交
     *
     * @throws Exception e
     */
    void commit() throws Exception;

    /**
     * 关闭
     *
     * @throws Exception e
     */
    void shutdown() throws Exception;

}
