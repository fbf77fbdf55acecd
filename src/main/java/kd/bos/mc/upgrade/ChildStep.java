/*
 * Lists the child steps of upgrade processes. Each constant ties a parent ProcessCode to a string
 * number and an initial progress value, and relation(), number() and initProgress() return them.
 * Several constants share a parent; for example, the appstore steps have 1, 40 and 80.
 */
package kd.bos.mc.upgrade;

public enum ChildStep {
    CLEAN_APPSTORE(ProcessCode.APPSTORE_UPDATE, "cleanAppstore", 1),

    UPDATE_APPSTORE(ProcessCode.APPSTORE_UPDATE, "updateAppstore", 40),

    DIGEST_APPSTORE(ProcessCode.APPSTORE_UPDATE, "digestAppstore", 80),


    CHECK_RESOURCE(ProcessCode.STATIC_RESOURCE,"checkRs",1),

    UPLOAD_AND_UNZIP_FILE(ProcessCode.STATIC_RESOURCE,"uploadAndUnzipFile",50),

    UNZIP_FILE(ProcessCode.STATIC_RESOURCE,"unzipFile",80),

    CHECK_CONFIG(ProcessCode.STATIC_RESOURCE,"checkConfig",20),

    DOWNLOAD_FILE(ProcessCode.STATIC_RESOURCE,"downloadFile",40),

    UPLOAD_FILE(ProcessCode.STATIC_RESOURCE,"uploadFile",60),

    //更新环境变量
    CONFIGURE_UPDATE(ProcessCode.CONFIGURE_UPDATE,"configureUpdate",1),

    RESTART_ENV(ProcessCode.APPS_RESTART, "restartEnv", 1),

    CHECK_ENV_STATUS(ProcessCode.APPS_RESTART, "checkEnvStatus", 50),

    REBUILD_METADATA(ProcessCode.AFTER_DC_UPDATE, "rebuildMetadata", 1),
    ;

    private final ProcessCode processCode;
    private final String number;
    /**
     * Set per constant. Within STATIC_RESOURCE the declared values run 1, 50, 80, 20, 40, 60, so
     * declaration order is not progress order.
     */
    private final int initProgress;

    ChildStep(ProcessCode processCode, String number, int initProgress) {
        this.processCode = processCode;
        this.number = number;
        this.initProgress = initProgress;
    }

    public ProcessCode relation(){
        return processCode;
    }

    public String number(){
        return number;
    }

    public int initProgress(){
        return initProgress;
    }
}
