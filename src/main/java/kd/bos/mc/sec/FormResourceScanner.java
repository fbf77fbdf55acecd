/*
 * Runs a resource sync for one environment under a distributed lock and reports each step through
 * a ViewHook. scan takes the environment's lock from ResourceScannerManager and fails if another
 * sync holds it. It then gets a ResourceCharacterScanner for the environment and calls doScan.
 * doScan drives the scanner through env setup, app store, static resources, set_app_env and
 * profile upload, announcing each step to the hook first. On success it records the update time
 * and base URL in SecResourceConfig. DefaultHook shows these steps as loading messages at 10, 30,
 * 80, 90 and 100 percent.
 */
package kd.bos.mc.sec;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.manager.ResourceScannerManager;
import kd.bos.mc.sec.manager.SecResourceConfig;

import org.slf4j.Logger;

public class FormResourceScanner {
    private static final Logger logger = LoggerBuilder.getLogger(FormResourceScanner.class);

    /**
     * Assigned only inside scan, so getSecBaseUrl throws NullPointerException if called before any
     * scan.
     */
    private ResourceCharacterScanner scanner;

    private final SecResourceConfig config;

    private final long envId;

    public FormResourceScanner(long envId) {
        this.envId = envId;
        this.config = new SecResourceConfig(envId);
    }

    public void scan(ViewHook hook) {
        // try-with-resources closes the lock whether the scan succeeds or fails. A false tryLock
        // makes the call fail with the message that this cluster is already syncing development
        // resources.
        try (DLock lock = ResourceScannerManager.getLock(this.envId)) {
            if (!lock.tryLock()) {
                throw new KDException(ResManager.loadKDString("当前集群正在执行同步开发资源操作，请勿重复执行", "FormResourceScanner_0", "bos-mc-core"));
            }
            this.scanner = ResourceCharacterScannerFactory.get(this.envId);
            doScan(hook);
        }
    }


    /**
     * Each hook call comes right before the step it announces. The config is written only after
     * uploadProfile returns, so a failure at any step leaves the stored update time and base URL
     * unchanged.
     */
    private void doScan(ViewHook hook) {
        try {
            hook.beforeScanAppStore();
            this.scanner.setEnv();
            this.scanner.scanAppStore();

            hook.beforeScanStaticResource();
            this.scanner.scanStaticResource();

            hook.beforeScanSetAppEnvFile();
            this.scanner.scanSetAppEnvFile();


            hook.beforeUploadProfile();
            this.scanner.uploadProfile();

            hook.afterUploadProfile();
            this.config.updateLastUpdateTime();
            this.config.updateBaseUrl(this.scanner.getSecBaseUrl());
        } catch (Exception e) {
            logger.error("sync resource error.", e);
            throw new KDException(e.getMessage());
        } finally {
            this.scanner.close();
            hook.close();
        }
    }

    public String getSecBaseUrl() {
        return this.scanner.getSecBaseUrl();
    }

    public static DefaultHook defaultHook(IFormView view) {
        return new DefaultHook(view);
    }

    public static class DefaultHook implements ViewHook {

        private final IFormView view;

        public DefaultHook(IFormView view) {
            this.view = view;
        }

        public IFormView getView() {
            return this.view;
        }

        @Override
        public void beforeScanAppStore() {
            getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在同步应用仓库资源信息 ...", "FormResourceScanner_1", "bos-mc-core")), 10);
        }

        @Override
        public void beforeScanStaticResource() {
            getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在同步静态资源信息 ...", "FormResourceScanner_2", "bos-mc-core")), 30);
        }

        @Override
        public void beforeScanSetAppEnvFile() {
            getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在同步环境配置信息 ...", "FormResourceScanner_3", "bos-mc-core")), 80);
        }

        @Override
        public void beforeUploadProfile() {
            getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在上传同步描述文件 ...", "FormResourceScanner_4", "bos-mc-core")), 90);
        }

        @Override
        public void afterUploadProfile() {
            getView().showProgressLoading(new LocaleString(ResManager.loadKDString("同步开发资源信息成功 ...", "FormResourceScanner_5", "bos-mc-core")), 100);
        }

        @Override
        public void close() {
            getView().hideLoading();
        }
    }

    /**
     * Callbacks in the order doScan calls them. close comes last every time, including after a
     * failed step.
     */
    interface ViewHook {
        /**
         * 同步应用仓库资源信息
         */
        void beforeScanAppStore();

        /**
         * 同步静态资源
         */
        void beforeScanStaticResource();

        /**
         * 同步环境配置
         */
        void beforeScanSetAppEnvFile();

        /**
         * 上传同步描述文件
         */
        void beforeUploadProfile();

        /**
         * 同步成功
         */
        void afterUploadProfile();

        /**
         * 关闭
         */
        void close();
    }
}
