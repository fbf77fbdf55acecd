package kd.bos.mc.sec;

import java.io.File;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.NginxUtils;

/**
 * superclass of sec sync.
 */
public abstract class AbstractSecClient implements Operation, SecValidate {

    private static final String LOCAL_TEMP_DIR = "temp-sec";

    protected final SecSyncParams secSyncParams;

    /**
     * The host check runs first, so a host mismatch is reported even when the server check would
     * also fail.
     */
    public AbstractSecClient(SecSyncParams secSyncParams) {
        this.secSyncParams = secSyncParams;
        if (!this.sameSource()) {
            throw new KDException(ResManager.loadKDString("静态资源机器和应用仓库机器不在同一机器上。", "AbstractSecClient_0", "bos-mc-core"));
        }
        if (!this.supportServer()) {
            throw new RuntimeException(ResManager.loadKDString("暂不支持应用仓库为nginx服务和windows的情况下使用此功能。", "AbstractSecClient_1", "bos-mc-core"));
        }
    }

    /**
     * 过滤目录
     * @param directories
     * @return
     */
    public abstract List<String> grepDirectories(List<String> directories);

    /**
     * 过滤文件
     * @param files
     * @return
     */
    public abstract List<String> grepFiles(List<String> files);

    /**
     * 提取产品包依赖配置
     * @param configFile
     * @return
     */
    public abstract Map<String, String> grepLibsConfigs(File configFile);

    /**
     * use apphome
     * @return set_app_env file
     */
    public abstract File getSetAppEnv();


    /**
     * The path is relative, so it resolves against the process working directory; for environment
     * 123 it is temp-sec/123.
     */
    public File getTempDir() {
        String path = LOCAL_TEMP_DIR + File.separator + secSyncParams.getEnvId();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 应用仓库和静态资源是否在同一台服务器
     *
     * @return
     */
    @Override
    public final boolean sameSource() {
        // Compares the two IP strings with String.equals. The method is final, so every subclass
        // runs this same check in the constructor.
        return secSyncParams.getAppStore().getIp().equals(secSyncParams.getStaticResource().getIp());
    }

    @Override
    public final boolean supportServer() {
        return (!NginxUtils.isDeployNginxServer(secSyncParams.getEnvId()) && !SelfParamsHelper.getInstance().getPatchWarehousePath().startsWith("file://"));
    }


}
