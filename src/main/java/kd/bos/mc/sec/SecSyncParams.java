/*
 * Loads one environment record by id and derives from it the two machines, the app-store and
 * static resource directories, the app-store URL, and a sibling base path and base URL named
 * dev_env. All loading happens in the constructor, so an instance either has every field set or
 * construction threw. Path getters turn backslashes into forward slashes on each call, while URL
 * getters return the stored text.
 */
package kd.bos.mc.sec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.Machine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class SecSyncParams {

    /**
     * Name that replaces the last segment of the app-store path and URL to form the security base
     * location.
     */
    public static final String BASE_DIR = "dev_env";

    private final long envId;

    private Machine appStore;
    private Machine staticResource;

    private String appStorePath;
    private String appStoreUrl;

    private String staticResourcePath;
    /** 基础路径，末尾包含 /，使用 / 分隔 */
    private String secBasePath;
    /** 根链接 */
    private String secBaseUrl;

    public SecSyncParams(long envId) {
        this.envId = envId;
        this.init();
    }

    public long getEnvId() {
        return envId;
    }

    public String getAppStorePath() {
        return appStorePath.replace("\\", "/");
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public String getStaticResourcePath() {
        return staticResourcePath.replace("\\", "/");
    }

    public Machine getAppStore() {
        return appStore;
    }

    public Machine getStaticResource() {
        return staticResource;
    }

    public String getSecBasePath() {
        return secBasePath.replace("\\", "/");
    }

    public String getSecBaseUrl() {
        return secBaseUrl;
    }

    /**
     * Builds on the base path, which ends in a slash; for a base of "/data/dev_env/" this gives
     * "/data/dev_env/webapp/".
     */
    public String getSecWebAppPath() {
        return secBasePath.replace("\\", "/") + "webapp/";
    }

    public String getAppStoreRelativePath() {
        // 删除链接前缀
        String appStoreUrl = this.getAppStoreUrl();
        String str = appStoreUrl.replaceAll("http://|https://", StringUtils.getEmpty());
        String[] split = str.split("/");
        if (split.length > 1) {
            // 置空IP端口
            split[0] = StringUtils.getEmpty();
            return String.join("/", split);
        }
        return "/";
    }

    public String getWebappRelativePath() {
        String prefix = "/";
        // 删除链接前缀
        String appStoreUrl = this.getAppStoreUrl();
        String str = appStoreUrl.replaceAll("http://|https://", StringUtils.getEmpty());
        String[] split = str.split("/");
        if (split.length > 1) {
            // 置空IP端口
            split[0] = StringUtils.getEmpty();
            split[split.length - 1] = SecSyncParams.BASE_DIR;
            prefix = String.join("/", split) + "/";
        }
        return prefix + "webapp";
    }

    private void init() {
        // Only these fields of mc_environment_entity are fetched; the record is selected by id
        // equal to envId.
        String props = String.join(",", "path", "appstoremachine", "url", "static_rs_machine", "static_rs_path");
        QFilter filter = new QFilter("id", "=", this.envId);
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_environment_entity", props, new QFilter[] {filter});
        DynamicObject appStoreObject = object.getDynamicObject("appstoremachine");
        DynamicObject staticResourceObject = object.getDynamicObject("static_rs_machine");
        // Any failure while building a Machine becomes a KDException with error code 626 and a
        // localized message naming which machine setting is wrong.
        try {
            this.appStore = new Machine(appStoreObject);
        } catch (Exception ex) {
            String message = ResManager.loadKDString("应用仓库机器配置异常，请检查",
                    "SecSyncParams_0", "bos-mc-core");
            throw new KDException(new ErrorCode(String.valueOf(626), message));
        }
        try {
            this.staticResource = new Machine(staticResourceObject);
        } catch (Exception ex) {
            String message = ResManager.loadKDString("静态资源机器配置异常，请检查",
                    "SecSyncParams_1", "bos-mc-core");
            throw new KDException(new ErrorCode(String.valueOf(626), message));
        }
        this.appStorePath = CommonUtils.getDirPath(object.getString("path"));
        this.appStoreUrl = object.getString("url");

        this.staticResourcePath = CommonUtils.getDirPath(object.getString("static_rs_path"));

        // Must run after the fields above are set, because the base path and URL are derived from
        // them.
        this.secBasePath = initBasePath(this.appStorePath);
        this.secBaseUrl = initBaseUrl(this.appStoreUrl);
    }

    private String initBasePath(String appStorePath) {
        // Backslashes become slashes first; Java's split drops trailing empty parts, so
        // "/data/appstore/" gives ["", "data", "appstore"], the last part becomes dev_env, and the
        // result is "/data/dev_env/".
        String[] split = appStorePath.replaceAll("\\\\", "/").split("/");
        split[split.length - 1] = SecSyncParams.BASE_DIR;
        return String.join("/", split) + "/";
    }

    private String initBaseUrl(String appStoreUrl) {
        String[] split = appStoreUrl.split("/");
        split[split.length - 1] = SecSyncParams.BASE_DIR;
        return String.join("/", split) + "/";
    }

}
