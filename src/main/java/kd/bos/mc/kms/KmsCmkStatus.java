/*
 * Lists the states of a master key, each with a numeric code and a localized name; get maps a
 * stored code back to its constant.
 */
package kd.bos.mc.kms;

import kd.bos.multilang.MultiLangEnumBridge;

public enum KmsCmkStatus {

    ENABLED(1, new MultiLangEnumBridge("已启用", "KmsCmkStatus_0", "bos-mc-core")),
    DISABLED(2, new MultiLangEnumBridge("已禁用", "KmsCmkStatus_1", "bos-mc-core")),
    ARCHIVED(3, new MultiLangEnumBridge("已归档", "KmsCmkStatus_2", "bos-mc-core")),
    DELETED(4,new MultiLangEnumBridge("计划删除", "KmsCmkStatus_3", "bos-mc-core"));

    private int status;
    private final MultiLangEnumBridge nameBridge;

    KmsCmkStatus(int status, MultiLangEnumBridge nameBridge) {
        this.status = status;
        this.nameBridge = nameBridge;
    }

    /**
     * 获取kms状态
     * @return kms状态值
     */
    public int getStatus() {
        return status;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * Matches by code and falls back to DISABLED instead of null. get(3) gives ARCHIVED, but
     * get(0) or get(9) gives DISABLED.
     */
    public static KmsCmkStatus get(int status) {
        for (KmsCmkStatus kmsCmkStatus : values()) {
            if (kmsCmkStatus.status == status) {
                return kmsCmkStatus;
            }
        }
        return DISABLED;
    }


}
