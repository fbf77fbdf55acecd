/*
 * Runs an upgrade-time rescan for one environment while holding that environment's distributed
 * lock. It first reads the published profile; if that cannot be parsed it sets remake and rescans
 * everything, otherwise it rescans only the flagged parts and copies the other sections from the
 * old profile. Scans that produce anything end by uploading the profile and recording the update
 * time and base URL, and the scanner is closed in every case once created.
 */
package kd.bos.mc.sec;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.manager.ResourceScannerManager;
import kd.bos.mc.sec.manager.SecResourceConfig;

import org.slf4j.Logger;

public class UpgradeResourceScanRunner implements Runnable {

    private static final Logger logger = LoggerBuilder.getLogger(UpgradeResourceScanRunner.class);
    private final long envId;
    private final boolean appStore;
    private final boolean staticResource;
    /**
     * Set from inside the peekProfile consumer when the old profile cannot be parsed.
     */
    private boolean remake = false;
    private SnappingResourceCharacterScanner scanner = null;
    /**
     * Stay null if the old profile could not be downloaded, since the consumer then never runs.
     */
    private JSONObject appStoreContent = null;
    private JSONObject webappContent = null;

    public UpgradeResourceScanRunner(long envId, boolean appStore, boolean staticResource) {
        this.envId = envId;
        this.appStore = appStore;
        this.staticResource = staticResource;
    }

    @Override
    public void run() {
        try (DLock lock = ResourceScannerManager.getLock(this.envId)) {
            // Waits up to 300000 ms, five minutes, for the lock; on timeout nothing is scanned and
            // only a warning is logged.
            if (lock.tryLock(300000L)) {
                doScan();
            } else {
                logger.warn("try lock timeout. envId:{}", envId);
            }
        }
    }

    private void doScan() {
        try {
            this.scanner = ResourceCharacterScannerFactory.getFromSnap(envId);
            // 重建描述文件，需要从旧描述文件拷贝数据
            this.restoreProfileSettings();
            if (this.remake) {
                this.fullScan();
            } else {
                this.incrementScan();
            }
        } catch (Exception e) {
            logger.error("scan resource character failure.", e);
        } finally {
            // The scanner is null when the factory call threw, so there is nothing to close.
            if (this.scanner != null) {
                this.scanner.close();
            }
        }
    }

    private void incrementScan() {
        // 回拷公共资源描述
        try {
            // Old sections are copied back only when at least one part is not being rescanned;
            // with both flags set the profile is rebuilt from fresh scans.
            if (!this.staticResource || !this.appStore) {
                this.scanner.restoreProfile(this.appStoreContent, this.webappContent);
            }
        } catch (Throwable throwable) {
            // Catches any Throwable, for example from null or malformed old sections, and falls
            // back to a full scan instead of publishing a profile that mixes inconsistent data.
            logger.error("restore profile failure, change to full scan.", throwable);
            // 无法产生与旧描述一致的描述文件，需要采取全量计算
            this.fullScan();
            return;
        }
        this.scanner.setEnv();
        this.scanner.scanSetAppEnvFile();
        if (this.appStore) {
            /* 增量模式下，先删除公共资源的描述 */
            this.scanner.cleanAppStoreDescription();
            this.scanner.scanAppStore();
        }
        if (this.staticResource) {
            this.scanner.cleanWebAppDescription();
            this.scanner.scanStaticResource();
        }
        // With both flags false nothing is uploaded or recorded, even though setEnv and the
        // setAppEnv scan already ran.
        if (this.appStore || this.staticResource) {
            this.scanner.uploadProfile();
            SecResourceConfig config = new SecResourceConfig(this.envId);
            config.updateLastUpdateTime();
            config.updateBaseUrl(this.scanner.getSecBaseUrl());
        }
    }

    /**
     * Ignores both flags and rescans everything, so this is also the path used when the old
     * profile is unusable.
     */
    private void fullScan() {
        this.scanner.setEnv();
        this.scanner.scanSetAppEnvFile();
        this.scanner.scanAppStore();
        this.scanner.scanStaticResource();
        this.scanner.uploadProfile();
        SecResourceConfig config = new SecResourceConfig(this.envId);
        config.updateLastUpdateTime();
        config.updateBaseUrl(this.scanner.getSecBaseUrl());
    }

    /**
     * 获取描述文件，读取其中的 appstore 与 webapp 小节
     */
    private void restoreProfileSettings() {
        // Any Throwable from parsing, including a ClassCastException when a section is not a JSON
        // object, marks the run for a full rebuild.
        this.scanner.peekProfile(file -> {
            try {
                ProfileParser profileParser = new ProfileParser(file);
                this.appStoreContent = (JSONObject) profileParser.get("appstore");
                this.webappContent = (JSONObject) profileParser.get("webapp");
            } catch (Throwable e) {
                this.remake = true;
            }
        });
    }
}
