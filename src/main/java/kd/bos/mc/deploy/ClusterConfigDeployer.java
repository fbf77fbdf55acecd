/*
 * Publishes the cluster-wide common configuration tree of one environment through a
 * McDeploySender, after comparing what would be published against what the config store already
 * holds. prepareCurrent builds full node paths and values from the common config records and
 * applies the environment's own overrides, while prepareDeployed reads the entries already stored
 * under the environment's send path. doCompare tags each entry with modify type "0" (new), "1"
 * (changed) or "2" (to delete). doDeploy then writes the changes, then the additions, and sends
 * the deletes last. setUnComparedKeys must be called before doCompare, because the deletion pass
 * streams over that set.
 */
package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.deploy.exception.UnsupportedNacosException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.deploy.service.McDeployServiceNacosImpl;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.StringUtils;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;

/**
 * 集群中需要维护的配置；
 */
public class ClusterConfigDeployer extends AbstractMcDeployer {

    /**
     * Environment record whose entryentity rows and redis reference fields supply the
     * per-environment overrides read in prepareCurrent.
     */
    private DynamicObject env;
    private McDeploySender sender;
    /**
     * Key suffixes or config-number prefixes that protect deployed-only entries: matching entries
     * are skipped in the deletion pass rather than reported as type "2".
     */
    private Set<String> unComparedKeys;

    /**
     * Keys whose values in the environment's entry list are handed to
     * EnvironmentService.replaceRedisConfig with the matching redis reference before overrides are
     * parsed.
     */
    private static final String REDIS_ALGO_KEY = "algo.storage.redis.url";
    private static final String REDIS_CACHE_KEY = "redis.serversForCache";
    private static final String REDIS_SESSION_KEY = "redis.serversForSession";

    private static final Logger LOGGER = LoggerBuilder.getLogger(ClusterConfigDeployer.class);

    public ClusterConfigDeployer(McDeploySender sender, DynamicObject env) {
        this.env = env;
        this.sender = sender;
    }

    public void setUnComparedKeys(Set<String> unComparedKeys) {
        this.unComparedKeys = unComparedKeys;
    }

    @Override
    public Set<String> initCustomKeys() {
        // Collects the deploy node paths from CommonConfService into a new mutable set.
        return new HashSet<>(CommonConfService.listDeployNodePaths());
    }

    @Override
    public void doDeploy() throws Exception {
        String envNum = sender.getEnvNum();
        List<Pair<String, String>> compareList;
        // The fallback compares against an empty deployed list, so every entry gets type "0" and
        // no deletes are produced; beforeCompare is not run on this path.
        try {
            compareList = getCompareReport();
        } catch (UnsupportedNacosException e) {
            // 无法读取已发布的配置时，全部按新增处理
            compareList = doCompare(prepareCurrent(), new ArrayList<>());
        }
        // doCompare only ever sets "0", "1" or "2", so the lookup in the loop below always finds
        // one of these lists.
        Map<String, List<Pair<String, String>>> modifiedMap = new HashMap<>(3);
        modifiedMap.put("0", new ArrayList<>(32));
        modifiedMap.put("1", new ArrayList<>(32));
        modifiedMap.put("2", new ArrayList<>(32));
        for (Pair<String, String> pair : compareList) {
            modifiedMap.get(pair.getModifyType()).add(pair);
        }
        // 修改的配置值
        List<Pair<String, String>> modifiedList = modifiedMap.get("1");
        LOGGER.info(
            String.format(ResManager.loadKDString("集群[%1$s]修改配置，待处理：%2$s", "ClusterConfigDeployer_0", "bos-mc-core", new Object[0]),
                envNum, modifiedList.size()));
        // Changed values are written first, then new ones; deletions are sent only after both have
        // been written.
        doDeploy(modifiedList);
        // 新增的配置值
        List<Pair<String, String>> createdList = modifiedMap.get("0");
        LOGGER.info(
            String.format(ResManager.loadKDString("集群[%1$s]新增配置，待处理：%2$s", "ClusterConfigDeployer_1", "bos-mc-core", new Object[0]),
                envNum, createdList.size()));
        doDeploy(createdList);
        // 差异配置
        List<Pair<String, String>> deletedList = modifiedMap.get("2");
        LOGGER.info(
            String.format(ResManager.loadKDString("集群[%1$s]删除配置，待处理：%2$s", "ClusterConfigDeployer_2", "bos-mc-core", new Object[0]),
                envNum, deletedList.size()));
        for (Pair<String, String> pair : deletedList) {
            // Deletes by the full key path as read from the store.
            sender.delete(pair.getKey());
        }
    }

    @Override
    public String doReport() {
        // Contributes no report text; failures from doDeploy surface only as exceptions thrown to
        // the caller.
        return StringUtils.getEmpty();
    }

    /**
     * Sends each pair by key with its value trimmed, so "a " is written as "a"; a null value is
     * passed to the sender unchanged.
     */
    void doDeploy(List<Pair<String, String>> configs) throws Exception {
        for (Pair<String, String> cnf : configs) {
            String value = cnf.getValue();
            if (value != null) {
                value = value.trim();
            }
            sender.setData(cnf.getKey(), value);
        }
    }

    /**
     * 获取回显信息: 对比
     */
    public List<Pair<String, String>> getCompareReport() throws UnsupportedNacosException {
        // Deployed state is read first, so a store read failure aborts before the current tree is
        // built.
        List<Pair<String, String>> deployedList = prepareDeployed();
        List<Pair<String, String>> currentList = prepareCurrent();
        // For NACOS deployments, McDeployServiceNacosImpl.beforeCompare adjusts the current list
        // before comparison; other deploy types compare the list as built.
        beforeCompare(currentList);
        return doCompare(currentList, deployedList);
    }

    /**
     * Matches keys after trimming and treats a null current value as empty. Values are compared
     * after trimming both sides. Created and changed entries are copies of the current pairs, and
     * deleted entries are copies of the deployed pairs.
     */
    public List<Pair<String, String>> doCompare(List<Pair<String, String>> currentList,
        List<Pair<String, String>> deployedList) {
        List<Pair<String, String>> compareList = new ArrayList<>(currentList.size());
        // Trimmed deployed key to deployed value; matched keys are removed below, so whatever
        // remains afterwards exists only in the store.
        Map<String, String> zkListMap = new HashMap<>(deployedList.size());
        for (Pair<String, String> pair : deployedList) {
            zkListMap.put(pair.getKey().trim(), pair.getValue());
        }
        for (Pair<String, String> src : currentList) {
            if ("mc_selfconf_entity".equals(src.getConfigType())) {
                // 引用配置项的暂时不和现有集群进行对比
                continue;
            }
            // Works on a copy so the caller's current list is not mutated by setModifyType or
            // setOldValue.
            Pair<String, String> pair = src.copy();
            String key = pair.getKey().trim();
            String value = pair.getValue();
            if (Objects.isNull(value)) {
                value = StringUtils.getEmpty();
            }
            // remove both looks up and marks the key as matched; a deployed key stored with a null
            // value is treated as missing and so reported as new.
            String oldValue = zkListMap.remove(key);
            if (Objects.isNull(oldValue)) {
                pair.setModifyType("0");
                compareList.add(pair);
                continue;
            }
            // Example: deployed " 8080" against current "8080" compares equal and adds nothing;
            // deployed "8080" against current "8081" adds type "1" with old value "8080".
            if (!oldValue.trim().equals(value.trim())) {
                pair.setOldValue(oldValue);
                pair.setModifyType("1");
                compareList.add(pair);
            }
        }
        for (Pair<String, String> pair : deployedList) {
            String key = pair.getKey();
            // Only deployed keys that no current key matched are still in the map at this point.
            if (zkListMap.containsKey(key)) {
                // 对比顶层，或者对比配置名，不进行删除
                if (unComparedKeys.stream().anyMatch(e -> {
                    if (key.endsWith(e)) {
                        return true;
                    }
                    String configNumber = key.substring(key.lastIndexOf("/") + 1);
                    return configNumber.startsWith(e);
                })) {
                    continue;
                }
                // Deployed-only entries with an empty value are not reported for deletion.
                if (!StringUtils.isEmpty(zkListMap.get(key))) {
                    // The deployed pair itself is marked: its old value takes the deployed value,
                    // its new value becomes empty and its config number is the last path segment;
                    // a copy goes into the result.
                    pair.setModifyType("2");
                    pair.setConfigNumber(key.substring(key.lastIndexOf("/") + 1));
                    pair.setOldValue(pair.getValue());
                    pair.setValue(StringUtils.getEmpty());
                    compareList.add(pair.copy());
                }
            }
        }
        return compareList;
    }

    /**
     * Builds a tree rooted at a synthetic node "<envNum>_id", under which records whose parent is
     * "root_id" are hung. The first pass registers every node and number, so the second pass can
     * attach children and read parent numbers regardless of record order.
     */
    private List<Pair<String, String>> prepareCurrent() {
        DynamicObjectCollection commonConfigs = CommonConfService.get4Deploy();
        Map<String, TreeNode> treeNodesMap = new HashMap<>();
        Map<String, String> leaves = new HashMap<>();
        Map<String, String> numberMap = new HashMap<>();
        String envNum = sender.getEnvNum();
        String rootId = envNum + "_id";
        TreeNode root = new TreeNode(null, rootId, envNum);
        treeNodesMap.put(rootId, root);
        numberMap.put(rootId, envNum);
        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            // The "root_id" remapping is repeated in both passes because both passes look nodes up
            // by parentId.
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String number = commonConfig.getString("number");
            String id = commonConfig.getString("id");
            treeNodesMap.put(id, new TreeNode(parentId, id, number));
            numberMap.put(id, number);
        }

        // 获取环境关联的配置
        Map<String, String> envInheritConfigs = parseEnvInheritConfigs(getEnvConfigs(env));

        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String value = commonConfig.getString("value");
            String id = commonConfig.getString("id");
            if (commonConfig.getBoolean("isleaf")) {
                // 环境如果关联使用，则使用关联的配置值
                String envValue = value;
                // Scans for the leaf's id; without a match the record's own value stays in use.
                Set<Map.Entry<String, String>> userConfEntries = envInheritConfigs.entrySet();
                for (Map.Entry<String, String> entry : userConfEntries) {
                    if (id.equals(entry.getKey())) {
                        envValue = entry.getValue();
                        break;
                    }
                }

                // 以#开头的配置值不发布
                if (StringUtil.isEmpty(envValue) || !envValue.startsWith("#")) {
                    // A leaf under a ".properties" parent is stored under the parent's id as a
                    // "number=value" line, joined to earlier lines with the system line separator;
                    // for example, leaves a=1 then b=2 give "a=1", then "a=1<sep>b=2". Other
                    // leaves are stored under their own id.
                    if (numberMap.get(parentId).endsWith(".properties")) {
                        // 直接将配置拼装到上级模板中，收集所有属性的配置
                        String nodeNum = leaves.get(parentId);
                        if (Objects.nonNull(nodeNum)) {
                            envValue = nodeNum + SystemParam.getLineSeparator() + numberMap.get(id) + "=" + envValue;
                        } else {
                            envValue = numberMap.get(id) + "=" + envValue;
                        }
                        leaves.put(parentId, envValue);
                    } else {
                        leaves.put(id, envValue);
                    }
                }
            }
            TreeNode treeNode = treeNodesMap.get(id);
            // Every record, leaf or not, is attached to its parent node, so the parent's id must
            // be one registered in the first pass.
            treeNodesMap.get(parentId).addChild(treeNode);
        }
        List<Pair<String, String>> newConfData = new ArrayList<>(leaves.size());
        for (Map.Entry<String, String> entry : leaves.entrySet()) {
            String id = entry.getKey();
            // Node ids along the path to the entry are mapped to their trimmed numbers and
            // appended to the sender's root path with its trailing "/" removed; for root path
            // "/cfg/" and path numbers x and y, the key becomes "/cfg/x/y".
            List<String> temp = root.getChildPath(id);
            StringBuilder path =
                new StringBuilder(org.apache.commons.lang3.StringUtils.removeEnd(sender.getRootPath(), "/"));
            for (String t : temp) {
                path.append('/').append(numberMap.get(t).trim());
            }
            Pair<String, String> pair = new Pair<>(path.toString(), entry.getValue());
            pair.setConfigNumber(numberMap.get(id));
            // Tagged as common config, so doCompare compares these pairs; it skips only pairs
            // tagged "mc_selfconf_entity".
            pair.setConfigType("common_conf_entity");
            newConfData.add(pair);
        }
        return newConfData;
    }

    private List<Pair<String, String>> prepareDeployed() throws UnsupportedNacosException {
        try {
            // Deployed entries are the children of the environment's send path followed by
            // "config".
            String configPath = sender.getEnvSendPath() + "config";
            LOGGER.info(configPath);
            return sender.getChildren(configPath);
        } catch (UnsupportedNacosException e) {
            // Rethrown unchanged so that doDeploy can fall back to treating every entry as new.
            throw e;
        } catch (Exception e) {
            // A missing ZooKeeper node means nothing is deployed yet; it is logged and returned as
            // an empty list, so every current entry becomes an addition. Any other failure is
            // wrapped in a RuntimeException.
            if (e instanceof KeeperException.NoNodeException) {
                LOGGER.warn(e.getMessage());
                return new ArrayList<>();
            }
            throw new RuntimeException(ResManager.loadKDString("获取配置中心的配置数据失败。", "ClusterConfigDeployer_3", "bos-mc-core", new Object[0]), e);
        }
    }

    private void beforeCompare(List<Pair<String, String>> currentList) {
        if (McDeploySender.McDeployType.NACOS != sender.getDeployType()) {
            return;
        }
        McDeployServiceNacosImpl.beforeCompare(currentList);
    }

    /**
     * Skips rows with no confproperty reference or an empty id. Values are trimmed, and null or
     * empty values become "". A later row with the same id overwrites an earlier one.
     */
    private Map<String, String> parseEnvInheritConfigs(DynamicObjectCollection envInheritConfigsObject) {
        HashMap<String, String> res = new HashMap<>();
        if (envInheritConfigsObject == null || envInheritConfigsObject.isEmpty()) {
            return res;
        }

        for (DynamicObject conf : envInheritConfigsObject) {
            // Referenced common config record; its id is the override key.
            DynamicObject key = (DynamicObject)conf.get("confproperty");
            String value = conf.getString("value");
            if (Objects.isNull(key)) {
                continue;
            }
            String id = key.getString("id");
            if (StringUtil.isEmpty(id)) {
                continue;
            }
            value = StringUtil.isEmpty(value) ? "" : value.trim();
            res.put(id, value);
        }
        return res;
    }

    /**
     * 用redis的视图字段,替换配置的值 algo.storage.redis.url,redis.serversForCache,redis.serversForSession
     */
    private static DynamicObjectCollection getEnvConfigs(DynamicObject env) {
        // The same entryentity collection is passed to replaceRedisConfig once for each redis
        // reference that is set, then returned.
        DynamicObjectCollection configs = env.getDynamicObjectCollection("entryentity");
        DynamicObject redisAlgo = env.getDynamicObject("redisalgo");
        DynamicObject redisCache = env.getDynamicObject("rediscache");
        DynamicObject redisSession = env.getDynamicObject("redissession");
        if (Objects.nonNull(redisAlgo)) {
            EnvironmentService.replaceRedisConfig(REDIS_ALGO_KEY, configs, redisAlgo);
        }
        if (Objects.nonNull(redisCache)) {
            EnvironmentService.replaceRedisConfig(REDIS_CACHE_KEY, configs, redisCache);
        }
        if (Objects.nonNull(redisSession)) {
            EnvironmentService.replaceRedisConfig(REDIS_SESSION_KEY, configs, redisSession);
        }
        return configs;
    }
}
