/*
 * Describes an application's library lists: four comma-separated strings for the bos, biz, trd and
 * cus groups, plus the app store base URL. mergeLibsMap unions new names into those strings.
 * needRestart expands each string into concrete zip names, reading any .xml entry as a list of zip
 * elements, and reports whether any given jar name appears among them. Expansion goes through
 * parseXmlStr, which picks a store sub-folder from the group key, and readZipXml, which loads the
 * XML through XMLReaderUtil.
 */
package kd.bos.mc.monitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.utils.XMLReaderUtil;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceInfoDto {
    private String appName;
    private String appStoreUrl;
    /**
     * Each of the four lib strings holds comma-separated entries; an entry is either a zip name or
     * an .xml file name that needRestart resolves against appStoreUrl.
     */
    private String bosLibs;
    private String bizLibs;
    private String trdLibs;
    private String cusLibs;

    private static final Logger logger = LoggerFactory.getLogger(InstanceInfoDto.class);

    public InstanceInfoDto(String appName, String appStoreUrl, String bosLibs, String bizLibs, String trdLibs, String cusLibs) {
        this.appName = appName;
        this.appStoreUrl = appStoreUrl;
        this.bosLibs = bosLibs;
        this.bizLibs = bizLibs;
        this.trdLibs = trdLibs;
        this.cusLibs = cusLibs;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public String getBosLibs() {
        return bosLibs;
    }

    public void setBosLibs(String bosLibs) {
        this.bosLibs = bosLibs;
    }

    public String getBizLibs() {
        return bizLibs;
    }

    public void setBizLibs(String bizLibs) {
        this.bizLibs = bizLibs;
    }

    public String getTrdLibs() {
        return trdLibs;
    }

    public void setTrdLibs(String trdLibs) {
        this.trdLibs = trdLibs;
    }

    public String getCusLibs() {
        return cusLibs;
    }

    public void setCusLibs(String cusLibs) {
        this.cusLibs = cusLibs;
    }

    /**
     * 合并zip包
     */
    public void mergeLibsMap(Map<String, Set<String>> libsMap) {
        // Only the keys bos, biz, trd and cus are read; a group absent from the map keeps its
        // current string untouched.
        Set<String> boss = libsMap.get("bos");
        Set<String> bizs = libsMap.get("biz");
        Set<String> trds = libsMap.get("trd");
        Set<String> cuss = libsMap.get("cus");
        if (Objects.nonNull(boss)) {
            // Going through a set drops duplicates and blank entries, so "a,b" merged with {b,c}
            // becomes a, b and c joined by commas in HashSet iteration order, not the original
            // order.
            Set<String> bosLibs = splitByStr(getBosLibs());
            bosLibs.addAll(boss);
            setBosLibs(String.join(",", bosLibs));
        }
        if (Objects.nonNull(bizs)) {
            Set<String> bizLibs = splitByStr(getBizLibs());
            bizLibs.addAll(bizs);
            setBizLibs(String.join(",", bizLibs));
        }
        if (Objects.nonNull(trds)) {
            Set<String> trdLibs = splitByStr(getTrdLibs());
            trdLibs.addAll(trds);
            setTrdLibs(String.join(",", trdLibs));
        }
        if (Objects.nonNull(cuss)) {
            Set<String> cusLibs = splitByStr(getCusLibs());
            cusLibs.addAll(cuss);
            setCusLibs(String.join(",", cusLibs));
        }
    }

    /**
     * 分割字符串包
     */
    private Set<String> splitByStr(String str) {
        // Null or empty input gives a new HashSet; otherwise only the outer whitespace is trimmed
        // before splitting, so " a,,b " gives {a, b} while "a, b" keeps " b" with its leading
        // space.
        Set<String> result = new HashSet<>();
        if (StringUtils.isNotEmpty(str)) {
            result = Arrays.stream(str.trim().split(","))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
        }
        return result;
    }

    /**
     * 判断该实例是否需要重启
     */
    public boolean needRestart(Set<String> jarNames) {
        // Each group is expanded separately; parseXmlStr returns null for an empty group string,
        // and such a group adds nothing.
        Set<String> appZips = new HashSet<>();
        //获取所有lib包名称
        Set<String> bosZips = parseXmlStr("BOSLIBS", this.getBosLibs(), this.getAppStoreUrl());
        if (bosZips != null) {
            appZips.addAll(bosZips);
        }
        Set<String> bizZips = parseXmlStr("BIZLIBS", this.getBizLibs(), this.getAppStoreUrl());
        if (bizZips != null) {
            appZips.addAll(bizZips);
        }
        Set<String> trdZips = parseXmlStr("TRDLIBS", this.getTrdLibs(), this.getAppStoreUrl());
        if (trdZips != null) {
            appZips.addAll(trdZips);
        }
        Set<String> cusZips = parseXmlStr("CUSLIBS", this.getCusLibs(), this.getAppStoreUrl());
        if (cusZips != null) {
            appZips.addAll(cusZips);
        }
        //查看jarNames中是否包含zips中是否包含的jar包
        for (String jarName : jarNames) {
            boolean flag = false;
            for (String zipName : appZips) {
                if (jarName.equals(zipName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 解析xml
     */
    private Set<String> parseXmlStr(String envKey, String envValue, String appStoreUrl) {
        // An empty group returns null rather than an empty set, which is why needRestart checks
        // for null; appStoreUrl is only read after this check and must be non-null from here on.
        if (StringUtils.isEmpty(envValue)) {
            return null;
        }
        // Adding the trailing slash lets the store URL be joined directly with the sub-folder
        // prefix and the file name.
        if (!appStoreUrl.endsWith("/")) {
            appStoreUrl = appStoreUrl + "/";
        }
        // The group key picks the store sub-folder; an unknown key returns null, the same as an
        // empty value.
        String prefix;
        if ("BOSLIBS".equals(envKey)) {
            prefix = "bos/";
        } else if ("BIZLIBS".equals(envKey)) {
            prefix = "biz/";
        } else if ("TRDLIBS".equals(envKey)) {
            prefix = "trd/";
        } else if ("CUSLIBS".equals(envKey)) {
            prefix = "cus/";
        } else {
            return null;
        }

        //zip包名
        Set<String> result = new HashSet<>();
        String[] zips = envValue.split(",");
        //BOSLIBS=bos_algox-0.0.1-SNAPSHOT.xml
        for (String zipName : zips) {
            if (StringUtils.isEmpty(zipName)) {
                continue;
            }
            // An .xml entry is a descriptor file: two candidate URLs, the group sub-folder first
            // and then the store root, are joined with a comma and handed to readZipXml, e.g.
            // store base S/ with BOSLIBS entry x.xml gives S/bos/x.xml,S/x.xml. Any other entry
            // counts as a zip name directly.
            if (zipName.endsWith(".xml")) {
                String xmlUrls = appStoreUrl + prefix + zipName + "," + (appStoreUrl + zipName);
                Set<String> zipNames = readZipXml(xmlUrls, zipName);
                result.addAll(zipNames);
            } else {
                result.add(zipName);
            }
        }
        return result;
    }

    private Set<String> readZipXml(String xmlUrls, String zipName) {
        Set<String> result = new HashSet<>();
        // A null document is logged with the entry name and gives an empty set, so that entry
        // contributes no names.
        Document doc = XMLReaderUtil.readXMLConf(xmlUrls);
        if (doc != null) {
            // 根节点即为<zips>，或<zips>位于根节点之下，读取其中<zip>节点的文本
            //<zips>
            //<zip>bas_formdesign-0.0.1-SNAPSHOT.jar</zip>
            //</zips>
            Element root = doc.getRootElement();
            List<Element> elements = root.elements();
            if (root.getName().equals("zips")) {
                for (Element e : elements) {
                    String name = e.getName();
                    String text = e.getText();
                    if (name.equals("zip") && StringUtils.isNotEmpty(text)) {
                        result.add(text);
                    }
                }
            } else {
                // With a non-zips root only the first zips child is read, unlike
                // AppXmlReader.getLibs, which walks every zips child; in both branches only zip
                // elements with non-empty text are kept.
                Element zipElement = root.element("zips");
                for (Iterator<Element> it = zipElement.elementIterator(); it.hasNext(); ) {
                    Element elm = it.next();
                    String name = elm.getName();
                    String text = elm.getText();
                    if (name.equals("zip") && StringUtils.isNotEmpty(text)) {
                        result.add(text);
                    }
                }
            }
        } else {
            logger.error(String.format("无法读取的XML(%s)", zipName));
        }
        return result;
    }
}
