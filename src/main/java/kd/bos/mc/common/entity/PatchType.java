/*
 * Immutable wrapper around an integer patch type code.
 */
package kd.bos.mc.common.entity;

/**
 * 补丁类型（产品类型编码）
 */
public class PatchType {

    private final int code;

    public PatchType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
