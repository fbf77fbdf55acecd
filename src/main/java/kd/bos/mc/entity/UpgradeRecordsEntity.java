/*
 * Names the upgrade-record entity and its fields: environment, product, version, display name, and
 * the upgrade and patch types.
 */
package kd.bos.mc.entity;

/**
 * 环境升级记录
 **/
public class UpgradeRecordsEntity {

    public static final String ENTITY_NAME =  "mc_upgrade_records";
    public static final String ENV_ID =  "envid";
    public static final String PRODUCT_NUMBER = "productnumber";
    public static final String VERSION = "version";
    public static final String DISPLAY_NAME = "displayname";

    // 升级类型
    public static final String UPGRADE_TYPE = "upgradetype";
    // 补丁类型
    public static final String PATCH_TYPE = "patchtype";
    //补丁_应用
    public static final String TYPE_UPGRADE_APP = "app";
    //补丁_平台
    public static final String TYPE_UPGRADE_RS = "rs";
    //补丁_数据
    public static final String TYPE_UPGRADE_DC = "dc";

}
