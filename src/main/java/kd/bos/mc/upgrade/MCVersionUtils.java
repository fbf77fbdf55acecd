/*
 * Returns the MC version string by asking the SelfParamsHelper singleton on each call, with no
 * caching here.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.upgrade.self.SelfParamsHelper;

public class MCVersionUtils {
    public static String getMcVersion() {
        return SelfParamsHelper.getInstance().getVersion();
    }
}
