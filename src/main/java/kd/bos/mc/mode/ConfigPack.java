/*
 * Describes one configuration package. The url, name, secret and version are fixed at
 * construction. The local path, config XML file, product number and app name stay null until set
 * later through their setters. Implementing Sortable, it exposes the package name through getName.
 */
package kd.bos.mc.mode;

import java.io.File;

import kd.bos.mc.core.framework.Sortable;

public class ConfigPack implements Sortable {
    private final String url;
    private final String name;
    private final String secret;
    private final String version;
    private String localPath;
    private File configXmlFile;
    private String productNum;
    private String appName;

    public ConfigPack(String url, String configPackName, String secret, String version) {
        this.url = url;
        this.name = configPackName;
        this.secret = secret;
        this.version = version;
    }


    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getSecret() {
        return secret;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public File getConfigXmlFile() {
        return configXmlFile;
    }

    public void setConfigXmlFile(File configXmlFile) {
        this.configXmlFile = configXmlFile;
    }

    public String getProductNum() {
        return productNum;
    }

    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }


    /**
     * Returns the configPackName given to the constructor, the value Sortable code reads through
     * getName.
     */
    @Override
    public String getName() {
        return name;
    }
}
