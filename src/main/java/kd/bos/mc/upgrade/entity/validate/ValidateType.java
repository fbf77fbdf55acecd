/*
 * Describes one upgrade validation check as an identifier, a localized display name and a
 * localized description. The int constructor looks up one of 21 fixed codes, 0 through 20, and
 * fills all three fields in a switch, reading text from the bos-mc-core resource bundle through
 * ResManager; any other code throws. The three-argument constructor and the setters let callers
 * build or change a type outside that table. The class holds no other state and serializes just
 * its three strings.
 */
package kd.bos.mc.upgrade.entity.validate;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ValidateType implements Serializable {

    private static final long serialVersionUID = 3416315540216703866L;

    /**
     * These fields are package-private rather than private, so other classes in this package can
     * read or assign them directly, bypassing the setters.
     */
    String number;
    String name;
    String description;

    /**
     * Codes accepted by the int constructor; they run from 0 to 20 with no gaps, and the blank
     * lines only group related checks, so a new code needs both a constant and a matching case in
     * the switch.
     */
    public static final int TYPE_SKY_SERVICE = 0;
    public static final int TYPE_UPGRADE_CONFIG = 1;
    public static final int TYPE_UPGRADE_STEP = 2;

    public static final int TYPE_APP_STOCK_CONFIG = 3;
    public static final int TYPE_RS_STOCK_CONFIG = 4;

    public static final int TYPE_PATCH_CONTENT = 5;
    public static final int TYPE_PATCH_PROFILE = 6;
    public static final int TYPE_PATCH_VERSION = 7;
    public static final int TYPE_VERSION_DEPEND = 8;

    public static final int TYPE_MACHINE_PATCH = 9;
    public static final int TYPE_MACHINE_APPSTORE = 10;
    public static final int TYPE_MACHINE_RS = 11;

    public static final int TYPE_COMPONENT_CC_CONNECT = 12;
    public static final int TYPE_COMPONENT_REDIS_CONNECT = 13;
    public static final int TYPE_COMPONENT_MESSAGE_QUEUE_CONNECT = 14;

    public static final int TYPE_DATABASE_PROCEDURE = 15;

    public static final int TYPE_VERSION_MUTEX = 16;

    public static final int TYPE_UPGRADE_APP_RECORDS = 17;
    public static final int TYPE_UPGRADE_RS_RECORDS = 18;
    public static final int TYPE_UPGRADE_DC_RECORDS = 19;

    public static final int TYPE_PATCH_DBKEYS = 20;


    /**
     * Each case sets number to a fixed lowercase key and loads name and description by resource
     * key; for codes 0 to 19 the keys are ValidateType_ followed by 2×code and 2×code+1, so code 7
     * (TYPE_PATCH_VERSION) reads ValidateType_14 for the name and ValidateType_15 for the
     * description.
     */
    public ValidateType(int type) {
        switch (type) {
            case TYPE_SKY_SERVICE:
                this.number = "sky_service";
                this.name = ResManager.loadKDString("获取苍穹服务", "ValidateType_0", "bos-mc-core");
                this.description = ResManager.loadKDString("检查苍穹服务是否可用", "ValidateType_1", "bos-mc-core");
                break;
            case TYPE_UPGRADE_CONFIG:
                this.number = "upgrade_config";
                this.name = ResManager.loadKDString("集群高级配置", "ValidateType_2", "bos-mc-core");
                this.description = ResManager.loadKDString("检查升级选项配置", "ValidateType_3", "bos-mc-core");
                break;
            case TYPE_UPGRADE_STEP:
                this.number = "upgrade_step";
                this.name = ResManager.loadKDString("补丁可执行步骤检测", "ValidateType_4", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁存在的可执行步骤是否和升级选项匹配", "ValidateType_5", "bos-mc-core");
                break;
            case TYPE_APP_STOCK_CONFIG:
                this.number = "app_stock_config";
                this.name = ResManager.loadKDString("应用仓库配置", "ValidateType_6", "bos-mc-core");
                this.description = ResManager.loadKDString("检查集群应用仓库配置是否正确", "ValidateType_7", "bos-mc-core");
                break;
            case TYPE_RS_STOCK_CONFIG:
                this.number = "rs_stock_config";
                this.name = ResManager.loadKDString("静态资源仓库配置", "ValidateType_8", "bos-mc-core");
                this.description = ResManager.loadKDString("检查集群静态资源仓库配置是否正确", "ValidateType_9", "bos-mc-core");
                break;
            case TYPE_PATCH_CONTENT:
                this.number = "patch_content";
                this.name = ResManager.loadKDString("补丁内容检测", "ValidateType_10", "bos-mc-core");
                this.description = ResManager.loadKDString("解析补丁中是否有待升级的内容", "ValidateType_11", "bos-mc-core");
                break;
            case TYPE_PATCH_PROFILE:
                this.number = "patch_profile";
                this.name = ResManager.loadKDString("补丁概要检测", "ValidateType_12", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁文件内容格式", "ValidateType_13", "bos-mc-core");
                break;
            case TYPE_PATCH_VERSION:
                this.number = "patch_version";
                this.name = ResManager.loadKDString("补丁版本检测", "ValidateType_14", "bos-mc-core");
                this.description = ResManager.loadKDString("检查当前环境是否支持该补丁版本", "ValidateType_15", "bos-mc-core");
                break;
            case TYPE_VERSION_DEPEND:
                this.number = "version_depend";
                this.name = ResManager.loadKDString("版本依赖", "ValidateType_16", "bos-mc-core");
                this.description = ResManager.loadKDString("检查当前环境是否满足该补丁依赖的版本", "ValidateType_17", "bos-mc-core");
                break;
            case TYPE_MACHINE_PATCH:
                this.number = "machine_patch";
                this.name = ResManager.loadKDString("补丁仓库机器检测", "ValidateType_18", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁机器连接是否正常、路径映射是否正确及验权", "ValidateType_19", "bos-mc-core");
                break;
            case TYPE_MACHINE_APPSTORE:
                this.number = "machine_appstore";
                this.name = ResManager.loadKDString("应用仓库机器检测", "ValidateType_20", "bos-mc-core");
                this.description = ResManager.loadKDString("检查应用仓库机器连接是否正常、路径映射是否正确及验权", "ValidateType_21", "bos-mc-core");
                break;
            case TYPE_MACHINE_RS:
                this.number = "machine_rs";
                this.name = ResManager.loadKDString("静态资源机器检测", "ValidateType_22", "bos-mc-core");
                this.description = ResManager.loadKDString("检查静态资源机器连接是否正常及验权", "ValidateType_23", "bos-mc-core");
                break;
            case TYPE_COMPONENT_CC_CONNECT:
                this.number = "component_cc_connect";
                this.name = ResManager.loadKDString("配置中心连接检测", "ValidateType_24", "bos-mc-core");
                this.description = ResManager.loadKDString("检查配置中心配置是否正确、连接是否正常", "ValidateType_25", "bos-mc-core");
                break;
            case TYPE_COMPONENT_REDIS_CONNECT:
                this.number = "component_redis_connect";
                this.name = ResManager.loadKDString("redis连接检测", "ValidateType_26", "bos-mc-core");
                this.description = ResManager.loadKDString("检查redis配置是否正确、连接是否正常", "ValidateType_27", "bos-mc-core");
                break;
            // The number here is shortened to component_mq_connect and does not repeat the
            // constant's full name; code that matches on getNumber must use this exact string.
            case TYPE_COMPONENT_MESSAGE_QUEUE_CONNECT:
                this.number = "component_mq_connect";
                this.name = ResManager.loadKDString("消息队列组件连接检测", "ValidateType_28", "bos-mc-core");
                this.description = ResManager.loadKDString("检查mq配置是否正确、连接是否正常", "ValidateType_29", "bos-mc-core");
                break;
            case TYPE_DATABASE_PROCEDURE:
                this.number = "database_procedure";
                this.name = ResManager.loadKDString("存储过程检测", "ValidateType_30", "bos-mc-core");
                this.description = ResManager.loadKDString("检查数据库是否缺失必要的存储过程", "ValidateType_31", "bos-mc-core");
                break;
            case TYPE_VERSION_MUTEX:
                this.number = "version_mutex";
                this.name = ResManager.loadKDString("版本互斥检测", "ValidateType_32", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁包是否符合互斥规则且兼容", "ValidateType_33", "bos-mc-core");
                break;
            // Codes 17 to 19 follow one pattern and differ only in which install or update record
            // the patch's backport content is compared with: the app store, the static resources
            // or the data center.
            case TYPE_UPGRADE_APP_RECORDS:
                this.number = "upgrade_app_records";
                this.name = ResManager.loadKDString("应用仓库回迁记录检测", "ValidateType_34", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁包所包含回迁内容是否与应用仓库安装记录是否一致", "ValidateType_35", "bos-mc-core");
                break;
            case TYPE_UPGRADE_RS_RECORDS:
                this.number = "upgrade_rs_records";
                this.name = ResManager.loadKDString("静态资源回迁记录检测", "ValidateType_36", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁包所包含回迁内容是否与静态资源更新记录是否一致", "ValidateType_37", "bos-mc-core");
                break;
            case TYPE_UPGRADE_DC_RECORDS:
                this.number = "upgrade_dc_records";
                this.name = ResManager.loadKDString("数据中心回迁记录检测", "ValidateType_38", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁包所包含回迁内容是否与数据中心安装记录是否一致", "ValidateType_39", "bos-mc-core");
                break;
            // Code 20 breaks the 2×code key pattern and uses ValidateType_41 and ValidateType_42,
            // because ValidateType_40 is taken by the default branch's error message; a new type
            // would take keys after 42.
            case TYPE_PATCH_DBKEYS:
                this.number = "patch_dbkeys";
                this.name = ResManager.loadKDString("补丁分库标识检测", "ValidateType_41", "bos-mc-core");
                this.description = ResManager.loadKDString("检查补丁包所包含分库标识是否在数据中心存在", "ValidateType_42", "bos-mc-core");
                break;
            // Any code outside 0 to 20, such as -1 or 21, ends construction with a KDException
            // carrying error code 619, the same code ValidateCategory uses for an unknown
            // category, so no half-filled ValidateType is returned.
            default:
                throw new KDException(new ErrorCode(String.valueOf(619),
                        ResManager.loadKDString("无匹配的升级校验类别", "ValidateType_40", "bos-mc-core")));
        }
    }

    /**
     * Builds a type from caller-supplied strings without checking them against the fixed codes, so
     * number, name and description can hold any value, including null.
     */
    public ValidateType(String number, String name, String description) {
        this.number = number;
        this.name = name;
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
