/*
 * Resolves the upload server address and the artifact root path for an environment. Environment id
 * 0 reads system parameters through SystemParam, and any other id reads the cluster's advanced
 * configuration under the keys mc.upload.server and mc.upload.rootpath. Server addresses are
 * trimmed and given a trailing slash. The system-parameter server is also checked for a reachable
 * socket before it is returned.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.MCAddress;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.service.EnvironmentService;

import org.apache.commons.lang.StringUtils;

public class NginxUtils {

    public static final String MC_UPLOAD_SERVER = "mc.upload.server";

    /**
     * 上传到mc时，对应存储路径
     */
    private static final String MC_UPLOAD_ROOT_PATH = "mc.upload.rootpath";
    private static final String MC_UPLOAD_DEFAULT_ROOT_PATH = "/kingdee/mcserver/";

    public static String getNginxServer(Long envId) {
        // Id 0 takes the SystemParam path, so that lookup includes the reachability check; cluster
        // values are only formatted.
        if (envId == 0) {
            return getMCNginxServer();
        }
        String server = EnvironmentService.getClusterAdvanceCfg(envId, MC_UPLOAD_SERVER);
        return urlFormat(server);
    }

    public static boolean isDeployNginxServer(Long envId) {
        return StringUtils.isNotEmpty(getNginxServer(envId));
    }

    /**
     * 获取nginx服务器上存放制品的根路径
     */
    public static String getNGServerRootPath(Long envId) {
        if (envId == 0) {
            return getMCNGServerRootPath();
        }
        String rootPath = EnvironmentService.getClusterAdvanceCfg(envId, MC_UPLOAD_ROOT_PATH);
        // Root paths are not passed through urlFormat, so a configured value is returned exactly
        // as stored.
        return StringUtils.isNotEmpty(rootPath) ? rootPath : MC_UPLOAD_DEFAULT_ROOT_PATH;
    }

    public static String getMCNginxServer() {
        String server = SystemParam.getMcNginxServer();
        server = urlFormat(server);

        // A null or empty setting is returned without any connection attempt, so callers can treat
        // empty as "not deployed".
        boolean needToValidate = StringUtils.isNotEmpty(server);
        try {
            if (needToValidate) {
                if (!new MCAddress(server).isValidSocket()) throw new IllegalStateException(server);
            }
        } catch (Throwable t) {
            // Every Throwable from the check, including the IllegalStateException raised for an
            // unreachable socket, becomes an IllegalArgumentException whose message carries the
            // formatted server value.
            throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("mc_nginx_server: %s 无法链接, 请检查相关配置", "NginxUtils_0", "bos-mc-core", new Object[0]),
                server));
        }

        return server;
    }

    private static String urlFormat(String origin) {
        if (Objects.isNull(origin)) {
            return null;
        }
        String trim = origin.trim();
        return trim.endsWith("/") ? trim : trim + "/";
    }

    @SuppressWarnings("unused")
    public static boolean isDeployMCNginxServer() {
        return StringUtils.isNotEmpty(getMCNginxServer());
    }

    public static String getMCNGServerRootPath() {
        return SystemParam.getMcNginxRootPath(MC_UPLOAD_DEFAULT_ROOT_PATH);
    }
}
