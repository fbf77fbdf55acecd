/*
 * Reads self-upgrade settings through a shared SelfUpgradeDao and turns them into ready-to-use
 * values: version strings, directory paths that end with the platform file separator, and Machine
 * objects looked up by numeric id. One lazily created instance serves all callers through
 * getInstance.
 */
package kd.bos.mc.upgrade.self;

import java.io.File;

import kd.bos.mc.mode.Machine;

import org.apache.commons.lang3.StringUtils;

/**
 * 自升级参数
 *
 */
public class SelfParamsHelper {

    private final SelfUpgradeDao dao = SelfUpgradeDao.getInstance();

    /**
     * The holder class is initialised only on the first getInstance call, so the instance is built
     * then, and JVM class initialisation makes sure it is built once.
     */
    private static class Holder {
        static SelfParamsHelper instance = new SelfParamsHelper();
    }

    public static SelfParamsHelper getInstance() {
        return Holder.instance;
    }

    private SelfParamsHelper() {
    }

    public String getVersion() {
        // 先取cosmic_mc，没有取cosmic_bos的
        String version = dao.getVersion("cosmic_mc");
        // An empty or null cosmic_mc version falls back to the cosmic_bos version.
        return StringUtils.isEmpty(version) ? getBosVersion() : version;
    }

    public String getBosVersion() {
        return dao.getVersion("cosmic_bos");
    }

    /**
     * 获取补丁仓库的http路径
     */
    public String getPatchWarehouseUrl() {
        String url = dao.querySelfConfig("patchwarehouseurl");
        // Adds File.separator only when missing, so on Unix "/data/patch" becomes "/data/patch/"
        // and "/data/patch/" stays unchanged.
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    /**
     * 获取补丁仓库的路径
     */
    public String getPatchWarehousePath() {
        String url = dao.querySelfConfig("patchwarehousepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    /**
     * 获取补丁仓库所在的机器
     */
    public Machine getPatchWarehouse() {
        String machineId = dao.querySelfConfig("patchwarehousemachine");
        // The stored setting must be numeric text, or Long.parseLong throws NumberFormatException.
        return dao.getMachineById(Long.parseLong(machineId));
    }

    public String getAppstorePath() {
        String url = dao.querySelfConfig("mcappstorepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public Machine getAppStore() {
        String machineId = dao.querySelfConfig("mcappstoremachine");
        return dao.getMachineById(Long.parseLong(machineId));
    }

    public Machine getStaticMachine() {
        String machineId = dao.querySelfConfig("mcstaticresourcemachine");
        return dao.getMachineById(Long.parseLong(machineId));
    }

    public String getStaticResourcePath() {
        String url = dao.querySelfConfig("mcstaticresourcepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

}
