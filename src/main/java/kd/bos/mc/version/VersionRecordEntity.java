/*
 * Holds the entity name and field keys of the version record entity as string constants, so
 * callers can refer to each field by one shared key instead of repeating the literal string.
 */
package kd.bos.mc.version;

public class VersionRecordEntity {

    /**
     * Key naming the entity itself, as distinct from the field keys that follow.
     */
    public static final String ENTITY_NAME = "mc_version_record_entity";

    /**
     * 主键
     */
    public static final String ID = "id";

    /**
     * 执行时间
     */
    public static final String EXECUTE_TIME = "executetime";

    /**
     * 安装渠道
     */
    public static final String ISV = "isv";

    /**
     * 产品名称
     */
    public static final String PRODUCT_NAME = "productname";

    /**
     * 产品编号
     */
    public static final String PRODUCT_NUM = "productnum";

    /**
     * 版本号
     */
    public static final String VERSION = "version";

    /**
     * 显示名称
     */
    public static final String DISPLAY_NAME = "displayname";

    public static final String STARRY_DISPLAY_NAME = "starrydisplayname";

    /**
     * 企业ID
     */
    public static final String ACCOUNT_ID = "accountid";

    /**
     * 发布时间
     */
    public static final String RELEASE_TIME = "releasetime";

    public static final String STD_DISPLAY_NAME = "stddisplayname";

    public static final String FORMAT_VER = "formatver";

    /**
     * The constant name REGION_TYPE differs from its key, which is region.
     */
    public static final String REGION_TYPE = "region";
}
