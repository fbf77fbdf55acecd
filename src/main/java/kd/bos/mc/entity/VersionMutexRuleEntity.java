/*
 * Defines the keys of the version-prefix mutex rule entity and ModeTypeEnum, the product modes a
 * rule applies to. Each mode pairs a stored code with a MultiLangEnumBridge. getNameByCode turns a
 * stored code back into its display name.
 */
package kd.bos.mc.entity;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * 版本号前缀与委托前缀互斥规则配置实体
 **/
public class VersionMutexRuleEntity {

    public static final String ENTITY_NAME = "mc_version_mutex_rule";
    public static final String ID = "id";
    public static final String MODE_TYPE = "modetype";
    public static final String EXCLUDE_PACKAGE_PREFIX = "excludepackageprefix";
    public static final String ENABLE = "enable";
    public static final String CREATER = "creater";
    public static final String CREATE_DATE = "createdate";
    public static final String MODIFIER = "modifier";
    public static final String MODIFY_DATE = "modifydate";

    public enum ModeTypeEnum {

        COSMIC("cosmic", new MultiLangEnumBridge("苍穹", "VersionMutexRuleEntity_0", "bos-mc-core")),
        COSMIC_OEM("cosmic_oem", new MultiLangEnumBridge("苍穹OEM", "VersionMutexRuleEntity_3", "bos-mc-core")),
        GALAXY("galaxy", new MultiLangEnumBridge("星空旗舰", "VersionMutexRuleEntity_1", "bos-mc-core")),
        CONSTELLATION("constellation", new MultiLangEnumBridge("星瀚", "VersionMutexRuleEntity_2", "bos-mc-core"));

        private final String code;
        private final MultiLangEnumBridge nameBridge;

        ModeTypeEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.nameBridge = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Resolves the text through the bridge on each call; nothing is cached in the enum.
         */
        public String getName() {
            return nameBridge.loadKDString();
        }

        /**
         * Linear scan over the four modes. "galaxy" returns the GALAXY name, while "Galaxy", an
         * unknown code or null returns null, since equals is case-sensitive.
         */
        public static String getNameByCode(String code) {
            for (ModeTypeEnum value : ModeTypeEnum.values()) {
                if (value.getCode().equals(code)) {
                    return value.getName();
                }
            }
            return null;
        }

    }
}
