/*
 * Works out, from the instances registered with a Monitor, the cluster's deployment settings and
 * the lib zip entries each containerised instance loads from its app store. The constructor calls
 * initialize, which snapshots the instance list and takes appSplit, the store URL and the cluster
 * name from one chosen instance. fetchInstanceInfo re-queries the monitor and, per instance, maps
 * domain names to lib XML names via domain_bos.xml and then domain_biz.xml, adds explicit libs,
 * reads each lib XML and groups its entries by directory. Parsed documents are cached per URL in
 * two HashMaps for the helper's lifetime, with no locking.
 */
package kd.bos.mc.monitor;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.XMLReaderUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;

/**
 * @描述 管理中心 重启工具解析
 **/
public class MonitorRestartHelper {
    /**
     * 内置环境读取服务类
     */
    private final AppXmlReader appXmlReader = AppXmlReader.getInstance();
    /**
     * 远程监控重启类
     */
    private final Monitor monitor;
    /**
     * 是否为拆包部署
     */
    private boolean appSplit;
    /**
     * bos远程仓库地址
     */
    private String appStoreUrl;
    /**
     * 集群标识
     */
    private String clusterName;
    /**
     * 注册到监控中心的全量实例
     */
    private List<InstanceInfo> instanceList;
    /**
     * 缓存domainXML解析后的文件
     */
    private Map<String, Document> domainCache = new HashMap<>();
    /**
     * 缓存libsXML解析后的lib项文件
     */
    private Map<String, Document> libCache = new HashMap<>();
    /**
     * Appended to a store URL that already ends in "/"; the bos file is read first and the biz
     * file only for domains the bos file lacks.
     */
    public static final String DOMAIN_BIZ_FILE = "domain_biz.xml";
    public static final String DOMAIN_BOS_FILE = "domain_bos.xml";
    /**
     * getDomainMapByUrl reads root/DOMAINS/DOMAIN, each DOMAIN holding a KEY and a VALUE child.
     */
    public static final String DOMAINS_UUPER_CASE = "DOMAINS";
    public static final String DOMAIN_UUPER_CASE = "DOMAIN";
    /**
     * XML文件key字段名
     */
    public static final String KEY = "KEY";
    /**
     * XML文件Value字段名
     */
    public static final String VALUE = "VALUE";
    private static final Logger LOGGER = LoggerBuilder.getLogger(MonitorRestartHelper.class);

    /**
     * Queries the monitor at once; any failure in initialize, such as an empty instance list or a
     * chosen instance without APPSTORE_URL, is rethrown as MonitorInvocationException, so no
     * half-built helper is returned.
     */
    public MonitorRestartHelper(Monitor monitor) {
        this.monitor = monitor;
        try {
            this.initialize();
        } catch (Exception e) {
            throw new MonitorInvocationException("init MonitorRestartHelper error," + e.getMessage(), e);
        }
    }

    /**
     * @param clusterName 集群标识
     * @描述 比较是否为当前集群
     **/
    public boolean isCurrentCluster(String clusterName) {
        // clusterName is set in initialize, so a null argument simply yields false.
        return this.clusterName.equals(clusterName);
    }

    public String getClusterName() {
        return clusterName;
    }

    /**
     * Retry settings come straight from the monitor on each call; nothing is cached here.
     */
    public int getRetryInterval() {
        return monitor.getRetryInterval();
    }

    public int getRetryTimes() {
        return monitor.getRetryTimes();
    }

    /**
     * 初始化
     **/
    private void initialize() throws Exception {
        //获取集群全量应用实例信息
        List<InstanceInfo> instanceList = this.monitor.getServiceList(Monitor.REQUIRED_PROPERTIES);
        //赋值成实例成员变量
        this.instanceList = ImmutableList.copyOf(instanceList);
        //任取一个实例解析拆包
        InstanceInfo instanceInfo = instanceList.stream()
                .filter(i -> i.getProperties() != null && StringUtils.isNotEmpty(i.getProperties().get("APPSTORE_URL")))
                .findFirst().orElse(instanceList.get(0));
        // The orElse argument is evaluated eagerly, so an empty list throws even before the
        // search; if no instance has a store URL, the first instance is used and its null URL
        // throws at endsWith.
        Map<String, String> properties = instanceInfo.getProperties();
        //判断是否为拆包
        appSplit = Boolean.parseBoolean(properties.getOrDefault("appSplit", "false"));
        // Ensures a trailing slash so file names can be concatenated, e.g. a URL ending in "store"
        // becomes "store/" and then "store/domain_bos.xml".
        String _appStoreUrl = properties.get("APPSTORE_URL");
        if (!_appStoreUrl.endsWith("/")) {
            _appStoreUrl += "/";
        }
        this.appStoreUrl = _appStoreUrl;
        // Taken from the same instance as the URL, so isCurrentCluster compares against that
        // instance's cluster.
        this.clusterName = instanceInfo.getClusterName();
    }

    /**
     * Queries the monitor again rather than the snapshot; requested apps with no live instance are
     * absent from the map, not mapped to an empty list.
     */
    public Map<String, List<InstanceInfo>> fetchAppInstances(Set<String> appNames) throws Exception {
        List<InstanceInfo> serviceList = this.monitor.getServiceList();
        return serviceList.stream().filter(instance -> appNames.contains(instance.getAppName())).collect(Collectors.groupingBy(InstanceInfo::getAppName));
    }

    /**
     * @描述 滚动重启远程监控
     **/
    public void scrollRestart(Set<String> apps) throws Exception {
        // Delegated unchanged to the monitor.
        this.monitor.scrollRestart(apps);
    }

    /**
     * Domain字典
     */
    private final Map<String, Set<String>> dict = new HashMap<>();

    /**
     * @描述 解析所有实例信息
     **/
    public List<InstanceInfoDto> fetchInstanceInfo() throws Exception {
        // A fresh list per call; instances without properties, outside a container or without a
        // store URL are skipped, so the result can be shorter than the list.
        List<InstanceInfo> serviceList = this.monitor.getServiceList(Monitor.REQUIRED_PROPERTIES);
        List<InstanceInfoDto> result = new ArrayList<>(serviceList.size());
        for (InstanceInfo info : serviceList) {
            //解析消息实例信息
            Map<String, String> properties = info.getProperties();
            if (properties == null || properties.size() == 0) {
                continue;
            }

            boolean isRunningInsideContainer = Boolean.parseBoolean(properties.getOrDefault("isRunningInsideContainer", "false"));
            if (!isRunningInsideContainer) {
                continue;
            }
            String _appstoreUrl = null;
            String appName = null;
            String bosLibs = null;
            String bizLibs = null;
            String trdLibs = null;
            String cusLibs = null;
            String libs = null;
            String domain = null;
            //从远程监控服务中获取属性值
            _appstoreUrl = properties.getOrDefault("APPSTORE_URL", StringUtils.getEmpty());
            if (StringUtils.isEmpty(_appstoreUrl)) {
                // 远程仓库地址为空 跳过不解析
                continue;
            }

            if (!_appstoreUrl.endsWith("/")) {
                _appstoreUrl += "/";
            }
            appName = info.getAppName();
            bosLibs = properties.getOrDefault("BOSLIBS", StringUtils.getEmpty());
            bizLibs = properties.getOrDefault("BIZLIBS", StringUtils.getEmpty());
            cusLibs = properties.getOrDefault("CUSLIBS", StringUtils.getEmpty());
            trdLibs = properties.getOrDefault("TRDLIBS", StringUtils.getEmpty());
            libs = properties.getOrDefault("libs", StringUtils.getEmpty());
            domain = properties.getOrDefault("domain", StringUtils.getEmpty());
            // The returned set is mutable, and parseLibs adds the explicit libs to it before
            // reading any file.
            Set<String> libsByDomains = getLibsByDomain(domain, _appstoreUrl);
            //解析lib
            Map<String, Set<String>> libsMap = parseLibs(libsByDomains, libs, _appstoreUrl);
            // These defaults are applied after lib parsing, so they affect only the DTO fields,
            // not libsMap.
            if (StringUtils.isEmpty(bosLibs)) {
                bosLibs = "bos.xml";
            }
            if (StringUtils.isEmpty(trdLibs)) {
                trdLibs = "trd.xml";
            }
            InstanceInfoDto infoDto = new InstanceInfoDto(appName, _appstoreUrl, bosLibs, bizLibs, trdLibs, cusLibs);
            infoDto.mergeLibsMap(libsMap);
            result.add(infoDto);
        }
        return result;
    }

    /**
     * @描述 解析domain
     **/
    private Set<String> getLibsByDomain(String domain, String appStoreUrl) {
        // An empty domain yields an empty mutable set, which parseLibs may still fill.
        Set<String> result = new HashSet<>();
        if (StringUtils.isEmpty(domain)) {
            return result;
        }
        Set<String> domains = splitByStr(domain);
        String domainBosUrl = appStoreUrl + DOMAIN_BOS_FILE;
        // E.g. domains "A,B" with only A in the bos file: A's libs are added and B is looked up in
        // the biz file.
        Map<String, Set<String>> domainBosMap = getDomainMapByUrl(domainBosUrl);
        Set<String> notFoundDomains = new HashSet<>();
        for (String s : domains) {
            Set<String> libs = domainBosMap.get(s);
            if (Objects.isNull(libs)) {
                notFoundDomains.add(s);
            } else {
                result.addAll(libs);
            }
        }

        if (!notFoundDomains.isEmpty()) {
            String domainBizUrl = appStoreUrl + DOMAIN_BIZ_FILE;
            Map<String, Set<String>> domainBizMap = getDomainMapByUrl(domainBizUrl);
            for (String s : notFoundDomains) {
                Set<String> libs = domainBizMap.get(s);
                if (Objects.isNull(libs)) {
                    // A domain in neither file is only logged and contributes nothing.
                    LOGGER.warn(String.format(ResManager.loadKDString("应用仓库【%s】%s、%s文件未找到【%s】匹配项。",
                            "MonitorRestartHelper_1", "bos-mc-core", new Object[0]), appStoreUrl, DOMAIN_BOS_FILE, DOMAIN_BIZ_FILE, s));
                } else if ("BIZ_ALL".equals(s)) {
                    Set<String> allLibs = parseAllBizLibs(domainBizMap);
                    result.addAll(allLibs);
                } else {
                    result.addAll(libs);
                }
            }
        }
        return result;
    }

    /**
     * @描述 解析BIZ_ALL取lib
     **/
    private Set<String> parseAllBizLibs(Map<String, Set<String>> domainBizMap) {
        Set<String> libs = new HashSet<>();
        // E.g. BIZ_ALL = "X,Y" with X -> a.xml and Y -> b.xml gives {a.xml, b.xml}; listed keys
        // missing from the map add nothing, and expansion is one level deep.
        Set<String> domains = domainBizMap.get("BIZ_ALL");
        if (CollectionUtils.isEmpty(domains)) {
            return libs;
        }
        domainBizMap.entrySet().stream().forEach(entry -> {
            if (domains.contains((entry.getKey()))) {
                libs.addAll(entry.getValue());
            }
        });
        return libs;
    }

    /**
     * @描述 通过,逗号分割字符串
     **/
    private Set<String> splitByStr(String str) {
        // Only the whole string is trimmed, not each piece, so "a, b" gives "a" and " b"; empty
        // pieces from ",," are dropped and duplicates collapse.
        Set<String> result = new HashSet<>();
        if (StringUtils.isNotEmpty(str)) {
            result = Arrays.stream(str.trim().split(","))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
        }
        return result;
    }

    /**
     * @描述 获取域domain配置
     **/
    private Map<String, Set<String>> getDomainMapByUrl(String domainUrl) {
        Map<String, Set<String>> result = new HashMap<>();
        Document doc;
        // Keyed by full URL, and a null read result is stored too, so a failed read is not retried
        // by this helper and yields an empty map.
        if (domainCache.containsKey(domainUrl)) {
            doc = domainCache.get(domainUrl);
        } else {
            doc = XMLReaderUtil.readXMLConf(domainUrl);
            domainCache.put(domainUrl, doc);
        }
        if (doc != null) {
            Element root = doc.getRootElement();
            Element domainsElement = root.element(DOMAINS_UUPER_CASE);
            if (!Objects.isNull(domainsElement)) {
                for (Element domainElement : domainsElement.elements(DOMAIN_UUPER_CASE)) {
                    // A DOMAIN lacking KEY or VALUE makes element() return null and getTextTrim
                    // throw; a repeated KEY overwrites the earlier entry.
                    String key = domainElement.element(KEY).getTextTrim();
                    String value = domainElement.element(VALUE).getTextTrim();
                    result.put(key, splitByStr(value));
                }
            }
        }
        return result;
    }

    /**
     * @描述 解析lib文件
     **/
    private Map<String, Set<String>> parseLibs(Set<String> libsByDomains, String libs, String appStoreUrl) {
        // Keyed by directory name, each value holding the zip names found under it.
        Map<String, Set<String>> result = new HashMap<>(8);
        if (StringUtils.isNotEmpty(libs)) {
            // Mutates the caller's set; entries from domains and explicit libs merge without
            // duplicates.
            libsByDomains.addAll(splitByStr(libs));
        }
        //拼接lib文件的远程仓库路径并解析
        libsByDomains.forEach(p -> parseLibsUrl(result, appStoreUrl + p));
        return result;
    }

    /**
     * @描述 解析lib的url
     **/
    private void parseLibsUrl(Map<String, Set<String>> map, String libsUrl) {
        // Identical lib texts across several libs blocks are parsed once.
        Set<String> zipTexts = new HashSet<>();
        //读取xml
        Document doc;
        // Same per-URL caching as getDomainMapByUrl, including stored null results.
        if (libCache.containsKey(libsUrl)) {
            doc = libCache.get(libsUrl);
        } else {
            doc = XMLReaderUtil.readXMLConf(libsUrl);
            libCache.put(libsUrl, doc);
        }
        if (doc != null) {
            Element root = doc.getRootElement();
            // Only direct libs children of the root and their direct lib children are read.
            List<Element> libsElements = root.elements("libs");
            for (Element libsElement : libsElements) {
                List<Element> libElements = libsElement.elements("lib");
                for (Element libElement : libElements) {
                    zipTexts.add(libElement.getTextTrim());
                }
            }
        }
        //解析zip包的文本信息
        zipTexts.forEach(p -> parseZipText(map, libsUrl, p));
    }

    /**
     * @param map
     * @param libsUrl
     * @param zipTexts
     * @描述 解析zip的文本
     **/
    private void parseZipText(Map<String, Set<String>> map, String libsUrl, String zipTexts) {
        if (StringUtils.isNotEmpty(zipTexts)) {
            // E.g. "biz/a.zip,b.zip" gives directory "biz" and names {a.zip, b.zip}; in "x/y/z"
            // only x and y are used.
            String[] paths = zipTexts.split("/");
            // Text with no "/" is logged and skipped.
            if (paths.length < 2) {
                LOGGER.warn(String.format(ResManager.loadKDString("解析应用仓库libs文件【%s】获取zip包信息异常，libs文件格式有误【%s】。",
                        "KdCloudOperationService_10", "bos-mc-upgrade", new Object[0]), libsUrl, zipTexts));
                return;
            }
            String dirName = paths[0];
            String xmlName = paths[1];
            // The set for a directory is created on its first entry and shared by every later
            // entry with that directory.
            Set<String> source = map.get(dirName);
            if (Objects.isNull(source)) {
                source = new HashSet<>();
                map.put(dirName, source);
            }
            source.addAll(splitByStr(xmlName));
        }
    }

}
