package kd.bos.mc.common.enums;

/**
 * 数据中心所属区域：标准版或 OEM
 */
public enum EnvRegion {
    STANDARD,
    OEM
}
