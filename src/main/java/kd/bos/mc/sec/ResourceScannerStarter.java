/*
 * An MCStarter whose start call hands off to the static ResourceScannerManager.start.
 */
package kd.bos.mc.sec;

import kd.bos.mc.core.starter.MCStarter;
import kd.bos.mc.sec.manager.ResourceScannerManager;

public class ResourceScannerStarter implements MCStarter {

    @Override
    public void start() {
        ResourceScannerManager.start();
    }
}
