/*
 * Collects file hashes from a deployment machine's app-store directories and from packed static
 * resources, records them in a profile writer together with environment name, tenant names and
 * ZooKeeper address, and uploads that profile under the security base path. The constructor builds
 * the parameters, the Linux client and the writer in that order because each takes the one before
 * it, then seeds the writer's relative paths through init. Callers run setEnv and the scan
 * methods, then uploadProfile, and finish with close.
 */
package kd.bos.mc.sec;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.impl.LinuxSecClient;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;

import org.slf4j.Logger;

/**
 * 应用部署机安全检查工具
 * 收集应用部署机的应用库和静态资源信息
 */
public class ResourceCharacterScanner {

    private final static Logger logger = LoggerBuilder.getLogger(ResourceCharacterScanner.class);

    protected final long envId;
    protected final AbstractSecClient serverOperation;
    protected final SecSyncParams secSyncParams;
    protected final ProfileWriter writer;

    /**
     * Package-private, so instances come from code in this package; SecSyncParams loads the
     * environment record here and throws KDException if a machine setting is bad.
     */
    ResourceCharacterScanner(long envId) {
        this.envId = envId;
        this.secSyncParams = new SecSyncParams(envId);
        this.serverOperation = new LinuxSecClient(this.secSyncParams);
        this.writer = new ProfileWriter(this.serverOperation);
        this.init();
    }

    public void setEnv() {
        Map<String, String> envName = EnvironmentService.getName(this.envId);
        Map<String, String> tenants = TenantService.listTenantName(this.envId);
        String zookeeperAddress = EnvironmentService.getZKUrl(this.envId, true);
        writer.setEnv(envName, tenants, zookeeperAddress);
    }

    /**
     * 上传描述文件
     */
    public void uploadProfile() {
        // An IOException is only logged, so callers get no signal that the upload failed and carry
        // on as if it succeeded.
        try {
            writer.uploadProfile(this.secSyncParams.getSecBasePath());
        } catch (IOException e) {
            logger.error("upload profile error.", e);
        }
    }

    /**
     * 收集静态资源信息
     */
    public void scanStaticResource() {
        // The listing of the static resource root is split into top-level directories and loose
        // files, which are packed separately below.
        List<String> resource = serverOperation.listFiles(this.secSyncParams.getStaticResourcePath());
        List<String> dirs = serverOperation.grepDirectories(resource);
        List<String> files = serverOperation.grepFiles(resource);
        // 创建 webapp 目录
        String secWebAppPath = secSyncParams.getSecWebAppPath();
        // The webapp folder must exist before any zip is written into it.
        if (!serverOperation.existsDirectory(secWebAppPath)) {
            serverOperation.makeDirectory(secWebAppPath);
        }
        // 压缩二级目录
        for (String dir : dirs) {
            // Each top-level directory gets its own archive named after it; for example a
            // directory "js" is packed to the webapp folder plus "js.zip", with the static
            // resource root as the base.
            serverOperation.zip(
                    secWebAppPath + dir + ".zip",
                    this.secSyncParams.getStaticResourcePath(),
                    new String[]{dir},
                    null);
        }
        // 压缩剩余文件
        serverOperation.zip(
                secWebAppPath + "webapp-other.zip",
                this.secSyncParams.getStaticResourcePath(),
                files.toArray(new String[0]),
                dirs.toArray(new String[0]));
        // 收集所有压缩包文件信息
        Map<String, String> hash = serverOperation.hashFiles(secWebAppPath);
        writer.setWebApp(hash);
    }

    /**
     * 收集应用库文件信息
     */
    public void scanAppStore() {
        // One hash map is collected and stored per AppStoreDir constant, so every declared
        // directory gets an entry, empty or not.
        for (AppStoreDir value : AppStoreDir.values()) {
            Map<String, String> hash = scanAppStore(value.getDir());
            writer.setAppStoreFile(hash, value);
        }
    }

    /**
     * 收集 setAppEnv 文件中的库配置
     */
    public void scanSetAppEnvFile() {
        File setAppEnv = serverOperation.getSetAppEnv();
        Map<String, String> libsConfigs = serverOperation.grepLibsConfigs(setAppEnv);
        writer.setAppEnv(libsConfigs);
    }

    /**
     * If closing the client throws, removeProfile is skipped; either failure is only logged.
     */
    public void close() {
        try {
            this.serverOperation.close();
            this.writer.removeProfile();
        } catch (Exception e) {
            logger.error("close server operation error.", e);
        }
    }

    public String getSecBaseUrl() {
        return this.secSyncParams.getSecBaseUrl();
    }

    /**
     * Final because the constructor calls it, so a subclass cannot change what runs before its own
     * fields exist; the subclass calls it again after restoring old sections.
     */
    protected final void init() {
        writer.setAppStoreRelativePath(this.secSyncParams.getAppStoreRelativePath());
        writer.setWebAppRelativePath(this.secSyncParams.getWebappRelativePath());
    }

    /**
     * An empty directory yields an empty map without calling hashFiles.
     */
    private Map<String, String> scanAppStore(String dir) {
        if (serverOperation.isEmptyDirectory(this.secSyncParams.getAppStorePath() + dir)) {
            return new HashMap<>();
        }
        return serverOperation.hashFiles(this.secSyncParams.getAppStorePath() + dir);
    }
}
