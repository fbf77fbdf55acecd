/*
 * Names one group of upgrade validation checks by an identifier and a localized display name. The
 * int constructor maps codes 0 through 7 to a fixed pair, loading the name from the bos-mc-core
 * resource bundle through ResManager, and throws for any other code. The string constructor and
 * the setters allow any pair.
 */
package kd.bos.mc.upgrade.entity.validate;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ValidateCategory implements Serializable {

    private static final long serialVersionUID = -7917010261162717490L;

    /**
     * Codes accepted by the int constructor, contiguous from 0 to 7; a new code needs a matching
     * case below or construction throws.
     */
    public static final int CATEGORY_ENVIRONMENT = 0;
    public static final int CATEGORY_CONFIG = 1;
    public static final int CATEGORY_PATCH = 2;
    public static final int CATEGORY_MACHINE = 3;
    public static final int CATEGORY_COMPONENT = 4;
    public static final int CATEGORY_DATABASE = 5;
    public static final int CATEGORY_VERSION_MUTEX = 6;
    public static final int CATEGORY_RECORDS = 7;

    private String number;
    private String name;

    /**
     * For each code the number is a fixed identifier and the name key is ValidateCategory_
     * followed by the code, so CATEGORY_MACHINE (3) gives number MachineValidate and key
     * ValidateCategory_3.
     */
    public ValidateCategory(int type) {
        switch (type) {
            case CATEGORY_ENVIRONMENT:
                this.number = "EnvironmentValidate";
                this.name = ResManager.loadKDString("环境检测", "ValidateCategory_0", "bos-mc-core");
                break;
            case CATEGORY_CONFIG:
                this.number = "ConfigValidate";
                this.name = ResManager.loadKDString("配置信息检测", "ValidateCategory_1", "bos-mc-core");
                break;
            case CATEGORY_PATCH:
                this.number = "PatchValidate";
                this.name = ResManager.loadKDString("补丁信息检测", "ValidateCategory_2", "bos-mc-core");
                break;
            case CATEGORY_MACHINE:
                this.number = "MachineValidate";
                this.name = ResManager.loadKDString("机器信息检测", "ValidateCategory_3", "bos-mc-core");
                break;
            case CATEGORY_COMPONENT:
                this.number = "ComponentValidate";
                this.name = ResManager.loadKDString("组件信息检测", "ValidateCategory_4", "bos-mc-core");
                break;
            case CATEGORY_DATABASE:
                this.number = "DatabaseValidate";
                this.name = ResManager.loadKDString("分库信息检测", "ValidateCategory_5", "bos-mc-core");
                break;
            // Codes 6 and 7 use numbers ending in Validator rather than Validate; anything that
            // compares against getNumber must use these exact strings.
            case CATEGORY_VERSION_MUTEX:
                this.number = "VersionMutexValidator";
                this.name = ResManager.loadKDString("版本互斥检测", "ValidateCategory_6", "bos-mc-core");
                break;
            case CATEGORY_RECORDS:
                this.number = "UpgradeRecordsValidator";
                this.name = ResManager.loadKDString("回迁记录检测", "ValidateCategory_7", "bos-mc-core");
                break;
            // Any code outside 0 to 7, such as -1 or 8, ends construction with a KDException
            // carrying error code 619 and a message from key ValidateCategory_8, so no half-filled
            // category is returned.
            default:
                throw new KDException(new ErrorCode(String.valueOf(619), ResManager.loadKDString("无匹配的升级校验种类。", "ValidateCategory_8",
                        "bos-mc-core")));
        }
    }

    /**
     * Takes number and name as given, with no check against the fixed codes above, so either may
     * be null.
     */
    public ValidateCategory(String number, String name) {
        this.number = number;
        this.name = name;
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
}
