/*
 * Maps slash-separated keys of the form /alias/config/group/prop/dataId onto Nacos configs for one
 * cluster. With auto-commit on, reads and writes go straight to Nacos; with it off, they are
 * buffered in memory until commit. Single-line values are stored as key=value lines inside a
 * per-group properties file named after the prop segment, while multi-line values and dataIds
 * ending in .properties are stored as standalone configs. A properties file can carry a
 * complex.dataids line naming standalone dataIds that belong to it, which getChildren follows and
 * commit rewrites. An initialize overload must run first to set the alias and the helper every
 * call goes through.
 */
package kd.bos.mc.deploy.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.config.ConfigType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.deploy.exception.UnsupportedNacosException;
import kd.bos.mc.mode.NacosConfig;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.NacosHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * The caches and the three pending lists are instance state shared by every call and cleared only
 * by commit in manual mode.
 */
public class McDeployServiceNacosImpl implements McDeployService {
    protected String alias;
    protected NacosHelper helper;
    /**
     * When true, every read, write and delete goes straight to Nacos and commit does nothing; when
     * false, they go through caches and the pending lists until commit.
     */
    protected boolean autoCommit = true;
    /**
     * Keyed by config path; in manual mode holds both values read from Nacos and values written
     * but not yet published, and commit publishes every entry, removing those whose value is
     * empty.
     */
    protected Properties caches = new Properties();
    /**
     * Filled by setData with entries stored as lines in a properties file; commit removes any
     * standalone config with the same dataId.
     */
    protected List<NacosConfig> repeatConfigs = new ArrayList<>(8);
    /**
     * Filled by setData with standalone configs; commit drops the line with the same dataId from
     * the group's properties file.
     */
    protected List<NacosConfig> repeatParams = new ArrayList<>(8);
    /**
     * Standalone configs deleted in manual mode; commit removes each from Nacos.
     */
    protected List<NacosConfig> removeConfigs = new ArrayList<>(8);
    private static final String PROP_SUFFIX = ".properties";
    private static final String PROP_NAME = "prop";
    private static final String VAR_NAME = "var";
    private static final String SERVICE_NAME = "service";
    /**
     * Second path segments that own a properties file of their own; convert turns any other
     * segment into prop.
     */
    private static final String[] ISOLATED_GROUPS = {PROP_NAME, VAR_NAME, SERVICE_NAME};
    /**
     * Key of a properties-file line whose comma-separated value lists the standalone dataIds
     * grouped under that file.
     */
    private static final String COMPLEX_DATA_IDS = "complex.dataids";
    private static final Logger LOGGER = LoggerBuilder.getLogger(McDeployServiceNacosImpl.class);

    /**
     * Must be set before any data call, since getConfig, publishConfig and removeConfig check it
     * on each call.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Resolves the alias and Nacos settings from the environment id; throws if the environment has
     * no Nacos settings or the helper cannot be built, in which case helper keeps its prior value.
     */
    @Override
    public void initialize(long envId) {
        this.alias = EnvironmentService.getEnvNumber(envId);
        DynamicObject data = EnvironmentService.getNacos(envId);
        if (Objects.isNull(data)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("集群[%s]未配置Nacos信息，请检查", "McDeployServiceNacosImpl_0", "bos-mc-core", new Object[0]), alias));
        }
        try {
            helper = new NacosHelper(data);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(String.format(ResManager.loadKDString("集群[%1$s]Nacos服务初始化失败", "McDeployServiceNacosImpl_1", "bos-mc-core", new Object[0]), alias), e);
        }
    }

    /**
     * Same as the id overload, but reads the number and the nacos entry from an already loaded
     * environment object.
     */
    @Override
    public void initialize(DynamicObject env) {
        this.alias = env.getString("number");
        DynamicObject data = env.getDynamicObject("nacos");
        if (Objects.isNull(data)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("集群[%s]未配置Nacos信息，请检查", "McDeployServiceNacosImpl_0", "bos-mc-core", new Object[0]), alias));
        }
        try {
            helper = new NacosHelper(data);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(String.format(ResManager.loadKDString("集群[%1$s]Nacos服务初始化失败", "McDeployServiceNacosImpl_1", "bos-mc-core", new Object[0]), alias), e);
        }
    }

    /**
     * Connects using the system cluster name and config URL rather than an environment record; the
     * URL is logged only when connecting fails.
     */
    @Override
    public void initialize() {
        this.alias = SystemParam.getClusterName();
        String configUrl = SystemParam.getConfigUrl();
        try {
            helper = new NacosHelper(configUrl);
        } catch (Exception e) {
            LOGGER.info(String.format("Current nacos configUrl=%s", configUrl));
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(String.format(ResManager.loadKDString("MC自身Nacos服务初始化失败", "McDeployServiceNacosImpl_2", "bos-mc-core", new Object[0])), e);
        }
    }

    /**
     * Any exception from the probe yields false, including the one raised while helper is still
     * null before initialize.
     */
    @Override
    public boolean isAvailable() {
        try {
            helper.test();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * Used by convert, which strips the prefix root + alias + /config/ from every key.
     */
    @Override
    public String getRootPath() {
        return "/";
    }

    /**
     * Reads the key as a standalone config first and, if that is empty, falls back to the dataId's
     * line in group/prop/prop.properties. Example: for /env1/config/g/var/url with no standalone
     * config, it reads g/var/var.properties and returns what follows the first = on the line whose
     * key is url. Keys with fewer than three segments after the prefix give an empty string.
     */
    @Override
    public String getData(String key) throws Exception {
        NacosConfig cf = convert(key);
        if (Objects.isNull(cf)) {
            return StringUtils.getEmpty();
        }
        String dataId = cf.getDataId();
        String group = cf.getGroup();
        String prop = cf.getProp();

        String content = getConfig(cf);
        if (StringUtils.isNotEmpty(content)) {
            return content;
        }
        String actualKey = String.join("/", group, prop, prop + PROP_SUFFIX);
        String isoProperties = getConfig(convert(actualKey));
        // Guards a null result from the helper, which getConfig passes through in auto-commit
        // mode.
        if (Objects.isNull(isoProperties)) {
            isoProperties = StringUtils.getEmpty();
        }
        String[] keyValues = isoProperties.split("\n");
        for (String keyValue : keyValues) {
            int idx = keyValue.indexOf("=");
            if (idx == -1) {
                continue;
            }
            // Only the text before the first = is compared, so values may themselves contain =.
            if (Objects.equals(keyValue.substring(0, idx), dataId)) {
                return keyValue.substring(idx + 1);
            }
        }
        // No line matched, so the empty standalone result is returned.
        return content;
    }

    @Override
    public String getDataOrDefault(String key) throws Exception {
        return getDataOrDefault(key, StringUtils.getEmpty());
    }

    /**
     * A missing or empty value both count as absent.
     */
    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception {
        String value = getData(key);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * Lists the cluster's configs, keeps the prop, var and service properties files, and expands
     * each into pairs: one per key=value line plus one per standalone config named in its
     * complex.dataids line. Standalone configs not named there are not returned. Each pair's value
     * is read again through getData, and its key is path, a slash, then the config path.
     */
    @Override
    public List<Pair<String, String>> getChildren(String path) throws Exception {
        String resp = helper.getConfigs(this.alias);
        if (StringUtils.isEmpty(resp)) {
            return new ArrayList<>();
        }

        List<NacosConfig> isolatedList = new ArrayList<>(8);
        Map<String, NacosConfig> aloneMap = new HashMap<>(64);
        // Any failure while parsing the listing, including a missing data field, is rethrown as
        // UnsupportedNacosException.
        try {
            JSONObject respJson = JSONObject.parseObject(resp);
            if (Objects.isNull(respJson.get("data"))) {
                throw new Exception(respJson.getString("error"));
            }

            JSONArray list = respJson.getJSONArray("data");
            for (Object o : list) {
                NacosConfig cf = new NacosConfig((JSONObject) o, alias);
                // Defaults to prop and is replaced below for the properties files themselves.
                cf.setProp(PROP_NAME);
                String dataId = cf.getDataId();
                // replace removes every occurrence of .properties, so var.properties gives var and
                // matches a group name.
                String propName = dataId.replace(PROP_SUFFIX, StringUtils.getEmpty());
                if (ArrayUtils.contains(ISOLATED_GROUPS, propName)) {
                    isolatedList.add(cf);
                    cf.setProp(propName);
                } else {
                    // Standalone configs are indexed by group/dataId so complex.dataids entries
                    // from the same group can find them.
                    aloneMap.put(String.format("%s/%s", cf.getGroup(), dataId), cf);
                }
            }
        } catch (Throwable e) {
            LOGGER.info("Get data from remote, response: {}", resp);
            LOGGER.info("Unsupported nacos operate, error: {}", e.getMessage());
            throw new UnsupportedNacosException(e);
        }
        List<NacosConfig> forPairs = new ArrayList<>();
        for (NacosConfig isolated : isolatedList) {
            // Content comes through getData, and so through the cache in manual mode.
            isolated.setContent(getData(isolated.getPath()));
            String group = isolated.getGroup();
            String params = isolated.getContent();
            if (StringUtils.isEmpty(params)) {
                continue;
            }
            String[] keyValues = params.split("\n");
            for (String kv : keyValues) {
                int idx = kv.indexOf("=");
                if (idx == -1) {
                    continue;
                }
                String dataId = kv.substring(0, idx);
                String content = kv.substring(idx + 1);
                // The complex.dataids line itself is not returned; its names are looked up among
                // standalone configs of the same group, and unknown names are skipped.
                if (COMPLEX_DATA_IDS.equals(dataId)) {
                    for (String alone : content.split(",")) {
                        NacosConfig cf = aloneMap.get(group + "/" + alone);
                        if (Objects.isNull(cf)) {
                            continue;
                        }
                        cf.setProp(isolated.getProp());
                        forPairs.add(cf);
                    }
                } else {
                    // Every other line becomes its own entry under the file's prop.
                    NacosConfig cf = new NacosConfig(dataId, group, content);
                    cf.setProp(isolated.getProp());
                    forPairs.add(cf);
                }
            }
        }
        List<Pair<String, String>> rs = new ArrayList<>(forPairs.size());
        for (NacosConfig forPair : forPairs) {
            String forPairPath = forPair.getPath();
            String content = getData(forPairPath);
            rs.add(new Pair<>(path + "/" + forPairPath, content));
        }
        return rs;
    }

    /**
     * Writes a single-line value as a line of group/prop/prop.properties and any other value as a
     * standalone config, then queues the entry so commit can remove its duplicate in the other
     * form. Example: /env1/config/g/var/url with value x becomes the url line in
     * g/var/var.properties, with the other lines kept.
     */
    @Override
    public void setData(String key, String value) throws Exception {
        NacosConfig cf = convert(key, value);
        if (Objects.isNull(cf)) {
            return;
        }
        // An empty value is replaced by the helper's empty marker for standalone configs; the line
        // built by getParam still uses the original content.
        String content = StringUtils.isEmpty(cf.getContent()) ? NacosHelper.getValueEmpty() : cf.getContent();
        String dataId = cf.getDataId();
        String group = cf.getGroup();
        String prop = cf.getProp();
        boolean isolated = cf.isIsolated();
        String propKey = isolated ? prop + PROP_SUFFIX : dataId;
        String actualKey = String.join("/", group, prop, propKey);
        String propValue = content;
        // True only for line-form entries, since their dataId never ends in .properties.
        if (!propKey.equals(dataId)) {
            String propProperties = getConfig(convert(actualKey));
            List<String> keyValues = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(propProperties)) {
                for (String kv : propProperties.split("\n")) {
                    String[] arr = kv.split("=");
                    // Drops the old line for this dataId; lines that do not split on = into at
                    // least a key and a value are dropped as well.
                    if (arr.length >= 2 && !arr[0].equals(dataId)) {
                        keyValues.add(kv);
                    }
                }
            }
            keyValues.add(cf.getParam());
            propValue = String.join("\n", keyValues);
        }
        if (isolated) {
            repeatConfigs.add(cf);
        } else {
            repeatParams.add(cf);
        }
        LOGGER.info(String.format("Nacos set data: dataId=%s, group=%s", dataId, group));
        // In manual mode this only stores the whole file in caches for commit.
        publishConfig(convert(actualKey, propValue));
    }

    /**
     * Standalone configs are removed outright, or queued in manual mode; a line-form entry is cut
     * from its properties file, which is republished with the remaining lines. If that file is
     * missing or empty, nothing happens.
     */
    @Override
    public void delete(String key) throws Exception {
        NacosConfig cf = convert(key);
        if (Objects.isNull(cf)) {
            return;
        }
        String dataId = cf.getDataId();
        String group = cf.getGroup();
        String prop = cf.getProp();
        boolean isolated = cf.isIsolated();
        String propKey = isolated ? prop + PROP_SUFFIX : dataId;

        if (propKey.equals(dataId)) {
            LOGGER.info(String.format("Nacos delete data: dataId=%s, group=%s", dataId, group));
            removeConfig(cf);
            removeConfigs.add(cf);
        } else {
            String actualKey = String.join("/", group, prop, propKey);
            String propProperties = getConfig(convert(actualKey));
            if (StringUtils.isEmpty(propProperties)) {
                return;
            }
            List<String> keyValues = new ArrayList<>(16);
            for (String kv : propProperties.split("\n")) {
                String[] arr = kv.split("=");
                if (arr.length >= 2 && !arr[0].equals(dataId)) {
                    keyValues.add(kv);
                }
            }
            String propValue = String.join("\n", keyValues);
            LOGGER.info(String.format("Nacos set data: dataId=%s, group=%s", dataId, group));
            publishConfig(convert(actualKey, propValue));
        }
    }

    /**
     * Reads Nacos directly through getConfig0, so pending writes in caches and line-form entries
     * inside a properties file are not seen.
     */
    @Override
    public boolean checkExists(String key) throws Exception {
        NacosConfig cf = convert(key);
        if (Objects.isNull(cf)) {
            return false;
        }
        return StringUtils.isNotEmpty(getConfig0(cf));
    }

    /**
     * Always throws.
     */
    @Override
    public void createEphemeralNode(String path) throws Exception {
        throw new Exception(ResManager.loadKDString("Nacos服务暂不支持创建临时节点。", "McDeployServiceNacosImpl_3", "bos-mc-core", new Object[0]));
    }

    /**
     * Publishes everything buffered since the last commit in a fixed order: cached configs,
     * deletions, duplicate cleanup, then complex.dataids lines for properties files that were not
     * cached. The dataId map is built before handleCaches because setComplexDataId removes each
     * group it handles, leaving only the rest for handleVirtualProp. Does nothing in auto-commit
     * mode, or when caches and removeConfigs are both empty, in which case the repeat lists are
     * kept.
     */
    @Override
    public void commit() throws Exception {
        if (autoCommit) {
            return;
        }
        if (caches.isEmpty() && removeConfigs.isEmpty()) {
            return;
        }
        Map<String, List<String>> dataIdsMap = handleComplexDataIdsMap();

        handleCaches(dataIdsMap);

        handleRemoved();

        handleRepeats();

        handleVirtualProp(dataIdsMap);

        caches.clear();
        removeConfigs.clear();
        repeatConfigs.clear();
        repeatParams.clear();
    }

    /**
     * Groups the dataIds of cached standalone configs by group/prop without duplicates. Example:
     * cached g/prop/a.yaml and g/prop/b.yaml give g/prop mapped to [a.yaml, b.yaml].
     */
    private Map<String, List<String>> handleComplexDataIdsMap() {
        Map<String, List<String>> dataIdsMap = new HashMap<>(4);
        for (Map.Entry<Object, Object> entry : caches.entrySet()) {
            NacosConfig cf = convert((String) entry.getKey());
            if (Objects.isNull(cf)) {
                continue;
            }

            // Cached properties files themselves are not listed.
            String selfId = cf.getDataId().replace(PROP_SUFFIX, StringUtils.getEmpty());
            if (ArrayUtils.contains(ISOLATED_GROUPS, selfId)) {
                continue;
            }

            String dataId = cf.getDataId();
            String key = cf.getGroup() + "/" + cf.getProp();
            if (!dataIdsMap.containsKey(key)) {
                dataIdsMap.put(key, new ArrayList<>());
            }
            List<String> dataIdList = dataIdsMap.get(key);
            if (!dataIdList.contains(dataId)) {
                dataIdList.add(dataId);
            }
        }
        return dataIdsMap;
    }

    /**
     * Publishes or removes every cached entry. A cached properties file first gets its
     * complex.dataids line replaced by the collected list, and its group is then dropped from the
     * map.
     */
    private void handleCaches(Map<String, List<String>> dataIdsMap) throws Exception {
        for (Map.Entry<Object, Object> entry : caches.entrySet()) {
            NacosConfig cf = convert((String) entry.getKey());
            if (Objects.isNull(cf) || StringUtils.isEmpty(cf.getGroup())) {
                continue;
            }
            cf.setContent((String) entry.getValue());

            String selfId = cf.getDataId().replace(PROP_SUFFIX, StringUtils.getEmpty());
            if (ArrayUtils.contains(ISOLATED_GROUPS, selfId)) {
                setComplexDataId(cf, dataIdsMap, false);
            }

            if (StringUtils.isEmpty(cf.getContent())) {
                removeConfig0(cf);
            } else {
                // convert ran with an empty value, so this flag depends only on the dataId: names
                // ending in .properties are published as PROPERTIES, all others as TEXT.
                cf.setType(!cf.isIsolated() ? ConfigType.PROPERTIES : ConfigType.TEXT);
                publishConfig0(cf);
            }
        }
    }

    private void handleRemoved() throws Exception {
        for (NacosConfig rc : removeConfigs) {
            LOGGER.info(String.format("Remove need-removed config, dataId=%s, group=%s.", rc.getDataId(), rc.getGroup()));
            removeConfig0(rc);
        }
    }

    /**
     * Removes the standalone copies of values written as lines, then deletes lines that duplicate
     * values written as standalone configs, reading and publishing each properties file straight
     * from Nacos.
     */
    private void handleRepeats() throws Exception {
        for (NacosConfig rc : repeatConfigs) {
            LOGGER.info(String.format("Remove repeated config, dataId=%s, group=%s.", rc.getDataId(), rc.getGroup()));
            removeConfig0(rc);
        }
        for (NacosConfig rp : repeatParams) {
            NacosConfig prop = new NacosConfig(rp.getProp() + PROP_SUFFIX, rp.getGroup(), StringUtils.getEmpty(),
                ConfigType.PROPERTIES);
            LOGGER.info(String.format("Remove repeated param, key=%s, dataId=%s, group=%s.", rp.getDataId(), prop.getDataId(), rp.getGroup()));
            String propProperties = getConfig0(prop);
            if (StringUtils.isEmpty(propProperties)) {
                continue;
            }
            String[] kvList = propProperties.split("\n");
            List<String> propList = new ArrayList<>(kvList.length);
            for (String kv : kvList) {
                int idx = kv.indexOf("=");
                if (idx == -1) {
                    continue;
                }
                String key = kv.substring(0, idx);
                if (key.equals(rp.getDataId())) {
                    continue;
                }
                propList.add(kv);
            }
            prop.setContent(String.join("\n", propList));
            publishConfig0(prop);
        }
    }

    /**
     * Handles groups still left in the map, whose properties file was not cached, by merging the
     * new dataIds into the existing complex.dataids line and publishing the file. The list is
     * built first because setComplexDataId removes map entries, which would break iteration over
     * the map itself.
     */
    private void handleVirtualProp(Map<String, List<String>> dataIdsMap) throws Exception {
        List<NacosConfig> virtualPropList = new ArrayList<>(dataIdsMap.size());
        for (Map.Entry<String, List<String>> entry : dataIdsMap.entrySet()) {
            // Builds group/prop/prop.properties, so the dataId is prop.properties whatever the
            // prop segment is.
            virtualPropList.add(convert(entry.getKey() + "/" + PROP_NAME + PROP_SUFFIX));
        }
        for (NacosConfig cf : virtualPropList) {
            cf.setContent(getConfig(cf));
            setComplexDataId(cf, dataIdsMap, true);
            cf.setType(ConfigType.PROPERTIES);
            publishConfig0(cf);
        }
    }

    @Override
    public void shutdown() throws Exception {
        helper.shutdown();
    }

    private NacosConfig convert(String key) {
        return convert(key, StringUtils.getEmpty());
    }

    /**
     * Strips the root, alias and config prefix and needs at least group, prop and dataId,
     * returning null otherwise. The group is the first segment, the dataId the last, and a second
     * segment outside prop, var and service becomes prop. Example: g/custom/x/a.yaml gives group
     * g, prop prop, dataId a.yaml. The isolated flag marks single-line values whose dataId lacks
     * .properties, which are the ones stored as lines.
     */
    private NacosConfig convert(String key, String value) {
        String src = key.replace(this.getRootPath() + this.alias + "/config/", StringUtils.getEmpty());
        String[] paths = src.split("/");
        if (paths.length < 3) {
            return null;
        }
        String group = paths[0];

        int dataIdx = src.lastIndexOf("/");
        String dataId = src.substring(dataIdx + 1);

        NacosConfig cf = new NacosConfig(dataId, group, value, ConfigType.getDefaultType());
        cf.setProp(paths[1]);

        boolean isFromProp = ArrayUtils.contains(ISOLATED_GROUPS, cf.getProp());
        if (!isFromProp) {
            cf.setProp(PROP_NAME);
        }

        boolean isAlone = dataId.endsWith(PROP_SUFFIX) || value.contains("\n");
        cf.setIsolated(!isAlone);
        return cf;
    }

    /**
     * In manual mode reads through caches: the first read of a path fetches from Nacos and caches
     * only a non-empty result, so empty paths are fetched again each time. In manual mode, and for
     * a null config, this returns an empty string rather than null.
     */
    private String getConfig(NacosConfig cf) throws Exception {
        if (Objects.isNull(cf)) {
            return StringUtils.getEmpty();
        }
        if (autoCommit) {
            return getConfig0(cf);
        }
        String key = cf.getPath();
        if (!caches.containsKey(key)) {
            String remote = getConfig0(cf);
            if (StringUtils.isNotEmpty(remote)) {
                caches.setProperty(key, remote);
            }
        }
        String value = caches.getProperty(key);
        return StringUtils.isEmpty(value) ? StringUtils.getEmpty() : caches.getProperty(key);
    }

    private String getConfig0(NacosConfig cf) throws Exception {
        String dataId = cf.getDataId();
        String group = cf.getGroup(alias);
        if (SystemParam.isMcDeployDebug()) {
            LOGGER.info(String.format("getConfig0==>dataId=%s, group=%s", dataId, group));
        }
        return helper.getConfig(dataId, group);
    }

    /**
     * In manual mode the content replaces the cached value for commit to publish.
     */
    private void publishConfig(NacosConfig cf) throws Exception {
        if (Objects.isNull(cf)) {
            return;
        }
        if (autoCommit) {
            publishConfig0(cf);
            return;
        }
        caches.setProperty(cf.getPath(), cf.getContent());
    }

    private void publishConfig0(NacosConfig cf) throws Exception {
        String dataId = cf.getDataId();
        String group = cf.getGroup(alias);
        String content = cf.getContent();
        if (SystemParam.isMcDeployDebug()) {
            LOGGER.info(String.format("publishConfig0==>dataId=%s, group=%s, content=%s", dataId, group, content));
        }
        helper.publishConfig(dataId, group, content, cf.getType().getType());
    }

    /**
     * In manual mode this only drops the cached value; delete also queues the config so commit
     * removes it from Nacos.
     */
    private void removeConfig(NacosConfig cf) throws Exception {
        if (Objects.isNull(cf)) {
            return;
        }
        if (autoCommit) {
            removeConfig0(cf);
            return;
        }
        caches.remove(cf.getPath());
    }

    private void removeConfig0(NacosConfig cf) throws Exception {
        String dataId = cf.getDataId();
        String group = cf.getGroup(alias);
        if (SystemParam.isMcDeployDebug()) {
            LOGGER.info(String.format("removeConfig0==>dataId=%s, group=%s", dataId, group));
        }
        helper.removeConfig(dataId, group);
    }

    /**
     * Replaces the complex.dataids line in the content with the list stored for its group/prop,
     * removing that list from the map so each group is handled once. With includeExist, dataIds
     * already in the line are appended after the new ones; without it, the old line is discarded.
     * Lines without = or with an empty key are dropped. Example: a=1 and complex.dataids=x with
     * list [y] and includeExist gives a=1 plus a complex line for y,x. An absent or empty list
     * leaves the content unchanged.
     */
    private static void setComplexDataId(NacosConfig cf, Map<String, List<String>> dataIdsMap, boolean includeExist) {
        String key = cf.getGroup() + "/" + cf.getProp();
        List<String> dataIdsList = dataIdsMap.remove(key);
        if (Objects.isNull(dataIdsList) || dataIdsList.isEmpty()) {
            return;
        }
        String value = cf.getContent();
        List<String> propList = new ArrayList<>(16);
        for (String kv : value.split("\n")) {
            int idx = kv.indexOf("=");
            if (idx == -1) {
                continue;
            }
            String k = kv.substring(0, idx);
            String v = kv.substring(idx + 1);
            if (StringUtils.isEmpty(k)) {
                continue;
            }
            if (k.equals(COMPLEX_DATA_IDS)) {
                if (!includeExist) {
                    continue;
                }

                for (String s : v.split(",")) {
                    if (!dataIdsList.contains(s)) {
                        dataIdsList.add(s);
                    }
                }
            } else {
                propList.add(kv);
            }
        }
        String dataIds = String.join(",", dataIdsList);
        propList.add(new NacosConfig(COMPLEX_DATA_IDS, dataIds).getParam());
        cf.setContent(String.join("\n", propList));
    }

    /**
     * Rewrites each pair key in place to the form convert yields: for a single-line value whose
     * dataId lacks .properties, a fifth segment outside prop, var and service becomes prop, and
     * segments between the fifth and the last are dropped. Example: /env1/config/g/custom/sub/a
     * with value 1 becomes /env1/config/g/prop/a. Keys need at least five slash-separated
     * segments, counting the empty one before a leading slash, and values must not be null.
     */
    public static void beforeCompare(List<Pair<String, String>> currentList) {
        for (Pair<String, String> pair : currentList) {
            String[] children = pair.getKey().split("/");
            String dataId = children[children.length - 1];
            String value = pair.getValue();
            boolean isAlone = dataId.endsWith(PROP_SUFFIX) || value.contains("\n");
            // the fifth path segment holds the prop group
            String prop = children[4];
            if (!isAlone && !ArrayUtils.contains(ISOLATED_GROUPS, prop)) {
                children[4] = PROP_NAME;
            }
            Object[] validChildren = ArrayUtils.subarray(children, 0, 5);
            String validPath = Arrays.stream(validChildren).map(String::valueOf).collect(Collectors.joining("/"));
            String validKey = validPath +  "/" + children[children.length - 1];
            pair.setKey(validKey);
        }
    }
}
