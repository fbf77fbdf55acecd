/*
 * Builds scanners for one environment ID, making a new instance on every call: get gives a
 * ResourceCharacterScanner, getFromSnap a SnappingResourceCharacterScanner.
 */
package kd.bos.mc.sec;

public class ResourceCharacterScannerFactory {
    public static ResourceCharacterScanner get(long envId) {
        return new ResourceCharacterScanner(envId);
    }

    /**
     * 产生一个新的描述文件，需要拷贝旧的公共资源的描述
     * @param envId 环境ID
     * @return SnappingResourceCharacterScanner
     */
    public static SnappingResourceCharacterScanner getFromSnap(long envId) {
        return new SnappingResourceCharacterScanner(envId);
    }
}
