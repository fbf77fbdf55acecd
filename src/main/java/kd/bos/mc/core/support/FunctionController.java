/*
 * Gates features by platform version: each check compares the running platform version from
 * SelfParamsHelper with a minimum version using Tools.compareVersion, and passes when the running
 * version is equal or newer.
 */
package kd.bos.mc.core.support;

import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.Tools;

/**
 * description: 版本功能控制器，按平台版本判断是否支持某项功能。
 */
public class FunctionController {

    // 支持最大文件限制的最低平台版本
    public static final String MAX_FILE_SIZE_LIMIT_VERSION = "5.0.011";

    public static boolean limitToBosVersion(String bosVer){
        String ver = SelfParamsHelper.getInstance().getBosVersion();
        return Tools.compareVersion(ver, bosVer) >= 0;
    }

    // 是否支持最大文件限制
    public static boolean supportMaxFileSizeLimit(){
        return limitToBosVersion(MAX_FILE_SIZE_LIMIT_VERSION);
    }

}
