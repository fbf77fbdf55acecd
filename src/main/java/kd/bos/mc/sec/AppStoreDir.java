package kd.bos.mc.sec;

import java.util.Arrays;

/**
 * 应用仓库目录
 */
public enum AppStoreDir {
    /**
     * 开发库
     * 应用仓库开发库目录 bos
     * set_app_env开发库变量 BOSLIBS
     */
    BOS("bos", "BOSLIBS"),

    /**
     * 平台业务库
     * 应用仓库平台业务库目录 biz
     * set_app_env业务库变量 BIZLIBS
     */
    BIZ("biz", "BIZLIBS"),

    /**
     * 第三方库
     * 应用仓库第三方库目录 trd
     * set_app_env第三方库变量 TRDLIBS
     */
    TRD("trd", "TRDLIBS"),

    /**
     * 定制库
     * 应用仓库定制库目录 cus
     * set_app_env定制库变量 CUSLIBS
     */
    CUS("cus", "CUSLIBS");

    private static final String[] LIBS_ARRAY = Arrays.stream(AppStoreDir.values()).map(AppStoreDir::getLibs).toArray(String[]::new);

    private final String dir;
    private final String libs;

    AppStoreDir(String dir, String libs) {
        this.dir = dir;
        this.libs = libs;
    }


    public String getDir() {
        return dir;
    }

    public String getLibs() {
        return libs;
    }


    public static String[] getLibsArray() {
        return LIBS_ARRAY;
    }
}
