/*
 * Field-name constants for imported license file records, covering tenant and product instance
 * links, status flags, timestamps, the content and its groups.
 */
package kd.bos.mc.entity;

/**
 * 许可文件
 */
public class LicenseFileEntity {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String TENANT_ID = "tenantid";
    public static final String PRODUCT_INSTANCE_ID = "productinstanceid";
    public static final String PRODUCT_VERSION = "productversion";
    public static final String SOFTWARE_NAME = "softwarename";
    public static final String IMPORT_DATE = "importdate";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    public static final String ENABLE = "enable";
    public static final String STATUS = "status";
    /**
     * CONTENT_TAG and CONTENT are separate fields, following the same _tag pairing as VALUE and
     * VALUE_TAG in TenantEntity.
     */
    public static final String CONTENT_TAG = "content_tag";
    public static final String CONTENT = "content";
    public static final String GROUPS = "groups";
}
