/*
 * Maps monitor response codes to statuses with localized descriptions; both parse methods return
 * ERROR for unmatched codes.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONObject;

import kd.bos.multilang.MultiLangEnumBridge;

public enum MonitorStatus {

    SUCCESS(200, new MultiLangEnumBridge("成功", "MonitorStatus_0", "bos-mc-core")),
    NO_AUTH(403, new MultiLangEnumBridge("用户名或密码错误", "MonitorStatus_1", "bos-mc-core")),
    NOT_CONTAINER(409, new MultiLangEnumBridge("当前非容器环境", "MonitorStatus_2", "bos-mc-core")),
    EMPTY_APP_NAME(400, new MultiLangEnumBridge("未解析到需要重启的应用", "MonitorStatus_3", "bos-mc-core")),
    ERROR(500, new MultiLangEnumBridge("状态解析异常", "MonitorStatus_4", "bos-mc-core"));

    public final int code;
    private final MultiLangEnumBridge descBridge;

    /**
     * Resolves the localized text on each call.
     */
    public String getDesc() {
        return descBridge.loadKDString();
    }

    MonitorStatus(int code, MultiLangEnumBridge descBridge) {
        this.code = code;
        this.descBridge = descBridge;
    }

    public static MonitorStatus parse(JSONObject jsonObject) {
        // The Integer is unboxed in the comparison below, so a response without "code" throws
        // NullPointerException instead of returning ERROR.
        Integer code = jsonObject.getInteger("code");
        for (MonitorStatus value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return ERROR;
    }

    /**
     * For example, 409 yields NOT_CONTAINER, while 404 matches no constant and yields ERROR.
     */
    public static MonitorStatus parse(int code) {
        for (MonitorStatus value : values()) {
            if (value.code == code)
                return value;
        }
        return ERROR;
    }

    public static boolean success(JSONObject jsonObject) {
        // True only when "status" is true and "code" is 200; SUCCESS.code is boxed, so
        // Integer.equals compares values.
        return jsonObject.getBoolean("status") && jsonObject.getInteger("code").equals(SUCCESS.code);
    }
}
