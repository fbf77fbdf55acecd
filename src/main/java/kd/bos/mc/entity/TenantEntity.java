/*
 * Field names of the tenant record plus two entry collections, languages under LANGUAGE_ENTRY and
 * tenant parameters under CONFIG_ENTRY, each with its own child field names.
 */
package kd.bos.mc.entity;

/**
 * 租户
 */
public class TenantEntity {
    public static final String ID = "id";
    /**
     * OpenApiDeployer puts this field's value into each tenant's config key.
     */
    public static final String BILL_NO = "billno";
    public static final String NAME = "name";
    public static final String DOMAIN_NAME = "domainname";
    /**
     * OpenApiDeployer selects tenants by comparing this field with the environment id.
     */
    public static final String CLUSTER = "cluster";
    public static final String PROD_INST_CODE = "prodinstcode";
    public static final String SIGNATURE = "signature";
    public static final String TIME_ZONE = "timezone";
    public static final String LANGUAGE = "language";
    public static final String LICENSE_NUM = "licensenum";
    public static final String DATACENTER_NUM = "datacenternum";
    public static final String LICENSE_EXPIRE = "licenseexpire";
    public static final String LICENSE_SOURCE = "licensesource";
    public static final String LICENSE_URL = "licenseurl";
    public static final String LICENSE_SERVER = "licenseserver";
    public static final String NEW_LICENSE = "newlicense";
    public static final String SYNCHRONIZED = "synchronized";
    public static final String JOIN_IMPROVEMENT = "joinimprovement";
    public static final String IS_MASTER = "ismaster";
    /**
     * The flag OpenApiDeployer checks before publishing a tenant's app.
     */
    public static final String OPEN_API = "openapi";
    public static final String COMPANY_NAME = "companyname";
    public static final String CREDIT_CODE = "creditcode";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    // 语种分录
    public static final String LANGUAGE_ENTRY = "languageentry";
    public static final String LANG_ID = "langid";
    public static final String LANG_NUMBER = "langnumber";
    public static final String LANG_NAME = "langname";
    /**
     * Marks the default language within the language entry.
     */
    public static final String IS_DEFAULT = "isdefault";
    // 租户参数分录
    public static final String CONFIG_ENTRY = "entryentity1";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String VALUE_TAG = "value_tag";
}
