/*
 * Extends the scanner for incremental runs: it can download the currently published update.json
 * for inspection, overwrite the writer's appstore and webapp sections with previously saved ones,
 * and clear either section before rescanning it. Each clear is followed by setting that section's
 * relative path again, matching what init does at construction.
 */
package kd.bos.mc.sec;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

public class SnappingResourceCharacterScanner extends ResourceCharacterScanner {

    private final static Logger logger = LoggerBuilder.getLogger(SnappingResourceCharacterScanner.class);

    SnappingResourceCharacterScanner(long envId) {
        super(envId);
    }

    public void cleanAppStoreDescription() {
        this.writer.cleanAppStore();
        this.writer.setAppStoreRelativePath(this.secSyncParams.getAppStoreRelativePath());
    }

    public void cleanWebAppDescription() {
        this.writer.clearWebApp();
        this.writer.setWebAppRelativePath(this.secSyncParams.getWebappRelativePath());
    }

    /**
     * 覆盖默认生成的描述文件，使用旧的公共资源的描述
     * @param appstore 旧 appstore 描述小节
     * @param webapp 旧 webapp 描述小节
     */
    public void restoreProfile(JSONObject appstore, JSONObject webapp) {
        // After covering with old sections, init writes the relative paths from the current
        // parameters over whatever the old sections held.
        this.writer.cover("appstore", appstore);
        this.writer.cover("webapp", webapp);
        this.init();
    }

    /**
     * 下载已有的描述文件并交给消费者处理
     */
    public void peekProfile(Consumer<File> profileConsumer) {
        try {
            // The downloaded file lives only for the consumer call: the finally block removes it
            // whether download or consumer succeeds, and an IOException is logged so the consumer
            // is not called.
            File profile = this.writer.getLocalFile();
            this.serverOperation.download(this.getSecBaseUrl() + "update.json", profile);
            profileConsumer.accept(profile);
        } catch (IOException e) {
            logger.warn("peek profile error.", e);
        } finally {
            this.writer.removeProfile();
        }
    }
}
