/*
 * Error codes MC reports, each constant wrapping a fixed integer returned by getValue, here 605
 * and 626.
 */
package kd.bos.mc.main;

/**
 * MC 错误码
 */
public enum ErrorCodeEnum {
    // 同步数据中心数据失败
    ERROR_SYN_DATA_CENTER(605),
    // 数据中心分库信息不存在
    ERROR_DATABASE_INFO(626);

    private final int value;

    ErrorCodeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
