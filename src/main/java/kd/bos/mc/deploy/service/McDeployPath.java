/*
 * Builds config-center paths for one alias under a root: each getter appends a fixed segment to
 * "root/alias/" and always ends with a slash. E.g. root "/mc" and alias "e1" give getAliasPath
 * "/mc/e1/" and getCommonProp "/mc/e1/config/common/prop/". The constant segments are public so
 * other code can reuse them.
 */
package kd.bos.mc.deploy.service;

/**
 * 发布路径
 */
public class McDeployPath {

    protected String root;
    protected String alias;

    public static final String PATH_RUNTIME = "runtime";
    public static final String PATH_COMMON_PROP = "config/common/prop";
    public static final String PATH_COMMON_VAR = "config/common/var";
    public static final String PATH_MSERVICE_PROP = "config/mservice/prop";
    public static final String PATH_WEB_PROP = "config/web/prop";

    /**
     * 构造函数
     *
     * @param root  根路径
     * @param alias 别名
     */
    public McDeployPath(String root, String alias) {
        this.root = root;
        this.alias = alias;
    }

    public String getRootPath() {
        // A slash is added only when missing, so "/mc" and "/mc/" both give "/mc/"; the alias
        // itself is used unchanged.
        return root.endsWith("/") ? root : root + "/";
    }

    public String getAliasPath() {
        return getRootPath() + alias + "/";
    }

    public String getRuntime() {
        return getAliasPath() + PATH_RUNTIME + "/";
    }

    public String getCommonProp() {
        return getAliasPath() + PATH_COMMON_PROP + "/";
    }

    public String getCommonVar() {
        return getAliasPath() + PATH_COMMON_VAR + "/";
    }

    public String getMServiceProp() {
        return getAliasPath() + PATH_MSERVICE_PROP + "/";
    }

    public String getWebProp() {
        return getAliasPath() + PATH_WEB_PROP + "/";
    }

}
