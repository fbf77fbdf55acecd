/*
 * Contract for string-keyed znode operations: reading with or without a default, listing children
 * as pairs, writing, deleting, existence checks and ephemeral node creation, each able to throw.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.List;

import kd.bos.mc.mode.Pair;

public interface CuratorOperation {

    String getData(String key) throws Exception;

    String getDataOrDefault(String key) throws Exception;

    String getDataOrDefault(String key, String defaultValue) throws Exception;

    List<Pair<String, String>> getChildren(String key) throws Exception;

    void setData(String key, String value) throws Exception;

    void delete(String key) throws Exception;

    boolean checkExists(String key) throws Exception;

    /**
     * 创建临时节点
     */
    void createEphemeralNode(String key) throws Exception;
}
